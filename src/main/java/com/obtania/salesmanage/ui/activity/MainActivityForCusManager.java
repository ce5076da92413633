/*
 * Hosts a main screen built on a four-page pager that the user switches by swiping or by tapping
 * four bottom tab layouts, with setStatus keeping one tab highlighted. On creation it sends an
 * asynchronous request for the map key; when the key arrives, the Baidu map and location SDKs are
 * initialized. It then builds the pages, uploads device info, registers the push alias and may
 * show a reminder dialog built from a saved CenterDetails record. Launch extras steer the start:
 * orderList picks the client page's inner index, and an id of -9 opens page 2, both at launch and
 * on later intents. Two back presses within two seconds finish every activity on the shared stack.
 */
package com.obtania.salesmanage.ui.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.SDKInitializer;
import com.obtania.salesmanage.BaseActivity;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.model.CenterDetails;
import com.obtania.salesmanage.ui.fragment.ClientManagefragment;
import com.obtania.salesmanage.ui.fragment.MeetingFragment;
import com.obtania.salesmanage.ui.fragment.MyFragment;
import com.obtania.salesmanage.ui.fragment.PlanFragment;
import com.obtania.salesmanage.utils.AppUtil;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.DownloadManagerUtil;
import com.obtania.salesmanage.utils.LogUtil;
import com.obtania.salesmanage.utils.NomalUtils;
import com.obtania.salesmanage.utils.PermissionUtil;
import com.obtania.salesmanage.utils.SharePreferencesUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivityForCusManager extends BaseActivity implements View.OnClickListener {
    /**
     * Window in milliseconds in which a second back press counts as a confirmed exit; onKeyDown
     * compares it with the time since firstTime.
     */
    private static final int CLICKTIME = 2000;
    private ViewPager m_vp;
    private ArrayList<Fragment> fragmentList;
    private ClientManagefragment intentionFragment;
    private PlanFragment planFragment;
    private MyFragment myFragment;
    private MeetingFragment meetingFragment;
    private RelativeLayout mineLayout;
    private LinearLayout meetingLayout;
    /**
     * Time of the last back press that showed the exit warning; it starts at 0, so the first press
     * always falls outside the window.
     */
    private long firstTime = 0;
    private LinearLayout manageLayout;
    private LinearLayout planLayout;
    /**
     * Starts empty so that the equals check in onCreate works when the launch intent has no id
     * extra.
     */
    private String pushid = "";
    private AlertDialog dialog;
    private DownloadManagerUtil downloadManagerUtil;
    private SharePreferencesUtil sp;
    private boolean showOrderlist;
    private RequestQueue requestQueue;
    private String baidu_appKey;
    private JsonObjectRequest getMapAkRequest;
    private static final String JSONOBJECT_REQUEST_MAP_AK = "MAPAK";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);
        // Must be set before getBaiduMapAK, which reads the user token from it.
        sp = SharePreferencesUtil.getInstance();
        requestQueue = HelperVolley.getInstance().getRequestQueue();
        // The key request is asynchronous; the SDKs are initialized later in its listener, not
        // before the views are built.
        getBaiduMapAK();
        showOrderlist = getIntent().getBooleanExtra("orderList", false);
        if (getIntent().hasExtra("id")) {
            pushid = getIntent().getStringExtra("id");
        }
        // initView must run before initTab, which attaches the adapter to the pager that initView
        // finds.
        initView();
        initTab();
        AppUtil.uploadDeviceInfo();
        setAlias();
        showDialogtolock();
        // The pager can only jump once its adapter is set, so this check comes after initTab.
        if (pushid.equals("-9")) {
            m_vp.setCurrentItem(2);
        }
    }

    private void getBaiduMapAK() {
        String request = Constants.GET_MAP_AK + "&token=" + sp.getStringValue(Constants.USERTOKEN);
        getMapAkRequest = new MyJsonObjectRequest(request, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Success needs result 0 and a non-blank ak; any other result, or a missing or
                    // blank ak, shows the server's message instead.
                    if (response.has("result") && response.optInt("result") == 0) {
                        JSONObject dataObj = response.optJSONObject("data");
                        if (dataObj.has("ak") && !TextUtils.isEmpty(dataObj.optString("ak"))) {
                            baidu_appKey = dataObj.optString("ak");
                            // Privacy consent for both SDKs is given before the keys are set and
                            // before initialize is called, and the same key goes to the map and
                            // location SDKs.
                            SDKInitializer.setAgreePrivacy(getApplicationContext(), true);
                            LocationClient.setAgreePrivacy(true);
                            SDKInitializer.setApiKey(baidu_appKey); //配置百度地图ak
                            LocationClient.setKey(baidu_appKey); //配置百度定位ak
                            SDKInitializer.initialize(getApplicationContext());
                        } else {
                            Toast.makeText(MainActivityForCusManager.this, response.optString("message"), Toast.LENGTH_SHORT).show();
                        }
                    } else
                        Toast.makeText(MainActivityForCusManager.this, response.optString("message"), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    // Parse failures are only logged, and the SDKs stay uninitialized for this
                    // launch.
                    LogUtil.i(TAG, e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures show a generic error toast and are not retried.
                Toast.makeText(MainActivityForCusManager.this, getResources().getString(R.string.net_tail), Toast.LENGTH_SHORT).show();
            }
        });
        // The tag lets onDestroy cancel this request while it is still pending; with caching off,
        // each launch asks the server again.
        getMapAkRequest.setTag(JSONOBJECT_REQUEST_MAP_AK);
        getMapAkRequest.setShouldCache(false);
        requestQueue.add(getMapAkRequest);
    }

    private void initView() {
        m_vp = findViewById(R.id.viewpager);
        manageLayout = findViewById(R.id.main_switch_manage_layout);
        manageLayout.setOnClickListener(this);
        planLayout = findViewById(R.id.main_switch_plan_layout);
        planLayout.setOnClickListener(this);
        mineLayout = findViewById(R.id.main_switch_mine_layout);
        mineLayout.setOnClickListener(this);
        // The first tab starts selected because the pager opens on page 0; setStatus takes over
        // from there.
        manageLayout.setSelected(true);
        meetingLayout = findViewById(R.id.main_switch_meet_layout);
        meetingLayout.setOnClickListener(this);
    }

    private void initTab() {
        intentionFragment = new ClientManagefragment();
        Bundle bundle = new Bundle();
        // The client page's inner index is 2 when the activity is launched with orderList,
        // otherwise 0.
        if (showOrderlist) {
            bundle.putInt("index", 2);
        } else {
            bundle.putInt("index", 0);
        }
        intentionFragment.setArguments(bundle);
        myFragment = new MyFragment();
        meetingFragment = new MeetingFragment();
        // Insertion order fixes the page positions, which setStatus and onClick rely on: 0 client
        // page, 1 plan, 2 meeting, 3 mine.
        fragmentList = new ArrayList<>();
        fragmentList.add(intentionFragment);
        planFragment = new PlanFragment();
        fragmentList.add(planFragment);
        fragmentList.add(meetingFragment);
        fragmentList.add(myFragment);
        // With four pages the farthest neighbour is three positions away, so a limit of 4 keeps
        // every page alive while switching.
        m_vp.setOffscreenPageLimit(4);
        m_vp.setAdapter(new MyViewPagerAdapter(getSupportFragmentManager()));
        m_vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the tab highlight in step with swipes as well as taps.
                setStatus(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The extra may be absent here, so the comparison below puts the literal first to tolerate
        // a null pushid.
        pushid = intent.getStringExtra("id");
        if ("-9".equals(pushid)) {
            m_vp.setCurrentItem(2);
        }
    }

    private void showDialogtolock() {
        // Deserialization errors are printed and leave cd null, and then no dialog appears.
        SharePreferencesUtil sp = SharePreferencesUtil.getInstance();
        CenterDetails cd = null;
        try {
            String sedate = sp.getStringValue(Constants.CENTER);
            NomalUtils nu = new NomalUtils();
            if (sedate != null && !"".equals(sedate)) {
                cd = nu.deSerialization(sedate);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        // Nothing happens when the record is absent or its flag is set.
        if (cd != null && !cd.isBool()) {
            // Only remind on the same day of month the record was saved; otherwise drop the stale record
            if (("" + Calendar.getInstance().get(Calendar.DAY_OF_MONTH)).equals(cd.getTime())) {
                // A final copy is needed because cd is reassigned above and the anonymous listener
                // must capture a fixed reference.
                final CenterDetails cd1 = cd;
                dialog = new AlertDialog.Builder(MainActivityForCusManager.this, R.style.AlertDialog)
                        .setTitle("打卡提醒")
                        .setMessage("未对客户" + cd.getName() + "打离开卡，是否立即进行打卡？")
                        .setNegativeButton("否", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                if (dialogInterface != null && !isFinishing()) {
                                    dialogInterface.cancel();
                                }
                            }
                        })
                        .setPositiveButton("是", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The positive button passes the record's client id, name and
                                // address to DakaActivity before closing the dialog.
                                Intent intent = new Intent(MainActivityForCusManager.this, DakaActivity.class);
                                intent.putExtra("cid", cd1.getCid());
                                intent.putExtra("name", cd1.getName());
                                intent.putExtra("addr", cd1.getAddre());
                                startActivity(intent);
                                if (dialogInterface != null && !isFinishing()) {
                                    dialogInterface.cancel();
                                }
                            }
                        })
                        .create();
                // The dialog is shown only if the activity is not finishing; button colours can
                // only be set after show, once the buttons exist.
                if (dialog != null && !isFinishing()) {
                    dialog.show();
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.title_bg));
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.title_bg));
                }
            } else {
                // For example, when today is the 8th and the record holds "7", this branch removes
                // the record so it is not offered again.
                sp.remove(Constants.CENTER);
            }
        }
    }

    /**
     * Fetches the server version. When isNewestVerson reports that the installed versionName is
     * not the newest, it shows the update dialog from sjDialog with the download URL, version and
     * notes taken from data.
     */
    private void checkVersion() {
        String url = Constants.CHECKVERSION;
        MyJsonObjectRequest checkVersionRequest = new MyJsonObjectRequest(url, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getInt("result") == 0) {
                        NomalUtils c = new NomalUtils();
                        String version2 = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;// 获取当前客户端版本
                        String version = response.getJSONObject("data").getString("version");// 获取服务端版本
                        // temp stays 0 unless the response carries mustupdate, which is read from
                        // the top level of the response, not from data.
                        int temp = 0;
                        if (!NomalUtils.isNewestVerson(version2, version)) {
                            JSONObject des = response.getJSONObject("data");
                            if (response.has("mustupdate")) {
                                temp = response.getInt("mustupdate");
                            }
                            if (!isFinishing()) {
                                // A new DownloadManagerUtil is created each time the dialog is
                                // shown.
                                downloadManagerUtil = new DownloadManagerUtil(MainActivityForCusManager.this);
                                c.sjDialog(MainActivityForCusManager.this, des.getString("downurl"), des.getString("version"), des.getString("content"), temp, downloadManagerUtil).show();
                            }
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            // Request errors are ignored, so a failed check shows nothing.
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        checkVersionRequest.setShouldCache(false);
        HelperVolley.getInstance().getRequestQueue().add(checkVersionRequest);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Switches to page 0 and opens the client page's visit view; intentionFragment exists only
     * after onCreate has run.
     */
    public void goVisitFragment() {
        m_vp.setCurrentItem(0);
        intentionFragment.showVisitView();
    }

    /**
     * Serves pages straight from fragmentList, so the list must be complete before the adapter is
     * attached.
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
     * Marks exactly one of the four tabs as selected; a position outside 0 to 3 changes nothing.
     */
    private void setStatus(int position) {
        switch (position) {
            case 0:
                manageLayout.setSelected(true);
                planLayout.setSelected(false);
                meetingLayout.setSelected(false);
                mineLayout.setSelected(false);
                break;
            case 1:
                manageLayout.setSelected(false);
                planLayout.setSelected(true);
                meetingLayout.setSelected(false);
                mineLayout.setSelected(false);
                break;
            case 2:
                manageLayout.setSelected(false);
                planLayout.setSelected(false);
                meetingLayout.setSelected(true);
                mineLayout.setSelected(false);
                break;
            case 3:
                manageLayout.setSelected(false);
                planLayout.setSelected(false);
                meetingLayout.setSelected(false);
                mineLayout.setSelected(true);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // The four tab layouts map to the same positions as fragmentList; the other ids open their
        // screens directly.
        switch (v.getId()) {
            case R.id.main_switch_manage_layout:
                m_vp.setCurrentItem(0);
                break;
            case R.id.main_switch_plan_layout:
                m_vp.setCurrentItem(1);
                break;
            case R.id.main_switch_meet_layout:
                m_vp.setCurrentItem(2);
                break;
            case R.id.main_switch_mine_layout:
                m_vp.setCurrentItem(3);
                break;
            case R.id.jiahao:
                startActivity(new Intent(MainActivityForCusManager.this, NewRibaoActivity.class));
                break;
            case R.id.search_layout:
                startActivity(new Intent(MainActivityForCusManager.this, SearchAddressActivity.class));
                break;
            case R.id.main_switch_addclient_layout:
                startActivity(new Intent(MainActivityForCusManager.this, AddClientActivity.class));
                break;
        }
    }

    private void setAlias() {
        if (Constants.PUSH_CHANNEL_OTHER == AppUtil.getPushChannel()) {
            // Registers the stored user id as the push alias, but only when AppUtil reports the
            // other push channel.
            JPushInterface.setAlias(MainActivityForCusManager.this, SharePreferencesUtil.getInstance().getUserId(false), new TagAliasCallback() {
                @Override
                public void gotResult(int i, String alias, Set<String> set) {
                    if (0 == i) {
                        LogUtil.i("JPush", "setAliaSuccess");
                    } else {
                        // i + alias is string concatenation, so code 1 with alias u1 logs
                        // setAliafaild1u1.
                        LogUtil.i("JPush", "setAliafaild" + (i + alias));
                    }
                }
            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            long secondTime = System.currentTimeMillis();
            // Example: a first press at 10000 ms with firstTime 0 is more than 2000 ms later, so
            // the warning shows and the key is consumed; a second press at 11500 ms is 1500 ms
            // later, so the stack is finished.
            if (secondTime - firstTime > CLICKTIME) {
                showToast(R.string.quitwarn);
                firstTime = secondTime;
                return true;
            } else {
                // Finishes the shared stack from newest to oldest and then empties it; the key
                // event still goes on to the superclass.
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
        if (requestQueue != null) {
            // Cancelling by tag drops a pending map-key response, so its listener does not run
            // after the activity is gone.
            requestQueue.cancelAll(JSONOBJECT_REQUEST_MAP_AK);
        }
        super.onDestroy();
        // The reminder dialog is dismissed so that it does not outlive the activity's window.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
