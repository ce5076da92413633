/*
 * Main screen that hosts four fragment pages in a ViewPager and keeps a bottom tab bar in step
 * with the page that is showing. onCreate reads the "orderList" extra, binds the views, builds the
 * pages, uploads device info, sets a push alias and may show a reminder dialog built from a
 * serialized record kept in preferences. Tab taps move the pager, and page changes update the tab
 * highlight through setStatus. Page 1 also asks for the fine location permission. The back key
 * first goes to the phone-book page, then needs two presses within two seconds to finish every
 * activity on the shared stack.
 */
package com.obtania.salesmanage.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.obtania.salesmanage.BaseActivity;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.model.CenterDetails;
import com.obtania.salesmanage.ui.dialog.AddPopWindow;
import com.obtania.salesmanage.ui.fragment.ContactFragment;
import com.obtania.salesmanage.ui.fragment.MyFragment;
import com.obtania.salesmanage.ui.fragment.Myclientfragment;
import com.obtania.salesmanage.ui.fragment.NearbyFragment;
import com.obtania.salesmanage.ui.fragment.PhoneBookFragment;
import com.obtania.salesmanage.utils.AppUtil;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.DownloadManagerUtil;
import com.obtania.salesmanage.utils.LogUtil;
import com.obtania.salesmanage.utils.NomalUtils;
import com.obtania.salesmanage.utils.PermissionUtil;
import com.obtania.salesmanage.utils.PermissionUtilM;
import com.obtania.salesmanage.utils.SharePreferencesUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Each of these layouts is tied to one pager index in onClick and setStatus: protect 0, nearby
     * 1, report 2, mine 3. Index 2 holds phoneBookFragment.
     */
    private LinearLayout nearbyLayout, reportLayout, contactLayout, addclient;
    private RelativeLayout mineLayout;
    private LinearLayout protectLayout;

    /**
     * The order of this list sets the page indexes: intentionFragment, nearbyFragment,
     * phoneBookFragment, myFragment. The adapter serves these same instances.
     */
    private ArrayList<Fragment> fragmentList ;
    private NearbyFragment nearbyFragment;

    private PhoneBookFragment phoneBookFragment;
    private ContactFragment contactFragment;
    private Myclientfragment intentionFragment;
    private MyFragment myFragment;

    private ViewPager m_vp;
    /**
     * Back presses within this many milliseconds exit the app. Because firstTime starts at 0, the
     * first press always counts as a first tap, since the current time is far more than 2000 ms
     * past 0.
     */
    private static final int CLICKTIME = 2000;
    private long firstTime = 0;
    private SharePreferencesUtil sp;
    private ImageView notices;

    /**
     * Taken from the "orderList" intent extra, default false. initTab turns it into the "index"
     * argument, 2 when true and 0 when false.
     */
    private boolean showOrderlist;

    /**
     * 进入首页面
     * 如果是需要用的第三方推送。那么绑定别名
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        sp = SharePreferencesUtil.getInstance();


        showOrderlist = getIntent().getBooleanExtra("orderList", false);


        // initView must run before initTab, because initTab uses m_vp and setStatus uses the tab
        // layouts that initView looks up.
        initView();
        initTab();
        AppUtil.uploadDeviceInfo();
        setAlias();
        showDialogtolock();
    }

    private AlertDialog dialog;
    /**
     * Shows the dialog only when a CenterDetails record can be rebuilt from the CENTER preference,
     * its isBool() is false, and its stored time equals today's day of month. A null or empty
     * string, or a failed deserialization, returns without doing anything. A record saved for a
     * different day is removed. Example: today is the 7th and the record holds "7", so the dialog
     * shows; if it holds "6", the entry is removed.
     */
    private void showDialogtolock(){
        SharePreferencesUtil sp = SharePreferencesUtil.getInstance();
        String str = sp.getStringValue(Constants.CENTER);
        NomalUtils n = new NomalUtils();
        CenterDetails center = null;

        try {
            if (str != null) {
                if (!"".equals(str)) {
                    center = n.deSerialization(str);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        if (center == null) {
            return;
        }
        if(center.isBool()){
            return;
        }

        // The day is built without zero padding, so the 7th gives "7", not "07". The stored time
        // must use the same form for the check to match.
        String time = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) + "";
        if(!time.equals(center.getTime())){//不等于同一天
            sp.remove(Constants.CENTER);
            return;
        }
        // A final copy so the button lambda can capture the record. The lambda's own dialog
        // parameter hides the field of the same name.
        final CenterDetails c = center;
        dialog = new AlertDialog.Builder(MainActivity.this, R.style.AlertDialog)
                .setTitle("打卡提醒")
                .setMessage("未对客户" + center.getName() + "打离开卡，是否立即进行打卡？")
                .setNegativeButton("否", (dialog, which) -> {
                    if (dialog != null) {
                        if (!isFinishing()) {
                            dialog.cancel();
                        }
                    }
                }).setPositiveButton("是", (dialog, which) -> {
                    // DakaActivity receives the customer's cid, name and address from the stored
                    // record.
                    Intent intent = new Intent(MainActivity.this, DakaActivity.class);
                    intent.putExtra("cid", c.getCid());
                    intent.putExtra("name", c.getName());
                    intent.putExtra("addr", c.getAddre());
                    startActivity(intent);
                    if (dialog != null) {
                        if (!isFinishing()) {
                            dialog.cancel();
                        }
                    }
                })
                .create();
        // The dialog is shown only while the activity is not finishing. The buttons are recolored
        // after show() because AlertDialog.getButton returns null before the dialog has been
        // shown.
        if (dialog != null) {
            if (!isFinishing()) {
                dialog.show();
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.title_bg));
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.title_bg));
            }
        }
    }

    /**
     * Created fresh in checkVersion on each update prompt and passed to the upgrade dialog.
     */
    private DownloadManagerUtil downloadManagerUtil;

    /**
     * 弹出应用升级对话框
     */
    private void checkVersion() {
        // Volley request to Constants.CHECKVERSION. The upgrade dialog appears only when result is
        // 0 and NomalUtils.isNewestVerson(installed, server version) returns false. Network errors
        // are ignored, and JSON or package lookup errors are only printed.
        String url = Constants.CHECKVERSION;
        MyJsonObjectRequest request = new MyJsonObjectRequest(url, response -> {
            int result = 0;
            try {
                result = response.getInt("result");
                if (result==0){
                    NomalUtils u =new NomalUtils();
                    if (!NomalUtils.isNewestVerson(MainActivity.this.getPackageManager().getPackageInfo(MainActivity.this.getPackageName(),0).versionName, response.getJSONObject("data").getString("version"))){
                        JSONObject data=response.getJSONObject("data");
                        // mustupdate comes from the top level of the response, not from data. It
                        // stays 0 when the key is absent.
                        int mustupdate=0;
                        if (response.has("mustupdate")){
                            mustupdate=response.getInt("mustupdate");
                        }
                        if(!isFinishing()){
                            downloadManagerUtil = new DownloadManagerUtil(MainActivity.this);
                            u.sjDialog(MainActivity.this,data.getString("downurl"), data.getString("version"),data.getString("content"), mustupdate,downloadManagerUtil).show();
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }, error -> {

        });
        // With caching off, Volley sends every check to the server instead of answering from a
        // cached response.
        request.setShouldCache(false);
        HelperVolley.getInstance().getRequestQueue().add(request);
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * 绑定并声明主界面上的面板
     * 绑定“添加客户”的控件，并且定义了添加客户PopWindow
     */
    private void initView() {
        notices = findViewById(R.id.notices);
        m_vp = findViewById(R.id.viewpager);
        protectLayout = findViewById(R.id.main_switch_protect_layout);//意向客户
        protectLayout.setOnClickListener(this);
        nearbyLayout = findViewById(R.id.main_switch_followup_layout);//附近客户
        nearbyLayout.setOnClickListener(this);
        mineLayout = findViewById(R.id.main_switch_mine_layout);//我的
        mineLayout.setOnClickListener(this);
        reportLayout = findViewById(R.id.main_switch_report_layout);//日报
        reportLayout.setOnClickListener(this);
        // Page 0 shows first, so its tab starts selected to match.
        protectLayout.setSelected(true);

        addclient = findViewById(R.id.main_switch_addclient_layout);
        addclient.setOnClickListener(this);
        popWindow = new AddPopWindow(MainActivity.this, 370, 200);
        AddPopWindow.OnClickBack click = new AddPopWindow.OnClickBack() {
            @Override
            public void addCustomer() {
                //添加客户
                Intent addClientIntent = new Intent(MainActivity.this, AddClientActivity.class);
                startActivity(addClientIntent);
            }

            @Override
            public void nearbyCustomer() {
                //附近客户

            }

            @Override
            public void qiaTanMeet() {
                Intent qiaTanIntent = new Intent(MainActivity.this, QiaTanHuiActivity.class);
                startActivity(qiaTanIntent);

            }


        };

        // Tapping the add-client tab only toggles this pop window. The callbacks open
        // AddClientActivity or QiaTanHuiActivity, and nearbyCustomer does nothing.
        popWindow.setOnClickBack(click);
    }

    /**
     * 初始化主界面的TAB界面
     */
    private void initTab() {
        nearbyFragment = new NearbyFragment();
        intentionFragment = new Myclientfragment();
        // The same Bundle becomes the arguments of both intentionFragment and phoneBookFragment,
        // so both receive the same "index".
        Bundle b=new Bundle();
        b.putInt("index",showOrderlist?2:0);
        intentionFragment.setArguments(b);
        myFragment = new MyFragment();
        phoneBookFragment = new PhoneBookFragment();
        phoneBookFragment.setArguments(b);
        // phoneBookFragment gets the just_a_mask view from this activity's layout.
        phoneBookFragment.setMainTabMaskView(findViewById(R.id.just_a_mask));
        //将四个Fragment存入到一个集合中
        fragmentList = new ArrayList<>();
        fragmentList.add(intentionFragment);
        fragmentList.add(nearbyFragment);
        fragmentList.add(phoneBookFragment);
        fragmentList.add(myFragment);
        //给ViewPager设置适配器
        m_vp.setOffscreenPageLimit(4);
        m_vp.setAdapter(new MyViewPagerAdapter(getSupportFragmentManager()));
        m_vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                // On every scroll step, if the phone-book page is visible, it is told it is no
                // longer visible to the user. This fires before onPageSelected settles the new
                // page.
                if (phoneBookFragment.isVisible()) {
                    phoneBookFragment.setUserVisibleHint(false);
                }
            }

            @Override
            public void onPageSelected(int position) {
                setStatus(position);

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    /**
     * Selects exactly one of the four tab layouts for positions 0 to 3. Any other position changes
     * nothing. Position 1 also runs the location permission check.
     */
    private void setStatus(int position) {
        switch (position) {
            case 0:
                protectLayout.setSelected(true);
                nearbyLayout.setSelected(false);
                reportLayout.setSelected(false);
                mineLayout.setSelected(false);
                break;
            case 1:
                protectLayout.setSelected(false);
                nearbyLayout.setSelected(true);
                reportLayout.setSelected(false);
                mineLayout.setSelected(false);
                toPermission();
                break;
            case 2:
                protectLayout.setSelected(false);
                nearbyLayout.setSelected(false);
                reportLayout.setSelected(true);
                mineLayout.setSelected(false);
                break;
            case 3:
                protectLayout.setSelected(false);
                nearbyLayout.setSelected(false);
                reportLayout.setSelected(false);
                mineLayout.setSelected(true);
                break;

        }
    }

    private void toPermission() {

        // Asks only when ACCESS_FINE_LOCATION is not yet granted, using request code 1000. While
        // it stays denied, each return to page 1 asks again.
        String[] mPermissionList = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        if ((ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED)) {
            PermissionUtilM.requestPermissions(this, 1000, mPermissionList);
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.jiahao:
                Intent intent = new Intent(this, NewRibaoActivity.class);
                startActivity(intent);
                break;
            case R.id.main_switch_protect_layout:
                m_vp.setCurrentItem(0);
                break;
            case R.id.main_switch_followup_layout:
                m_vp.setCurrentItem(1);
                break;
            case R.id.main_switch_report_layout:
                m_vp.setCurrentItem(2);
                break;
            case R.id.main_switch_mine_layout:
                m_vp.setCurrentItem(3);
                break;
            case R.id.search_layout:
                Intent i = new Intent(this, SearchAddressActivity.class);
                startActivity(i);
                break;
            case R.id.main_switch_addclient_layout://添加客户
                // A second tap on the add-client tab closes the pop window. Otherwise it opens
                // below the tab, shifted 80 pixels to the left.
                if (popWindow != null) {
                    if (popWindow.isShowing()) {
                        popWindow.dismiss();
                    } else {
                        popWindow.showAsDropDown(addclient, -80, 0);
                    }
                }
                break;

        }

    }


    /**
     * Runs only when AppUtil reports the PUSH_CHANNEL_OTHER channel, and binds the current user id
     * as the JPush alias. A callback code of 0 is logged as success; any other code is logged
     * together with its message.
     */
    private void setAlias() {
        //极光推送，设置别名
        if (Constants.PUSH_CHANNEL_OTHER == AppUtil.getPushChannel()) {
            JPushInterface.setAlias(MainActivity.this, SharePreferencesUtil.getInstance().getUserId(false), new TagAliasCallback() {
                @Override
                public void gotResult(int i, String s, Set<String> set) {
                    if (i == 0) {
                        LogUtil.i("JPush", "setAliaSuccess");
                    } else {
                        LogUtil.i("JPush", "setAliafaild" + i + s);
                    }
                }
            });
        }
    }

    //退出之前
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // phoneBookFragment handles the back key first. If it returns true, the key is
            // consumed and the exit timer is left alone.
            if (phoneBookFragment != null) {
                if (phoneBookFragment.onBackPressed()) {
                    return true;
                }
            }
            long secondTime = System.currentTimeMillis();
            // Example: the first press at t=10000 shows the quit warning and sets firstTime to
            // 10000. A second press at t=11500 is 1500 ms later, not over 2000, so it finishes
            // every activity instead.
            if (secondTime - firstTime > CLICKTIME) {//如果两次按键时间间隔大于2000毫秒，则不退出
                showToast(R.string.quitwarn);
                firstTime = secondTime;//更新firstTime
                return true;
            } else {//两次按键小于2000毫秒，退出
                // Walks the inherited activity stack from the top down, finishing each activity,
                // then empties it. Control then falls through to super.onKeyDown.
                for (int i = sActivityStack.size() - 1; i >= 0; i--) {
                    Activity act = sActivityStack.get(i);
                    LogUtil.i(TAG, act.getClass().getSimpleName());
                    act.finish();
                }
                sActivityStack.clear();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    //滑动布局适配器类
    public class MyViewPagerAdapter extends FragmentStatePagerAdapter {
        public MyViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // Returns the prebuilt instances rather than new ones. With restoreState discarding
            // saved pages below, the adapter always works from this list.
            return fragmentList.get(i);
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }

        // 不恢复已保存的页面状态
        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            for (Fragment f : fm.getFragments()) {
                if (f != null && f.getId() == m_vp.getId() && !fragmentList.contains(f)) {
                    ft.remove(f);
                }
            }
            ft.commitNowAllowingStateLoss();
        }

    }

    /**
     * Created once in initView, and toggled by the add-client tab in onClick.
     */
    private AddPopWindow popWindow;

    @Override
    protected void onDestroy() {
        PermissionUtil.clear();
        super.onDestroy();
        // The reminder dialog is dismissed only if it is still showing, and the field is cleared
        // only in that case.
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
                dialog =null;
            }
        }
    }
}
