package com.obtania.salesmanage.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;

/**
 * The deal customers on the map: IntentionMapActivity with tag "3", titled by the deal tab's
 * name ("title").
 */
public class OrderdMapActivity extends IntentionMapActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("title");
        if (!TextUtils.isEmpty(title)) {
            setTitle("地图查看" + title);
        }
    }
}
