/*
 * Loads one existing customer visit from the server and lets the user add and submit an
 * accompanied-visit note for it. onCreate binds the views and wires the submit button, then reads
 * the cid and vid extras and lets initData fetch the visit with one Volley request. That reply
 * fills the labels, the contact list, the photo slots, the platform list and the sign-stage
 * fields. Submitting posts only the token, cid, vid, the fixed save_flag and the friend_edt text
 * as a multipart request. onActivityResult routes picker results by request and result code into
 * the fields and into five photo slots kept in parallel arrays.
 */
package com.obtania.salesmanage.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.obtania.salesmanage.BaseActivity;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.model.Contact;
import com.obtania.salesmanage.ui.view.BottomChoseimdialog;
import com.obtania.salesmanage.ui.view.CustomToast;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.JsonParser;
import com.obtania.salesmanage.utils.LogUtil;
import com.obtania.salesmanage.utils.MultipartEntity;
import com.obtania.salesmanage.utils.MultipartRequest;
import com.obtania.salesmanage.utils.PathUtil;
import com.obtania.salesmanage.utils.SharePreferencesUtil;
import com.obtania.salesmanage.utils.UtilPicture;
import com.obtania.salesmanager.takephoto.model.TImage;

import java.io.File;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: UpdateVisitFriendActivity
 * @Description: 编辑陪访页面
 */
public class UpdateVisitFriendActivity extends BaseActivity {
    private String mobile;
    private String name;
    private String uid;
    private String cid;
    private String ta_cid = "";
    private String rate_name;
    /**
     * Set to the number of server images in updateImageState and decremented once per Glide load
     * started, so it is back to zero when that loop ends.
     */
    private int glideTask;
    /**
     * Shared-preferences helper assigned in initViews; initData reads the token through it and
     * caches the option lists under Constants keys, so initViews must run first.
     */
    SharePreferencesUtil sp;
    private String visitname, doorSaleName;
    private String lianxiren;
    private String contactname;
    private String remark, cpid;
    private String type, callTypeName;
    private String uid_accompany;
    private String visitname_accompany;
    private String single_rate_code;

    private int mYear;
    private int mMonth;
    private int mDay;
    private EditText remarkEt;
    private TextView consumerEt;
    private TextView addressTv;
    private TextView doorSalesEt; // 上门销售
    private TextView maybeDateTV;
    private TextView maybeBackDateTV;
    private TextView doorTimeTv; // 上门时间
    private TextView visitSalesTv; // 陪访销售
    private TextView visit_sales_accompany_tv;
    private TextView callTypeTv; // 拜访类型
    private TextView cardTv;

    private TextView jobTitle; // 职务
    private TextView contactTv; // 联系人
    private TextView justForClickContact;
    private View contactLayout;
    private EditText contactPhoneEt; // 电话
    private EditText friend_edt;
    private ImageView back;
    private RelativeLayout callTypeLayout;
    private View newContent;
    private View moreInfo;
    private TextView tag;
    private RelativeLayout visit_sales_accompany_layout;
    private RelativeLayout addressLayout;

    private Button submit;
    private TextView platformText;
    /**
     * Competitor platform options, replaced as a whole from "opponent_list" each time the visit
     * data arrives.
     */
    private final List<String> allPlatforms = new ArrayList<>();
    private List<String> selectedMoneyPowers;
    /**
     * Contacts already linked to the visit, built from "visitlist_name" in initData and replaced
     * by the list returned from ChooseContactActivity; getContacts passes it back as the current
     * selection.
     */
    private List<Contact> selectedContact = new ArrayList<>();
    /**
     * Fixed value sent as save_flag, so the server treats the submit as an edit of the
     * accompanied-visit note and not a full visit save.
     */
    private final String save_flag = "edit_joint_work";
    /**
     * Taken from the HelperVolley singleton in initViews, so requests from this screen share one
     * queue with the rest of the app.
     */
    private RequestQueue requestQueue;
    /**
     * Some request and result codes share a value (8001/8001, 6001/6001), so onActivityResult
     * always checks the request code first and only then the result code.
     */
    public static final int ADD_NEW_CONTACTS_REQUESTCODE = 8001;
    public static final int ADD_NEW_CONTACTS_RESULTCODE = 8001;
    private static final int NEW_CHOOSE_CONTACT_REQUEST_CODE = 8939;
    public static final int CHOOSE_WEBSITE_REQUEST_CODE = 2101;

    /**
     * Static, so one list is shared by every instance of this screen; onDestroy clears it.
     */
    private static final List<String> addNewContact = new ArrayList<>();
    public static final int CHOOSE_TIME_REQUEST_CODE = 1000;
    public static final int CHOOSE_TIME_RESULT_CODE = 1001;
    public static final int CHOOSE_SALES_REQUEST_CODE = 2000;
    public static final int CHOOSE_SALES_RESULT_CODE = 2001;
    public static final int CHOOSE_SALES_ACCOMPANY_REQUEST_CODE = 2003;
    public static final int CHOOSE_SALES_ACCOMPANY_RESULT_CODE = 2004;
    public static final int CHOOSE_TYPE_REQUEST_CODE = 3000;
    public static final int CHOOSE_TYPE_RESULT_CODE = 3001;
    public static final int CHOOSE_RATE_REQUEST_CODE = 3003;
    public static final int CHOOSE_RATE_RESULT_CODE = 3004;
    public static final int CHOOSE_CONTACT_REQUEST_CODE = 6001;
    public static final int CHOOSE_CONTACT_RESULT_CODE = 6001;
    public static final int CHOOSE_CONTACT_ADD_RESULT_CODE = 7001;
    public final static int CHOOSE_ADDRE_REQUEST_CODE = 9101;
    public final static int CHOOSE_ADRE_RESULT_CODE = 9102;

    private static final int CHOOSE_MONEY_POWER_REQUEST_CODE = 5003;
    private static final int CHOOSE_MONEY_POWER_RESULT_CODE = 5004;

    private RelativeLayout power_money_rl;
    private RelativeLayout single_rate_rl;
    private RelativeLayout single_time_rl;
    private RelativeLayout single_plan_rl;

    private ImageView photo0, photo1, photo2, photo3, photo4;
    private View photoClose0, photoClose1, photoClose2, photoClose3, photoClose4;
    private View photoRootAdd, photoRoot0, photoRoot1, photoRoot2, photoRoot3, photoRoot4;

