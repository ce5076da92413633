/*
 * Lets a salesperson record a visit to one customer, identified by the cid extra, or view a visit
 * record that already exists. onCreate binds the views, wires the listeners, then initData asks
 * the server for the customer: if a visit record comes back, the form is filled and locked and the
 * submit button hidden; otherwise customer defaults and the region tree for the picker are stored.
 * The user fills in the visit time, a four-level region, contacts returned by
 * ChooseContactActivity and up to five photos from the gallery or camera. On submit the photos are
 * uploaded one by one, their server paths are added to a multipart form, and the form is queued
 * last. Five parallel slot arrays (bitmaps, uploadResult, photoViews, photoRoots) are kept packed
 * from slot 0 by setPhoto and closePhoto.
 */
package com.obtania.salesmanage.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.obtania.salesmanage.BaseActivity;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.model.AddClientModle;
import com.obtania.salesmanage.model.Contact;
import com.obtania.salesmanage.ui.view.BottomChoseimdialog;
import com.obtania.salesmanage.ui.view.CustomDatePicker;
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
import com.obtania.salesmanage.utils.UtilPicture;
import com.obtania.salesmanager.takephoto.model.TImage;

import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
    * 提交上门记录
* */
public class AddVisitRecordActivity extends BaseActivity {
    /**
     * Request codes matched in onActivityResult; the contact code is used by the contact row's
     * click handler, and the two photo codes are handled there as gallery and camera results.
     */
    public static final int CHOOSE_PIC_CODE = 5001;
    public static final int CHOOSE_CMARE_CODE = 5002;
    public static final int CHOOSE_LINKER_REQUEST_CODE = 6000;
    private ImageView back;
    private TextView consumer_name_tv, consumer_manager_tv, visit_type_tv, add_record_time_tv, door_time_tv, address_tv, contact_tv, visit_upload_hint;
    private EditText address_detail_edt, visit_detail_edt;
    private RelativeLayout door_time_layout, address_rl, contact_layout;
    private CustomDatePicker visit_date_picker;
    private RegionSelectDialog regionSelectDialog;

    /**
     * Province list for the region dialog, each entry carrying its children; it is filled only in
     * the editable branch of getDataFromService and is null until that response arrives.
     */
    private List<RegionBean> customerAddressList;
    /**
     * The region ids are sent on submit; the names only build the text shown in address_tv. They
     * come either from the server's customer data or from the region dialog callbacks, whichever
     * runs last.
     */
    private String customer_province, customer_province_name, customer_city, customer_city_name, customer_district, customer_district_name, area_id, area_name;
    /**
     * Both come from intent extras; cid is sent with the form, and both are sent in the query of
     * the record request.
     */
    private String cid, id;
    private RequestQueue requestQueue;
    private SharePreferencesUtil sp;
    /**
     * Replaced by the list returned from the contact chooser and passed back to it as
     * alreadySelect, so earlier choices are kept; each contact's id becomes one visitlists[] part.
     */
    private ArrayList<Contact> selectedContactList = new ArrayList<>();
    private Button submit;
    /**
     * Count returned by the contact chooser under the addCount extra.
     */
    private int addCount;
    /**
     * Last full-size camera bitmap, loaded from the media store before it is passed to
     * UtilPicture.comp.
     */
    private Bitmap bitmap;

