/*
 * Main screen for the member customer manager role: a four-page ViewPager (customer management,
 * clock-in, negotiation meetings, "mine") driven by a bottom tab bar, plus a map tab that opens a
 * separate nearby screen. onCreate first queues a server request for the map key, then wires the
 * tabs, builds the pages, reports the push device token, registers a JPush alias and may prompt
 * about a customer with no leave clock-in. Tab clicks and page swipes both end in setStatus, which
 * keeps the tab highlight in step with the pager. A "-9" id in the launching or a new intent jumps
 * to the meetings page, and a second back press within two seconds finishes every activity on the
 * inherited stack.
 */
package com.obtania.salesmanage.ui.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.SDKInitializer;
import com.obtania.salesmanage.BaseActivity;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.SalesApp;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.model.CenterDetails;
import com.obtania.salesmanage.ui.fragment.MyFragment;
import com.obtania.salesmanage.ui.fragment.memcusmanager.CustomerManageFragment;
import com.obtania.salesmanage.ui.fragment.memcusmanager.MyClockInFragment;
import com.obtania.salesmanage.ui.fragment.memcusmanager.NegMeetingFragment;
import com.obtania.salesmanage.utils.AppUtil;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.LogUtil;
import com.obtania.salesmanage.utils.NomalUtils;
import com.obtania.salesmanage.utils.PermissionUtil;
import com.obtania.salesmanage.utils.SharePreferencesUtil;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Set;

import org.json.JSONObject;

public class MainActivityForMemCusManager extends BaseActivity implements View.OnClickListener {
    private final static String TAG = MainActivityForMemCusManager.class.getSimpleName();
    /**
     * Tag set on the map key request so onDestroy can cancel it by tag; no other request here
     * carries it.
     */
    private static final String JSONOBJECT_REQUEST_MAP_AK = "MAPAK";
    private ViewPager m_vp;
    //底部布局相关变量
    private LinearLayout manageLayout;
    /**
     * The map tab has no pager page; a click on it opens NearByActivity, and setStatus never
     * selects it.
     */
    private LinearLayout mapLayout;
    private LinearLayout clockInLayout;
    private LinearLayout meetingLayout;
    private RelativeLayout mineLayout;
    private CustomerManageFragment customerManageFragment;
    private MyClockInFragment myClockInFragment;
    private NegMeetingFragment negMeetingFragment;
    private MyFragment myFragment;
    private ArrayList<Fragment> fragmentList;
    /**
     * Map key from the server response; it stays null if the request fails or the response has no
     * non-empty "ak".
     */
    private String baidu_appKey;
    private SharePreferencesUtil sp;
    private JsonObjectRequest getMapAkRequest;
    private RequestQueue requestQueue;
    /**
     * Starts as "" rather than null so the equals call in initData has a non-null receiver when
     * the intent has no "id" extra.
     */
    private String pushId = "";
    /**
     * Reminder dialog built by showDialogToLock, kept so onDestroy can dismiss it.
     */
    private AlertDialog dialog;