    private ScrollView scrollView;
    private TextView edit_logistics_tv;

    /**
     * True only when the last chosen rate code equals "10"; it decides whether the sign-time and
     * sign-plan rows are shown.
     */
    private boolean isNoChance;

    private TextView power_money_tv;
    private TextView single_rate_tv;
    private TextView single_time_tv;
    private EditText single_plan_edt;
    /**
     * Money-power options parsed from the load reply; entries are appended, so each successful
     * load adds to whatever the list already holds.
     */
    private List<String> money_power_list = new ArrayList<>();
    /**
     * Rate options keyed by the JSON keys of "play_rate_list", with each value stored as a string.
     */
    private Map<String, String> play_rate_list = new HashMap<>();


    /**
     * Set only in updateMoreInfo, when signType is 2 and at least one website came back.
     */
    private boolean hasChengDan = false;

    private TextView chengDanText;
    private View chengDan;

    private boolean hasClickMaybe = false;
    private boolean maybe = false;


    private String maybeDate;
    private String maybeLevel;
    private String maybeMoney;

    private String solution;

    private String maybeBackDate;

    private String maybeWebsite;
    private String visitRateList;
    private String positionList;
    private String visitAddr;
    private String visitLat, visitLng;
    private String visitSalesList; // 访销列表
    private String visitSalesCompanyList;//字符串
    private String visittime;
    private String vid;
    /**
     * JSON text of "ta_list", starting as an empty array; updateMoreInfo parses it again to read
     * the single entry.
     */
    private String webSiteList = "[]";

    public static final int CHOOSE_CMARE_CODE = 5002;
    public static final int CHOOSE_PIC_CODE = 5001;

    BottomChoseimdialog choseimdialog;
    private int uploadIndex = 0;

    /**
     * Server-relative paths of images already stored for the visit. Its size is the index of the
     * first slot setPhoto may fill, so local photos always come after the server ones.
     */
    private final List<String> uploadResult = new ArrayList<>();

    /**
     * Scratch bitmap shared by the camera and gallery decode paths; each path overwrites it before
     * use.
     */
    private Bitmap bitmap = null;

    /**
     * Locally added photos by slot, null meaning a free slot. Slots that show server images stay
     * null here.
     */
    private final Bitmap[] bitmaps = new Bitmap[5];
    private final ImageView[] photoViews = new ImageView[5];
    private final View[] photoRoots = new View[5];

    private String callTypeList;

    /**
     * Tag on the load request so onDestroy can cancel it by name.
     */
    private static final String JSONOBJECT_REQUEST_LIST = "LIST";

    private JsonObjectRequest getDialogListRequest;

    /**
     * Sign stage from the server reply: 0, 1 or 2. updateMoreInfo maps any other value back to 0.
     */
    private int signType = 0;


    /**
     * Number of entries in "ta_list"; 0 hides the website row, 1 fills it automatically, more than
     * 1 leaves it open for choosing.
     */
    private int websiteSize = 0;

