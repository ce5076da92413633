/*
 * Confirms and performs sign-out. Cancel closes this screen. Confirm resets the push alias when
 * that push channel is in use, sends a logout request, drops the stored token and login flag,
 * finishes every tracked activity from the top down and starts the login screen in a new task. The
 * static onKick does the same local teardown without the server call and passes a kick flag and
 * message to the login screen.
 */
package com.obtania.salesmanage.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.obtania.salesmanage.BaseActivity;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.SalesApp;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.utils.AppUtil;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.LogUtil;
import com.obtania.salesmanage.utils.SharePreferencesUtil;

import java.util.Set;

public class LoginOutActivity extends BaseActivity {

	/**
	 * Tag for the logout request, so onDestroy can cancel it if it is still queued.
	 */
	private static final String LOGIN_OUT_REQUEST = "LOGIN_OUT";
	private Button cancleBt, confirmBt;
	SharePreferencesUtil sp;
	private RequestQueue requestQueue;
	private JsonObjectRequest loginOutRequest;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		sameSystemBar = false;
		// requestWindowFeature must be called before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_out);
		findViews();
		initViews();
	}

	private void findViews() {
		cancleBt = findViewById(R.id.cancel);
		confirmBt = findViewById(R.id.confirm);

	}

	private void initViews() {
		sp = SharePreferencesUtil.getInstance();
		requestQueue = HelperVolley.getInstance().getRequestQueue();
		cancleBt.setOnClickListener((v) -> {
			finish();
		});
		confirmBt.setOnClickListener(v -> {

			clearDataQuit();
		});


	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Skips the cancel when confirm was never pressed and no request exists.
		if(loginOutRequest != null){
			requestQueue.cancelAll(LOGIN_OUT_REQUEST);
		}
	}

	/*
	 * 清除用户数据，跳转登录界面
	 */
	private void clearDataQuit() {

		// Only for this push channel are JPush notifications cleared and the alias reset to the
		// fixed value 0; success is only logged.
		if(Constants.PUSH_CHANNEL_OTHER == AppUtil.getPushChannel()) {
			JPushInterface.clearAllNotifications(this);
			JPushInterface.setAlias(this, "0", new TagAliasCallback(){
				@Override
				public void gotResult(int i, String s, Set<String> set) {
					if (i == 0) {
						LogUtil.i("JPush", "setAliaSuccess");
					}
				}
			});
		}

		String logoutUrl = Constants.LOGOUT_URL + "&token="
				+ sp.getStringValue(Constants.USERTOKEN);
		LogUtil.i(TAG, logoutUrl);
		// With null listeners the server reply is ignored; the local sign-out goes on without
		// waiting for it.
		loginOutRequest = new MyJsonObjectRequest(logoutUrl,
				null, null);
		loginOutRequest.setTag(LOGIN_OUT_REQUEST);
		loginOutRequest.setShouldCache(false);
		requestQueue.add(loginOutRequest);
		// The token is removed right after queuing; the URL already holds it, so the request still
		// carries it.
		sp.remove(Constants.USERTOKEN);
		sp.savaKeyValue(Constants.IS_LOGIN, false);
		// Finishing from the top of the stack down, then clearing it, leaves no tracked screen
		// behind.
		for (int i = sActivityStack.size()-1; i >= 0; i--) {
			FragmentActivity activity = sActivityStack.get(i);
			LogUtil.i(TAG, activity.getClass().getSimpleName());
			activity.finish();
		}
		sActivityStack.clear();
		Intent intent = new Intent(SalesApp.getContext(), LoginActivity.class);
		// The application context has no task of its own, so FLAG_ACTIVITY_NEW_TASK is needed to
		// start an activity from it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		SalesApp.getContext().startActivity(intent);
	}
	
	
	/*
	 * 被踢出
	 */
	
	public static void onKick(String msg) {
		// Static, so it can run without an activity at hand; it uses the application context
		// throughout.
		SalesApp application = SalesApp.getContext();
		if(Constants.PUSH_CHANNEL_OTHER == AppUtil.getPushChannel()) {
			JPushInterface.clearAllNotifications(application);
			JPushInterface.setAlias(application, "0", new TagAliasCallback(){
				@Override
				public void gotResult(int i, String s, Set<String> set) {
					if (i == 0) {
						LogUtil.i("JPush", "setAliaSuccess");
					}
				}
			});
		}

		SharePreferencesUtil sp = SharePreferencesUtil.getInstance();

		sp.remove(Constants.USERTOKEN);
		sp.savaKeyValue(Constants.IS_LOGIN, false);
		for (int i = sActivityStack.size()-1; i >= 0; i--) {
			FragmentActivity activity = sActivityStack.get(i);
			activity.finish();
		}
		sActivityStack.clear();
		Intent intent = new Intent(SalesApp.getContext(), LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The login screen gets isKickOut and the message, so it can tell a kick from a normal
		// sign-out.
		intent.putExtra("isKickOut", true);
		intent.putExtra("kickMsg", msg);
		SalesApp.getContext().startActivity(intent);
	}
}
