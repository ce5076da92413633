/*
 * Loads one notice from the server by the "id" extra and shows its title and HTML body in a
 * WebView with JavaScript and DOM storage turned on. The page script can call back through
 * JsInterface, which opens Intentioner_dedialsActivity for a given cid. onCreate reads the id and
 * then requests the notice. onNewIntent swaps in a new id and reloads the same screen. Back
 * handling depends on how many activities are in sActivityStack.
 */
package com.obtania.salesmanage.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtania.salesmanage.BaseActivity;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.SharePreferencesUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityNoticesDetails extends BaseActivity {
    WebView web;
    /**
     * Notice id taken from the "id" extra; it is replaced each time a new intent arrives.
     */
    private String msgId;
    SharePreferencesUtil sharePreferencesUtil;
    ImageView fanhui;
    private final int REQUESTCODE1 = 1;

    RelativeLayout look;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notices_details);
        initView();
        // Must be assigned before initData, because the request URL reads the user token through
        // it.
        sharePreferencesUtil = SharePreferencesUtil.getInstance();
        msgId = getIntent().getStringExtra("id");
        initData();
        initListener();
    }

    TextView name;
    TextView time;

    int id;

    /**
     * 初始化View
     */
    private void initView() {
        web = findViewById(R.id.web);

        fanhui = findViewById(R.id.fahui);
        fanhui.setVisibility(View.VISIBLE);
        // Routes the on-screen arrow through onKeyDown with a null event; that is harmless because
        // the back-key branch returns before the event is ever used.
        fanhui.setOnClickListener(view -> onKeyDown(KeyEvent.KEYCODE_BACK, null));


    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // When the running instance is reused, the new id replaces the old one and the page is
        // fetched again; the preferences helper from onCreate is still in place.
        msgId = intent.getStringExtra("id");
        initData();
    }

    private void initData() {
        // The id and token are appended with "&", so NOTICES_DETAILS must already carry a query
        // string.
        String url = Constants.NOTICES_DETAILS + "&id=" + msgId + "&token=" + sharePreferencesUtil.getStringValue(Constants.USERTOKEN);
        MyJsonObjectRequest request = new MyJsonObjectRequest(url, jsonObject -> {
            // Only result 0 with a data.message_info object changes the screen; any other result,
            // a missing key, or a network error (its listener is empty) leaves the page as it was,
            // with no message.
            if (jsonObject.has("result")) {
                try {
                    int result = jsonObject.getInt("result");
                    if (result == 0) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        if (data.has("message_info")) {
                            JSONObject info = data.getJSONObject("message_info");
                            setTitle(info.getString("title"));
                            // 定义加载的内容
                            String content=info.getString("content_html");
                            WebSettings settings = web.getSettings();
                            settings.setDomStorageEnabled(true);
                            settings.setJavaScriptEnabled(true);  //设置支持javascript脚本(否则操作不生效)

                            // 加载内容
                            web.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);

                            // Page script reaches JsInterface under the name "jsInterface".
                            web.addJavascriptInterface(new JsInterface(), "jsInterface");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, error -> {
        });
        // Caching is off, so every open fetches the current notice.
        request.setShouldCache(false);
        HelperVolley.getInstance().getRequestQueue().add(request);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // If this is the only activity on the stack, the main screen is started so the user is
            // not dropped out of the app. Otherwise result code 1 is returned to the caller.
            if (sActivityStack.size() == 1){
                startActivity(new Intent(this, LoginActivity.mainScreen()));
                this.finish();
            } else {
                setResult(1);
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }



    private void initListener() {




    }
    /**
     * JavascriptInterface methods run on a WebView background thread, which is why the activity is
     * started inside runOnUiThread.
     */
    class JsInterface{
        @JavascriptInterface
        public void goDetials(int cid){
            runOnUiThread(() -> {
                Intent intent = new Intent(ActivityNoticesDetails.this, Intentioner_dedialsActivity.class);
                // The numeric cid is passed as a String extra; for example 42 becomes "42".
                intent.putExtra("cid",cid+"");
                startActivity(intent);
            });
        }
    }
}
