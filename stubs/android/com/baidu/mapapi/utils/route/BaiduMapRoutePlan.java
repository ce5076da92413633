// Stand-in for Baidu Map SDK: route planning needs the Baidu Maps app, which is not here, so nothing is opened.
package com.baidu.mapapi.utils.route;

import android.content.Context;

public class BaiduMapRoutePlan {
    public static boolean openBaiduMapTransitRoute(RouteParaOption option, Context context) { return false; }

    public static void finish(Context context) {
    }
}
