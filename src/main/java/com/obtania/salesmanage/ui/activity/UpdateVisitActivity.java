/*
 * Lets a user edit an existing customer visit record and save it to the server. onCreate binds the
 * views and wires the click handlers and date pickers. initData then fetches the visit and its
 * option lists by cid and vid, fills the form from the response and disables the fields the server
 * names. Each picker screen reports back through onActivityResult, which updates the matching
 * field. Up to five photos live in parallel slot arrays, with server images first and new picks
 * after them. On submit the new photos are uploaded one at a time, and only then is the multipart
 * save request queued.
 */
package com.obtania.salesmanage.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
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
import com.obtania.salesmanage.ui.view.CustomDatePicker;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity holding the edit-visit form; all form state lives in its fields, and every picker
 * screen answers through onActivityResult, keyed by the request codes below.
 */
public class UpdateVisitActivity extends BaseActivity {

    /**
     * Request code for a time screen; its result branch only stores the year, month and day
     * extras, each defaulting to 0.
     */
    public static final int CHOOSE_TIME_REQUEST_CODE = 1000;

    /**
     * 销售顾问请求code
     */
    public static final  int CHOOSE_SALES_REQUEST_CODE = 2000;
    /**
     * Request code for the accompanying-student picker, paired with the result code
     * CHOOSE_SALES_ACCOMPANY_RESULT_CODE; that result carries VISTNAME and UID, which set
     * uid_accompany and its label.
     */
    public static final  int CHOOSE_SALES_ACCOMPANY_REQUEST_CODE = 2003;


    /**
     * 拜访类型请求code
     */
    public static final int CHOOSE_TYPE_REQUEST_CODE = 3000;

    /**
     * Rate picker request; its result, CHOOSE_RATE_RESULT_CODE, carries rate_code and rate_name,
     * and the code decides isNoChance.
     */
    public static final int CHOOSE_RATE_REQUEST_CODE = 3003;
    /**
     * 联系人请求code
     */
    public static final int CHOOSE_CONTACT_REQUEST_CODE = 6001;
    /**
     * Returned by the contact dialog in place of a chosen contact; the result branch then opens
     * AddContactActivity with the cid the dialog returned. The contact request and chosen-contact
     * result codes share the value 6001.
     */
    public static final int CHOOSE_CONTACT_ADD_RESULT_CODE = 7001;

    /**
     * 上门时间返回code
     */
    public static final int CHOOSE_TIME_RESULT_CODE = 1001;

    /**
     * 销售顾问返回code
     */
    public static final  int CHOOSE_SALES_RESULT_CODE = 2001;
    public static final  int CHOOSE_SALES_ACCOMPANY_RESULT_CODE = 2004;

    /**
     * 拜访类型返回code
     */
    public static final int CHOOSE_TYPE_RESULT_CODE = 3001;
    public static final int CHOOSE_RATE_RESULT_CODE = 3004;
    /**
     * 联系人返回code
     */
    public static final int CHOOSE_CONTACT_RESULT_CODE = 6001;

    /**
     * 选图/拍照请求code
     */
    public static final int CHOOSE_PIC_CODE = 5001;
    /**
     * Camera request; on RESULT_OK the picture is read from the external cache file named by
     * Constants.SAVED_IMAGE_DIR_PATH.
     */
    public static final int CHOOSE_CMARE_CODE = 5002;
    /**
     * Money-power chooser request; its result branch accepts RESULT_OK (-1) together with a
     * non-null Intent.
     */
    private static final int CHOOSE_MONEY_POWER_REQUEST_CODE = 5003;
    private static final int CHOOSE_MONEY_POWER_RESULT_CODE = 5004;
    /**
     * Platform chooser request; the chooser answers with RESULT_OK and a List under
     * selectPlatform.
     */
    private static final int CHOOSE_PLATFORM = 5501;

    /**
     * Volley tag set on the detail request, so that onDestroy can cancel it with cancelAll.
     */
    private static final String JSONOBJECT_REQUEST_LIST = "LIST";

    /**
     * 选择联系人界面的requestcode
     */
    private static final int NEW_CHOOSE_CONTACT_REQUEST_CODE = 8939;

    /**
     * 新增联系人跳转到新增界面的requestcode
     */
    public static final int ADD_NEW_CONTACTS_REQUESTCODE = 8001;

    /**
     * 新增联系人从新增界面返回的resultcode
     */
    public static final int ADD_NEW_CONTACTS_RESULTCODE = 8001;

    /**地址resultcode requestcode*/
    public static final int CHOOSE_ADDRE_REQUEST_CODE=9101;
    /**
     * Result code from NeedpalceActivity carrying addre, lat and lng.
     */
    public static final int CHOOSE_ADRE_RESULT_CODE=9102;

    /**
     * Website chooser request; its result sets ta_cid and the domain shown in the website row.
     */
    public static final int CHOOSE_WEBSITE_REQUEST_CODE = 2101;

    private EditText remarkEt;
    private TextView consumerEt;
    private TextView doorSalesEt;
    private TextView doorTimeTv;
    private TextView visitSalesTv;
    private TextView visit_sales_accompany_tv;
    private TextView callTypeTv;
    private TextView contactTv;
    /**
     * Receives a copy of contactTv's text after a multi-contact pick.
     */
    private TextView justForClickContact;
    private TextView jobTitle;

    private View contactLayout;
    private RelativeLayout doorTimeLayout;
    private RelativeLayout visitSalesLayout;
    private RelativeLayout visit_sales_accompany_layout;
    private RelativeLayout callTypeLayout;

    /**
     * Preferences helper that supplies the user token for every request and stores the option
     * lists fetched by initData.
     */
    SharePreferencesUtil sp;
    /**
     * customDatePicker1 edits the visit time; customDatePicker2 and customDatePicker3 write dates
     * into maybeDateTV and maybeBackDateTV.
     */
    private CustomDatePicker customDatePicker1;
    private CustomDatePicker customDatePicker2;
    private CustomDatePicker customDatePicker3;
    private Button submit;
    private ImageView back;

    private TextView platformText;

    /**
     * Raw JSON strings from the detail response (assist list, student list, call types, job
     * titles), handed unparsed to the picker screens.
     */
    private String visitSalesList;
    private String visitSalesCompanyList;
    private String callTypeList;
    private String positionList;
    /**
     * selectedMoneyPowers is seeded by initData with the single stored value and is replaced by
     * the chooser's returned list. money_power_list holds every option sent by the server.
     */
    private List<String> selectedMoneyPowers=new ArrayList<>();
    private List<String> money_power_list=new ArrayList<>();
    /**
     * Rate code to rate name pairs from play_rate_list, passed to DialogActivity as the rate
     * options.
     */
    private Map<String ,String> play_rate_list = new HashMap<>();

    /**
     * Taken from the launching Intent; they identify the customer and the visit, both in the load
     * URL and in the save request.
     */
    private String cid;
    private String vid;
    /**
     * uid is sent as assist_uid, uid_accompany as student_uid and type as the visit type. Each
     * starts from the loaded visit and is replaced by its picker's result.
     */
    private String uid;
    private String name;
    private String visitname;
    private String uid_accompany;
    private String visitname_accompany;
    private String type;
    private String callTypeName;
    /**
     * single_rate_code is sent as play_rate; submit requires both it and rate_name to be
     * non-empty.
     */
    private String single_rate_code,rate_name;

    /**
     * Shared Volley queue from HelperVolley, used for the load request, the image uploads and the
     * save request.
     */
    private RequestQueue requestQueue;

    /**
     * Bottom dialog for adding photos; it is shown with the number of free slots and dismissed
     * when a camera result arrives.
     */
    BottomChoseimdialog choseimdialog;
    private RelativeLayout addressLayout;
    //拜访地址名称
    private TextView addressTv;
    private TextView cardTv;
    private TextView maybeDateTV;
    private TextView maybeBackDateTV;

    private String lianxiren;
    private int  mYear;
    private int mMonth;
    private int mDay;
    private String mobile;
    // 拜访详情请求
    private JsonObjectRequest getDialogListRequest;

    /**
     * Every platform option from opponent_list; it is cleared before each refill so entries are
     * not duplicated.
     */
    private final List<String> allPlatforms = new ArrayList<>();
    /**
     * Chosen platforms in stored form, including the "其他 - " prefix; the prefix is stripped only
     * for display and upload, so the chooser gets the stored form back.
     */
    private List<String> selectedPlatforms = new ArrayList<>();
    /**
     * Contacts sent as visitlists[]; at submit the first one's id becomes cpid.
     */
    private List<Contact> selectedContact=new ArrayList<>();