    /**
     * Read from the "orderList" extra; when true the customer page is told to open at its index 2.
     */
    private boolean showOrderList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_memcusmanager);
        requestQueue = HelperVolley.getInstance().getRequestQueue();
        sp = SharePreferencesUtil.getInstance();
        // The key request is queued before the views exist; Volley delivers its response later on
        // the main thread, so the setup below does not wait for it.
        getBaiduMapAK();
        // initViews must run before initData, which uses m_vp.
        initViews();
        initData();
        uploadDeviceInfo();
        setAlias();
        showDialogToLock();
    }

    @Override
    public void onClick(View view) {
        // Tab ids map to pager indices 0–3 in the order fragmentList is filled in initData; when
        // the page changes, onPageSelected updates the highlight.
        switch (view.getId()) {
            case R.id.main_switch_customer_manage_layout:
                m_vp.setCurrentItem(0);
                break;
            case R.id.main_switch_clock_layout:
                m_vp.setCurrentItem(1);
                break;
            case R.id.main_switch_meet_layout:
                m_vp.setCurrentItem(2);
                break;
            case R.id.main_switch_mine_layout:
                m_vp.setCurrentItem(3);
                break;
            case R.id.main_switch_map_layout:
                // The map tab starts another screen instead of changing page, passing
                // "isRoleSaler" as true.
                Intent intent = new Intent(view.getContext(), NearByActivity.class);
                intent.putExtra("isRoleSaler", true);
                view.getContext().startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * 向服务器获取百度地图的密钥
     */
    private void getBaiduMapAK(){
        // The stored user token is appended to the key URL as a query parameter.
        String url = Constants.GET_MAP_AK+ "&token=" + sp.getStringValue(Constants.USERTOKEN);
        getMapAkRequest = new MyJsonObjectRequest(
                url,
                null,
                response -> {
                    try {
                        // Success needs "result" present and equal to 0; anything else shows the
                        // server's "message" as a toast.
                        if (response.has("result") && response.optInt("result") == 0) {
                            JSONObject data = response.optJSONObject("data");
                            if (data.has("ak") && !TextUtils.isEmpty(data.optString("ak"))) {
                                baidu_appKey = data.optString("ak");
                                // Privacy consent is given for both the map SDK and the location
                                // client, and the key is handed to both, before
                                // SDKInitializer.initialize runs.
                                SDKInitializer.setAgreePrivacy(getApplicationContext(), true);
                                LocationClient.setAgreePrivacy(true);
                                SDKInitializer.setApiKey(baidu_appKey);
                                // 设置定位sdk apikey
                                LocationClient.setKey(baidu_appKey);
                                SDKInitializer.initialize(getApplicationContext());
                            } else {
                                Toast.makeText(this, response.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(this, response.optString("message"), Toast.LENGTH_SHORT).show();
                        }

                    } catch (Exception e) {
                        // Any exception while reading the response is only logged, leaving the map
                        // SDK uninitialized.
                        LogUtil.i(TAG, e.getMessage());
                    }
                },
                error -> Toast.makeText(this, getResources().getString(R.string.net_tail), Toast.LENGTH_SHORT).show()
        );
        getMapAkRequest.setTag(JSONOBJECT_REQUEST_MAP_AK);
        // Caching is off so each launch fetches the current key.
        getMapAkRequest.setShouldCache(false);
        requestQueue.add(getMapAkRequest);
    }

    private void initViews() {
        m_vp = findViewById(R.id.viewpager);
        manageLayout = findViewById(R.id.main_switch_customer_manage_layout);
        manageLayout.setOnClickListener(this);
        // Only the customer tab starts selected, matching page 0 that the pager shows first.
        manageLayout.setSelected(true);
        mapLayout = findViewById(R.id.main_switch_map_layout);
        mapLayout.setOnClickListener(this);
        clockInLayout = findViewById(R.id.main_switch_clock_layout);
        clockInLayout.setOnClickListener(this);
        meetingLayout = findViewById(R.id.main_switch_meet_layout);
        meetingLayout.setOnClickListener(this);
        mineLayout = findViewById(R.id.main_switch_mine_layout);
        mineLayout.setOnClickListener(this);
    }

    private void initData() {
        showOrderList = getIntent().getBooleanExtra("orderList", false);
        if(getIntent().hasExtra("id")){
            pushId = getIntent().getStringExtra("id");
        }
        customerManageFragment = new CustomerManageFragment();
        Bundle bundle = new Bundle();
        // The customer page gets index 2 when opened for the order list, otherwise 0, through its
        // arguments bundle.
        bundle.putInt("index", showOrderList ? 2 : 0);
        customerManageFragment.setArguments(bundle);
        myClockInFragment = new MyClockInFragment();
        negMeetingFragment = new NegMeetingFragment();
        myFragment = new MyFragment();
        fragmentList = new ArrayList<>();
        fragmentList.add(customerManageFragment);
        fragmentList.add(myClockInFragment);
        fragmentList.add(negMeetingFragment);
        fragmentList.add(myFragment);
        // With four pages and a limit of 4, every page is within the limit from any position, so
        // no fragment is torn down by swiping.
        m_vp.setOffscreenPageLimit(4);
        m_vp.setAdapter(new MyViewPagerAdapter(getSupportFragmentManager()));
        m_vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int position) {
                setStatus(position);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        // A push id of "-9" opens the meetings page at index 2; this runs after the page change
        // listener is set.
        if(pushId.equals("-9")){
            m_vp.setCurrentItem(2);
        }
    }

    /**
     * Selects exactly one of the four pager tabs per position; an index outside 0–3 changes
     * nothing, and the map tab is never touched.
     */
    private void setStatus(int position) {
        switch (position) {
            case 0:
                manageLayout.setSelected(true);
                clockInLayout.setSelected(false);
                meetingLayout.setSelected(false);
                mineLayout.setSelected(false);
                break;
            case 1:
                manageLayout.setSelected(false);
                clockInLayout.setSelected(true);
                meetingLayout.setSelected(false);
                mineLayout.setSelected(false);
                break;
            case 2:
                manageLayout.setSelected(false);
                clockInLayout.setSelected(false);
                meetingLayout.setSelected(true);
                mineLayout.setSelected(false);
                break;
            case 3:
                manageLayout.setSelected(false);
                clockInLayout.setSelected(false);
                meetingLayout.setSelected(false);
                mineLayout.setSelected(true);
                break;
        }
    }

    /**
     * Inner class so getItem and getCount read the activity's fragmentList; its order defines the
     * page indices used by onClick and setStatus.
     */
    public class MyViewPagerAdapter extends FragmentPagerAdapter {

        public MyViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragmentList.get(position);
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }
    }

    /**
     * Window in milliseconds for the second back press.
     */
    private static final int CLICK_TIME = 2000;
    /**
     * Starts at 0, so the first back press is always outside the window and only shows the toast.
     */
    private long firstTime = 0l;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            long secondTime = System.currentTimeMillis();
            // Example: presses at 10,000 and 11,500 ms; the first gives 10,000 − 0 > 2000, shows
            // the toast and sets firstTime to 10,000; the second gives 1,500, not above 2000, so
            // the else branch runs.
            if (secondTime - firstTime > CLICK_TIME) {//如果两次按键时间间隔大于2秒，则不退出
                showToast(R.string.quitwarn);//弹出信息
                firstTime = secondTime;//更新firstTime
                return true;
            } else {
                // Finishes activities from the top of the stack down, then empties the list; the
                // key event then falls through to super.onKeyDown.
                for (int i = sActivityStack.size() - 1; i >= 0; i--) {
                    Activity activity = sActivityStack.get(i);
                    LogUtil.i(TAG, activity.getClass().getSimpleName());
                    activity.finish();
                }
                sActivityStack.clear();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        PermissionUtil.clear();
        // Only the request tagged with the map key tag is canceled here, so its callback is not
        // delivered after destruction.
        if (requestQueue != null) {
            requestQueue.cancelAll(JSONOBJECT_REQUEST_MAP_AK);
        }
        super.onDestroy();
        // The reminder dialog is dismissed and the reference dropped when the activity is
        // destroyed.
        if(dialog != null){
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Static, working only from stored preferences; it returns at once when no user token is
     * stored.
     */
    public static void uploadDeviceInfo() {
        String token = SharePreferencesUtil.getInstance().getStringValue(Constants.USERTOKEN);
        if (TextUtils.isEmpty(token))
            return;
        // Device brand code sent to the server: 1 for the Huawei channel, 2 for Xiaomi, 0
        // otherwise, as chosen by AppUtil.getPushChannel.
        int deviceType = 0;
        if (Constants.PUSH_CHANNEL_HUAWEI == AppUtil.getPushChannel()) {
            deviceType = 1;
        } else if (Constants.PUSH_CHANNEL_XIAOMI == AppUtil.getPushChannel()) {
            deviceType = 2;
            LogUtil.i("UPloadDevice",MiPushClient.getRegId(SalesApp.getContext()));
        } else {
            deviceType = 0;
        }
        // The devicetoken parameter comes from getDeviceToken, which picks its channel with this
        // class's own getPushChannel.
        String url = Constants.DEVICE_INFO_URL + "&token=" + token + "&devicebrand=" + deviceType + "&devicetoken=" + getDeviceToken();
        // No response listener is passed, so the server reply is ignored.
        MyJsonObjectRequest myJsonObjectRequest = new MyJsonObjectRequest(
                url,
                null,
                null
        );
        //设置该请求是否缓存，并把请求添加至请求队列中；
        myJsonObjectRequest.setShouldCache(false);
        HelperVolley.getInstance().getRequestQueue().add(myJsonObjectRequest);
    }

    /**
     * Returns "" for the other channel, the stored Xiaomi token for Xiaomi, and for the remaining
     * channel the stored Huawei token, or a fixed string when none is stored.
     */
    public static String getDeviceToken() {
        String token = "";
        if (Constants.PUSH_CHANNEL_OTHER == getPushChannel()) {
            token = "";
        } else if (Constants.PUSH_CHANNEL_XIAOMI == getPushChannel()) {
            token = SharePreferencesUtil.getInstance().getStringValue(Constants.XIAOMI_TOKEN);
        } else {
            token = (!TextUtils.isEmpty(SharePreferencesUtil.getInstance().getStringValue(Constants.HUAWEI_TOKEN)))
                    ? SharePreferencesUtil.getInstance().getStringValue(Constants.HUAWEI_TOKEN)
                    : "300000308900CN01";
        }
        return token;
    }

    public static int getPushChannel(){
        // Build.MANUFACTURER must equal "HUAWEI" or "Xiaomi" exactly, case included; any other
        // value, e.g. "huawei", counts as the other channel.
        if("HUAWEI".equals(Build.MANUFACTURER)){
            return Constants.PUSH_CHANNEL_HUAWEI;
        } else if("Xiaomi".equals(Build.MANUFACTURER)) {
            return Constants.PUSH_CHANNEL_XIAOMI;
        }
        return Constants.PUSH_CHANNEL_OTHER;
    }
    // 极光推送设置别名
    private void setAlias() {
        // Only devices on the other channel register a JPush alias, set to the stored user id.
        if(Constants.PUSH_CHANNEL_OTHER == AppUtil.getPushChannel()){
            JPushInterface.setAlias(MainActivityForMemCusManager.this, SharePreferencesUtil.getInstance().getUserId(false), new TagAliasCallback() {

                @Override
                public void gotResult(int code, String alias, Set<String> tags) {
                    // Code 0 means the alias was registered; other codes are logged together with
                    // the alias.
                    if (code == 0){
                        LogUtil.i("JPush", "setAliaSuccess");
                    }else{
                        LogUtil.i("JPush", "setAliafaild" + code+alias);
                    }
                }
            });
        }
    }

    /**
     * 提醒对客户打卡
     */
    private void showDialogToLock() {
        SharePreferencesUtil spu = SharePreferencesUtil.getInstance();
        String center = spu.getStringValue(Constants.CENTER);
        NomalUtils nu = new NomalUtils();
        CenterDetails cd = null;
        try {
            // If the stored center value is missing, empty or fails to deserialize, cd stays null
            // and no dialog is shown.
            if (center != null && !"".equals(center))
                cd = nu.deSerialization(center);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (cd != null && !cd.isBool()) {
            // The reminder needs isBool() false and the stored time equal to today's day of month
            // as text; e.g. on the 5th, getTime() must be "5", otherwise the record is removed and
            // nothing is shown.
            if (!(Calendar.getInstance().get(Calendar.DAY_OF_MONTH) + "").equals(cd.getTime())) {
                spu.remove(Constants.CENTER);
                return;
            }
            // cd is assigned inside the try, so it is not effectively final; the copy in cd1 is
            // what the button lambda can capture.
            CenterDetails cd1 = cd;
            dialog = new AlertDialog.Builder(this, R.style.AlertDialog)
                    .setTitle("打卡提醒")
                    .setMessage("未对客户" + cd.getName() + "打离开卡，是否立即进行打卡？")
                    .setNegativeButton("否", (dialog, which) -> {
                        // Here dialog is the lambda's DialogInterface parameter, which shadows the
                        // field of the same name.
                        if (dialog != null && !isFinishing()) {
                            dialog.cancel();
                        }
                    })
                    .setPositiveButton("是", (dialog, which) -> {
                        // "Yes" opens DakaActivity with the customer's cid, name and address, then
                        // closes the dialog.
                        Intent intent = new Intent(this, DakaActivity.class);
                        intent.putExtra("cid",cd1.getCid());
                        intent.putExtra("name",cd1.getName());
                        intent.putExtra("addr",cd1.getAddre());
                        startActivity(intent);
                        if (dialog != null && !isFinishing()) {
                            dialog.cancel();
                        }
                    })
                    .create();
            // Skipped when the activity is already finishing, so no dialog window is added to it.
            if(!isFinishing()) {
                dialog.show();
                // AlertDialog.getButton returns the buttons only after show(), so the colors are
                // set after it.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.title_bg));
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.title_bg));
            }
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Unlike initData, "id" is read unconditionally; "-9".equals keeps a missing extra (null)
        // from throwing and leaves the page unchanged.
        pushId = intent.getStringExtra("id");
        if("-9".equals(pushId)){
            m_vp.setCurrentItem(2);
        }
    }
}
