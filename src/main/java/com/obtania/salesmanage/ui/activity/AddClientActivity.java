/*
 * Runs a form for creating a customer or, when the launching intent carries a non-empty "cid",
 * updating one. onCreate builds the views and starts initData, which loads the form options and
 * any existing customer from the server and passes them to fillEditText. It then sets up one photo
 * slot, the four-level region picker and all the listeners. Picker results arrive through
 * onActivityResult or the region dialog callbacks and land in shared fields such as cityId,
 * customer_type_id, level, the province/city/district codes and lat/lng. The submit handler
 * validates the form, uploads each photo that has no credential yet, then queues one multipart
 * request carrying the fields and the returned "source_credentials".
 */
package com.obtania.salesmanage.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.bumptech.glide.Glide;
import com.obtania.salesmanage.BaseActivity;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.model.AddClientModle;
import com.obtania.salesmanage.model.EvenBeans;
import com.obtania.salesmanage.ui.view.BottomChoseimdialog;
import com.obtania.salesmanage.ui.view.CustomToast;
import com.obtania.salesmanage.ui.view.regionselectview.OnRegionDataSetListener;
import com.obtania.salesmanage.ui.view.regionselectview.RegionBean;
import com.obtania.salesmanage.ui.view.regionselectview.RegionLevel;
import com.obtania.salesmanage.ui.view.regionselectview.RegionSelectDialog;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.LogUtil;
import com.obtania.salesmanage.utils.MultipartEntity;
import com.obtania.salesmanage.utils.MultipartRequest;
import com.obtania.salesmanage.utils.SharePreferencesUtil;
import com.obtania.salesmanage.utils.StringUtil;
import com.obtania.salesmanage.utils.UtilPicture;
import com.obtania.salesmanager.takephoto.model.TImage;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

/**
 * 添加客户詳情
 */

public class AddClientActivity extends BaseActivity {

    /**
     * Each picker started from this class uses a REQUEST code, and onActivityResult acts only when
     * the matching RESULT code comes back, so the picker screen has to finish with exactly that
     * result code or the choice is ignored.
     */
    public static final int CHOOSE_CITY_REQUEST_CODE = 8001;
    public static final int CHOOSE_CITY_RESULT_CODE = 8002;

    /**
     * Its result branch reads the "addre", "lat" and "lng" extras, replacing both the address text
     * and the coordinates that geocoding would otherwise supply.
     */
    public static final int CHOOSE_ADDRE_REQUEST_CODE = 9101;
    public static final int CHOOSE_ADRE_RESULT_CODE = 9102;

    /**
     * A result for this pair sets customer_type_id, which submit requires to be non-zero.
     */
    public static final int CHOOSE_KEHUTYPE_REQUEST_CODE = 9001;
    public static final int CHOOSE_KEHUTYPE_RESULT_CODE = 9002;

    public static final int CHOOSE_CUSTOMER_LEVEL_REQUEST_CODE = 3030;
    public static final int CHOOSE_CUSTOMER_LEVEL_RESULT_CODE = 3031;

    public static final int CHOOSE_CUSTOMER_NATURAL_REQUEST_CODE = 3032;
    public static final int CHOOSE_CUSTOMER_NATURAL_RESULT_CODE = 3033;

    public static final int CHOOSE_CUSTOMER_SCALE_REQUEST_CODE = 3034;
    public static final int CHOOSE_CUSTOMER_SCALE_RESULT_CODE = 3035;

    /**
     * Unlike the picker pairs, the camera and album codes are checked against RESULT_OK rather
     * than against a dedicated result code.
     */
    public static final int CHOOSE_CMARE_CODE = 5002;        //相机

    public static final int CHOOSE_PIC_CODE = 5001;           //相册

    /**
     * Tapping this row opens the region dialog. fillEditText disables it when the server reports
     * the customer as order-locked.
     */
    private RelativeLayout address_rl;
    /**
     * 客营区
     */
    private TextView area_tv;
    /**
     * 客户类型
     */
    private TextView customer_type_tv;
    /**
     * 客户来源
     */
    private TextView customer_source_tv;
    /**
     * 客户法人
     */
    private EditText legal_person_ed;
    /**
     * 成立时间
     */
    private EditText create_time_ed;
    /**
     * 企业性质
     */
    private TextView company_var_tv;
    /**
     * 企业规模
     */
    private TextView company_mol_tv;
    /**
     * 年产值
     */
    private EditText company_income_et;
    /**
     * 主要产品
     */
    private EditText company_product_ed;
    /**
     * 备注
     */
    private EditText remark_ed;

    /**
     * 返回
     */
    private ImageView fahui;
    /**
     * 开发
     */
    private Button submit;
    /**
     * 录入人
     */
    private TextView recorder_tv;

    /**
     * Holds the channel source. Submit rejects the form while it is empty and sends its text as
     * "channel_source".
     */
    private EditText source_et;

    /**
     * Opens CustomerTypeActivity with statusTextList, which stays null until initData succeeds.
     */
    private ImageView description_iv;
    private EditText company_name_cn_et;
    private EditText company_name_en_et;
    private EditText contact_et;
    /**
     * Mobile and fixed phone are validated together at submit: at least one is required, and they
     * may not be equal.
     */
    private EditText contact_mobile_et;
    private EditText contact_phone_et;
    private EditText fax_et;
    private EditText qq_et;
    private EditText email_et;
    private TextView address_tv;
    private EditText address_detail_et;
    /**
     * Shown with the number of empty photo slots, so it knows how many images can still be added.
     */
    private BottomChoseimdialog imageChooseDialog;

    private EditText factory_et;
    /**
     * Source of the user token, which submit and initData both read.
     */
    private SharePreferencesUtil sp;
    /**
     * Text is filled only from an existing customer and is sent as "curl" whenever getText is
     * non-null.
     */
    private TextView curl;
    private TextView c_industry;
    /**
     * Its text goes into the multipart "addr" part, which is separate from the detailed address in
     * address_detail_et (sent as "cn_addr").
     */
    private TextView customer_addr_et;
    private EditText website_et;

    /**
     * Null or empty means create mode. Otherwise the title changes, the customer-type row is
     * hidden, and the id is sent as both a query and a multipart part.
     */
    private String cid;

    /**
     * Taps on the submit button that come within 3000 ms of the previous accepted tap are dropped.
     * With lastClickTime starting at 0, the first tap always passes.
     */
    public static final int MIN_CLICK_DELAY_TIME = 3000;
    private long lastClickTime = 0;

    private View more_options;

    /**
     * Created in onCreate and destroyed in onDestroy. Its forward-geocode listener, registered in
     * initListener, writes the result into lat and lng.
     */
    private GeoCoder geocoder;
    /**
     * Stay null until a geocode result, an existing customer or the address picker sets them, and
     * are sent as they are.
     */
    private String lat;
    private String lng;
    /**
     * Set to true only around the programmatic setText of the detailed address in fillEditText, so
     * the text watcher does not geocode again and overwrite the stored coordinates.
     */
    private boolean hasLngLat = false;


