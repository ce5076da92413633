/*
 * Hosts the main screen: a four-page ViewPager whose page is chosen by swiping or by tapping one
 * of four bottom tab layouts, with setStatus keeping the tab highlights in step with the current
 * page. onCreate reads the launch extras first, because initTab needs showOrderlist and the push
 * id picks the starting page. It builds the views before the tabs, because initTab uses m_vp. It
 * also uploads device info, registers a JPush alias on one push channel, and may show a check-in
 * reminder built from a record kept in shared preferences. Two Back presses within two seconds
 * finish each activity on the shared stack.
 */
package com.obtania.salesmanage.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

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

/*
 * 主界面MainActivity
 */
public class MainActivity2 extends BaseActivity implements View.OnClickListener {
    private ViewPager m_vp;
    private ArrayList<Fragment> fragmentList;
    private ClientManagefragment intentionFragment;
    private MyFragment myFragment;
    private MeetingFragment meetingFragment;
    private PlanFragment planFragment;
    private LinearLayout manageLayout, planLayout, meetingLayout;
    private RelativeLayout mineLayout;
    /**
     * Window in milliseconds within which a second Back press exits rather than warns.
     */
    private static final int CLICKTIME = 2 * 1000;
    /**
     * Time of the last warned Back press; starting at 0 makes the first press always warn.
     */
    private long firstTime = 0;
    private String pushid = "";                // 推送点击进来的id

