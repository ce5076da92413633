/*
 * Builds the form for recording a customer visit, loads its choice lists and defaults from the
 * server, and submits everything as one multipart request. onCreate binds the views, wires the
 * listeners and then fetches data for the customer id taken from the launching intent. Most
 * choices come back through onActivityResult, which stores them in fields that the submit handler
 * later validates and sends. Photos sit in a five-slot bitmap array that is kept packed from index
 * 0. On submit, each photo is uploaded in turn, and the form request is queued only after every
 * upload succeeds. A static list counts contacts that other screens add during the visit.
 */
package com.obtania.salesmanage.ui.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.obtania.salesmanage.BaseActivity;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.adapter.AddcreAapter;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.model.AddContactMdel;
import com.obtania.salesmanage.model.Assit;
import com.obtania.salesmanage.model.Contact;
import com.obtania.salesmanage.ui.view.BottomChoseimdialog;
import com.obtania.salesmanage.ui.view.CustomDatePicker;
import com.obtania.salesmanage.ui.view.CustomToast;
import com.obtania.salesmanage.ui.view.IntentionSeekBar;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.JsonParser;
import com.obtania.salesmanage.utils.LogUtil;
import com.obtania.salesmanage.utils.MultipartEntity;
import com.obtania.salesmanage.utils.MultipartRequest;
import com.obtania.salesmanage.utils.PathUtil;
import com.obtania.salesmanage.utils.PermissionUtilM;
import com.obtania.salesmanage.utils.SharePreferencesUtil;
import com.obtania.salesmanage.utils.UtilPicture;
import com.obtania.salesmanager.takephoto.model.TImage;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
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
 * 拜访记录添加页面
 */
public class AddRecordActivity extends BaseActivity {

    private Bitmap bitmap = null;
    /**
     * Static, so it is shared by every instance and survives between screens. It is cleared in
     * onCreate and in onDestroy, and its size is sent as add_num. The static helpers at the end of
     * the class let other screens register or remove ids while this form is open.
     */
    private static final List<String> addNewContact = new ArrayList<>();

    /**
     * Public, so code outside this class can start the gallery picker or the camera with these
     * codes; the results land in the matching branches of onActivityResult.
     */
    public static final int CHOOSE_PIC_CODE = 5001;
    public static final int CHOOSE_CMARE_CODE = 5002;
    /**
     * Used when launching ChooseMoneyPowerActivity; that branch checks RESULT_OK, not the result
     * code declared below.
     */
    private static final int CHOOSE_MONEY_POWER_REQUEST_CODE = 5003;   //选择钱权挡请请求码
    private static final int CHOOSE_MONEY_POWER_RESULT_CODE = 5004;   //选择钱权挡返回码
    /**
     * The platform picker result is accepted on RESULT_OK and read from the "selectPlatform"
     * extra.
     */
    private static final int CHOOSE_PLATFORM = 5501;
    /**
     * The rate picker must answer with CHOOSE_RATE_RESULT_CODE and return "rate_code" and
     * "rate_name" extras.
     */
    public static final int CHOOSE_RATE_REQUEST_CODE = 3003;
    public static final int CHOOSE_RATE_RESULT_CODE = 3004;
    /**
     * The website picker result is accepted on RESULT_OK and read from the "ta_cid" and "domain"
     * extras.
     */
    public static final int CHOOSE_WEBSITE_REQUEST_CODE = 2101;

    public static final int CHOOSE_SALES_REQUEST_CODE = 2000;
    public static final int CHOOSE_SALES_ACCOMPANY_REQUEST_CODE = 2003;
    public static final int CHOOSE_TIME_REQUEST_CODE = 1000;
    public static final int CHOOSE_TYPE_REQUEST_CODE = 3000;
    public static final int CHOOSE_CONTACT_REQUEST_CODE = 6001;
    private static final int NEW_CHOOSE_CONTACT_REQUEST_CODE = 8939;  // 新版  选完了联系人回来

    public static final int CHOOSE_SALES_RESULT_CODE = 2001;
    public static final int CHOOSE_SALES_ACCOMPANY_RESULT_CODE = 2004;
    public static final int CHOOSE_TIME_RESULT_CODE = 1001;
    public static final int CHOOSE_TYPE_RESULT_CODE = 3001;
    /**
     * Equal to CHOOSE_CONTACT_REQUEST_CODE, so the old contact dialog must answer with 6001 for
     * its choice to be applied.
     */
    public static final int CHOOSE_CONTACT_RESULT_CODE = 6001;
    /**
     * Request and result codes share the value 8001; AddContactActivity must return 8001 with a
     * "CONTACT" extra.
     */
    public static final int ADD_NEW_CONTACTS_REQUESTCODE = 8001;
    /**
     * Returned by the old contact dialog when the user asks to create a contact; it opens
     * AddContactActivity rather than filling the form.
     */
    public static final int CHOOSE_CONTACT_ADD_RESULT_CODE = 7001;
    public static final int ADD_NEW_CONTACTS_RESULTCODE = 8001;
    //选择地址
    public static final int CHOOSE_ADDRE_REQUEST_CODE = 9101;
    /**
     * The address picker must answer with this code and provide "addre", "lat" and "lng" extras.
     */
    public static final int CHOOSE_ADRE_RESULT_CODE = 9102;
    private String cid;     //客户id
    private String uid;     //拜访销售Id
    private String uid_accompany;     //陪访人
    private String type;        //拜访类型
    private String remark;      //备注
    private String visitname;   //陪访销售名
    private String visitname_accompany;   //陪访销售名
    private String visittime;       //上门时间
    /**
     * Raw type list text from the server, passed unparsed to DialogActivity, which builds the
     * choice list from it.
     */
    private String callTypeList;
    private String callTypeName;
    /**
     * Prefilled from the customer record in initData and replaced by the address picker. Latitude
     * and longitude stay strings and are sent as they are.
     */
    private String visitAddr;
    private String visitLat;
    private String visitLng;
    private String lianxiren;
    /**
     * Read from the phone field on submit; it is not among the required fields checked there.
     */
    private String mobile;
    // 提交按钮
    private Button submit;
    //侧边栏上的客户姓名
    private TextView consumerEt;
    //拜访销售
    private TextView visitSalesTv;
    //拜访销售陪访
    private TextView visit_sales_accompany_tv;
    //上门销售
    private TextView doorSalesEt;
    //上门时间
    private TextView doorTimeTv;
    private RelativeLayout doorTimeLayout;
    //拜访类型
    private TextView callTypeTv;
    // 联系人
    private EditText contactTv;
    private TextView jobTitle;
    private EditText contactPhoneEt;
    //联系人职位列表
    private String positionList;
    /**
     * Raw helper and trainee list texts from the server, each handed unparsed to
     * PeiFangRenListActivity together with the current uid.
     */
    private String visitSalesList;
    private String visitSalesCompanyList;
    //备注
    private EditText remarkEt;
    //添加图片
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
    private View photoRoot0;
    private View photoRoot1;
    private View photoRoot2;
    private View photoRoot3;
    private View photoRoot4;
    private View photoRootAdd;
    //返回
    private ImageView back;
    //网络请求队列
    private RequestQueue requestQueue;
    //月
    private int mMonth;
    //日
    private int mDay;
    //年
    private int mYear;
    //弹窗
    BottomChoseimdialog choseimdialog;
    //标题
    private TextView tag;
    //是否签约?
    private boolean maybe;
    //是否点选过可能签约
    private boolean hasClickMaybe = false;
    //签约可能性
    private String maybeLevel;
    //可能签约网站
    private String maybeWebsite;
    //预计签约日期
    private String maybeDate;
    //预计回款日期
    private String maybeBackDate;
    //签约金额
    private String maybeMoney;
    // 拜访问题及解决办法
    private String solution;
    private RelativeLayout visitSalesLayout;
    private RelativeLayout callTypeLayout;

    private ScrollView scrollView;

    private String name;
    private String rate_name;   //预计签约概率文字说明
    private String contactname;
    private String cpid;
    //名片
    private TextView cardTv;
    //编辑物流
    private TextView edit_logistics_tv;

    //可签约网站
    private View chengDan;
    //可签约网站名
    private TextView chengDanText;
    //拜访销售陪访布局
    private RelativeLayout visit_sales_accompany_layout;

    // 现在的地址
    private TextView addressTv;
    private RelativeLayout addressLayout;
    private TextView justForClickContact;
    private CustomDatePicker customDatePicker1;
    private CustomDatePicker customDatePicker2;
    private CustomDatePicker customDatePicker3;

    //可能签约日期
    private TextView maybeDateTV;
    //预计回款日期
    private TextView maybeBackDateTV;

    //更多信息
    private View moreInfo;
    //更多信息扩展内容
    private View newContent;


    /**
     * Assigned in initViews, which runs before initData reads the token through it.
     */
    SharePreferencesUtil sp;

    //获取拜访类型
    private static final String JSONOBJECT_REQUEST_LIST = "LIST";
    /**
     * Kept so onDestroy can cancel the pending load by its tag.
     */
    private JsonObjectRequest getDialogListRequest;


    //钱权挡
    private RelativeLayout power_money_rl;
    private TextView power_money_tv;
    /**
     * Options from the server, passed to ChooseMoneyPowerActivity together with the current
     * selection.
     */
    private List<String> money_power_list = new ArrayList<>();
    //选择预计签约概率
    private RelativeLayout single_rate_rl;
    private TextView single_rate_tv;
    /**
     * Code from the rate picker; the value "10" sets isNoChance, which hides and skips the sign
     * time and plan fields.
     */
    private String single_rate_code;
    /**
     * Key to label map filled from "play_rate_list" and passed whole to the rate picker.
     */
    private Map<String, String> play_rate_list = new HashMap<>();
    //预计签约时间
    private RelativeLayout single_time_rl;
    private TextView single_time_tv;
    //预计签约方案
    private RelativeLayout single_plan_rl;
    private EditText single_plan_edt;

