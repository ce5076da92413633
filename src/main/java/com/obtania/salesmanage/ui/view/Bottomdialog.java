/*
 * Shows a bottom dialog of actions for one contact: call their mobile, call their landline, or
 * open their detail screen. setData fills and hides the call rows by whether each number is empty,
 * and setCid supplies the id passed on to the opened screens. A call first checks the call
 * permission, then may open the add-contact-record screen, then dials straight away. A phone state
 * listener can reopen that record screen after a connected call ends, with hasOffHook linking the
 * two states.
 */
package com.obtania.salesmanage.ui.view;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.obtania.salesmanage.R;
import com.obtania.salesmanage.model.LinkMan;
import com.obtania.salesmanage.ui.activity.AddContactrecordActivity;
import com.obtania.salesmanage.ui.activity.LinkmaninfoActivity;
import com.obtania.salesmanage.utils.AppUtil;
import com.obtania.salesmanage.utils.SharePreferencesUtil;

public class Bottomdialog implements View.OnClickListener {
    TextView quit, mobile, tel, moreinfo;
    View xian1, xian2;
    Dialog dialog;
    Context context;
    /**
     * Starts as an empty contact so the field is never null before setData is called.
     */
    LinkMan linkMan = new LinkMan();
    /**
     * Passed as the "cid" extra to the detail and record screens; null if setCid was never called.
     */
    String cid;

    public Bottomdialog(Context context) {
        this.context = context;
        View inflate = LayoutInflater.from(context).inflate(R.layout.activity_inteninerde_dialog, null);
        mobile = inflate.findViewById(R.id.mobile);
        xian1 = inflate.findViewById(R.id.xian1);
        xian2 = inflate.findViewById(R.id.xian2);
        mobile.setOnClickListener(this);
        mobile.setTextColor(Color.BLACK);
        quit = inflate.findViewById(R.id.quit);
        moreinfo = inflate.findViewById(R.id.moreinfo);
        quit.setOnClickListener(this);
        moreinfo.setOnClickListener(this);
        tel = inflate.findViewById(R.id.tel);
        tel.setOnClickListener(this);

        Dialog dialog = new Dialog(context, R.style.inteiongdialog);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        dialogWindow.setWindowAnimations(R.style.anidialog);
        dialogWindow.getDecorView().setPadding(0, 0, 0, 5);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.FILL_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(lp);
        dialog.setContentView(inflate);
        this.dialog = dialog;
    }

    public void show() {
        dialog.show();
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    /**
     * An empty number hides its row and the divider paired with it; for example a contact with
     * only a landline shows the tel row and xian2 but not mobile and xian1.
     */
    public void setData(LinkMan linkMan) {
        this.linkMan = linkMan;
        if (!linkMan.getMobile().equals("")) {
            mobile.setText("拨打手机" + linkMan.getMobile());
            mobile.setVisibility(View.VISIBLE);
            xian1.setVisibility(View.VISIBLE);
        } else {
            mobile.setVisibility(View.GONE);
            xian1.setVisibility(View.GONE);
        }
        if (!linkMan.getTel().equals("")) {
            tel.setText("拨打电话" + linkMan.getTel());
            tel.setVisibility(View.VISIBLE);
            xian2.setVisibility(View.VISIBLE);
        } else {
            tel.setVisibility(View.GONE);
            xian2.setVisibility(View.GONE);
        }
    }

    public Dialog getDialog() {
        return dialog;
    }

    /**
     * Set when a call connects and cleared when the record screen is opened, so an idle state
     * after a connected call reopens it only once.
     */
    private boolean hasOffHook = false;//通话是否已接通的标志位

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.quit:
                dialog.dismiss();
                break;
            case R.id.mobile:
                //判断是否具有拨打电话的权限
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(context, "请先去申请应用拨打电话的权限", Toast.LENGTH_SHORT).show();
                } else {
                    // The record screen is started before the call intent, so the call screen
                    // opens on top of it.
                    toAddRecord();
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + linkMan.getMobile()));
                    context.startActivity(intent);
                }
                break;
            case R.id.tel:
                //判断是否具有拨打电话的权限
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(context, "请先去申请应用拨打电话的权限", Toast.LENGTH_SHORT).show();
                } else {
                    toAddRecord();
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + linkMan.getTel()));
                    context.startActivity(intent);
                }

                break;
            case R.id.moreinfo:
                // Opens the contact's detail screen with the contact id as "cpid" and the stored
                // cid; the dialog is not dismissed here.
                Intent intent = new Intent(context, LinkmaninfoActivity.class);
                intent.putExtra("cpid", linkMan.getId());
                intent.putExtra("cid", cid);
                context.startActivity(intent);
                break;
        }
    }

    /**
     * Skipped when the record screen is already on top, to avoid stacking a second copy, and for
     * user roles 1 and 3.
     */
    private void toAddRecord() {
        if (!AppUtil.isTopActivity(AddContactrecordActivity.class, context)) {
            if (SharePreferencesUtil.getInstance().getUserRole() != 1 && SharePreferencesUtil.getInstance().getUserRole() != 3) {
                Intent intent = new Intent(context, AddContactrecordActivity.class);
                intent.putExtra("cp_id", linkMan.getId());
                intent.putExtra("cid", cid);
                intent.putExtra("contactName", linkMan.getContactname());
                context.startActivity(intent);
                hasOffHook = false;
            }
        }
    }

    /**
     * Moving from off-hook to idle means a connected call has ended; calls that never connect
     * never set hasOffHook.
     */
    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE://电话挂断或者未通/接
                    if (hasOffHook) {
                        toAddRecord();
                    }
                    break;

                case TelephonyManager.CALL_STATE_OFFHOOK://电话接通
                    hasOffHook = true;
                    break;

                case TelephonyManager.CALL_STATE_RINGING://电话响铃
                    break;
            }
        }
    };
}