    /**
     * 客户等级
     * */
    private TextView customer_level_tv;
    /**
     * Maps level keys to display names. initData replaces it with the server map, and key "1"
     * serves as the default level for new customers.
     */
    private Map<String, String> customerLevelMap = new HashMap<>();             //客户等级的对应关系
    /**
     * Key into customerLevelMap that is sent as "level". It stays null if the server map has no
     * key "1" and nothing is picked.
     */
    private String level;                                                       //客户等级


    private TextView upload_hint_tv;                                             //提示信息

    /**
     * Parallel per-slot arrays: slot i holds its bitmap, the view that shows it and its container.
     * Every photo loop is bounded by bitmaps.length, which is 1 here, and filled slots are kept
     * contiguous from index 0.
     */
    private final Bitmap[] bitmaps = new Bitmap[1];
    private final ImageView[] photoViews = new ImageView[1];
    private final View[] photoRoots = new View[1];

    private ImageView photo0;
    private FrameLayout photoRoot0;
    private ImageView photoClose0;

    /**
     * The "add photo" tile. It is hidden when the last slot fills and shown again by closePhoto.
     */
    private RelativeLayout photoRootAdd;

    // region 照片展示

    private void initPhotoAdd() {

        // uploadResult is read and written by index alongside bitmaps, so it needs one entry per
        // slot before closePhoto or the upload runs. One null is added here, matching the single
        // slot.
        uploadResult.add(null);

        ViewGroup layout = findViewById(R.id.pic_layout);

        photoRoot0 = layout.findViewById(R.id.photo_root_0);
        photo0 = layout.findViewById(R.id.photo_iv_0);
        photoClose0 = layout.findViewById(R.id.photo_iv_close_0);
        photoViews[0] = photo0;
        photoRoots[0] = photoRoot0;
        photoClose0.setOnClickListener(v -> closePhoto(0));
        photoRootAdd = layout.findViewById(R.id.photo_add_root);
        // The dialog is reached only at tap time, so initView must have created imageChooseDialog
        // before this listener can fire.
        photoRootAdd.setOnClickListener(v -> imageChooseDialog.show(getRemainPhotoCount()));
    }


    /**
     * 判断剩余可添加照片的位置
     *
     * @return : 大于0 剩余的可以上传的照片
     * 否则说明已全部添加
     */
    private int getRemainPhotoCount() {
        // Relies on filled slots being contiguous from 0, so the count of free slots is everything
        // from the first empty index to the end. With one slot, an empty slot gives 1 and a filled
        // slot gives 0.
        int i;
        for (i = 0; i < bitmaps.length; i++) {
            if (bitmaps[i] == null) {
                return bitmaps.length - i;
            }
        }
        return 0;
    }