    //签单时间 dialog
    private CustomDatePicker single_date_picker;
    /**
     * True only when signType is 2 and the server listed at least one website; only then is a
     * website required and ta_cid sent.
     */
    private boolean hasChengDan = false;
    /**
     * Contacts chosen in ChooseContactActivity. On submit every id is sent, and the first one
     * becomes cpid.
     */
    private List<Contact> selectedContact; //选择的联系人
    /**
     * Null until the platform picker returns; submit requires at least one entry.
     */
    private List<String> selectedPlatforms;
    // 选择平台
    private TextView platformText;
    //联系人布局
    private View contactLayout;
    /**
     * Built in initXianSuoDialog once data arrives; until then a tap on the clue row does nothing.
     */
    private Dialog xiansuoDialog;
    private TextView xian_suo;
    /**
     * Key of the chosen clue stage. It is required only while the clue row is visible and is sent
     * as clue_stage.
     */
    private String xiansuo_value;   //线索选择的内容
    private View xiansuo_ll_content;


    /**
     * Index of the slot being uploaded; the upload callback advances it and a failure resets it to
     * 0.
     */
    private int uploadIndex = 0;
    /**
     * Server file names returned by the uploads, in slot order. It is cleared at the start of each
     * submit and becomes the visit_img[] parts.
     */
    private final List<String> uploadResult = new ArrayList<>();
    /**
     * Five photo slots, filled from index 0 with no gaps. setPhoto adds at the first empty slot
     * and closePhoto shifts later slots left, so the first null marks the end.
     */
    private final Bitmap[] bitmaps = new Bitmap[5];
    /**
     * Slot views, filled by initPhotoAdd at matching indexes so bitmaps[i] is shown in
     * photoViews[i] inside photoRoots[i].
     */
    private final ImageView[] photoViews = new ImageView[5];
    private final View[] photoRoots = new View[5];

    //更多信息
    private int signType = 0;
    /**
     * Count of websites in "ta_list"; updateMoreInfo shows the website row only when this is above
     * 0 and enables the picker only above 1.
     */
    private int websiteSize = 0;
    /**
     * JSON array text of the websites. It starts as "[]" so the website picker always gets a
     * parseable array.
     */
    private String webSiteList = "[]";
    private String ta_cid = "";
    /**
     * Every platform the server offers, handed to ChoosePlatformActivity.
     */
    private final List<String> allPlatforms = new ArrayList<>();
    private TextView lastIntentionResult;
    private IntentionSeekBar intentionSeekBar;
    private View paymentIntentionRoot;
    /**
     * Follow-visit candidates from the server. Each item's selected flag marks the chosen ones,
     * and submit requires at least one.
     */
    private final List<Assit> followList = new ArrayList<>();
    private TextView follow_visit_sales_accompany_tv;
    private RelativeLayout follow_visit_sales_accompany_layout;

    /**
     * Set when the server's pay_intention block has is_show 1; the seek bar must then be above 0
     * to submit.
     */
    private boolean needEvaluate = false;

    /**
     * True when the chosen rate code is "10"; the sign time and plan are then neither required nor
     * sent.
     */
    private boolean isNoChance;

    /**
     * findViews must run before initViews, which uses the bound fields, and initViews must run
     * before initData, which reads sp and requestQueue. cid is read before initData because the
     * load URL includes it; the listeners read cid only when tapped.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_record);
        findViews();
        initViews();
        // A new form starts with no added contacts, even if an earlier instance left ids in the
        // static list.
        addNewContact.clear();

        choseimdialog = new BottomChoseimdialog(this);
        Intent intent = getIntent();
        cid = intent.getStringExtra("cid");
        // 网络请求
        initData();
        // The four pickers are built after the load request is queued; its response arrives later
        // on the main thread, so they exist before the user can open them.
        initDatePicker();
        initDatePicker2();
        initDatePicker3();
        initSinDatePicker();

        toPermission();
    }

    /**
     * Requests storage and camera access with request code 1 if any one of the three permissions
     * is missing. API 33 and above checks the media permissions instead of the storage ones, and
     * below API 23 nothing is asked.
     */
    private void toPermission() {
        String[] permissions = new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA};

        String[] permissions2 = new String[]{
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.CAMERA};

