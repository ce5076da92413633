// Stand-in for Baidu Map SDK: opens the transit route in the Baidu Maps app through its direction link (the baidumap://
// form the app's own map links use); false when no app takes the link.
package com.baidu.mapapi.utils.route;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class BaiduMapRoutePlan {
    public static boolean openBaiduMapTransitRoute(RouteParaOption option, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("baidumap://map/direction?origin=latlng:"
                + option.start.latitude + "," + option.start.longitude + "|name:" + option.startName
                + "&destination=latlng:" + option.end.latitude + "," + option.end.longitude + "|name:" + option.endName
                + "&mode=transit&src=" + context.getPackageName()));
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    public static void finish(Context context) {
    }
}