    /**
     * Removes the photo at index by shifting every later slot one place to the left, together with
     * its credential in uploadResult, and clearing the slot that becomes free. With one slot,
     * index 0 takes the i + 1 == length branch and simply clears and hides slot 0.
     */
    private void closePhoto(int index) {
        // Removing any photo frees at least one slot, so the add tile is always shown again.
        photoRootAdd.setVisibility(View.VISIBLE);
        for (int i = index; i < bitmaps.length; i++) {
            // The final slot has nothing after it to pull forward, so it is emptied.
            if (i + 1 == bitmaps.length) {
                uploadResult.set(i, null);
                bitmaps[i] = null;
                photoViews[i].setImageBitmap(null);
                photoRoots[i].setVisibility(View.GONE);
                break;
            } else {
                uploadResult.set(i, uploadResult.get(i + 1));
                bitmaps[i] = bitmaps[i + 1];

                // If the next slot was already empty, this slot is now the first free one and no
                // filled slot lies further on, so shifting stops.
                if (null == bitmaps[i]) {
                    // 当前置空
                    photoViews[i].setImageBitmap(null);
                    photoRoots[i].setVisibility(View.GONE);
                    return;
                } else {
                    // 后一张前移

                    photoViews[i].setImageBitmap(bitmaps[i]);
                    photoViews[i + 1].setImageBitmap(null);

                    photoRoots[i].setVisibility(View.VISIBLE);
                    photoRoots[i + 1].setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Null bitmaps are ignored. The bitmap goes into the first empty slot, and when every slot is
     * full it is dropped without notice.
     */
    private void setPhoto(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        for (int i = 0; i < bitmaps.length; i++) {
            // 找空位
            if (bitmaps[i] == null) {
                setPhoto(i, bitmap);
                break;
            }
        }
    }

    /**
     * Filling the last slot hides the add tile, since getRemainPhotoCount would then return 0.
     */
    private void setPhoto(int pos, Bitmap bitmap) {
        bitmaps[pos] = bitmap;
        photoViews[pos].setImageBitmap(bitmap);
        photoRoots[pos].setVisibility(View.VISIBLE);
        if (pos == bitmaps.length - 1) {
            photoRootAdd.setVisibility(View.GONE);
        }
    }


    /**
     * 上传客户资质信息
     */
    private final List<String> uploadResult = new ArrayList<>(bitmaps.length);
    /**
     * Cursor over the slots during one upload chain. Submit resets it to 0, success advances it
     * and failure resets it.
     */
    private int uploadIndex = 0;


    /**
     * Scans from the cursor for the first slot without a credential, moves the cursor there and
     * returns that slot's bitmap. It returns null when the cursor is out of range or every
     * remaining slot is already uploaded.
     */
    private Bitmap getNextUploadBitmap() {
        if (uploadIndex >= 0 && uploadIndex < bitmaps.length) {
            for (int i = uploadIndex; i < uploadResult.size(); i++) {
                if (uploadResult.get(i) == null) {
                    uploadIndex = i;
                    return bitmaps[i];
                }
            }
        }
        return null;
    }


    // endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addclient);

        // The token read from this helper is attached to every request built here.
        sp = SharePreferencesUtil.getInstance();

        // Has to exist before initListener registers its result listener and before getGeoCode
        // runs. onDestroy releases it.
        geocoder = GeoCoder.newInstance();

        // initView runs first because it creates requestQueue, regionSelectDialog and the views
        // that the later init steps and the asynchronous initData callback use.
        initView();
        initData();
        initPhotoAdd();
        initRegionSelect();
        initListener();
    }

    @Override
    public void onBackPressed() {
        // Sends the back key through the same confirm-exit dialog as the back icon, so unsaved
        // input is not discarded without a prompt.
        fahui.performClick();
    }

    /**
     * 所在地址
     */
    private RegionSelectDialog regionSelectDialog;             //地址选择弹出窗口
    private List<RegionBean> areaList;
    /**
     * Province list handed to the region dialog. It is null until initData succeeds.
     */
    private List<RegionBean> customerAddressList;               //客户地址（省级列表）
    /**
     * -1 until the server replies. A value of 1 shows the customer-type row and makes submit send
     * "checkstatus".
     */
    private int show_add_to = -1;                             //手机端【客户称】显示状态
    /**
     * The ids and names below are written by the region dialog callbacks and read by getGeoCode
     * and submit. fillEditText restores the codes and the city name, but not the other names.
     */
    private String area_id;                                     //区
    private String area_name;                                   //区
    private String customer_province;                           //省code
    private String customer_province_name;                     //省
    private String customer_city;                               //市code
    private String customer_city_name;                          //市
    private String customer_district;                           //区code
    private String customer_district_name;                      //区


    private void initView() {

        setTitle("添加客户");
        submit = findViewById(R.id.RButton);
        // The title-bar button is hidden. Submission uses the separate submit_btn set up in
        // initListener.
        submit.setVisibility(View.GONE);

        fahui = findViewById(R.id.fahui);
        fahui.setVisibility(View.VISIBLE);

        description_iv = findViewById(R.id.description_iv);

        company_name_cn_et = findViewById(R.id.company_name_cn_et);
        // Required fields get an HTML hint built from a constant. Submit enforces the requirement
        // itself, independent of the hint.
        company_name_cn_et.setHint(Html.fromHtml(Constants.REQUIRED_NORMAL));
        company_name_en_et = findViewById(R.id.company_name_en_et);
        contact_et = findViewById(R.id.contact_et);
        contact_et.setHint(Html.fromHtml(Constants.REQUIRED_NORMAL));
        contact_mobile_et = findViewById(R.id.contact_mobile_et);
        contact_phone_et = findViewById(R.id.contact_phone_et);
        fax_et = findViewById(R.id.fax_et);
        qq_et = findViewById(R.id.qq_et);
        email_et = findViewById(R.id.email_et);
        address_tv = findViewById(R.id.address_tv);
        address_tv.setHint(Html.fromHtml(Constants.REQUIRED_CHOOSE));
        customer_addr_et = findViewById(R.id.customer_addr_et);
        area_tv = findViewById(R.id.area_tv);
        area_tv.setHint(Html.fromHtml(Constants.REQUIRED_NORMAL));

        customer_level_tv = findViewById(R.id.customer_level_tv);
        add_to_rl = findViewById(R.id.add_to_rl);
        address_rl = findViewById(R.id.address_rl);
        website_et = findViewById(R.id.website_et);
        legal_person_ed = findViewById(R.id.legal_person_ed);
        create_time_ed = findViewById(R.id.create_time_ed);
        company_var_tv = findViewById(R.id.company_var_tv);
        company_mol_tv = findViewById(R.id.company_mol_tv);
        company_income_et = findViewById(R.id.company_income_et);
        company_product_ed = findViewById(R.id.company_product_ed);
        address_detail_et = findViewById(R.id.address_detail_et);
        address_detail_et.setHint(Html.fromHtml("<font color='#f17c26'>必填</font>" + "<font color='#b1b1b1'>, 请填写详细地址</font>"));
        factory_et = findViewById(R.id.factory_et);
        remark_ed = findViewById(R.id.remark_ed);
        customer_type_tv = findViewById(R.id.customer_type_tv);
        customer_type_tv.setHint(Html.fromHtml(Constants.REQUIRED_NORMAL));
        customer_source_tv = findViewById(R.id.customer_source_tv);
        c_industry = findViewById(R.id.c_industry);
        curl = findViewById(R.id.curl);
        recorder_tv = findViewById(R.id.recorder_tv);
        source_et = findViewById(R.id.source_et);
        source_et.setHint(Html.fromHtml("<font color='#f17c26'>必填</font>" + "<font color='#b1b1b1'>, 填写来源网址或其他文字说明</font>"));
        upload_hint_tv = findViewById(R.id.upload_hint_tv);
        // The hint is assembled as HTML so the appended marker can use its own colour.
        String uplaod_hint = "<font color='#b1b1b1'>" + getString(R.string.company_upload_hint) + "</font>";
        uplaod_hint += "<font color='#f17c26'>（必填）</font>";
        upload_hint_tv.setHint(Html.fromHtml(uplaod_hint));

        imageChooseDialog = new BottomChoseimdialog(this);

        // The shared queue used both for the customer request and for the photo uploads at submit.
        requestQueue = HelperVolley.getInstance().getRequestQueue();

        // LEVEL_FOUR means the dialog walks province, city, district and area, which matches the
        // four callbacks set in initRegionSelect.
        regionSelectDialog = new RegionSelectDialog(this, RegionLevel.LEVEL_FOUR);

        more_options = findViewById(R.id.more_options);
        // The button's activated state doubles as the expanded flag, switching both its label and
        // the visibility of the extra fields.
        findViewById(R.id.expand).setOnClickListener(v -> {
            v.setActivated(!v.isActivated());
            ((TextView) v).setText(v.isActivated() ? "收起" : "展开更多字段");
            more_options.setVisibility(v.isActivated() ? View.VISIBLE : View.GONE);
        });

        cid = getIntent().getStringExtra("cid");
        // In update mode the customer-type row is hidden here, and initData hides it again after
        // the server reply in case its visibility rules would show it.
        if (null != cid && cid.length() > 0) {
            setTitle("更新客户");
            add_to_rl.setVisibility(View.GONE);
        }
    }


    private void initRegionSelect() {
        // The dialog pulls data one level at a time. Each callback stores the chosen id and name
        // and returns the children shown at the next level, so the stored fields always describe
        // the most recent path through the levels.
        regionSelectDialog.setOnRegionDataSetListenr(new OnRegionDataSetListener() {
            @Override
            public List<RegionBean> setProvinceList() {
                return customerAddressList;
            }

            @Override
            public List<RegionBean> setOnProvinceSelected(RegionBean provinceBean) {
                AddClientActivity.this.customer_province = provinceBean.getId();
                AddClientActivity.this.customer_province_name = provinceBean.getName();
                return provinceBean.getChild();
            }

            @Override
            public List<RegionBean> setOnCitySelected(RegionBean cityBean) {
                AddClientActivity.this.customer_city = cityBean.getId();
                AddClientActivity.this.customer_city_name = cityBean.getName();
                return cityBean.getChild();
            }

            @Override
            public String setOnZoneSelected(RegionBean zoneBean) {
                AddClientActivity.this.customer_district = zoneBean.getId();
                AddClientActivity.this.customer_district_name = zoneBean.getName();
                return AddClientActivity.this.customer_district;
            }

            @Override
            public void setOnAreaSelected(RegionBean areaBean) {
                AddClientActivity.this.area_id = areaBean.getId();
                AddClientActivity.this.area_name = areaBean.getName();

                if (null != areaBean) {
                    address_tv.setText(customer_province_name + customer_city_name + customer_district_name + area_name);
                    getGeoCode();
                }
            }

        });
    }

    /**
     * Geocodes the region text plus the detailed address. It does nothing unless the geocoder
     * exists and both texts are non-empty. The answer arrives asynchronously in the listener from
     * initListener, so lat and lng can still be stale if submit happens first.
     */
    private void getGeoCode() {
        if (geocoder == null) {
            return;
        }
        CharSequence t = address_tv.getText();
        if (null == t || t.length() <= 0) {
            return;
        }
        Editable d = address_detail_et.getText();
        if (null == d || d.length() <= 0) {
            return;
        }

        // The city name narrows the search, and the address is the region text followed directly
        // by the detailed address.
        GeoCodeOption codeOption = new GeoCodeOption().city(customer_city_name).address(t + d.toString());
        geocoder.geocode(codeOption);
    }

    private void initListener() {

        // Opens the city picker as dialog label 6 with the current cityId. It does nothing before
        // initData has filled arrayCityList.
        area_tv.setOnClickListener(v -> {
            Intent intent1 = new Intent(AddClientActivity.this, DialogActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("lable", 6);
            if (null == arrayCityList) return;
            bundle.putSerializable("list", arrayCityList);
            bundle.putString("cityid", "" + cityId);
            intent1.putExtra("bundle", bundle);
            startActivityForResult(intent1, CHOOSE_CITY_REQUEST_CODE);
        });

        // Label 16 picks a customer level. The map is cast to Serializable to fit in the bundle,
        // and an empty or missing map shows a toast instead.
        customer_level_tv.setOnClickListener(v -> {
            Intent intent = new Intent(AddClientActivity.this, DialogActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("lable", 16);
            if (null != customerLevelMap && customerLevelMap.size() > 0) {
                bundle.putSerializable("customerLevelMap", (Serializable) customerLevelMap);
                intent.putExtra("bundle", bundle);
                startActivityForResult(intent, CHOOSE_CUSTOMER_LEVEL_REQUEST_CODE);
            } else {
                showToast("暂无客户等级信息");
            }
        });

        // Labels 17 and 18 use the nature and scale lists from the server in the same way, each
        // with its own toast when the list is empty.
        company_var_tv.setOnClickListener(v -> {
            Intent intent = new Intent(AddClientActivity.this, DialogActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("lable", 17);
            if (null != customer_nature && customer_nature.size() > 0) {
                bundle.putSerializable("customer_nature", (Serializable) customer_nature);
                intent.putExtra("bundle", bundle);
                startActivityForResult(intent, CHOOSE_CUSTOMER_NATURAL_REQUEST_CODE);
            } else {
                showToast("暂无公司性质信息");
            }
        });

        company_mol_tv.setOnClickListener(v -> {
            Intent intent = new Intent(AddClientActivity.this, DialogActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("lable", 18);
            if (null != customer_mol && customer_mol.size() > 0) {
                bundle.putSerializable("customer_scale", (Serializable) customer_mol);
                intent.putExtra("bundle", bundle);
                startActivityForResult(intent, CHOOSE_CUSTOMER_SCALE_REQUEST_CODE);
            } else {
                showToast("暂无公司规模信息");
            }
        });

        address_rl.setOnClickListener(v -> regionSelectDialog.showDialog());

        // Re-geocodes after every edit of the detailed address once a city name is known, so lat
        // and lng follow the latest text.
        address_detail_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Programmatic fills from fillEditText set this flag so the stored coordinates
                // survive.
                if (hasLngLat) {
                    return;
                }

                String address = s.toString();

                // Without a city, the "choose a city first" toast appears only while the type row
                // is visible, and firstInit lets one such pass go silently. fillEditText sets
                // firstInit back to true.
                if (TextUtils.isEmpty(customer_city_name)) {
                    if (View.VISIBLE == add_to_rl.getVisibility()) {
                        if (!firstInit) {
                            showToast("请先选择城市");
                        }
                        firstInit = false;
                    }
                    return;
                }

                if (TextUtils.isEmpty(address)) {
                    return;
                }

                getGeoCode();
            }
        });

        geocoder.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
            @Override
            public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {
                // A missing result or location leaves the previous lat and lng unchanged.
                if (geoCodeResult == null || geoCodeResult.getLocation() == null) {
                    return;
                }
                lat = String.valueOf(geoCodeResult.getLocation().latitude);
                lng = String.valueOf(geoCodeResult.getLocation().longitude);
            }

            @Override
            public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult) {

            }
        });

        // Shows descriptions of the customer types, passing whatever statusTextList holds at tap
        // time.
        description_iv.setOnClickListener(v -> {

            Intent intent1 = new Intent(AddClientActivity.this, CustomerTypeActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("statusTextList", (Serializable) statusTextList);
            intent1.putExtras(bundle);
            startActivity(intent1);

        });
        // Label 7 picks the customer type, passing the current type id. It does nothing before
        // initData has filled arrayStatuesList.
        customer_type_tv.setOnClickListener(v -> {
            Intent intent1 = new Intent(AddClientActivity.this, DialogActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("lable", 7);
            if (null == arrayStatuesList) return;
            bundle.putSerializable("list", arrayStatuesList);
            bundle.putString("statusid", "" + customer_type_id);
            intent1.putExtra("bundle", bundle);
            startActivityForResult(intent1, CHOOSE_KEHUTYPE_REQUEST_CODE);
        });

        // Confirms before finishing, since nothing on the form is saved locally.
        fahui.setOnClickListener(v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(AddClientActivity.this);
            builder.setTitle("提示");
            builder.setMessage("退出将不保存当前内容，是否确认退出?");
            builder.setPositiveButton("确定", (dialog, which) -> {
                dialog.dismiss();
                finish();
            });
            builder.setNegativeButton("取消", (dialog, which) -> dialog.dismiss());
            AlertDialog dialog = builder.create();
            dialog.show();

        });


        //提交
        findViewById(R.id.submit_btn).setOnClickListener(v -> {

            //快速点击
            long currentTime = Calendar.getInstance().getTimeInMillis();
            // The click time is stored before validation runs, so a retry within 3 seconds of a
            // failed validation is ignored too. For example, a tap at 10000 ms sets the mark and a
            // tap at 12000 ms is dropped because 2000 < 3000.
            if (currentTime - lastClickTime < MIN_CLICK_DELAY_TIME) {
                return;
            }
            lastClickTime = currentTime;


            // 客户中文名称
            String cn_name = company_name_cn_et.getText().toString().trim();
            if (TextUtils.isEmpty(cn_name)) {
                showToast("中文名称必填");
                return;
            }
            //客户英文名称
            String name = company_name_en_et.getText().toString().trim();
            //联系人
            String contactname = contact_et.getText().toString().trim();
            if (TextUtils.isEmpty(contactname)) {
                showToast("联系人必填");
                return;
            }
            //手机号
            String mobile = contact_mobile_et.getText().toString().trim();
            //固定电话
            String tel = contact_phone_et.getText().toString().trim();
            // At least one of mobile and fixed phone is required.
            if (TextUtils.isEmpty(mobile) && TextUtils.isEmpty(tel)) {
                showToast("客户手机/电话至少填写一个");
                return;
            }

            if (!TextUtils.isEmpty(mobile)) {
                // A non-empty mobile must be exactly 11 characters long and also pass
                // StringUtil.isMobile.
                if (mobile.length() != 11 || !StringUtil.isMobile(mobile)) {
                    showToast("客户手机格式不正确");
                    return;
                }
            }

            // A non-empty fixed phone must have at least 7 characters. No other format check is
            // made here.
            if (!TextUtils.isEmpty(tel) && tel.length() < 7) {
                showToast("客户电话格式不正确");
                return;
            }

            if (!TextUtils.isEmpty(mobile) && !TextUtils.isEmpty(tel)) {
                if (mobile.equals(tel)) {
                    showToast("客户手机/电话不可重复");
                    return;
                }
            }

            //传真
            String fax = fax_et.getText().toString().trim();
            //qq
            String qq = qq_et.getText().toString().trim();
            //邮箱
            String email = email_et.getText().toString().trim();

            //客户详细地址
            String cn_addr = address_detail_et.getText().toString().trim();
            //归属地址
            String addr = address_tv.getText().toString().trim();
            // Both the region text from the picker and the typed detailed address are required.
            if (TextUtils.isEmpty(cn_addr) || TextUtils.isEmpty(addr)) {
                showToast("客户地址必填");
                return;
            }

            //归属区域
            String area_name = area_tv.getText().toString().trim();
            // Only the displayed area name is checked here. The value actually sent is cityId, as
            // "custcityid".
            if (TextUtils.isEmpty(area_name)) {
                showToast("归属区域必填");
                return;
            }
            // The field is copied into a local so the request uses the value held at tap time. It
            // may be null.
            String level = this.level;                                                      //客户等级
            String website = website_et.getText().toString().trim();                        //官网
            String legal_person = legal_person_ed.getText().toString().trim();              //法人
            String c_establish = create_time_ed.getText().toString().trim();                //成立时间
            String c_nature = company_var_tv.getText().toString().trim();                   //企业性质
            String c_scale = company_mol_tv.getText().toString().trim();                    //企业规模
            String c_turnover = company_income_et.getText().toString().trim();               //年产值
            String c_product = company_product_ed.getText().toString().trim();              //主要产品
            String remarks = remark_ed.getText().toString().trim();                         //备注
            String factory_addr = factory_et.getText().toString().trim();                   //厂房租赁
            // 0 means no customer type was set. initData normally fills it from the first status
            // entry.
            if (customer_type_id == 0) {
                showToast("客户类型必填");
                return;
            }
            String customer_level = customer_source_tv.getText().toString().trim();         //客户来源
            String recorder = recorder_tv.getText().toString().trim();                      //录入人

            String channel_source = source_et.getText().toString().trim();                  //来源渠道
            if (TextUtils.isEmpty(channel_source)) {
                showToast("来源渠道必填");
                return;
            }

            // A non-zero count means at least one slot is empty. With a single slot, this makes
            // one photo mandatory.
            if (getRemainPhotoCount() > 0) {
                showToast("请选择上传图片");
                return;
            }

            String custcityid = "" + cityId;

            // The token goes both into the URL and into a multipart part further down.
            StringBuilder savaUrl = new StringBuilder(Constants.SAVA_MYKEHU);
            savaUrl.append("&token=").append(sp.getStringValue(Constants.USERTOKEN));
            showLoadingDialog();

            MultipartRequest addCustomerRequest = new MultipartRequest(savaUrl.toString(),
                    s -> {
                        cacelWaitingDialog();
                        try {
                            JSONObject json = new JSONObject(s);
                            int result = json.getInt("result");
                            if (result == 0) {                                                              // 成功
                                CustomToast.showToast(this, R.drawable.baigou, json.getString("message"));
                                EvenBeans eventBus = new EvenBeans();
                                eventBus.setType(String.valueOf(customer_type_id));
                                EventBus.getDefault().post(eventBus);
                                setResult(RESULT_OK);
                                finish();
                            } else {
                                CustomToast.showToast(this, R.drawable.baicha, json.getString("message"));
                            }
                        } catch (JSONException e) {
                            LogUtil.i(TAG, e.getMessage());
                        }
                    },
                    error -> {
                        cacelWaitingDialog();
                        showToast(R.string.netbroken);
                    });

            // Uses a 20000 ms timeout, one retry and a backoff multiplier of 1.0, so a stalled
            // request can take roughly twice the timeout before the error callback runs.
            addCustomerRequest.setRetryPolicy(new DefaultRetryPolicy(20000,
                    1, 1.0f));

            MultipartEntity mutipartEntity = addCustomerRequest.getMultiPartEntity();
            // Sending "cid" is what distinguishes an update from a create.
            if (null != cid && cid.length() > 0) {
                mutipartEntity.addStringPart("cid", cid);
            }
            mutipartEntity.addStringPart("token", sp.getStringValue(Constants.USERTOKEN));

            mutipartEntity.addStringPart("cn_name", cn_name);                           //中文名称
            mutipartEntity.addStringPart("name", name);                                 //客户英文名称
            mutipartEntity.addStringPart("contactname", contactname);                   //联系人
            mutipartEntity.addStringPart("mobile", mobile);                             //手机
            mutipartEntity.addStringPart("tel", tel);                                   //固定电话
            mutipartEntity.addStringPart("fax", fax);                                   // 传真
            mutipartEntity.addStringPart("qq", qq);                                     // qq
            mutipartEntity.addStringPart("email", email);                               // email
            // These region codes, area_id, lat and lng stay null when nothing was chosen or
            // geocoded, and are passed through as they are.
            mutipartEntity.addStringPart("customer_province", customer_province);       // 省
            mutipartEntity.addStringPart("customer_city", customer_city);               // 市
            mutipartEntity.addStringPart("customer_district", customer_district);       // 区
            mutipartEntity.addStringPart("areaid", area_id);                            // 客营区
            mutipartEntity.addStringPart("cn_addr", cn_addr);                           // 详细地址
            mutipartEntity.addStringPart("lat", lat);                                   // 地址维度
            mutipartEntity.addStringPart("lng", lng);                                   // 地址经度
            mutipartEntity.addStringPart("custcityid", custcityid);                     // 归属区域
            mutipartEntity.addStringPart("level", level);                               // 客户等级
            mutipartEntity.addStringPart("website", website);                            // 官网
            mutipartEntity.addStringPart("legal_person", legal_person);                  // 法人
            mutipartEntity.addStringPart("c_establish", c_establish);                    // 成立时间
            mutipartEntity.addStringPart("c_nature", c_nature);                          // 企业性质
            mutipartEntity.addStringPart("c_scale", c_scale);                            // 企业规模
            mutipartEntity.addStringPart("c_turnover", c_turnover);                      // 年产值
            mutipartEntity.addStringPart("c_product", c_product);                        // 主要产品
            mutipartEntity.addStringPart("factory_addr", factory_addr);                  // 厂房租赁
            mutipartEntity.addStringPart("remarks", remarks);                            // 备注

            // Each of these parts is added only when the view's getText returns non-null. The
            // website text goes out again here as "c_website".
            CharSequence addressText = customer_addr_et.getText();
            if (addressText != null) {
                mutipartEntity.addStringPart("addr", addressText.toString());
            }

            CharSequence industryText = c_industry.getText();
            if (industryText != null) {
                mutipartEntity.addStringPart("c_industry", industryText.toString());
            }

            CharSequence websiteText = website_et.getText();
            if (websiteText != null) {
                mutipartEntity.addStringPart("c_website", websiteText.toString());
            }

            CharSequence curlText = curl.getText();
            if (curlText != null) {
                mutipartEntity.addStringPart("curl", curlText.toString());
            }

            // The type is sent as "checkstatus" when the server allows the type row or the user's
            // role is 3, matching the rule that makes the row visible in initData.
            if (1 == show_add_to || SharePreferencesUtil.getInstance().getUserRole() == 3) {
                mutipartEntity.addStringPart("checkstatus", String.valueOf(customer_type_id));
            }

            mutipartEntity.addStringPart("channel_source", channel_source);


            // The earlier photo check guarantees every slot is filled here, so the photos are
            // uploaded before the customer request is queued.
            if (getRemainPhotoCount() < 1) {    // 有照片并且未上传
                uploadIndex = 0;
                // The number of filled slots, used only for the progress label. With one slot it
                // is 1, giving "1 / 1".
                int uploadPhotoCount = bitmaps.length - getRemainPhotoCount();

                Bitmap target = getNextUploadBitmap();
                // A null target means every slot already holds a credential, for example from an
                // earlier attempt whose customer request failed, so the credentials are attached
                // and the request is sent without uploading again.
                if (null == target) {
                    for (String credential : uploadResult) {
                        if (credential != null) {
                            mutipartEntity.addStringPart("source_credentials", credential);
                        }
                    }
                    addCustomerRequest.setShouldCache(false);
                    requestQueue.add(addCustomerRequest);
                    return;
                }
                // The callback returns the next bitmap to upload, or null once no more are left or
                // the chain must stop.
                UtilPicture.uploadImages(requestQueue, target, (success, credential) -> {
                    // The screen has gone away, so nothing more is uploaded or sent.
                    if (isDestroyed() || isFinishing()) {
                        return null;
                    }
                    showLoadingDialog((uploadIndex + 1) + " / " + uploadPhotoCount);
                    if (success) {
                        // Stores the credential for the current slot, advances the cursor and
                        // looks for the next slot still missing a credential.
                        uploadResult.set(uploadIndex, credential);
                        Bitmap result = null;
                        uploadIndex++;
                        if (uploadIndex < bitmaps.length) {
                            result = getNextUploadBitmap();
                        }
                        if (null != result) {
                            return result;
                        }
                        // Every credential is added as a repeated "source_credentials" part, and
                        // only then is the customer request queued.
                        for (String uploadCredential : uploadResult) {
                            mutipartEntity.addStringPart("source_credentials", uploadCredential);
                        }
                        addCustomerRequest.setShouldCache(false);
                        requestQueue.add(addCustomerRequest);
                    } else {
                        // Credentials already stored stay in uploadResult, so a later submit skips
                        // those slots and uploads only the rest. The message returned with the
                        // failure is shown as a toast.
                        uploadIndex = 0;
                        showToast(credential);
                        cacelWaitingDialog();
                    }

                    return null;
                });
            } else {
                addCustomerRequest.setShouldCache(false);
                requestQueue.add(addCustomerRequest);
            }
        });
    }

    //获取添加客户详情资料
    private void initData() {
        // Asks the server for the form options and, when cid is non-null, for the existing
        // customer, with the token and cid added as query parameters.
        showLoadingDialog();
        StringBuilder builder = new StringBuilder(Constants.ADD_NEWCLIENT);
        builder.append("&token=").append(sp.getStringValue(Constants.USERTOKEN));
        if (null != cid) {
            builder.append("&cid=").append(cid);
        }
        MyJsonObjectRequest addNewClient = new MyJsonObjectRequest(builder.toString(), object -> {
            try {
                cacelWaitingDialog();
                AddClientModle ancm = AddClientModle.convert(object.toString());
                if (ancm.getResult() == 0) {
                    area_tv.setText(ancm.getData().getCity_default_name());
                    // The server's default city supplies both the area label and cityId, which is
                    // what gets sent as "custcityid" unless the user picks another city.
                    cityId = ancm.getData().getCity_default_id();
                    cityList = ancm.getData().getCity_list();

                    // The lists are copied into ArrayLists so they can be put into a bundle as
                    // Serializable.
                    arrayCityList = new ArrayList<>();
                    arrayCityList.addAll(cityList);

                    arrayStatuesList = new ArrayList<>();
                    arrayStatuesList.addAll(ancm.getData().getStatus_list());
                    customer_source_tv.setText(ancm.getData().getAdd_source());
                    recorder_tv.setText(ancm.getData().getAdd_name());
                    // The first status entry is the default customer type. An empty list throws,
                    // which the catch below turns into an "operation failed" toast.
                    int state = ancm.getData().getStatus_list().get(0).getStatus();
                    String statusName = ancm.getData().getStatus_list().get(0).getName();
                    String statusMax = ancm.getData().getStatus_list().get(0).getNum();

                    // Type-row visibility is decided in order, with the last rule winning: the
                    // server flag, then the role-3 override, then update mode, which always hides
                    // it.
                    show_add_to = ancm.getData().getShow_addto();                               //【客户类型】是否显示

                    if (1 == show_add_to) {
                        add_to_rl.setVisibility(View.VISIBLE);
                    } else {
                        add_to_rl.setVisibility(View.GONE);
                    }

                    if (SharePreferencesUtil.getInstance().getUserRole() == 3) {
                        add_to_rl.setVisibility(View.VISIBLE);
                    }

                    // 如果是编辑客户
                    if (null != cid && cid.length() > 0) {
                        add_to_rl.setVisibility(View.GONE);
                    }

                    // A null count is shown as unlimited. Otherwise the count is appended to the
                    // label.
                    if (null == statusMax) {
                        customer_type_tv.setText(statusName + "(添加不限)");
                    } else {
                        customer_type_tv.setText(statusName + "(可以添加" + statusMax + "个)");
                    }
                    customer_type_id = state;

                    // 客户类型提示信息
                    statusTextList = ancm.getData().getStatus_text();

                    // The level map must be assigned before fillEditText, which reads it to set
                    // the default or existing level.
                    customerLevelMap = ancm.getData().getCustomer_level();                              //客户等级
                    customer_nature = ancm.getData().getCustomer_nature();                              //公司性质
                    customer_mol = ancm.getData().getCustomer_scale();                                  //公司规模

                    customerAddressList = ancm.getData().getCustomer_addr();                            //客户地址

                    fillEditText(ancm);
                } else {
                    // If the server refuses, this non-cancelable dialog gives only an exit button,
                    // so the form cannot be used.
                    AlertDialog dialog = new AlertDialog.Builder(AddClientActivity.this)
                            .setTitle("提示")
                            .setMessage(ancm.getMessage())
                            .setPositiveButton("退出", (dialog1, which) -> finish())
                            .create();
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                }

            } catch (Exception e) {
                // Any exception here, including one from model conversion, ends with the
                // "operation failed" toast. The loading dialog was already dismissed at the top of
                // the try block.
                e.printStackTrace();
                showToast(R.string.op_failed);
            }
        }, error -> {
            cacelWaitingDialog();
            showToast(R.string.netbroken);
        });

        // Caching is turned off so every visit fetches fresh options and customer data.
        addNewClient.setShouldCache(false);
        HelperVolley.getInstance().getRequestQueue().add(addNewClient);
    }

    /**
     * Lets the text watcher skip the "choose a city first" toast once.
     */
    private boolean firstInit = true;

    /**
     * For a new customer (no customer in the data) it selects level "1" when the map has it. For
     * an existing customer it restores the codes, coordinates and every form field, loads the
     * stored photos and, when the customer is order-locked, disables the identity and address
     * inputs.
     */
    private void fillEditText(AddClientModle ancm) {
        firstInit = true;
        AddClientModle.DataBean data = ancm.getData();
        AddClientModle.DataBean.CustomerBean customer = data.customer;
        if (null == customer) {// 如果不是编辑的客户

            // 客户等级显示
            if (null != customerLevelMap) {                      //初始化
                String levelName = customerLevelMap.get("1");
                if (null != levelName) {
                    level = "1";
                    customer_level_tv.setText(levelName);
                }
            }

            return;
        }

        // The stored coordinates are kept as they are. Among the region names, only the city name
        // is restored, and getGeoCode needs it as its city.
        lng = customer.lng;
        lat = customer.lat;
        customer_province = customer.customer_province;
        customer_city = customer.customer_city;
        customer_district = customer.customer_district;
        customer_city_name = customer.customer_city_name;
        area_id = customer.areaid;

        company_name_cn_et.setText(customer.cn_name);                                       //客户名称
        company_name_en_et.setText(customer.name);
        contact_et.setText(customer.contactname);                                           //联系人
        contact_mobile_et.setText(customer.mobile);
        // A one-item list is shown as is. A two-item list is shown as prefix-number, for example
        // ["0571","88886666"] becomes "0571-88886666", or just the number when the prefix is
        // empty. Any other size leaves the field empty.
        if (null != customer.tel) {
            if (1 == customer.tel.size()) {
                contact_phone_et.setText(customer.tel.get(0));
            } else if (2 == customer.tel.size()) {
                contact_phone_et.setText("");
                String phone_prefix = customer.tel.get(0);
                if (null != phone_prefix && phone_prefix.length() > 0) {
                    contact_phone_et.setText(phone_prefix);
                    contact_phone_et.append("-");
                }
                contact_phone_et.append(customer.tel.get(1));
            }
        }
        // 归属地址
        address_tv.setText(customer.customer_province_name);
        if (null != customer.customer_city_name) {
            address_tv.append(customer.customer_city_name);
        }
        if (null != customer.customer_district_name) {
            address_tv.append(customer.customer_district_name);
        }
        if (null != customer.areaid_name) {
            address_tv.append(customer.areaid_name);
        }

        // Raising the flag around setText stops the watcher from geocoding the loaded address.
        hasLngLat = true;
        address_detail_et.setText(customer.cn_addr);
        hasLngLat = false;
        customer_addr_et.setText(customer.addr);                                             //中文地址
        factory_et.setText(customer.factory_addr);                                           //厂房租赁地址

        // A custcityid that cannot be parsed leaves the server's default cityId in place. The
        // label is then switched to the name of the city whose id matches the string.
        if (null != cityList && null != customer.custcityid) {
            try {
                cityId = Integer.parseInt(customer.custcityid);
            } catch (Exception e) {
                e.printStackTrace();
            }
            for (AddClientModle.DataBean.CityListBean c : cityList) {
                if (customer.custcityid.equals(c.getCity_id())) {
                    area_tv.setText(c.getCity_name());
                    break;
                }
            }
        }

        // A stored level of "0" is displayed using key "1", but this.level keeps "0", so an
        // unchanged form submits "0" again.
        String level = customer.level;                                  //客户等级
        if ("0".equals(level)) {
            level = customerLevelMap.get("1");
        } else {
            level = customerLevelMap.get(customer.level);
        }
        customer_level_tv.setText(level);
        this.level = customer.level;

        website_et.setText(customer.website);                                               //官网
        legal_person_ed.setText(customer.legal_person);                                     //法人
        create_time_ed.setText(customer.c_establish);                                       //成立时间
        company_var_tv.setText(customer.c_nature);                                          //企业性质
        company_mol_tv.setText(customer.c_scale);                                           //企业规模
        company_income_et.setText(customer.c_turnover);                                     //产值
        company_product_ed.setText(customer.c_product);                                     //主要产品
        remark_ed.setText(customer.remarks);                                                //备注
        recorder_tv.setText(data.getAdd_name());
        customer_source_tv.setText(data.getAdd_source());
        if (customer.cc_extent != null) {
            source_et.setText(customer.cc_extent.channel_source);                               //来源渠道
        }
        c_industry.setText(customer.c_industry);
        curl.setText(customer.curl);
        qq_et.setText(customer.qq);
        email_et.setText(customer.email);

        // Each credential string is loaded as a bitmap on its own background thread, because
        // Glide's submit().get() blocks, and then placed on the UI thread, for at most
        // bitmaps.length entries. These photos get no entry in uploadResult, so submit uploads
        // them again. A null cc_extent or malformed JSON is caught, and no photos load.
        try {
            JSONArray all = new JSONArray(customer.cc_extent.source_credentials);
            for (int i = 0; i < all.length() && i < bitmaps.length; i++) {
                int index = i;
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            Bitmap one = Glide.with(AddClientActivity.this)
                                    .asBitmap()
                                    .load(all.optString(index))
                                    .submit()
                                    .get();
                            runOnUiThread(() -> setPhoto(one));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // For order-locked customers, the name, contact and address inputs are disabled and the
        // picker arrows hidden, but the values are still sent on submit.
        if (1 == data.getCustomer_order_disabled()) {
            company_name_cn_et.setEnabled(false);
            company_name_en_et.setEnabled(false);
            contact_et.setEnabled(false);
            contact_mobile_et.setEnabled(false);
            contact_phone_et.setEnabled(false);
            address_rl.setEnabled(false);
            address_tv.setEnabled(false);
            address_detail_et.setEnabled(false);
            area_tv.setEnabled(false);
            customer_addr_et.setEnabled(false);
            findViewById(R.id.addr_right_arrow).setVisibility(View.INVISIBLE);
            findViewById(R.id.area_right_arrow).setVisibility(View.INVISIBLE);
        }
    }


    //公司性质
    private List<String> customer_nature;

    //公司规模
    private List<String> customer_mol;


    /**
     * Holds the camera image read back from the media store before it is shrunk by
     * UtilPicture.comp.
     */
    private Bitmap bitmap;
    private List<AddClientModle.DataBean.CityListBean> cityList;
    private ArrayList<AddClientModle.DataBean.CityListBean> arrayCityList;
    private ArrayList<AddClientModle.DataBean.StatusListBean> arrayStatuesList;                         //客户类型数据
    /**
     * Id of the selected city. It is set from initData, from the city picker or from the existing
     * customer, and sent as "custcityid".
     */
    private int cityId;
    private int customer_type_id;                                                                       //选择的客户类型

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        //城市选择
        if (requestCode == CHOOSE_CITY_REQUEST_CODE && resultCode == CHOOSE_CITY_RESULT_CODE) {
            String id = data.getStringExtra("id");
            String cname = data.getStringExtra("name");
            // The picker returns the id as a string. Integer.valueOf throws on non-numeric text.
            cityId = Integer.valueOf(id);
            area_tv.setText(cname);
        }

        //客户类型
        else if (requestCode == CHOOSE_KEHUTYPE_REQUEST_CODE && resultCode == CHOOSE_KEHUTYPE_RESULT_CODE) {
            // A missing "statues" extra yields 0, which submit then rejects as no customer type.
            int state = data.getIntExtra("statues", 0);
            String statusName = data.getStringExtra("name");
            String statusMax = data.getStringExtra("num");
            if (null == statusMax) {
                customer_type_tv.setText(statusName + "(添加不限)");
            } else {
                customer_type_tv.setText(statusName + "(可以添加" + statusMax + "个)");
            }
            customer_type_id = state;
        }

        //选择公司地址
        else if (requestCode == CHOOSE_ADDRE_REQUEST_CODE && CHOOSE_ADRE_RESULT_CODE == resultCode) {
            String addre = data.getStringExtra("addre");

            this.lat = data.getStringExtra("lat");
            this.lng = data.getStringExtra("lng");

            address_tv.setText(addre);
        }

        //选择客户等级
        else if (requestCode == CHOOSE_CUSTOMER_LEVEL_REQUEST_CODE && CHOOSE_CUSTOMER_LEVEL_RESULT_CODE == resultCode) {
            String level = data.getStringExtra("level");
            String levelName = data.getStringExtra("levelName");
            this.level = level;

            // The level name may contain HTML, so it is rendered rather than shown raw.
            customer_level_tv.setText(Html.fromHtml(levelName));
        }

        //选择公司性质
        else if (requestCode == CHOOSE_CUSTOMER_NATURAL_REQUEST_CODE && CHOOSE_CUSTOMER_NATURAL_RESULT_CODE == resultCode) {
            String nature = data.getStringExtra("customerNatural");

            company_var_tv.setText(Html.fromHtml(nature));
        }

        //选择公司规模
        else if (requestCode == CHOOSE_CUSTOMER_SCALE_REQUEST_CODE && CHOOSE_CUSTOMER_SCALE_RESULT_CODE == resultCode) {
            String scale = data.getStringExtra("customerScale");

            company_mol_tv.setText(Html.fromHtml(scale));
        }

        //相册
        else if (CHOOSE_PIC_CODE == requestCode) {
            // Any non-OK album result is ignored. Processing is posted 200 ms later while the
            // loading dialog is shown.
            if (RESULT_OK == resultCode) {
                Serializable extra = data.getSerializableExtra("pickResult");
                if (extra instanceof List) {
                    showLoadingDialog();
                    photoRootAdd.postDelayed(() -> {
                        try {
                            List<TImage> resultList = (List<TImage>) extra;
                            for (int i = 0; i < resultList.size(); i++) {

                                BitmapFactory.Options opts = new BitmapFactory.Options();
                                // Decodes at full size (inSampleSize 1), because Luban has already
                                // reduced the file.
                                opts.inJustDecodeBounds = false;// Decode bitmap with inSampleSize set
                                opts.inSampleSize = 1;
                                String photoPath = resultList.get(i).getOriginalPath();//获取路径

                                File file = new File(photoPath);

                                // Non-image files get a toast. Images are compressed by Luban,
                                // which leaves files under its 100 KB threshold uncompressed.
                                if (UtilPicture.isPicture(file)) {
                                    Luban.with(this)
                                            .load(file)
                                            .ignoreBy(100)
                                            .setCompressListener(new OnCompressListener() { //设置回调
                                                @Override
                                                public void onStart() {
                                                }

                                                @Override
                                                public void onSuccess(File file) {
                                                    String compressedPath = file.getAbsolutePath();

                                                    try {
                                                        Bitmap bitmap = BitmapFactory.decodeFile(compressedPath, opts);

                                                        // Rotates the decoded bitmap by the angle read from
                                                        // the compressed file so it appears upright before
                                                        // being placed in a slot.
                                                        int degree = UtilPicture.readPictureDegree(compressedPath);

                                                        // 校正角度
                                                        bitmap = UtilPicture.rotateBitmap(bitmap, degree);
                                                        setPhoto(bitmap);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }

                                                @Override
                                                public void onError(Throwable e) {
                                                    e.printStackTrace();
                                                }
                                            }).launch();    //启动压缩
                                } else {
                                    showToast("请选择图片格式的文件！");
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            showToast("操作失败，请稍后再试");
                        }
                        // Runs as soon as the compressions are launched. Their callbacks may place
                        // bitmaps after the loading dialog has already closed.
                        cacelWaitingDialog();
                    }, 200);
                } else {
                    showToast("操作失败，请稍后再试");
                }
            }
        }

        //相机
        else if (requestCode == CHOOSE_CMARE_CODE && RESULT_OK == resultCode) {
            // The camera wrote to a fixed file in the external cache directory, and that file is
            // what gets compressed here.
            imageChooseDialog.dimiss();
            File file = new File(getExternalCacheDir() + "/" + Constants.SAVED_IMAGE_DIR_PATH);

            if (UtilPicture.isPicture(file)) {
                Luban.with(this)
                        .load(file)
                        .ignoreBy(100)
                        .setCompressListener(new OnCompressListener() { //设置回调
                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onSuccess(File file) {

                                try {
                                    // Inserts the compressed file into the media store, reads it
                                    // back as a bitmap and shrinks it with UtilPicture.comp before
                                    // placing it in a slot.
                                    Uri uri = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), file.getAbsolutePath(), null, null));
                                    bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                                    Bitmap newmap = UtilPicture.comp(bitmap);
                                    setPhoto(newmap);
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                e.printStackTrace();
                            }
                        }).launch();    //启动压缩
            } else {
                showToast("请选择图片格式的文件！");
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The geocoder is released here, after super.onDestroy, to match its creation in onCreate.
        geocoder.destroy();
    }

    //相册request code:5001  //相机request code:5002

    private RequestQueue requestQueue;                   //请求队列

    /**
     * 客户类型 分类展示数据
     */
    private List<AddClientModle.DataBean.StatusTextBean> statusTextList;


    private RelativeLayout add_to_rl;

    /**
     * Serializable holder whose field names match the multipart part names used by submit,
     * covering identity, contact, region, company details, type, channel source, credentials and
     * coordinates.
     */
    public static class ClientBean implements Serializable {

        public String cn_name;                //中文名称
        public String name;                   //输入客户英文名称（原名称）
        public String contactname;            //联系人姓名
        public String mobile;                 //手机
        public String tel;                    //固定电话
        public String fax;                    //传真
        public String qq;                     //qq
        public String customer_province;      //省
        public String customer_city;          //市
        public String customer_district;      //区
        public String areaid;                 //客营区
        public String cn_addr;                //中文地址
        public String factory_addr;           //厂房租赁
        public String custcityid;             //归属区域
        public String level;                  //客户等级
        public String website;                //官网
        public String c_establish;               //成立时间
        public String legal_person;           //法人
        public String email;                 //邮箱
        public String c_nature;               //企业性质
        public String c_scale;                //企业规模
        public String c_turnover;             //年产值
        public String c_product;              //主要产品
        public String remarks;                //备注
        public String checkstatus;            //客户类型
        public String data_source;            //录入人 data_source
        public String cid;                    //编辑客户Cid
        public String channel_source;               //来源渠道
        public String source_credentials;           //资质信息
        public String lat;                          //纬度
        public String lng;                          //经度

    }

}
