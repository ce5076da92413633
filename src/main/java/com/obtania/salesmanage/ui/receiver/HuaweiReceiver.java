/*
 * Defines four consecutive integer codes, 0x100 to 0x103, that label push-message, token,
 * notification-click and tag/LBS message kinds.
 */
package com.obtania.salesmanage.ui.receiver;

public class HuaweiReceiver {
    private final String TAG = "HuaweiReceiver";
	public static final int RECEIVE_PUSH_MSG = 0x100;
	public static final int RECEIVE_TOKEN_MSG = 0x101;
	public static final int RECEIVE_NOTIFY_CLICK_MSG = 0x102;
	public static final int RECEIVE_TAG_LBS_MSG = 0x103;

	public void showPushMessage(int what, String msg) {
	}

}
