// Stand-in for Baidu Map SDK: records the privacy consent, the key and the app context that the search stand-ins use.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    private static Context context;
    private static boolean agreePrivacy;
    private static String apiKey;

    public static void setAgreePrivacy(Context ctx, boolean agree) {
        context = ctx.getApplicationContext();
        agreePrivacy = agree;
    }

    public static void setApiKey(String key) { apiKey = key; }

    public static void initialize(Context ctx) { context = ctx.getApplicationContext(); }

    /** The app context handed to setAgreePrivacy/initialize (for PoiSearch and GeoCoder). */
    public static Context getContext() { return context; }
}
