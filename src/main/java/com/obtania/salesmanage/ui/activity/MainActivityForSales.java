/*
 * Runs the main screen for sales users: a four-page ViewPager of pre-built fragments, bottom tab
 * layouts kept in step with the current page, a "more" bottom sheet and an add pop window. On
 * create it reads the "orderList" extra, asks the server for a Baidu map key and sets up the map
 * and location SDKs when the answer arrives, builds views and tabs, uploads device info, sets a
 * push alias and may prompt for a pending leave clock-in saved in preferences. Tab clicks and
 * swipes both end in setStatus, so the tab highlight always follows the page index. The back key
 * goes to the phone-book and follow-up fragments first, then needs a second press within two
 * seconds to finish every stacked activity.
 */
package com.obtania.salesmanage.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.SDKInitializer;
import com.obtania.salesmanage.BaseActivity;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.base.ViewHolder;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.model.CenterDetails;
import com.obtania.salesmanage.ui.dialog.AddPopWindow;
import com.obtania.salesmanage.ui.fragment.ContactFragment;
import com.obtania.salesmanage.ui.fragment.FollowUpFragment;
import com.obtania.salesmanage.ui.fragment.MainFragmentNew;
import com.obtania.salesmanage.ui.fragment.MyFragment;
import com.obtania.salesmanage.ui.fragment.Myclientfragment;
import com.obtania.salesmanage.ui.fragment.PhoneBookFragment;
import com.obtania.salesmanage.ui.view.BaseBottomSheetMenu;
import com.obtania.salesmanage.utils.AppUtil;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.DownloadManagerUtil;
import com.obtania.salesmanage.utils.LogUtil;
import com.obtania.salesmanage.utils.NomalUtils;
import com.obtania.salesmanage.utils.PermissionUtil;
import com.obtania.salesmanage.utils.SharePreferencesUtil;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivityForSales extends BaseActivity implements View.OnClickListener {
    /**
     * Volley tag on the map-key request, so onDestroy can cancel it by tag.
     */
    private static final String JSONOBJECT_REQUEST_MAP_AK = "MAPAK";
    private LinearLayout addclient;//客户、意向、跟进、公司互通通用添加按钮
    private Myclientfragment intentionFragment;//意向客户页
    private FollowUpFragment followUpFragment;//跟进客户页
    private MyFragment myFragment;//我 界面
    private ImageView notices;//通知
    /**
     * Time in milliseconds of the last back press that only showed the quit warning; starting at
     * zero makes the first press always warn.
     */
    private long firstTime = 0;
    /**
     * Window in milliseconds within which a second back press exits.
     */
    private static final int CLICKTIME = 2000;
    /**
     * Clock-in reminder dialog; kept as a field so onDestroy can dismiss it if it is still
     * showing.
     */
    private AlertDialog dialog;
    private ViewPager m_vp;
    private LinearLayout protectLayout, followupLayout, reportLayout;
    private RelativeLayout mineLayout;
    private AddPopWindow popWindow;
    private SharePreferencesUtil sp;
    private DownloadManagerUtil downloadManagerUtil;
    private LinearLayout mainTabLayout;//tab最上面一个，主页
    private LinearLayout contactLayout;
    private ContactFragment contactFragment;
    private ArrayList<Fragment> fragmentList;
    private MainFragmentNew mainFragmentNew;
    private PhoneBookFragment phoneBookFragment;
    /**
     * Chooses the "index" argument handed to the client, follow-up and phone-book fragments: 2
     * when true, otherwise 0.
     */
    private boolean showOrderlist = false;
    private RequestQueue requestQueue;
    private JsonObjectRequest getMapAkRequest;
    private String baidu_appKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        sp = SharePreferencesUtil.getInstance();
        requestQueue = HelperVolley.getInstance().getRequestQueue();
        // A missing extra counts as false.
        showOrderlist = getIntent().getBooleanExtra("orderList", false);
        // Only queues an asynchronous request; the SDK setup runs later in the response callback,
        // after the rest of onCreate has finished.
        getBaiduMapAK();
        initView();
        initTab();
        AppUtil.uploadDeviceInfo();
        setAlias();
        // Runs last, so the reminder dialog appears above the fully built screen.
        showDialogtolock();
    }

    private void getBaiduMapAK() {
        // The stored user token goes in as a query parameter appended to the base address.
        String url = Constants.GET_MAP_AK + "&token=" + sp.getStringValue(Constants.USERTOKEN);
        getMapAkRequest = new MyJsonObjectRequest(url, null, response -> {
            try {
                // Only a response that has "result" equal to 0 counts as success; any other result
                // shows the server's message, or "error" when it has none.
                if ((response.has("result")) && response.optInt("result") == 0) {

                    JSONObject data = response.optJSONObject("data");
                    // The key is used only when "data" holds a non-empty "ak".
                    if ((data.has("ak")) && !TextUtils.isEmpty(data.optString("ak"))) {
                        baidu_appKey = data.optString("ak");
                        //百度地图隐私合规
                        SDKInitializer.setAgreePrivacy(MainActivityForSales.this.getApplicationContext(), true);
                        LocationClient.setAgreePrivacy(true);
                        SDKInitializer.setApiKey(baidu_appKey);
                        LocationClient.setKey(baidu_appKey);
                        SDKInitializer.initialize(MainActivityForSales.this.getApplicationContext());
                    } else {
                        Toast.makeText(MainActivityForSales.this, response.optString("message", "error"), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(MainActivityForSales.this, response.optString("message", "error"), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                // Parse or setup exceptions are only logged; the user sees no message.
                LogUtil.i(TAG, e.getMessage());
            }

        }, error -> {
            // Any network or server error shows the generic network failure string.
            Toast.makeText(MainActivityForSales.this, getResources().getString(R.string.net_tail), Toast.LENGTH_SHORT).show();
        });
        getMapAkRequest.setTag(JSONOBJECT_REQUEST_MAP_AK);
        // Caching is off, so every launch fetches a fresh key from the server.
        getMapAkRequest.setShouldCache(false);
        requestQueue.add(getMapAkRequest);
    }

    /**
     * 点击打卡
     */
    private void showDialogtolock() {
        // The CENTER preference holds a serialized CenterDetails describing a clock-in that still
        // needs its leave record.
        final SharePreferencesUtil instance = SharePreferencesUtil.getInstance();
        String string = instance.getStringValue(Constants.CENTER);//获取到数据的打卡信息
        NomalUtils nomalUtils = new NomalUtils();
        CenterDetails centerDetails2 = null;
        try {
            // A null or empty string skips deserialization, leaving the record null so the method
            // returns below.
            if (string != null && !"".equals(string)) {
                centerDetails2 = nomalUtils.deSerialization(string);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        // No record, or a record whose isBool() is true, produces no prompt.
        if (centerDetails2 == null || centerDetails2.isBool()) {
            return;
        }
        // The stored time is compared with today's day of month as text; for example, on the 5th b
        // is "5", so a record with time "5" prompts and any other value removes the record. Only
        // the day of month is compared, so month and year play no part.
        String time = centerDetails2.getTime();
        Calendar a = Calendar.getInstance();
        String b = "" + a.get(Calendar.DATE);//获取当前日期
        if (!b.equals(time)) {
            instance.remove(Constants.CENTER);
        } else {
            // Effectively final copy so the positive-button lambda can read the record.
            final CenterDetails finalCenterDetails = centerDetails2;
            dialog = new AlertDialog.Builder(this, R.style.AlertDialog).setTitle("打卡提醒")
                    .setMessage("未对客户" + centerDetails2.getName() + "打离开卡，是否立即进行打卡？")
                    .setNegativeButton("否", (dialog, which) -> {
                        // Inside these lambdas "dialog" is the DialogInterface parameter, which
                        // shadows the field.
                        if (dialog != null && !isFinishing()) {
                            dialog.cancel();
                        }
                    }).setPositiveButton("是", (dialog, which) -> {
                        // Passes the customer id, name and address of the pending record to the
                        // clock-in screen.
                        Intent intent = new Intent(this, DakaActivity.class);
                        intent.putExtra("cid", finalCenterDetails.getCid());
                        intent.putExtra("name", finalCenterDetails.getName());
                        intent.putExtra("addr", finalCenterDetails.getAddre());
                        startActivity(intent);
                        if (dialog != null && !isFinishing()) {
                            dialog.cancel();
                        }
                    }).create();
            // Showing a dialog on a finishing activity's window would fail, so the show is skipped
            // in that case.
            if (null != dialog && !isFinishing()) {
                dialog.show();
                // AlertDialog creates its buttons only when shown, so the text colours are set
                // after show().
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.title_bg));
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.title_bg));
            }

        }
    }

    /**
     * 检测版本号，如果旧则提示更新
     */
    private void checkVersion() {
        String url = Constants.CHECKVERSION;
        MyJsonObjectRequest myJsonObjectRequest = new MyJsonObjectRequest(url, response -> {
            try {
                if (response.getInt("result") == 0) {
                    NomalUtils nomalUtils = new NomalUtils();
                    if (!NomalUtils.isNewestVerson(getPackageManager().getPackageInfo(getPackageName(), 0).versionName, response.getJSONObject("data").getString("version"))) {
                        JSONObject jsonObject = response.getJSONObject("data");
                        int mustup = 0;
                        if (response.has("mustupdate")) {
                            mustup = response.getInt("mustupdate");
                        }
                        if (!isFinishing()) {
                            downloadManagerUtil = new DownloadManagerUtil(this);
                            nomalUtils.sjDialog(this, jsonObject.getString("downurl"), jsonObject.getString("version"), jsonObject.getString("content"), mustup, downloadManagerUtil).show();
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
        myJsonObjectRequest.setShouldCache(false);
        HelperVolley.getInstance().getRequestQueue().add(myJsonObjectRequest);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Wires the four page tabs and the more tab to onClick, with the home tab selected to match
     * page 0.
     */
    private void initView() {
        notices = findViewById(R.id.notices);
        m_vp = findViewById(R.id.viewpager);

        protectLayout = findViewById(R.id.main_switch_protect_layout);
        protectLayout.setOnClickListener(this);
        mainTabLayout = findViewById(R.id.main_tab);
        findViewById(R.id.more_tab).setOnClickListener(this);
        mainTabLayout.setOnClickListener(this);
        followupLayout = findViewById(R.id.main_switch_followup_layout);
        followupLayout.setOnClickListener(this);
        mineLayout = findViewById(R.id.main_switch_mine_layout);
        mineLayout.setOnClickListener(this);
        reportLayout = findViewById(R.id.main_switch_report_layout);
        reportLayout.setOnClickListener(this);
        //默认选中工作台
        mainTabLayout.setSelected(true);
        addclient = findViewById(R.id.main_switch_addclient_layout);
        addclient.setOnClickListener(this);
        popWindow = new AddPopWindow(this, 550, 200);
        // Each pop-window callback simply opens its screen: negotiation meeting, new customer or
        // nearby customers.
        AddPopWindow.OnClickBack clickBack = new AddPopWindow.OnClickBack() {
            @Override
            public void qiaTanMeet() {
                Intent intent = new Intent(MainActivityForSales.this, QiaTanHuiActivity.class); //洽谈会响应
                startActivity(intent);
            }

            @Override
            public void addCustomer() {
                Intent intent = new Intent(MainActivityForSales.this, AddClientActivity.class);//新增客户响应
                startActivity(intent);
            }

            @Override
            public void nearbyCustomer() {
                Intent intent = new Intent(MainActivityForSales.this, NearByActivity.class);//附近客户响应
                startActivity(intent);
            }
        };
        popWindow.setOnClickBack(clickBack);

    }

    /**
     * Builds the fragments and the pager; the list order set below fixes the page indexes that
     * setStatus, onClick and the plan listeners depend on.
     */
    private void initTab() {
        intentionFragment = new Myclientfragment();
        // One Bundle instance is shared as the arguments of three fragments.
        Bundle bundle = new Bundle();
        bundle.putInt("index", showOrderlist ? 2 : 0);
        intentionFragment.setArguments(bundle);

        followUpFragment = new FollowUpFragment();
        followUpFragment.setArguments(bundle);
        // The mask's tag holds a list of click listeners, and a click on the mask calls each of
        // them in list order; the list starts empty, so a click then does nothing.
        View maskView = findViewById(R.id.just_a_mask);
        maskView.setTag(new ArrayList<View.OnClickListener>());
        maskView.setOnClickListener(v -> {
            Object tag = v.getTag();
            // If the tag is ever replaced by something that is not a List, clicks on the mask are
            // ignored.
            if (tag instanceof List) {
                for (View.OnClickListener onClickListener : (List<View.OnClickListener>) tag) {
                    onClickListener.onClick(v);
                }
            }
        });
        followUpFragment.setMainTabMaskView(maskView);

        myFragment = new MyFragment();

        phoneBookFragment = new PhoneBookFragment();
        phoneBookFragment.setArguments(bundle);
        phoneBookFragment.setMainTabMaskView(maskView);

        mainFragmentNew = new MainFragmentNew();
        // Both callbacks move the pager first (page 1 for phone plans, page 2 for visit plans) and
        // then pass the filter to that fragment; the page change also updates the tabs through
        // onPageSelected.
        mainFragmentNew.setOnCheckAllPhonePlanClickListener(new MainFragmentNew.CheckAllPhonePlanListener() {
            @Override
            public void onClick(String startDate, String endDate) {
                m_vp.setCurrentItem(1);
                phoneBookFragment.forCheckAllPhonePlan(startDate, endDate);
            }

            @Override
            public void onClickVisitPlan(String type) {

                m_vp.setCurrentItem(2);
                followUpFragment.forCheckVisitPlan(type);
            }
        });

        // Page order: 0 home, 1 phone book, 2 follow-up, 3 intention clients.
        fragmentList = new ArrayList<>();
        fragmentList.add(mainFragmentNew);
        fragmentList.add(phoneBookFragment);
        fragmentList.add(followUpFragment);
        fragmentList.add(intentionFragment);
        // A limit of 5 is more than the four pages, so no page is ever destroyed and the fragment
        // fields above stay attached.
        m_vp.setOffscreenPageLimit(5);
        m_vp.setAdapter(new MyViewPagerAdapter(getSupportFragmentManager()));
        m_vp.setOnPageChangeListener(new MyViewPagerOnPageChangeListener());
    }

    /**
     * Only selection changes matter for the tabs; scrolling just resets the phone-book fragment's
     * visible hint.
     */
    private class MyViewPagerOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Called on every scroll frame; while the phone-book fragment is visible its
            // user-visible hint is set to false.
            if (phoneBookFragment.isVisible()) {
                phoneBookFragment.setUserVisibleHint(false);
            }
        }

        @Override
        public void onPageSelected(int position) {
            setStatus(position);
        }


    }

    /**
     * Maps pages to tabs: 0 home, 1 report, 2 follow-up, 3 protect; the mine tab is always cleared
     * by these cases. A position outside 0 to 3 leaves every tab as it was.
     */
    private void setStatus(int position) {
        switch (position) {
            case 0:
                mainTabLayout.setSelected(true);
                // Coming back to the home page also refreshes its notification count.
                mainFragmentNew.refreshNotifyCount();
                protectLayout.setSelected(false);
                followupLayout.setSelected(false);
                reportLayout.setSelected(false);
                mineLayout.setSelected(false);
                break;
            case 1:
                mainTabLayout.setSelected(false);
                protectLayout.setSelected(false);
                followupLayout.setSelected(false);
                reportLayout.setSelected(true);
                mineLayout.setSelected(false);
                break;
            case 2:
                mainTabLayout.setSelected(false);
                protectLayout.setSelected(false);
                followupLayout.setSelected(true);
                reportLayout.setSelected(false);
                mineLayout.setSelected(false);
                break;
            case 3:
                mainTabLayout.setSelected(false);
                protectLayout.setSelected(true);
                followupLayout.setSelected(false);
                reportLayout.setSelected(false);
                mineLayout.setSelected(false);
                break;
        }
    }

    /**
     * Tapping the tab of the page already shown refreshes that fragment; otherwise the pager
     * moves, and onPageSelected then updates the tab highlight. Any other id, including the add
     * button, does nothing here.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.more_tab:
                showMoreMenuDialog();
                break;
            case R.id.main_tab:
                if (m_vp.getCurrentItem() == 0) {
                    mainFragmentNew.refresh();
                } else {
                    m_vp.setCurrentItem(0);
                }
                break;
            case R.id.main_switch_followup_layout:
                if (2 == m_vp.getCurrentItem()) {
                    followUpFragment.refresh();
                } else {
                    m_vp.setCurrentItem(2);
                }
                break;
            case R.id.main_switch_protect_layout:
                if (3 == m_vp.getCurrentItem()) {
                    intentionFragment.refresh();
                } else {
                    m_vp.setCurrentItem(3);
                }
                break;
            case R.id.main_switch_report_layout:
                if (1 == m_vp.getCurrentItem()) {
                    phoneBookFragment.refresh();
                } else {
                    m_vp.setCurrentItem(1);
                }
                break;
            default:
                break;
        }

    }

    /**
     * 设置极光推送别名
     */
    private void setAlias() {
        // The alias is set only when the app's push channel equals PUSH_CHANNEL_OTHER.
        if (Constants.PUSH_CHANNEL_OTHER == AppUtil.getPushChannel()) {
            JPushInterface.setAlias(this, SharePreferencesUtil.getInstance().getUserId(false), new TagAliasCallback() {

                @Override
                public void gotResult(int code, String alias, Set<String> tags) {
                    // Code 0 means the alias was set; any other code is only logged together with
                    // the alias.
                    if (code == 0) {
                        LogUtil.i("JPush", "setAliaSuccess");
                    } else {
                        LogUtil.i("JPush", "setAliafaild" + code + alias);
                    }
                }

            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Fragments get the back key first, phone book before follow-up; if either returns
            // true the press is used up.
            if (phoneBookFragment != null && phoneBookFragment.onBackPressed()) {
                return true;
            }
            if (followUpFragment != null && followUpFragment.onBackPressed()) {
                return true;
            }

            // Example: firstTime 0 and a press at 10000 gives a gap over 2000, so the warning
            // shows and firstTime becomes 10000; a press at 11500 gives 1500, so everything
            // finishes; a press at 12500 gives 2500 and warns again. A gap of exactly 2000 exits.
            long secondTime = System.currentTimeMillis();
            if (secondTime - firstTime > CLICKTIME) {// 如果两次按键时间间隔大于2000毫秒，则不退出
                showToast(R.string.quitwarn);
                firstTime = secondTime;// 更新firstTime
                return true;
            } else {
                // Finishes activities from the top of the shared stack down, then empties it; the
                // key event still goes on to super.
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
        // Cancelling by tag stops a late map-key response from showing a toast after the activity
        // is gone.
        PermissionUtil.clear();
        if (requestQueue != null) {
            requestQueue.cancelAll(JSONOBJECT_REQUEST_MAP_AK);
        }
        super.onDestroy();
        // The reminder dialog is dismissed so its window does not outlive the activity.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Hands the pager the pre-built fragment instances instead of creating new ones per position.
     */
    public class MyViewPagerAdapter extends FragmentStatePagerAdapter {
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

        /**
         * Replaces the default state restore and does not call super: fragments in the pager's
         * container that are not in fragmentList, such as copies rebuilt by the FragmentManager
         * after recreation, are removed, and the removal is committed at once even if state was
         * already saved.
         */
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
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
     * A new bottom sheet is built on each tap; its entries appear in the order they are added
     * below.
     */
    private void showMoreMenuDialog() {
        MoreMenuBottomSheet moreMenuBottomSheet = new MoreMenuBottomSheet(this);
        moreMenuBottomSheet.setOnMenuItemClickListener(new BaseBottomSheetMenu.OnMenuItemClickListener<MoreMenuBean>() {
            @Override
            public boolean onMenuItemClick(int position, MoreMenuBean data) {
                // A menu click runs the entry's action and returns true.
                data.runnable.run();
                return true;
            }

            @Override
            public void onCancelClick(View view) {
                // Only cancel dismisses the sheet here; the confirm callback does nothing.
                moreMenuBottomSheet.dismiss();
            }

            @Override
            public void onConfirmClick(View view) {
            }
        });
        ArrayList<MoreMenuBean> moreMenuBeans = new ArrayList<>();
        moreMenuBeans.add(new MoreMenuBean("新建客户", R.mipmap.icon_bg_more_func_new_customer, () -> startActivity(new Intent(this, AddClientActivity.class))));
        moreMenuBeans.add(new MoreMenuBean("外呼", R.mipmap.icon_bg_more_func_call, () -> startActivity(new Intent(this, CallActivity.class))));
        moreMenuBeans.add(new MoreMenuBean("视频采购会", R.mipmap.icon_bg_more_func_meet, () -> startActivity(new Intent(this, QiaTanHuiActivity.class))));
        moreMenuBottomSheet.setMenuItem(moreMenuBeans);
        moreMenuBottomSheet.show();
    }

    private class MoreMenuBottomSheet extends BaseBottomSheetMenu<MoreMenuBean> {

        public MoreMenuBottomSheet(Context context) {
            super(context);
        }

        @Override
        protected void onCreateItemViewHolder(ViewHolder viewHolder) {
            super.onCreateItemViewHolder(viewHolder);
            // A tap on an item's text view runs the action of the entry at that adapter position,
            // then closes the sheet.
            viewHolder.getTextView(R.id.item).setOnClickListener(v -> {
                ((MoreMenuBean) getData().get(viewHolder.getAdapterPosition())).runnable.run();
                dismiss();
            });
        }

        @Override
        protected void onBindMenuItemData(ViewHolder viewHolder, int position, MoreMenuBean menuBean) {
            // Only the icon is bound, as the background of the item's root view; the label text is
            // not set here.
            viewHolder.getRootView().setBackgroundResource(menuBean.icon);
        }

        @Override
        protected int getMenuItemLayout(int viewType) {
            return R.layout.layout_menu_item_more_func;
        }

        @Override
        protected int getMenuRootLayout() {
            return R.layout.layout_menu_more_func_root;
        }


    }

    /**
     * One entry of the more menu: label, drawable resource id and the action its tap runs.
     */
    private class MoreMenuBean {
        public String text;
        public int icon;
        public Runnable runnable;

        public MoreMenuBean(String text, int icon, Runnable runnable) {
            this.text = text;
            this.icon = icon;
            this.runnable = runnable;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 9909 with RESULT_OK and data is handled; its "selectedList" extra,
        // when it is a List, becomes the follow-up fragment's filter spinner data.
        if (requestCode == 9909 && RESULT_OK == resultCode && data != null) {
            Serializable list = data.getSerializableExtra("selectedList");
            if (list instanceof List && followUpFragment != null) {
                followUpFragment.setFilterSpinnerData((List) list);
            }
        }
        // super is still called, so other result handling still gets every result, including 9909.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
