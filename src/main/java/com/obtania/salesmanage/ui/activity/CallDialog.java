/*
 * Shows a full-width panel at the bottom of the screen that offers to call a mobile number, a
 * landline number, or both, passed as the mobile and tel extras. Each option is hidden when its
 * number is empty; tapping one requests CALL_PHONE if needed, starts ACTION_CALL and then
 * finishes, while cancel or an outside touch just closes the panel.
 */
package com.obtania.salesmanage.ui.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.obtania.salesmanage.BaseActivity;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.utils.PermissionUtilM;

public class CallDialog extends BaseActivity {

    private String mobile;
    private String tel;

    private TextView mobileTv, telTv;
    private Button cancleBt;
    private LinearLayout mobileLayout, telLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        sameSystemBar = false;
        super.onCreate(savedInstanceState);
        Window win = this.getWindow();
        // Removing the decor padding and setting MATCH_PARENT width with BOTTOM gravity makes the
        // window span the screen edge to edge along the bottom.
        win.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.gravity = Gravity.BOTTOM;
        win.setAttributes(lp);
        setFinishOnTouchOutside(true);
        setContentView(R.layout.dialog_call);
        initGetIntent();
        findViews();
        initViews();
    }

    //获取从跳转过来携带的数据
    private void initGetIntent() {
        Intent intent = getIntent();
        mobile = intent.getStringExtra("mobile");
        tel = intent.getStringExtra("tel");
    }

    //初始化组件，在setContentView之后
    private void findViews() {
        mobileLayout = findViewById(R.id.mobile_layout);
        telLayout = findViewById(R.id.tel_layout);
        mobileTv = findViewById(R.id.mobile_tv);
        telTv = findViewById(R.id.tel_tv);
        cancleBt = findViewById(R.id.cancle);
    }

    //动态判断权限
    private void toPermission() {
        // Only asks when the permission is not yet granted; the request is answered
        // asynchronously, so the startActivity that follows in the click handlers can still run
        // without the permission and throw SecurityException.
        String permissions[] = {Manifest.permission.CALL_PHONE};
        int callphone_count = ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE);
        //PERMISSION_GRANTED表示权限已授权
        if(callphone_count != PackageManager.PERMISSION_GRANTED){
            //如果没有授权，则请求授权
            PermissionUtilM.requestPermissions(this, 1,
                    permissions);
        }

    }
    //初始化view
    private void initViews() {
        // TextUtils.isEmpty treats null and empty alike, so a missing extra also hides its row.
        if (TextUtils.isEmpty(mobile)) {
            mobileLayout.setVisibility(View.GONE);
        } else {
            mobileTv.setText("拨打手机" + mobile);
        }

        if (TextUtils.isEmpty(tel)) {
            telLayout.setVisibility(View.GONE);
        } else {
            telTv.setText("拨打电话" + tel);
        }
        //监听
        mobileLayout.setOnClickListener(v -> {
            try {
                toPermission();
                // ACTION_CALL starts the call straight away, without the user confirming in the
                // dialer, which is why CALL_PHONE is needed.
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mobile));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (SecurityException e) {
                // CALL_PHONE is not granted yet. The call is not placed and the activity still finishes below.
            } catch (ActivityNotFoundException e) {
                // Raised when no app handles the call intent; the toast is shown and the screen
                // still closes.
                Toast.makeText(this, "未找到拨打电话程序", Toast.LENGTH_SHORT).show();
            }
            finish();
        });

        telLayout.setOnClickListener(v -> {
            try {
                toPermission();
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tel));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (SecurityException e) {
                // CALL_PHONE is not granted yet. The call is not placed.
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, "未找到拨打电话程序", Toast.LENGTH_SHORT).show();
            }
            finish();
        });

        cancleBt.setOnClickListener(v -> finish());
    }

    /**
     * 权限回调的方法
     *
     * @param requestCode  申请码
     * @param permissions  申请权限的集合
     * @param grantResults 申请结果集合
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 matches the one passed in toPermission.
        switch (requestCode) {
            case 1:
                // 结果为空表示申请被中断
                if (grantResults.length > 0) {
                    int callphone_result = grantResults[0];
                }
                break;
        }

    }
}
