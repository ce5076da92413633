package com.obtania.salesmanage.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.baidu.location.BDLocation;
import com.obtania.salesmanage.model.CenterDetails;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Small helpers: two-digit dates, sizes, version compare, the stored clock-in record, the update
 * prompt, list heights and whether a location result is a fix.
 */
public class NomalUtils {

    /** A GPS, network, offline or cached result is a fix; any other result is a failed one. */
    public static boolean isLocationFix(BDLocation location) {
        int type = location.getLocType();
        return type == BDLocation.TypeGpsLocation || type == BDLocation.TypeNetWorkLocation
                || type == BDLocation.TypeOffLineLocation || type == BDLocation.TypeCacheLocation;
    }

    /** 5 gives "05", 12 gives "12". */
    public static String formatTimeUnit(int unit) {
        return unit < 10 ? "0" + unit : String.valueOf(unit);
    }

    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** Whether the installed version is at least the server's, comparing dotted numbers ("1.10" > "1.9"). */
    public static boolean isNewestVerson(String local, String server) {
        String[] l = local.split("\\.");
        String[] s = server.split("\\.");
        for (int i = 0; i < Math.max(l.length, s.length); i++) {
            int a = i < l.length ? parseInt(l[i]) : 0;
            int b = i < s.length ? parseInt(s[i]) : 0;
            if (a != b) {
                return a > b;
            }
        }
        return true;
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The clock-in record as a string for SharedPreferences (Base64 of its Java serialization). */
    public String serialize(CenterDetails details) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(details);
        out.close();
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    public CenterDetails deSerialization(String str) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(str, Base64.NO_WRAP)));
        try {
            return (CenterDetails) in.readObject();
        } finally {
            in.close();
        }
    }

    /**
     * The new-version prompt: "update" downloads the apk through downloadManagerUtil. With
     * mustUpdate 1 there is no "later" and the prompt can't be dismissed otherwise.
     */
    public Dialog sjDialog(Context context, String downUrl, String version, String content, int mustUpdate, DownloadManagerUtil downloadManagerUtil) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle("发现新版本 " + version)
                .setMessage(content)
                .setCancelable(mustUpdate != 1)
                .setPositiveButton("立即更新", (dialog, which) -> downloadManagerUtil.download(downUrl, "SalesManage " + version, content));
        if (mustUpdate != 1) {
            builder.setNegativeButton("以后再说", null);
        }
        return builder.create();
    }

    /** Sizes a ListView inside a scrolling parent to all its rows, measured at the given width. */
    public void setListViewHeightBasedOnChildren(ListView listView, Context context, int width) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
        int total = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, listView);
            item.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            total += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = total + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        listView.setLayoutParams(params);
    }
}
