/*
 * Receives Mi Push callbacks and keeps the latest message content, target, registration id, alias,
 * topic and accept-time window in instance fields. On a notification click it takes msgid and
 * salecid from the message extras and starts HuaweiReciveActivity, which routes them the same way
 * as for JPush. A successful register command in onCommandResult also saves the registration id to
 * shared preferences under Constants.XIAOMI_TOKEN. That saved id is the only value written outside
 * this object.
 */
package com.obtania.salesmanage.ui.receiver;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.LogUtil;
import com.obtania.salesmanage.utils.SharePreferencesUtil;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;
import java.util.Map;

public class XiaomiReceiver extends PushMessageReceiver {
    private final String TAG = "XiaomiReceiver";
    /**
     * The fields below are filled in by the callbacks; a failed command or an empty target leaves
     * the earlier value in place.
     */
    private String mRegId;
    private final long mResultCode = -1;
    private String mReason;
    private String mCommand;
    private String mMessage;
    private String mTopic;
    private String mAlias;
    private String mUserAccount;
    private String mStartTime;
    private String mEndTime;


    /**
     * 收到透传消息时，记录内容及其目标（topic、alias 或 user account）。
     *
     * @param context
     * @param message
     */
    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        mMessage = message.getContent();
        // Only the first non-empty target is recorded, checked as topic, then alias, then user
        // account.
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        } else if (!TextUtils.isEmpty(message.getUserAccount())) {
            mUserAccount = message.getUserAccount();
        }
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        LogUtil.i(TAG, "onNotificationMessageClicked" + message.getExtra().toString());
        String msgid = "";
        String salecid = "";
        mMessage = message.getContent();
        // Extras are a plain string map; absent keys leave msgid and salecid as "".
        Map<String, String> json = message.getExtra();
        if (json.containsKey("msgid")) {
            msgid = json.get("msgid");
        }
        if (json.containsKey("salecid")) {
            salecid = json.get("salecid");
        }
        // An empty msgid starts nothing, matching the JPush receiver's rule.
        if (!TextUtils.isEmpty(msgid)) {
            Intent intent = new Intent(context, HuaweiReciveActivity.class);
            intent.putExtra("msgid", msgid);
            intent.putExtra("salecid", salecid);
            // NEW_TASK is needed because the context here is not an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        LogUtil.i(TAG, "onNotificationMessageArrived");
        mMessage = message.getContent();
        // Uses the same topic, alias, user-account priority as the pass-through handler.
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        } else if (!TextUtils.isEmpty(message.getUserAccount())) {
            mUserAccount = message.getUserAccount();
        }
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // A null or short argument list yields null, e.g. ["abc"] gives cmdArg1 "abc" and cmdArg2
        // null.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        LogUtil.i(TAG, "onCommandResult" + command + cmdArg1 + cmdArg2);
        // Every branch changes state only when the result code is 0.
        if ("register".equals(command)) {
            if (message.getResultCode() == 0L) {
                mRegId = cmdArg1;
                // The registration id is persisted so it outlives this receiver instance.
                SharePreferencesUtil.getInstance().savaKeyValue(Constants.XIAOMI_TOKEN, mRegId);
            }
        } else if ("set-alias".equals(command)) {
            if (message.getResultCode() == 0L) {
                mAlias = cmdArg1;
            }
        } else if ("unset-alias".equals(command)) {
            if (message.getResultCode() == 0L) {
                mAlias = cmdArg1;
            }
        } else if ("subscribe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
                mTopic = cmdArg1;
            }
        } else if ("unsubscibe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
                mTopic = cmdArg1;
            }
        } else if ("accept-time".equals(command)) {
            // The first argument is stored as the start time and the second as the end time.
            if (message.getResultCode() == 0L) {
                mStartTime = cmdArg1;
                mEndTime = cmdArg2;
            }
        }
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        LogUtil.i(TAG, "onReceiveRegisterResult");
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        // Unlike onCommandResult, this keeps the registration id only in memory and does not write
        // it to preferences.
        if ("register".equals(command)) {
            if (message.getResultCode() == 0L) {
                mRegId = cmdArg1;
            }
        }
    }
}
