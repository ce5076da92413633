/*
 * Shows one web page inside the app. The URL comes from the intent, and the screen title is either
 * the given label or whatever title the page reports. The back key walks back through the page's
 * history before it closes the screen.
 */
package com.obtania.salesmanage.ui.activity;

import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obtania.salesmanage.BaseActivity;
import com.obtania.salesmanage.R;

/**
 * Web page of extra "address", titled by extra "lable" (agreement, privacy policy), or by the
 * page's own title when no lable is given.
 */
public class PrivateActivity extends BaseActivity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_private);
        findViewById(R.id.back).setOnClickListener(v -> finish());
        webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        String lable = getIntent().getStringExtra("lable");
        if (lable != null) {
            setTitle(lable);
        } else {
            // The page can report a title more than once, for example after each navigation, so
            // the screen title follows whichever page is current.
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onReceivedTitle(WebView view, String title) {
                    setTitle(title);
                }
            });
        }
        webView.loadUrl(getIntent().getStringExtra("address"));
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
