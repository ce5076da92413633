/*
 * Entry screen that shows a blocking agreement dialog on first launch and otherwise goes straight
 * to the login screen. A boolean in the "first_pref" preferences decides which path runs, and it
 * defaults to true. Accepting the dialog writes the flag false, so later launches skip the dialog,
 * then moves on to login. Declining finishes the activity without writing the flag. The path to
 * login passes the map SDK false for privacy agreement before moving on.
 */
package com.obtania.salesmanage.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.baidu.mapapi.SDKInitializer;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.ui.dialog.CommonDialog;
import com.obtania.salesmanage.utils.Constants;

public class SplashActivity extends FragmentActivity {
    private View view;
    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //欢迎-登陆页面
        view = new View(this);
        setContentView(view);

        preferences = getSharedPreferences("first_pref", Context.MODE_PRIVATE);
        boolean ismack = preferences.getBoolean("ismack", true);
        if (ismack) {
            initDialog();
        } else {
            gotoLogin();
        }
    }

    private void gotoLogin() {
        SDKInitializer.setAgreePrivacy(getApplicationContext(), false);
        // After 50 ms the login screen starts with a fade and this activity finishes, so back from
        // login does not return here.
        view.postDelayed(() -> {
            startActivity(new Intent(this, LoginActivity.class));
            overridePendingTransition(R.anim.fade_in_for_splash, R.anim.fade_out_for_splash);
            finish();
        }, 50);
    }

    /**
     * Back is swallowed, so the splash can only be left through the dialog buttons or the timed
     * move to login.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * 初始化dialog
     */
    private void initDialog() {
        CommonDialog dialog = new CommonDialog(this);
        // Neither an outside touch nor back closes the dialog, which forces a choice between its
        // buttons.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setOnClickBottomListener(new CommonDialog.OnClickBottomListener() {
            @Override
            public void onClickText1() {
                // Both text links open PrivateActivity with a title and a page address, and the
                // dialog stays open underneath.
                Intent intent = new Intent(SplashActivity.this, PrivateActivity.class);
                intent.putExtra("lable", "服务协议");
                intent.putExtra("address", "https://company.example/privacy/agreement_crm.html");
                startActivity(intent);
            }

            @Override
            public void onClickText2() {
                Intent intent = new Intent(SplashActivity.this, PrivateActivity.class);
                intent.putExtra("lable", "隐私政策");
                intent.putExtra("address", Constants.privacy_url);
                startActivity(intent);
            }

            @Override
            public void onPositiveClick() {
                // The dialog is dismissed only while the activity is still alive; apply writes the
                // flag asynchronously before login opens.
                if (!SplashActivity.this.isFinishing()) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
                SharedPreferences.Editor edit = preferences.edit();
                edit.putBoolean("ismack", false);
                edit.apply();
                gotoLogin();
            }

            @Override
            public void onNegtiveClick() {
                if (!SplashActivity.this.isFinishing()) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
                // Declining leaves the flag true, so the dialog appears again on the next launch.
                finish();
            }
        }).show();
    }

}
