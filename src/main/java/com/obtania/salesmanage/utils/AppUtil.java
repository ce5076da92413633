package com.obtania.salesmanage.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;

import java.util.List;

/**
 * App-wide helpers: sizes, the push channel of this device, the top screen, double taps.
 */
public class AppUtil {
    private static final long DOUBLE_CLICK_MS = 500;
    private static long lastClickTime = -DOUBLE_CLICK_MS; // the first tap is never a double tap

    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** Huawei and Xiaomi devices use their maker's push service, every other device JPush (as in MainActivityForMemCusManager). */
    public static int getPushChannel() {
        if ("HUAWEI".equals(Build.MANUFACTURER)) {
            return Constants.PUSH_CHANNEL_HUAWEI;
        } else if ("Xiaomi".equals(Build.MANUFACTURER)) {
            return Constants.PUSH_CHANNEL_XIAOMI;
        }
        return Constants.PUSH_CHANNEL_OTHER;
    }

    /** Whether the top screen of this app's task is an instance of cls. */
    public static boolean isTopActivity(Class<?> cls, Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (tasks == null || tasks.isEmpty()) {
            return false;
        }
        ComponentName top = tasks.get(0).topActivity;
        return top != null && cls.getName().equals(top.getClassName());
    }

    /** True for a second tap within 500 ms of the last one. */
    public static boolean isFastDoubleClick() {
        long now = SystemClock.elapsedRealtime();
        boolean fast = now - lastClickTime < DOUBLE_CLICK_MS;
        lastClickTime = now;
        return fast;
    }

    /**
     * Tells the server which push service and token reach this device: devicebrand 1 Huawei,
     * 2 Xiaomi, 0 other (JPush, reached by alias, so no token). Same as
     * MainActivityForMemCusManager.uploadDeviceInfo, whose Huawei fallback token it keeps. The
     * reply is ignored.
     */
    public static void uploadDeviceInfo() {
        SharePreferencesUtil sp = SharePreferencesUtil.getInstance();
        String token = sp.getStringValue(Constants.USERTOKEN);
        if (TextUtils.isEmpty(token)) {
            return;
        }
        int channel = getPushChannel();
        int brand = 0;
        String deviceToken = "";
        if (channel == Constants.PUSH_CHANNEL_HUAWEI) {
            brand = 1;
            deviceToken = sp.getStringValue(Constants.HUAWEI_TOKEN);
            if (TextUtils.isEmpty(deviceToken)) {
                deviceToken = "300000308900CN01";
            }
        } else if (channel == Constants.PUSH_CHANNEL_XIAOMI) {
            brand = 2;
            deviceToken = sp.getStringValue(Constants.XIAOMI_TOKEN);
        }
        String url = Constants.DEVICE_INFO_URL + "&token=" + token + "&devicebrand=" + brand
                + "&devicetoken=" + (deviceToken == null ? "" : deviceToken);
        MyJsonObjectRequest request = new MyJsonObjectRequest(url, null, null);
        request.setShouldCache(false);
        HelperVolley.getInstance().getRequestQueue().add(request);
    }
}
