package com.obtania.salesmanage.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Locale;

/**
 * String helpers, and opening a downloaded meeting file.
 */
public class StringUtil {

    /** The file name at the end of a URL, without a query: ".../a/b.pdf?x=1" gives "b.pdf". */
    public static String urlToFileName(String url) {
        String path = url.split("[?#]")[0];
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** Opens the downloaded file at filePath with an app that views its type. */
    public static void openFile(String fileName, String filePath, Context context) {
        File file = new File(filePath);
        Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? FileProvider.getUriForFile(context, "com.obtania.salesmanage.fileProvider", file)
                : Uri.fromFile(file);
        String ext = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, type != null ? type : "*/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "没有可以打开此文件的应用", Toast.LENGTH_SHORT).show();
        }
    }

    /** An 11-digit mainland mobile number (1, then 3-9, then 9 digits). */
    public static boolean isMobile(String mobile) {
        return mobile.matches("1[3-9]\\d{9}");
    }

    /** Sizes a ListView inside a scrolling parent to the height of all its rows. */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int total = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, listView);
            item.measure(0, 0);
            total += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = total + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        listView.setLayoutParams(params);
    }

    /** text with key shown in color: every occurrence or only the first, with or without case. */
    public static CharSequence decorationColor(String text, String key, int color, boolean ignoreCase, boolean all) {
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(key)) {
            return text;
        }
        SpannableString span = new SpannableString(text);
        String src = ignoreCase ? text.toLowerCase(Locale.ROOT) : text;
        String find = ignoreCase ? key.toLowerCase(Locale.ROOT) : key;
        for (int i = src.indexOf(find); i >= 0; i = all ? src.indexOf(find, i + find.length()) : -1) {
            span.setSpan(new ForegroundColorSpan(color), i, i + find.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return span;
    }
}
