/*
 * Shows the meeting details and the follow-up details of one sign-up, which are fetched once when
 * the screen opens. The "lable" extra chooses between two detail endpoints; "1" is keyed by number
 * and recid, and "2" is keyed by number and tacid. The request is tagged "getDetails" so onDestroy
 * can cancel it if it is still pending.
 */
package com.obtania.salesmanage.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obtania.salesmanage.BaseActivity;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.SharePreferencesUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查看会议详情界面
 */
public class ApplyTalkMeetDetailActivity  extends BaseActivity {
    private ImageView backIv;
    private TextView title;
    private TextView canhuiTv;
    private TextView maijiaTv;

    private SharePreferencesUtil sharePreferencesUtil;
    private String number="";
    private String recid="";
    private String tacid="";
    /**
     * Only "1" and "2" load anything; with any other value, including the empty default, the
     * screen stays blank.
     */
    private String lable="";//lable区分请求的两个详情接口

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_talk_meet_details);
        sharePreferencesUtil= SharePreferencesUtil.getInstance();
        getIntents();
        findViews();
        initViews();
        // Runs after findViews because the response writes straight into canhuiTv and maijiaTv.
        getDetails();
    }

    private void getIntents() {
        Intent it=getIntent();
        if (it.hasExtra("number")){
            number=it.getStringExtra("number");
        }
        if (it.hasExtra("recid")){
            recid=it.getStringExtra("recid");
        }
        if (it.hasExtra("tacid")){
            tacid=it.getStringExtra("tacid");
        }
        if (it.hasExtra("lable")){
            lable=it.getStringExtra("lable");
        }
    }

    private void findViews() {
        backIv=findViewById(R.id.fahui);
        title=findViewById(R.id.title);
        canhuiTv=findViewById(R.id.canhui_details);
        maijiaTv=findViewById(R.id.maijia_details);
    }

    private void initViews() {
        backIv.setVisibility(View.VISIBLE);
        backIv.setOnClickListener((v)->finish());
        title.setText("参会详情");
    }

    private void getDetails() {
        String uri = "";
        // Returns before the loading dialog is shown, so an unknown lable leaves no dialog open.
        if (lable.equals("1")){
            uri = Constants.SIGN_TALK_MEET_DETAILS + "&token=" + sharePreferencesUtil.getStringValue(Constants.USERTOKEN) + "&number=" +number+"&cid="+recid;
        }else if (lable.equals("2")){
            uri = Constants.MANAGER_SIGN_TALK_MEET_DETAILS + "&token=" + sharePreferencesUtil.getStringValue(Constants.USERTOKEN) + "&number=" +number+"&ta_cid="+tacid;
        }else {
            return;
        }

        if (!isFinishing()) {
            showLoadingDialog();
        }
        MyJsonObjectRequest jsonObjectRequest = new MyJsonObjectRequest(uri,
                response -> {
                    if (!isFinishing()){
                        cacelWaitingDialog();
                    }

                    try {
                        // A response without "result", or a successful one without "data", leaves
                        // both texts unchanged; each text is set only if its own key is present.
                        if (response.has("result")){
                            if (response.getInt("result") == 0) {
                                if (response.has("data")){
                                    JSONObject jsonObject=response.getJSONObject("data");
                                    if (jsonObject.has("meeting_describe")){
                                        // get().toString() of a JSON null gives the text "null",
                                        // which would then be displayed.
                                        canhuiTv.setText(jsonObject.get("meeting_describe").toString());
                                    }
                                    if (jsonObject.has("again_follow_up")){
                                        maijiaTv.setText(jsonObject.get("again_follow_up").toString());
                                    }
                                }
                            }else{
                                // A non-zero result only shows the server's message; a missing
                                // message throws JSONException, which is caught.
                                Toast.makeText(this, response.getString("message"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (JSONException e) {
                        e.getMessage();
                    }


                },
                volleyError -> {
                    if (!isFinishing()){
                        cacelWaitingDialog();
                    }
                    Toast.makeText(this, "网络出错", Toast.LENGTH_SHORT).show();
                });
        jsonObjectRequest.setTag("getDetails");
        jsonObjectRequest.setShouldCache(false);
        HelperVolley.getInstance().getRequestQueue().add(jsonObjectRequest);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling by tag stops Volley from delivering a late response to the views of a
        // destroyed activity.
        HelperVolley.getInstance().getRequestQueue().cancelAll("getDetails");
    }
}