    private ImageView photo0, photo1, photo2, photo3, photo4;
    private View photoClose0, photoClose1, photoClose2, photoClose3, photoClose4;
    private View photoRootAdd, photoRoot0, photoRoot1, photoRoot2, photoRoot3, photoRoot4;
    /**
     * Slot arrays of five entries: a null bitmap marks an empty slot, and setPhoto and closePhoto
     * keep the filled slots contiguous from index 0, which getRemainPhotoCount relies on.
     */
    private final Bitmap[] bitmaps = new Bitmap[5];
    private final ImageView[] photoViews = new ImageView[5];
    private final View[] photoRoots = new View[5];
    private BottomChoseimdialog choseImgDialog;
    /**
     * Slot whose upload is in flight during a submit; it is reset to 0 when a submit starts and
     * when an upload fails.
     */
    private int uploadIndex = 0;
    /**
     * Server path for each slot, parallel to bitmaps; initPhotoAdd seeds it with five nulls so
     * that set(index) works, and closePhoto shifts it together with bitmaps.
     */
    private final List<String> uploadResult = new ArrayList<>(5);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addvisitrecord);
        // initData runs last because it builds the dialogs, the date picker and the photo slot
        // arrays that the listeners use when clicked. It also starts the server request only after
        // initPhotoAdd has filled the arrays that the response reads.
        initViews();
        initListener();
        initData();
    }

    private void initViews() {
        back = findViewById(R.id.fahui);
        consumer_name_tv = findViewById(R.id.consumer_name_tv);
        consumer_manager_tv = findViewById(R.id.consumer_manager_tv);
        visit_type_tv = findViewById(R.id.visit_type_tv);
        add_record_time_tv = findViewById(R.id.add_record_time_tv);
        address_detail_edt = findViewById(R.id.address_detail_et);
        // Hints are rendered from HTML so that the required marker shows in a different color from
        // the grey prompt; the fields below use the same pattern.
        address_detail_edt.setHint(Html.fromHtml("<font color='#b1b1b1'>请填写详细地址</font><font color='#f17c26'>(必填)</font>"));

        door_time_layout = findViewById(R.id.door_time_layout);
        door_time_tv = findViewById(R.id.door_time_tv);
        door_time_tv.setHint(Html.fromHtml("<font color='#b1b1b1'>请选择</font><font color='#f17c26'>(必填)</font>"));
        address_rl = findViewById(R.id.address_rl);
        address_tv = findViewById(R.id.address_tv);
        address_tv.setHint(Html.fromHtml("<font color='#b1b1b1'>请选择地区</font><font color='#f17c26'>(必填)</font>"));
        contact_layout = findViewById(R.id.contact_layout);
        contact_tv = findViewById(R.id.contact_tv);
        contact_tv.setHint(Html.fromHtml("<font color='#b1b1b1'>请选择</font><font color='#f17c26'>(必填,可多选)</font>"));
        visit_upload_hint = findViewById(R.id.visit_upload_hint);
        visit_upload_hint.setText(Html.fromHtml("上传图片" + "<font color='#b1b1b1'>(图片大小5M以内)</font>"));

        visit_detail_edt = findViewById(R.id.visit_detail_edt);
        visit_detail_edt.setHint(Html.fromHtml("请填写上门详细情况,<font color='#f17c26'>必填</font>"));
        // initPhotoAdd later assigns the add button inside the picture layout to this field, and
        // that later value is the one used.
        photoRootAdd = findViewById(R.id.photo_iv);
        submit = findViewById(R.id.RButton);

    }

    private void initListener() {
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        door_time_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the time already chosen, or on the current minute when none
                // is set, both in the yyyy-MM-dd HH:mm form that the picker callback writes.
                String now = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date());
                String time = door_time_tv.getText().toString().trim();
                if (TextUtils.isEmpty(time)) {
                    visit_date_picker.show(now);
                } else {
                    visit_date_picker.show(time);
                }
            }
        });
        address_rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog gets whatever customerAddressList holds at that moment, which is null
                // until getDataFromService stores it.
                regionSelectDialog.showDialog();
            }
        });

        contact_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chooser gets the customer id and the current selection; its answer arrives
                // in onActivityResult under CHOOSE_LINKER_REQUEST_CODE.
                Intent intent = new Intent(AddVisitRecordActivity.this, ChooseContactActivity.class);
                intent.putExtra("cid", cid);
                if (selectedContactList != null) {
                    intent.putExtra("alreadySelect", selectedContactList);
                }
                startActivityForResult(intent, CHOOSE_LINKER_REQUEST_CODE);
            }
        });
        // Checks run in screen order. The first empty field shows its toast and stops the submit,
        // so nothing is sent until every required field and at least one photo are present.
        submit.setOnClickListener(v -> {
            // 验证输入
            String door_time = door_time_tv.getText().toString().trim();
            if (TextUtils.isEmpty(door_time)) {
                showToast("请选择上门时间");
                return;
            }
            String address = address_tv.getText().toString().trim();
            if (TextUtils.isEmpty(address)) {
                showToast("请选择客户地址");
                return;
            }
            String detail_address = address_detail_edt.getText().toString().trim();
            if (TextUtils.isEmpty(detail_address)) {
                showToast("请填写详细地址");
                return;
            }

            String contact = contact_tv.getText().toString().trim();
            if (TextUtils.isEmpty(contact)) {
                showToast("请选择上门联系人");
                return;
            }
            // getRemainPhotoCount returns 5 only when slot 0 is empty, so this check rejects a
            // form with no photos; with two photos it returns 3 and the check passes.
            int remainCount = getRemainPhotoCount();
            if (remainCount >= 5) {
                showToast("请上传图片");
                return;
            }
            String visit_detail = visit_detail_edt.getText().toString().trim();
            if (TextUtils.isEmpty(visit_detail)) {
                showToast("请填写上门详细情况");
                return;
            }

            // The dialog stays up through the photo uploads and the form request; both the success
            // and the error handler of the form request cancel it.
            showLoadingDialog("提交中");

            // 提交信息
            String url = Constants.MEMBER_CUSTOMER_ADD_RECORD_SUBMIT;
            // Handles the raw string reply. Result 0 sets result code 1002 and closes the screen,
            // any other value shows the server message, and a reply that isn't JSON is only
            // logged, leaving the screen open. The isDestroyed/isFinishing guard stops UI work
            // after the screen has gone.
            final MultipartRequest request = new MultipartRequest(url, response -> {

                if (isDestroyed() || isFinishing()) return;

                cacelWaitingDialog();
                try {
                    JSONObject responseObj = new JSONObject(response);
                    int result = responseObj.optInt("result");
                    if (result == 0) {
                        CustomToast.showToast(AddVisitRecordActivity.this, R.drawable.baigou, "提交成功");
                        setResult(1002);
                        AddVisitRecordActivity.this.finish();
                    } else {
                        CustomToast.showToast(AddVisitRecordActivity.this, R.drawable.baicha, responseObj.optString("message"));
                    }
                } catch (JSONException e) {
                    LogUtil.i(TAG, e.getMessage());
                }
            }, error -> {
                if (!isDestroyed() && !isFinishing()) {
                    cacelWaitingDialog();
                    showToast(R.string.netbroken);
                }
            });
            // Text parts are added now, while the request is not yet queued; the visit_img[] parts
            // are appended later inside the upload callback, just before the request is added to
            // the queue.
            MultipartEntity multiPartEntity = request.getMultiPartEntity();
            multiPartEntity.addStringPart("token", SharePreferencesUtil.getInstance().getStringValue(Constants.USERTOKEN));
            multiPartEntity.addStringPart("cid", cid);
            multiPartEntity.addStringPart("visit_time", door_time);
            multiPartEntity.addStringPart("customer_province", customer_province);
            multiPartEntity.addStringPart("customer_city", customer_city);
            multiPartEntity.addStringPart("customer_district", customer_district);
            multiPartEntity.addStringPart("areaid", area_id);
            multiPartEntity.addStringPart("cn_addr", detail_address);

            // 添加上门联系人
            for (Contact contact1 : selectedContactList) {
                multiPartEntity.addStringPart("visitlists[]", contact1.getId());
            }
            multiPartEntity.addStringPart("remark", visit_detail);
            // Photos are uploaded one at a time, starting from slot 0. The callback runs after
            // each upload. While another filled slot follows, it returns that slot's bitmap. After
            // the last one it adds every filled entry of uploadResult as a visit_img[] part and then
            // queues the form request. The form request is never sent before all uploads succeed.
            if (getRemainPhotoCount() < 5) {
                uploadIndex = 0;
                // Number of filled slots, used only in the progress text. With three photos the
                // remaining count is 2, so max is 3, and the dialog reads 1 / 3 after the first
                // upload and 2 / 3 after the second.
                final int max = 5 - getRemainPhotoCount();
                UtilPicture.uploadImages(requestQueue, bitmaps[uploadIndex], (success, msg) -> {
                    if (isDestroyed() || isFinishing()) return null;
                    showLoadingDialog((uploadIndex + 1) + " / " + max);
                    if (success) {
                        // The path is stored at the slot that was just uploaded, so the
                        // visit_img[] parts later follow slot order.
                        uploadResult.set(uploadIndex, msg);
                        uploadIndex++;
                        // The length check stops at index 5 after the fifth photo, and the null
                        // check stops at the first empty slot. With two photos, for example, index
                        // 2 is null after slot 1 uploads, so the form is built.
                        if (uploadIndex < bitmaps.length && bitmaps[uploadIndex] != null) {
                            return bitmaps[uploadIndex];
                        }
                        // Null entries are skipped, so unused slots add no parts.
                        for (String s : uploadResult) {
                            if (s != null) {
                                multiPartEntity.addStringPart("visit_img[]", s);
                            }
                        }

                        request.setShouldCache(false);
                        requestQueue.add(request);

                    } else {
                        // Paths already stored stay in uploadResult, but the next submit starts
                        // again at slot 0 and overwrites them in order.
                        uploadIndex = 0;
                        showToast(msg);
                        cacelWaitingDialog();
                    }
                    return null;
                });

            } else {
                request.setShouldCache(false);
                requestQueue.add(request);
            }
        });
    }

    private void initData() {
        requestQueue = HelperVolley.getInstance().getRequestQueue();
        sp = SharePreferencesUtil.getInstance();
        cid = getIntent().getStringExtra("cid");
        id = getIntent().getStringExtra("id");
        // LEVEL_FOUR matches the four callbacks set in initRegionSelect: province, city, district,
        // then area.
        regionSelectDialog = new RegionSelectDialog(this, RegionLevel.LEVEL_FOUR);
        choseImgDialog = new BottomChoseimdialog(this);
        setTitle("提交上门记录");
        submit.setText("提交");
        submit.setVisibility(View.VISIBLE);
        back.setVisibility(View.VISIBLE);
        initDatePicker();
        initRegionSelect();
        initPhotoAdd();

        // 获取客户信息及已有的上门记录
        if (!TextUtils.isEmpty(cid)) {
            getDataFromService();
        }
    }

    private void initDatePicker() {
        // The picker's range runs from the start of 2000 to the minute this screen was created, so
        // later times can't be chosen; the selected text goes straight into door_time_tv.
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date());
        long today = System.currentTimeMillis();
        //时间选择器
        visit_date_picker = new CustomDatePicker(this, time -> {
            // 回调接口，获得选中的时间
            door_time_tv.setText(time);
        }, "2000-01-01 00:00", now);
        visit_date_picker.showSpecificTime(true); // 显示时和分
        visit_date_picker.setIsLoop(false); // 不允许循环滚动
    }

    private void initRegionSelect() {
        // Each level stores the chosen id and name, then returns that node's children as the list
        // for the next level. Only the area step writes address_tv, joining the four names without
        // separators: province, city, district and area names A, B, C and D give ABCD.
        regionSelectDialog.setOnRegionDataSetListenr(new OnRegionDataSetListener() {
            @Override
            public List<RegionBean> setProvinceList() {
                return customerAddressList;
            }

            @Override
            public List<RegionBean> setOnProvinceSelected(RegionBean province) {
                customer_province = province.getId();
                customer_province_name = province.getName();
                return province.getChild();
            }

            @Override
            public List<RegionBean> setOnCitySelected(RegionBean city) {

                customer_city = city.getId();
                customer_city_name = city.getName();
                return city.getChild();
            }

            @Override
            public String setOnZoneSelected(RegionBean zone) {
                customer_district = zone.getId();
                customer_district_name = zone.getName();
                // Unlike the other levels, this step returns the district id, not a child list.
                return customer_district;
            }

            @Override
            public void setOnAreaSelected(RegionBean area) {
                //区域码
                area_id = area.getId();
                area_name = area.getName();
                //客户地址
                if (area != null) {
                    address_tv.setText(customer_province_name + customer_city_name + customer_district_name + area_name);
                }
            }
        });
    }

    /*
     * 上门记录数据获取
     * 将以前存在的上门记录显示出来
     * */
    private void getDataFromService() {
        // The request carries cid, id and the stored token, and the reply decides between
        // read-only and editable mode.
        showLoadingDialog();
        String url = Constants.MEMBER_CUSTOMER_ADD_RECORD + "&cid=" + cid + "&id=" + id + "&token=" + sp.getStringValue(Constants.USERTOKEN);
        // Result 0 with a data object fills the screen; any other result shows the server message.
        // Any exception while reading, such as a missing nested object, is printed and leaves the
        // fields partly filled.
        MyJsonObjectRequest request = new MyJsonObjectRequest(url, response -> {
            cacelWaitingDialog();
            try {
                int result = response.optInt("result");
                if (result == 0) {
                    if (response.has("data")) {
                        JSONObject data = response.optJSONObject("data");
                        String visitRecord = data.optString("visit_record");
                        // A record counts as present when visit_record is neither empty nor the
                        // text null, so a JSON null is treated like a missing record. In that case
                        // the submit button, the edit icons and the add-photo button are hidden
                        // and every input is disabled, so the record can only be viewed.
                        if (!TextUtils.isEmpty(visitRecord) && !visitRecord.equals("null")) {
                            //上门记录已经填写，不用再填写
                            submit.setVisibility(View.GONE);
                            //隐藏输入框横线前面的图标
                            findViewById(R.id.door_time_iv).setVisibility(View.GONE);
                            findViewById(R.id.address_iv).setVisibility(View.GONE);
                            findViewById(R.id.contact_iv).setVisibility(View.GONE);

                            photoRootAdd.setVisibility(View.GONE);
                            //设置点击事件为false
                            door_time_layout.setEnabled(false);
                            address_rl.setEnabled(false);
                            address_detail_edt.setEnabled(false);
                            contact_layout.setEnabled(false);
                            visit_detail_edt.setEnabled(false);
                            if (data.has("customer")) {
                                JSONObject customer = data.optJSONObject("customer");
                                if (customer.has("name")) {
                                    consumer_name_tv.setText(customer.optString("name"));
                                }
                                if (customer.has("username")) {
                                    consumer_manager_tv.setText(customer.optString("username"));
                                }
                                if (customer.has("cn_addr")) {
                                    // Only the read-only branch recolors the disabled address
                                    // field with input2.
                                    address_detail_edt.setTextColor(getResources().getColor(R.color.input2));
                                    address_detail_edt.setText(customer.optString("cn_addr"));
                                }
                                customer_province = customer.optString("customer_province");
                                customer_province_name = customer.optString("province_name");
                                customer_city = customer.optString("customer_city");
                                customer_city_name = customer.optString("city_name");
                                customer_district = customer.optString("customer_district");
                                customer_district_name = customer.optString("district_name");
                                area_id = customer.optString("areaid");
                                area_name = customer.optString("area_name");
                                address_tv.setText(customer_province_name + customer_city_name + customer_district_name + area_name);

                                // Images come from visit_record as an array of server paths and
                                // are shown through updateImageState before the text fields are
                                // filled.
                                JSONObject visit_record = data.optJSONObject("visit_record");
                                final JSONArray visit_img = visit_record.optJSONArray("visit_img");
                                List<String> strings = new ArrayList<>();
                                for (int i = 0; i < visit_img.length(); i++) {
                                    strings.add(visit_img.optString(i));
                                }
                                updateImageState(strings);
                                if (visit_record.has("add_time")) {
                                    add_record_time_tv.setText(visit_record.optString("add_time"));
                                }
                                if (visit_record.has("visit_time")) {
                                    door_time_tv.setText(visit_record.optString("visit_time"));
                                }
                                if (visit_record.has("contact_name")) {
                                    contact_tv.setTextColor(getResources().getColor(R.color.input2));
                                    contact_tv.setText(Html.fromHtml(visit_record.optString("contact_name")));
                                }
                                if (visit_record.has("remark")) {
                                    // Newlines become <br /> because Html.fromHtml treats a plain
                                    // newline as whitespace, so the line breaks in the remark
                                    // would otherwise be lost.
                                    visit_detail_edt.setText(Html.fromHtml(visit_record.optString("remark").replace("\n", "<br />")));
                                }
                            }
                            if (data.has("visit_type")) {
                                visit_type_tv.setText(data.optString("visit_type"));
                            }

                        } else {
                            if (data.has("customer")) {
                                JSONObject customer = data.optJSONObject("customer");
                                if (customer.has("name")) {
                                    consumer_name_tv.setText(customer.optString("name"));
                                }
                                if (customer.has("username")) {
                                    consumer_manager_tv.setText(customer.optString("username"));
                                }
                                if (customer.has("cn_addr")) {
                                    address_detail_edt.setText(customer.optString("cn_addr"));
                                }
                                customer_province = customer.optString("customer_province");
                                customer_province_name = customer.optString("province_name");
                                customer_city = customer.optString("customer_city");
                                customer_city_name = customer.optString("city_name");
                                customer_district = customer.optString("customer_district");
                                customer_district_name = customer.optString("district_name");
                                area_id = customer.optString("areaid");
                                area_name = customer.optString("area_name");
                                address_tv.setText(customer_province_name + customer_city_name + customer_district_name + area_name);
                            }
                            if (data.has("visit_type")) {
                                visit_type_tv.setText(data.optString("visit_type"));
                            }
                            // The whole reply is parsed again with Gson only to get the
                            // customer_addr tree for the region dialog.
                            Gson gson = new Gson();
                            AddClientModle AddClientModle = gson.fromJson(response.toString(), AddClientModle.class);
                            customerAddressList = AddClientModle.getData().getCustomer_addr();


                            //上门时间记录为当前时间
                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                            String date = format.format(new Date());
                            add_record_time_tv.setText(date);
                        }
                    }
                } else {
                    Toast.makeText(AddVisitRecordActivity.this, response.optString("message"), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }, error -> {
            // A request-level failure only clears the dialog and shows the network error toast.
            cacelWaitingDialog();
            Toast.makeText(AddVisitRecordActivity.this, R.string.netbroken, Toast.LENGTH_SHORT).show();
        });

        request.setShouldCache(false);
        requestQueue.add(request);
    }

    /**
     * Fills slots 0 to n-1 with existing server paths and shows each one through Glide. It expects
     * at most five paths: a sixth set on uploadResult would throw, and getDataFromService's
     * handler would catch it.
     */
    private void updateImageState(List<String> uploadResult) {
        if (uploadResult != null && uploadResult.size() > 0) {
            for (int i = 0; i < uploadResult.size(); i++) {
                String item = uploadResult.get(i);
                this.uploadResult.set(i, item);
            }
            String baseUrl = "";
            try {
                URL baseUrlURL = new URL(Constants.BASE_URL);
                baseUrl = baseUrlURL.getProtocol() + "://" + baseUrlURL.getHost();
                if (baseUrlURL.getPort() > 0) {
                    baseUrl += ":" + baseUrlURL.getPort();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The counter is set to the number of paths and decremented once per loop pass, so it
            // is back at zero when the loop ends.
            glideTask = uploadResult.size();
            for (int i = 0; i < uploadResult.size(); i++) {
                String imgUrl = baseUrl + this.uploadResult.get(i);
                imgUrl = Constants.replaceDomain(imgUrl);
                // Calling showImageLoading with true and then false puts the placeholder and a
                // spinner in the slot and hides the spinner at once. Both calls hide the slot's
                // close button, so loaded photos can't be removed. Glide then loads the image into
                // the slot's view asynchronously.
                showImageLoading(i, true);
                showImageLoading(i, false);
                bitmaps[i] = bitmap;
                Glide.with(this).load(imgUrl).into(photoViews[i]);
                photoRoots[i].setVisibility(View.VISIBLE);
                glideTask--;
            }
        }
    }
    private int glideTask = 0;
    /**
     * When isLoading is true, photoRoots[index] must be a FrameLayout because of the cast. Loading
     * adds a new spinner on each call; not loading sets every spinner child to GONE without
     * removing it. In both cases the matching close button is hidden.
     */
    private void showImageLoading(int index, boolean isLoading) {
        if (isLoading) {
            photoViews[index].setImageResource(R.mipmap.default_icon);
            addProgressView((FrameLayout) photoRoots[index]);
        } else {
            hideProgressView((ViewGroup) photoRoots[index]);
        }

        // 已有记录的图片不可删除，隐藏关闭按钮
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
        }
    }

    /**
     * The spinner is 15 dp square, centered, with 4 dp top and right margins; at density 2.0 that
     * is 30 px with 8 px margins. The slot root is made visible as well.
     */
    private void addProgressView(final FrameLayout frameLayout) {
        ProgressBar progressBar = new ProgressBar(frameLayout.getContext());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(dp2px(15), dp2px(15));
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.topMargin = dp2px(4);
        layoutParams.rightMargin = dp2px(4);

        frameLayout.addView(progressBar, layoutParams);
        frameLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Spinners are hidden rather than removed, so repeated loading calls leave extra hidden
     * spinners in the slot.
     */
    private void hideProgressView(final ViewGroup parent) {
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            if (child instanceof ProgressBar) {
                child.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The result is truncated toward zero: 15 dp at density 1.5 gives 22.5 and returns 22.
     */
    private int dp2px(final int dpValue) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale);
    }

    /**
     * Makes all five close buttons visible again, undoing what showImageLoading hides.
     */
    private void showPhotoClose() {
        photoClose0.setVisibility(View.VISIBLE);
        photoClose1.setVisibility(View.VISIBLE);
        photoClose2.setVisibility(View.VISIBLE);
        photoClose3.setVisibility(View.VISIBLE);
        photoClose4.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Needs RESULT_OK and a data intent. The returned selectedContact list replaces the
            // old one entirely, after the old list has been cleared.
            case CHOOSE_LINKER_REQUEST_CODE:
                if (RESULT_OK == resultCode && data != null) {
                    addCount = data.getIntExtra("addCount",0);
                    selectedContactList.clear();
                    //得到跳转到该Activity承载的数据
                    Intent intent = data;
                    //保存返回的联系人列表
                    selectedContactList = (ArrayList<Contact>) intent.getSerializableExtra("selectedContact");
                    // Names are joined with newlines and no trailing one. For example, A and B
                    // become "A\nB". An empty selection clears the text.
                    StringBuffer contactNameStr = new StringBuffer();
                    for (int i = 0; i < selectedContactList.size(); i++) {
                        String contactname = selectedContactList.get(i).getContactname();
                        if (i == selectedContactList.size() - 1) {
                            contactNameStr = contactNameStr.append(contactname);
                        } else {
                            contactNameStr = contactNameStr.append(contactname + "\n");
                        }
                    }
                    // An empty selection leaves contact_tv empty, which the submit check then
                    // rejects.
                    if (!TextUtils.isEmpty(contactNameStr)) {
                        contact_tv.setText("");
                        contact_tv.setText(contactNameStr);
                    } else {
                        contact_tv.setText("");
                    }
                }
                break;
            // Gallery result: the picked images arrive as a serializable list of TImage; anything
            // else shows the failure toast.
            case CHOOSE_PIC_CODE: {
                if (RESULT_OK == resultCode) {
                    Object pickResult = data.getSerializableExtra("pickResult");
                    if (pickResult instanceof java.util.List) {
                        showLoadingDialog();
                        // Decoding is posted 200 ms later on the UI thread, after the loading
                        // dialog has been shown, and the dialog is cancelled when decoding ends,
                        // also after a failure.
                        photoRootAdd.postDelayed(() -> {

                            try {
                                List<TImage> pickResult2 = (List<TImage>) pickResult;
                                for (int i = 0; i < pickResult2.size(); i++) {
                                    BitmapFactory.Options options = new BitmapFactory.Options();
                                    // The first pass reads only the image size, so the sample rate
                                    // can be chosen before the real decode.
                                    options.inJustDecodeBounds = true;
                                    BitmapFactory.decodeFile(pickResult2.get(i).getOriginalPath(), options);
                                    options.inJustDecodeBounds = false;
                                    // Each image is subsampled to about the screen width and then
                                    // rotated by the angle read from its file, so that it is shown upright.
                                    options.inSampleSize = Math.max(1, options.outWidth / getResources().getDisplayMetrics().widthPixels);
                                    // A 4000 px wide photo on a 1080 px screen gives 4000 / 1080 =
                                    // 3 by integer division; an image narrower than the screen
                                    // gives 0, which is raised to 1.
                                    Bitmap bm = BitmapFactory.decodeFile(pickResult2.get(i).getOriginalPath(), options);
                                    int angle = UtilPicture.readPictureDegree(pickResult2.get(i).getOriginalPath());
                                    // Each image fills the next empty slot, and images past the
                                    // fifth find no slot and are dropped by setPhoto. An error
                                    // stops the loop, but the images already placed stay.
                                    setPhoto(UtilPicture.rotateBitmap(bm, angle));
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
                }
                break;
            }
            // Camera result: the chooser dialog is dismissed, then the photo is read from a fixed
            // file under the external cache dir and inserted into the media store to get a content
            // URI. It is then loaded, passed through UtilPicture.comp and placed in the next free
            // slot. Any failure is only printed.
            case CHOOSE_CMARE_CODE:
                if (RESULT_OK == resultCode) {
                    choseImgDialog.dimiss();
                    File file = new File(getExternalCacheDir() + "/" + Constants.SAVED_IMAGE_DIR_PATH);
                    try {
                        String imagePath = file.getAbsolutePath();
                        String imageUrl = MediaStore.Images.Media.insertImage(getContentResolver(), imagePath, null, null);
                        Uri uri = Uri.parse(imageUrl);
                        bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                        setPhoto(UtilPicture.comp(bitmap));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }


    /**
     * Places a bitmap in the first empty slot; null input is ignored, and with all five slots full
     * the bitmap is dropped.
     */
    private void setPhoto(Bitmap bitmap) {
        if (bitmap == null) return;
        for (int i = 0; i < bitmaps.length; i++) {
            if (bitmaps[i] == null) {
                setPhoto(i, bitmap);
                return;
            }
        }
    }

    /**
     * Filling slot 4 hides the add button, since no slot is left.
     */
    private void setPhoto(int index, Bitmap bitmap) {
        bitmaps[index] = bitmap;
        photoViews[index].setImageBitmap(bitmap);
        photoRoots[index].setVisibility(View.VISIBLE);
        if (index == bitmaps.length - 1) {
            photoRootAdd.setVisibility(View.GONE);
        }
    }

    /**
     * Removes a slot by shifting each later slot down one place, bitmap and path together, and
     * stops at the first empty slot it reaches. With slots A, B, C, closing 0 moves B to slot 0
     * and C to slot 1; slot 2 then takes the null from slot 3 and is hidden, leaving B, C. The add
     * button is shown first, since one slot becomes free.
     */
    private void closePhoto(int index) {
        photoRootAdd.setVisibility(View.VISIBLE);
        for (int i = index; i < 5; i++) {
            // The last slot has no successor, so it is simply emptied.
            if (i + 1 == 5) {
                uploadResult.set(i, null);
                bitmaps[i] = null;
                photoViews[i].setImageBitmap(null);
                photoRoots[i].setVisibility(View.GONE);
                return;
            } else {
                uploadResult.set(i, uploadResult.get(i + 1));
                bitmaps[i] = bitmaps[i + 1];
                if (bitmaps[i] == null) {
                    photoViews[i].setImageBitmap(null);
                    photoRoots[i].setVisibility(View.GONE);
                    return;
                } else {
                    photoViews[i].setImageBitmap(bitmaps[i]);
                    photoViews[i + 1].setImageBitmap(null);
                    photoRoots[i].setVisibility(View.VISIBLE);
                    photoRoots[i + 1].setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Relies on packed slots: a first null at index i means 5 - i slots are free, so three photos
     * give 2 and five photos give 0.
     */
    private int getRemainPhotoCount() {
        for (int i = 0; i < bitmaps.length; i++) {
            if (bitmaps[i] == null) {
                return bitmaps.length - i;
            }
        }
        return 0;
    }

    /**
     * Must run before any uploadResult.set, which needs the five seeded nulls. It wires each
     * slot's image, root and close button into the arrays by index.
     */
    private void initPhotoAdd() {
        for (int i = 0; i < 5; i++) {
            uploadResult.add(null);
        }
        final ViewGroup parent = findViewById(R.id.pic_layout);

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
        // Opens the image chooser, passing the number of free slots.
        photoRootAdd.setOnClickListener(v -> {
            choseImgDialog.show(getRemainPhotoCount());
        });

    }
}
