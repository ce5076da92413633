/*
 * Offers navigation to a destination through one of three external map apps, chosen from a bottom
 * sheet. showMap lists each app and marks the ones not installed. A tap dispatches by label prefix
 * to a per-app method that builds that app's URI scheme and starts a VIEW intent. The second and
 * third apps receive coordinates passed through bd09_2_gcj02, while the first gets them unchanged.
 * If no activity handles the intent, toInstallApp offers the app's store page. Each instance keeps
 * at most one open sheet in mapBottomSheetMenu; showMap replaces it and dismiss releases it.
 */
package com.obtania.salesmanage.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.obtania.salesmanage.R;
import com.obtania.salesmanage.ui.view.BaseBottomSheetMenu;
import com.obtania.salesmanage.ui.view.BottomSheetMenu;

import java.util.ArrayList;
import java.util.List;

public class PlanPathUtils {

    /**
     * The sheet currently shown, kept so that a later showMap or dismiss can close it; it is null
     * after dismiss.
     */
    private BottomSheetMenu<String> mapBottomSheetMenu;

    /**
     * Accepts coordinates as text. A parse failure, such as an empty or non-numeric string, or any
     * exception thrown while building or showing the sheet, ends in a short toast instead of a
     * crash.
     */
    public void showMap(Activity activity, String name, String lat, String lng) {
        try {
            showMap(activity, name, Double.parseDouble(lat), Double.parseDouble(lng));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity.getApplicationContext(), "地址信息不正确", Toast.LENGTH_SHORT).show();
        }
    }

    public void showMap(Activity activity, String name, double Dlat, double Dlng) {
        if (activity == null) {
            return;
        }
        List<String> mapApps = new ArrayList<>();

        // Array order matters, because the click handler reaches each entry by index 0, 1 and 2.
        Bean[] mapAppInfo = new Bean[]{
                new Bean("百度地图", "com.baidu.BaiduMap"),
                new Bean("高德地图", "com.autonavi.minimap"),
                new Bean("腾讯地图", "com.tencent.map")
        };

        for (Bean appInfo : mapAppInfo) {
            boolean isInstalled = isPackageInstalled(activity, appInfo.packageName);
            // A missing app only gets a suffixed label and stays selectable; choosing it leads to
            // the store prompt when no activity handles the intent.
            mapApps.add(appInfo.appName + (isInstalled ? "" : " (未安装)"));
        }
        
        // 如果已经存在,先关闭
        if(mapBottomSheetMenu != null) {
            mapBottomSheetMenu.dismiss();
        }
        
        mapBottomSheetMenu = new BottomSheetMenu<>(activity);
        mapBottomSheetMenu.setMenuItem(mapApps);
        mapBottomSheetMenu.setOnMenuItemClickListener(new BaseBottomSheetMenu.OnMenuItemClickListener<String>() {
            @Override
            public void onConfirmClick(View menuView) {

            }

            @Override
            public boolean onMenuItemClick(int position, String data) {
                // Matching by prefix lets a label carrying the not-installed suffix still select
                // its app.
                if (data.startsWith("百度地图")) {
                    toBaidu(activity, mapAppInfo[0], name, Dlat, Dlng);
                } else if (data.startsWith("高德地图")) {
                    LatLng g = bd09_2_gcj02(Dlat, Dlng);
                    toGaode(activity, mapAppInfo[1], name, g.lat, g.lng);
                } else if (data.startsWith("腾讯地图")) {
                    LatLng g = bd09_2_gcj02(Dlat, Dlng);
                    toTencent(activity, mapAppInfo[2], name, g.lat, g.lng);
                }
                // Returns true for every position, whether or not a prefix matched.
                return true;
            }

            @Override
            public void onCancelClick(View menuView) {

            }
        });
        mapBottomSheetMenu.show();
    }

    public void dismiss() {
        if (mapBottomSheetMenu != null) {
            mapBottomSheetMenu.dismiss();
        }
        mapBottomSheetMenu = null;
    }


    private static class Bean {
        public String appName;
        public String packageName;

        public Bean(String appName, String packageName) {
            this.appName = appName;
            this.packageName = packageName;
        }
    }


    private void toBaidu(Activity activity, Bean appInfo, String name, double dlat, double dlng) {
        try {
            // The name goes into the query after & and # are escaped; latitude and longitude are
            // joined by a comma in Java's default double text.
            activity.startActivity(new Intent("android.intent.action.VIEW",
                    Uri.parse(
                            "baidumap://map/direction?destination=latlng:"
                                    + dlat + "," + dlng
                                    + "|name:" + queryName(name)
                                    + "&mode=driving&src=" + "sample.sales"
                    )));
        } catch (Exception e) {
            // An exception from startActivity, such as ActivityNotFoundException when nothing
            // handles the scheme, leads to the store prompt.
            toInstallApp(activity, appInfo.appName, appInfo.packageName);
        }
    }

    private void toGaode(Activity activity, Bean appInfo, String name, double dlat, double dlng) {
        try {
            // Receives coordinates that the click handler has already converted with bd09_2_gcj02.
            activity.startActivity(new Intent(
                    "android.intent.action.VIEW", Uri.parse("androidamap://route?sourceApplication=SampleSales" +
                    "&dlat=" + dlat +
                    "&dlon=" + dlng +
                    "&dname=" + queryName(name) +
                    "&dev=0&t=0")));
        } catch (Exception e) {
            toInstallApp(activity, appInfo.appName, appInfo.packageName);
        }
    }

    private void toTencent(Activity activity, Bean appInfo, String name, double dlat, double dlng) {
        try {
            // Routes from the current location to the converted coordinates, with the escaped name
            // as the destination label.
            activity.startActivity(new Intent(
                    "android.intent.action.VIEW", Uri.parse("qqmap://map/routeplan?type=drive" +
                    "&fromcoord=CurrentLocation" +
                    "&to=" + queryName(name) +
                    "&tocoord=" + dlat + "," + dlng
            )));
        } catch (Exception e) {
            toInstallApp(activity, appInfo.appName, appInfo.packageName);
        }
    }

    /**
     * Escapes only the characters that would end the name inside the query, '&' and '#'; other
     * characters are passed as they are.
     */
    public static String queryName(String name) {
        // For example, "Shop A&B #2" becomes "Shop A%26B %232". A null name stays null, and string
        // concatenation then puts the text null into the URI.
        return name == null ? null : name.replace("&", "%26").replace("#", "%23");
    }

    // 52.35987755982988 即 π * 3000 / 180
    private LatLng bd09_2_gcj02(double bd_lat, double bd_lon) {
        // Shifts the point by fixed offsets, then recomputes radius z and angle theta with small
        // sine and cosine corrections scaled by the constant above, and projects back with cos and
        // sin. The output differs from the input by only a small fraction of a degree.
        double x = bd_lon - 0.0065;
        double y = bd_lat - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * 52.35987755982988);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * 52.35987755982988);
        double lat;
        double lon;
        lon = z * Math.cos(theta);
        lat = z * Math.sin(theta);
        LatLng dest = new LatLng();
        dest.lat = lat;
        dest.lng = lon;

        return dest;
    }

    /**
     * A non-static inner class holding one result pair; only bd09_2_gcj02 sets its lat and lng.
     */
    private class LatLng {
        public double lat;
        public double lng;
    }

    private void toInstallApp(Activity activity, String appName, String packageName) {
        new AlertDialog.Builder(activity).setTitle(R.string.tip_tips)
                .setMessage("您尚未安装 " + appName)
                .setPositiveButton("应用商店", (di, i) -> {
                    try {
                        // The market: scheme opens the store page for the package; if no store app
                        // can handle it, startActivity throws and the catch shows an Error toast.
                        Uri uri = Uri.parse("market://details?id=" + packageName);
                        activity.startActivity(new Intent(
                                "android.intent.action.VIEW", uri));
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(activity.getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(R.string.cancle, (di, i) -> {
                })
                .create()
                .show();
    }

    /**
     * 判断是否安装了指定包名的应用
     */
    private boolean isPackageInstalled(Context context, String packageName) {
        try {
            // getPackageInfo throws when the package isn't found, and the catch turns that into
            // false.
            return context.getPackageManager().getPackageInfo(packageName, 0) != null;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
