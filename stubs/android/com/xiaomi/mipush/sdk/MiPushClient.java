// Stand-in for Xiaomi push: there is no push service here, so the device has no registration id.
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {
    public static String getRegId(Context context) { return null; }
}