    private static final int CHOOSE_PLATFORM = 5501;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_visit_friend);
        // Views, the preferences helper and the request queue must exist before initData runs,
        // because its callback writes into them.
        findViews();
        initViews();
        Intent intent = getIntent();
        // cid and vid are read before initData because its URL embeds both; the submit handler
        // also reads them later at click time.
        cid = intent.getStringExtra("cid");
        vid = intent.getStringExtra("vid");
        initData();
    }

    private void findViews() {
        platformText = findViewById(R.id.platform_content);
        this.submit = findViewById(R.id.RButton);
        this.callTypeTv = findViewById(R.id.call_type_tv);
        this.callTypeLayout = findViewById(R.id.call_type_layout);
        this.back = findViewById(R.id.fahui);
        this.remarkEt = findViewById(R.id.mark_tv);
        this.contactTv = findViewById(R.id.contact_tv);
        this.justForClickContact = findViewById(R.id.just_for_click_contact);
        this.jobTitle = findViewById(R.id.job_title);
        this.contactLayout = findViewById(R.id.contact_layout);
        this.contactPhoneEt = findViewById(R.id.contact_phone_tv);
        this.friend_edt = findViewById(R.id.friend_edt);
        this.addressLayout = findViewById(R.id.address_layout);
        this.addressTv = findViewById(R.id.address_tv);
        this.consumerEt = findViewById(R.id.consumer_et);
        this.doorSalesEt = findViewById(R.id.door_sales_et);
        this.doorTimeTv = findViewById(R.id.door_time_tv);
        this.visitSalesTv = findViewById(R.id.visit_sales_tv);
        this.cardTv = findViewById(R.id.card_tv);
        this.edit_logistics_tv = findViewById(R.id.edit_logistics_tv);
        this.newContent = findViewById(R.id.new_content);
        this.maybeDateTV = findViewById(R.id.maybe_date);
        this.maybeBackDateTV = findViewById(R.id.maybe_back_date);
        moreInfo = findViewById(R.id.more_info);
        tag = findViewById(R.id.tag);
        chengDan = findViewById(R.id.maybe_website_root);
        chengDanText = findViewById(R.id.maybe_website);
        visit_sales_accompany_layout = findViewById(R.id.visit_sales_accompany_layout);
        visit_sales_accompany_tv = findViewById(R.id.visit_sales_accompany_tv);
        power_money_rl = findViewById(R.id.power_money_rl);
        single_rate_rl = findViewById(R.id.single_rate_rl);
        single_time_rl = findViewById(R.id.single_time_rl);
        single_plan_rl = findViewById(R.id.single_plan_rl);

        power_money_tv = findViewById(R.id.power_money_tv);
        single_rate_tv = findViewById(R.id.single_rate_tv);
        single_time_tv = findViewById(R.id.single_time_tv);
        single_plan_edt = findViewById(R.id.single_plan_edt);

        initPhotoAdd();

    }

    private void initViews() {
        scrollView = findViewById(R.id.add_srollview);
        sp = SharePreferencesUtil.getInstance();
        requestQueue = HelperVolley.getInstance().getRequestQueue();
        choseimdialog = new BottomChoseimdialog(this);

        submit.setVisibility(View.VISIBLE);
        submit.setText(getResources().getString(R.string.submit));
        submit.setTextSize(13);
        submit.setTextColor(getResources().getColor(R.color.white));
        this.setTitle("编辑陪访");
        back.setVisibility(View.VISIBLE);
        // Back leaves without setting a result, so the caller sees no change.
        back.setOnClickListener(v -> finish());

        // Html.fromHtml colors the hint grey and the required marker orange in one TextView.
        cardTv.setText(Html.fromHtml("<font color='#b1b1b1'>上传拜访客户的纸质名片、客户公司前台照片等带有客户公司名称的图片，不要上传无法确认是否是此公司的图片</font>" + "<font color='#f17c26'>(必填)</font>"));

        friend_edt.setHint(Html.fromHtml("请输入陪访详情" + "<font color='#f17c26'>(必填)</font>"));
        submit.setOnClickListener(v -> {
            String content = friend_edt.getText().toString();

            // The note text is the only field checked here; an empty note shows a toast and sends
            // nothing.
            if (TextUtils.isEmpty(content)) {
                showToast("请填写陪访详情");
                return;
            }

            showLoadingDialog("提交中");

            // The response arrives as a raw string and is parsed here; the error lambda below
            // handles network failures and server error statuses.
            MultipartRequest submitVisitRequest = new MultipartRequest(Constants.SAVA_VISIT_URL, response -> {

                // The reply can arrive after the user has left, so the dialog and toasts are
                // touched only while the activity is still alive.
                if (!isDestroyed() && !isFinishing()) {
                    cacelWaitingDialog();
                    JSONObject json;
                    try {
                        json = new JSONObject(response);
                        // A reply without "result" just closes the loading dialog and leaves the
                        // screen open with no message.
                        if (json.has("result")) {
                            int result = json.getInt("result");
                            if (result == 0) {
                                CustomToast.showToast(UpdateVisitFriendActivity.this, R.drawable.baigou, "提交成功");
                                // Result code 1002 tells the calling screen that the visit changed
                                // so it can refresh.
                                setResult(1002);
                                finish();
                            } else {
                                // Any non-zero result shows the server's "message" with the error
                                // icon and keeps the screen open for another try.
                                CustomToast.showToast(UpdateVisitFriendActivity.this, R.drawable.baicha, json.getString("message"));
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        showToast("操作失败，请稍后再试");
                    }
                }

            }, error -> {
                if (!isDestroyed() && !isFinishing()) {
                    cacelWaitingDialog();
                    showToast(R.string.netbroken);
                }
            });
            // A 30-second timeout with zero retries means Volley never resends the post on its
            // own, so one tap creates at most one submit.
            submitVisitRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0f));
            MultipartEntity multipartEntity = submitVisitRequest.getMultiPartEntity();
            // The token is read from preferences at click time, so the value current at submit is
            // sent.
            multipartEntity.addStringPart("token", SharePreferencesUtil.getInstance().getStringValue(Constants.USERTOKEN));
            multipartEntity.addStringPart("cid", cid);
            multipartEntity.addStringPart("vid", vid);
            multipartEntity.addStringPart("save_flag", save_flag);
            multipartEntity.addStringPart("joint_work_remark", content);

            // Caching is off so a repeated submit always reaches the server.
            submitVisitRequest.setShouldCache(false);
            requestQueue.add(submitVisitRequest);
        });
    }

    private void initData() {
        // Every query value is appended as it stands, in the order cid, vid, token.
        String url = Constants.ADD_VISIT_URL + "&cid=" + cid + "&vid=" + vid + "&token=" + sp.getStringValue(Constants.USERTOKEN);

        // All parsing happens in the response lambda on the main thread. The first exception
        // anywhere in it stops the remaining fields and shows the generic failure toast.
        getDialogListRequest = new MyJsonObjectRequest(url, null, response -> {
            LogUtil.i(TAG, response.toString());
            try {
                // optInt gives 0 when "result" is missing, so a reply without that key takes the
                // success path.
                if (response.optInt("result") == 0) {
                    // optString returns the text of "data" whether it came as a nested object or
                    // as a JSON string, and it is parsed again here into an object.
                    JSONObject objectData = new JSONObject(response.optString("data"));
                    if (objectData.has("customer") && objectData.optString("customer") != null) {
                        // Each customer field is applied only when its key is present; an empty
                        // name or address shows a placeholder instead.
                        JSONObject optCustom = objectData.optJSONObject("customer");
                        if (optCustom.has("name")) {
                            String name = optCustom.optString("name");
                            consumerEt.setText(TextUtils.isEmpty(name) ? "未找到客户" : name);
                        }
                        if (optCustom.has("addr")) {
                            visitAddr = optCustom.optString("addr");
                            addressTv.setText(TextUtils.isEmpty(visitAddr) ? "未找到公司地址" : visitAddr);
                        }
                        if (optCustom.has("lat")) {
                            // The coordinates are only stored; an address picked later through
                            // CHOOSE_ADDRE_REQUEST_CODE overwrites them.
                            visitLat = optCustom.optString("lat");
                        }
                        if (optCustom.has("lng")) {
                            visitLng = optCustom.optString("lng");
                        }
                    }

                    if (objectData.has("assist_list") && objectData.optString("assist_list") != null) {
                        // These option lists are kept as raw JSON text and also written to
                        // preferences under Constants keys so they can be read back by key
                        // elsewhere.
                        visitSalesList = objectData.optString("assist_list");
                        sp.savaKeyValue(Constants.ASSIST_LIST, visitSalesList);
                    }
                    if (objectData.has("type_list") && objectData.optString("type_list") != null) {
                        callTypeList = objectData.optString("type_list");
                        sp.savaKeyValue(Constants.TYPE_LIST, callTypeList);
                    }
                    if (objectData.has("jobtitle_list") && objectData.optString("jobtitle_list") != null) {
                        positionList = objectData.optString("jobtitle_list");
                        sp.savaKeyValue(Constants.JOBTITLE_LIST, positionList);
                    }
                    if (objectData.has("student_list") && objectData.optString("student_list") != null){
                        visitSalesCompanyList = objectData.optString("student_list");
                        sp.savaKeyValue(Constants.ACCOMPANY_LIST,visitSalesCompanyList);
                    }
                    if (objectData.has("money_power_list") && objectData.optString("money_power_list") != null) {
                        // optJSONArray returns null when the value is not an array, and the loop
                        // condition stops at once in that case.
                        JSONArray jsonArray = objectData.optJSONArray("money_power_list");
                        for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                            money_power_list.add(jsonArray.optString(i));
                        }
                    }
                    // Every key of "play_rate_list" is copied with its value as a string, so a
                    // later key never removes an earlier one.
                    if (objectData.has("play_rate_list") && objectData.optJSONObject("play_rate_list") != null) {
                        JSONObject jsonObject = objectData.optJSONObject("play_rate_list");
                        Iterator<String> iterator = jsonObject.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            String value = jsonObject.optString(key);
                            play_rate_list.put(key, value);
                        }
                    }
                    // This inner try keeps a bad website, sign-type or platform value from
                    // stopping the visit_data parsing below.
                    try {
                        // "ta_list" has to be read before "sign_type" because updateMoreInfo uses
                        // websiteSize and webSiteList; the code's order of has() checks guarantees
                        // that.
                        if (objectData.has("ta_list")) {
                            JSONArray array = objectData.optJSONArray("ta_list");
                            if (array != null) {
                                // A non-array "ta_list" sets the count to 0 but leaves webSiteList
                                // at its previous text.
                                websiteSize = array.length();
                                webSiteList = array.toString();
                            } else {
                                websiteSize = 0;
                            }
                        }
                        if (objectData.has("sign_type")) {
                            signType = objectData.optInt("sign_type", 0);
                            updateMoreInfo();
                        }

                        if (objectData.has("opponent_list")) {
                            JSONArray jsonArray = objectData.optJSONArray("opponent_list");
                            // The list is cleared first, so a repeated load replaces the platforms
                            // and does not duplicate them.
                            allPlatforms.clear();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                allPlatforms.add(jsonArray.optString(i));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    JSONObject visitData = objectData.optJSONObject("visit_data");
                    // Without "visit_data" the read-only labels keep their layout defaults and no
                    // contacts or images are loaded.
                    if (visitData != null) {
                        String uid_name = visitData.optString("uid_name");
                        // Each label falls back to its own placeholder when the server value is
                        // empty.
                        doorSalesEt.setText(TextUtils.isEmpty(uid_name) ? "未找到上门销售" : uid_name);
                        String visittime = visitData.optString("visittime");
                        doorTimeTv.setText(TextUtils.isEmpty(visittime) ? "未找到上门时间" : visittime);
                        String typeName = visitData.optString("assist_uid_name");
                        visitSalesTv.setText(TextUtils.isEmpty(typeName) ? "未找到陪访销售" : typeName);

                        String studentName = visitData.optString("student_uid_name");
                        visit_sales_accompany_tv.setText(TextUtils.isEmpty(studentName)?"未找到学员陪访":studentName);

                        String type_name = visitData.optString("type_name");
                        callTypeTv.setText(TextUtils.isEmpty(type_name) ? "未找到拜访类型" : type_name);
                        JSONArray visitlistname = visitData.optJSONArray("visitlist_name");

                        // Each entry becomes a Contact with only id and name set. It is added to
                        // selectedContact and its name is appended to contactTv, one per line with
                        // no trailing newline; for names A and B the text is "A\nB".
                        for (int i = 0; visitlistname != null && i < visitlistname.length(); i++) {
                            String perId = visitlistname.optJSONObject(i).optString("per_id");
                            String name = visitlistname.optJSONObject(i).optString("name");
                            Contact contact = new Contact();
                            contact.setId(perId);
                            contact.setContactname(name);
                            selectedContact.add(contact);
                            // 选中的联系人显示
                            contactTv.append(name);
                            if (i < visitlistname.length() - 1) {
                                contactTv.append("\n");
                            }
                        }

                        JSONObject visit_img = visitData.optJSONObject("visit_img");

                        JSONArray visit_img_list = visit_img == null ? null : visit_img.optJSONArray("visit_img_list");

                        List<String> uploadResults = new ArrayList<>();

                        // Empty "img" values are skipped, so a list of three entries with one
                        // blank gives two slots.
                        for (int i = 0; visit_img_list != null && i < visit_img_list.length(); i++) {
                            String img = visit_img_list.optJSONObject(i).optString("img");
                            if (!TextUtils.isEmpty(img)) {
                                uploadResults.add(img);
                            }
                        }

                        // Slots are touched only when there is at least one image; with none, all
                        // five stay hidden and the add slot stays available.
                        if (!uploadResults.isEmpty()) {
                            updateImageState(uploadResults);
                        }


                        String remark = visitData.optString("remark");
                        remarkEt.setText(TextUtils.isEmpty(remark) ? "未找到备注" : remark);
                        // optJSONArray returns null when "opponent_json" is absent; the loop below
                        // reads its length directly.
                        JSONArray opponent_json = visitData.optJSONArray("opponent_json");

                        for (int i = 0; i < opponent_json.length(); i++) {
                            String data = opponent_json.get(i).toString();
                            // The leading "其他 - " marker is stripped so only the custom platform
                            // text shows; "其他 - X" is displayed as "X", any other entry as is.
                            if (data.startsWith("其他 - ")) {
                                platformText.append(data.replace("其他 - ", ""));
                            } else {
                                platformText.append(data);
                            }
                            if (i < opponent_json.length() - 1) {
                                platformText.append("\n");
                            }
                        }

                        String money_power = visitData.optString("money_power");
                        power_money_tv.setText(TextUtils.isEmpty(money_power) ? "未找到钱权档" : money_power);

                        String play_rate_name = visitData.optString("play_rate_name");
                        single_rate_tv.setText(TextUtils.isEmpty(play_rate_name) ? "未找到预计签约概率" : play_rate_name);

                        String play_time = visitData.optString("play_time");
                        single_time_tv.setText(TextUtils.isEmpty(play_time) ? "未找到预计签约时间" : play_time);

                        String plan_money = visitData.optString("plan_money");
                        // The plan text goes into an editable field, so a placeholder set here
                        // stays in it as real text.
                        single_plan_edt.setText(TextUtils.isEmpty(plan_money) ? "未找到预计签约方案" : plan_money);


                    }

                } else {
                    // A non-zero result shows the server's "message" and leaves every field as it
                    // was.
                    showToast(response.optString("message"));
                }
            } catch (Exception e) {
                LogUtil.i(TAG, e.getMessage());
                showToast("操作失败，请稍后再试");
            }
        }, error -> {
            // Network or server errors only show a toast; this callback is skipped once onDestroy
            // has cancelled the request.
            showToast(getResources().getString(R.string.netbroken));
        });
        getDialogListRequest.setTag(JSONOBJECT_REQUEST_LIST);
        // Caching is off so each visit to the screen fetches fresh data.
        getDialogListRequest.setShouldCache(false);
        requestQueue.add(getDialogListRequest);
    }

    /**
     * Opens the multi-select contact picker for this customer with the current selection marked;
     * its list returns under NEW_CHOOSE_CONTACT_REQUEST_CODE with RESULT_OK.
     */
    private void getContacts() {
        Intent intent = new Intent(this, ChooseContactActivity.class);
        intent.putExtra("cid", cid);
        if (selectedContact != null) {
            intent.putExtra("alreadySelect", (Serializable) selectedContact);
        }
        startActivityForResult(intent, NEW_CHOOSE_CONTACT_REQUEST_CODE);
    }

    /**
     * 联系人请求成功
     *
     * @param response
     */
    private void handleContactsResponse(JSONObject response) {
        // Closes the loading dialog before parsing, so it is gone whatever the outcome.
        cacelWaitingDialog();
        LogUtil.i(TAG, response.toString());
        try {
            int result = response.getInt("result");
            if (result == 0) {
                JSONObject data = new JSONObject(response.get("data").toString());
                List<Contact> contactList = new ArrayList<Contact>();
                // A value whose text is "null" is treated as absent, so a JSON null list is
                // skipped and does not throw.
                if (data.has("master_contact_list")
                        && !data.get("master_contact_list").toString().equals("null")) {
                    JSONArray jsmainContact = data.getJSONArray("master_contact_list");
                    for (int n = 0, m = jsmainContact.length(); n < m; n++) {
                        JSONObject jsob = jsmainContact.getJSONObject(n);
                        Contact c = JsonParser.getInstance().convertJsonToObj(jsob.toString(),
                                Contact.class);
                        // Main contacts are flagged and placed first, then the regular contacts
                        // follow in server order.
                        c.setMaincontact(true);
                        contactList.add(c);
                    }
                }

                if (data.has("contact_list")
                        && !data.get("contact_list").toString().equals("null")) {
                    JSONArray jsArray = data.getJSONArray("contact_list");
                    for (int n = 0, m = jsArray.length(); n < m; n++) {
                        JSONObject jsob = jsArray.getJSONObject(n);
                        Contact c = JsonParser.getInstance().convertJsonToObj(jsob.toString(),
                                Contact.class);
                        contactList.add(c);
                    }

                }

                // The combined list goes to DialogActivity with lable 5; the chosen contact
                // returns under CHOOSE_CONTACT_REQUEST_CODE, or CHOOSE_CONTACT_ADD_RESULT_CODE to
                // add a new one.
                Intent cd = new Intent(UpdateVisitFriendActivity.this, DialogActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("lable", 5);
                bundle.putSerializable("list", (Serializable) contactList);
                bundle.putString("cid", cid);
                cd.putExtra("bundle", bundle);
                startActivityForResult(cd, CHOOSE_CONTACT_REQUEST_CODE);

            } else {
                showToast(response.getString("message"));
            }

        } catch (JSONException e) {
            // A malformed reply is only logged; no toast is shown and no picker opens.
            LogUtil.i(TAG, e.getMessage());
        }
    }

    /**
     * 联系人请求失败
     *
     * @param error
     */
    private void handleContactsError(VolleyError error) {
        // Dismisses the loading dialog and shows the generic network message, leaving the contact
        // fields unchanged.
        cacelWaitingDialog();
        showToast(R.string.netbroken);
    }

    // 上传图片服务器返回图片地址，改变上传状态
    private void updateImageState(List<String> imgList) {

        // Null or empty input does nothing. imgList may hold at most five paths, because it
        // indexes the fixed five-slot view arrays.
        if (imgList != null && imgList.size() > 0) {

            for (int i = 0; i < imgList.size(); i++) {
                String img = imgList.get(i);
                // The paths are appended to uploadResult, which moves the first slot setPhoto may
                // fill past these images.
                uploadResult.add(img);
            }

            String domain = "";
            try {
                URL url = new URL(Constants.BASE_URL);
                domain = url.getProtocol() + "://" + url.getHost();
                if (url.getPort() > 0) {
                    domain = domain + ":" + url.getPort();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            glideTask = imgList.size();

            for (int i = 0; i < imgList.size(); i++) {
                // Reads uploadResult from index 0, which lines up with imgList when uploadResult
                // was empty before this call, as on the first load.
                String picUrl = domain + uploadResult.get(i);
                picUrl = Constants.replaceDomain(picUrl);
                final int index = i;
                // The placeholder icon and a spinner are added, then the spinner is hidden right
                // away; Glide's async load later replaces the placeholder with the picture.
                showImageLoading(i, true);
                showImageLoading(index, false);

                Glide.with(this).load(picUrl).into(photoViews[index]);
                // The slot is made visible here, and showImageLoading has already hidden its close
                // button, so server images cannot be removed from this screen.
                photoRoots[index].setVisibility(View.VISIBLE);
                glideTask--;

            }
        }

    }

    /**
     * Loading sets the default icon and adds a new spinner; not loading only hides spinners. The
     * slot root must be a FrameLayout for the cast in the loading branch.
     */
    private void showImageLoading(int index, boolean isLoading) {
        if (isLoading) {
            photoViews[index].setImageResource(R.mipmap.default_icon);
            addProgressView((FrameLayout) photoRoots[index]);
        } else {
            hideProgressView((ViewGroup) photoRoots[index]);
        }
        // Both branches hide the slot's close button, since this method is used only for server
        // images.
        switch (index) {
            case 0:
                photoClose0.setVisibility(View.GONE);
                break;
            case 1:
                photoClose1.setVisibility(View.GONE);
                break;
            case 2:
                photoClose2.setVisibility(View.GONE);
                break;
            case 3:
                photoClose3.setVisibility(View.GONE);
                break;
            case 4:
                photoClose4.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Each call adds another ProgressBar child, 15dp square and centered with small top and right
     * margins, and makes the slot visible.
     */
    private void addProgressView(FrameLayout parent) {
        ProgressBar mpb = new ProgressBar(parent.getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dp2px(15), dp2px(15));
        params.gravity = Gravity.CENTER;
        params.topMargin = dp2px(4);
        params.rightMargin = dp2px(4);
        parent.addView(mpb, params);
        parent.setVisibility(View.VISIBLE);
    }

    /**
     * Spinners are hidden and not removed, so each load cycle leaves one hidden ProgressBar in the
     * slot.
     */
    private void hideProgressView(ViewGroup parent) {
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            if (child instanceof ProgressBar) {
                child.setVisibility(View.GONE);
            }
        }
    }

    // 添加并显示照片
    private void setPhoto(Bitmap currentBitmap) {
        // A null bitmap, for example from a failed decode, is ignored so no empty slot is shown.
        if (currentBitmap == null) {
            return;
        }
        int uploadSize = uploadResult.size(); // 服务器已返回
        // Looks for the first free slot after the server images. With two server images and none
        // local, slot 2 is used; when all slots are full the bitmap is dropped silently.
        for (int i = uploadSize; i < bitmaps.length; i++) {
            if (bitmaps[i] == null) {
                bitmaps[i] = currentBitmap;
                photoViews[i].setImageBitmap(currentBitmap);
                photoRoots[i].setVisibility(View.VISIBLE);
                // Filling slot 4 hides the add button, since no slot is left.
                if (i == bitmaps.length - 1) {
                    photoRootAdd.setVisibility(View.GONE);
                }
                break;
            }
        }
    }

    // 关闭 index 位置的照片，后面的照片依次前移
    private void closePhoto(int index) {
        // Removing a photo always frees a slot, so the add button comes back.
        photoRootAdd.setVisibility(View.VISIBLE);
        // Shifts the later photos one slot left and stops at the first empty one. For
        // [a,b,c,null,null] and index 1 the result is [a,c,null,null,null], with slot 2 hidden.
        for (int i = index; i < 5; i++) {
            int next = i + 1;
            // The last slot has nothing after it, so it is simply cleared and hidden.
            if (next == 5) {
                bitmaps[i] = null;
                photoViews[i].setImageBitmap(null);
                photoRoots[i].setVisibility(View.GONE);
            } else {
                bitmaps[i] = bitmaps[next];
                if (bitmaps[i] == null) {
                    photoViews[i].setImageBitmap(null);
                    photoRoots[i].setVisibility(View.GONE);
                    break;
                }
                photoViews[i].setImageBitmap(bitmaps[i]);
                photoViews[next].setImageBitmap(null);
                photoRoots[i].setVisibility(View.VISIBLE);
                photoRoots[next].setVisibility(View.GONE);
            }
        }
    }

    // 获取剩余的photo的个数
    private int getRemainPhotoCount() {
        // Counts the slots from the first null to the end. [a,b,null,null,null] gives 3, and a
        // full array gives 0.
        for (int i = 0; i < bitmaps.length; i++) {
            if (bitmaps[i] == null) {
                return bitmaps.length - i;
            }
        }
        return 0;
    }


    /**
     * Fills photoViews and photoRoots and wires each close button to its index. findViews calls
     * it, so the arrays are ready before any image arrives.
     */
    private void initPhotoAdd() {

        ViewGroup parent = this.findViewById(R.id.pic_layout);
        photoRoot0 = parent.findViewById(R.id.photo_root_0);
        photo0 = parent.findViewById(R.id.photo_iv_0);
        photoClose0 = parent.findViewById(R.id.photo_iv_close_0);

        photoViews[0] = photo0;
        photoRoots[0] = photoRoot0;
        photoClose0.setOnClickListener(v -> closePhoto(0));

        photoRoot1 = parent.findViewById(R.id.photo_root_1);
        photo1 = parent.findViewById(R.id.photo_iv_1);
        photoClose1 = parent.findViewById(R.id.photo_iv_close_1);

        photoViews[1] = photo1;
        photoRoots[1] = photoRoot1;

        photoClose1.setOnClickListener(v -> closePhoto(1));

        photoRoot2 = parent.findViewById(R.id.photo_root_2);
        photo2 = parent.findViewById(R.id.photo_iv_2);
        photoClose2 = parent.findViewById(R.id.photo_iv_close_2);

        photoViews[2] = photo2;
        photoRoots[2] = photoRoot2;

        photoClose2.setOnClickListener(v -> closePhoto(2));

        photoRoot3 = parent.findViewById(R.id.photo_root_3);
        photo3 = parent.findViewById(R.id.photo_iv_3);
        photoClose3 = parent.findViewById(R.id.photo_iv_close_3);

        photoViews[3] = photo3;
        photoRoots[3] = photoRoot3;

        photoClose3.setOnClickListener(v -> closePhoto(3));

        photoRoot4 = parent.findViewById(R.id.photo_root_4);
        photo4 = parent.findViewById(R.id.photo_iv_4);
        photoClose4 = parent.findViewById(R.id.photo_iv_close_4);

        photoViews[4] = photo4;
        photoRoots[4] = photoRoot4;

        photoClose4.setOnClickListener(v -> closePhoto(4));

        photoRootAdd = parent.findViewById(R.id.photo_add_root);
    }

    /**
     * Multiplies by the screen density and truncates; at density 2.0, 15dp becomes 30px, and at
     * 1.5, 15dp becomes 22px.
     */
    private int dp2px(int dp) {
        float scale = this.getResources().getDisplayMetrics().density;
        return (int) (dp * scale);
    }


    /**
     * react to changes in SignType
     */
    private void updateMoreInfo() {
        // Picks the label above the notes field by sign stage; only stage 2 uses the website row.
        switch (signType) {
            case 0:
                tag.setText("备注");
                break;
            case 1:
                tag.setText("当前进展描述");
                break;
            case 2:
                tag.setText("客户描述");
                // With one website the row is shown but disabled and the arrow is INVISIBLE, so it
                // keeps its space; with more than one the user can tap to choose.
                if (websiteSize > 0) {
                    hasChengDan = true;
                    chengDan.setVisibility(View.VISIBLE);
                    chengDan.setEnabled(websiteSize > 1);
                    findViewById(R.id.arrow_1).setVisibility(websiteSize > 1 ? View.VISIBLE : View.INVISIBLE);

                    try {
                        // With a single website its ta_cid and domain are taken from the stored
                        // JSON so the user does not have to pick.
                        if (1 == websiteSize) {
                            JSONArray array = new JSONArray(webSiteList);
                            JSONObject object = array.optJSONObject(0);
                            ta_cid = object.optString("ta_cid");
                            chengDanText.setText(object.optString("domain"));
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            default:
                // Unknown stages are stored as 0, so later reads of signType only see 0, 1 or 2.
                signType = 0;
                tag.setText("备注");
                break;
        }
    }

    // 调整联系人显示联系人的名字的长度，剩下的用来显示职务名称
    private void adjustContactNameWidth() {
        // Gives the contact name the parent width minus the measured job-title text, so both fit
        // on one row.
        ViewParent parent = contactTv.getParent();
        if (parent instanceof View) {
            try {
                // 根据字体大小，计算出职位占用的长度
                TextPaint textPaint = jobTitle.getPaint();
                float fontWidth = textPaint.measureText(jobTitle.getText().toString());
                int jobTitleWidth = (int) fontWidth;
                int totalWidth = ((View) parent).getWidth(); // 整个父布局长度
                int leftWidth = totalWidth - jobTitleWidth;// 剩余的长度
                // A parent of 600px and a 200px title leave 400px; a 500px title leaves 100px,
                // which is raised to the 150px floor. Before layout the parent width is 0, which
                // also gives 150.
                int maxWidth = leftWidth < 150 ? 150 : leftWidth;// 最小为150个像素
                contactTv.setMaxWidth(maxWidth);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen directly with no result, like the toolbar arrow.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Joins the items with commas and no trailing comma: ["a","b","c"] gives "a,b,c", a single
     * item gives "a", and null or empty gives "".
     */
    private String getSpendInfo(List<String> selectedMoneyPowers) {
        String result = "";
        if (selectedMoneyPowers != null && selectedMoneyPowers.size() > 0) {
            for (int i = 0; i < selectedMoneyPowers.size(); i++) {
                String item = selectedMoneyPowers.get(i);
                if (selectedMoneyPowers.size() == 1) {
                    result = item;
                } else {
                    if (i == selectedMoneyPowers.size() - 1) {
                        result += item;
                    } else {
                        result += item + ",";
                    }
                }

            }
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is logged with its request and result code before dispatch.
        LogUtil.e(TAG, requestCode + " " + resultCode);

        if (CHOOSE_SALES_REQUEST_CODE == requestCode) {
            if (CHOOSE_SALES_RESULT_CODE == resultCode) {
                // The chosen sales name and uid are only stored; no label is updated here.
                visitname = data.getStringExtra("VISTNAME");
                uid = data.getStringExtra("UID");
            }
        }else if (CHOOSE_SALES_ACCOMPANY_REQUEST_CODE == requestCode){
            if (CHOOSE_SALES_ACCOMPANY_RESULT_CODE == resultCode){
                visitname_accompany = data.getStringExtra("VISTNAME");
                uid_accompany = data.getStringExtra("UID");
                visit_sales_accompany_tv.setText(visitname_accompany);
            }
        } else if (CHOOSE_TYPE_REQUEST_CODE == requestCode) {
            if (CHOOSE_TYPE_RESULT_CODE == resultCode) {
                type = data.getStringExtra("TYPE");
                callTypeName = data.getStringExtra("CALLTYPENAME");
                callTypeTv.setText(callTypeName);
            }
        } else if (CHOOSE_CONTACT_REQUEST_CODE == requestCode) {
            if (CHOOSE_CONTACT_RESULT_CODE == resultCode) {
                // The single contact from DialogActivity fills the id fields, name, job title and
                // phone. lianxiren and cpid both get its id.
                Contact c = (Contact) data.getSerializableExtra("CONTACT");
                lianxiren = c.getId();

                // An empty job title clears the label, so the name can take the full row width
                // after adjustContactNameWidth.
                if (c.getJobtitle() != null && !c.getJobtitle().equals("")) {
                    jobTitle.setText(" - " + c.getJobtitle());
                } else {
                    jobTitle.setText("");
                }

                contactTv.setText(c.getContactname());
                adjustContactNameWidth();

                if (!TextUtils.isEmpty(c.getMobile())) {
                    contactPhoneEt.setText(c.getMobile());
                }
                cpid = c.getId();
            }
            // This result code means the user asked to create a contact; AddContactActivity's
            // reply comes back under ADD_NEW_CONTACTS_REQUESTCODE.
            if (resultCode == CHOOSE_CONTACT_ADD_RESULT_CODE) {
                Intent dialogAddIntent = new Intent(this, AddContactActivity.class);
                dialogAddIntent.putExtra("cid", data.getStringExtra("cid"));
                startActivityForResult(dialogAddIntent, ADD_NEW_CONTACTS_REQUESTCODE);
            }
        } else if (CHOOSE_TIME_REQUEST_CODE == requestCode) {
            if (CHOOSE_TIME_RESULT_CODE == resultCode) {
                // Missing extras default to 0 for year, month and day.
                mYear = data.getIntExtra("mYear", 0);
                mMonth = data.getIntExtra("mMonth", 0);
                mDay = data.getIntExtra("mDay", 0);
            }
        } else if (ADD_NEW_CONTACTS_REQUESTCODE == requestCode) {
            if (ADD_NEW_CONTACTS_RESULTCODE == resultCode) {
                // A newly created contact is applied the same way as a picked one.
                Contact c = (Contact) data.getSerializableExtra("CONTACT");
                lianxiren = c.getId();
                if (c.getJobtitle() != null && !c.getJobtitle().equals("")) {
                    jobTitle.setText(" - " + c.getJobtitle());
                } else {
                    jobTitle.setText("");
                }
                contactTv.setText(c.getContactname());

                adjustContactNameWidth();

                cpid = c.getId();
                if (!TextUtils.isEmpty(c.getMobile())) {
                    contactPhoneEt.setText(c.getMobile());
                }
            }
        } else if (requestCode == CHOOSE_ADDRE_REQUEST_CODE) {
            if (CHOOSE_ADRE_RESULT_CODE == resultCode) {
                // The picked address and its coordinates replace the values loaded from the
                // customer record.
                String addre = data.getStringExtra("addre");
                visitLat = data.getStringExtra("lat");
                visitLng = data.getStringExtra("lng");
                addressTv.setText(addre);
            }
        } else if (RESULT_OK == resultCode && CHOOSE_PIC_CODE == requestCode) {
            // Gallery results are a list of TImage. Any other payload shows the failure toast, and
            // this branch returns before super is called.
            Serializable serializable = data.getSerializableExtra("pickResult");
            if (serializable instanceof List) {

                showLoadingDialog();
                // A 200 ms delay lets the loading dialog appear before the decoding runs on the
                // main thread. Images are subsampled to about the screen width, rotated by their
                // stored orientation and added one by one through setPhoto.
                photoRootAdd.postDelayed(() -> {
                    try {
                        List<TImage> images = (List<TImage>) serializable;
                        for (int i = 0; i < images.size(); i++) {
                            BitmapFactory.Options op = new BitmapFactory.Options();
                            op.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(images.get(i).getOriginalPath(), op);
                            op.inJustDecodeBounds = false;
                            // Integer division against the screen width: a 4000px-wide image on a
                            // 1080px screen gives 3, and an 800px image gives 0, raised to 1.
                            op.inSampleSize = Math.max(1, op.outWidth / getResources().getDisplayMetrics().widthPixels);
                            Bitmap bitmap = BitmapFactory.decodeFile(images.get(i).getOriginalPath(), op);
                            int degree = UtilPicture.readPictureDegree(images.get(i).getOriginalPath());
                            bitmap = UtilPicture.rotateBitmap(bitmap, degree);
                            setPhoto(bitmap);
                        }
                    } catch (Exception | OutOfMemoryError e) {
                        e.printStackTrace();
                        showToast("操作失败，请稍后再试");
                    }
                    // The dialog is dismissed after all images are done, whether or not one
                    // failed.
                    cacelWaitingDialog();
                }, 200);

            } else {
                showToast("操作失败，请稍后再试");
            }
            return;
        } else if (RESULT_OK == resultCode && requestCode == CHOOSE_CMARE_CODE) {
            choseimdialog.dimiss();
            // The camera writes its photo to a fixed path under the external cache. The file is
            // inserted into MediaStore to get a content URI, then read back and compressed with
            // UtilPicture.comp.
            File file = new File(getExternalCacheDir() + "/" + Constants.SAVED_IMAGE_DIR_PATH);
            try {
                String filename = MediaStore.Images.Media.insertImage(getContentResolver(), file.getAbsolutePath(), null, null);
                Uri tempUri = Uri.parse(filename);
                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), tempUri);
                setPhoto(UtilPicture.comp(bitmap));
            } catch (Exception e) {
                showToast("操作失败，请稍后再试");
                e.printStackTrace();
            }

        } else if (CHOOSE_WEBSITE_REQUEST_CODE == requestCode && RESULT_OK == resultCode) {
            try {
                // The picked website's ta_cid and domain replace the one filled in automatically
                // by updateMoreInfo.
                ta_cid = data.getStringExtra("ta_cid");
                chengDanText.setText(data.getStringExtra("domain"));

            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (NEW_CHOOSE_CONTACT_REQUEST_CODE == requestCode && RESULT_OK == resultCode && data != null) {
            Serializable serializable = data.getSerializableExtra("selectedContact");
            if (serializable instanceof List) {
                // The returned list replaces the current selection. Each contact is shown as "name
                // mobile" on its own line, and justForClickContact copies the same text.
                selectedContact = (List<Contact>) serializable;
                contactTv.setText("");

                for (int i = 0; i <= selectedContact.size() - 1; i++) {
                    contactTv.append(
                            selectedContact.get(i).getContactname() + " " + selectedContact.get(i).getMobile());
                    if (i <= selectedContact.size() - 2) {
                        contactTv.append("\n");
                    }
                }
                justForClickContact.setText(contactTv.getText());
            } else {
                // A result without a list returns early, and super is not called for it.
                return;
            }
        }
        else if (CHOOSE_RATE_REQUEST_CODE == requestCode && CHOOSE_RATE_RESULT_CODE == resultCode && data != null) {
            single_rate_code = data.getStringExtra("rate_code");
            rate_name = data.getStringExtra("rate_name");
            single_rate_tv.setText(TextUtils.isEmpty(rate_name) ? "" : rate_name);

            // Only the exact code "10" hides the time and plan rows; any other code, including
            // empty, shows them again.
            isNoChance = !TextUtils.isEmpty(single_rate_code) && single_rate_code.equals("10");

            if (isNoChance) {
                single_time_rl.setVisibility(View.GONE);
                single_plan_rl.setVisibility(View.GONE);
            } else {
                single_time_rl.setVisibility(View.VISIBLE);
                single_plan_rl.setVisibility(View.VISIBLE);
            }
        } else if (CHOOSE_MONEY_POWER_REQUEST_CODE == requestCode && RESULT_OK == resultCode && data != null) {
            Serializable serializable = data.getSerializableExtra("selectMoneyPower");
            if (serializable instanceof List) {
                // Each selected money power goes on its own line, replacing the text loaded from
                // the server.
                selectedMoneyPowers = (List<String>) serializable;
                power_money_tv.setText("");
                for (int i = 0; i < selectedMoneyPowers.size(); i++) {
                    String money = selectedMoneyPowers.get(i);
                    power_money_tv.append(money);
                    if (i < selectedMoneyPowers.size() - 1) {
                        power_money_tv.append("\n");
                    }
                }
            }

        }
        
        // Reached by every branch that does not return early, including unmatched codes.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Decodes the picked image, rotates it by its stored orientation, compresses it and adds it to
     * the next free slot. Failures are only logged, and the loading dialog is dismissed either
     * way.
     */
    private void decodeGalleryImage(Uri imageUri) {
        try {
            bitmap = UtilPicture.decodeBitmapFromUri(this, imageUri);
            String imgpath = PathUtil.getRealPathFromUri(this, imageUri);
            int degree = UtilPicture.readPictureDegree(imgpath);
            bitmap = UtilPicture.rotateBitmap(bitmap, degree);
            setPhoto(UtilPicture.compBitmap(bitmap));
        } catch (Exception e) {
            e.printStackTrace();
        }
        cacelWaitingDialog();
    }

    @Override
    protected void onDestroy() {
        // The static list is cleared before the instance goes away, because it is shared across
        // instances.
        addNewContact.clear();
        super.onDestroy();
        if (getDialogListRequest != null) {
            // Cancelling by tag keeps the load callback from running on a destroyed activity.
            requestQueue.cancelAll(JSONOBJECT_REQUEST_LIST);
        }
    }


}
