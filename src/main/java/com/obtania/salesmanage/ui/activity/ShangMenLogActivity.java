/*
 * Loads one visit record from the server by ta_cid and id, fills a long form with it, and lets the
 * user edit it through date pickers, child selection screens and up to five photo slots. It then
 * validates the form and posts it as a draft (status 0) or a final submission (status 1). Two
 * ShangMenBean objects carry the data: shangMenBeanInit holds what the server returned, and
 * shangMenBean collects what will be sent. The photo slots are four parallel five-entry structures
 * (uploadResult, bitmaps, photoViews, photoRoots); images already on the server occupy the leading
 * slots and newly picked pictures follow them. On submit, new pictures are uploaded one at a time
 * and their returned paths are added to the multipart request before it is queued. A loaded record
 * whose status is not 0 is shown with its selectors disabled and without the save-to-draft button.
 */
package com.obtania.salesmanage.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.obtania.salesmanage.BaseActivity;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.logic.ShangMenBean;
import com.obtania.salesmanage.model.Assit;
import com.obtania.salesmanage.model.Contact;
import com.obtania.salesmanage.model.Scores;
import com.obtania.salesmanage.model.ServiceContent;
import com.obtania.salesmanage.model.ServiceType;
import com.obtania.salesmanage.ui.view.BottomChoseimdialog;
import com.obtania.salesmanage.ui.view.CustomDatePicker;
import com.obtania.salesmanage.ui.view.CustomToast;
import com.obtania.salesmanage.ui.view.IntentionSeekBar;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.JsonParser;
import com.obtania.salesmanage.utils.LogUtil;
import com.obtania.salesmanage.utils.MultipartEntity;
import com.obtania.salesmanage.utils.MultipartRequest;
import com.obtania.salesmanage.utils.SharePreferencesUtil;
import com.obtania.salesmanage.utils.UtilPicture;
import com.obtania.salesmanager.takephoto.model.TImage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity：服务记录提交页面
 * Definition：展示服务记录表单
 */
public class ShangMenLogActivity extends BaseActivity {


    /**
     * For the pairs declared here, onActivityResult applies a result only when the child screen
     * returns the matching result code; any other code for that request is ignored. The
     * follow-visit and contact screens answer with RESULT_OK instead of a dedicated code.
     */
    public static final int SERVICE_TYPE_REQUEST_CODE = 1000;
    public static final int SERVICE_TYPE_RESULT_CODE = 420;

    public static final int SERVICE_CONTENT_REQUEST_CODE = 2000;
    public static final int SERVICE_CONTENT_RESULT_CODE = 320;

    public static final int ASSIT_REQUEST_CODE = 3000;
    public static final int ASSIT_RESULT_CODE = 220;

    public static final int FOLLOW_REQUEST_CODE = 3100;

    public static final int CUSTOMER_EVALUATE_REQUEST_CODE = 4000;
    public static final int SCORE_RESULT_CODE = 120;

    public static final int CHOOSE_LINKER_REQUEST_CODE = 6000;

    /**
     * Results with these two codes carry either a list of picked picture files or notice that a
     * camera shot was written to the external cache directory; both paths end in setPhoto.
     */
    public static final int CHOOSE_PIC_CODE = 5001;
    public static final int CHOOSE_CMARE_CODE = 5002;


    private TextView customerNameTv;

    private TextView customerManagerTv;

    private RelativeLayout visitDateLyout;
    private TextView visitDateTv;

    private RelativeLayout serverTypeLayout;
    private TextView serverTypeTv;

    private RelativeLayout serviceContentLayout;
    private TextView serviceContentTv;

    private RelativeLayout assitLayout;
    private RelativeLayout follow;
    private TextView assitTv;
    private TextView follow_tv;
    /**
     * assitEmail is the value sent as assist_uid. After loading it is "0" when the server lists no
     * managers, and that value passes the non-empty check at submit.
     */
    private String assitName;
    private String assitEmail;

    private TextView customer_account;

    private RelativeLayout evaluateLayout;
    private TextView evaluateTv;

    private RelativeLayout visitLayout;
    private TextView visitTv;

    private RelativeLayout visitStartLayout;
    private TextView visitStartTv;

    private RelativeLayout visitEndLayout;
    private TextView visitEndTv;

    private EditText shangjiSumEt;
    private EditText youxiaoShangjiSumEt;
    private EditText shangjiReplySumEt;
    private EditText yixiangCustomerEt;
    private EditText orderSumEt;
    private EditText orderAmountEt;

    private EditText questionEt;
    private EditText qitaEt;
    private EditText beizhu_content;

    private Button submit;

    private RequestQueue requestQueue;

    private SharePreferencesUtil sp;

    /**
     * Both come from the launching intent. crmid is used only as the cid extra for the logistics
     * screen, while tacid keys the load and count requests and is sent as ta_cid.
     */
    private String crmid;

    private String tacid;

    private List<ServiceType> serviceTypeList;

    private String serviceTypeId;
    private String serviceTypeName;

    private String serviceContentName;
    private String serviceContentId;

    private List<ServiceContent> serviceContentList;

    private List<Assit> assitList;
    private List<Assit> followList;

    private List<Scores> scoresList;

    private String scoresName;
    private String scoresId;

    private ScrollView scrollView;
    private ImageView back;

    private View real_root;

    private ArrayList<Contact> contactsList;


    /**
     * Taken from the loaded record's crm_cid; it drives the contact list request and the contact
     * picker, and it is sent as crm_cid.
     */
    private String cimid = "";


    BottomChoseimdialog choseimdialog;

    /**
     * Replaced in onCreate by the "id" extra, which selects the record to load. A missing extra
     * makes it null, and string concatenation then puts the text "null" into the load URL.
     */
    private String id = "0";


    private TextView edit_logistics_tv;

    /**
     * Holds the chosen contacts. getContacts fills it from the saved record and the contact
     * picker's result replaces it. It is handed back to that picker as "alreadySelect".
     */
    private ArrayList<Contact> selectedContactList = new ArrayList<>();

    private int addCount;
    private CustomDatePicker customDatePicker1;
    private CustomDatePicker customDatePickerStart;
    private CustomDatePicker customDatePickerEnd;

