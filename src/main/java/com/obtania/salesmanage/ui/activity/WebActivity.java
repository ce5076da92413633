package com.obtania.salesmanage.ui.activity;

import android.content.Context;
import android.content.Intent;

/**
 * Opens a link from a customer or contact detail in the app's web page.
 */
public class WebActivity extends PrivateActivity {

    public static void start(Context context, String url) {
        context.startActivity(new Intent(context, WebActivity.class).putExtra("address", url));
    }
}
