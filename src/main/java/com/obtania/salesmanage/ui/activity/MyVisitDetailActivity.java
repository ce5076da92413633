/*
 * Shows the read-only details of one sales visit record, fetched once from the server using the
 * customer id and visit id passed in the launching intent. onCreate binds the views, reads the
 * extras and shared singletons, then queues a single Volley request. Its success callback fills
 * every text field and passes image paths to a five-slot photo strip. The photo strip lives in
 * parallel arrays indexed by slot, filled while views are bound, so binding must finish before any
 * image work. The request is tagged so onDestroy can cancel it, and a static contact list is
 * cleared there too.
 */
package com.obtania.salesmanage.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.obtania.salesmanage.BaseActivity;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.model.Assit;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.LogUtil;
import com.obtania.salesmanage.utils.SharePreferencesUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 功能：拜访记录详情
 */

public class MyVisitDetailActivity extends BaseActivity{
    /**
     * Customer and visit ids come from the launching intent in initViews and go into the request
     * query string; each is null when its extra is absent.
     */
    private String cid;
    private String vid;
    private TextView consumerEt;
    private TextView doorSalesEt;
    private TextView doorTimeTv;
    private TextView visitSalesTv;
    private TextView callTypeTv;
    private EditText remarkEt;
    private TextView platformText;
    private ImageView back;
    private EditText contactTv;
    private TextView jobTitle;
    private TextView addressTv;
    private TextView cardTv;
    private View moreInfo;
    private TextView tag;
    private View chengDan;
    private TextView chengDanText;
    private Bitmap bitmap = null;
    private TextView visit_sales_accompany_tv;
    private RelativeLayout power_money_rl;
    private RelativeLayout single_rate_rl;
    private RelativeLayout single_time_rl;
    private RelativeLayout single_plan_rl;
    private TextView power_money_tv;
    private TextView single_rate_tv;
    private TextView single_time_tv;
    private EditText single_plan_edt;
    /**
     * Raw assist_list JSON text from the response, also written to shared preferences.
     */
    private String visitSalesList;
    /**
     * Static, so every instance of this activity shares it; onDestroy clears it.
     */
    private static final List<String> addNewContact = new ArrayList<>();
    private static final String JSONOBJECT_REQUEST_LIST = "LIST";
    private JsonObjectRequest getDialogListRequest;
    private RequestQueue requestQueue;
    SharePreferencesUtil sp;
    /**
     * Image paths from the response, relative to the server host, in slot order; updateImageState
     * reads them back by index starting at zero.
     */
    private final List<String> uploadResult = new ArrayList<>(5);
    /**
     * bitmaps, photoViews and photoRoots are parallel arrays: index i always refers to the same
     * on-screen slot, 0 to 4. closePhoto and getRemainPhotoCount treat a null bitmap as an empty
     * slot.
     */
    private final Bitmap[] bitmaps = new Bitmap[5];
    private final ImageView[] photoViews = new ImageView[5];
    private final View[] photoRoots = new View[5];
    private View photoRoot0;
    private ImageView photo0;
    // 关闭图片
    private View photoClose0;
    private View photoRoot1;
    private ImageView photo1;
    // 关闭图片
    private View photoClose1;
    private View photoRoot2;
    private ImageView photo2;
    // 关闭图片
    private View photoClose2;
    private View photoRoot3;
    private ImageView photo3;
    // 关闭图片
    private View photoClose3;
    private View photoRoot4;
    private ImageView photo4;
    // 关闭图片
    private View photoClose4;
    /**
     * signType picks the label in updateMoreInfo (0, 1 or 2). websiteSize and webSiteList, a JSON
     * array text, describe candidate sites used only for type 2.
     */
    private int signType = 0;
    private int websiteSize = 0;
    private String webSiteList = "[]";
    private ScrollView scrollView;
    /**
     * Set from the single candidate site's ta_cid in updateMoreInfo, otherwise left empty.
     */
    private String ta_cid = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myvisit_detail);
        // Order matters: initViews sets cid, vid, sp and requestQueue, which initData needs to
        // build and queue the request. findViews must run first because the response callback
        // writes into the bound views and slot arrays.
        findViews();
        initViews();
        initData();
    }

    private void findViews() {
        platformText = findViewById(R.id.platform_content);
        consumerEt = findViewById(R.id.consumer_et);
        doorSalesEt = findViewById(R.id.door_sales_et);
        doorTimeTv = findViewById(R.id.door_time_tv);
        visitSalesTv = findViewById(R.id.visit_sales_tv);
        callTypeTv = findViewById(R.id.call_type_tv);
        back = findViewById(R.id.fahui);
        remarkEt = findViewById(R.id.mark_tv);
        contactTv = findViewById(R.id.contact_tv);
        jobTitle = findViewById(R.id.job_title);
        addressTv = findViewById(R.id.address_tv);
        cardTv = findViewById(R.id.card_tv);

        moreInfo = findViewById(R.id.more_info);
        tag = findViewById(R.id.tag);

        chengDan = findViewById(R.id.maybe_website_root);
        chengDanText = findViewById(R.id.maybe_website);

        visit_sales_accompany_tv = findViewById(R.id.visit_sales_accompany_tv);

        power_money_rl = findViewById(R.id.power_money_rl);
        single_rate_rl = findViewById(R.id.single_rate_rl);
        single_time_rl = findViewById(R.id.single_time_rl);
        single_plan_rl = findViewById(R.id.single_plan_rl);

        power_money_tv = findViewById(R.id.power_money_tv);
        single_rate_tv = findViewById(R.id.single_rate_tv);
        single_time_tv = findViewById(R.id.single_time_tv);
        single_plan_edt = findViewById(R.id.single_plan_edt);
        scrollView =findViewById(R.id.add_srollview);
        // Fills the slot arrays here, so they exist before any response can arrive.
        initPhotoAdd();
    }

    private void initViews() {
        Intent intent = getIntent();
        cid=intent.getStringExtra("cid");
        vid = intent.getStringExtra("vid");
        sp= SharePreferencesUtil.getInstance();
        requestQueue = HelperVolley.getInstance().getRequestQueue();
        setTitle("拜访记录详情");
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(view -> finish());
        // The hint is HTML rendered by Html.fromHtml: grey instruction text followed by an orange
        // required marker.
        cardTv.setText(Html.fromHtml("<font color=\'#b1b1b1\'>上传拜访客户的纸质名片、客户公司前台照片等带有客户公司名称的图片，不要" +
                "上传无法确认是否是此公司的图片</font><font color=\'#f17c26\'>(必填)</font>"));
    }

    @SuppressLint("SetTextI18n")
    private void initData() {
        // The query is built by plain concatenation onto ADD_VISIT_URL; the user token is read
        // from shared preferences.
        String path=Constants.ADD_VISIT_URL+"&cid="+cid+"&vid="+vid+"&token="+ sp.getStringValue(Constants.USERTOKEN);
        getDialogListRequest = new MyJsonObjectRequest(
                path, null,
                response -> {
                    LogUtil.i(TAG,response.toString()) ;
                    try{
                        // Only result 0 counts as success; any other value leaves every field at
                        // its layout default and shows no message.
                        if(response.optInt("result")==0){
                            // data is read with optString and parsed again, so this works whether
                            // the server sends data as a nested object or as a JSON-encoded
                            // string.
                            JSONObject jsonObject=new JSONObject(response.optString("data"));
                            if(jsonObject.has("customer")&& jsonObject.optJSONObject("customer")!=null){
                                JSONObject customerObject=jsonObject.optJSONObject("customer");
                                // A missing key leaves the field untouched; a present but empty
                                // value shows a not-found placeholder instead.
                                if(customerObject.has("name")){
                                    String name=customerObject.optString("name");
                                    consumerEt.setText(TextUtils.isEmpty(name)?"未找到客户":name);
                                }
                                if(customerObject.has("addr")){
                                    String address=customerObject.optString("addr");
                                    addressTv.setText(TextUtils.isEmpty(address)?"未找到公司地址":address);
                                }
                            }
                            if(jsonObject.has("assist_list")&& jsonObject.optString("assist_list")!=null){
                                visitSalesList=jsonObject.optString("assist_list");
                                // Persisted under ASSIST_LIST in shared preferences as the raw
                                // JSON text.
                                sp.savaKeyValue(Constants.ASSIST_LIST, visitSalesList);
                            }
                            JSONObject visitObject=jsonObject.optJSONObject("visit_data");
                            if(visitObject!=null){
                                String uid_name=visitObject.optString("uid_name");
                                doorSalesEt.setText(TextUtils.isEmpty(uid_name)?"未找到上门销售":uid_name);
                                String visittime=visitObject.optString("visittime");
                                doorTimeTv.setText(TextUtils.isEmpty(visittime)?"未找到上门时间":visittime);
                                String assistUid=visitObject.optString("assist_uid_name");
                                visitSalesTv.setText(TextUtils.isEmpty(assistUid)?"未找到陪访销售":assistUid);
                                String studentName=visitObject.optString("student_uid_name");
                                visit_sales_accompany_tv.setText(TextUtils.isEmpty(studentName)?"未找到学员陪访":studentName);
                                // Candidate followers come from the top-level
                                // sale_followvisit_list, not from visit_data. Each uid is stored
                                // in the email field, which the matching loop below compares
                                // against.
                                List<Assit> assitList=new ArrayList<>();
                                JSONArray assitArray=jsonObject.optJSONArray("sale_followvisit_list");
                                if(assitArray!=null&&assitArray.length()>0){
                                    for(int i=0;i<assitArray.length();i++){
                                        Assit assit=new Assit();
                                        JSONObject assistList=assitArray.optJSONObject(i);
                                        assit.setEmail(assistList.optString("uid",""));
                                        assit.setName(assistList.optString("name",""));
                                        assitList.add(assit);
                                    }
                                }
                                // sale_followvisit holds the uids of the actual followers, matched
                                // against the candidates and joined with a trailing space. For
                                // example, ids ["u1","u3"] with candidates u1→A, u2→B, u3→C give
                                // "A C ". When the array is present this replaces the student text
                                // set above, showing 无跟访 if nothing matched; when it is absent or
                                // empty, the student text stays.
                                JSONArray array=visitObject.optJSONArray("sale_followvisit");
                                if(array!=null&&array.length()>0){
                                    String followVisit="";
                                    for(int i=0;i<array.length();i++){
                                        String followVisitId=array.optString(i,"");
                                        for (Assit as : assitList) {
                                            if (followVisitId.equals(as.getEmail())) {
                                                as.selected = true;
                                                followVisit += as.getName() + " ";
                                            }
                                        }
                                    }
                                    visit_sales_accompany_tv.setText(followVisit.length()>0?followVisit:"无跟访");
                                }
                                String type_name=visitObject.optString("type_name");
                                callTypeTv.setText(TextUtils.isEmpty(type_name)?"未找到拜访类型":type_name);
                                // visitlist_name and visit_img may be absent; each is then
                                // skipped and the remaining fields are still filled.
                                JSONArray array1=visitObject.optJSONArray("visitlist_name");
                                // Contact names are shown one per line with no trailing newline;
                                // append adds to whatever the field already holds.
                                for(int i=0;array1!=null&&i<array1.length();i++){
                                    JSONObject name=array1.optJSONObject(i);
                                    String contactName=name.optString("name");
                                    contactTv.append(contactName);
                                    if(i<array1.length()-1) {
                                        contactTv.append("\n");
                                    }
                                }
                                // Entries in visit_img.visit_img_list with an empty img are
                                // dropped, so the slots fill contiguously from 0.
                                JSONObject imgObject=visitObject.optJSONObject("visit_img");
                                JSONArray imgArray=imgObject!=null?imgObject.optJSONArray("visit_img_list"):null;
                                List<String> urls=new ArrayList<>();
                                for(int i=0;imgArray!=null&&i<imgArray.length();i++){
                                    JSONObject object=imgArray.optJSONObject(i);
                                    String url=object.optString("img");
                                    if(!TextUtils.isEmpty(url)) {
                                        urls.add(url);
                                    }
                                }
                                if(!urls.isEmpty()){
                                    updateImageState(urls);
                                }
                                String remark=visitObject.optString("remark");
                                remarkEt.setText(TextUtils.isEmpty(remark)?"未找到备注":remark);
                                JSONArray array2=visitObject.optJSONArray("opponent_json");
                                // Competitor platforms are shown one per line. An entry starting
                                // with "其他 - " has that text removed, so "其他 - X" becomes "X".
                                for(int i=0;i<array2.length();i++){
                                    String platformName=array2.get(i).toString();
                                    if (platformName.startsWith("其他 - ")) {
                                        platformText.append(platformName.replace("其他 - ",""));
                                    } else {
                                        platformText.append(platformName);
                                    }
                                    if(i<array2.length()-1) {
                                        platformText.append("\n");
                                    }
                                }
                                String money_power=visitObject.optString("money_power");
                                power_money_tv.setText(TextUtils.isEmpty(money_power)?"未找到钱权档":money_power);
                                String rate=visitObject.optString("play_rate_name");
                                single_rate_tv.setText(TextUtils.isEmpty(rate)?"未找到预计签约概率":rate);
                                String time=visitObject.optString("play_time");
                                single_time_tv.setText(TextUtils.isEmpty(time)?"未找到预计签约时间":time);
                                String money=visitObject.optString("plan_money");
                                single_plan_edt.setText(TextUtils.isEmpty(money)?"未找到预计签约方案":money);

                            }
                        }
                    }catch (Exception e){
                        // Any exception during parsing is only logged: fields already set stay
                        // filled, and later ones keep their layout defaults.
                        LogUtil.i(TAG,e.getMessage());
                    }

                }, error -> showToast(getResources().getString(R.string.netbroken)));
        // Tagged so onDestroy can cancel it by tag; caching is off, so each opening fetches fresh
        // data.
        getDialogListRequest.setTag(JSONOBJECT_REQUEST_LIST);
        getDialogListRequest.setShouldCache(false);
        requestQueue.add(getDialogListRequest);
    }

    /**
     * Set to the URL count, then decremented once per slot as each Glide load is started, so it is
     * zero when the loop ends; it does not track when loads complete.
     */
    private int glideTask = 0;
    private void updateImageState(List<String> urls) {
        if(urls != null && urls.size() > 0){
            for (int i = 0; i < urls.size(); i++) {
                String url = urls.get(i);
                // Paths are appended, then read back by index i below, so the indices line up with
                // urls only while uploadResult started empty.
                uploadResult.add(url);
            }
            String host = "";
            try {
                URL url = new URL(Constants.BASE_URL);
                host = url.getProtocol()+ "://" + url.getHost();
                if (url.getPort() > 0) {
                    host += ":" + url.getPort();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            glideTask = urls.size();
            // The slot arrays have length five, so at most five URLs fit.
            for (int i = 0; i < urls.size(); i++) {
                String url = Constants.replaceDomain(host + uploadResult.get(i));
                // Puts the default icon and a progress bar in the slot, then hides the bar at
                // once; both calls also hide the close control, so slots here cannot be removed.
                showImageLoading(i, true);
                showImageLoading(i, false);
                bitmaps[i] = bitmap;
                // Glide loads asynchronously into the ImageView, while the slot root is made
                // visible straight away.
                Glide.with(this).load(url).into(photoViews[i]);
                photoRoots[i].setVisibility(View.VISIBLE);
                glideTask--;
            }

        }
    }

    /**
     * index must be 0 to 4. With show true the root is cast to FrameLayout, so the layout must use
     * that type for each slot root.
     */
    private void showImageLoading(int index, boolean show) {
        if (show) {
            photoViews[index].setImageResource(R.mipmap.default_icon);
            addProgressView((FrameLayout) photoRoots[index]);
        } else {
            hideProgressView((ViewGroup) photoRoots[index]);
        }
        // The close control is hidden whatever show is; an index outside 0 to 4 matches no case.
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
     * Each call adds a new ProgressBar, 15 dp square and centred, and makes the root visible.
     */
    private void addProgressView(FrameLayout root) {
        ProgressBar progressBar = new ProgressBar(root.getContext());
        // At density 2.0 this gives 30 px for the size and 8 px for each margin.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dp2px(15), dp2px(15));
        params.gravity = Gravity.CENTER;
        params.topMargin = dp2px(4);
        params.rightMargin = dp2px(4);
        root.addView(progressBar, params);
        root.setVisibility(View.VISIBLE);
    }

    /**
     * Bars are set GONE, not removed, so they stay children of the root.
     */
    private void hideProgressView(ViewGroup root) {
        int size = root.getChildCount();
        for (int i = 0; i < size; i++) {
            View childAt = root.getChildAt(i);
            if (childAt instanceof ProgressBar) {
                childAt.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Removes one slot by shifting later bitmaps one place left. Trace with [A,B,C,null,null],
     * closing 1: at i=1 slot 1 gets C and slot 2 is cleared; at i=2 the shifted value is null, so
     * slot 2 is hidden and the loop stops, leaving [A,C,null,null,null]. Closing slot 4 just
     * clears and hides it.
     */
    private void closePhoto(int positon) {
        for (int i = positon; i < photoViews.length; i++) {
            int next = i + 1;
            if (next == photoViews.length) {
                bitmaps[i] = null;
                photoViews[i].setImageBitmap(null);
                photoRoots[i].setVisibility(View.GONE);
            } else {
                bitmaps[i] = bitmaps[next];
                final Bitmap b = bitmaps[i];
                if (b == null) {
                    photoViews[i].setImageBitmap(null);
                    photoRoots[i].setVisibility(View.GONE);
                    break;
                } else {
                    photoViews[i].setImageBitmap(b);
                    photoViews[next].setImageBitmap(null);
                    photoRoots[i].setVisibility(View.VISIBLE);
                    photoRoots[next].setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Counts free slots from the first null bitmap, assuming filled slots are contiguous from slot
     * 0. A first null at index 2 returns 3; no null returns 0.
     */
    private int getRemainPhotoCount() {
        for (int i = 0; i < bitmaps.length; i++) {
            if (null == bitmaps[i]) {
                return bitmaps.length - i;
            }
        }
        return 0;
    }

    private void initPhotoAdd() {
        ViewGroup rootView = findViewById(R.id.pic_layout);
        // 图片0
        photoRoot0 = rootView.findViewById(R.id.photo_root_0);
        photo0 = rootView.findViewById(R.id.photo_iv_0);
        photoClose0 = rootView.findViewById(R.id.photo_iv_close_0);
        photoViews[0] = photo0;
        photoRoots[0] = photoRoot0;
        // 图片1
        photoRoot1 = rootView.findViewById(R.id.photo_root_1);
        photo1 = rootView.findViewById(R.id.photo_iv_1);
        photoClose1 = rootView.findViewById(R.id.photo_iv_close_1);
        photoViews[1] = photo1;
        photoRoots[1] = photoRoot1;
        // 图片2
        photoRoot2 = rootView.findViewById(R.id.photo_root_2);
        photo2 = rootView.findViewById(R.id.photo_iv_2);
        photoClose2 = rootView.findViewById(R.id.photo_iv_close_2);
        photoViews[2] = photo2;
        photoRoots[2] = photoRoot2;
        // 图片3
        photoRoot3 = rootView.findViewById(R.id.photo_root_3);
        photo3 = rootView.findViewById(R.id.photo_iv_3);
        photoClose3 = rootView.findViewById(R.id.photo_iv_close_3);
        photoViews[3] = photo3;
        photoRoots[3] = photoRoot3;
        // 图片4
        photoRoot4 = rootView.findViewById(R.id.photo_root_4);
        photo4 = rootView.findViewById(R.id.photo_iv_4);
        photoClose4 = rootView.findViewById(R.id.photo_iv_close_4);
        photoViews[4] = photo4;
        photoRoots[4] = photoRoot4;
    }

    /**
     * The cast truncates toward zero: at density 1.5, 15 dp becomes 22 px.
     */
    private int dp2px(int dpValue) {
        return (int) (getResources().getDisplayMetrics().density * dpValue);
    }

    @SuppressLint("SetTextI18n")
    private void updateMoreInfo() {
        String extraName = "备注";
        switch (signType) {
            case 0: {
                break;
            }
            case 1: {
                extraName = "当前进展描述";
                break;
            }
            case 2: {
                extraName = "客户描述";
                if (websiteSize > 0) {
                    chengDan.setVisibility(View.VISIBLE);
                    chengDan.setEnabled(websiteSize > 1);
                    findViewById(R.id.arrow_1).setVisibility(websiteSize > 1 ? View.VISIBLE : View.INVISIBLE);
                    if (1 == websiteSize) {
                        try {
                            JSONArray array = new JSONArray(webSiteList);
                            JSONObject jsonObject = array.optJSONObject(0);
                            ta_cid = jsonObject.optString("ta_cid");
                            chengDanText.setText(jsonObject.optString("domain"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            }
            default:
                this.signType = 0;
        }
        tag.setText(extraName);
    }

    /**
     * Caps the contact field at the parent width minus the job title's text width, with a floor of
     * 150 px. Parent 600 and title 200 give 400; parent 300 and title 200 give 100, raised to 150.
     * Before layout, getWidth returns 0, so the floor applies.
     */
    private void adjustContactNameWidth() {
        ViewParent parent = contactTv.getParent();
        if (parent instanceof View) {
            try {
                int nameWidth = (int)jobTitle.getPaint().measureText(jobTitle.getText().toString());
                int parentWidth = ((View) parent).getWidth();
                int avaliable = parentWidth - nameWidth;
                contactTv.setMaxWidth(avaliable < 150 ? 150 : avaliable);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity, then super still runs its own back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Joins items with commas and no trailing comma: ["a","b","c"] gives "a,b,c", a single item
     * gives "a", and null or empty gives "".
     */
    private String getSpendInfo(List<String> items) {
        String spend = "";
        if (items != null && items.size() > 0) {
            String tmp;
            for (int i = 0; i < items.size(); i++) {
                tmp = items.get(i);
                if (items.size()==1) {
                    spend = tmp;
                    continue;
                }
                if (i == items.size()-1) {
                    spend +=tmp;
                } else {
                    spend +=tmp + ",";
                }
            }
        }
        return spend;
    }
    @Override
    protected void onDestroy() {
        // Clears the list shared by all instances. Cancelling by tag stops Volley from delivering
        // the response to this destroyed activity; the null check skips this if the request was
        // never built.
        addNewContact.clear();
        super.onDestroy();
        if (getDialogListRequest != null) {
            requestQueue.cancelAll(JSONOBJECT_REQUEST_LIST);
        }
    }

}