    private TextView single_time_tv,single_rate_tv;
    private EditText single_plan_edt;
    private RelativeLayout single_rate_rl,single_time_rl,single_plan_rl,power_money_rl;
    private TextView power_money_tv;
    private CustomDatePicker single_date_picker;
    /**
     * Last bitmap read from the camera or by onPhotoPicked; updateImageState also copies it into
     * the slots it fills.
     */
    private Bitmap bitmap = null;
    /**
     * Sent as save_flag in every save request.
     */
    private final String save_flag="edit_visit";
    private ScrollView scrollView;

    /**
     * 称单
     */
    private View chengDan;
    private TextView chengDanText;

    /**
     * Set by updateMoreInfo when the website row is shown; nothing in this class clears it.
     */
    private boolean hasChengDan = false;
    private String visittime;
    private boolean hasClickMaybe = false;
    private String contactname;
    private String remark;
    private String visitAddr;
    private String visitLat;
    private String visitLng;
    private View newContent;
    private boolean maybe = false;
    private String maybeMoney,maybeLevel,maybeDate,maybeBackDate,solution,maybeWebsite;
    private View moreInfo;

    /**
     * Slot index of the bitmap currently being uploaded during submit.
     */
    private int uploadIndex = 0;

    /**
     * Server paths of the stored images, one per leading slot. Entries 0 to size-1 line up with
     * the first slots of bitmaps and the photo views, and new local pictures sit in the slots
     * after them.
     */
    private final List<String> uploadResult = new ArrayList<>(5);

    /**
     * Bitmaps by slot, five slots to match the five photo views; the first null after the stored
     * images marks the first free slot.
     */
    private final Bitmap[] bitmaps = new Bitmap[5];

    /**
     * photoViews and photoRoots are filled by initPhotoAdd in slot order 0 to 4, and they shift
     * together with bitmaps when a photo is removed.
     */
    private final ImageView[] photoViews = new ImageView[5];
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

    /**
     * Add tile; hidden when all five slots hold a photo and shown again when one is removed.
     */
    private View photoRootAdd;

    private View photoRoot0;
    private View photoRoot1;
    private View photoRoot2;
    private View photoRoot3;
    private View photoRoot4;

    private final View[] photoRoots = new View[5];

    // 0-备注 1-进度 2-客户描述
    private int signType;
    /**
     * Number of entries in ta_list. Together with webSiteList, its JSON text, it lets
     * updateMoreInfo decide whether the website row shows and whether it can be changed.
     */
    private int websiteSize;
    private String webSiteList = "[]";

    private TextView tag;

    /**
     * Id paired with the chosen website domain; it is set from a single ta_list entry or from the
     * website chooser.
     */
    private String ta_cid = "";

