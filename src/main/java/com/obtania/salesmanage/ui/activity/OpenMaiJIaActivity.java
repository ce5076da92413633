/*
 * Asks the server to open a buyer for a phone number the user types. The cid and number come from
 * the launching intent. Tapping the right title area checks the phone field and sends a request
 * with the token, number, cid and encoded phone. On success it returns result code 9001 and
 * closes. The request is tagged so onDestroy can cancel it if the screen goes away first.
 */
package com.obtania.salesmanage.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obtania.salesmanage.BaseActivity;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.SharePreferencesUtil;

import org.json.JSONException;

//申请开放买家Activity
public class OpenMaiJIaActivity extends BaseActivity {
    private SharePreferencesUtil sharePreferencesUtil;
    private ImageView backIv;
    private TextView titleTv;
    private LinearLayout rightLayout;
    private EditText numberEt;
    /**
     * Both default to "" and stay empty when the intent lacks the extra. In that case openMaiJia
     * returns without sending anything.
     */
    private String cid = "";
    private String number = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maijia_open);
        getIntents();
        sharePreferencesUtil = SharePreferencesUtil.getInstance();
        findViews();
        initViews();
    }

    //获取传递过来的参数
    private void getIntents() {
        Intent intent = getIntent();
        if (intent.hasExtra("cid")){
            cid = intent.getStringExtra("cid");
        }
        if (intent.hasExtra("number")){
            number = intent.getStringExtra("number");
        }
    }

    private void findViews() {
        backIv = findViewById(R.id.fahui);
        titleTv = findViewById(R.id.title);
        rightLayout = findViewById(R.id.right_title_layout);
        numberEt = findViewById(R.id.phone_et);
    }

    private void initViews() {
        backIv.setVisibility(View.VISIBLE);
        backIv.setOnClickListener(v -> {
            finish();
        });
        titleTv.setText("申请开放买家");
        rightLayout.setVisibility(View.VISIBLE);
        rightLayout.setOnClickListener(v -> {
            // The phone is trimmed, so input made only of spaces counts as empty and shows the
            // prompt.
            String phone = numberEt.getText().toString().trim();
            if (TextUtils.isEmpty(phone)){
                Toast.makeText(OpenMaiJIaActivity.this, "请输入手机号", Toast.LENGTH_SHORT).show();
                return;
            }
            openMaiJia(phone, number, cid);
        });

    }

    /**
     * 请求网络申请开放买家
     */
    private void openMaiJia(String phone, String number, String cid) {
        // Missing number or cid ends the request silently, with no loading dialog and no toast.
        if (TextUtils.isEmpty(number) || TextUtils.isEmpty(cid)){
            return;
        }
        // Dialog calls are guarded by isFinishing so they are not made on a closing activity.
        if (!isFinishing()) {showLoadingDialog();}
        String url = Constants.SALE_TALK_SEC + "&token=" + sharePreferencesUtil.getStringValue(Constants.USERTOKEN) +
                "&number=" + number + "&cid=" + cid + "&phone=" + Uri.encode(phone);
        MyJsonObjectRequest jsonObjectRequest = new MyJsonObjectRequest(url,
                response -> {
                    if (!isFinishing()) {cacelWaitingDialog();}
                    try {
                        // A response without "result" only closes the dialog and shows nothing.
                        if (response.has("result")) {
                            if (response.getInt("result") == 0) {
                                Toast.makeText(OpenMaiJIaActivity.this, "申请成功", Toast.LENGTH_SHORT).show();
                                setResult(9001);
                                finish();
                            }else {
                                String message = response.getString("message");
                                Toast.makeText(OpenMaiJIaActivity.this, message, Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (JSONException e) {
                        e.getMessage();
                    }
                }, error -> {
            if (!isFinishing()) {cacelWaitingDialog();}
            Toast.makeText(OpenMaiJIaActivity.this, "网络出错", Toast.LENGTH_SHORT).show();
        });
        // The tag must match the cancelAll call in onDestroy, so a late response cannot run
        // callbacks on a destroyed activity.
        jsonObjectRequest.setTag("openMaiJia");
        jsonObjectRequest.setShouldCache(false);
        HelperVolley.getInstance().getRequestQueue().add(jsonObjectRequest);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cacelWaitingDialog();
        HelperVolley.getInstance().getRequestQueue().cancelAll("openMaiJia");
    }
}
