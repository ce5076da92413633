/*
 * Shows a bottom sheet dialog that offers to call a customer's phone number and then opens
 * AddContactrecordActivity to log the contact. The caller sets the number with setData and shows
 * the dialog with show(). Tapping the call row checks the CALL_PHONE permission and calls
 * toAddRecord right away. If READ_PHONE_STATE is granted, it also registers mPhoneStateListener,
 * then dials with ACTION_CALL. The listener calls toAddRecord a second time when the call goes
 * from off-hook back to idle. hasOffHook links those two call states across callbacks.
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
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.obtania.salesmanage.R;
import com.obtania.salesmanage.model.CustomerPhone;
import com.obtania.salesmanage.ui.activity.AddContactrecordActivity;
import com.obtania.salesmanage.utils.AppUtil;
import com.obtania.salesmanage.utils.SharePreferencesUtil;

public class PhoneBookBottomdialog implements View.OnClickListener {
    CustomerPhone customerPhone = new CustomerPhone();
    private TextView mobile, totel_tv, quit;
    private Context context;
    /**
     * Set only on CALL_STATE_OFFHOOK and cleared once the record screen is opened, so an idle
     * state reported before the call connects is not taken as the end of a call.
     */
    private boolean hasOffHook = false;
    // 通话结束（曾摘机后回到空闲）时去添加沟通记录
    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
            super.onCallStateChanged(state, phoneNumber);
            Log.e("tel", "电话状态：" + state);
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    // Only an idle state that follows an off-hook state counts as a finished call.
                    // The sequence OFFHOOK then IDLE opens the record screen once; a lone IDLE
                    // does nothing.
                    if (hasOffHook) {
                        toAddRecord();
                        // The listener serves one call: it is removed once that call has ended.
                        hasOffHook = false;
                        ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).listen(this, LISTEN_NONE);
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    hasOffHook = true;
                    break;
            }
        }
    };
    private Dialog dialog;
    /**
     * Inflates the content, wires the three rows to onClick, and sizes the dialog window to the
     * full screen width with content height, pinned to the bottom.
     */
    public PhoneBookBottomdialog(Context context) {
        this.context = context;
        View view = LayoutInflater.from(context).inflate(R.layout.phonebook_bottom_dialog, null);
        mobile = view.findViewById(R.id.mobile);
        mobile.setOnClickListener(this);
        mobile.setTextColor(Color.BLACK);
        totel_tv = view.findViewById(R.id.totel_tv);
        totel_tv.setOnClickListener(this);
        quit = view.findViewById(R.id.quit);
        quit.setOnClickListener(this);
        //定义Dialog布局和参数
        Dialog mDialog = new Dialog(context, R.style.inteiongdialog);
        Window window = mDialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.anidialog);
        View decorView = window.getDecorView();
        // Pads the decor view by 5 px at the bottom, so the sheet sits just above the screen edge.
        decorView.setPadding(0, 0, 0, 5);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
        mDialog.setContentView(view);
        dialog = mDialog;
    }

    public void show() {
        dialog.show();
    }

    /**
     * Builds the prompt from the contact name and number when both are set, for example
     * "是否拨打：Wang-13800000000". With no name it shows the number alone, and with an empty number it
     * shows "暂无号码". The stored CustomerPhone supplies the number dialled and the extras passed to
     * the record screen.
     */
    public void setData(CustomerPhone customerPhone) {
        this.customerPhone = customerPhone;
        if (!TextUtils.isEmpty(customerPhone.getPhone())) {
            if (!TextUtils.isEmpty(customerPhone.getContactname())) {
                mobile.setText("是否拨打：" + customerPhone.getContactname() + "-" + customerPhone.getPhone());
            } else {
                mobile.setText("是否拨打：" + customerPhone.getPhone());
            }
        } else {
            mobile.setText("暂无号码");
        }
    }

    public Dialog getDialog() {
        return this.dialog;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.totel_tv:
                // Before API 23 the permission granted at install is enough. From API 23 a missing
                // runtime grant only shows a toast and nothing is dialled.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(context, "请先去申请应用拨打电话的权限", Toast.LENGTH_SHORT).show();
                    return;
                } else {//对于SDK23版本，如果之前手动禁用权限，需要做一个兼容风险
                    // The record screen is opened before dialling as well as after the call ends.
                    // If it is launched here, the dialog is dismissed and hasOffHook is reset.
                    toAddRecord();
                    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    // From Android 12 listening to the call state needs READ_PHONE_STATE.
                    if (telephonyManager != null && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                        // Without READ_PHONE_STATE no listener is registered, so only the call
                        // made above opens the record screen, not the end of the call.
                        telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                    }
                    // The number comes from the last setData call and is placed after the "tel:"
                    // scheme.
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + customerPhone.getPhone()));
                    context.startActivity(intent);
                }
                break;
            case R.id.quit:
                dialog.dismiss();
                break;
        }
    }

    private void toAddRecord() {//去添加的沟通记录的界面
        // Skips the launch when AddContactrecordActivity is already the top activity (as AppUtil
        // reports it), so a second copy is not stacked on the first.
        boolean isHaveContactRecord = AppUtil.isTopActivity(AddContactrecordActivity.class, context);
        Log.e("tel", "电话状态：" + isHaveContactRecord);
        // Users whose role value is 1 or 3 never get the record screen. The dialog also stays open
        // for them, because the dismiss below is inside this branch.
        if (!isHaveContactRecord&&SharePreferencesUtil.getInstance().getUserRole()!=1&&SharePreferencesUtil.getInstance().getUserRole()!=3){
            Intent intent = new Intent(context, AddContactrecordActivity.class);
            intent.putExtra("cp_id", customerPhone.getCp_id());
            intent.putExtra("cid", customerPhone.getCid());
            intent.putExtra("contactName", customerPhone.getContactname());
            context.startActivity(intent);
            // Clearing the flag here keeps a later idle state from launching the record screen
            // again for the same call.
            hasOffHook = false;
            dialog.dismiss();
            Log.e("tel", "电话状态：" + isHaveContactRecord);
        }

    }

}
