/*
 * Loads a meeting record's details and its list of quit reasons using the "tr_id" extra, then
 * submits the chosen reason and a note. onCreate reads the id, binds views and sets up handlers,
 * then calls initData. initData's response fills the company and website fields and creates
 * GiveUpMeetingPopWindow from the returned quit list. Picking an item in that window goes through
 * onClickBack, which stores it in quitKey and shows its text. The right title button passes
 * quitKey's key, or "0" when none is picked, plus the note to saveInfo, which checks them and
 * sends the request. On success it sets result code 2001 and finishes.
 */
package com.obtania.salesmanage.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.obtania.salesmanage.BaseActivity;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.model.GiveUpMeeting;
import com.obtania.salesmanage.ui.dialog.GiveUpMeetingPopWindow;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.SharePreferencesUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;

/**
 * 放弃参会界面
 */

public class GiveUpMeetingActivity extends BaseActivity {

    private SharePreferencesUtil sharePreferencesUtil;
    private GiveUpMeetingPopWindow giveUpMeetingPopWindow;
    private ImageView backIv;
    private TextView title;
    private LinearLayout rightTitleLayout;
    private TextView companyTv;
    private TextView wesiteTv;
    private RelativeLayout giveUpLayout;
    private TextView giveUpTv;
    private EditText beizhuEt;
    /**
     * An empty id makes both initData and saveInfo return without sending anything.
     */
    private String trid = "";
    /**
     * Null until the user picks a reason in the pop window. saveInfo treats that as key "0".
     */
    private GiveUpMeeting.Quit quitKey = null;
    /**
     * Assigned in initViews and attached to the pop window when initData's response creates it.
     */
    private GiveUpMeetingPopWindow.OnClickBack onClickBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_giveup_meeting);
        sharePreferencesUtil = SharePreferencesUtil.getInstance();

        getIntents();

        findViews();

        // initViews must assign onClickBack before initData, because the response handler hands
        // that field to the pop window it creates.
        initViews();

        initData(trid);
    }

    private void getIntents() {
        Intent intent = getIntent();
        if (intent.hasExtra("tr_id")) {
            trid = intent.getStringExtra("tr_id");
        }
    }

    private void findViews() {
        backIv = findViewById(R.id.fahui);
        title = findViewById(R.id.title);
        rightTitleLayout = findViewById(R.id.right_title_layout);
        companyTv = findViewById(R.id.company_tv);
        wesiteTv = findViewById(R.id.website_tv);
        giveUpLayout = findViewById(R.id.qiveup_layout);
        giveUpTv = findViewById(R.id.qiveup_tv);
        beizhuEt = findViewById(R.id.beizhu_et);
    }

    private void initViews() {
        backIv.setVisibility(View.VISIBLE);
        backIv.setOnClickListener(v -> finish());
        title.setText("放弃参会");
        rightTitleLayout.setVisibility(View.VISIBLE);
        // "0" stands for no choice yet, and saveInfo rejects it with a prompt to pick a reason.
        rightTitleLayout.setOnClickListener(v -> {
            String s = beizhuEt.getText().toString();
            if (quitKey == null) {
                saveInfo(trid, "0", s);
            } else {
                saveInfo(trid,quitKey.getKey(),s);
            }
        });
        // The pop window stays null until initData returns a non-empty quit list, so taps before
        // then do nothing. The current key is passed to the window before each show.
        giveUpLayout.setOnClickListener(v -> {
            if(giveUpMeetingPopWindow!=null){
                if(giveUpMeetingPopWindow.isShowing()){
                    giveUpMeetingPopWindow.dismiss();
                }else{
                    if(quitKey!=null){
                        giveUpMeetingPopWindow.setKey(quitKey.getKey());
                    }
                    giveUpMeetingPopWindow.show();
                }
            }
        });
        onClickBack = quit -> {
            quitKey = quit;
            giveUpTv.setText(quit.getValue());
        };
    }

    /**
     * Checks run in order. An empty tr_id returns silently, key "0" asks for a reason, and key "6"
     * also requires a non-empty note. Only after all three pass does the loading dialog show and
     * the request go out.
     */
    private void saveInfo(String tr_id, String quit_type, String quit_content) {
        if(TextUtils.isEmpty(tr_id)){
            return;
        }
        if(quit_type.equals("0")){
            Toast.makeText(this,"请选择放弃原因",Toast.LENGTH_SHORT).show();
            return;
        }
        if(quit_type.equals("6")&&TextUtils.isEmpty(quit_content)){
            Toast.makeText(this,"请填写备注",Toast.LENGTH_SHORT).show();
            return;
        }
        // Skips the dialog when the activity is already finishing, so no window is attached to a
        // closing screen.
        if(!isFinishing()){
            showLoadingDialog();
        }
        // 备注为用户输入，拼进url前先编码
        String encodedContent;
        try {
            // The note is URL-encoded as UTF-8; for example, "a b" becomes "a+b". If encoding
            // throws, the raw text is sent unchanged.
            encodedContent = URLEncoder.encode(quit_content, "utf-8");
        } catch (UnsupportedEncodingException e) {
            encodedContent = quit_content;
        }
        String url = Constants.MANAGER_SEC_MEETING +
                "&token=" + sharePreferencesUtil.getStringValue(Constants.USERTOKEN) +
                "&tr_id=" + tr_id +
                "&quit_type=" + quit_type +
                "&quit_content=" + encodedContent;
        // A result of 0 sets result code 2001 for the caller and closes the screen. Any other
        // result shows the server message. If the result field is missing, nothing happens beyond
        // dismissing the dialog, and a JSONException is swallowed.
        MyJsonObjectRequest request = new MyJsonObjectRequest(url, jsonObject -> {
            if(!isFinishing()){
                cacelWaitingDialog();
            }
            try {
                if(jsonObject.has("result")){
                    int result = jsonObject.getInt("result");
                    if(result==0){
                        Toast.makeText(GiveUpMeetingActivity.this, "提交成功", Toast.LENGTH_SHORT).show();
                        setResult(2001);
                        finish();
                    }else{
                        Toast.makeText(GiveUpMeetingActivity.this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                }
            }catch (JSONException e){
                e.getMessage();
            }
        }, volleyError -> {
            if(!isFinishing()){
                cacelWaitingDialog();
            }
            Toast.makeText(GiveUpMeetingActivity.this, "网络出错", Toast.LENGTH_SHORT).show();
        });
        // The tag labels this request in the shared queue; caching is off so each submit reaches
        // the server.
        request.setTag("saveInfo");
        request.setShouldCache(false);
        HelperVolley.getInstance().getRequestQueue().add(request);
    }

    private void initData(String tr_id) {
        if(TextUtils.isEmpty(tr_id))
            return;
        if(!isFinishing()){
            showLoadingDialog();
        }
        String url = Constants.MANAGER_QUIT_MEETING +
                "&token=" + sharePreferencesUtil.getStringValue(Constants.USERTOKEN) +
                "&tr_id=" + tr_id;
        // The whole response is mapped with Gson into GiveUpMeeting. Name and domain overwrite the
        // fields only when non-empty, so blank values keep the layout's defaults.
        MyJsonObjectRequest request = new MyJsonObjectRequest(url, jsonObject -> {
            if(!isFinishing()){
                cacelWaitingDialog();
            }
            Gson gson = new Gson();
            GiveUpMeeting giveUpMeeting = gson.fromJson(jsonObject.toString(), GiveUpMeeting.class);
            if(giveUpMeeting.getResult()==0){
                //成功
                GiveUpMeeting.Data d = giveUpMeeting.getData();
                if(d!=null){
                    if(!TextUtils.isEmpty(d.getName())){
                        companyTv.setText(d.getName());
                    }
                    if(!TextUtils.isEmpty(d.getDomain())){
                        wesiteTv.setText(d.getDomain());
                    }
                    if(d.getQuit_list()!=null&&d.getQuit_list().size()!=0){
                        // Created only while null, so the first non-empty quit list is the one the
                        // window keeps.
                        if(giveUpMeetingPopWindow==null){
                            giveUpMeetingPopWindow = new GiveUpMeetingPopWindow(GiveUpMeetingActivity.this,d.getQuit_list(),giveUpLayout);
                            giveUpMeetingPopWindow.setOnClickBack(onClickBack);
                        }
                    }
                }
            }else{
                Toast.makeText(GiveUpMeetingActivity.this, giveUpMeeting.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }, volleyError -> {
            if(!isFinishing()){
                cacelWaitingDialog();
            }
            Toast.makeText(GiveUpMeetingActivity.this, "网络出错", Toast.LENGTH_SHORT).show();
        });
        request.setTag("getgiveupmeet");
        request.setShouldCache(false);
        HelperVolley.getInstance().getRequestQueue().add(request);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a loading dialog that is still up if the screen is destroyed while a request
        // is in flight.
        cacelWaitingDialog();
    }
}
