/*
 * A form for requesting a visit to one company. The company's cid and name arrive as intent
 * extras, and the user picks a planned visit date and types a description. On submit the fields
 * are validated, then the token, cid and a JSON form_data part are posted as a multipart request.
 * On a server result of 0 it sets Constants.GOTO_REFRESH_APPLY and closes. onCreate must call the
 * setup methods in order: views, intent data, view data (which creates the preferences helper, the
 * queue and the picker, and rebinds back), then listeners, because those listeners rely on back
 * and the picker.
 */
package com.obtania.salesmanage.ui.activity;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.obtania.salesmanage.BaseActivity;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.ui.view.CustomDatePicker;
import com.obtania.salesmanage.ui.view.CustomToast;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.MultipartEntity;
import com.obtania.salesmanage.utils.MultipartRequest;
import com.obtania.salesmanage.utils.SharePreferencesUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class AddVisitApplyActivity extends BaseActivity {
    private final String TAG = "AddVisitApplyActivity";
    private TextView company_name_tv;
    private TextView apply_sale_tv;
    private RelativeLayout plan_door_time_layout;
    private TextView door_time_tv;
    private EditText visit_detail_edt;
    private TextView submit;
    private ImageView back;
    /**
     * Overwritten in initIntent and may become null if the extra is absent; the TextUtils.isEmpty
     * check at submit covers both null and "".
     */
    private String cid = "";
    private String companyName = "";
    // 申请拜访者name
    private String saleName = "";

    private SharePreferencesUtil sp;
    private RequestQueue requestQueue;
    /**
     * door_time and apply_desc are filled during submit validation and then read by toSubmit.
     */
    private String door_time = "";
    private String apply_desc = "";
    private CustomDatePicker visit_date_picker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_visit_apply);
        initView();
        initIntent();
        initViewData();
        initListener();
    }

    /**
     * 初始化view
     */
    private void initView() {
        company_name_tv = findViewById(R.id.company_name_tv);
        apply_sale_tv = findViewById(R.id.apply_sale_tv);
        door_time_tv = findViewById(R.id.door_time_tv);
        submit = findViewById(R.id.submit);
        visit_detail_edt = findViewById(R.id.visit_detail_edt);
        plan_door_time_layout = findViewById(R.id.plan_door_time_layout);
        back = findViewById(R.id.back);

    }
    /**
     * 初始化意向顾客数据
     */
    private void initIntent() {
        cid = getIntent().getStringExtra("cid");
        companyName = getIntent().getStringExtra("companyName");
        saleName = getIntent().getStringExtra("saleName");
    }
    /**
     * 初始化view数据
     */
    private void initViewData() {
        sp = SharePreferencesUtil.getInstance();
        requestQueue = HelperVolley.getInstance().getRequestQueue();
        initDatePicker();


        // Rebinds back from R.id.back to R.id.fahui. Since initListener runs after this, the
        // finish listener attaches to the fahui view.
        back = findViewById(R.id.fahui);
        back.setVisibility(View.VISIBLE);
        setTitle(R.string.apply_visit);

        company_name_tv.setText(companyName);
        // The applicant shown is the cached login user name, not the saleName extra.
        apply_sale_tv.setText(sp.getStringValue(Constants.CACHEINPUTUSERNAME));

        // Html.fromHtml lets the markup in REQUIRED_NORMAL render inside the hint text.
        door_time_tv.setHint(Html.fromHtml("计划上门时间，" + Constants.REQUIRED_NORMAL));
        visit_detail_edt.setHint(Html.fromHtml("申请拜访情况说明，" + Constants.REQUIRED_NORMAL));
    }
    /**
     * 初始化日期控件
     */
    private void initDatePicker() {
        // The picker range runs from the current minute to a fixed end; both bounds use the
        // "yyyy-MM-dd HH:mm" pattern the picker is given.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
        String now = sdf.format(new Date());
        String end_time = "2050-12-30 00:00";
        visit_date_picker = new CustomDatePicker(this, (time)-> {
            // Keeps only the date before the first space; for example "2030-05-01 09:30" becomes
            // "2030-05-01". So door_time_tv always holds a "yyyy-MM-dd" string.
            time = time.substring(0,time.indexOf(" "));
            door_time_tv.setText(time);
        }, now, end_time);
        visit_date_picker.isInitShowEndTime(false);
        // The picker is set to hide hours and minutes, so only the date is chosen.
        visit_date_picker.showSpecificTime(false);
        visit_date_picker.setIsLoop(true);
    }

    /**
     * 初始化监听器
     */
    private void initListener() {
        back.setOnClickListener(view-> finish());
        // 日期选择
        plan_door_time_layout.setOnClickListener(view->{
            // Opens the picker at today if nothing has been picked yet, or at the date already
            // shown, so reopening keeps the selection. Both are "yyyy-MM-dd" strings.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            String now = sdf.format(new Date());
            String planDoorTime = door_time_tv.getText().toString().trim();
            if (TextUtils.isEmpty(planDoorTime)) {
                visit_date_picker.show(now);
            }else {
                visit_date_picker.show(planDoorTime);
            }
        });
        // 提交
        submit.setOnClickListener(view-> {
            // 校验提交数据
            if (TextUtils.isEmpty(cid)) {
                Toast.makeText(this,"未获取到公司cid信息！",Toast.LENGTH_SHORT).show();
                return;
            }
            door_time = door_time_tv.getText().toString().trim();
            if (TextUtils.isEmpty(door_time)) {
                Toast.makeText(this,"请选择计划上门时间！",Toast.LENGTH_SHORT).show();
                return;
            }
            apply_desc = visit_detail_edt.getText().toString().trim();
            if (TextUtils.isEmpty(apply_desc)) {
                Toast.makeText(this,"请输入申请拜访情况说明！",Toast.LENGTH_SHORT).show();
                return;
            }
            // 提交数据
            toSubmit();

        });

    }

    /**
     * 提交申请
     */
    private void toSubmit() {
        showLoadingDialog();
        // FormData is turned into JSON by Gson and sent as the form_data part.
        FormData formData = new FormData();
        // 计划上门时间
        formData.setVisit_time(door_time);
        // 申请情况说明
        formData.setVisit_content(apply_desc);

        StringBuilder urlData = new StringBuilder();
        urlData.append(Constants.APPLY_VISIT);
        showLoadingDialog();
        MultipartRequest applyRequest = new MultipartRequest(urlData.toString(), response -> {
            cacelWaitingDialog();
            try {
                JSONObject jbRet = new JSONObject(response);
                // The server's message is shown either way, with baigou on success and baicha on
                // failure. Only success sets the refresh flag and closes the screen.
                if (jbRet.getInt("result") == 0) {
                    CustomToast.showToast(this,R.drawable.baigou,jbRet.getString("message"));
                    Constants.GOTO_REFRESH_APPLY = true;
                    finish();
                }else {
                    CustomToast.showToast(this,R.drawable.baicha,jbRet.getString("message"));
                }
            }catch (Exception ex) {
                CustomToast.showToast(this, R.drawable.baicha,"结果数据转换异常");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // On a network failure the dialog is dismissed and the netbroken string is shown;
                // the form stays filled so it can be resubmitted.
                cacelWaitingDialog();
                showToast(R.string.netbroken);
            }
        });
        MultipartEntity multiPartEntity = applyRequest.getMultiPartEntity();
        // The parts are added to the request's entity after it is built but before it is queued.
        multiPartEntity.addStringPart("token",sp.getStringValue(Constants.USERTOKEN));
        multiPartEntity.addStringPart("cid",cid);
        multiPartEntity.addStringPart("form_data",new Gson().toJson(formData));
        // 禁用缓存
        applyRequest.setShouldCache(false);
        requestQueue.add(applyRequest);
    }

    /**
     * 内部类 提交的表单数据
     */
    class FormData {
        String visit_time;
        String visit_content;

        public String getVisit_time() {
            return visit_time;
        }

        public void setVisit_time(String visit_time) {
            this.visit_time = visit_time;
        }

        public String getVisit_content() {
            return visit_content;
        }

        public void setVisit_content(String visit_content) {
            this.visit_content = visit_content;
        }
    }
}