    private SharePreferencesUtil sp;
    /**
     * Kept so onDestroy can dismiss the reminder dialog.
     */
    private AlertDialog dialog;
    /**
     * Defaults to false when the launch intent has no "orderList" extra; initTab turns it into the
     * first fragment's "index" argument.
     */
    private boolean showOrderlist;
    /**
     * Created only when the update dialog is about to be shown.
     */
    private DownloadManagerUtil downloadManagerUtil;

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.activity_main2);
        sp = SharePreferencesUtil.getInstance();

        showOrderlist = getIntent().getBooleanExtra("orderList", false);

        if (getIntent().hasExtra("id")) {
            // When there is no "id" extra, pushid stays "" so the equals call below has a non-null
            // receiver.
            pushid = getIntent().getStringExtra("id");
        }

        initView();

        initTab();

        AppUtil.uploadDeviceInfo();

        setAlias();

        showDialogtolock();

        // Page 2 is the meeting fragment; moving there also fires onPageSelected, which updates
        // the tab highlights.
        if (pushid.equals("-9")) {
            m_vp.setCurrentItem(2);
        }

    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // May be null when the new intent has no "id" extra; the constant-first equals below then
        // simply skips the page change.
        pushid = intent.getStringExtra("id");
        if ("-9".equals(pushid)) {
            m_vp.setCurrentItem(2);
        }
    }

    /**
     * 若保存的当天打卡记录未打离开卡，弹出打卡提醒；记录不是当天的则清除
     */
    private void showDialogtolock() {
        // Shadows the sp field inside this method.
        SharePreferencesUtil sp = SharePreferencesUtil.getInstance();
        String record = sp.getStringValue(Constants.CENTER);
        NomalUtils nomalUtils = new NomalUtils();
        CenterDetails centerDetails = null;
        // A null or empty record leaves centerDetails null, so nothing is shown or removed; a
        // failed deserialization also leaves it null and only prints the stack trace.
        if (record != null && !"".equals(record)) {
            try {
                centerDetails = nomalUtils.deSerialization(record);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        // When isBool is true the record is left untouched and no dialog appears.
        if (centerDetails != null && !centerDetails.isBool()) {
            // Only the day of the month is compared, as a string: on the 15th today is "15", so a
            // record whose time is "15" shows the dialog and one with "14" is removed.
            String today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) + "";
            // Final copy so the positive-button lambda can read the record.
            final CenterDetails finalCenterDetails = centerDetails;
            if (today.equals(centerDetails.getTime())) {
                dialog = new AlertDialog.Builder(this, R.style.AlertDialog).setTitle("打卡提醒")
                        .setMessage("未对客户" + centerDetails.getName() + "打离开卡，是否立即进行打卡？")
                        .setNegativeButton("否", (dialogInterface, which) -> {
                            // Cancels only while the activity is still alive.
                            if (dialogInterface != null && !isFinishing()) {
                                dialogInterface.cancel();
                            }
                        }).setPositiveButton("是", (dialog1, which) -> {
                            // Opens the check-in screen with the record's client id, name and
                            // address as extras.
                            Intent intent = new Intent(this, DakaActivity.class);
                            intent.putExtra("cid", finalCenterDetails.getCid());
                            intent.putExtra("name", finalCenterDetails.getName());
                            intent.putExtra("addr", finalCenterDetails.getAddre());
                            startActivity(intent);
                            if (dialog1 != null && !isFinishing()) {
                                dialog1.cancel();
                            }
                        }).create();
                // Not shown once the activity is finishing.
                if (dialog != null && !isFinishing()) {
                    dialog.show();
                    // Buttons are only available after show(), so the colors are set afterwards.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.title_bg));//设置按钮的字体颜色吧
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.title_bg));//设置按钮的字体颜色吧
                }
            } else {
                // A record from another day is dropped so it cannot prompt again.
                sp.remove(Constants.CENTER);
            }
        }
    }

    /**
     * Requests the version endpoint; on result 0 it compares the installed versionName with
     * data.version through NomalUtils.isNewestVerson and, if not newest, shows an update dialog
     * built from data's downurl, version and content. Network errors are ignored, and JSON or
     * package lookup failures are only printed.
     */
    private void checkVersion() {
        String url = Constants.CHECKVERSION;
        MyJsonObjectRequest re = new MyJsonObjectRequest(url,
                response -> {
                    try {
                        int result = response.getInt("result");
                        if (result == 0) {
                            NomalUtils nomalUtils = new NomalUtils();
                            if (!NomalUtils.isNewestVerson(
                                    getPackageManager().getPackageInfo(getPackageName(), 0).versionName,
                                    response.getJSONObject("data").getString("version"))) {
                                JSONObject jsonObject = response.getJSONObject("data");
                                // Read from the top level of the response, not from data; it stays
                                // 0 when absent.
                                int mustupdate = 0;
                                if (response.has("mustupdate")) {
                                    mustupdate = response.getInt("mustupdate");
                                }
                                // Skips the dialog when the response arrives after the activity
                                // began finishing.
                                if (!isFinishing()) {
                                    downloadManagerUtil = new DownloadManagerUtil(this);
                                    nomalUtils
                                            .sjDialog(this, jsonObject.getString("downurl"),
                                                    jsonObject.getString("version"),
                                                    jsonObject.getString("content"), mustupdate,
                                                    downloadManagerUtil)
                                            .show();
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
        // Disables Volley's response cache for this request.
        re.setShouldCache(false);
        HelperVolley.getInstance().getRequestQueue().add(re);
    }


    @Override
    protected void onStart() {
        super.onStart();
    }


    private void initView() {
        m_vp = findViewById(R.id.viewpager);

        manageLayout = findViewById(R.id.main_switch_manage_layout);
        manageLayout.setOnClickListener(this);
        planLayout = findViewById(R.id.main_switch_plan_layout);
        planLayout.setOnClickListener(this);
        mineLayout = findViewById(R.id.main_switch_mine_layout);
        mineLayout.setOnClickListener(this);
        // Page 0 is shown first, so its tab starts highlighted; the page listener updates it from
        // then on.
        manageLayout.setSelected(true);
        meetingLayout = findViewById(R.id.main_switch_meet_layout);
        meetingLayout.setOnClickListener(this);
    }

    private void initTab() {
        intentionFragment = new ClientManagefragment();

        Bundle bundle = new Bundle();
        if (showOrderlist) {
            bundle.putInt("index", 2);
        } else {
            bundle.putInt("index", 0);
        }


        intentionFragment.setArguments(bundle);

        myFragment = new MyFragment();

        meetingFragment = new MeetingFragment();

        fragmentList = new ArrayList<>();
        fragmentList.add(intentionFragment);

        planFragment = new PlanFragment();
        fragmentList.add(planFragment);


        fragmentList.add(meetingFragment);
        fragmentList.add(myFragment);

        // With four pages, a limit of 4 keeps each of the other three fragments alive instead of
        // rebuilding them on every swipe.
        m_vp.setOffscreenPageLimit(4);
        m_vp.setAdapter(new MyViewPagerAdapter(getSupportFragmentManager()));
        // Only onPageSelected does work; it keeps the bottom tabs matched to the page whether it
        // changed by swipe, tap or code.
        m_vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int arg0) {
                setStatus(arg0);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
    }


    /**
     * Moves to the client-management page, then asks that fragment to show its visit view.
     */
    public void goVisitFragment() {
        m_vp.setCurrentItem(0);
        intentionFragment.showVisitView();
    }


    /**
     * Index order matches fragmentList: 0 management, 1 plan, 2 meeting, 3 mine; any other index
     * leaves every highlight unchanged.
     */
    private void setStatus(int index) {
        switch (index) {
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


    /**
     * Serves the activity's fragmentList, which must be filled before the adapter is set, as
     * initTab does.
     */
    public class MyViewPagerAdapter extends FragmentPagerAdapter {
        public MyViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int arg0) {
            return fragmentList.get(arg0);
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }
    }

    @Override
    public void onClick(View v) {
        // Tab ids map to the same page indices setStatus uses; the other ids open separate
        // activities without changing the page.
        switch (v.getId()) {
            case R.id.main_switch_manage_layout:
                m_vp.setCurrentItem(0);
                break;
            case R.id.main_switch_plan_layout:
                m_vp.setCurrentItem(1);
                break;
            case R.id.main_switch_mine_layout:
                m_vp.setCurrentItem(3);
                break;
            case R.id.main_switch_meet_layout:
                m_vp.setCurrentItem(2);
                break;
            case R.id.jiahao:
                startActivity(new Intent(this, NewRibaoActivity.class));
                break;
            case R.id.main_switch_addclient_layout:
                startActivity(new Intent(this, AddClientActivity.class));
                break;
            case R.id.search_layout:
                startActivity(new Intent(this, SearchAddressActivity.class));
                break;
        }
    }

    private void setAlias() {
        // The alias is registered only when the app's push channel equals PUSH_CHANNEL_OTHER,
        // using the stored user id.
        if (Constants.PUSH_CHANNEL_OTHER == AppUtil.getPushChannel()) {
            JPushInterface.setAlias(this, SharePreferencesUtil.getInstance().getUserId(false),
                    new TagAliasCallback() {
                        @Override
                        public void gotResult(int i, String s, Set<String> set) {
                            // Code 0 means JPush accepted the alias; otherwise the code and
                            // message are logged.
                            if (i == 0) {
                                LogUtil.i("JPush", "setAliaSuccess");
                            } else {
                                LogUtil.i("JPush", "setAliafaild" + i + s);
                            }
                        }
                    });
        }
    }


    /**
     * 监听系统按键， 用于退出应用程序
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Example: with firstTime 0, a press at 10000 ms warns, stores 10000 and consumes the
        // event; a press at 11500 ms is 1500 ms later, within 2000, so it exits.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            long secondTime = System.currentTimeMillis();
            if (secondTime - firstTime > CLICKTIME) {
                showToast(R.string.quitwarn);
                firstTime = secondTime;
                return true;
            } else {
                // Finishes the activities from the top of the stack down, then clears the stack.
                for (int i = sActivityStack.size() - 1; i >= 0; i--) {
                    Activity activity = sActivityStack.get(i);
                    LogUtil.i(TAG, activity.getClass().getSimpleName());
                    activity.finish();
                }
                sActivityStack.clear();
            }
        }
        // Reached after the exit loop too, so default Back handling still runs on this activity.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // The reminder dialog is dismissed and its reference dropped after the superclass
        // teardown.
        PermissionUtil.clear();
        super.onDestroy();
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }


    }
}