    /**
     * Countdown of images still to hand to Glide in updateImageState; all close buttons are shown
     * when it reaches zero.
     */
    private int glideTask = 0;
    /**
     * Contact id, set from the first selected contact at submit or from a single-contact pick.
     */
    private String cpid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_visit);
        // findViews must come first because initViews configures the views it finds, and its
        // initPhotoAdd fills the slot arrays before any image is shown.
        findViews();
        initViews();
        // Read before initData builds its URL and before any click can send them.
        cid = getIntent().getStringExtra("cid");
        vid = getIntent().getStringExtra("vid");
        // Must run after initViews, because doorTimeLayout and visitSalesLayout are only looked up
        // there; called earlier, the map would hold null for those keys.
        initControlView();

        /**
         * 获取拜访记录详情及各选项列表
         */
        initData();
        // initData only queues the request. Volley delivers the response on the main thread after
        // onCreate returns, so a loaded visittime replaces the current time that initDatePicker
        // writes into doorTimeTv.
        initDatePicker();
        initDatePicker2() ;
        initDatePicker3() ;
        initSinDatePicker() ;
    }
    private TextView edit_logistics_tv;
    /**
     * Binds the form's views, including contactPhoneEt, which is declared further down.
     */
    private void findViews() {
        platformText = findViewById(R.id.platform_content);
        submit = findViewById(R.id.RButton);
        consumerEt = findViewById(R.id.consumer_et);
        doorSalesEt = findViewById(R.id.door_sales_et);
        doorTimeTv = findViewById(R.id.door_time_tv);
        visitSalesTv = findViewById(R.id.visit_sales_tv);
        callTypeTv = findViewById(R.id.call_type_tv);
        callTypeLayout = findViewById(R.id.call_type_layout);
        back = findViewById(R.id.fahui);
        remarkEt = findViewById(R.id.mark_tv);
        contactTv = findViewById(R.id.contact_tv);
        justForClickContact = findViewById(R.id.just_for_click_contact);
        jobTitle = findViewById(R.id.job_title);
        contactLayout = findViewById(R.id.contact_layout);
        contactPhoneEt = findViewById(R.id.contact_phone_tv);
        addressLayout = findViewById(R.id.address_layout);
        addressTv = findViewById(R.id.address_tv);
        cardTv = findViewById(R.id.card_tv);
        edit_logistics_tv = findViewById(R.id.edit_logistics_tv);
        newContent=findViewById(R.id.new_content);
        maybeDateTV=findViewById(R.id.maybe_date) ;
        maybeBackDateTV=findViewById(R.id.maybe_back_date) ;
        moreInfo = findViewById(R.id.more_info);
        tag = findViewById(R.id.tag);
        chengDan = findViewById(R.id.maybe_website_root);
        chengDanText = findViewById(R.id.maybe_website);
        visit_sales_accompany_layout=findViewById(R.id.visit_sales_accompany_layout);
        visit_sales_accompany_tv=findViewById(R.id.visit_sales_accompany_tv);
        power_money_rl=findViewById(R.id.power_money_rl);
        single_rate_rl=findViewById(R.id.single_rate_rl);
        single_time_rl=findViewById(R.id.single_time_rl);
        single_plan_rl=findViewById(R.id.single_plan_rl);
        power_money_tv=findViewById(R.id.power_money_tv);
        single_rate_tv=findViewById(R.id.single_rate_tv);
        single_time_tv=findViewById(R.id.single_time_tv);
        single_plan_edt=findViewById(R.id.single_plan_edt);

        initPhotoAdd();
    }

    private EditText contactPhoneEt;

    /**
     * Sets up the title bar, the submit flow and every picker launcher; it must run before
     * initControlView, since it assigns two of the views that map uses.
     */
    private void initViews() {

        scrollView = findViewById(R.id.add_srollview);
        sp = SharePreferencesUtil.getInstance();
        requestQueue = HelperVolley.getInstance().getRequestQueue();
        choseimdialog=new BottomChoseimdialog(this);
        submit.setVisibility(View.VISIBLE);
        submit.setText(getResources().getString(R.string.submit));
        submit.setTextSize(13);
        submit.setTextColor(getResources().getColor(R.color.white));
        setTitle("修改拜访记录");
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(v -> finish());
        // Hint text for the photo area, rendered in two colours through Html.fromHtml.
        cardTv.setText(Html.fromHtml("<font color='#b1b1b1'>上传拜访客户的纸质名片、客户公司前台照片等带有客户公司名称的图片，不要上传无法确认是否是此公司的图片</font><font color='#f17c26'>(必填)</font>"));

        /**
         * 拜访地址
         */
        addressLayout.setOnClickListener(v -> {

            // Passes the current coordinates and address so the place screen can start from them;
            // the answer comes back with CHOOSE_ADRE_RESULT_CODE.
            Intent intent=new Intent(UpdateVisitActivity.this, NeedpalceActivity.class);
            intent.putExtra("visitLng",visitLng);
            intent.putExtra("visitLat",visitLat);
            intent.putExtra("visitAddr",visitAddr);
            startActivityForResult(intent,CHOOSE_ADDRE_REQUEST_CODE);
        });

        /**
         * submit
         */
        submit.setOnClickListener((v) -> {
             // The checks run in form order and stop at the first failure with a toast, so each
             // tap shows one message. Text values are read from the views here, so whatever the
             // user typed after the load is what gets sent.
             visittime = doorTimeTv.getText().toString();
            if (TextUtils.isEmpty(visittime)) {
                showToast("请选择上门时间");
                return;
            }

            if (TextUtils.isEmpty(uid)) {
                showToast("请选择陪访销售");
                return;
            }

            if (TextUtils.isEmpty(type)) {
                showToast("请选择拜访类型");
                return;
            }

            contactname = contactTv.getText().toString();
            if (TextUtils.isEmpty(contactname)) {
                showToast("请选择联系人");
                return;
            }

            remark = remarkEt.getText().toString();
            if (TextUtils.isEmpty(remark)) {
                showToast("请填写备注");
                return;
            }

            visitAddr = addressTv.getText().toString();
            if (TextUtils.isEmpty(visitAddr)) {
                showToast("请选择公司地址");
                return;
            }

            // With no stored images, a free-slot count of 5 means slot 0 is empty as well, so no
            // photo exists; one stored path or one new photo passes this check.
            if (uploadResult.size() <= 0 && getRemainPhotoCount() >= 5) {
                showToast("请上传名片");
                return;
            }

            if (selectedPlatforms == null || selectedPlatforms.size() <= 0) {
                showToast("请选择合作平台");
                return;
            }

            if (selectedMoneyPowers == null || selectedMoneyPowers.isEmpty()) {
                showToast("请选择钱权档");
                return;
            }

            // Loaded visits set these values from play_rate and play_rate_name, so this check
            // fails only when the server sent no rate name or the picker returned empty values.
            if (TextUtils.isEmpty(single_rate_code) || TextUtils.isEmpty(rate_name)) {
                showToast("请选择预计签约概率");
                return;
            }

            final String playTime = single_time_tv.getText().toString().trim();
            final String planMoney = single_plan_edt.getText().toString().trim();

            // When isNoChance is set, the time and plan rows are hidden, so they are neither
            // required nor sent.
            if (!isNoChance) {
                if (TextUtils.isEmpty(playTime)) {
                    showToast("请选择预计签约时间");
                    return;
                }

                if (TextUtils.isEmpty(planMoney)) {
                    showToast("请选择预计签约方案");
                    return;
                }
            }

            showLoadingDialog("提交中");

            // Both callbacks return early once the activity is finishing or destroyed, so no
            // dialog or toast is touched on a dead screen. A result of 0 closes the form with
            // result code 1002; any other result shows the server message. A body without result
            // only dismisses the dialog, and JSON errors are printed.
            MultipartRequest request = new MultipartRequest(Constants.SAVA_VISIT_URL, response -> {
                if (isDestroyed() || isFinishing()) return;
                cacelWaitingDialog();
                try {
                    JSONObject object = new JSONObject(response);
                    if (object.has("result")) {
                        int result = object.getInt("result");
                        if (result == 0) {
                            CustomToast.showToast(UpdateVisitActivity.this, R.drawable.baigou, "提交成功");
                            setResult(1002);
                            finish();

                        } else {
                            CustomToast.showToast(UpdateVisitActivity.this, R.drawable.baicha, object.getString("message"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }, error -> {
                if (isDestroyed() || isFinishing()) return;
                cacelWaitingDialog();
                showToast(R.string.netbroken);
            });

            // 30-second timeout with zero retries, so Volley sends a slow save only once.
            request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1f));

            final MultipartEntity multiPartEntity = request.getMultiPartEntity();

            // These parts are added before any image upload; the uploaded paths are appended later
            // to the same entity, so the request must not be queued until the uploads finish.
            multiPartEntity.addStringPart("token",SharePreferencesUtil.getInstance().getStringValue(Constants.USERTOKEN));
            multiPartEntity.addStringPart("cid", cid);
            multiPartEntity.addStringPart("vid", vid);
            multiPartEntity.addStringPart("remark",remark);
            multiPartEntity.addStringPart("visit_addr", visitAddr);
            multiPartEntity.addStringPart("save_flag", save_flag);
            multiPartEntity.addStringPart("visit_lat",visitLat);
            multiPartEntity.addStringPart("visit_lng", visitLng);

            multiPartEntity.addStringPart("student_uid",uid_accompany);
            multiPartEntity.addStringPart("type", type);
            multiPartEntity.addStringPart("money_power", getSpendInfo(selectedMoneyPowers));
            multiPartEntity.addStringPart("play_rate", single_rate_code);
            multiPartEntity.addStringPart("visittime", visittime);
            multiPartEntity.addStringPart("assist_uid",uid);
            if (!isNoChance) {
                multiPartEntity.addStringPart("play_time", playTime);
                multiPartEntity.addStringPart("plan_money", planMoney);
            }

            // Each platform becomes a repeated opponents[] part, with the prefix removed the same
            // way as on screen.
            if (selectedPlatforms != null && selectedPlatforms.size() > 0) {
                for (String s : selectedPlatforms) {
                    if (s.startsWith("其他 - ")) {
                        multiPartEntity.addStringPart("opponents[]", s.replace("其他 - ", ""));
                    } else {
                        multiPartEntity.addStringPart("opponents[]", s);
                    }
                }
            }

            // Every selected contact id is sent as visitlists[]; the first also becomes cpid.
            if (selectedContact != null && selectedContact.size() > 0) {
                cpid = selectedContact.get(0).getId();
                for (Contact contact : selectedContact) {
                    multiPartEntity.addStringPart("visitlists[]", contact.getId());
                }
            }

            // Paths from the loaded visit, plus any uploaded during an earlier failed attempt, are
            // sent as they are.
            if (uploadResult.size() > 0) {
                for (String s : uploadResult) {
                    multiPartEntity.addStringPart("visit_img[]", s);
                }
            }

            // New pictures exist when the free-slot count is below the slots left after the stored
            // ones. Example: 2 stored paths and new bitmaps in slots 2 and 3 give a free count of
            // 1, and 1 < 3, so 5 - 1 - 2 = 2 images are uploaded, starting at slot 2.
            if (getRemainPhotoCount() < 5 - uploadResult.size()) {

                final int startIndex = uploadIndex = uploadResult.size();
                final int total = 5 - getRemainPhotoCount() - uploadResult.size();

                // Uploads run one at a time: the callback returns the next filled slot's bitmap,
                // or null when the chain ends. The save request is queued only after the last
                // success; a failure ends the chain and leaves the form open.
                UtilPicture.uploadImages(requestQueue, bitmaps[uploadIndex], (b, result) -> {

                    if (isDestroyed() || isFinishing()) return null;

                    // Progress counts from the first new slot, so two uploads show "1 / 2" and
                    // then "2 / 2".
                    showLoadingDialog((uploadIndex - startIndex + 1) + " / " + total);
                    // Each returned path joins uploadResult, so a later retry treats that slot as
                    // stored and does not upload it again.
                    if (b) {
                        uploadResult.add(result);
                        multiPartEntity.addStringPart("visit_img[]", result);
                        // The chain stops at the first empty slot, which matches setPhoto filling
                        // slots without gaps.
                        if (++uploadIndex < bitmaps.length && bitmaps[uploadIndex] != null) {
                            return bitmaps[uploadIndex];
                        }

                        request.setShouldCache(false);
                        requestQueue.add(request);
                    } else {
                        // Resets the cursor to the first slot not yet stored, so the next submit
                        // resumes there.
                        uploadIndex = uploadResult.size();
                        showToast(result);
                        cacelWaitingDialog();
                    }
                    return null;
                });
            } else {
                // No new pictures, so the save request goes out at once; caching is off so each
                // tap posts again.
                request.setShouldCache(false);
                requestQueue.add(request);
            }

        });
        //添加联系人点击
        View.OnClickListener contactLis = v -> getContacts();
        // Both the row and the text open the multi-contact chooser.
        contactLayout.setOnClickListener(contactLis);
        contactTv.setOnClickListener(contactLis);


        doorTimeLayout = findViewById(R.id.door_time_layout);
        // The picker opens at the time currently shown.
        doorTimeLayout.setOnClickListener((v) -> customDatePicker1.show(doorTimeTv.getText().toString()));
        visitSalesLayout = findViewById(R.id.visit_sales_layout);
        // Sends lable 2, the assist list JSON and the current uid; the answer returns under
        // CHOOSE_SALES_RESULT_CODE and replaces uid.
        visitSalesLayout.setOnClickListener((v) -> {
            Intent intent = new Intent(UpdateVisitActivity.this, PeiFangRenListActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("lable", 2);
            bundle.putString("list", visitSalesList);
            bundle.putString("uid",uid);
            intent.putExtra("bundle", bundle);
            startActivityForResult(intent, CHOOSE_SALES_REQUEST_CODE);
        });

        // Same screen with lable 3 and the student list; it also sends the assist uid, and the
        // answer sets uid_accompany.
        visit_sales_accompany_layout.setOnClickListener((v) -> {
            Intent intent = new Intent(UpdateVisitActivity.this, PeiFangRenListActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("lable", 3);
            bundle.putString("list", visitSalesCompanyList);
            bundle.putString("uid",uid);
            intent.putExtra("bundle", bundle);
            startActivityForResult(intent, CHOOSE_SALES_ACCOMPANY_REQUEST_CODE);
        });

        // DialogActivity receives lable 3, the call type list and the current type code.
        callTypeLayout.setOnClickListener((v) -> {
            Intent intent = new Intent(UpdateVisitActivity.this, DialogActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("lable", 3);
            bundle.putString("list", callTypeList);
            bundle.putString("type",type);
            intent.putExtra("bundle", bundle);
            startActivityForResult(intent, CHOOSE_TYPE_REQUEST_CODE);
        });

        // Both lists go as Serializable extras; the chooser's answer replaces selectedPlatforms
        // outright.
        platformText.setOnClickListener(v -> {
            Intent intent = new Intent(UpdateVisitActivity.this, ChoosePlatformActivity.class);
            intent.putExtra("alreadyChoose", (Serializable) selectedPlatforms);
            intent.putExtra("allPlatforms", (Serializable) allPlatforms);
            startActivityForResult(intent, CHOOSE_PLATFORM);
        });

        // Same pattern as the platform chooser, using the money-power selection and the full
        // option list.
        power_money_rl.setOnClickListener(v -> {
            Intent intent=new Intent(UpdateVisitActivity.this, ChooseMoneyPowerActivity.class);
            intent.putExtra("alreadyChoose", (Serializable) selectedMoneyPowers);
            intent.putExtra("allMoneyPowers", (Serializable) money_power_list);
            startActivityForResult(intent, CHOOSE_MONEY_POWER_REQUEST_CODE);
        });

        // The rate options go to DialogActivity as the code-to-name map under lable 20.
        single_rate_rl.setOnClickListener(v -> {
            Intent intent=new Intent(UpdateVisitActivity.this, DialogActivity.class);
            Bundle bundle=new Bundle();
            bundle.putInt("lable", 20);
            bundle.putSerializable("play_rate_list", (Serializable) play_rate_list);
            intent.putExtra("bundle", bundle);
            startActivityForResult(intent, CHOOSE_RATE_REQUEST_CODE);
        });

        single_time_rl.setOnClickListener(v -> {
            String dateFormat = "yyyy-MM-dd";
            SimpleDateFormat sdf=new SimpleDateFormat(dateFormat, Locale.CHINA);
            String date = sdf.format(new Date());
            String time = single_time_tv.getText().toString().trim();
            // The picker opens at today's date when no plan date is set or the server sent the
            // all-zero placeholder; otherwise it opens at the stored date.
            if (TextUtils.isEmpty(time) || "0000-00-00".equals(time)) {
                single_date_picker.show(date);
            } else {
                single_date_picker.show(time);
            }
        });

    }
    /**
     * Writes the current time into doorTimeTv and builds a picker bounded above by now, showing
     * hours and minutes.
     */
    private void initDatePicker() {
        String now;
        now = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date());
        doorTimeTv.setText(now);

        customDatePicker1 = new CustomDatePicker(this, new CustomDatePicker.ResultHandler() {
            @Override
            public void handle(String time) {
                doorTimeTv.setText(time);
            }
        }, "2000-01-01 00:00", now);
        customDatePicker1.showSpecificTime(true); // 显示时和分
        customDatePicker1.setIsLoop(false); // 不允许循环滚动

    }
    /**
     * Plan-date picker running from now to its fixed upper bound. The handler keeps only the text
     * before the first space, turning yyyy-MM-dd HH:mm into yyyy-MM-dd.
     */
    private void initSinDatePicker() {
        String now;
        now = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date());

        single_date_picker = new CustomDatePicker(this, time -> {
            String s = time.substring(0, time.indexOf(" "));
            single_time_tv.setText(s);
        }, now ,"2050-12-30 00:00");

        single_date_picker.isInitShowEndTime(false);
        single_date_picker.showSpecificTime(false); // 不显示时和分
        single_date_picker.setIsLoop(false); // 不允许循环滚动
    }
    /**
     * Same range as the plan-date picker, writing the date part into maybeDateTV; initDatePicker3
     * does the same for maybeBackDateTV.
     */
    private void initDatePicker2() {
        String now;
        now = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date());

        customDatePicker2 = new CustomDatePicker(this, time -> {
            String[] split = time.split(" ");
            maybeDateTV.setText(split[0] );
        }, now ,"2050-12-30 00:00");

        customDatePicker2.showSpecificTime(false); // 不显示时和分
        customDatePicker2.setIsLoop(false); // 不允许循环滚动
    }
    private void initDatePicker3() {
        String now;
        now = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date());

        customDatePicker3 = new CustomDatePicker(this, time -> {
            String[] split = time.split(" ");
            maybeBackDateTV.setText(split[0] );
        }, now ,"2050-12-30 00:00");

        customDatePicker3.showSpecificTime(false); // 不显示时和分
        customDatePicker3.setIsLoop(false); // 不允许循环滚动
    }

    /**
     * Loads the visit and its option lists. The dialog is dismissed as soon as a response arrives;
     * with result 0 the data fills the form, otherwise the server message is shown. An exception
     * while filling is logged, and the fields after the failing step keep their previous values.
     */
    private void initData() {
        showLoadingDialog();
        // cid, vid and the stored token are appended with "&", so ADD_VISIT_URL must already carry
        // a query string.
        String json_url = Constants.ADD_VISIT_URL + "&cid=" + cid + "&vid=" + vid + "&token=" +
                sp.getStringValue(Constants.USERTOKEN);
        getDialogListRequest = new MyJsonObjectRequest(json_url, null,
                response -> {
                    LogUtil.i(TAG,response.toString());
                    try {
                        cacelWaitingDialog();
                        int result = response.optInt("result");
                        if (result == 0) {
                            // data is parsed again from its string form, which works whether the
                            // server nests an object or a JSON string.
                            JSONObject data = new JSONObject(response.optString("data"));
                            // The customer's fields fill the name and give default values for the
                            // visit address and coordinates; the address row lets the user
                            // override them.
                            if (data.has("customer") && data.optJSONObject("customer")!=null){
                                JSONObject customer = data.optJSONObject("customer");
                                if (customer.has("name")){
                                    String name = customer.optString("name");
                                    consumerEt.setText(TextUtils.isEmpty(name) ? "未找到客户" : name);
                                }
                                if (customer.has("addr")){
                                    visitAddr = customer.optString("addr");
                                    addressTv.setText(visitAddr);
                                }
                                if (customer.has("lat")){
                                    visitLat = customer.optString("lat");
                                }
                                if (customer.has("lng")){
                                    visitLng = customer.optString("lng");
                                }

                            }
                            // List strings are kept raw for the picker screens and also saved to
                            // preferences under their Constants keys.
                            if (data.has("assist_list") && data.optString("assist_list") != null) {
                                visitSalesList = data.optString("assist_list");
                                sp.savaKeyValue(Constants.ASSIST_LIST, visitSalesList);
                            }
                            if (data.has("type_list") && data.optString("type_list") != null) {
                                callTypeList = data.optString("type_list");
                                sp.savaKeyValue(Constants.TYPE_LIST, callTypeList);
                            }
                            //职位预留
                            if (data.has("jobtitle_list") && data.optString("jobtitle_list") != null) {
                                positionList = data.optString("jobtitle_list");
                                sp.savaKeyValue(Constants.JOBTITLE_LIST, positionList);
                            }

                            if (data.has("student_list") && data.optString("student_list") != null) {
                                visitSalesCompanyList = data.optString("student_list");
                                sp.savaKeyValue(Constants.ACCOMPANY_LIST, visitSalesCompanyList);
                            }

                            if (data.has("money_power_list") && data.optString("money_power_list") != null) {
                                JSONArray jsonArray=data.optJSONArray("money_power_list");
                                for (int i=0;jsonArray!=null&&i<jsonArray.length();i++){
                                    money_power_list.add(jsonArray.optString(i));
                                }
                            }

                            // Every key of the play_rate_list object is copied into the map as a
                            // code-to-name pair.
                            if (data.has("play_rate_list") && data.optJSONObject("play_rate_list") != null) {
                                JSONObject jsonArray=data.optJSONObject("play_rate_list");
                                Iterator<String> keys = jsonArray.keys();
                                while(keys.hasNext()) {
                                    String key = keys.next();
                                    String value = jsonArray.optString(key);
                                    play_rate_list.put(key,value);
                                }
                            }

                            // Nested try: a failure in these blocks is logged and the visit data
                            // below still loads. ta_list is read before sign_type because
                            // updateMoreInfo reads websiteSize and webSiteList.
                            try {
                                if (data.has("ta_list")) {
                                    JSONArray array = data.optJSONArray("ta_list");
                                    if (array != null) {
                                        websiteSize = array.length();
                                        webSiteList = array.toString();
                                    } else {
                                        websiteSize = 0;
                                    }
                                }
                                if (data.has("sign_type")) {
                                    signType = data.optInt("sign_type", 0);
                                    updateMoreInfo();
                                }
                                if (data.has("opponent_list")) {
                                    final JSONArray array = data.optJSONArray("opponent_list");
                                    allPlatforms.clear();
                                    for (int i = 0; i < array.length(); i++) {
                                        allPlatforms.add(array.optString(i));
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            //开始解析拜访数据
                            JSONObject visitData=data.optJSONObject("visit_data");
                            // Fills each field from visit_data; a missing name shows a
                            // placeholder, and missing ids fall back to "0".
                            if (visitData!=null){
                                //上门销售uid_name//上门时间vtt//陪访销售assist_uid_name
                                String uid_name;
                                String vtt;
                                String assist_uid_name;
                                uid_name = visitData.optString("uid_name");
                                doorSalesEt.setText(TextUtils.isEmpty(uid_name) ? "未找到上门销售" : uid_name);

                                // An empty visittime leaves the current time set by
                                // initDatePicker.
                                vtt = visitData.optString("visittime");
                                if (!TextUtils.isEmpty(vtt)) {
                                    doorTimeTv.setText(vtt);
                                }

                                assist_uid_name = visitData.optString("assist_uid_name");
                                visitSalesTv.setText(TextUtils.isEmpty(assist_uid_name) ? "未找到陪访销售" : assist_uid_name);
                                uid=visitData.optString("assist_uid","0");

                                String student_name;
                                student_name = visitData.optString("student_uid_name");
                                visit_sales_accompany_tv.setText(TextUtils.isEmpty(student_name) ? "未找到学员陪访" : student_name);
                                uid_accompany=visitData.optString("student_uid","0");

                                String type_name;
                                type_name = visitData.optString("type_name");
                                callTypeTv.setText(TextUtils.isEmpty(type_name) ? "未找到拜访类型" : type_name);
                                type=visitData.optString("type","0");

                                //下面是联系人列表
                                JSONArray visitlist_name_array=visitData.optJSONArray("visitlist_name");
                                // Contacts are rebuilt from visitlist_name with id and name only,
                                // one name per line in contactTv.
                                for (int i=0;i<visitlist_name_array.length();i++){
                                    String per_id=visitlist_name_array.optJSONObject(i).optString("per_id");
                                    String c_name=visitlist_name_array.optJSONObject(i).optString("name");

                                    Contact contact = new Contact();
                                    contact.setId(per_id);
                                    contact.setContactname(c_name);
                                    selectedContact.add(contact);

                                    contactTv.append(c_name);
                                    if (i < visitlist_name_array.length()-1) {
                                        contactTv.append("\n");
                                    }

                                }

                                //下面是名片
                                JSONObject image_obj=visitData.optJSONObject("visit_img");
                                // Image paths come from visit_img.visit_img_list; entries with an
                                // empty img are skipped before the slots are filled.
                                JSONArray jpg=image_obj.optJSONArray("visit_img_list");
                                final List<String> imageList = new ArrayList<>();
                                for (int i=0;i<jpg.length();i++){
                                    JSONObject visit_img=jpg.optJSONObject(i);
                                    String image=visit_img.optString("img");
                                    if (!TextUtils.isEmpty(image)) {
                                        imageList.add(image);
                                    }
                                }
                                if (!imageList.isEmpty()) {
                                    updateImageState(imageList);
                                }

                                String remarkStr = visitData.optString("remark");
                                remarkEt.setText(remarkStr);

                                // Platforms are shown one per line with the prefix stripped, while
                                // the stored strings keep it.
                                selectedPlatforms.clear();

                                JSONArray opponent_array=visitData.optJSONArray("opponent_json");

                                for (int i = 0; i < opponent_array.length(); i++) {
                                    String s = opponent_array.get(i).toString();
                                    selectedPlatforms.add(s);
                                    if (s.startsWith("其他 - ")) {
                                        platformText.append(s.replace("其他 - ", ""));
                                    } else {
                                        platformText.append(s);
                                    }
                                    if (i < opponent_array.length()-1) {
                                        platformText.append("\n");
                                    }
                                }

                                String money_power;
                                money_power = visitData.optString("money_power");
                                power_money_tv.setText(TextUtils.isEmpty(money_power) ? "未找到钱权档" : money_power);

                                // The stored money_power string becomes a one-item selection.
                                selectedMoneyPowers.clear();

                                if (money_power!=null&&money_power.length()>0) {
                                    selectedMoneyPowers.add(money_power);
                                }

                                String play_rate_name;
                                play_rate_name = visitData.optString("play_rate_name");
                                single_rate_tv.setText(TextUtils.isEmpty(play_rate_name) ? "未找到预计签约概率" : play_rate_name);
                                // A missing play_rate falls back to "10". isNoChance keeps its
                                // value here; only the rate picker changes it.
                                single_rate_code = visitData.optString("play_rate","10");
                                rate_name = play_rate_name;

                                String play_time;
                                play_time = visitData.optString("play_time");
                                single_time_tv.setText(play_time);

                                String plan_money;
                                plan_money= visitData.optString("plan_money");
                                single_plan_edt.setText(plan_money);

                            }

                            // Every mapped view is re-enabled first, so only the keys listed in
                            // field_disabled end up disabled; keys with no mapped view are
                            // ignored.
                            resetControlView();
                            JSONArray jsonArray = data.optJSONArray("field_disabled");
                            if (jsonArray != null && jsonArray.length() > 0) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    String key = jsonArray.optString(i, "null");
                                    View view = mControlViewMap.get(key);
                                    if (view != null) {
                                        controlEnable(view, false);
                                    }
                                }
                            }

                        } else {
                            showToast(response.optString("message"));
                        }
                    } catch (Exception e) {
                        LogUtil.i(TAG, e.getMessage());
                    }
                }, error -> {
            cacelWaitingDialog();
            showToast(getResources().getString(R.string.netbroken));
        });
        // Tagged for cancellation in onDestroy and not cached, so each opening fetches fresh data.
        getDialogListRequest.setTag(JSONOBJECT_REQUEST_LIST);
        getDialogListRequest.setShouldCache(false);
        requestQueue.add(getDialogListRequest);
    }

    /**
     * Maps server field names, as used in field_disabled, to the views that edit them.
     */
    private final Map<String, View> mControlViewMap = new HashMap<>();
    private void initControlView() {
        mControlViewMap.put("visittime", doorTimeLayout);
        mControlViewMap.put("assist_uid", visitSalesLayout);
        mControlViewMap.put("student_uid", visit_sales_accompany_layout);
        mControlViewMap.put("opponent_arr", platformText);
        mControlViewMap.put("money_power", power_money_rl);
        mControlViewMap.put("play_rate", single_rate_rl);
        mControlViewMap.put("play_time", single_time_rl);
        mControlViewMap.put("plan_money", single_plan_edt);
    }

    private void resetControlView() {
        for (final View view : mControlViewMap.values()) {
            controlEnable(view, true);
        }
    }

    /**
     * Changes the view and its direct children only; deeper descendants keep their state.
     */
    private void controlEnable(View view, boolean enable) {
        if (view instanceof ViewGroup) {
            final ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0, count = viewGroup.getChildCount(); i < count; i++) {
                viewGroup.getChildAt(i).setEnabled(enable);
            }
        }
        view.setEnabled(enable);
    }

    /**
     * Sends the current selection so the chooser can mark it; the answer returns under
     * NEW_CHOOSE_CONTACT_REQUEST_CODE.
     */
    private void getContacts() {
        Intent intent = new Intent(UpdateVisitActivity.this, ChooseContactActivity.class);
        intent.putExtra("cid", cid);
        if (selectedContact != null) {
            intent.putExtra("alreadySelect", (Serializable) selectedContact);
        }
        startActivityForResult(intent, NEW_CHOOSE_CONTACT_REQUEST_CODE);
    }

    /**
     * 远程请求联系人 -成功回调，打开联系人选择弹窗
     */
    private void onContactsResponse(JSONObject response) {
        // Builds one list with the main contacts first, each flagged as main, followed by the
        // other contacts. A list field that is absent or holds JSON null is skipped. The list
        // opens DialogActivity with lable 5; a non-zero result shows the server message, and JSON
        // errors are logged.
        cacelWaitingDialog();
        LogUtil.i(TAG, response.toString());
        try {
            int result = response.getInt("result");
            if (result == 0) {
                JSONObject dataobject = new JSONObject(response.get("data").toString());
                List<Contact> contactList = new ArrayList<>();
                //客户主联系人
                if (dataobject.has("master_contact_list")) {
                    if (!dataobject.get("master_contact_list").toString().equals("null")) {

                        JSONArray master_contact_list = dataobject.getJSONArray("master_contact_list");
                        if (master_contact_list != null) {
                            int size = master_contact_list.length();
                            for (int i = 0; i < size; i++) {
                                JSONObject obj = master_contact_list.getJSONObject(i);
                                Contact contact = JsonParser.getInstance().convertJsonToObj(obj.toString(), Contact.class);
                                contact.setMaincontact(true);
                                contactList.add(contact);
                            }
                        }
                    }
                }

                //之前添加联系人
                if (dataobject.has("contact_list")) {
                    if (!dataobject.get("contact_list").toString().equals("null")) {

                        JSONArray contact_list = dataobject.getJSONArray("contact_list");
                        if (contact_list != null) {
                            int size = contact_list.length();
                            for (int i = 0; i < size; i++) {
                                JSONObject obj = contact_list.getJSONObject(i);
                                Contact contact = JsonParser.getInstance()
                                        .convertJsonToObj(obj.toString(), Contact.class);
                                contactList.add(contact);
                            }
                        }
                    }
                }

                Intent intent = null;
                intent = new Intent(UpdateVisitActivity.this, DialogActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("lable", 5);
                bundle.putSerializable("list", (Serializable) contactList);
                bundle.putString("cid", cid);
                intent.putExtra("bundle", bundle);
                startActivityForResult(intent, CHOOSE_CONTACT_REQUEST_CODE);

            } else {
                showToast(response.getString("message"));
            }
        } catch (JSONException e) {
            LogUtil.i(TAG, e.getMessage());
        }
    }

    /**
     * 远程请求联系人(供添加拜访记录记录中使用) -错误回调对象
     */
    private void onPostError(VolleyError error) {
        // Dismisses the dialog and shows the network-failure text.
        cacelWaitingDialog();
        showToast(R.string.netbroken);
    }

    /**
     * Static, so it is shared by every instance of this activity; onDestroy clears it.
     */
    private static final List<String> addNewContact = new ArrayList<>();

    /**
     * True only after the rate picker returns code "10"; it hides, skips and omits the plan time
     * and plan money.
     */
    private boolean isNoChance = false;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes at once, discarding unsaved edits.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Joins the entries with commas and no spaces: ["A"] gives "A", ["A","B","C"] gives "A,B,C",
     * and null or empty input gives an empty string.
     */
    private String getSpendInfo(List<String> selectedSpendInfos) {

        String result = "";

        if (selectedSpendInfos != null && selectedSpendInfos.size() > 0) {
            for (int i = 0; i < selectedSpendInfos.size(); i++) {
                if (selectedSpendInfos.size() == 1) {
                    result = selectedSpendInfos.get(i);
                } else {
                    if (i == selectedSpendInfos.size() - 1) {
                        result += selectedSpendInfos.get(i);
                    } else {
                        result += (selectedSpendInfos.get(i) + ",");
                    }
                }
            }
        }

        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The branches are exclusive and picked by request code; each also requires its own result
        // code, so a cancelled picker leaves the form unchanged. super runs at the end, except
        // after a gallery pick, which returns early.
        LogUtil.e(TAG, requestCode + " " + resultCode);
        if (CHOOSE_SALES_REQUEST_CODE == requestCode) {
            if (CHOOSE_SALES_RESULT_CODE == resultCode) {
                visitname = data.getStringExtra("VISTNAME");
                uid = data.getStringExtra("UID");
                visitSalesTv.setText(visitname);
            }
        }
        else if (CHOOSE_SALES_ACCOMPANY_REQUEST_CODE == requestCode) {
            if (CHOOSE_SALES_ACCOMPANY_RESULT_CODE == resultCode) {
                visitname_accompany = data.getStringExtra("VISTNAME");
                uid_accompany = data.getStringExtra("UID");
                visit_sales_accompany_tv.setText(visitname_accompany);

            }
        }
        else if (CHOOSE_TYPE_REQUEST_CODE == requestCode) {
            if (CHOOSE_TYPE_RESULT_CODE == resultCode) {
                type = data.getStringExtra("TYPE");
                callTypeName = data.getStringExtra("CALLTYPENAME");
                callTypeTv.setText(callTypeName);
            }
        }
        else if (CHOOSE_CONTACT_REQUEST_CODE == requestCode) {
            // A chosen contact replaces contactTv's text with one name and sets the job suffix,
            // the phone and cpid; selectedContact is left as it was.
            if (CHOOSE_CONTACT_RESULT_CODE == resultCode) {
                Contact contact = (Contact) data.getSerializableExtra("CONTACT");
                lianxiren = contact.getId();
                if (contact.getJobtitle() != null && !contact.getJobtitle().equals("")) {
                    jobTitle.setText(" - " + contact.getJobtitle());
                }else {
                    jobTitle.setText("");
                }
                contactTv.setText(contact.getContactname());
                adjustContactNameWidth();
                if (!TextUtils.isEmpty(contact.getMobile())) {
                    contactPhoneEt.setText(contact.getMobile());
                }
                cpid = contact.getId();
            }
            // 7001 means the user asked to add a contact instead; AddContactActivity receives the
            // cid the dialog returned.
            if (resultCode == CHOOSE_CONTACT_ADD_RESULT_CODE) {
                final Intent intent = new Intent(this, AddContactActivity.class);
                intent.putExtra("cid", data.getStringExtra("cid"));
                startActivityForResult(intent, ADD_NEW_CONTACTS_REQUESTCODE);
            }
        }
        else if (CHOOSE_TIME_REQUEST_CODE == requestCode) {
            // Stores the year, month and day extras, each 0 when absent.
            if (CHOOSE_TIME_RESULT_CODE == resultCode) {
                mYear = data.getIntExtra("mYear", 0);
                mMonth = data.getIntExtra("mMonth", 0);
                mDay = data.getIntExtra("mDay", 0);
            }
        }
        else if (ADD_NEW_CONTACTS_REQUESTCODE == requestCode) {
            /**
             * 新增联系人界面返回
             */
            if (ADD_NEW_CONTACTS_RESULTCODE == resultCode) {
                // Handles a newly created contact the same way as a picked one.
                Contact contact = (Contact) data.getSerializableExtra("CONTACT");
                lianxiren = contact.getId();
                if (contact.getJobtitle() != null && !contact.getJobtitle().equals("")) {
                    jobTitle.setText(" - " + contact.getJobtitle());
                } else {
                    jobTitle.setText("");
                }
                contactTv.setText(contact.getContactname());
                adjustContactNameWidth();
                cpid = contact.getId();
                if (!TextUtils.isEmpty(contact.getMobile())) {
                    contactPhoneEt.setText(contact.getMobile());
                }
            }
        }
        else if (CHOOSE_PLATFORM == requestCode) {
            // The chooser's list replaces selectedPlatforms, and the text is rebuilt one per line
            // with the prefix stripped.
            if(RESULT_OK == resultCode&&data!=null){
                Serializable selectPlatform = data.getSerializableExtra("selectPlatform");
                if (selectPlatform instanceof List) {
                    selectedPlatforms= (List<String>) selectPlatform;
                    platformText.setText("");
                    for (int i = 0; i < selectedPlatforms.size(); i++) {
                        String s = selectedPlatforms.get(i);
                        if (s.startsWith("其他 - ")) {
                            platformText.append(s.replace("其他 - ", ""));
                        } else {
                            platformText.append(s);
                        }
                        if (i < selectedPlatforms.size() - 1) {
                            platformText.append("\n");
                        }
                    }
                }

            }
        }
        /**
         * 选择地址
         */
        else if(requestCode==CHOOSE_ADDRE_REQUEST_CODE&&CHOOSE_ADRE_RESULT_CODE==resultCode){//地址修改
            // Only the coordinates and the shown text change here; visitAddr is read back from
            // addressTv at submit.
            String addre=data.getStringExtra("addre");
            visitLat= data.getStringExtra("lat");
            visitLng= data.getStringExtra("lng");
            addressTv.setText(addre);
         }
        else if (RESULT_OK == resultCode && CHOOSE_PIC_CODE == requestCode) {
            // Gallery results are decoded later, so this branch returns without calling super.
            Serializable pickResult = data.getSerializableExtra("pickResult");
            if (pickResult instanceof List) {
                showLoadingDialog();
                // The 200 ms delay lets the loading dialog show before the images are decoded on
                // the main thread. Each image is subsampled to about the screen width, rotated by its
                // stored orientation and scaled down before it is kept.
                photoRootAdd.postDelayed(() -> {
                    try {
                        final List<TImage> images = (List<TImage>) pickResult;
                        for (int i = 0; i < images.size(); i++) {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(images.get(i).getOriginalPath(), options);
                            options.inJustDecodeBounds = false;
                            // The sample size is the integer ratio of image width to screen width,
                            // at least 1: a 4000 px image on a 1080 px screen gives 3.
                            options.inSampleSize = Math.max(1, options.outWidth / getResources().getDisplayMetrics().widthPixels);
                            Bitmap bmp = BitmapFactory.decodeFile(
                                    images.get(i).getOriginalPath(), options);
                            int degree = UtilPicture.readPictureDegree(
                                    images.get(i).getOriginalPath());
                            bmp = UtilPicture.rotateBitmap(bmp, degree);
                            // Each decoded image takes the next free slot; once all five slots are
                            // full, setPhoto drops the rest.
                            setPhoto(UtilPicture.comp(bmp));
                        }
                    } catch (Exception | OutOfMemoryError e) {
                        e.printStackTrace();
                        showToast("操作失败，请稍后再试");
                    }
                    cacelWaitingDialog();
                }, 200);
            } else {
                showToast("操作失败，请稍后再试");
            }
            return;
        }
        else if (RESULT_OK == resultCode && CHOOSE_CMARE_CODE == requestCode) {
            // The camera wrote its picture to a fixed cache path; the file is inserted into the
            // media store and read back as a bitmap before compression. Any failure shows the
            // retry toast.
            choseimdialog.dimiss();
            try {
                String imagePath = getExternalCacheDir() + "/" + Constants.SAVED_IMAGE_DIR_PATH;

                File file = new File(imagePath);

                String headUri= MediaStore.Images.Media.insertImage(
                        getContentResolver(), file.getAbsolutePath(), null, null);

                Uri photouri = Uri.parse(headUri);
                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), photouri);
                setPhoto(UtilPicture.comp(bitmap));
            } catch (Exception e) {
                showToast("操作失败，请稍后再试");
                e.printStackTrace();
            }
        }
        else if (CHOOSE_WEBSITE_REQUEST_CODE == requestCode && RESULT_OK == resultCode) {
            try {
                // The website chooser returns the id and the domain shown in the website row.
                ta_cid = data.getStringExtra("ta_cid");
                chengDanText.setText(data.getStringExtra("domain"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        /**
         * 选择联系人
         */
        else if(NEW_CHOOSE_CONTACT_REQUEST_CODE==requestCode&&-1==resultCode&&data!=null){
            // -1 is RESULT_OK. An extra that is not a List leaves the selection unchanged.
            // Otherwise the list replaces selectedContact, and contactTv shows "name mobile" per
            // contact, one per line.
            Serializable selectedContact1 = data.getSerializableExtra("selectedContact");

            if(!(selectedContact1 instanceof List)){
                return;
            }
            selectedContact=(List<Contact>)selectedContact1;
            contactTv.setText("");

            for (int i = 0; i <= selectedContact.size() - 1; i++) {

                contactTv.append(selectedContact.get(i).getContactname() + " " + selectedContact.get(i).getMobile());
                if (i <= selectedContact.size() - 2) {
                    contactTv.append("\n");
                }
            }
            justForClickContact.setText(contactTv.getText());
        }
        else if (CHOOSE_RATE_REQUEST_CODE == requestCode && CHOOSE_RATE_RESULT_CODE == resultCode && data != null) {
            // The rate name falls back to empty text on screen when absent.
            single_rate_code = data.getStringExtra("rate_code");
            rate_name = data.getStringExtra("rate_name");
            single_rate_tv.setText(TextUtils.isEmpty(rate_name) ? "" : rate_name);

            // Only the code "10" sets isNoChance; any other or empty code shows the time and plan
            // rows again.
            isNoChance = !TextUtils.isEmpty(single_rate_code) && single_rate_code.equals("10");
            if (isNoChance) {
                single_time_rl.setVisibility(View.GONE);
                single_plan_rl.setVisibility(View.GONE);
            } else {
                single_time_rl.setVisibility(View.VISIBLE);
                single_plan_rl.setVisibility(View.VISIBLE);
            }
        }
        else if (CHOOSE_MONEY_POWER_REQUEST_CODE == requestCode) {
            // The returned list replaces selectedMoneyPowers, and the text is rebuilt one entry
            // per line.
            if(-1==resultCode&&data!=null){
                Serializable selectMoneyPowers=data.getSerializableExtra("selectMoneyPower");
                if (selectMoneyPowers instanceof List) {
                    selectedMoneyPowers= (List<String>) selectMoneyPowers;
                    power_money_tv.setText("");
                    for (int i = 0; i < selectedMoneyPowers.size(); i++) {
                        String s = selectedMoneyPowers.get(i);
                        power_money_tv.append(s);

                        if (i < selectedMoneyPowers.size() - 1) {
                            power_money_tv.append("\n");
                        }
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Decodes the image at the uri, rotates it by the orientation read from its file path,
     * compresses it with compBitmap and puts it in the next free slot. Errors are printed, and the
     * loading dialog is dismissed either way.
     */
    private void onPhotoPicked(Uri uri) {
        try {
            bitmap = UtilPicture.decodeBitmapFromUri(UpdateVisitActivity.this, uri);

            int degree = UtilPicture.readPictureDegree(PathUtil.getRealPathFromUri(UpdateVisitActivity.this, uri));

            bitmap = UtilPicture.rotateBitmap(bitmap, degree);

            setPhoto(UtilPicture.compBitmap(bitmap));
        } catch (Exception e) {
            e.printStackTrace();
        }
        cacelWaitingDialog();
    }

    @Override
    protected void onDestroy() {
        // 清除联系人信息
        addNewContact.clear();
        super.onDestroy();
        // 请求取消
        if (getDialogListRequest != null) {
            // Cancels every queued request tagged LIST, which is the detail load.
            requestQueue.cancelAll(JSONOBJECT_REQUEST_LIST);
        }
    }

    /**
     * Recycles each held bitmap, printing any failure, and nulls the bitmap, photo view and root
     * references.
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
     * Puts the stored images into the leading slots: each path is inserted into uploadResult at
     * its index, then its view loads the full URL through Glide and its root is shown. It is
     * called once per load and expects at most five paths, since the slot arrays have five
     * entries.
     */
    private void updateImageState(List<String> imageList) {
        if (imageList != null && imageList.size() > 0) {
            for (int i = 0; i < imageList.size(); i++) {
                final String s = imageList.get(i);
                if (!TextUtils.isEmpty(s)) {
                    uploadResult.add(i, s);
                }
            }
            String baseUrl = "";
            try {
                URL url = new URL(Constants.BASE_URL);
                baseUrl = url.getProtocol() + "://" + url.getHost();
                if (url.getPort() > 0) {
                    baseUrl = baseUrl + ":" + url.getPort();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            glideTask = imageList.size();
            for (int i = 0; i < imageList.size(); i++) {
                final String p = Constants.replaceDomain(baseUrl + uploadResult.get(i));
                // Adds a progress bar and hides it again at once, and shows the slot's close
                // button; Glide loads asynchronously, so nothing here waits for it.
                showImageLoading(i, true);
                showImageLoading(i, false);
                bitmaps[i] = bitmap;
                Glide.with(this).load(p).into(photoViews[i]);
                photoRoots[i].setVisibility(View.VISIBLE);
                if (i == bitmaps.length - 1) {
                    photoRootAdd.setVisibility(View.GONE);
                }
                // The countdown runs synchronously inside the loop, so showPhotoClose runs once
                // the last path has been handed to Glide.
                glideTask--;
                if (glideTask <= 0) {
                    showPhotoClose();
                }
            }
            // The add tile hides only when exactly five images were loaded.
            photoRootAdd.setVisibility(5 == imageList.size() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Shows all five close buttons, including those of slots that are still hidden.
     */
    private void showPhotoClose() {
        photoClose0.setVisibility(View.VISIBLE);
        photoClose1.setVisibility(View.VISIBLE);
        photoClose2.setVisibility(View.VISIBLE);
        photoClose3.setVisibility(View.VISIBLE);
        photoClose4.setVisibility(View.VISIBLE);
    }

    /**
     * When show is true it sets a placeholder and adds a progress bar; when false it hides the
     * slot's progress bars. Either way the slot's close button becomes visible, and an index
     * outside 0 to 4 changes no close button.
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
                photoClose0.setVisibility(View.VISIBLE);
                break;
            case 1:
                photoClose1.setVisibility(View.VISIBLE);
                break;
            case 2:
                photoClose2.setVisibility(View.VISIBLE);
                break;
            case 3:
                photoClose3.setVisibility(View.VISIBLE);
                break;
            case 4:
                photoClose4.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Adds a 15 dp progress bar centred in the slot root, with 4 dp top and right margins, and
     * shows the root; the cast requires the root to be a FrameLayout.
     */
    private void addProgressView(FrameLayout rootView) {
        final android.widget.ProgressBar progressBar = new android.widget.ProgressBar(rootView.getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dp2px(15), dp2px(15));
        params.gravity = Gravity.CENTER;
        params.topMargin = dp2px(4);
        params.rightMargin = dp2px(4);
        rootView.addView(progressBar, params);
        rootView.setVisibility(View.VISIBLE);
    }

    /**
     * Hides every direct ProgressBar child without removing it, so each add and hide pair leaves
     * one more hidden bar in the root.
     */
    private void hideProgressView(ViewGroup rootView) {
        for (int i = 0, count = rootView.getChildCount(); i < count; i++) {
            final View child = rootView.getChildAt(i);
            if (child instanceof ProgressBar) {
                child.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Puts the bitmap in the first empty slot at or after the stored images and shows it. A null
     * bitmap or five full slots change nothing, and filling slot 4 hides the add tile.
     */
    private void setPhoto(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        final int remainCount = uploadResult.size();
        for (int i = remainCount; i < bitmaps.length; i++) {
            if (bitmaps[i] == null) {
                bitmaps[i] = bitmap;
                photoViews[i].setImageBitmap(bitmap);
                photoRoots[i].setVisibility(View.VISIBLE);
                if (i == bitmaps.length - 1) {
                    photoRootAdd.setVisibility(View.GONE);
                }
                return;
            }
        }
    }

    /**
     * Removes the photo at index and closes the gap; the add tile reappears because a slot is now
     * free.
     */
    private void closePhoto(int index) {
        photoRootAdd.setVisibility(View.VISIBLE);
        // The index falls among the server images: its path is removed, and later paths, bitmaps
        // and views move down one slot.
        if (uploadResult.size() >= index + 1) {
            uploadResult.remove(index);
            for (int i = index; i < bitmaps.length - 1; i++) {
                bitmaps[i] = bitmaps[i + 1];
                photoViews[i].setImageDrawable(photoViews[i + 1].getDrawable());
                photoRoots[i].setVisibility(photoRoots[i + 1].getVisibility());
            }
            bitmaps[bitmaps.length - 1] = null;
            photoViews[bitmaps.length - 1].setImageBitmap(null);
            photoRoots[bitmaps.length - 1].setVisibility(View.GONE);
        } else {
            // For a new local photo, later bitmaps move down one slot until the first empty slot
            // ends the shift. Example with photos in slots 2 and 3: closing 2 moves slot 3's
            // bitmap into 2 and hides 3, then the loop stops at empty slot 4.
            for (int i = index; i < bitmaps.length; i++) {
                if (i + 1 == bitmaps.length) {
                    bitmaps[i] = null;
                    photoViews[i].setImageBitmap(null);
                    photoRoots[i].setVisibility(View.GONE);
                } else {
                    if ((bitmaps[i] = bitmaps[i + 1]) == null) {
                        photoViews[i].setImageBitmap(null);
                        photoRoots[i].setVisibility(View.GONE);
                        break;
                    } else {
                        photoViews[i].setImageBitmap(bitmaps[i]);
                        photoViews[i + 1].setImageBitmap(null);
                        photoRoots[i].setVisibility(View.VISIBLE);
                        photoRoots[i + 1].setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Returns 5 minus the index of the first empty slot after the stored images, or 0 when all
     * slots are full. Example: 2 stored paths and a bitmap in slot 2 give 5 - 3 = 2.
     */
    private int getRemainPhotoCount() {
        for (int i = uploadResult.size(); i < bitmaps.length; i++) {
            if (bitmaps[i] == null) {
                return bitmaps.length - i;
            }
        }
        return 0;
    }

    /**
     * Binds the five slots in order, so the array index, the view id suffix and the close
     * handler's index always agree.
     */
    private void initPhotoAdd() {
        final ViewGroup viewGroup = findViewById(R.id.pic_layout);
        photoRoot0 = viewGroup.findViewById(R.id.photo_root_0);
        photo0 = viewGroup.findViewById(R.id.photo_iv_0);
        photoClose0 = viewGroup.findViewById(R.id.photo_iv_close_0);
        photoViews[0] = photo0;
        photoRoots[0] = photoRoot0;
        photoClose0.setOnClickListener(v -> {
            closePhoto(0);
        });

        photoRoot1 = viewGroup.findViewById(R.id.photo_root_1);
        photo1 = viewGroup.findViewById(R.id.photo_iv_1);
        photoClose1 = viewGroup.findViewById(R.id.photo_iv_close_1);
        photoViews[1] = photo1;
        photoRoots[1] = photoRoot1;
        photoClose1.setOnClickListener(v -> {
            closePhoto(1);
        });

        photoRoot2 = viewGroup.findViewById(R.id.photo_root_2);
        photo2 = viewGroup.findViewById(R.id.photo_iv_2);
        photoClose2 = viewGroup.findViewById(R.id.photo_iv_close_2);
        photoViews[2] = photo2;
        photoRoots[2] = photoRoot2;
        photoClose2.setOnClickListener(v -> {
            closePhoto(2);
        });

        photoRoot3 = viewGroup.findViewById(R.id.photo_root_3);
        photo3 = viewGroup.findViewById(R.id.photo_iv_3);
        photoClose3 = viewGroup.findViewById(R.id.photo_iv_close_3);
        photoViews[3] = photo3;
        photoRoots[3] = photoRoot3;
        photoClose3.setOnClickListener(v -> {
            closePhoto(3);
        });

        photoRoot4 = viewGroup.findViewById(R.id.photo_root_4);
        photo4 = viewGroup.findViewById(R.id.photo_iv_4);
        photoClose4 = viewGroup.findViewById(R.id.photo_iv_close_4);
        photoViews[4] = photo4;
        photoRoots[4] = photoRoot4;
        photoClose4.setOnClickListener(v -> {
            closePhoto(4);
        });

        photoRootAdd = viewGroup.findViewById(R.id.photo_add_root);
        // The picker dialog is told how many slots are free.
        photoRootAdd.setOnClickListener(v -> {
            choseimdialog.show(getRemainPhotoCount());
        });
    }

    /**
     * Converts dp to pixels with truncation: 15 dp at density 2.75 gives 41 px.
     */
    private int dp2px(int dp) {
        return (int) (getResources().getDisplayMetrics().density * dp);
    }

    /**
     * Sets the remark label from signType: 1 and 2 pick their own labels, and any other value is
     * reset to 0 with the default label. For 2 with websites, the website row shows; it is
     * enabled, with its arrow, only when there are several, and a single website is filled in
     * directly from webSiteList.
     */
    private void updateMoreInfo() {
        String s = "备注";
        switch (signType) {
            case 1:
                s = "当前进展描述";
                break;
            case 2:
                s = "客户描述";
                if (websiteSize > 0) {
                    hasChengDan = true;
                    chengDan.setVisibility(View.VISIBLE);
                    chengDan.setEnabled(websiteSize > 1);
                    findViewById(R.id.arrow_1).setVisibility(websiteSize > 1 ? View.VISIBLE : View.INVISIBLE);
                    if (1 == websiteSize) {
                        try {
                            final JSONObject jsonObject = new JSONArray(webSiteList).optJSONObject(0);
                            ta_cid = jsonObject.optString("ta_cid");
                            chengDanText.setText(jsonObject.optString("domain"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            default:
                signType = 0;
                break;
        }
        tag.setText(s);
    }

    /**
     * Limits contactTv's width to its parent's width minus the job title's text width, never below
     * 150 px. A 600 px parent and a 120 px suffix give 480; before layout the parent width is 0,
     * which gives 150.
     */
    private void adjustContactNameWidth() {
        if (contactTv.getParent() instanceof View) {
            try {
                final Paint jobLabelPaint = jobTitle.getPaint();
                final String str = jobTitle.getText().toString();
                final int textWidth = (int) jobLabelPaint.measureText(str);
                final View viewGroup = (View) contactTv.getParent();
                int w = viewGroup.getWidth();
                w = w - textWidth;
                contactTv.setMaxWidth(w < 150 ? 150 : w);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

}
