package com.obtania.salesmanage.utils;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

/**
 * Downloads the new apk with the system DownloadManager; its notification opens it when done.
 */
public class DownloadManagerUtil {
    private final Context context;

    public DownloadManagerUtil(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Starts the download and returns its DownloadManager id. */
    public long download(String url, String title, String description) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                .setTitle(title)
                .setDescription(description)
                .setMimeType("application/vnd.android.package-archive")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, "SalesManage.apk");
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        return manager.enqueue(request);
    }
}
