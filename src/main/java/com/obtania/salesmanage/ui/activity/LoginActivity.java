/*
 * Signs in with a name and password, stores the session, and opens the main screen of the user's
 * role. It also routes a message id carried from a push. The last input is kept in preferences and
 * prefilled on the next visit. mainScreen() chooses the activity by the stored role, and
 * openMain() stacks the push target above that screen before login closes.
 */
package com.obtania.salesmanage.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.obtania.salesmanage.BaseActivity;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.LogUtil;
import com.obtania.salesmanage.utils.SharePreferencesUtil;

import org.json.JSONObject;

import java.net.URLEncoder;

/**
 * 登录: name and password posted to LOGIN_URL. The session is stored as HuaweiReciveActivity's
 * silent re-login stores it, plus the role, and the role's main screen opens. A push opened
 * before login ("id", "cid") then continues where HuaweiReciveActivity would have gone.
 */
public class LoginActivity extends BaseActivity {
    private EditText nameEt, pwdEt;
    private SharePreferencesUtil sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        sp = SharePreferencesUtil.getInstance();
        nameEt = findViewById(R.id.username);
        pwdEt = findViewById(R.id.password);
        // Prefills the last input that was saved after a successful login. On a first start both
        // fields are empty.
        nameEt.setText(sp.getStringValue(Constants.CACHEINPUTUSERNAME));
        pwdEt.setText(sp.getStringValue(Constants.CACHEINPUTPASSWORD));
        findViewById(R.id.login).setOnClickListener(v -> login());
        // LoginOutActivity.onKick: the server ended the session.
        if (getIntent().getBooleanExtra("isKickOut", false)) {
            new AlertDialog.Builder(this).setTitle(R.string.tip_tips)
                    .setMessage(getIntent().getStringExtra("kickMsg"))
                    .setPositiveButton(R.string.confirm, null).show();
        }
    }

    private void login() {
        final String name = nameEt.getText().toString().trim();
        final String passWord = pwdEt.getText().toString();
        // The name is trimmed, but the password is sent as typed, so leading or trailing spaces
        // count.
        if (TextUtils.isEmpty(name)) {
            showToast(R.string.act_user_hint);
            return;
        }
        if (TextUtils.isEmpty(passWord)) {
            showToast(R.string.act_pwd_hint);
            return;
        }
        String form;
        // Both values are URL-encoded as UTF-8. If encoding throws, the form is sent unencoded.
        try {
            form = "name=" + URLEncoder.encode(name, "utf-8") + "&password=" + URLEncoder.encode(passWord, "utf-8");
        } catch (Exception e) {
            form = "name=" + name + "&password=" + passWord;
        }
        showLoadingDialog();
        MyJsonObjectRequest request = MyJsonObjectRequest.postForm(Constants.LOGIN_URL, form, response -> {
            cacelWaitingDialog();
            try {
                // A missing "result" counts as -1, so the server's message is shown and nothing is
                // stored.
                if (response.optInt("result", -1) != 0) {
                    showToast(response.optString("message"));
                    return;
                }
                // Keys are written one after another, and get() throws on a missing field. A
                // response without, say, "username" leaves the token and the earlier keys stored
                // and shows op_failed.
                JSONObject data = new JSONObject(response.get("data").toString());
                sp.savaKeyValue(Constants.USERTOKEN, data.get("token").toString());
                sp.savaKeyValue(Constants.CACHEINPUTUSERNAME, name);
                sp.savaKeyValue(Constants.CACHEINPUTPASSWORD, passWord);
                sp.saveUserId(data.get("userid").toString());
                sp.saveUserName(data.get("username").toString());
                // Stored before openMain(), because mainScreen() reads the role back from
                // preferences.
                sp.savaKeyValue(Constants.USER_ROLE, data.optString("user_role"));
                sp.savaKeyValue(Constants.IS_LOGIN, true);
                sp.saveExpireTime();
                openMain();
            } catch (Exception e) {
                LogUtil.i(TAG, e.getMessage());
                showToast(R.string.op_failed);
            }
        }, error -> {
            cacelWaitingDialog();
            showToast(R.string.netbroken);
        });
        // Caching is off, so every tap posts a fresh login instead of reusing an earlier answer.
        request.setShouldCache(false);
        HelperVolley.getInstance().getRequestQueue().add(request);
    }

    /** The main screen of the stored role. */
    public static Class<? extends Activity> mainScreen() {
        // Role 0 opens the sales screen and 3 the member-customer manager screen. Any other value,
        // including 1, opens the customer-manager screen.
        int role = SharePreferencesUtil.getInstance().getUserRole();
        return role == 0 ? MainActivityForSales.class
                : role == 3 ? MainActivityForMemCusManager.class : MainActivityForCusManager.class;
    }

    private void openMain() {
        // The push message id decides what opens above the main screen. With no id, only the main
        // screen opens.
        String msgid = getIntent().getStringExtra("id");
        Intent main = new Intent(this, mainScreen());
        // Only -9 is passed to the main screen itself. That screen handles it, so nothing is
        // stacked on top.
        if ("-9".equals(msgid)) {
            main.putExtra("id", msgid);
        }
        startActivity(main);
        Intent next = null;
        if ("-8".equals(msgid)) {
            next = new Intent(this, QiaTanHuiActivity.class);
        } else if ("-10".equals(msgid)) {
            String cid = getIntent().getStringExtra("cid");
            next = new Intent(this, Intentioner_dedialsActivity.class).putExtra("cid", cid == null ? "" : cid);
        } else if (!TextUtils.isEmpty(msgid) && !"-6".equals(msgid) && !"-9".equals(msgid)) {
            next = new Intent(this, ActivityNoticesDetails.class).putExtra("id", msgid);
        }
        if (next != null) {
            startActivity(next);
        }
        // Closing login keeps it out of the back stack, so Back from the main screen does not
        // return here.
        finish();
    }
}
