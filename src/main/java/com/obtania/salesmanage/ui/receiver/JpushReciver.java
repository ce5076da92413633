/*
 * Handles JPush broadcast actions. Registration and custom-message actions are only logged, and a
 * received notification logs its title, alert and extras. When the user opens a notification, the
 * msgid and salecid in its JSON extra are passed to HuaweiReciveActivity, which routes the user.
 */
package com.obtania.salesmanage.ui.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.obtania.salesmanage.utils.LogUtil;

import org.json.JSONObject;

/**
 * 自定义接收器
 */
public class JpushReciver extends BroadcastReceiver {
    private static final String TAG = "JpushReciver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        LogUtil.d(TAG, "onReceive - " + intent.getAction());

        // Comparing against the literal lets a null action fall through to the unhandled branch.
        if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {
            LogUtil.d(TAG, "JPush用户注册成功");
        } else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {
            LogUtil.d(TAG, "接受到推送下来的自定义消息");
        } else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
            LogUtil.d(TAG, "接受到推送下来的通知");
            receivingNotification(context, bundle);
        } else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
            LogUtil.d(TAG, "用户点击打开了通知");
            openNotification(context, bundle);
        } else {
            LogUtil.d(TAG, "Unhandled intent - " + intent.getAction());
        }
    }

    private void receivingNotification(Context context, Bundle bundle) {
        String title = bundle.getString("cn.jpush.android.NOTIFICATION_CONTENT_TITLE");
        LogUtil.d(TAG, " title : " + title);
        String message = bundle.getString("cn.jpush.android.ALERT");
        LogUtil.d(TAG, "message : " + message);
        String extras = bundle.getString("cn.jpush.android.EXTRA");
        LogUtil.d(TAG, "extras : " + extras);
    }

    private void openNotification(Context context, Bundle bundle) {
        String msgid = "";
        String salecid = "";
        // The JSON extra is expected to carry msgid and optionally salecid; keys that are absent
        // stay "".
        String extras = bundle.getString("cn.jpush.android.EXTRA");
        try {
            JSONObject json = new JSONObject(extras);
            if (json.has("msgid")) {
                msgid = json.getString("msgid");
            }
            if (json.has("salecid")) {
                salecid = json.getString("salecid");
            }
        } catch (Exception e) {
            // Malformed extras are logged and no activity is started.
            LogUtil.e(TAG, "Unexpected: extras is not a valid json" + e.getMessage());
            return;
        }
        // An empty msgid starts nothing, e.g. extras {"salecid":"12"} only parses and returns.
        if (!TextUtils.isEmpty(msgid)) {
            Intent intent = new Intent(context, HuaweiReciveActivity.class);
            intent.putExtra("msgid", msgid);
            intent.putExtra("salecid", salecid);
            // NEW_TASK is required to start an activity from a receiver's non-activity context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
