/*
 * Opens from a push notification and sends the user to a screen chosen by a message id. It reads
 * msgid and salecid from the query of an ACTION_VIEW URI, or otherwise from intent extras such as
 * those JpushReciver and XiaomiReceiver set. checkStatus then routes directly if the stored login
 * flag is set and the session is not expired. If the session is expired, login re-authenticates
 * over Volley with cached credentials, saves the returned token and user data, and routes the same
 * way. Each outcome ends in finish(), and every failure lands on LoginActivity with both ids.
 */
package com.obtania.salesmanage.ui.receiver;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obtania.salesmanage.BaseActivity;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.ui.activity.ActivityNoticesDetails;
import com.obtania.salesmanage.ui.activity.Intentioner_dedialsActivity;
import com.obtania.salesmanage.ui.activity.LoginActivity;
import com.obtania.salesmanage.ui.activity.QiaTanHuiActivity;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.LogUtil;
import com.obtania.salesmanage.utils.SharePreferencesUtil;

import java.net.URLEncoder;

import org.json.JSONObject;

public class HuaweiReciveActivity extends BaseActivity {
	/**
	 * "-6", "-8", "-9" and "-10" pick fixed screens, and any other value is treated as a notice
	 * id; the literal-first equals checks let a null id fall through to that last case.
	 */
	String msgid = "";
	String salecid = "";
	private SharePreferencesUtil sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept as a field because both checkStatus and the Volley callback in login read cached
		// values through it.
		sp = SharePreferencesUtil.getInstance();
		Intent context = getIntent();
		if (Intent.ACTION_VIEW.equals(context.getAction())) {
			Uri data = context.getData();
			// A VIEW intent without data leaves both ids as "".
			if (data != null) {
				msgid = data.getQueryParameter("msgid");
				salecid = data.getQueryParameter("salecid");

			}
		} else {
			// getStringExtra returns null for a missing extra, so either field can become null
			// here.
			msgid = getIntent().getStringExtra("msgid");
			salecid = getIntent().getStringExtra("salecid");
		}
		LogUtil.i("HuaweiReceiver", "msgid= " + msgid + "   salecid=  "
				+ salecid);
		checkStatus();
	}

	/**
	 * 验证登录状态
	 */
	private void checkStatus() {
		boolean isLogin = SharePreferencesUtil.getInstance().getBooleanValue(
				Constants.IS_LOGIN);
		if (isLogin) {
			// Only a non-expired session skips the network; an expired one goes through login
			// before routing.
			if (!sp.isExpired()) {
				// "-6" opens LoginActivity without passing either id.
				if ("-6".equals(msgid)) {
					startActivity(new Intent(HuaweiReciveActivity.this,
							LoginActivity.class));
					finish();
				} else if ("-8".equals(msgid)) {
					startActivity(new Intent(HuaweiReciveActivity.this,
							QiaTanHuiActivity.class));
					finish();
				} else if ("-9".equals(msgid)) {
					// The destination class comes from LoginActivity.mainScreen(), and "-9" is
					// passed on as the id extra.
					Intent intent = new Intent(HuaweiReciveActivity.this,
							LoginActivity.mainScreen());
					intent.putExtra("id", "-9");
					startActivity(intent);
					finish();
				} else if ("-10".equals(msgid)) {
					Intent intent = new Intent(HuaweiReciveActivity.this,
							Intentioner_dedialsActivity.class);
					// An empty or null salecid is sent as "", so the target always receives a
					// non-null cid.
					if (TextUtils.isEmpty(salecid)) {
						intent.putExtra("cid", "");
					} else {
						intent.putExtra("cid", salecid);
					}

					startActivity(intent);
					finish();
				} else {
					// Fallback for every other msgid, including "" and null, which is passed
					// through as the notice id.
					Intent intent = new Intent(HuaweiReciveActivity.this,
							ActivityNoticesDetails.class);
					intent.putExtra("id", msgid);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					finish();
				}
			} else {
				login();
			}
		} else {
			// Without a login flag, both ids travel to LoginActivity unchanged, the same as in
			// goLoginAcitiy.
			Intent intent = new Intent(this, LoginActivity.class);
			intent.putExtra("id", msgid);
			intent.putExtra("cid", salecid);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * 网络登陆
	 */
	private void login() {
		// If either cached value is null, URLEncoder.encode throws and the catch builds the form
		// unencoded; otherwise a name like "a b&c" becomes "a+b%26c".
		String nickName = sp.getStringValue(Constants.CACHEINPUTUSERNAME);
		final String passWord = sp.getStringValue(Constants.CACHEINPUTPASSWORD);
		String form = null;
		// nickName 需要转为URL格式
		try {
			form = "name=" + URLEncoder.encode(nickName, "utf-8") + "&password=" + URLEncoder.encode(passWord, "utf-8");
		} catch (Exception e) {
			form = "name=" + nickName + "&password=" + passWord;
		}

		// A final copy is needed so the anonymous listener can read the name.
		final String name = nickName;
		MyJsonObjectRequest request = MyJsonObjectRequest.postForm(Constants.LOGIN_URL,
				form, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				cacelWaitingDialog();
				LogUtil.i(TAG, "result=" + response.optString("result"));
				try {
					if (response.has("result")) {

						// Only result 0 counts as success; any other value, a missing key or a
						// JSON error sends the user to the login screen.
						if ((0 == response.getInt("result"))) {
							// data is re-parsed from its string form; a missing token, userid or
							// username throws and is caught below.
							JSONObject data = new JSONObject(response.get("data")
									.toString());
							String crossDomainToken = data.get("token")
									.toString();
							String userId = data.get("userid").toString();
							String userName = data.get("username")
									.toString();
							SharePreferencesUtil sp = SharePreferencesUtil.getInstance();

							// Saves the token, credentials, user id and name, login flag and a
							// fresh expiry time, so the next checkStatus routes without logging in
							// again.
							sp.savaKeyValue(Constants.USERTOKEN, crossDomainToken);
							sp.savaKeyValue(Constants.CACHEINPUTUSERNAME, name);
							sp.savaKeyValue(Constants.CACHEINPUTPASSWORD,
									passWord);
							sp.saveUserId(userId);
							sp.saveUserName(userName);
							sp.savaKeyValue(Constants.IS_LOGIN, true);
							sp.saveExpireTime();
							// Repeats the routing table of checkStatus once the session is
							// renewed.
							if ("-6".equals(msgid)) {
								startActivity(new Intent(HuaweiReciveActivity.this,
										LoginActivity.class));
								finish();
							} else if ("-8".equals(msgid)) {
								startActivity(new Intent(HuaweiReciveActivity.this,
										QiaTanHuiActivity.class));
								finish();
							} else if ("-9".equals(msgid)) {
								Intent intent = new Intent(HuaweiReciveActivity.this,
										LoginActivity.mainScreen());
								intent.putExtra("id", "-9");
								startActivity(intent);
								finish();
							} else if ("-10".equals(msgid)) {
								Intent intent = new Intent(HuaweiReciveActivity.this,
										Intentioner_dedialsActivity.class);
								if (TextUtils.isEmpty(salecid)) {
									intent.putExtra("cid", "");
								} else {
									intent.putExtra("cid", salecid);
								}
								startActivity(intent);
								finish();
							} else {
								Intent intent = new Intent(HuaweiReciveActivity.this,
										ActivityNoticesDetails.class);
								intent.putExtra("id", msgid);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
								finish();
							}
						} else {
							goLoginAcitiy();
						}
					} else {
						goLoginAcitiy();
					}
				} catch (Exception e) {
					LogUtil.i(TAG, e.getMessage());
					goLoginAcitiy();

				}
			}

		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// Network or server errors give up on auto-login and hand both ids to
				// LoginActivity.
				goLoginAcitiy();

			}
		});
		// The login response is never served from or stored in Volley's cache.
		request.setShouldCache(false);
		HelperVolley.getInstance().getRequestQueue().add(request);
	}

	private void goLoginAcitiy() {
		Intent intent = new Intent(HuaweiReciveActivity.this,
				LoginActivity.class);
		intent.putExtra("id", msgid);
		intent.putExtra("cid", salecid);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
	}

}