        // Checks stop at the first missing permission, and that request asks for the whole set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < 33) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                PermissionUtilM.requestPermissions(this, 1, permissions);
            } else if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                PermissionUtilM.requestPermissions(this, 1, permissions);
            } else if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                PermissionUtilM.requestPermissions(this, 1, permissions);
            }
        } else if (Build.VERSION.SDK_INT >= 33) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                PermissionUtilM.requestPermissions(this, 1, permissions2);
            } else if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                PermissionUtilM.requestPermissions(this, 1, permissions2);
            } else if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                PermissionUtilM.requestPermissions(this, 1, permissions2);
            }
        }
    }

    /**
     * 绑定
     */
    private void findViews() {
        // The clue stage row; initData hides it unless the server sets is_show to 1.
        xiansuo_ll_content = findViewById(R.id.xiansuo_ll_content);
        xian_suo = xiansuo_ll_content.findViewById(R.id.xian_suo);
        xian_suo.setHint(Html.fromHtml("<font color='#b1b1b1'>请选择</font><font color='#f17c26'>(必填)</font>"));
        xiansuo_ll_content.setOnClickListener(v -> {
            if (xiansuoDialog != null) {
                xiansuoDialog.show();
            }
        });

        platformText = findViewById(R.id.platform_content);
        platformText.setHint(Html.fromHtml("<font color='#b1b1b1'>请选择</font><font color='#f17c26'>(必填)</font>"));
        // The picker receives both the current selection and the full list so it can mark the
        // already chosen items.
        platformText.setOnClickListener(v -> {
            Intent intent = new Intent(AddRecordActivity.this, ChoosePlatformActivity.class);
            intent.putExtra("alreadyChoose", (Serializable) selectedPlatforms);
            intent.putExtra("allPlatforms", (Serializable) allPlatforms);
            startActivityForResult(intent, CHOOSE_PLATFORM);
        });

        submit = findViewById(R.id.RButton);//提交
        consumerEt = findViewById(R.id.consumer_et);//客户
        doorSalesEt = findViewById(R.id.door_sales_et);//销售
        // The sales field starts with the signed-in user's name from preferences.
        doorSalesEt.setText(SharePreferencesUtil.getInstance().getUserName());
        doorTimeTv = findViewById(R.id.door_time_tv);//拜访时间
        doorTimeLayout = findViewById(R.id.door_time_layout);//拜访时间
        visitSalesTv = findViewById(R.id.visit_sales_tv);//销售同行
        visitSalesLayout = findViewById(R.id.visit_sales_layout);//销售同行布局
        callTypeTv = findViewById(R.id.call_type_tv);//拜访类型
        callTypeLayout = findViewById(R.id.call_type_layout);//拜访类型布局
        back = findViewById(R.id.fahui);//返回
        remarkEt = findViewById(R.id.mark_tv);//备注
        contactTv = findViewById(R.id.contact_tv);//联系人
        justForClickContact = findViewById(R.id.just_for_click_contact);//联系人
        // A tap anywhere on the contact row focuses the field, moves the cursor to the end and
        // opens the keyboard. Exceptions are printed and the tap is ignored.
        ViewParent parent = contactTv.getParent();
        if (parent instanceof View) {
            ((View) parent).setOnClickListener(v -> {
                try {
                    contactTv.requestFocus();
                    contactTv.setSelection(contactTv.getText().length());
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(contactTv, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }

        jobTitle = findViewById(R.id.job_title);//联系人职位
        // Focus listeners on input fields scroll them into view after the keyboard opens.
        contactTv.setOnFocusChangeListener(createFocusListener());
        contactLayout = findViewById(R.id.contact_layout);
        contactPhoneEt = findViewById(R.id.contact_phone_tv);//联系人电话
        contactPhoneEt.setOnFocusChangeListener(createFocusListener());
        addressLayout = findViewById(R.id.address_layout);//拜访地址
        addressTv = findViewById(R.id.address_tv);//拜访地址
        cardTv = findViewById(R.id.card_tv);//名片
        edit_logistics_tv = findViewById(R.id.edit_logistics_tv);//编辑物流

        // Opens the logistics editor for the same customer; it is not started for a result, so
        // nothing returns here.
        edit_logistics_tv.setOnClickListener(v -> {
            Intent intent = new Intent(this, EditLogisticsInfoActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("cid", cid);
            intent.putExtras(bundle);
            startActivity(intent);
        });

        newContent = findViewById(R.id.new_content);
        maybeDateTV = findViewById(R.id.maybe_date);
        maybeBackDateTV = findViewById(R.id.maybe_back_date);

        // Both planned date pickers open at today, whatever date is already shown.
        findViewById(R.id.date_2).setOnClickListener(v -> {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            customDatePicker2.show(sdf.format(new Date()));
        });
        findViewById(R.id.date_3).setOnClickListener(v -> {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            customDatePicker3.show(sdf.format(new Date()));
        });

        moreInfo = findViewById(R.id.more_info);
        tag = findViewById(R.id.tag);
        chengDan = findViewById(R.id.maybe_website_root);
        chengDanText = findViewById(R.id.maybe_website);

        visit_sales_accompany_layout = findViewById(R.id.visit_sales_accompany_layout);
        visit_sales_accompany_tv = findViewById(R.id.visit_sales_accompany_tv);

        follow_visit_sales_accompany_layout = findViewById(R.id.follow_visit_sales_accompany_layout);
        follow_visit_sales_accompany_tv = findViewById(R.id.follow_visit_sales_accompany_tv);

        // These fields sit in the expandable sign section, so they also get the scroll-on-focus
        // behaviour.
        findViewById(R.id.maybe_level).setOnFocusChangeListener(createFocusListener());
        findViewById(R.id.maybe_money).setOnFocusChangeListener(createFocusListener());
        findViewById(R.id.solution_tv).setOnFocusChangeListener(createFocusListener());


        power_money_rl = findViewById(R.id.power_money_rl);
        single_rate_rl = findViewById(R.id.single_rate_rl);
        single_time_rl = findViewById(R.id.single_time_rl);
        single_plan_rl = findViewById(R.id.single_plan_rl);

        power_money_tv = findViewById(R.id.power_money_tv);
        single_rate_tv = findViewById(R.id.single_rate_tv);
        single_time_tv = findViewById(R.id.single_time_tv);
        single_plan_edt = findViewById(R.id.single_plan_edt);

        // Must run before any setPhoto or closePhoto call, because it fills photoViews and
        // photoRoots.
        initPhotoAdd();

        paymentIntentionRoot = findViewById(R.id.payment_intention);
        lastIntentionResult = findViewById(R.id.last_intention);
        intentionSeekBar = findViewById(R.id.intention_seekbar);
    }

    // ====== 页面 View 布局相关 ====
    private void initViews() {
        // The scroll view is used by the focus listeners and by the auto-scroll when the sign
        // section opens.
        scrollView = findViewById(R.id.add_srollview);
        sp = SharePreferencesUtil.getInstance();
        // Shared Volley queue used for the load, the image uploads and the submit.
        requestQueue = HelperVolley.getInstance().getRequestQueue();

        setTitle(R.string.add_visit_recorder);
        submit.setVisibility(View.VISIBLE);//提交
        submit.setText(getResources().getString(R.string.submit));
        submit.setTextSize(13);
        submit.setTextColor(getResources().getColor(R.color.white));
        contactTv.setHint(Html.fromHtml("<font color='#b1b1b1'>请选择</font><font color='#f17c26'>(必填)</font>"));

        // Only the hint is switched: cleared while the field has text and restored when it is
        // emptied, so the required marker shows only on an empty field.
        contactTv.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                contactTv.setHint(editable.length() > 0 ? "" : Html.fromHtml("<font color='#b1b1b1'>请选择</font><font color='#f17c26'>(必填)</font>"));
            }
        });

        visitSalesTv.setHint(Html.fromHtml("<font color='#b1b1b1'>请选择</font><font color='#f17c26'>(必填)</font>"));
        callTypeTv.setHint(Html.fromHtml("<font color='#b1b1b1'>请选择</font><font color='#f17c26'>(必填)</font>"));
        addressTv.setHint(Html.fromHtml("<font color='#b1b1b1'>请选择</font><font color='#f17c26'>(必填)</font>"));
        contactPhoneEt.setHint(Html.fromHtml("<font color='#b1b1b1'>请补充</font><font color='#f17c26'>(必填)</font>"));
        remarkEt.setHint(Html.fromHtml("<font color='#b1b1b1'>简要介绍拜访情况和对客户的判断</font><font color='#f17c26'>(必填)</font>"));
        cardTv.setText(Html.fromHtml("<font color='#b1b1b1'>上传拜访客户的纸质名片、客户公司前台照片等带有客户公司名称的图片，不要上传无法确认是否是此公司的图片</font><font color='#f17c26'>(必填)</font>"));

        power_money_tv.setHint(Html.fromHtml("<font color='#b1b1b1'>请选择，可多选</font><font color='#f17c26'>(必填)</font>"));
        single_rate_tv.setHint(Html.fromHtml("<font color='#b1b1b1'>请选择</font><font color='#f17c26'>(必填)</font>"));
        single_time_tv.setHint(Html.fromHtml("<font color='#b1b1b1'>请选择</font><font color='#f17c26'>(必填)</font>"));
        single_plan_edt.setHint(Html.fromHtml("<font color='#b1b1b1'>请填写</font><font color='#f17c26'>(必填)</font>"));

        // The visit time picker opens at the time currently shown, which initDatePicker sets to
        // now.
        doorTimeLayout.setOnClickListener(view -> customDatePicker1.show(doorTimeTv.getText().toString()));

        power_money_rl.setOnClickListener(v -> {
            Intent addIntent = new Intent(this, ChooseMoneyPowerActivity.class);
            addIntent.putExtra("alreadyChoose", (Serializable) selectedMoneyPowers);
            addIntent.putExtra("allMoneyPowers", (Serializable) money_power_list);
            startActivityForResult(addIntent, CHOOSE_MONEY_POWER_REQUEST_CODE);
        });

        // DialogActivity's mode is chosen by the "lable" value; 20 shows the rate choices from
        // play_rate_list.
        single_rate_rl.setOnClickListener(v -> {
            Intent intent = new Intent(AddRecordActivity.this, DialogActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("lable", 20);
            bundle.putSerializable("play_rate_list", (Serializable) play_rate_list);
            intent.putExtra("bundle", bundle);
            startActivityForResult(intent, CHOOSE_RATE_REQUEST_CODE);
        });

        // Opens at the already chosen date, or at today when none is chosen.
        single_time_rl.setOnClickListener(v -> {
            SimpleDateFormat bdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            Date bd = new Date();
            String bTime = bdf.format(bd);
            String time = single_time_tv.getText().toString().trim();
            if (TextUtils.isEmpty(time)) {
                single_date_picker.show(bTime);
            } else {
                single_date_picker.show(time);
            }
        });

        // "lable" 2 chooses the helper mode; the current uid lets the list mark the present
        // choice.
        visitSalesLayout.setOnClickListener(view -> {
            Intent dialogIntent = new Intent(AddRecordActivity.this, PeiFangRenListActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("lable", 2);
            bundle.putString("list", visitSalesList);
            bundle.putString("uid", uid);
            dialogIntent.putExtra("bundle", bundle);
            startActivityForResult(dialogIntent, CHOOSE_SALES_REQUEST_CODE);
        });

        // Same screen in mode 3 with the trainee list; the result fills uid_accompany, which is
        // sent as student_uid and is not required.
        visit_sales_accompany_layout.setOnClickListener(view -> {
            Intent dialogIntent = new Intent(AddRecordActivity.this, PeiFangRenListActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("lable", 3);
            bundle.putString("list", visitSalesCompanyList);
            bundle.putString("uid", uid);
            dialogIntent.putExtra("bundle", bundle);
            startActivityForResult(dialogIntent, CHOOSE_SALES_ACCOMPANY_REQUEST_CODE);
        });

        // Request code 3100 is a literal matched in onActivityResult. The whole followList goes
        // out, and the returned list replaces it, selection flags included.
        follow_visit_sales_accompany_layout.setOnClickListener(view -> {
            Intent dialogIntent = new Intent(AddRecordActivity.this, GenFangRenListActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("lable", 12);
            bundle.putSerializable("assitList", (Serializable) followList);
            dialogIntent.putExtra("bundle", bundle);
            startActivityForResult(dialogIntent, 3100);
        });

        // DialogActivity in mode 3 with the type list; the current type is passed so it can be
        // marked.
        callTypeLayout.setOnClickListener(view -> {
            Intent intent1 = new Intent(AddRecordActivity.this, DialogActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("lable", 3);
            bundle.putString("list", callTypeList);
            bundle.putString("type", type);
            intent1.putExtra("bundle", bundle);
            startActivityForResult(intent1, CHOOSE_TYPE_REQUEST_CODE);
        });

        // 点击空白处收起键盘
        findViewById(R.id.hole_layout).setOnClickListener(v -> {
            LogUtil.i(TAG, "hole_layout onclick");
            // Hides the keyboard through the contact field's window token, which works whichever
            // field has focus.
            InputMethodManager imm = (InputMethodManager) getApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(contactTv.getApplicationWindowToken(), 0);
        });

        // Passes the current location so the place picker can open on it.
        addressLayout.setOnClickListener(v -> {
            Intent intent1 = new Intent(AddRecordActivity.this, NeedpalceActivity.class);
            intent1.putExtra("visitLng", visitLng);
            intent1.putExtra("visitLat", visitLat);
            intent1.putExtra("visitAddr", visitAddr);
            startActivityForResult(intent1, CHOOSE_ADDRE_REQUEST_CODE);
        });


        // Mode 14 shows the websites from webSiteList; tapping only does anything while the row is
        // enabled, which updateMoreInfo allows only when there are two or more sites.
        chengDan.setOnClickListener(view -> {
            Intent intent1 = new Intent(AddRecordActivity.this, DialogActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("lable", 14);
            bundle.putString("type", type);
            bundle.putString("websiteList", webSiteList);
            intent1.putExtra("bundle", bundle);
            startActivityForResult(intent1, CHOOSE_WEBSITE_REQUEST_CODE);
        });

        // Validates the fields in screen order and stops at the first failure with a toast. It
        // then fills the multipart entity, uploads the photos one by one and finally queues the
        // form request. Nothing is sent if any check fails.
        submit.setOnClickListener(v -> {
            visittime = doorTimeTv.getText().toString();
            if (TextUtils.isEmpty(visittime)) {
                showToast("请选择上门时间");
                return;
            }
            if (TextUtils.isEmpty(uid)) {
                showToast("请选择陪访销售");
                return;
            }

            // The selected follow visitors are collected here only to check there is at least one;
            // they are added to the request further down.
            List<String> visitors = new ArrayList<>();
            for (Assit item : followList) {
                if (item.selected) {
                    visitors.add(item.getEmail());
                }
            }

            if (visitors.size() <= 0) {
                Toast.makeText(this, "请选择跟访人", Toast.LENGTH_SHORT).show();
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
            // Read without a check; an empty phone number is sent as is.
            mobile = contactPhoneEt.getText().toString();

            visitAddr = addressTv.getText().toString();
            if (TextUtils.isEmpty(visitAddr)) {
                showToast("请选择拜访地址");
                return;
            }
            // Five empty slots means no photo at all, so at least one picture is required. For
            // example, two photos leave three empty slots and pass.
            if (getRemainPhotoCount() >= 5) {
                showToast("请上传名片");
                return;
            }
            // The clue stage is required only when the server made its row visible.
            if ((xiansuo_ll_content.getVisibility() == View.VISIBLE) && TextUtils.isEmpty(xiansuo_value)) {
                showToast("请选择线索阶段");
                return;
            }

            if (selectedPlatforms == null || selectedPlatforms.size() <= 0) {
                showToast("请选择合作平台");
                return;
            }

            // The sign fields are read and checked only when the user chose yes in the maybe
            // group; otherwise their fields keep stale values and sign_type is sent as 0.
            if (maybe) {
                maybeWebsite = ((TextView) findViewById(R.id.maybe_website)).getText().toString().trim();
                if (hasChengDan && TextUtils.isEmpty(maybeWebsite)) {
                    showToast("请选择可签约网站");
                    return;
                }

                maybeLevel = ((EditText) findViewById(R.id.maybe_level)).getText().toString().trim();
                if (TextUtils.isEmpty(maybeLevel)) {
                    showToast("请填写签约可能性");
                    return;
                }
                maybeMoney = ((EditText) findViewById(R.id.maybe_money)).getText().toString().trim();
                if (TextUtils.isEmpty(maybeMoney)) {
                    showToast("请填写预计签约金额");
                    return;
                }
                maybeDate = ((TextView) findViewById(R.id.maybe_date)).getText().toString().trim();
                // Only text starting with "20" counts as a chosen date, which matches the
                // yyyy-MM-dd output of a picker limited to dates from today.
                if (TextUtils.isEmpty(maybeDate) || !maybeDate.startsWith("20")) {
                    showToast("请选择计划签约日期");
                    return;
                }
                maybeBackDate = ((TextView) findViewById(R.id.maybe_back_date)).getText().toString().trim();
                if (TextUtils.isEmpty(maybeBackDate) || !maybeBackDate.startsWith("20")) {
                    showToast("请选择计划回款日期");
                    return;
                }
                solution = ((EditText) findViewById(R.id.solution_tv)).getText().toString().trim();
                if (TextUtils.isEmpty(solution)) {
                    showToast("请填写主要障碍及解决办法");
                    return;
                }
            }

            // Required on every submit, even when the sign section is closed.
            if (selectedMoneyPowers == null || selectedMoneyPowers.isEmpty()) {
                showToast("请选择钱权挡");
                return;
            }
            // Both the code and its label must be present, as returned together by the rate
            // picker.
            if (TextUtils.isEmpty(single_rate_code) || TextUtils.isEmpty(rate_name)) {
                showToast("请选择预计签约概率");
                return;
            }

            String timeStr = single_time_tv.getText().toString().trim();
            String plantStr = single_plan_edt.getText().toString().trim();

            // With the no-chance rate code these two fields are hidden, so they are neither
            // required nor sent.
            if (!isNoChance) {
                if (TextUtils.isEmpty(timeStr)) {
                    showToast("请选择预计签约时间");
                    return;
                }
                if (TextUtils.isEmpty(plantStr)) {
                    showToast("请选择预计签约方案");
                    return;
                }
            }

            // The seek bar must be moved off 0 whenever the server asked for an evaluation.
            if (needEvaluate && intentionSeekBar.getProgress() <= 0) {
                showToast("请对商机版客户付费意向进行评估");
                return;
            }

            // The dialog stays up through all photo uploads and the form request; each result path
            // dismisses it.
            showLoadingDialog("提交中");

            // 调用api
            MultipartRequest multipartRequest = new MultipartRequest(Constants.SAVA_VISIT_URL,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // Volley may deliver after the screen is gone; touching dialogs then
                            // would fail, so late replies are dropped.
                            if (isDestroyed() || isFinishing()) {
                                return;
                            }
                            cacelWaitingDialog();
                            try {
                                JSONObject jo = new JSONObject(response);
                                // A reply without a "result" key only dismisses the dialog and
                                // leaves the form open.
                                if (jo.has("result")) {
                                    final int result = jo.getInt("result");
                                    if (result == 0) {
                                        CustomToast.showToast(AddRecordActivity.this, R.drawable.baigou, "提交成功");
                                        // Result 1002 is also what the exit dialog returns, so the
                                        // caller gets the same code for a saved visit and for a
                                        // cancel.
                                        setResult(1002);
                                        finish();
                                    } else {
                                        final String errorText = jo.getString("message");
                                        CustomToast.showToast(AddRecordActivity.this, R.drawable.baicha, errorText);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            if (isDestroyed() || isFinishing()) {
                                return;
                            }
                            // A network failure keeps the form and its photos so the user can
                            // submit again.
                            cacelWaitingDialog();
                            showToast(R.string.netbroken);
                        }
                    }
            );


            // 30 second timeout and no retries, so a slow server is not sent the same visit twice.
            multipartRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0f));


            MultipartEntity multipartEntity = multipartRequest.getMultiPartEntity();

            multipartEntity.addStringPart("token", SharePreferencesUtil.getInstance().getStringValue(Constants.USERTOKEN));
            multipartEntity.addStringPart("cid", cid);
            // "uid" carries the signed-in user from preferences, while the chosen helper goes in
            // "assist_uid".
            multipartEntity.addStringPart("uid", SharePreferencesUtil.getInstance().getUserId(false));
            multipartEntity.addStringPart("assist_uid", uid);
            multipartEntity.addStringPart("type", type);
            multipartEntity.addStringPart("visittime", visittime);
            multipartEntity.addStringPart("remark", remark);
            multipartEntity.addStringPart("visit_addr", visitAddr);
            multipartEntity.addStringPart("visit_lat", visitLat);
            multipartEntity.addStringPart("visit_lng", visitLng);
            multipartEntity.addStringPart("student_uid", uid_accompany);
            multipartEntity.addStringPart("money_power", getSpendInfo(selectedMoneyPowers));
            multipartEntity.addStringPart("play_rate", single_rate_code);
            // Matches the validation above: time and plan are sent only when the rate is not the
            // no-chance code.
            if (!isNoChance) {
                multipartEntity.addStringPart("play_time", timeStr);
                multipartEntity.addStringPart("plan_money", plantStr);
            }

            // The seek bar's mapped intention value is sent, not its raw progress.
            if (needEvaluate) {
                int intention = intentionSeekBar.getIntention();
                multipartEntity.addStringPart("pay_intention_score", "" + intention);
            }

            // Each selected follow visitor becomes its own "sale_followvisit[]" part, so the
            // server receives an array.
            for (Assit item : followList) {
                if (item.selected) {
                    multipartEntity.addStringPart("sale_followvisit[]", item.getEmail());
                }
            }

            if (selectedPlatforms != null && selectedPlatforms.size() > 0) {
                for (String str : selectedPlatforms) {
                    // The picker marks free-text entries with the "其他 - " prefix; the prefix is
                    // removed before sending, so only the typed name goes out.
                    if (str.startsWith("其他 - ")) {
                        str = str.replace("其他 - ", "");
                    }
                    multipartEntity.addStringPart("opponents[]", str);
                }
            }

            if (selectedContact != null && selectedContact.size() > 0) {
                // The first selected contact's id overrides any cpid set by the older contact
                // pickers.
                cpid = selectedContact.get(0).getId();
                for (Contact item : selectedContact) {
                    multipartEntity.addStringPart("visitlists[]", item.getId());
                }
            }

            // Count of contacts added elsewhere during this visit, from the static list.
            multipartEntity.addStringPart("add_num", "" + getNewContactCount());
            multipartEntity.addStringPart("cpid", cpid);
            multipartEntity.addStringPart("clue_stage", xiansuo_value);


            // The server's sign type is sent only when the user chose yes; otherwise 0.
            multipartEntity.addStringPart("sign_type", "" + (maybe ? (signType) : 0));
            // The sign details travel as one JSON string in "sign_list". ta_cid is included only
            // when a website was required. A JSON error is printed and the part is left out, and
            // the form is still submitted.
            if (signType != 0 && maybe) {

                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("cid", cid);
                    if (hasChengDan) {
                        jsonObject.put("ta_cid", ta_cid);
                    }
                    jsonObject.put("problem", solution);
                    jsonObject.put("signing_rate", maybeLevel);
                    jsonObject.put("plan_time", maybeDate);
                    jsonObject.put("plan_money", maybeMoney);
                    jsonObject.put("plan_pay_time", maybeBackDate);

                    String infoStr = jsonObject.toString();
                    multipartEntity.addStringPart("sign_list", infoStr);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Restarts the upload chain at slot 0. totalCount is the number of filled slots; for
            // example, three photos leave two empty, giving 3.
            uploadIndex = 0;
            final int totalCount = 5 - getRemainPhotoCount();
            uploadResult.clear();

            // 逐张上传图片，全部上传完成后再提交表单
            UtilPicture.uploadImages(requestQueue, bitmaps[uploadIndex], (result, fileName) -> {
                Log.e("upload", "---------onCompleted: " + result + "  " + fileName);

                // Leaving the screen stops the chain: returning null hands back no further bitmap.
                if (isDestroyed() || isFinishing()) {
                    return null;
                }
                // Shows progress before advancing; after the first of three uploads the label
                // reads "1 / 3".
                showLoadingDialog((uploadIndex + 1) + " / " + totalCount);

                // A successful upload stores its server file name and moves to the next slot.
                if (result) {
                    uploadResult.add(fileName);

                    uploadIndex++;
                    // The chain ends at the first empty slot or after slot 4, because slots are
                    // packed. Only then are the names attached as "visit_img[]" parts and the form
                    // request queued.
                    if (uploadIndex >= bitmaps.length || bitmaps[uploadIndex] == null) {   //没有了
                        for (String item : uploadResult) {
                            multipartEntity.addStringPart("visit_img[]", item);
                        }

                        multipartRequest.setShouldCache(false);
                        requestQueue.add(multipartRequest);
                        return null;
                    }
                    // Returns the next slot's bitmap as the next image to upload.
                    return bitmaps[uploadIndex];
                } else {
                    // On a failed upload fileName holds the message that is shown, and the form
                    // request is never queued. uploadResult is emptied on the next submit.
                    uploadIndex = 0;
                    showToast(fileName);
                    cacelWaitingDialog();
                }
                return null;
            });
        });

        back.setVisibility(View.VISIBLE);//返回
        // The back arrow asks for confirmation, the same as the hardware back key.
        back.setOnClickListener(v -> showDialog());

        remarkEt.setOnFocusChangeListener(createFocusListener());

        // Both the choose button and the read-only mirror of the contact text open the
        // multi-select contact screen.
        View.OnClickListener onClickListener = view -> getContacts();
        findViewById(R.id.choose_contact).setOnClickListener(onClickListener);
        justForClickContact.setOnClickListener(onClickListener);

        // Hints for the sign section come from string resources that are parsed as HTML.
        initHint(R.id.maybe_website, R.string.hint_choose);
        initHint(R.id.maybe_level, R.string.hint_write);
        initHint(R.id.maybe_money, R.string.hint_write);
        initHint(R.id.maybe_date, R.string.hint_choose);
        initHint(R.id.maybe_back_date, R.string.hint_choose);
        initHint(R.id.solution_tv, R.string.hint_write);

        ((RadioGroup) findViewById(R.id.maybe)).setOnCheckedChangeListener((radioGroup, i) -> {
            // hasClickMaybe records that the group was touched; maybe drives both the section's
            // visibility and whether submit checks and sends the sign data.
            hasClickMaybe = true;
            maybe = (R.id.maybe_yes == i);
            newContent.setVisibility(maybe ? View.VISIBLE : View.GONE);

            if (maybe) {
                // Waits half a second so the newly shown section is laid out before scrolling to
                // the bottom.
                radioGroup.postDelayed(() -> scrollView.fullScroll(ScrollView.FOCUS_DOWN), 500);
            }
        });
    }


    /**
     * Builds the clue stage bottom sheet from a JSON object whose keys are stage codes and whose
     * values are labels. Each pair becomes one list item, in the order the object yields its keys.
     * Choosing an item shows the label, stores the code in xiansuo_value and closes the sheet. A
     * null argument throws, which initData catches, so no sheet is built.
     */
    public void initXianSuoDialog(JSONObject jo) {
        xiansuoDialog = new Dialog(this, R.style.dialog);
        Window window = xiansuoDialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.anidialog);
        // Full width, wrap height and bottom gravity make it slide up as a sheet; the 5 px bottom
        // padding lifts it off the screen edge.
        window.getDecorView().setPadding(0, 0, 0, 5);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        View inflate = View.inflate(this, R.layout.bottomdlog, null);
        final ListView listView = inflate.findViewById(R.id.list);
        List<AddContactMdel.Callstatuslist> callst = new ArrayList<>();

        // For example {"a":"X"} gives one item named X whose status is "a"; that status is what is
        // sent as clue_stage.
        Iterator<String> iterator = jo.keys();
        while (iterator.hasNext()) {
            String type = iterator.next();
            AddContactMdel.Callstatuslist item = new AddContactMdel().new Callstatuslist();
            item.setName(jo.optString(type, ""));
            item.setCallstatus(type);
            callst.add(item);
        }

        final AddcreAapter addcreAapter = new AddcreAapter((this), callst);
        listView.setAdapter(addcreAapter);

        // The label goes to the visible text; the code is kept for the request.
        listView.setOnItemClickListener((adapterView, view, i, l) -> {
            String combine = ((AddContactMdel.Callstatuslist) addcreAapter.getList().get(i)).getName();
            xian_suo.setText(combine);
            xiansuo_value = ((AddContactMdel.Callstatuslist) addcreAapter.getList().get(i)).getCallstatus();


            xiansuoDialog.dismiss();
        });

        inflate.findViewById(R.id.quit).setOnClickListener(v -> xiansuoDialog.dismiss());
        xiansuoDialog.setContentView(inflate);
    }

    /**
     * Loads the customer, the choice lists and the form defaults in one GET, with the token and
     * cid in the query. The response fills fields that the pickers and the submit handler read
     * later. A failed result shows the server message, and a network error shows the generic
     * network toast.
     */
    private void initData() {
        showLoadingDialog();
        String url = Constants.ADD_VISIT_URL
                + "&token=" + sp.getStringValue(Constants.USERTOKEN)
                + "&cid=" + cid;
        // The logged URL leaves out the token.
        LogUtil.i(TAG, Constants.ADD_VISIT_URL + "&cid=" + cid);

        getDialogListRequest = new MyJsonObjectRequest(url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        LogUtil.i(TAG, jsonObject.toString());
                        try {
                            cacelWaitingDialog();
                            // Everything below runs only for result 0; the data is parsed from its
                            // string form with a new JSONObject, so a non-object value throws and
                            // is logged by the outer catch.
                            if (jsonObject.optInt("result") == 0) {
                                JSONObject jo2 = new JSONObject(jsonObject.optString("data"));
                                // The customer's name, address and coordinates become the
                                // defaults; a later address pick replaces them.
                                if (jo2.optJSONObject("customer") != null) {
                                    JSONObject jsonObject1 = jo2.optJSONObject("customer");
                                    if (jsonObject1.has("name")) {
                                        String name = jsonObject1.optString("name");
                                        consumerEt.setText(name);
                                    }
                                    if (jsonObject1.has("addr")) {
                                        visitAddr = jsonObject1.optString("addr");
                                        addressTv.setText(visitAddr);
                                    }
                                    if (jsonObject1.has("lat")) {
                                        visitLat = jsonObject1.optString("lat");
                                    }
                                    if (jsonObject1.has("lng")) {
                                        visitLng = jsonObject1.optString("lng");
                                    }
                                }
                                // Each list is kept as raw text for the pickers and also saved to
                                // preferences under its own key.
                                if (jo2.has("assist_list")) {
                                    String listAssit = jo2.optString("assist_list");
                                    if (null != listAssit) {
                                        visitSalesList = listAssit;
                                        sp.savaKeyValue(Constants.ASSIST_LIST, visitSalesList);
                                    }
                                }
                                if (jo2.has("type_list")) {
                                    String listType = jo2.optString("type_list");
                                    if (null != listType) {
                                        callTypeList = listType;
                                        sp.savaKeyValue(Constants.TYPE_LIST, callTypeList);
                                    }
                                }
                                if (jo2.has("jobtitle_list")) {
                                    String listTitle = jo2.optString("jobtitle_list");
                                    if (null != listTitle) {
                                        positionList = listTitle;
                                        sp.savaKeyValue(Constants.JOBTITLE_LIST, positionList);
                                    }
                                }
                                if (jo2.has("student_list")) {
                                    String listTitle = jo2.optString("student_list");
                                    if (null != listTitle) {
                                        visitSalesCompanyList = listTitle;
                                        sp.savaKeyValue(Constants.ACCOMPANY_LIST, visitSalesCompanyList);
                                    }
                                }

                                // Every follow-visit candidate starts unselected, keyed by its
                                // "uid" value, which is stored through setEmail.
                                JSONArray jaFollow = jo2.optJSONArray("sale_followvisit_list");
                                if (jaFollow != null && jaFollow.length() > 0) {
                                    for (int i = 0; i < jaFollow.length(); i++) {
                                        Assit item = new Assit();
                                        JSONObject jo = jaFollow.optJSONObject(i);
                                        item.setEmail(jo.optString("uid", ""));
                                        item.setName(jo.optString("name", ""));
                                        followList.add(item);
                                    }
                                }

                                // Candidates whose id appears in an earlier visit's
                                // "sale_followvisit" are preselected, and their names are shown
                                // separated by spaces.
                                JSONObject jo = jo2.optJSONObject("visit_data");
                                if (jo != null) {
                                    JSONArray array = jo.optJSONArray("sale_followvisit");
                                    if (array != null && array.length() > 0) {
                                        String str = "";
                                        for (int i = 0; i <= (array.length() - 1); i++) {
                                            String email = array.optString(i, "");
                                            for (Assit item : followList) {
                                                if (email.equals(item.getEmail())) {
                                                    item.selected = true;
                                                    str += item.getName() + " ";
                                                }
                                            }
                                        }
                                        follow_visit_sales_accompany_tv.setText(str);
                                    }
                                }

                                // The clue stage block has its own catch: a missing "clue_stage"
                                // throws before the sheet is built, leaving the row's visibility
                                // unchanged and the sheet null.
                                try {
                                    JSONObject jo3 = jsonObject.optJSONObject("data");
                                    JSONObject jo4 = jo3.optJSONObject("clue_stage");
                                    boolean is_show = 1 == jo4.optInt("is_show", 0);
                                    xiansuo_ll_content.setVisibility(is_show ? View.VISIBLE : View.GONE);
                                    int last_value = jo4.optInt("last_value", 0);
                                    JSONObject jo5 = jsonObject.optJSONObject("data").optJSONObject("clue_stage_list");
                                    initXianSuoDialog(jo5);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }


                                // A JSON null reads back as the text "null" and is skipped;
                                // otherwise each array item becomes an option.
                                if (jo2.has("money_power_list")) {
                                    String str2 = jo2.optString("money_power_list");
                                    if (null != str2 && !str2.equals("null")) {
                                        JSONArray ja2 = jo2.optJSONArray("money_power_list");
                                        if (ja2 != null) {
                                            for (int i = 0; i < ja2.length(); i++) {
                                                money_power_list.add(ja2.optString(i));
                                            }
                                        }
                                    }
                                }
                                // Copies each key and label pair of the rate object into
                                // play_rate_list.
                                if (jo2.has("play_rate_list")) {
                                    String str2 = jo2.optString("play_rate_list");
                                    if (null != str2 && jo2.optJSONObject("play_rate_list") != null) {
                                        JSONObject ja2 = jo2.optJSONObject("play_rate_list");
                                        Iterator<String> iterator = ja2.keys();
                                        while (iterator.hasNext()) {
                                            String key = iterator.next();
                                            String vale = ja2.optString(key);
                                            play_rate_list.put(key, vale);
                                        }
                                    }
                                }

                                // A failure in this last block is printed and stops only the
                                // entries after it; the parts already filled stay.
                                try {
                                    if (jo2.has("ta_list")) {
                                        JSONArray ja = jo2.optJSONArray("ta_list");
                                        if (ja != null) {
                                            websiteSize = ja.length();

                                            webSiteList = ja.toString();
                                        } else {
                                            websiteSize = 0;
                                        }
                                    }
                                    // ta_list is read above before this point because
                                    // updateMoreInfo uses websiteSize and webSiteList to decide
                                    // the website row.
                                    if (jo2.has("sign_type")) {
                                        signType = jo2.optInt("sign_type", 0);
                                        updateMoreInfo();
                                    }
                                    // Replaces the platform options; if the key holds no array, ja
                                    // is null and the catch below ends the block.
                                    if (jo2.has("opponent_list")) {
                                        JSONArray ja = jo2.optJSONArray("opponent_list");
                                        allPlatforms.clear();
                                        for (int i = 0; i < ja.length(); i++) {
                                            allPlatforms.add(ja.optString(i));
                                        }
                                    }

                                    // With is_show 1 the evaluation becomes required, the seek bar
                                    // starts at the saved score and the last evaluation is shown.
                                    if (jo2.has("pay_intention")) {
                                        JSONObject object = jo2.optJSONObject("pay_intention");
                                        if (1 == object.optInt("is_show", 0)) {
                                            needEvaluate = true;
                                            int last_score = object.optInt("last_score", 0);
                                            int score = jo2.optInt("pay_intention_score", 0);
                                            intentionSeekBar.setCurrentIntention(score);
                                            lastIntentionResult.setText("上次评估情况：");
                                            // A last score of 0 shows "-"; otherwise its label is
                                            // looked up in "intention_score" by the score as a
                                            // string key, for example key "3" for score 3, falling
                                            // back to "--".
                                            if (last_score == 0) {
                                                lastIntentionResult.append("-");
                                            } else {
                                                intentionSeekBar.setLastIntention(last_score);
                                                JSONObject object2 = jo2.optJSONObject("intention_score");
                                                if (object2 != null) {
                                                    lastIntentionResult.append(object2.optString("" + last_score, "--"));
                                                } else {
                                                    lastIntentionResult.append("-.");
                                                }
                                            }
                                            paymentIntentionRoot.setVisibility(View.VISIBLE);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                showToast(jsonObject.optString("message"));
                            }
                        } catch (Exception e) {
                            LogUtil.i(TAG, e.getMessage());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        cacelWaitingDialog();
                        showToast(getResources().getString(R.string.netbroken));
                    }
                });

        getDialogListRequest.setTag(JSONOBJECT_REQUEST_LIST);
        getDialogListRequest.setShouldCache(false);
        requestQueue.add(getDialogListRequest);
    }

    /**
     * Recycles every stored bitmap and empties all five slots and both view arrays. It runs from
     * onDestroy, after which setPhoto and closePhoto can no longer reach the views.
     */
    private void clearBitmap() {
        uploadResult.clear();

        for (int i = 0; i < bitmaps.length; i++) {
            if (null != bitmaps[i]) {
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
     * Puts the bitmap in the first empty slot and shows it. Filling slot 4 hides the add button.
     * When all five are full the bitmap is dropped without notice, and null is ignored.
     */
    private void setPhoto(Bitmap bitmap2) {
        if (bitmap2 == null) {
            return;
        }

        for (int i = 0; i < bitmaps.length; i++) {
            if (bitmaps[i] == null) {
                bitmaps[i] = bitmap2;
                photoViews[i].setImageBitmap(bitmap2);
                photoRoots[i].setVisibility(View.VISIBLE);

                if (i == (bitmaps.length - 1)) {
                    photoRootAdd.setVisibility(View.GONE);
                }

                break;
            }
        }
    }

    /**
     * Removes the photo at index and shifts each later photo one slot left, so the slots stay
     * packed. For example [A,B,C,-,-] with index 1 becomes [A,C,-,-,-]. The add button is shown
     * again because a slot is now free.
     */
    private void closePhoto(int index) {
        photoRootAdd.setVisibility(View.VISIBLE);

        for (int i = index; i < 5; i++) {
            // The last slot has no successor, so it is simply cleared.
            if (i + 1 == 5) {
                bitmaps[i] = null;
                photoViews[i].setImageBitmap(null);
                photoRoots[i].setVisibility(View.GONE);
                break;
            }

            bitmaps[i] = bitmaps[i + 1];
            // Stops at the first empty successor, because nothing after it is filled.
            if (bitmaps[i] == null) {
                photoViews[i].setImageBitmap(null);
                photoRoots[i].setVisibility(View.GONE);
                break;
            }

            photoViews[i].setImageBitmap(bitmaps[i]);
            photoViews[i + 1].setImageBitmap(null);
            photoRoots[i].setVisibility(View.VISIBLE);
            photoRoots[i + 1].setVisibility(View.GONE);
        }
    }

    /**
     * Because slots are packed, the first null gives the free count; for example, a first null at
     * index 2 returns 3. A full array returns 0.
     */
    private int getRemainPhotoCount() {
        for (int i = 0; i < bitmaps.length; i++) {
            if (bitmaps[i] == null) {
                return (bitmaps.length - i);
            }
        }
        return 0;
    }

    /**
     * Binds the five slot layouts into the arrays at their own index and attaches a close handler
     * for each index.
     */
    private void initPhotoAdd() {
        ViewGroup photoLayout = findViewById(R.id.pic_layout);
        photoRoot0 = photoLayout.findViewById(R.id.photo_root_0);
        photo0 = photoLayout.findViewById(R.id.photo_iv_0);
        photoClose0 = photoLayout.findViewById(R.id.photo_iv_close_0);
        photoViews[0] = photo0;
        photoRoots[0] = photoRoot0;
        photoClose0.setOnClickListener(v -> closePhoto(0));

        photoRoot1 = photoLayout.findViewById(R.id.photo_root_1);
        photo1 = photoLayout.findViewById(R.id.photo_iv_1);
        photoClose1 = photoLayout.findViewById(R.id.photo_iv_close_1);
        photoViews[1] = photo1;
        photoRoots[1] = photoRoot1;
        photoClose1.setOnClickListener(v -> closePhoto(1));

        photoRoot2 = photoLayout.findViewById(R.id.photo_root_2);
        photo2 = photoLayout.findViewById(R.id.photo_iv_2);
        photoClose2 = photoLayout.findViewById(R.id.photo_iv_close_2);
        photoViews[2] = photo2;
        photoRoots[2] = photoRoot2;
        photoClose2.setOnClickListener(v -> closePhoto(2));

        photoRoot3 = photoLayout.findViewById(R.id.photo_root_3);
        photo3 = photoLayout.findViewById(R.id.photo_iv_3);
        photoClose3 = photoLayout.findViewById(R.id.photo_iv_close_3);
        photoViews[3] = photo3;
        photoRoots[3] = photoRoot3;
        photoClose3.setOnClickListener(v -> closePhoto(3));

        photoRoot4 = photoLayout.findViewById(R.id.photo_root_4);
        photo4 = photoLayout.findViewById(R.id.photo_iv_4);
        photoClose4 = photoLayout.findViewById(R.id.photo_iv_close_4);
        photoViews[4] = photo4;
        photoRoots[4] = photoRoot4;
        photoClose4.setOnClickListener(v -> closePhoto(4));

        photoRootAdd = photoLayout.findViewById(R.id.photo_add_root);
        // The chooser is told how many slots are left.
        photoRootAdd.setOnClickListener(v -> choseimdialog.show(getRemainPhotoCount()));
    }

    /**
     * Converts dp to pixels with the screen density and truncates; for example, 100 dp at density
     * 2.75 gives 275.
     */
    private int dp2px(int value) {
        final float scale = this.getResources().getDisplayMetrics().density;
        return (int) (scale * value);
    }


    /**
     * When a view gains focus, waits 300 ms for the keyboard to show, then scrolls by the view's
     * top in the window minus 100 dp. For example, a view at y 900 on a density 3 screen scrolls
     * by 900 - 300 = 600, leaving it about 100 dp from the top.
     */
    private View.OnFocusChangeListener createFocusListener() {
        return (v, b) -> {
            if (b) {
                v.postDelayed(() -> {
                    int i[] = new int[2];
                    v.getLocationInWindow(i);

                    int max = i[1] - dp2px(100);
                    scrollView.smoothScrollBy(0, max);
                }, 300);
            }
        };
    }

    /**
     * A view that is not an EditText is cast to TextView, so the id must point to a TextView or a
     * subclass.
     */
    private void initHint(int viewId, int stringResId) {
        View view = findViewById(viewId);
        if (view instanceof EditText) {
            ((EditText) view).setHint(Html.fromHtml(getResources().getString(stringResId)));
        } else {
            ((TextView) view).setHint(Html.fromHtml(getResources().getString(stringResId)));
        }
    }

    /**
     * The current selection is passed, when there is one, so the picker opens with those contacts
     * checked.
     */
    private void getContacts() {
        Intent intent = new Intent(AddRecordActivity.this, ChooseContactActivity.class);
        intent.putExtra("cid", cid);
        if (selectedContact != null) {
            intent.putExtra("alreadySelect", (Serializable) selectedContact);
        }
        startActivityForResult(intent, NEW_CHOOSE_CONTACT_REQUEST_CODE);
    }

    /**
     * Handles a contact list reply: master contacts are marked as main and placed first, the
     * others follow, and the combined list opens DialogActivity in mode 5 for one pick. A JSON
     * error is logged and the dialog is not opened.
     */
    private void onContactsLoaded(JSONObject response) {
        cacelWaitingDialog();


        LogUtil.i(TAG, response.toString());

        try {
            if (response.getInt("result") == 0) {
                JSONObject jo = new JSONObject(response.get("data").toString());
                List<Contact> listContact = new ArrayList<Contact>();

                // A JSON null reads back as the text "null", so such lists are skipped.
                if (jo.has("master_contact_list") && !jo.get("master_contact_list").toString().equals("null")) {
                    JSONArray ja = jo.getJSONArray("master_contact_list");
                    for (int i = 0, len = ja.length(); i < len; i++) {
                        JSONObject jsonObject = ja.getJSONObject(i);
                        Contact contact = JsonParser.getInstance().convertJsonToObj(jsonObject.toString(), Contact.class);
                        contact.setMaincontact(true);
                        listContact.add(contact);
                    }
                }


                if (jo.has("contact_list") && !jo.get("contact_list").toString().equals("null")) {
                    JSONArray ja = jo.getJSONArray("contact_list");
                    for (int i = 0, len = ja.length(); i < len; i++) {
                        JSONObject jsonObject = ja.getJSONObject(i);
                        Contact contact = JsonParser.getInstance().convertJsonToObj(jsonObject.toString(), Contact.class);
                        listContact.add(contact);
                    }
                }


                // The chosen contact returns under CHOOSE_CONTACT_REQUEST_CODE and is applied in
                // that branch of onActivityResult.
                Intent addIntent = new Intent(AddRecordActivity.this, DialogActivity.class);
                Bundle addBundle = new Bundle();
                addBundle.putInt("lable", 5);
                addBundle.putSerializable("list", (Serializable) listContact);
                addBundle.putString("cid", cid);
                addIntent.putExtra("bundle", addBundle);
                startActivityForResult(addIntent, CHOOSE_CONTACT_REQUEST_CODE);

            } else {
                showToast(response.getString("message"));
            }
        } catch (JSONException e) {
            LogUtil.i(TAG, e.getMessage());
        }
    }

    /**
     * Dismisses the loading dialog and shows the network toast, the same as the other request
     * error handlers.
     */
    private void onContactsError(VolleyError error) {
        cacelWaitingDialog();
        showToast(R.string.netbroken);
    }

    // ====更多信息 ====
    private void updateMoreInfo() {
        // Sets the label of the remark section from signType: 1 and 2 each get their own title and
        // 0 keeps the default. Any other value is reset to 0, so no sign_list is sent. Only type 2
        // with websites shows the website row; a single site is chosen at once and the row is not
        // clickable.
        String title = "备注";
        switch (signType) {
            case 0:
                break;
            case 1:
                title = "当前进展描述";
                break;
            case 2:
                title = "客户描述";
                if (websiteSize > 0) {
                    hasChengDan = true;
                    chengDan.setVisibility(View.VISIBLE);
                    // With one site the row is disabled and its arrow hidden, since there is
                    // nothing else to pick.
                    chengDan.setEnabled(websiteSize > 1 ? true : false);
                    findViewById(R.id.arrow_1).setVisibility(websiteSize > 1 ? View.VISIBLE : View.INVISIBLE);
                    if (websiteSize == 1) {
                        try {
                            JSONArray array = new JSONArray(webSiteList);
                            JSONObject jo = array.optJSONObject(0);
                            ta_cid = jo.optString("ta_cid");
                            chengDanText.setText(jo.optString("domain"));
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
        tag.setText(title);
    }

    // ===== 日期选择相关 ===
    private void initDatePicker() {
        // The visit time picker allows times from 2000-01-01 00:00 up to now, and the field starts
        // with the current time, so a visit can never be dated in the future.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
        String now = sdf.format(new Date());
        doorTimeTv.setText(now);
        customDatePicker1 = new CustomDatePicker(this, new CustomDatePicker.ResultHandler() {
            @Override
            public void handle(String time) { // 回调接口，获得选中的时间
                doorTimeTv.setText(time);
            }
        }, "2000-01-01 00:00", now);
        customDatePicker1.showSpecificTime(true); // 显示时和分
        customDatePicker1.setIsLoop(false); // 不允许循环滚动
    }

    /**
     * The sign time picker runs from now to the fixed end; its result is cut at the first space,
     * so "yyyy-MM-dd HH:mm" becomes just the date part.
     */
    private void initSinDatePicker() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
        String now = sdf.format(new Date());
        single_date_picker = new CustomDatePicker(this, selectedDate -> single_time_tv.setText(selectedDate.substring(0, selectedDate.indexOf(" "))),
                now,
                "2050-12-30 00:00"); // 开始和结束日期
        single_date_picker.isInitShowEndTime(false);
        single_date_picker.showSpecificTime(false); // 不显示时和分
        single_date_picker.setIsLoop(true); // 允许循环滚动
    }


    /**
     * Planned sign date picker, from now onward; split on the space so only the date part is shown
     * and later checked for its leading "20".
     */
    private void initDatePicker2() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
        final String now = sdf.format(new Date());
        customDatePicker2 = new CustomDatePicker(this, new CustomDatePicker.ResultHandler() {
            @Override
            public void handle(String time) { // 回调接口，获得选中的时间
                maybeDateTV.setText(time.split(" ")[0]);
            }
        }, now, "2050-12-30 00:00"); // 开始和结束日期
        customDatePicker2.showSpecificTime(false); // 不显示时和分
        customDatePicker2.setIsLoop(false); // 不允许循环滚动
    }

    /**
     * Planned payment date picker, built and trimmed the same way as the sign date picker.
     */
    private void initDatePicker3() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
        final String now = sdf.format(new Date());
        customDatePicker3 = new CustomDatePicker(this, new CustomDatePicker.ResultHandler() {
            @Override
            public void handle(String time) { // 回调接口，获得选中的时间
                maybeBackDateTV.setText(time.split(" ")[0]);
            }
        }, now, "2050-12-30 00:00"); // 开始和结束日期
        customDatePicker3.showSpecificTime(false); // 不显示时和分
        customDatePicker3.setIsLoop(false); // 不允许循环滚动
    }

    /**
     * Limits the contact name's width to the row width minus the measured job title text, with a
     * floor of 150 px. For example, a 600 px row and a 200 px title give 400; a 500 px title gives
     * 100, which is raised to 150.
     */
    private void adjustContactNameWidth() {
        ViewParent parent = contactTv.getParent();
        if (parent instanceof View) {
            try {
                String title = jobTitle.getText().toString();

                int width, contactWidth, titleWidth;
                TextPaint paint = jobTitle.getPaint();
                titleWidth = (int) paint.measureText(title);
                width = ((View) parent).getWidth();
                contactWidth = width - titleWidth;
                if (contactWidth < 150) {
                    contactWidth = 150;
                }
                contactTv.setMaxWidth(contactWidth);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    // ==== 各种回调 ===
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {

        // Routes each returned result by request code and stores the choice in the fields that
        // submit reads. Most branches also check a specific result code and ignore anything else.
        // The gallery branch and an early return in the multi-contact branch skip the super call
        // at the end.
        LogUtil.e(TAG, requestCode + " " + resultCode);

        if (CHOOSE_SALES_REQUEST_CODE == requestCode) {
            if (CHOOSE_SALES_RESULT_CODE == resultCode) {
                // The helper's uid is required on submit and is sent as assist_uid.
                visitname = data.getStringExtra("VISTNAME");
                uid = data.getStringExtra("UID");
                visitSalesTv.setText(visitname);
            }
        } else if (CHOOSE_SALES_ACCOMPANY_REQUEST_CODE == requestCode) {
            if (CHOOSE_SALES_ACCOMPANY_RESULT_CODE == resultCode) {
                visitname_accompany = data.getStringExtra("VISTNAME");
                uid_accompany = data.getStringExtra("UID");
                visit_sales_accompany_tv.setText(visitname_accompany);
            }
        } else if (3100 == requestCode) {
            if (RESULT_OK == resultCode) {
                // The returned list replaces followList wholesale, and the shown names are rebuilt
                // from the selected items.
                Object obj = data.getSerializableExtra("result");
                if (obj instanceof List) {
                    followList.clear();
                    followList.addAll((Collection<? extends Assit>) obj);

                    String str = "";
                    for (Assit item : followList) {
                        if (item.selected) {
                            str += item.getName() + " ";
                        }
                    }
                    follow_visit_sales_accompany_tv.setText(str);
                }
            }
        } else if (CHOOSE_TYPE_REQUEST_CODE == requestCode) {
            if (CHOOSE_TYPE_RESULT_CODE == resultCode) {
                type = data.getStringExtra("TYPE");
                callTypeName = data.getStringExtra("CALLTYPENAME");
                callTypeTv.setText(callTypeName);
            }
        } else if (CHOOSE_CONTACT_REQUEST_CODE == requestCode) {
            if (CHOOSE_CONTACT_RESULT_CODE == resultCode) {
                // A single chosen contact fills the name, the job title suffix and the phone, if
                // it has one, and becomes cpid.
                Contact contact = (Contact) data.getSerializableExtra("CONTACT");
                lianxiren = contact.getId();

                if (contact.getJobtitle() == null || contact.getJobtitle().equals("")) {
                    jobTitle.setText("");
                } else {
                    jobTitle.setText(" - " + contact.getJobtitle());
                }
                contactTv.setText(contact.getContactname());
                // Runs after the job title text is set, because the width is measured from it.
                adjustContactNameWidth();
                if (!TextUtils.isEmpty(contact.getMobile())) {
                    contactPhoneEt.setText(contact.getMobile());
                }

                cpid = contact.getId();
            }

            // This result opens the create-contact screen for the returned customer id instead of
            // filling the form.
            if (CHOOSE_CONTACT_ADD_RESULT_CODE == resultCode) {
                Intent addIntent = new Intent(AddRecordActivity.this, AddContactActivity.class);
                addIntent.putExtra("cid", data.getStringExtra("cid"));
                startActivityForResult(addIntent, ADD_NEW_CONTACTS_REQUESTCODE);
            }
        } else if (CHOOSE_TIME_REQUEST_CODE == requestCode) {
            if (CHOOSE_TIME_RESULT_CODE == resultCode) {
                mYear = data.getIntExtra("mYear", 0);
                mMonth = data.getIntExtra("mMonth", 0);
                mDay = data.getIntExtra("mDay", 0);
                // Builds the text without zero padding, adding 1 to the month; for example mMonth
                // 0 and mDay 5 give year-1-5.
                doorTimeTv.setText(mYear + "-" + (mMonth + 1) + "-" + mDay);
            }
        } else if (ADD_NEW_CONTACTS_REQUESTCODE == requestCode) {
            if (ADD_NEW_CONTACTS_RESULTCODE == resultCode) {
                // A newly created contact is applied the same way as a picked one.
                Contact contact = (Contact) data.getSerializableExtra("CONTACT");

                lianxiren = contact.getId();

                String jobTitleStr = contact.getJobtitle();
                if (jobTitleStr == null || jobTitleStr.equals("")) {
                    jobTitle.setText("");
                } else {
                    jobTitle.setText(" - " + jobTitleStr);
                }

                contactTv.setText(contact.getContactname());
                adjustContactNameWidth();

                cpid = contact.getId();
                if (!TextUtils.isEmpty(contact.getMobile())) {
                    contactPhoneEt.setText(contact.getMobile());
                }
            }
        } else if (requestCode == CHOOSE_ADDRE_REQUEST_CODE) {
            if (CHOOSE_ADRE_RESULT_CODE == resultCode) {
                // The new address and coordinates replace the customer defaults from initData.
                String address = data.getStringExtra("addre");
                visitLat = data.getStringExtra("lat");
                visitLng = data.getStringExtra("lng");
                addressTv.setText(address);
            }
        } else if (RESULT_OK == resultCode && CHOOSE_PIC_CODE == requestCode) {
            // The delay gives the loading dialog time to appear before the photos are decoded,
            // subsampled to about the screen width, on the main thread. Each photo is rotated by
            // the degree read from its file before it is stored.
            Object object = data.getSerializableExtra("pickResult");
            if (object instanceof List) {
                showLoadingDialog();
                photoRootAdd.postDelayed(() -> {
                    try {
                        List<TImage> list = (List<TImage>) object;
                        for (int i = 0; i < list.size(); i++) {
                            BitmapFactory.Options option = new BitmapFactory.Options();
                            option.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(list.get(i).getOriginalPath(), option);
                            option.inJustDecodeBounds = false;
                            // Integer ratio of the image width to the screen width, at least 1;
                            // for example, 4000 px on a 1080 px screen gives 3.
                            option.inSampleSize = Math.max(1, option.outWidth / getResources().getDisplayMetrics().widthPixels);
                            Bitmap picked = BitmapFactory.decodeFile(list.get(i).getOriginalPath(),
                                    option);//获取到bitmap
                            int degree = UtilPicture.readPictureDegree(list.get(i).getOriginalPath());
                            setPhoto(UtilPicture.rotateBitmap(picked, degree));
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
        } else if (RESULT_OK == resultCode && requestCode == CHOOSE_CMARE_CODE) {    // 拍照情况
            // Loads the captured photo from its fixed file in the app's external cache directory
            // by inserting it into the media store and reading it back, then scales it down before
            // storing.
            choseimdialog.dimiss();
            try {
                File file = new File(getExternalCacheDir() + "/" + Constants.SAVED_IMAGE_DIR_PATH);
                String insertedUri = MediaStore.Images.Media.insertImage(getContentResolver(),
                        file.getAbsolutePath(), null, null);
                Uri u = Uri.parse(insertedUri);
                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), u);
                setPhoto(UtilPicture.comp(bitmap));    //尺寸压缩
            } catch (Exception e) {
                showToast("操作失败，请稍后再试");
                e.printStackTrace();
            }
        } else if (CHOOSE_WEBSITE_REQUEST_CODE == requestCode) {
            if (RESULT_OK == resultCode) {
                try {
                    // The chosen website's id is sent inside sign_list; its domain is only shown.
                    ta_cid = data.getStringExtra("ta_cid");
                    chengDanText.setText(data.getStringExtra("domain"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (CHOOSE_PLATFORM == requestCode) {
            if (RESULT_OK == resultCode && data != null) {
                Object object = data.getSerializableExtra("selectPlatform");
                if (object instanceof List) {    // 判断转换结果类型是否为数组
                    // Shown one per line, with the "其他 - " prefix dropped from the display, the
                    // same as when sending.
                    selectedPlatforms = (List<String>) object;
                    platformText.setText("");
                    for (int i = 0; i < selectedPlatforms.size(); i++) {
                        String item = selectedPlatforms.get(i);

                        if (item.startsWith("其他 - ")) {
                            platformText.append(item.replace("其他 - ", ""));
                        } else {
                            platformText.append(item);
                        }
                        if (i < (selectedPlatforms.size() - 1)) {
                            platformText.append("\n");
                        }
                    }
                }
            }
        } else if (NEW_CHOOSE_CONTACT_REQUEST_CODE == requestCode) {
            if (RESULT_OK == resultCode && data != null) {
                Object object = data.getSerializableExtra("selectedContact");
                // Anything but a list returns here, skipping the super call.
                if (!(object instanceof List)) {    // 判断转换结果类型是否为数组
                    return;
                }
                // Each contact is shown as its name and mobile, one per line, and the read-only
                // mirror copies the same text.
                selectedContact = (List<Contact>) object;
                contactTv.setText("");
                for (int i = 0; i <= selectedContact.size() - 1; i++) {
                    Contact item = selectedContact.get(i);
                    contactTv.append(item.getContactname() + " " + item.getMobile());
                    if (i <= (selectedContact.size() - 2)) {
                        contactTv.append("\n");
                    }
                }

                justForClickContact.setText(contactTv.getText());
            }
        } else if (CHOOSE_RATE_REQUEST_CODE == requestCode) {
            if (CHOOSE_RATE_RESULT_CODE == resultCode && data != null) {
                single_rate_code = data.getStringExtra("rate_code");
                rate_name = data.getStringExtra("rate_name");
                single_rate_tv.setText(!TextUtils.isEmpty(rate_name) ? rate_name : "");
                // Only the code "10" counts as no chance; any other code shows the time and plan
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
        } else if (CHOOSE_MONEY_POWER_REQUEST_CODE == requestCode) {
            if (RESULT_OK == resultCode && data != null) {
                Object obj = data.getSerializableExtra("selectMoneyPower");
                if (obj instanceof List) {
                    // Shown one per line; getSpendInfo joins the same list with commas when
                    // sending.
                    selectedMoneyPowers = (List<String>) obj;
                    power_money_tv.setText("");
                    for (int i = 0; i < selectedMoneyPowers.size(); i++) {
                        String item = selectedMoneyPowers.get(i);
                        power_money_tv.append(item);
                        if (i < (selectedMoneyPowers.size() - 1)) {
                            power_money_tv.append("\n");
                        }
                    }
                }
            }
        }


        super.onActivityResult(requestCode, resultCode, data);
    }

    private List<String> selectedMoneyPowers;

    /**
     * Decodes a photo from a URI, turns it upright by the degree read from its real file path,
     * compresses it and stores it in the next free slot. A failure is printed and no photo is
     * added, and the loading dialog is dismissed either way.
     */
    private void handleCapturedImage(Uri photoUri) {
        try {
            bitmap = UtilPicture.decodeBitmapFromUri(this, photoUri);
            String picturePath = PathUtil.getRealPathFromUri(this, photoUri);
            int degree = UtilPicture.readPictureDegree(picturePath);
            bitmap = UtilPicture.rotateBitmap(bitmap, degree);
            setPhoto(UtilPicture.compBitmap(bitmap));
        } catch (Exception e) {
            e.printStackTrace();
        }
        cacelWaitingDialog();
    }

    /**
     * 返回键触发
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back asks for confirmation instead of closing at once, since leaving drops the form.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Confirming sets result 1002 and closes the screen; cancelling only closes the dialog.
     */
    public void showDialog() {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                AddRecordActivity.this);
        alertDialog.setTitle("提示");
        alertDialog.setMessage("退出将不保存当前内容，是否确认退出?");
        alertDialog.setPositiveButton("确定",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                        setResult(1002);
                        finish();
                    }
                });
        alertDialog.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.create().show();
    }

    /**
     * Number of distinct ids registered since this form opened.
     */
    public static int getNewContactCount() {
        return addNewContact.size();
    }

    /**
     * Ignores an id that is already present, so the count is of distinct contacts.
     */
    public static void addNewContact(String id) {
        if (!addNewContact.contains(id)) {
            addNewContact.add(id);
        }
    }

    /**
     * Removes one occurrence; an unknown id leaves the list unchanged.
     */
    public static void deleteContact(String id) {
        addNewContact.remove(id);
    }

    public static void clearContact() {
        addNewContact.clear();
    }

    /**
     * Joins the items with commas and no trailing comma; for example ["A","B","C"] gives "A,B,C"
     * and ["A"] gives "A". A null or empty list gives the empty string.
     */
    private String getSpendInfo(List<String> stringList) {
        String string = "";
        if (stringList != null && stringList.size() > 0) {
            for (int i = 0; i < stringList.size(); i++) {
                String item = stringList.get(i);
                if (stringList.size() == 1) {
                    string = item;
                } else {
                    if (i == stringList.size() - 1) {      // 最后一个
                        string += item;
                    } else {
                        string += (item + ",");
                    }
                }
            }
        }
        return string;
    }


    @Override
    protected void onDestroy() {
        // Clears the shared contact list so the next form starts empty, then frees the photo
        // bitmaps.
        addNewContact.clear();
        clearBitmap();

        super.onDestroy();

        // Cancels the load request by its tag so its callbacks no longer reach this destroyed
        // screen.
        if (getDialogListRequest != null) requestQueue.cancelAll(JSONOBJECT_REQUEST_LIST);
    }
}