    /**
     * Set only when the load response has pay_intention.is_show equal to 1. It makes the intention
     * slider mandatory and adds pay_intention_score to the submission.
     */
    private boolean needEvaluate = false;
    /**
     * Earliest allowed visit time in epoch milliseconds, six days before the server's "today". It
     * stays -1 until the load sets it, and onSubmitCLick rejects visit times before it.
     */
    private long startDateValue = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shangmen_log);
        crmid = getIntent().getStringExtra("crmid");
        tacid = getIntent().getStringExtra("tacid");

        id = getIntent().getStringExtra("id");

        sp = SharePreferencesUtil.getInstance();
        // The load request is queued here, before findViews runs. Volley delivers responses on the
        // main thread, so its callback cannot run before onCreate returns and every view is bound.
        initData();
        // clearContact runs here and again in onDestroy, so AddRecordActivity's contact state is
        // reset on entry and on exit. Its getNewContactCount is sent as add_num on submit.
        AddRecordActivity.clearContact();
        // findViews must come before initViews, initDatePicker and initBottomArea, which set
        // listeners and text on the views it binds.
        findViews();
        initViews();
        // Runs before the load completes, so it sees the empty default shangMenBeanInit; the load
        // runs it again with the record's values.
        initDatePicker();
        // initPhotoAdd puts five nulls into uploadResult. updateImageState, which runs later in
        // the load callback, calls set on those indexes, and ArrayList.set throws for an index
        // past the list's size.
        initPhotoAdd();
        initBottomArea();
        // The add-photo tile reads choseimdialog only when tapped, so creating the dialog after
        // initPhotoAdd is enough.
        choseimdialog = new BottomChoseimdialog(this);
    }

    private void initDatePicker() {
        initDatePicker(null);
    }

    /**
     * Builds the three pickers. Without minDate, the visit picker spans the six days up to the
     * device clock. With the server's "today" string, both bounds move to that instant: a today at
     * 09:00 on day D gives a range from 09:00 on day D−6 to 09:00 on day D. The two feedback
     * pickers are date-only and run from the fixed lower bound in the code up to the same upper
     * bound.
     */
    private void initDatePicker(String minDate) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
        String nowStr = sdf.format(new Date());

        // 6 days × 24 h × 60 min × 60 s × 1000 = 518,400,000 ms.
        long sixDaysLong = 6L * 24 * 60 * 60 * 1000;
        String minStr = sdf.format(new Date(System.currentTimeMillis() - sixDaysLong));

        // Each call first shows the current time. Only a loaded record with a parsable
        // service_time replaces it below.
        visitDateTv.setText(nowStr);

        if (minDate != null && minDate.length() > 0) {
            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
            if (shangMenBeanInit.service_time != null && shangMenBeanInit.service_time.length() > 0) {
                try {
                    // Parsing and formatting with the same pattern cuts the saved time to minutes,
                    // because parse ignores text after the pattern ends; a value with seconds
                    // therefore shows without them. An unparsable value leaves the current time
                    // displayed.
                    String formatTime = sdf1.format(sdf1.parse(shangMenBeanInit.service_time));
                    visitDateTv.setText(formatTime);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                Date date = sdf1.parse(minDate);
                // From here the upper bound of every picker and the default feedback dates follow
                // the server's day, not the device clock. If minDate cannot be parsed, the
                // device-based bounds and the previous startDateValue stay.
                nowStr = sdf.format(date);
                startDateValue = date.getTime() - sixDaysLong;
                minStr = sdf.format(new Date(startDateValue));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }


        // Selecting a value writes the picker's timestamp string straight into the visit date
        // text, which onSubmitCLick later reads and parses with the same "yyyy-MM-dd HH:mm"
        // pattern.
        customDatePicker1 = new CustomDatePicker(this, timestamp -> visitDateTv.setText(timestamp),
                minStr, nowStr);
        // 显示时和年月日
        customDatePicker1.showSpecificTime(true);
        // 不允许循环滚动
        customDatePicker1.setIsLoop(false);


        String startTime = shangMenBeanInit.feedback_begin;
        // A null feedback_begin falls back to the date part of nowStr, split at its single space.
        // An empty string from the server is shown as it is.
        visitStartTv.setText(shangMenBeanInit.feedback_begin == null ? nowStr.split(" ")[0]
                : shangMenBeanInit.feedback_begin);


        // Choosing a feedback start keeps only the date part and at once refetches the four counts
        // for the new range through getNumber. The end picker below does the same.
        customDatePickerStart = new CustomDatePicker(this, timestamp -> {
            visitStartTv.setText(timestamp.split(" ")[0]);
            getNumber();
        }, "2000-01-01 00:00", nowStr);
        customDatePickerStart.showSpecificTime(false);
        customDatePickerStart.setIsLoop(false);

        String endTime = shangMenBeanInit.feedback_end;
        visitEndTv.setText(shangMenBeanInit.feedback_end == null ? nowStr.split(" ")[0] : shangMenBeanInit.feedback_end);

        customDatePickerEnd = new CustomDatePicker(this, timestamp -> {
            visitEndTv.setText(timestamp.split(" ")[0]);
            getNumber();
        }, "2000-01-01 00:00", nowStr);
        customDatePickerEnd.showSpecificTime(false);
        customDatePickerEnd.setIsLoop(false);
    }


    /**
     * Asks the server for four counts between the two feedback dates shown, posting cid, begin and
     * end as multipart fields. On result 0 with a data object, the counts (0 for any missing key)
     * overwrite shangMenBean and the four number fields, replacing anything typed there. A
     * non-zero result shows the server's message. A missing data object or a parse exception falls
     * through to the generic failure toast.
     */
    private void getNumber() {
        showLoadingDialog();
        final String start = visitStartTv.getText().toString().trim();
        final String end = visitEndTv.getText().toString().trim();

        // The query string carries ta_cid and the token, and the same tacid goes again into the
        // body as cid.
        String url = Constants.GET_DOMAIN_NUM + "&ta_cid=" + tacid +
                "&token=" + sp.getStringValue(Constants.USERTOKEN);


        MultipartRequest stringRequest = new MultipartRequest(url, response -> {
            // A response that arrives after the screen began finishing is dropped before any view
            // is touched, and the loading dialog is left as it is.
            if (isDestroyed() || isFinishing()) {
                return;
            }
            cacelWaitingDialog();
            try {
                JSONObject jsonObject = new JSONObject(response);
                int result = jsonObject.getInt("result");
                if (result != 0) {
                    CustomToast.showToast(this, R.drawable.baicha, jsonObject.getString("message"));
                    return;
                }
                if (jsonObject.has("data")) {
                    jsonObject = jsonObject.getJSONObject("data");
                    shangMenBean.inquiry_num = jsonObject.optInt("inquiry_num", 0);
                    shangMenBean.product_num_add = jsonObject.optInt("product_num_add", 0);
                    shangMenBean.product_num_up = jsonObject.optInt("product_num_up", 0);
                    shangMenBean.keyword_num = jsonObject.optInt("keyword_num", 0);

                    updateNumber();
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            CustomToast.showToast(this, R.drawable.baicha, "操作失败，请稍后再试");
        }, e -> {
            if (isDestroyed() || isFinishing()) {
                return;
            }
            cacelWaitingDialog();
            CustomToast.showToast(this, R.drawable.baicha, "操作失败，请稍后再试");
        });


        MultipartEntity multiPartEntity = stringRequest.getMultiPartEntity();

        multiPartEntity.addStringPart("cid", tacid);

        multiPartEntity.addStringPart("begin", start);
        multiPartEntity.addStringPart("end", end);

        // Caching is off, so each date change goes to the server instead of reusing an earlier
        // response.
        stringRequest.setShouldCache(false);
        requestQueue.add(stringRequest);
    }

    /**
     * Each count becomes its decimal text through concatenation with an empty string; the fields
     * are then read back and parsed with Long.parseLong on submit.
     */
    private void updateNumber() {
        shangjiSumEt.setText(shangMenBean.inquiry_num + "");//新增询盘数
        youxiaoShangjiSumEt.setText(shangMenBean.product_num_add + "");//新增产品数
        shangjiReplySumEt.setText(shangMenBean.product_num_up + "");//更新产品数
        yixiangCustomerEt.setText(shangMenBean.keyword_num + "");//关键词排名数
    }

    /**
     * Creates the selection lists before the load request is queued, so neither the load callback
     * nor the selection screens see null lists. The loading dialog shown here is dismissed when
     * the load or the contact request answers.
     */
    private void initData() {
        showLoadingDialog();
        serviceTypeList = new ArrayList<>();
        serviceContentList = new ArrayList<>();
        assitList = new ArrayList<>();
        followList = new ArrayList<>();

        scoresList = new ArrayList<>();

        requestQueue = HelperVolley.getInstance().getRequestQueue();

        getInitData2();
    }

    /**
     * Loads the record to edit, with ta_cid, the record id and the token in the URL. On result 0
     * the data object is mapped onto shangMenBeanInit with Gson and then walked by hand to fill
     * the option lists and preselect the saved choices. Any other result, any exception and any
     * network error show a failure toast and close the screen.
     */
    private void getInitData2() {
        String url = Constants.ACCOUNT_ADD_VSL2 + "&ta_cid=" + tacid +
                "&id=" + id
                + "&token=" + sp.getStringValue(Constants.USERTOKEN);
        MyJsonObjectRequest request = new MyJsonObjectRequest(url,
                jsonObject -> {
                    cacelWaitingDialog();
                    try {
                        if (jsonObject.optInt("result", -1) == 0) {
                            JSONObject data = jsonObject.optJSONObject("data");
                            // shangMenBeanInit must be replaced before initDatePicker runs,
                            // because the picker setup reads service_time and both feedback dates
                            // from it.
                            shangMenBeanInit = new Gson().fromJson(data.toString(), ShangMenBean.class);
                            initDatePicker(shangMenBeanInit.today);

                            shangMenBean.id = shangMenBeanInit.id;
                            // Status 0 marks an editable draft. Any other status makes the form
                            // read-only and hides save-to-draft, while both submit buttons stay.
                            boolean enable = 0L == shangMenBeanInit.status;

                            update2DisableState(!enable);
                            updateImageState(enable);

                            saveToDraft.setVisibility(enable ? View.VISIBLE : View.GONE);

                            customerManagerTv.setText(shangMenBeanInit.service_name);
                            customerNameTv.setText(shangMenBeanInit.company_name);


                            // Each user_list entry becomes an account option. The entry whose id
                            // equals the saved score_uid, compared as text, is preselected in
                            // chooseUser and score_uid and shown in customer_account.
                            JSONArray userLs = data.optJSONArray("user_list");
                            String scoreUid = shangMenBeanInit.score_uid + "";
                            if (userLs != null) {
                                for (int i = 0; i < userLs.length(); i++) {
                                    JSONObject object = userLs.optJSONObject(i);
                                    shangMenBeanInit.userList.add(new ShangMenBean.InnerBean(object.optString("id"), object.optString("name")));

                                    if (scoreUid.equals(object.optString("id", null))) {
                                        shangMenBean.chooseUser = scoreUid;
                                        shangMenBean.score_uid = shangMenBeanInit.score_uid;

                                        customer_account.setText(object.optString("name"));
                                    }
                                }
                            }


                            JSONObject mList = data.optJSONObject("manager_list");
                            // manager_list is an object whose keys become the assist ids (stored
                            // as email) and whose values are the display names. optJSONObject
                            // returns null for a missing key, and keys() then throws; the outer
                            // catch turns that into the failure toast and finish(). The same holds
                            // for service_type_list and service_content_list below.
                            Iterator<String> iterator = mList.keys();

                            while (iterator.hasNext()) {
                                String email = iterator.next();
                                String name = mList.optString(email);

                                Assit assit = new Assit();
                                assit.setEmail(email);
                                assit.setName(name);
                                assitList.add(assit);
                            }

                            // The default assist is the first manager returned by the key
                            // iterator, or the placeholder "0" when none are listed. A saved
                            // assist_uid that matches an id overrides it: managers {a: X, b: Y}
                            // with assist_uid b give name Y and id b.
                            if (assitList.size() <= 0) {
                                assitName = "无陪访";
                                assitEmail = "0";
                            } else {
                                assitName = assitList.get(0).getName();
                                assitEmail = assitList.get(0).getEmail();
                            }
                            String assistUId = shangMenBeanInit.assist_uid + "";
                            for (Assit assit : assitList) {
                                if (assistUId.equals(assit.getEmail())) {
                                    assitName = assit.getName();
                                    assitEmail = assit.getEmail();
                                }
                            }

                            assitTv.setText(assitName);


                            // Follow-visit candidates arrive as {uid, name} objects, and the saved
                            // selection is a separate array of uids. Each matching candidate is
                            // flagged selected and its name is appended with a trailing space. For
                            // example, selection ["7","9"] over candidates 7 = A and 9 = B shows
                            // "A B ".
                            JSONArray fList = data.optJSONArray("sale_followvisit_list");
                            if (fList != null && fList.length() > 0) {
                                for (int i = 0; i < fList.length(); i++) {
                                    Assit assit = new Assit();
                                    JSONObject object = fList.optJSONObject(i);
                                    assit.setEmail(object.optString("uid", ""));
                                    assit.setName(object.optString("name", ""));
                                    followList.add(assit);
                                }
                            }
                            JSONArray eFList = data.optJSONArray("sale_followvisit");
                            String fname = "";
                            if (eFList != null && eFList.length() > 0) {
                                for (int i = 0; i < eFList.length(); i++) {
                                    String id = eFList.optString(i, "");
                                    for (Assit assit : followList) {
                                        if (id.equals(assit.getEmail())) {
                                            assit.selected = true;
                                            fname += (assit.getName() + " ");
                                        }
                                    }
                                }
                                follow_tv.setText(fname);
                            }


                            //服务方式
                            String serverId = shangMenBeanInit.service_type;
                            // The saved service_type is compared with each option key, so a null
                            // service_type throws and takes the failure path. A saved id with no
                            // matching option leaves serviceTypeId unset, and the submit check
                            // then reports it.
                            JSONObject serverList = data.optJSONObject("service_type_list");
                            Iterator<String> stIterator = serverList.keys();

                            while (stIterator.hasNext()) {
                                String id = stIterator.next();
                                String name = serverList.optString(id);


                                ServiceType serviceType = new ServiceType();
                                serviceType.setName(name);
                                serviceType.idStr = id;
                                serviceTypeList.add(serviceType);

                                if (serverId.equals(serviceType.idStr)) {
                                    serviceTypeId = serverId + "";
                                    serviceTypeName = serviceType.getName();

                                    serverTypeTv.setText(serviceTypeName);
                                }
                            }


                            //服务项目
                            String contentId = shangMenBeanInit.service_content;
                            // The same matching applies to the service content options and the
                            // saved service_content.
                            JSONObject contentList = data.optJSONObject("service_content_list");
                            Iterator<String> scIterator = contentList.keys();

                            while (scIterator.hasNext()) {
                                String id = scIterator.next();
                                String name = contentList.optString(id);

                                ServiceContent serviceContent = new ServiceContent();

                                serviceContent.setName(name);
                                serviceContent.idStr = id;

                                serviceContentList.add(serviceContent);

                                if (contentId.equals(serviceContent.idStr)) {
                                    serviceContentId = contentId + "";
                                    serviceContentName = serviceContent.getName();

                                    serviceContentTv.setText(serviceContentName);
                                }
                            }


                            questionEt.setText(shangMenBeanInit.details_content);
                            qitaEt.setText(shangMenBeanInit.remind_content);

                            // The saved counts go into the outgoing bean and the fields. They are
                            // kept unless the user edits them or changes a feedback date, which
                            // refetches them.
                            shangMenBean.inquiry_num = shangMenBeanInit.inquiry_num;
                            shangMenBean.product_num_add = shangMenBeanInit.product_num_add;
                            shangMenBean.product_num_up = shangMenBeanInit.product_num_up;
                            shangMenBean.keyword_num = shangMenBeanInit.keyword_num;

                            updateNumber();


                            beizhu_content.setText(shangMenBeanInit.other_content);


                            cimid = shangMenBeanInit.crm_cid;


                            // The saved contact ids are copied into the outgoing bean, so an
                            // unchanged record still passes the contact check. getContacts then
                            // resolves the same ids into names.
                            if (shangMenBeanInit.contact_lists != null) {
                                for (String contact_lists : shangMenBeanInit.contact_lists) {
                                    shangMenBeanInit.contactLists.add(contact_lists);
                                    shangMenBean.contactLists.add(contact_lists);
                                }
                            }


                            getContacts(cimid);


                            // The intention block appears only when is_show is 1. A last_score of
                            // 0 means no earlier assessment and shows "-". Otherwise the slider
                            // marks the earlier score and the label takes the name stored under
                            // that score's text key in intention_score: last_score 3 reads
                            // intention_score["3"], falling back to "--".
                            if (data.has("pay_intention")) {
                                JSONObject payIntention = data.optJSONObject("pay_intention");
                                if (1 == payIntention.optInt("is_show", 0)) {
                                    needEvaluate = true;
                                    int lastScore = payIntention.optInt("last_score", 0);
                                    int currentLevel = data.optInt("pay_intention_score", 0);

                                    intentionSeekBar.setCurrentIntention(currentLevel);


                                    lastIntentionResult.setText("上次评估情况：");
                                    if (lastScore == 0) {
                                        lastIntentionResult.append("-");
                                    } else {
                                        intentionSeekBar.setLastIntention(lastScore);

                                        JSONObject itl = data.optJSONObject("intention_score");
                                        if (itl != null) {
                                            lastIntentionResult.append(itl.optString(lastScore + "", "--"));
                                        } else {
                                            lastIntentionResult.append("-.");
                                        }

                                    }


                                    paymentIntentionRoot.setVisibility(View.VISIBLE);
                                }
                            }


                            // Success ends here. Falling through means a non-zero result or an
                            // exception thrown while parsing, and both close the screen.
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    CustomToast.showToast(this, R.drawable.baicha, "操作失败，请稍后再试");
                    finish();
                },
                volleyError -> {
                    cacelWaitingDialog();
                    CustomToast.showToast(this, R.drawable.baicha, "操作失败，请稍后再试");
                    finish();
                }
        );
        request.setShouldCache(false);
        requestQueue.add(request);
    }

    /**
     * z true makes the form read-only. The selector rows, the account field, the two detail text
     * areas and the four count fields are disabled. The arrow markers v1 to v7 and v333 and the
     * account field's right drawable are hidden. The remark field, the order fields and the photo
     * controls are not changed here.
     */
    private void update2DisableState(boolean z) {//禁止输入

        visitDateLyout.setEnabled(!z);
        findViewById(R.id.v1).setVisibility(z ? View.GONE : View.VISIBLE);

        assitLayout.setEnabled(!z);
        findViewById(R.id.v2).setVisibility(z ? View.GONE : View.VISIBLE);

        serverTypeLayout.setEnabled(!z);
        findViewById(R.id.v3).setVisibility(z ? View.GONE : View.VISIBLE);

        follow.setEnabled(!z);
        findViewById(R.id.v333).setVisibility(z ? View.GONE : View.VISIBLE);


        serviceContentLayout.setEnabled(!z);
        findViewById(R.id.v4).setVisibility(z ? View.GONE : View.VISIBLE);

        customer_account.setEnabled(!z);
        customer_account.setCompoundDrawablesWithIntrinsicBounds(0, 0, z ? 0 : R.drawable.right, 0);

        visitLayout.setEnabled(!z);
        findViewById(R.id.v5).setVisibility(z ? View.GONE : View.VISIBLE);

        questionEt.setEnabled(!z);
        qitaEt.setEnabled(!z);

        visitStartLayout.setEnabled(!z);
        findViewById(R.id.v6).setVisibility(z ? View.GONE : View.VISIBLE);

        visitEndLayout.setEnabled(!z);
        findViewById(R.id.v7).setVisibility(z ? View.GONE : View.VISIBLE);


        shangjiSumEt.setEnabled(!z);
        youxiaoShangjiSumEt.setEnabled(!z);
        shangjiReplySumEt.setEnabled(!z);
        yixiangCustomerEt.setEnabled(!z);
    }

    private View photoRoot0;
    private View photoRoot1;
    private View photoRoot2;
    private View photoRoot3;
    private View photoRoot4;

    private ImageView photo0;
    private ImageView photo1;
    private ImageView photo2;
    private ImageView photo3;
    private ImageView photo4;

    private View photoClose0;
    private View photoClose1;
    private View photoClose2;
    private View photoClose3;
    private View photoClose4;

    private View photoRootAdd;

    /**
     * Puts the record's saved images into the leading slots. Their relative paths go into
     * uploadResult first, so getNextUploadBitmap skips those slots and _onSubmit resends the paths
     * unchanged. Each path is prefixed with the scheme, host and any explicit port of
     * Constants.BASE_URL, passed through Constants.replaceDomain and loaded with Glide.
     */
    private void updateImageState(boolean z) {//更新图片状态
        if (shangMenBeanInit.service_imgs == null || shangMenBeanInit.service_imgs.size() <= 0) {
            return;
        }

        for (int i = 0; i < shangMenBeanInit.service_imgs.size(); i++) {
            final String url = shangMenBeanInit.service_imgs.get(i);
            uploadResult.set(i, url);
        }

        String domain = "";

        try {
            URL urlP = new URL(Constants.BASE_URL);
            domain = urlP.getProtocol() + "://" + urlP.getHost();
            // URL.getPort returns -1 when the base URL names no port, so a port is appended only
            // when one is written.
            int port = urlP.getPort();
            if (port > 0) {
                domain += ":" + port;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // glideTask is counted down once per image inside the loop below, so it reaches 0 on the
        // last iteration and showPhotoClose runs once.
        glideTask = shangMenBeanInit.service_imgs.size();

        for (int i = 0; i < shangMenBeanInit.service_imgs.size(); i++) {
            String url = domain + uploadResult.get(i);

            url = Constants.replaceDomain(url);

            int finalI = i;
            showImageLoading(finalI, true);
            showImageLoading(finalI, false);
            bitmaps[finalI] = bitmap;


            Glide.with(this)
                    .load(url)
                    .into(photoViews[finalI]);
            photoRoots[finalI].setVisibility(View.VISIBLE);

            if (finalI == bitmaps.length - 1) {
                photoRootAdd.setVisibility(View.GONE);
            }

            if (--glideTask <= 0) {
                showPhotoClose();
            }
        }

        // Exactly five saved images fill every slot and hide the add tile; fewer leave it visible.
        photoRootAdd.setVisibility(5 == shangMenBeanInit.service_imgs.size() ? View.GONE : View.VISIBLE);

    }

    /**
     * 获取Drawable中的Bitmap
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        // 取 drawable 的长宽
        int w = drawable.getIntrinsicWidth();
        // Renders a drawable into a new bitmap of its intrinsic size. A drawable that is not fully
        // opaque gets ARGB_8888, and an opaque one gets RGB_565, which uses half the memory per
        // pixel. A drawable without an intrinsic size reports -1, and Bitmap.createBitmap throws
        // for that.
        int h = drawable.getIntrinsicHeight();

        // 取 drawable 的颜色格式
        Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
        // 建立对应 bitmap
        Bitmap bitmap = Bitmap.createBitmap(w, h, config);
        // 建立对应 bitmap 的画布
        Canvas canvas = new Canvas(bitmap);
        // draw() paints only inside the drawable's bounds, so the bounds are set to the whole
        // bitmap first.
        drawable.setBounds(0, 0, w, h);
        // 把 drawable 内容画到画布中
        drawable.draw(canvas);
        return bitmap;
    }

    private int glideTask = 0;

    /**
     * With show set to true, the slot gets the default icon and a spinner over it; with false, its
     * spinners are hidden. Either way the slot's close icon becomes invisible until showPhotoClose
     * shows all five again. The cast needs each slot root to be a FrameLayout.
     */
    private void showImageLoading(int index, boolean show) {
        if (show) {
            photoViews[index].setImageResource(R.mipmap.default_icon);
            addProgressView((FrameLayout) photoRoots[index]);
        } else {
            hideProgressView((ViewGroup) photoRoots[index]);
        }


        switch (index) {
            case 0:
                photoClose0.setVisibility(View.INVISIBLE);
                break;
            case 1:
                photoClose1.setVisibility(View.INVISIBLE);
                break;
            case 2:
                photoClose2.setVisibility(View.INVISIBLE);
                break;
            case 3:
                photoClose3.setVisibility(View.INVISIBLE);
                break;
            case 4:
                photoClose4.setVisibility(View.INVISIBLE);
                break;
            default:
        }
    }

    private void showPhotoClose() {
        photoClose0.setVisibility(View.VISIBLE);
        photoClose1.setVisibility(View.VISIBLE);
        photoClose2.setVisibility(View.VISIBLE);
        photoClose3.setVisibility(View.VISIBLE);
        photoClose4.setVisibility(View.VISIBLE);
    }

    /**
     * Adds a new 15 dp spinner centred in the slot, with 4 dp top and right margins, and makes the
     * slot visible.
     */
    private void addProgressView(FrameLayout frameLayout) {
        ProgressBar progressBar = new ProgressBar(frameLayout.getContext());

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(dp2px(15), dp2px(15));
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.topMargin = dp2px(4);
        layoutParams.rightMargin = dp2px(4);

        frameLayout.addView(progressBar, layoutParams);
        frameLayout.setVisibility(View.VISIBLE);
    }

    private void hideProgressView(ViewGroup viewGroup) {
        int count = viewGroup.getChildCount();

        for (int i = 0; i < count; i++) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof ProgressBar) {
                child.setVisibility(View.GONE);
            }
        }
    }

    private Bitmap bitmap;
    /**
     * shangMenBean is the outgoing record and is filled field by field as the form is checked.
     * shangMenBeanInit starts empty, so initDatePicker can run in onCreate, and the load callback
     * replaces it.
     */
    private final ShangMenBean shangMenBean = new ShangMenBean();
    private ShangMenBean shangMenBeanInit = new ShangMenBean();

    private void getInitData() {
        String url = Constants.ACCOUNT_ADD_VSL + "&ta_cid=" + tacid + "&token=" + sp.getStringValue(Constants.USERTOKEN);

        MyJsonObjectRequest stringRequest = new MyJsonObjectRequest(url, jsonObject -> {
            cacelWaitingDialog();
            try {
                int result = jsonObject.getInt("result");
                if (result == 0) {
                    if (jsonObject.has("data")) {
                        jsonObject = jsonObject.getJSONObject("data");

                        if (jsonObject.has("crm_cid")) {
                            cimid = jsonObject.getString("crm_cid");
                        }
                        if (jsonObject.has("uid_name")) {
                            customerManagerTv.setText(jsonObject.getString("uid_name"));
                        }
                        if (jsonObject.has("name")) {
                            customerNameTv.setText(jsonObject.getString("name"));
                        }


                        if (jsonObject.has("service_types")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("service_types");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject object = jsonArray.getJSONObject(i);
                                ServiceType serviceType = JsonParser.getInstance().convertJsonToObj(object.toString(), ServiceType.class);
                                serviceTypeList.add(serviceType);
                            }
                        }
                        if (jsonObject.has("service_contents")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("service_contents");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject object = jsonArray.getJSONObject(i);
                                ServiceContent serviceContent = JsonParser.getInstance().convertJsonToObj(object.toString(), ServiceContent.class);
                                serviceContentList.add(serviceContent);
                            }
                        }
                        if (jsonObject.has("account_email")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("account_email");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject object = jsonArray.getJSONObject(i);
                                Assit assit = JsonParser.getInstance().convertJsonToObj(object.toString(), Assit.class);
                                assitList.add(assit);
                            }
                        }

                        if (jsonObject.has("scores")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("scores");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject object = jsonArray.getJSONObject(i);
                                Scores scores = JsonParser.getInstance().convertJsonToObj(object.toString(), Scores.class);
                                scoresList.add(scores);
                            }
                        }
                        getContacts(cimid);
                    }
                } else {
                    Toast.makeText(this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, volleyError -> {
            cacelWaitingDialog();
        });
        stringRequest.setShouldCache(false);
        requestQueue.add(stringRequest);
    }

    private void findViews() {

        real_root = findViewById(R.id.real_root);
        // A tap on the root or on content_root passes that view to hideImm, so touching outside
        // the fields closes the keyboard.
        real_root.setOnClickListener(v -> hideImm(v));

        back = findViewById(R.id.fahui);
        submit = findViewById(R.id.RButton);
        customerNameTv = findViewById(R.id.customer_name_tv);
        customerManagerTv = findViewById(R.id.customer_manager_tv);
        visitDateLyout = findViewById(R.id.visit_date_layout);
        visitDateTv = findViewById(R.id.date_tv);
        serverTypeLayout = findViewById(R.id.service_type_layout);
        serverTypeTv = findViewById(R.id.service_type_tv);
        serviceContentLayout = findViewById(R.id.service_content_layout);
        serviceContentTv = findViewById(R.id.service_content_tv);
        assitLayout = findViewById(R.id.assit_layout);
        follow = findViewById(R.id.follow);

        assitTv = findViewById(R.id.assit_tv);
        follow_tv = findViewById(R.id.follow_tv);

        evaluateLayout = findViewById(R.id.customer_evaluate_layout);
        evaluateTv = findViewById(R.id.customer_evaluate_tv);
        visitLayout = findViewById(R.id.visit_layout);
        visitTv = findViewById(R.id.visit_tv);
        visitStartLayout = findViewById(R.id.reply_start_layout);
        visitStartTv = findViewById(R.id.reply_start_tv);
        visitEndLayout = findViewById(R.id.reply_end_layout);
        visitEndTv = findViewById(R.id.reply_end_tv);

        shangjiSumEt = findViewById(R.id.shangji_sum_et);
        youxiaoShangjiSumEt = findViewById(R.id.youxiao_shangji_sum_et);
        shangjiReplySumEt = findViewById(R.id.reply_shangji_sum_et);
        yixiangCustomerEt = findViewById(R.id.customer_sum_et);

        beizhu_content = findViewById(R.id.beizhu_content);

        orderSumEt = findViewById(R.id.order_sum_et);
        orderAmountEt = findViewById(R.id.order_amount_et);
        questionEt = findViewById(R.id.question_et);
        qitaEt = findViewById(R.id.qita_et);
        customer_account = findViewById(R.id.customer_account);
        scrollView = findViewById(R.id.add_srollview);


        edit_logistics_tv = findViewById(R.id.edit_logistics_tv);


        View.OnFocusChangeListener focusChangeListener = createFocusListener();

        beizhu_content.setOnFocusChangeListener(focusChangeListener);
        shangjiSumEt.setOnFocusChangeListener(focusChangeListener);
        youxiaoShangjiSumEt.setOnFocusChangeListener(focusChangeListener);
        shangjiReplySumEt.setOnFocusChangeListener(focusChangeListener);
        yixiangCustomerEt.setOnFocusChangeListener(focusChangeListener);
        orderSumEt.setOnFocusChangeListener(focusChangeListener);
        orderAmountEt.setOnFocusChangeListener(focusChangeListener);
        questionEt.setOnFocusChangeListener(focusChangeListener);
        qitaEt.setOnFocusChangeListener(focusChangeListener);


        // The logistics screen gets crmid from the intent as its cid, not the cimid of the loaded
        // record.
        edit_logistics_tv.setOnClickListener(v -> {
            Intent intent = new Intent(this, EditLogisticsInfoActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("cid", crmid);
            intent.putExtras(bundle);
            startActivity(intent);
        });
        findViewById(R.id.content_root).setOnClickListener(v -> hideImm(v));


        paymentIntentionRoot = findViewById(R.id.payment_intention);
        lastIntentionResult = findViewById(R.id.last_intention);
        intentionSeekBar = findViewById(R.id.intention_seekbar);

    }

    /**
     * Converts by screen density and truncates: 15 dp at density 2.75 is 41.25 and becomes 41 px.
     */
    private int dp2px(int dp) {
        float scale = getResources().getDisplayMetrics().density;
        return (int) (dp * scale);
    }

    /**
     * When a field gains focus, its window position is read 300 ms later, after the layout has
     * settled. The scroll view then moves by that y minus 100 dp, which leaves the field about 100
     * dp below the window top. A field at 900 px with 100 dp = 275 px scrolls down by 625 px, and
     * a field above that line gives a negative y and scrolls up.
     */
    private View.OnFocusChangeListener createFocusListener() {
        return (v, hasFocus) -> {
            if (hasFocus) {
                v.postDelayed(() -> {
                    int[] temLoc = new int[2];
                    v.getLocationInWindow(temLoc);
                    int y = temLoc[1] - dp2px(100);
                    scrollView.smoothScrollBy(0, y);
                }, 300);
            }
        };
    }

    private View saveToDraft;

    /**
     * Save-to-draft runs the same checks as a full submission but sends status 0 and skips the
     * confirmation dialog. submit_new and the title bar button send status 1.
     */
    private void initBottomArea() {
        saveToDraft = findViewById(R.id.save_to_draft);
        saveToDraft.setOnClickListener(v -> onSubmitCLick(true));
        findViewById(R.id.submit_new).setOnClickListener(v -> onSubmitCLick(false));
    }

    @Override
    protected void onDestroy() {
        // The contact state is reset and the bitmaps are recycled before the superclass teardown
        // runs.
        AddRecordActivity.clearContact();
        clearBitmap();
        super.onDestroy();
    }

    /**
     * Recycles every kept picture and clears all five URL slots and the view references, leaving
     * the photo arrays holding only nulls.
     */
    private void clearBitmap() {
        for (int i = 0; i < bitmaps.length; i++) {
            uploadResult.set(i, null);
            if (bitmaps[i] != null) {
                try {
                    bitmaps[i].recycle();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                bitmaps[i] = null;
            }
        }
        for (int i = 0; i < photoViews.length; i++) {
            photoViews[i] = null;
        }

        for (int i = 0; i < photoRoots.length; i++) {
            photoRoots[i] = null;
        }
    }

    /**
     * Puts a new picture in the first empty slot after the saved images; when no slot is free, the
     * picture is dropped. With two saved images and slot 2 already filled, the picture goes to
     * slot 3.
     */
    private void setPhoto(Bitmap result) {
        if (result == null) {
            return;
        }
        int startIndex = 0;

        if (shangMenBeanInit != null && shangMenBeanInit.service_imgs != null) {
            startIndex = shangMenBeanInit.service_imgs.size();
        }

        for (int i = startIndex; i < bitmaps.length; i++) {
            if (bitmaps[i] == null) {
                setPhoto(i, result);
                return;
            }
        }
    }

    private void setPhoto(int index, Bitmap bitmap) {
        bitmaps[index] = bitmap;
        photoViews[index].setImageBitmap(bitmap);
        photoRoots[index].setVisibility(View.VISIBLE);

        // Filling slot 4, the last one, hides the add tile.
        if (index == bitmaps.length - 1) {
            photoRootAdd.setVisibility(View.GONE);
        }
    }

    /**
     * Removes a slot and shifts every later slot one place left, moving the URL, bitmap and
     * displayed image together. A saved image also leaves service_imgs, so new pictures then start
     * one slot earlier. Saved images have no bitmap, so they move by copying the next view's
     * drawable. The walk stops at the first slot left empty, and slot 4 is cleared when it is
     * reached. Example: a saved image in slot 0 and a new picture in slot 1; closing slot 0 moves
     * the picture to slot 0 and hides slot 1.
     */
    private void closePhoto(int index) {
        photoRootAdd.setVisibility(View.VISIBLE);
        if (shangMenBeanInit != null && shangMenBeanInit.service_imgs != null
                && index <= shangMenBeanInit.service_imgs.size() - 1) {
            shangMenBeanInit.service_imgs.remove(index);
        }
        for (int i = index; i < 5; i++) {
            int ni = i + 1;
            if (ni == 5) {
                uploadResult.set(i, null);
                bitmaps[i] = null;
                photoViews[i].setImageBitmap(null);
                photoRoots[i].setVisibility(View.GONE);
            } else {
                uploadResult.set(i, uploadResult.get(ni));
                bitmaps[i] = bitmaps[ni];
                if (bitmaps[i] == null && uploadResult.get(i) == null) {
                    photoViews[i].setImageBitmap(null);
                    photoRoots[i].setVisibility(View.GONE);
                    break;
                } else {
                    if (bitmaps[i] != null) {
                        photoViews[i].setImageBitmap(bitmaps[i]);
                    } else {
                        photoViews[i].setImageDrawable(photoViews[ni].getDrawable());
                    }
                    photoViews[ni].setImageBitmap(null);

                    photoRoots[i].setVisibility(View.VISIBLE);
                    photoRoots[ni].setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Counts free slots from the first empty local slot after the saved images. Two saved images
     * and a picture in slot 2 give 5 − 3 = 2. It is 5 only when nothing is saved and slot 0 is
     * empty. The count is passed to the picking dialog and, on submit, decides whether anything
     * needs uploading.
     */
    private int getRemainPhotoCount() {
        int startIndex = 0;

        if (shangMenBeanInit != null && shangMenBeanInit.service_imgs != null) {
            startIndex = shangMenBeanInit.service_imgs.size();
        }

        for (int i = startIndex; i < bitmaps.length; i++) {
            if (bitmaps[i] == null) {
                return (bitmaps.length - i);
            }
        }
        return 0;
    }

    /**
     * uploadResult is created with capacity five but size zero, so five nulls are added to make
     * get and set by slot index work. Each close icon is bound to its own slot index.
     */
    private void initPhotoAdd() {
        for (int i = 0; i < 5; i++) {
            uploadResult.add(null);
        }

        ViewGroup container = findViewById(R.id.pic_layout);

        photoRoot0 = container.findViewById(R.id.photo_root_0);
        photo0 = container.findViewById(R.id.photo_iv_0);
        photoClose0 = container.findViewById(R.id.photo_iv_close_0);

        photoViews[0] = photo0;
        photoRoots[0] = photoRoot0;

        photoClose0.setOnClickListener(v -> closePhoto(0));


        photoRoot1 = container.findViewById(R.id.photo_root_1);
        photo1 = container.findViewById(R.id.photo_iv_1);
        photoClose1 = container.findViewById(R.id.photo_iv_close_1);

        photoViews[1] = photo1;
        photoRoots[1] = photoRoot1;

        photoClose1.setOnClickListener(v -> closePhoto(1));


        photoRoot2 = container.findViewById(R.id.photo_root_2);
        photo2 = container.findViewById(R.id.photo_iv_2);
        photoClose2 = container.findViewById(R.id.photo_iv_close_2);

        photoViews[2] = photo2;
        photoRoots[2] = photoRoot2;

        photoClose2.setOnClickListener(v -> closePhoto(2));


        photoRoot3 = container.findViewById(R.id.photo_root_3);
        photo3 = container.findViewById(R.id.photo_iv_3);
        photoClose3 = container.findViewById(R.id.photo_iv_close_3);

        photoViews[3] = photo3;
        photoRoots[3] = photoRoot3;

        photoClose3.setOnClickListener(v -> closePhoto(3));


        photoRoot4 = container.findViewById(R.id.photo_root_4);
        photo4 = container.findViewById(R.id.photo_iv_4);
        photoClose4 = container.findViewById(R.id.photo_iv_close_4);

        photoViews[4] = photo4;
        photoRoots[4] = photoRoot4;

        photoClose4.setOnClickListener(v -> closePhoto(4));


        photoRootAdd = container.findViewById(R.id.photo_add_root);
        photoRootAdd.setOnClickListener(v -> choseimdialog.show(getRemainPhotoCount()));
    }

    /**
     * Shows the message and returns true when str is null or has no characters; spaces count as
     * content.
     */
    private boolean isEmpty(String str, String message) {
        if (str == null || str.length() <= 0) {
            showToast(message);
            return true;
        }

        return false;
    }

    /**
     * Checks the form in a fixed order and stops at the first failure with a toast; the request is
     * built only when every check passes. Values are copied into shangMenBean as they are checked,
     * so a stopped attempt leaves the earlier fields updated. Status 0 is a draft and status 1 a
     * final submission.
     */
    private void onSubmitCLick(boolean saveDraft) {
        hideImm(real_root);


        shangMenBean.status = saveDraft ? 0L : 1L;//草稿 ，提交新建

        shangMenBean.ta_cid = tacid;
        shangMenBean.crm_cid = cimid;


        //获取上门时间
        shangMenBean.service_time = visitDateTv.getText().toString();
        if (isEmpty(shangMenBean.service_time, "请选择上门时间")) {
            return;
        }


        try {
            // The visit time is parsed with its hours and minutes, the same precision the picker
            // bound uses. While startDateValue is -1, no date after 1970 is rejected, and a parse
            // failure skips the check.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
            Date date = simpleDateFormat.parse(shangMenBean.service_time);

            if (startDateValue > date.getTime()) {
                showToast("上门时间需为 7天 之内的时间");
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // When the server listed no managers, assitEmail is "0", which passes this check.
        shangMenBean.assist_uid = assitEmail;
        if (isEmpty(shangMenBean.assist_uid, "请选择陪访人")) {
            return;
        }


        // At least one follow visitor must be selected. _onSubmit gathers their ids again when it
        // builds the request.
        List<String> followList1 = new ArrayList<>();
        for (Assit assit : followList) {
            if (assit.selected) {
                followList1.add(assit.getEmail());
            }
        }
        if (followList1.size() <= 0) {
            Toast.makeText(this, "请选择跟访人", Toast.LENGTH_SHORT).show();
            return;
        }


        //获取服务方式
        shangMenBean.service_type = serviceTypeId;
        if (isEmpty(shangMenBean.service_type, "请选择服务方式")) {
            return;
        }


        shangMenBean.service_content = serviceContentId;
        if (isEmpty(shangMenBean.service_content, "请选择服务项目")) {
            return;
        }


        // score_uid is set only from the loaded record's matching user_list entry or from the
        // account picker's result.
        if (shangMenBean.score_uid < 0) {
            showToast("请选择推送账号");
            return;
        }


        if (shangMenBean.contactLists.size() <= 0) {
            showToast("请选择客户联系人");
            return;
        }


        //服务详情
        shangMenBean.details_content = questionEt.getText().toString().trim();
        if (isEmpty(shangMenBean.details_content, "请填写服务详情")) {
            return;
        }


        shangMenBean.remind_content = qitaEt.getText().toString().trim();
        if (isEmpty(shangMenBean.remind_content, "请填写提醒客户注意")) {
            return;
        }

        //获取反馈时间start
        shangMenBean.feedback_begin = visitStartTv.getText().toString();
        if (isEmpty(shangMenBean.feedback_begin, "请选择反馈开始时间")) {
            return;
        }


        //获取反馈时间end
        shangMenBean.feedback_end = visitEndTv.getText().toString();
        if (isEmpty(shangMenBean.feedback_end, "请选择反馈结束时间")) {
            return;
        }


        // Each count must be a whole number within long range. "12" passes; "1.5" stops the
        // submission with the matching error toast, and an empty field stops it with the fill-in
        // toast. parseLong also accepts a leading minus.
        String sEt = shangjiSumEt.getText().toString().trim();
        if (isEmpty(sEt, "请填写新增询盘数")) {
            return;
        }
        try {
            shangMenBean.inquiry_num = Long.parseLong(sEt);
        } catch (Exception e) {
            showToast("新增询盘数填写错误");
            return;
        }


        sEt = youxiaoShangjiSumEt.getText().toString().trim();
        if (isEmpty(sEt, "请填写新增产品数")) {
            return;
        }
        try {
            shangMenBean.product_num_add = Long.parseLong(sEt);
        } catch (Exception e) {
            showToast("新增产品数填写错误");
            return;
        }

        sEt = shangjiReplySumEt.getText().toString().trim();
        if (isEmpty(sEt, "请填写更新产品数")) {
            return;
        }
        try {
            shangMenBean.product_num_up = Long.parseLong(sEt);
        } catch (Exception e) {
            showToast("更新产品数填写错误");
            return;
        }


        sEt = yixiangCustomerEt.getText().toString().trim();
        if (isEmpty(sEt, "请填写关键词排名数")) {
            return;
        }

        try {
            shangMenBean.keyword_num = Long.parseLong(sEt);
        } catch (Exception e) {
            showToast("关键词排名数填写错误");
            return;
        }


        // The remark is not trimmed, so a field holding only spaces passes.
        shangMenBean.other_content = beizhu_content.getText().toString();
        if (isEmpty(shangMenBean.other_content, "请填写备注")) {
            return;
        }


        // When the intention block is shown, slider progress 0 counts as no assessment.
        if (needEvaluate) {
            if (intentionSeekBar.getProgress() <= 0) {
                showToast("请对商机版客户付费意向进行评估");
                return;
            }
        }


        // A draft goes out at once; a final submission waits for the confirm button of the dialog.
        if (saveDraft) {
            _onSubmit();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage("是否确认提交?")
                    .setNegativeButton("取消", (dialog, which) -> {
                    })
                    .setPositiveButton("确认", (dialog, which) -> _onSubmit());
            builder.create().show();
        }
    }

    /**
     * Builds one multipart request holding every form field and queues it only after the photo
     * step resolves. With no saved images and no new pictures, it is sent at once. Otherwise new
     * pictures are uploaded one by one through UtilPicture.uploadImages, each returned path is
     * stored in its slot, and the non-empty paths of all slots go out as repeated service_imgs[]
     * parts. A result of 0 closes the screen with result code 1002.
     */
    private void _onSubmit() {
        showLoadingDialog("提交中");
        String requestUrl = Constants.ACCOUNT_SAVE_VSL2 + "&token=" + sp.getStringValue(Constants.USERTOKEN);

        MultipartRequest stringRequest = new MultipartRequest(requestUrl,
                response -> {
                    if (isDestroyed() || isFinishing()) {
                        return;
                    }
                    cacelWaitingDialog();
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.getInt("result") == 0) {
                            CustomToast.showToast(this, R.drawable.baigou, "提交成功");
                            setResult(1002);
                            finish();
                        } else {
                            CustomToast.showToast(this, R.drawable.baicha,
                                    jsonObject.optString("message", "提交失败"));
                        }
                    } catch (Exception e) {
                        LogUtil.i(TAG, e.getMessage());
                        CustomToast.showToast(this, R.drawable.baicha, "提交失败");
                    }
                },
                volleyError -> {
                    if (isDestroyed() || isFinishing()) {
                        return;
                    }
                    cacelWaitingDialog();
                    showToast(R.string.netbroken);
                });

        MultipartEntity multiPartEntity = stringRequest.getMultiPartEntity();

        multiPartEntity.addStringPart("token", SharePreferencesUtil.getInstance().getStringValue(Constants.USERTOKEN));


        // id is the loaded record's id, copied into shangMenBean in the load callback.
        multiPartEntity.addStringPart("id", shangMenBean.id);

        multiPartEntity.addStringPart("status", "" + shangMenBean.status);

        multiPartEntity.addStringPart("ta_cid", shangMenBean.ta_cid);
        multiPartEntity.addStringPart("crm_cid", shangMenBean.crm_cid);
        multiPartEntity.addStringPart("service_time", shangMenBean.service_time);
        multiPartEntity.addStringPart("assist_uid", shangMenBean.assist_uid);
        multiPartEntity.addStringPart("service_type", shangMenBean.service_type);
        multiPartEntity.addStringPart("service_content", shangMenBean.service_content);
        multiPartEntity.addStringPart("score_uid", shangMenBean.score_uid + "");

        // add_num is read from AddRecordActivity's shared contact count, which onCreate reset.
        multiPartEntity.addStringPart("add_num", AddRecordActivity.getNewContactCount() + "");

        // Repeated parts with a [] suffix carry the lists: one cpid[] per chosen contact and one
        // sale_followvisit[] per selected follow visitor.
        for (String cpid : shangMenBean.contactLists) {
            multiPartEntity.addStringPart("cpid[]", cpid);

        }
        for (Assit assit : followList) {
            if (assit.selected) {
                multiPartEntity.addStringPart("sale_followvisit[]", assit.getEmail());
            }
        }


        multiPartEntity.addStringPart("details_content", shangMenBean.details_content);
        multiPartEntity.addStringPart("remind_content", shangMenBean.remind_content);
        multiPartEntity.addStringPart("feedback_begin", shangMenBean.feedback_begin);
        multiPartEntity.addStringPart("feedback_end", shangMenBean.feedback_end);

        multiPartEntity.addStringPart("inquiry_num", String.valueOf(shangMenBean.inquiry_num));
        multiPartEntity.addStringPart("product_num_add", String.valueOf(shangMenBean.product_num_add));
        multiPartEntity.addStringPart("product_num_up", String.valueOf(shangMenBean.product_num_up));
        multiPartEntity.addStringPart("keyword_num", String.valueOf(shangMenBean.keyword_num));

        multiPartEntity.addStringPart("other_content", shangMenBean.other_content);


        if (needEvaluate) {
            multiPartEntity.addStringPart("pay_intention_score", intentionSeekBar.getIntention() + "");
        }


        // 无需上传图片
        if (getRemainPhotoCount() >= 5) {
            if (shangMenBeanInit != null && shangMenBeanInit.service_imgs != null) {
                for (int i = 0; i < shangMenBeanInit.service_imgs.size(); i++) {
                    if (shangMenBeanInit.service_imgs.get(i) == null || shangMenBeanInit.service_imgs.get(i).length() <= 0) {
                        continue;
                    }
                    multiPartEntity.addStringPart("service_imgs[]", shangMenBeanInit.service_imgs.get(i));
                }
            }

            stringRequest.setShouldCache(false);
            requestQueue.add(stringRequest);
            return;
        }


        uploadIndex = 0;
        // maxCount is the number of slots in use, saved plus new: two saved images and two
        // pictures leave one free slot, so maxCount is 4.
        final int maxCount = 5 - getRemainPhotoCount();

        // getNextUploadBitmap moves uploadIndex to the first slot after the saved images whose URL
        // is null. When that slot has no bitmap, there is nothing new to upload, and the stored
        // paths are sent as they are.
        Bitmap bitmap = getNextUploadBitmap();


        if (bitmap == null) {
            for (String uploadUrl : uploadResult) {
                if (uploadUrl == null) {
                    continue;
                }
                multiPartEntity.addStringPart("service_imgs[]", uploadUrl);
            }

            stringRequest.setShouldCache(false);
            requestQueue.add(stringRequest);
            return;
        }


        // The callback returns the next picture to upload, or null once none is left or after a
        // failure. The dialog shows the slot number just finished: with two saved images, it reads
        // "3 / 4" after the first new picture. After the last upload, the collected paths are
        // added and the request is queued. On failure, the message arrives in url and is shown;
        // paths already stored stay in uploadResult, so a later submit skips those slots.
        UtilPicture.uploadImages(requestQueue, bitmap, (success, url) -> {
            Log.e("upload", "---------onCompleted: " + success + "  " + url);
            if (isDestroyed() || isFinishing()) {
                return null;
            }

            showLoadingDialog((uploadIndex + 1) + " / " + maxCount);
            if (success) {
                uploadResult.set(uploadIndex, url);
                uploadIndex++;

                if (uploadIndex < bitmaps.length) {
                    Bitmap nextUpload = getNextUploadBitmap();

                    if (nextUpload != null) {
                        return nextUpload;
                    }
                }

                for (String uploadUrl : uploadResult) {
                    if (uploadUrl == null || uploadUrl.length() <= 0) {
                        continue;
                    }

                    multiPartEntity.addStringPart("service_imgs[]", uploadUrl);
                }

                stringRequest.setShouldCache(false);
                requestQueue.add(stringRequest);
            } else {
                uploadIndex = 0;
                showToast(url);
                cacelWaitingDialog();
            }
            return null;
        });
    }

    /**
     * Returns null when uploadIndex is outside 0 to 4, or when every slot after the saved images
     * already has a URL. Otherwise it moves uploadIndex to the first slot without one and returns
     * that slot's bitmap, which is null if the slot holds no picture.
     */
    private Bitmap getNextUploadBitmap() {
        if (uploadIndex < 0 || uploadIndex >= 5) {
            return null;
        }
        int startIndex = 0;

        if (shangMenBeanInit != null && shangMenBeanInit.service_imgs != null) {
            startIndex = shangMenBeanInit.service_imgs.size();
        }

        for (int i = startIndex; i < uploadResult.size(); i++) {
            if (uploadResult.get(i) == null) {
                uploadIndex = i;
                return bitmaps[uploadIndex];
            }
        }
        return null;
    }

    /**
     * uploadIndex is the slot being uploaded; getNextUploadBitmap sets it, and a failed upload
     * resets it to 0.
     */
    private int uploadIndex = 0;
    /**
     * These four share one slot index. uploadResult holds a server path (saved or just uploaded)
     * or null; bitmaps holds the local picture or null; photoViews and photoRoots hold the slot's
     * image view and container.
     */
    private final List<String> uploadResult = new ArrayList<>(5);
    private final Bitmap[] bitmaps = new Bitmap[5];
    private final ImageView[] photoViews = new ImageView[5];
    private final View[] photoRoots = new View[5];

    /**
     * Wires the row taps. Each selector opens a list screen with its options in a bundle, tagged
     * by a "lable" number, under a request code that onActivityResult handles.
     */
    private void initViews() {

        customer_account.setOnClickListener(v -> {
            Intent intent = new Intent(this, DialogActivity.class);

            Bundle bundle = new Bundle();
            bundle.putInt("lable", 15);
            bundle.putSerializable("accountList", (Serializable) shangMenBeanInit.userList);

            intent.putExtra("bundle", bundle);
            startActivityForResult(intent, 121);
        });

        setTitle("添加上门记录");
        submit.setVisibility(View.VISIBLE);

        submit.setText(getResources().getString(R.string.submit));
        submit.setTextSize(13);
        submit.setTextColor(getResources().getColor(R.color.white));

        // The title bar button submits with status 1, the same as submit_new.
        submit.setOnClickListener(v -> onSubmitCLick(false));

        // Each picker opens at the value currently shown in its row.
        visitDateLyout.setOnClickListener(v -> customDatePicker1.show(visitDateTv.getText().toString()));
        visitStartLayout.setOnClickListener(v -> customDatePickerStart.show(visitStartTv.getText().toString()));
        visitEndLayout.setOnClickListener(v -> customDatePickerEnd.show(visitEndTv.getText().toString()));

        serverTypeLayout.setOnClickListener(v -> {
            Intent intent = new Intent(this, DialogActivity.class);

            Bundle bundle = new Bundle();
            bundle.putInt("lable", 10);
            bundle.putSerializable("serviceTypeList", (Serializable) serviceTypeList);

            intent.putExtra("bundle", bundle);
            startActivityForResult(intent, SERVICE_TYPE_REQUEST_CODE);
        });


        serviceContentLayout.setOnClickListener(v -> {
            Intent intent = new Intent(this, DialogActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("lable", 11);
            bundle.putSerializable("serviceContentList", (Serializable) serviceContentList);
            intent.putExtra("bundle", bundle);
            startActivityForResult(intent, SERVICE_CONTENT_REQUEST_CODE);
        });


        assitLayout.setOnClickListener(v -> {
            Intent intent = new Intent(this, PeiFangRenListActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("lable", 12);
            bundle.putSerializable("assitList", (Serializable) assitList);
            intent.putExtra("bundle", bundle);

            startActivityForResult(intent, ASSIT_REQUEST_CODE);
        });


        // GenFangRenListActivity receives the follow list with its selected flags and returns a
        // whole list, which replaces the local one in onActivityResult.
        follow.setOnClickListener(v -> {
            Intent intent = new Intent(ShangMenLogActivity.this, GenFangRenListActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("lable", 12);
            bundle.putSerializable("assitList", (Serializable) followList);
            intent.putExtra("bundle", bundle);

            startActivityForResult(intent, FOLLOW_REQUEST_CODE);

        });


        evaluateLayout.setOnClickListener(v -> {
            Intent intent = new Intent(this, DialogActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("lable", 13);
            bundle.putSerializable("scoresList", (Serializable) scoresList);
            intent.putExtra("bundle", bundle);
            startActivityForResult(intent, CUSTOMER_EVALUATE_REQUEST_CODE);
        });
        back.setVisibility(View.VISIBLE);
        // The title bar back icon and the hardware back key both go through showDialog.
        back.setOnClickListener(v -> showDialog());

        visitLayout.setOnClickListener(v -> {
            Intent intent1 = new Intent(ShangMenLogActivity.this, ChooseContactActivity.class);
            intent1.putExtra("cid", cimid);
            if (selectedContactList != null) {
                intent1.putExtra("alreadySelect", selectedContactList);
            }
            startActivityForResult(intent1, CHOOSE_LINKER_REQUEST_CODE);
        });
    }

    private void handleSubmitResponse(String response) {
        if (isDestroyed() || isFinishing()) {
            return;
        }
        cacelWaitingDialog();
        try {
            JSONObject jsonObject = new JSONObject(response);
            int result = jsonObject.getInt("result");
            if (result == 0) {
                CustomToast.showToast(this, R.drawable.baigou, "提交成功");
                setResult(1002);
                finish();
            } else {
                CustomToast.showToast(this, R.drawable.baicha, "提交失败");
            }
        } catch (JSONException e) {
            LogUtil.i(TAG, e.getMessage());
        }
    }

    private void handleSubmitError(VolleyError volleyError) {
        if (isDestroyed() || isFinishing()) {
            return;
        }

        showToast(R.string.netbroken);
    }

    private Bitmap handleUploadResult(int maxCount, MultipartEntity multiPartEntity,
                                      MultipartRequest stringRequest, boolean success, String url) {
        Log.e("upload", "---------onCompleted: " + success + "  " + url);
        if (isDestroyed() || isFinishing()) {
            return null;
        }

        showLoadingDialog((uploadIndex + 1) + " / " + maxCount);
        if (success) {
            uploadResult.set(uploadIndex, url);
            uploadIndex++;

            if (uploadIndex < bitmaps.length) {
                Bitmap bitmap = bitmaps[uploadIndex];
                if (bitmap != null) {
                    return bitmap;
                }
            }

            for (String uploadUrl : uploadResult) {
                if (uploadUrl == null || uploadUrl.length() <= 0) {
                    continue;
                }

                multiPartEntity.addStringPart("service_imgs[]", uploadUrl);
            }

            stringRequest.setShouldCache(false);
            requestQueue.add(stringRequest);
        } else {
            uploadIndex = 0;
            showToast(url);
            cacelWaitingDialog();
        }
        return null;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Applies each child screen's result to the form state. Most cases check the result code; the
     * account case (121) only checks that data is present.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 121:
                if (data != null) {
                    // If the returned id is not a number, chooseUser and the shown name change but
                    // score_uid keeps its previous value.
                    shangMenBean.chooseUser = data.getStringExtra("id");

                    customer_account.setText(data.getStringExtra("name"));
                    try {
                        shangMenBean.score_uid = Long.parseLong(shangMenBean.chooseUser);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case SERVICE_TYPE_REQUEST_CODE:
                if (resultCode == SERVICE_TYPE_RESULT_CODE) {
                    // data is read without a null check, so this case depends on the child screen
                    // returning an Intent with the matching result code.
                    serviceTypeId = data.getStringExtra("servicetypeid");
                    serviceTypeName = data.getStringExtra("servicetypename");

                    serverTypeTv.setText(serviceTypeName);
                }
                break;
            case SERVICE_CONTENT_REQUEST_CODE:
                if (resultCode == SERVICE_CONTENT_RESULT_CODE) {
                    serviceContentId = data.getStringExtra("servicecontentid");
                    serviceContentName = data.getStringExtra("servicecontentname");

                    serviceContentTv.setText(serviceContentName);
                }
                break;
            case ASSIT_REQUEST_CODE:
                if (resultCode == ASSIT_RESULT_CODE) {
                    assitName = data.getStringExtra("assitname");
                    assitEmail = data.getStringExtra("assitemail");

                    assitTv.setText(assitName);
                }
                break;
            case CUSTOMER_EVALUATE_REQUEST_CODE:
                if (resultCode == SCORE_RESULT_CODE) {
                    scoresName = data.getStringExtra("scorename");
                    scoresId = data.getStringExtra("scoreid");

                    evaluateTv.setText(scoresName + "分");
                }
                break;
            case FOLLOW_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    Serializable mList = data.getSerializableExtra("result");
                    if (mList instanceof List) {
                        // The returned list arrives as deserialized objects, not the ones passed
                        // out, so it replaces the local list. The shown names are then rebuilt
                        // from the selected flags.
                        followList.clear();
                        followList.addAll((List) mList);

                        String fname = "";
                        for (Assit assit : followList) {
                            if (assit.selected) {
                                fname += (assit.getName() + " ");
                            }
                        }
                        follow_tv.setText(fname);
                    }
                }
                break;
            case CHOOSE_LINKER_REQUEST_CODE:
                if (resultCode == RESULT_OK && data != null) {
                    addCount = data.getIntExtra("addCount", 0);
                    // The old selection is cleared and replaced by the returned one, and the
                    // contact ids sent on submit are rebuilt from it. Names are joined with line
                    // breaks and no trailing break, so contacts A and B show on two lines. An
                    // empty choice restores the placeholder text.
                    selectedContactList.clear();
                    shangMenBean.contactLists.clear();

                    selectedContactList = (ArrayList<Contact>) data.getSerializableExtra("selectedContact");
                    StringBuffer selectedContactName = new StringBuffer();
                    for (int i = 0; i < selectedContactList.size(); i++) {
                        String contactname = selectedContactList.get(i).getContactname();
                        if (i == (selectedContactList.size() - 1)) {
                            selectedContactName = selectedContactName.append(contactname);
                        } else {
                            selectedContactName = selectedContactName.append((contactname + "\n"));
                        }
                        shangMenBean.contactLists.add(selectedContactList.get(i).getId());
                    }

                    if (TextUtils.isEmpty(selectedContactName)) {
                        visitTv.setText("请选择(必填)");
                    } else {
                        visitTv.setText("");
                        visitTv.setText(selectedContactName);
                    }


                }
                break;
            case CHOOSE_PIC_CODE:
                if (RESULT_OK == resultCode) {
                    Object object = data.getSerializableExtra("pickResult");

                    if (object instanceof List) {
                        showLoadingDialog();
                        // The 200 ms delay lets the loading dialog appear before decoding, which
                        // runs on the main thread. Pictures are subsampled to about the screen
                        // width, rotated by the angle readPictureDegree returns and scaled down
                        // before they are kept. Pictures beyond the free slots are dropped by
                        // setPhoto.
                        photoRootAdd.postDelayed(
                                () -> {
                                    try {
                                        List<TImage> images = (List<TImage>) object;
                                        for (int i = 0; i < images.size(); i++) {
                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            options.inJustDecodeBounds = true;
                                            BitmapFactory.decodeFile(images.get(i).getOriginalPath(), options);
                                            options.inJustDecodeBounds = false;
                                            // Subsampling uses the width ratio. A 4000 px wide
                                            // photo on a 1080 px screen gives 3, which the decoder
                                            // rounds down to the power of two 2, so the picture
                                            // decodes at 2000 px wide.
                                            options.inSampleSize = Math.max(1, options.outWidth / getResources().getDisplayMetrics().widthPixels);

                                            Bitmap bitmap = BitmapFactory.decodeFile(images.get(i).getOriginalPath(), options);
                                            bitmap = UtilPicture.rotateBitmap(bitmap, UtilPicture.readPictureDegree(images.get(i).getOriginalPath()));

                                            setPhoto(UtilPicture.comp(bitmap));
                                        }
                                    } catch (Exception | OutOfMemoryError e) {
                                        e.printStackTrace();
                                        showToast("操作失败，请稍后再试");
                                    }

                                    cacelWaitingDialog();
                                },
                                200
                        );
                    } else {
                        showToast("操作失败，请稍后再试");
                    }
                }
                break;
            case CHOOSE_CMARE_CODE:
                if (RESULT_OK == resultCode) {
                    // The camera shot is read from a fixed file in the external cache, inserted
                    // into the media store and read back as a bitmap through the returned URI. It
                    // is then kept in the bitmap field and compressed into a free slot.
                    choseimdialog.dimiss();

                    File photos = new File(getExternalCacheDir() + "/" + Constants.SAVED_IMAGE_DIR_PATH);
                    try {
                        String url = MediaStore.Images.Media.insertImage(this.getContentResolver(),
                                photos.getAbsolutePath(), null, null);
                        Uri uri = Uri.parse(url);
                        bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);

                        setPhoto(UtilPicture.comp(bitmap));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;
            default:
        }
    }

    /**
     * 获取联系人
     */
    private void getContacts(String cid) {
        // Loads the contacts for cid into contactsList: main contacts first, flagged as such, then
        // the others. A key whose value is JSON null is skipped by comparing its text with "null".
        // Each saved contact id of the record is then matched to its contact, which is appended to
        // selectedContactList, with names written one per line into visitTv. selectedContactList
        // is appended to here, not cleared.
        if (selectedContactList == null) {
            selectedContactList = new ArrayList<>();
        }

        if (contactsList == null) {
            contactsList = new ArrayList<>();
        } else {
            contactsList.clear();
        }
        String url = Constants.CONTACT_LIST_URL + "&token=" + sp.getStringValue(Constants.USERTOKEN) + "&cid=" + cid;
        LogUtil.i(TAG, Constants.CONTACT_LIST_URL + "&cid=" + cid);

        MyJsonObjectRequest stringRequest = new MyJsonObjectRequest(url, null, response -> {
            if (isDestroyed() || isFinishing()) {
                return;
            }
            cacelWaitingDialog();
            LogUtil.i(TAG, response.toString());
            try {
                int result = response.getInt("result");
                boolean isFirst = true;
                if (result == 0) {
                    JSONObject data = new JSONObject(response.get("data").toString());
                    if (data.has("master_contact_list") && !(data.get("master_contact_list").toString()).equals("null")) {
                        JSONArray contactObj = data.getJSONArray("master_contact_list");
                        int contactLength = contactObj.length();

                        for (int k = 0; k < contactLength; k++) {
                            JSONObject jsonObjectContact = contactObj.getJSONObject(k);
                            Contact contact = JsonParser.getInstance().convertJsonToObj(jsonObjectContact.toString(), Contact.class);
                            contact.setMaincontact(true);
                            contactsList.add(contact);
                        }
                    }
                    if (data.has("contact_list") && !(data.get("contact_list").toString()).equals("null")) {
                        JSONArray contactObj = data.getJSONArray("contact_list");
                        int contactLength = contactObj.length();
                        for (int k = 0; k < contactLength; k++) {
                            JSONObject jsonObjectContact = contactObj.getJSONObject(k);
                            Contact contact = JsonParser.getInstance().convertJsonToObj(jsonObjectContact.toString(), Contact.class);
                            contactsList.add(contact);
                        }
                    }


                    // Saved ids are walked in their saved order, and every contact with that id is
                    // added; only the first name is written without a line break before it.
                    if (shangMenBeanInit.contact_lists != null && shangMenBeanInit.contact_lists.size() > 0) {
                        visitTv.setText("");
                        for (String cpid : shangMenBeanInit.contact_lists) {
                            for (Contact contact : contactsList) {
                                if (contact.getId().equals(cpid)) {
                                    selectedContactList.add(contact);
                                    if (!isFirst) {
                                        visitTv.append("\n");
                                    }
                                    visitTv.append(contact.getContactname());
                                    isFirst = false;
                                }
                            }
                        }
                    }
                } else {
                    showToast(response.getString("message"));
                }
            } catch (Exception e) {
                LogUtil.i(TAG, e.getMessage());
            }
        }, volleyError -> {
            if (isDestroyed() || isFinishing()) {
                return;
            }
            cacelWaitingDialog();
            showToast(R.string.netbroken);
        });
        stringRequest.setShouldCache(false);
        HelperVolley.getInstance().getRequestQueue().add(stringRequest);
    }

    /**
     * Confirms leaving without saving. Confirming finishes the screen; cancelling keeps it open
     * with RESULT_CANCELED set as its result.
     */
    public void showDialog() {
        hideImm(real_root);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage("退出将不保存当前内容，是否确认退出?");
        builder.setPositiveButton("确定", (dialog, which) -> {
            dialog.dismiss();
            finish();
        });
        builder.setNegativeButton("取消", (dialog, which) -> {
            dialog.dismiss();
            setResult(RESULT_CANCELED);
        });
        builder.create().show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key, so the screen closes through the confirmation dialog instead of
        // at once.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showDialog();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }


    /**
     * These are the slider, the last-assessment label and the container of the pay-intention
     * block. findViews binds them, and they are filled only when the load response asks for the
     * block.
     */
    private IntentionSeekBar intentionSeekBar;

    private TextView lastIntentionResult;

    private View paymentIntentionRoot;

}
