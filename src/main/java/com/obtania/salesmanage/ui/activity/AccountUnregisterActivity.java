/*
 * Unregisters the account after an SMS check. The code button sends the mobile to getVerifyCodeUrl
 * and starts its countdown. The confirm button sends the mobile and the code to
 * checkVerifyCodeUrl. Only a result of 0 ends the session, through LoginOutActivity.onKick. Any
 * other answer just shows the server's message, and the user stays on the page.
 */
package com.obtania.salesmanage.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import com.obtania.salesmanage.BaseActivity;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.ui.view.CountDownTextView;
import com.obtania.salesmanage.utils.Constants;

/**
 * 注销账号: the user proves the account's mobile with an SMS code (getVerifyCodeUrl, 60 s
 * CountDownTextView), and checkVerifyCodeUrl with that code unregisters the account. The session
 * then ends as a server sign-out does (LoginOutActivity.onKick shows the message at login).
 */
public class AccountUnregisterActivity extends BaseActivity {
    /**
     * Both fields are read in two places: the code request reads the mobile, and the confirm
     * handler reads the mobile and the code.
     */
    private EditText mobileEt, codeEt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_unregister);
        setTitle("注销账号");
        findViewById(R.id.back).setOnClickListener(v -> finish());
        mobileEt = findViewById(R.id.mobile);
        codeEt = findViewById(R.id.code);
        CountDownTextView getCode = findViewById(R.id.get_code);
        getCode.setCountListener(new CountDownTextView.OnCountDownListener() {
            @Override
            public boolean onStart(CountDownTextView textView) {
                String mobile = mobileEt.getText().toString().trim();
                if (TextUtils.isEmpty(mobile)) {
                    showToast(R.string.act_mobile_hint);
                    return false;
                }
                // The server's message is shown whatever the outcome, so a failed send is reported
                // only through that text.
                send(Constants.getVerifyCodeUrl + "&mobile=" + mobile, response -> showToast(response.optString("message")));
                return true;
            }

            // Nothing extra is needed when the countdown ends or the view is clicked, so both
            // callbacks are left empty.
            @Override
            public void onFinish(CountDownTextView textView) {
            }

            @Override
            public void onClick(CountDownTextView textView) {
            }
        });
        // Confirm checks the mobile again instead of trusting the one used for the code request,
        // because the user may have edited it since.
        findViewById(R.id.confirm).setOnClickListener(v -> {
            String mobile = mobileEt.getText().toString().trim();
            String code = codeEt.getText().toString().trim();
            if (TextUtils.isEmpty(mobile)) {
                showToast(R.string.act_mobile_hint);
                return;
            }
            if (TextUtils.isEmpty(code)) {
                showToast(R.string.act_code_hint);
                return;
            }
            send(Constants.checkVerifyCodeUrl + "&mobile=" + mobile + "&code=" + code, response -> {
                // A missing "result" defaults to -1, so only an explicit 0 counts as success.
                if (response.optInt("result", -1) == 0) {
                    LoginOutActivity.onKick(response.optString("message"));
                } else {
                    showToast(response.optString("message"));
                }
            });
        });
    }
}
