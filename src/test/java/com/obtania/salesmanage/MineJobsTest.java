/*
 * Robolectric tests cover the account page, session handling, notices, feedback and the sales
 * workbench, logging in as sales01 (once as account01) against the stub server's store. Each test
 * starts with AppHarness.start and ends with a settle, so no reply of one test lands in the next.
 * The helpers walk view trees by text prefix, click the nearest ancestor that has a click
 * listener, read private static fields by reflection, and lay lists out by hand so their row views
 * exist before they are read. Several tests seed SharedPreferences or the store before logging in,
 * because the behavior they check happens during login or on the first screen that opens.
 */
package com.obtania.salesmanage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.baidu.mapapi.SDKInitializer;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.salesmanage.model.CenterDetails;
import com.obtania.salesmanage.server.Store;
import com.obtania.salesmanage.server.StubServer;
import com.obtania.salesmanage.ui.activity.AccountActivity;
import com.obtania.salesmanage.ui.activity.AccountUnregisterActivity;
import com.obtania.salesmanage.ui.activity.ActivityMynotices;
import com.obtania.salesmanage.ui.activity.ActivityNoticesDetails;
import com.obtania.salesmanage.ui.activity.DakaActivity;
import com.obtania.salesmanage.ui.activity.FanKuiActivity;
import com.obtania.salesmanage.ui.activity.LoginActivity;
import com.obtania.salesmanage.ui.activity.LoginOutActivity;
import com.obtania.salesmanage.ui.activity.PrivateActivity;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.NomalUtils;
import com.obtania.salesmanage.utils.SharePreferencesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;

/** Account, notices, feedback and the sales workbench. */
@RunWith(RobolectricTestRunner.class)
public class MineJobsTest {
    /**
     * Used to read started activities, grant permissions, register fake packages and send
     * broadcasts.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppHarness.start();
    }

    /** No reply of this test may reach the next one. */
    @After
    public void tearDown() {
        AppHarness.settle();
    }

    /** Logs in as sales01 and opens the account page from the workbench avatar. */
    private static Activity account() {
        Activity main = AppHarness.login("sales01", "123456");
        main.findViewById(R.id.avatar_user).performClick();
        Activity account = AppHarness.next();
        assertTrue(account instanceof AccountActivity);
        return account;
    }

    /** The first shown view in root whose text starts with prefix. */
    private static TextView find(View root, String prefix) {
        // Depth-first and in preorder: a view that is not VISIBLE cuts off its whole subtree, and
        // a TextView is tested before its children; returns null when nothing matches.
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(prefix)) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView t = find(((ViewGroup) root).getChildAt(i), prefix);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Clicks the view showing text, or its nearest ancestor that listens for clicks (a list row). */
    private static void click(View root, String text) {
        // The found view may be a plain label inside a row, so the walk climbs parents until one
        // has click listeners and clicks that one.
        View v = find(root, text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    private static View dialogView() {
        // The decor view of the latest dialog, so find can search the whole sheet.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static Object field(Class<?> c, String name) throws Exception {
        // f.get(null) reads a static field only; setAccessible lets it read private ones.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static String token() {
        // Read fresh on every call, so it shows the token as stored at that moment.
        return SharePreferencesUtil.getInstance().getStringValue(Constants.USERTOKEN);
    }

    private static List<JsonObject> rows(String table) {
        return StubServer.store().rows(table);
    }

    /** The clock-out reminder, if one shows. */
    private static AlertDialog reminder() {
        // Only a showing AppCompat AlertDialog counts; other kinds of dialog are ignored.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof AlertDialog && d.isShowing()) return (AlertDialog) d;
        return null;
    }

    @Test
    public void mainScreenStartUpTasks() throws Exception {
        CenterDetails clockIn = new CenterDetails(); // today's clock-in whose leave reminder on the map was answered
        clockIn.setBool(false);
        clockIn.setCid("1001");
        clockIn.setName("杭州明达纺织有限公司");
        // Only the day of the month is kept, as text, for example "7" on the 7th; here it is
        // today's day, so the reminder shows.
        clockIn.setTime("" + Calendar.getInstance().get(Calendar.DATE));
        SharePreferencesUtil.getInstance().savaKeyValue(Constants.CENTER, new NomalUtils().serialize(clockIn));
        AppHarness.login("sales01", "123456");
        // Login passes the configured map key to the map SDK and sets the push alias to the user's
        // uid, 101.
        assertEquals("stub-map-ak-7f3a9c", field(SDKInitializer.class, "apiKey"));
        assertEquals("101", field(cn.jpush.android.api.JPushInterface.class, "alias"));
        assertEquals("0", Store.s(StubServer.store().user("101"), "devicebrand"));
        AlertDialog reminder = reminder();
        assertNotNull(find(reminder.getWindow().getDecorView(), "未对客户杭州明达纺织有限公司打离开卡，是否立即进行打卡？"));
        // Accepting the reminder starts the clock-in screen for the customer saved in the
        // preference.
        reminder.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent daka = shadowOf(app).getNextStartedActivity();
        assertEquals(DakaActivity.class.getName(), daka.getComponent().getClassName());
        assertEquals("1001", daka.getStringExtra("cid"));
    }

    @Test
    public void aClockInOfAnotherDayIsDroppedWithoutReminder() throws Exception {
        CenterDetails clockIn = new CenterDetails();
        clockIn.setBool(false);
        clockIn.setName("杭州明达纺织有限公司");
        // (d % 28) + 1 never equals today's day d: 1 to 27 become 2 to 28, 28 becomes 1, and 29,
        // 30 and 31 become 2, 3 and 4.
        clockIn.setTime("" + (Calendar.getInstance().get(Calendar.DATE) % 28 + 1));
        SharePreferencesUtil.getInstance().savaKeyValue(Constants.CENTER, new NomalUtils().serialize(clockIn));
        AppHarness.login("sales01", "123456");
        assertNull(reminder());
        // The stale clock-in is removed from the preferences, not only left without a reminder.
        assertTrue(android.text.TextUtils.isEmpty(SharePreferencesUtil.getInstance().getStringValue(Constants.CENTER)));
    }

    @Test
    public void logOutFromMyPage() {
        Activity account = account();
        // Taken before logging out, so the test can check that the server forgot this exact token.
        String token = token();
        account.findViewById(R.id.login_out_layout).performClick();
        Activity confirm = AppHarness.next();
        assertTrue(confirm instanceof LoginOutActivity);
        confirm.findViewById(R.id.confirm).performClick();
        assertTrue(AppHarness.next() instanceof LoginActivity);
        // Logging out removes the token on the server, empties the stored one and clears the login
        // flag.
        assertFalse(StubServer.store().tokens.containsKey(token));
        assertTrue(token() == null || token().isEmpty());
        assertFalse(SharePreferencesUtil.getInstance().getBooleanValue(Constants.IS_LOGIN));
        assertTrue(account.isFinishing());
    }

    @Test
    public void aRefusedTokenEndsAtLoginWithTheServersMessage() {
        Activity main = AppHarness.login("sales01", "123456");
        // With no tokens on the server, the next request the workbench makes is refused.
        StubServer.store().tokens.clear(); // the server ends the session
        main.findViewById(R.id.next_data).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Activity login = AppHarness.next();
        assertTrue(login instanceof LoginActivity);
        // The login screen shows the server's message, and the main screen finishes.
        assertTrue(AppHarness.texts(login).contains("请重新登录"));
        assertTrue(main.isFinishing());
        assertFalse(SharePreferencesUtil.getInstance().getBooleanValue(Constants.IS_LOGIN));
    }

    @Test
    public void unregisterMyAccountWithTheSmsCode() {
        account().findViewById(R.id.unregister_account_rl).performClick();
        Activity page = AppHarness.next();
        assertTrue(page instanceof AccountUnregisterActivity);
        ((EditText) page.findViewById(R.id.mobile)).setText("13800000101");
        page.findViewById(R.id.get_code).performClick();
        AppHarness.settle();
        assertEquals("验证码已发送", ShadowToast.getTextOfLatestToast());
        // The code the stub server saved when sending the SMS is read back and typed in.
        String code = Store.s(rows("sms_codes").get(0), "code");
        ((EditText) page.findViewById(R.id.code)).setText(code);
        page.findViewById(R.id.confirm).performClick();
        Activity login = AppHarness.next();
        assertTrue(AppHarness.texts(login).contains("账号已注销"));
        assertNull(StubServer.store().user("101"));
        // The login form is still filled from the cache; signing in fails because user 101 no
        // longer exists.
        login.findViewById(R.id.login).performClick(); // the cached name and password
        AppHarness.settle();
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void salesProfileOnTheAccountPage() {
        Activity account = account();
        List<String> texts = AppHarness.texts(account);
        assertTrue(texts.contains("王小明"));
        assertTrue(texts.contains("sales01@alpha.example"));
        assertTrue(texts.contains("V1.0"));
        // For the sales role the notice dot and sales report row show, while the clock-in and
        // new-customer rows stay hidden.
        assertEquals(View.VISIBLE, account.findViewById(R.id.hasnotice).getVisibility());
        assertEquals(View.VISIBLE, account.findViewById(R.id.sale_report_rl).getVisibility());
        assertEquals(View.GONE, account.findViewById(R.id.daka).getVisibility());
        assertEquals(View.GONE, account.findViewById(R.id.newcustomer_rl).getVisibility());
    }

    @Test
    public void anExpiredSessionLogsInAgainWhenAPushIsOpened() {
        List<String> urls = java.util.Collections.synchronizedList(new java.util.ArrayList<>());
        // Collects the URL of every request the app's Volley queue handles, so the test can search
        // them after both logins.
        com.obtania.salesmanage.logic.HelperVolley.getInstance().getRequestQueue().addRequestEventListener((r, e) -> urls.add(r.getUrl()));
        AppHarness.login("sales01", "123456");
        String old = token();
        // A stored expiry far in the past makes the session count as expired when the push is
        // opened.
        SharePreferencesUtil.getInstance().savaKeyValue(SharePreferencesUtil.EXPIRE_TIME, "200001010000"); // 8 h have passed
        app.sendBroadcast(new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED").setPackage(app.getPackageName())
                .putExtra("cn.jpush.android.EXTRA", "{\"msgid\":\"6002\"}"));
        // The push is first received by an activity that finishes at once and then opens the
        // notice.
        Activity trampoline = AppHarness.next();
        assertTrue(trampoline.isFinishing());
        Activity detail = AppHarness.next();
        assertTrue(detail instanceof ActivityNoticesDetails);
        assertEquals("新客户分配", ((TextView) detail.findViewById(R.id.title)).getText().toString());
        // A new token was issued for the same uid and is no longer expired, so the app logged in
        // again on its own.
        assertFalse(old.equals(token()));
        assertEquals("101", StubServer.store().uidOf(token()));
        assertFalse(SharePreferencesUtil.getInstance().isExpired());
        assertFalse("both logins post the password, not in the URL", urls.toString().contains("password"));
    }

    @Test
    public void anExpiredSessionWhoseStoredPasswordIsRefusedGoesToLogin() {
        AppHarness.login("sales01", "123456");
        SharePreferencesUtil.getInstance().savaKeyValue(SharePreferencesUtil.EXPIRE_TIME, "200001010000");
        // With the password changed in the store, the silent login with the stored password is
        // refused.
        StubServer.store().user("101").addProperty("password", "changed");
        app.sendBroadcast(new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED").setPackage(app.getPackageName())
                .putExtra("cn.jpush.android.EXTRA", "{\"msgid\":\"6002\"}"));
        AppHarness.next();
        // The first screen is the push's pass-through activity; the second is the login screen.
        assertTrue(AppHarness.next() instanceof LoginActivity);
    }

    /** The workbench bell opens my notices; returns the notices screen. */
    private static Activity notices(Activity main) {
        main.findViewById(R.id.notify).performClick();
        Activity notices = AppHarness.next();
        assertTrue(notices instanceof ActivityMynotices);
        return notices;
    }

    private static ListView list(Activity notices) {
        PullToRefreshListView shown = null;
        // The last fragment that is not hidden wins; its my_list is the tab the user sees.
        for (androidx.fragment.app.Fragment f : ((ActivityMynotices) notices).getSupportFragmentManager().getFragments()) {
            if (!f.isHidden()) shown = f.getView().findViewById(R.id.my_list);
        }
        ListView lv = shown.getRefreshableView();
        // Measured with unspecified size and laid out 480 x 2000 so the ListView creates its row
        // views; child 0 is the pull header.
        lv.measure(0, 0);
        lv.layout(0, 0, 480, 2000);
        return lv;
    }

    /** Notice titles in the shown tab. */
    private static String titles(Activity notices) {
        ListView lv = list(notices);
        StringBuilder b = new StringBuilder();
        // Children without a title view, such as the header, are skipped; each title is followed
        // by ';', and no rows give an empty string.
        for (int i = 0; i < lv.getChildCount(); i++) {
            TextView t = lv.getChildAt(i).findViewById(R.id.title);
            if (t != null) b.append(t.getText()).append(';');
        }
        return b.toString();
    }

    /** Taps the first notice of the shown tab; returns the notice's screen. */
    private Activity openFirst(Activity notices) {
        ListView lv = list(notices);
        lv.performItemClick(lv.getChildAt(1), 1, 1); // row 0 is the pull header
        // The shadow only records the started intent, so the detail activity is built from it and
        // set up by hand.
        Activity detail = org.robolectric.Robolectric.buildActivity(ActivityNoticesDetails.class, shadowOf(app).getNextStartedActivity()).setup().get();
        AppHarness.settle();
        return detail;
    }

    @Test
    public void readANoticeMarksItReadAndBackReloadsTheList() {
        Activity main = AppHarness.login("sales01", "123456");
        assertEquals(View.VISIBLE, main.findViewById(R.id.notify_new).getVisibility());
        Activity notices = notices(main);
        assertEquals("新客户分配;系统维护通知;", titles(notices));
        // Both seeded notices are unread at first, so the count shows 2.
        assertEquals("2", ((TextView) notices.findViewById(R.id.num)).getText().toString());
        Activity detail = openFirst(notices);
        assertEquals("新客户分配", ((TextView) detail.findViewById(R.id.title)).getText().toString());
        assertTrue(shadowOf((WebView) detail.findViewById(R.id.web)).getLastLoadDataWithBaseURL().data.contains("杭州新锐户外用品有限公司"));
        // Opening the notice marks it read for uid 101 on the server.
        assertTrue(Store.has(StubServer.store().row("notices", "id", "6002").getAsJsonArray("read_uids"), "101"));
        detail.findViewById(R.id.fahui).performClick(); // the title bar's arrow
        assertTrue(detail.isFinishing());
        // Robolectric does not deliver a finished activity's result on its own; the test hands the
        // detail's result code to the notices screen, which reloads.
        shadowOf(notices).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), null);
        AppHarness.settle();
        assertEquals("新客户分配;系统维护通知;", titles(notices));
        // One notice left unread: the count drops from 2 to 1 while the all tab keeps both rows.
        assertEquals("1", ((TextView) notices.findViewById(R.id.num)).getText().toString());
        notices.findViewById(R.id.unread_tv).performClick();
        AppHarness.settle();
        assertEquals("系统维护通知;", titles(notices));
        notices.findViewById(R.id.read_tv).performClick();
        AppHarness.settle();
        assertEquals("新客户分配;", titles(notices));
        // the last unread one read: its row leaves the unread tab
        notices.findViewById(R.id.unread_tv).performClick();
        AppHarness.settle();
        detail = openFirst(notices);
        // Leaving through the back key also sets a result that makes the unread tab reload.
        detail.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(notices).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), null);
        AppHarness.settle();
        assertEquals("", titles(notices));
    }

    @Test
    public void noUnreadNoticesShowsTheEmptyTextAndNoBadges() {
        // Every notice is marked read for uid 101 before login, so no badge or count may show.
        for (JsonObject n : rows("notices")) n.getAsJsonArray("read_uids").add("101");
        Activity main = AppHarness.login("sales01", "123456");
        assertEquals(View.GONE, main.findViewById(R.id.notify_new).getVisibility());
        Activity notices = notices(main);
        assertEquals(View.GONE, notices.findViewById(R.id.num).getVisibility());
        notices.findViewById(R.id.unread_tv).performClick();
        AppHarness.settle();
        assertNotNull(find(notices.getWindow().getDecorView(), "当前没有未读通知消息"));
    }

    /** Opens the map sheet of notice 6002 from the notices list; returns the sheet's view. */
    private static View mapSheet() {
        Activity notices = notices(AppHarness.login("sales01", "123456"));
        // Child 1 is the first notice row, after the pull header.
        list(notices).getChildAt(1).findViewById(R.id.map).performClick();
        AppHarness.settle();
        return dialogView();
    }

    @Test
    public void navigateToANoticesAddressWithAnInstalledMapApp() {
        PackageInfo baidu = new PackageInfo();
        baidu.packageName = "com.baidu.BaiduMap";
        // A fake installed map app with an activity that accepts ACTION_VIEW baidumap: URIs.
        shadowOf(app.getPackageManager()).installPackage(baidu);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("baidumap");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new android.content.ComponentName("com.baidu.BaiduMap", "Map"));
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new android.content.ComponentName("com.baidu.BaiduMap", "Map"), filter);
        // With checking on, starting an intent that no activity resolves throws, so only the
        // registered app can be launched.
        shadowOf(app).checkActivities(true);
        View sheet = mapSheet();
        // Apps that are not installed are labelled as such in the sheet.
        assertNotNull(find(sheet, "高德地图 (未安装)"));
        click(sheet, "百度地图");
        Intent go = shadowOf(app).getNextStartedActivity();
        // The direction URI carries the notice's coordinates and company name and asks for driving
        // mode.
        assertEquals("baidumap://map/direction?destination=latlng:30.1909,120.1906|name:杭州新锐户外用品有限公司&mode=driving&src=sample.sales",
                go.getData().toString());
        // Navigating from the notice also marks it read.
        assertTrue(Store.has(StubServer.store().row("notices", "id", "6002").getAsJsonArray("read_uids"), "101"));
    }

    @Test
    public void noMapAppInstalledShowsItsMessage() {
        shadowOf(app).checkActivities(true);
        // With checking on and no map app registered, every entry is labelled not installed;
        // choosing one shows a dialog instead of starting anything.
        click(mapSheet(), "腾讯地图 (未安装)");
        AppHarness.settle();
        assertNotNull(find(dialogView(), "您尚未安装 腾讯地图"));
    }

    @Test
    public void sendFeedbackWithAScreenshot() {
        account().findViewById(R.id.fankui).performClick();
        Activity fankui = AppHarness.next();
        assertTrue(fankui instanceof FanKuiActivity);
        ((EditText) fankui.findViewById(R.id.edit)).setText("客户列表 加载慢");
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        fankui.findViewById(R.id.photo_iv).performClick();
        click(dialogView(), "从手机相册中选择");
        Intent pick = shadowOf(fankui).getNextStartedActivityForResult().intent;
        // The picker asks the system for a document rather than reading the gallery directly.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        Uri shot = AppHarness.galleryPhoto(7);
        shadowOf(fankui).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(shot));
        // The close icon shows once a picked image is attached.
        assertEquals(View.VISIBLE, fankui.findViewById(R.id.photo_iv_close).getVisibility());
        fankui.findViewById(R.id.RButton).performClick();
        AppHarness.settle();
        AppHarness.settle();
        assertTrue(fankui.isFinishing());
        JsonObject saved = rows("feedbacks").get(0);
        assertEquals("客户列表 加载慢", Store.s(saved, "content"));
        assertEquals("sales01", Store.s(saved, "username"));
        // The stored image has bytes, so the screenshot was uploaded with the feedback.
        assertTrue(StubServer.store().files.get(Store.s(saved, "feedback_img")).bytes.length > 0);
    }

    @Test
    public void feedbackWithoutTextShowsTheCodesMessage() {
        account().findViewById(R.id.fankui).performClick();
        Activity fankui = AppHarness.next();
        fankui.findViewById(R.id.RButton).performClick();
        AppHarness.settle();
        assertEquals("请填写反馈内容", ShadowToast.getTextOfLatestToast());
        // No feedback row was posted.
        assertTrue(rows("feedbacks").isEmpty());
    }

    @Test
    public void agreementPrivacyAndFilingFromMyPage() {
        Activity account = account();
        account.findViewById(R.id.textview1).performClick();
        Activity page = AppHarness.next();
        assertTrue(page instanceof PrivateActivity);
        assertEquals("服务协议", ((TextView) page.findViewById(R.id.title)).getText().toString());
        assertEquals("https://docs.example/privacy/agreement_crm.html", shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
        account.findViewById(R.id.textview2).performClick();
        // The privacy link starts a page whose address extra is the constant privacy URL.
        assertEquals(Constants.privacy_url, shadowOf(app).getNextStartedActivity().getStringExtra("address"));
        account.findViewById(R.id.filing_info_rl).performClick();
        // The filing dialog shows the filing text; clicking it opens that URL in a browser.
        click(dialogView(), Constants.FILING_INFO);
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Constants.FILING_URL, browser.getDataString());
    }

    private static String firstCompany(Activity main) {
        RecyclerView list = main.findViewById(R.id.list);
        list.measure(0, 0);
        // Laid out 480 x 4000 by hand so the RecyclerView creates its children before child 0 is
        // read.
        list.layout(0, 0, 480, 4000);
        return ((TextView) list.getChildAt(0).findViewById(R.id.company_name)).getText().toString();
    }

    @Test
    public void workbenchNextBatchCalendarAndPullToRefresh() {
        Activity main = AppHarness.login("sales01", "123456");
        RecyclerView list = main.findViewById(R.id.list);
        // The workbench's first batch has 5 customers; next_data replaces it with a batch of 2.
        assertEquals(5, list.getAdapter().getItemCount());
        String first = firstCompany(main);
        assertNotNull(find(main.findViewById(R.id.plan_calendar_view), "电话回访：陈刚（杭州明达纺织有限公司）"));
        main.findViewById(R.id.next_data).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        AppHarness.settle();
        assertEquals(2, list.getAdapter().getItemCount());
        assertFalse(first.equals(firstCompany(main)));
        View container = main.findViewById(R.id.refresh_container);
        long t = SystemClock.uptimeMillis();
        // Each pair holds an action code, cast back to int, and a y position; the finger goes down
        // at 10, moves to 60 and then 1200, and lifts at 1200, all with event time t.
        for (float[] e : new float[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 60}, {MotionEvent.ACTION_MOVE, 1200}, {MotionEvent.ACTION_UP, 1200}}) {
            container.dispatchTouchEvent(MotionEvent.obtain(t, t, (int) e[0], 100, e[1], 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        AppHarness.settle();
        // The pull reloads the first batch: 5 items again, starting with the same company.
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals(first, firstCompany(main));
    }

    // A manager role: the mine tab of the account manager's main screen
    @Test
    public void accountManagersProfileInTheMineTab() {
        Activity main = AppHarness.login("account01", "123456");
        main.findViewById(R.id.main_switch_mine_layout).performClick();
        AppHarness.settle();
        assertTrue(AppHarness.texts(main).contains("account01@alpha.example"));
        assertTrue(AppHarness.texts(main).contains("李建国"));
        // Unlike the sales profile, the manager's mine tab shows clock-in and hides the sales
        // report.
        assertEquals(View.VISIBLE, main.findViewById(R.id.daka).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.sale_report_rl).getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // to read what the chosen day and tab look like
    public void checkAllOfADayOpensThePhoneBookOrFollowUpTab() {
        Activity main = AppHarness.login("sales01", "123456");
        ViewPager pager = main.findViewById(R.id.viewpager);
        main.findViewById(R.id.check_all_phone_plan).performClick();
        // Checking all phone plans moves the pager to page 1; clicking the summary later moves it
        // to page 2.
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0);
        ViewGroup week = main.findViewById(R.id.week_root);
        // Child 1 of the week row is the chosen day and child 0 is the comparison day; each day's
        // child 1 is its text.
        week.getChildAt(1).performClick(); // tomorrow: a visit plan at 杭州恒信机械制造有限公司
        main.findViewById(R.id.visit_plan_t).performClick();
        // the chosen tab and day look unlike the others, and both days with plans show their dot on screen
        Bitmap screen = AppHarness.shot(main.getWindow().getDecorView());
        int[] chosenTab = look(screen, main.findViewById(R.id.visit_plan_t)), tab = look(screen, main.findViewById(R.id.phone_plan_t));
        int[] chosenDay = look(screen, (TextView) ((ViewGroup) week.getChildAt(1)).getChildAt(1)), day = look(screen, (TextView) ((ViewGroup) week.getChildAt(0)).getChildAt(1));
        // The chosen tab and day differ from the others in text colour and in background pixel.
        assertNotEquals(tab[0], chosenTab[0]);
        assertNotEquals(tab[1], chosenTab[1]);
        assertNotEquals(day[0], chosenDay[0]);
        assertNotEquals(day[1], chosenDay[1]);
        // On both days the dot pixel differs from the background, so the dot is drawn.
        assertTrue(apart(day[1], day[2]));
        assertTrue(apart(chosenDay[1], chosenDay[2]));
        assertNotNull(find(main.findViewById(R.id.plan_summary_root), "杭州恒信机械制造有限公司"));
        main.findViewById(R.id.plan_summary_root).performClick();
        assertEquals(2, pager.getCurrentItem());
    }

    /** Text colour, then on the screen as drawn: the background pixel and the pixel where a bottom dot sits. */
    private static int[] look(Bitmap screen, TextView v) {
        // Window coordinates, matching the screenshot of the decor view.
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // For example, a view at (100, 200), 60 x 80, with 10 px bottom padding samples its
        // background at (101, 201) and its dot at (130, 267).
        return new int[]{v.getCurrentTextColor(), screen.getPixel(at[0] + 1, at[1] + 1),
                screen.getPixel(at[0] + v.getWidth() / 2, at[1] + v.getHeight() - v.getPaddingBottom() - 3)};
    }

    /** Whether two colours differ by more than a few points, summed over red, green and blue. */
    private static boolean apart(int a, int b) {
        // Alpha is ignored; white against 0xCCCCCC differs by 51 per channel, 153 in all, which
        // counts as apart.
        return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b)) + Math.abs(Color.blue(a) - Color.blue(b)) > 96;
    }

    @Test
    public void theWorkbenchBadgeIsFetchedOncePerMinuteUnlessBackFromNotices() {
        for (JsonObject n : rows("notices")) n.getAsJsonArray("read_uids").add("101");
        Activity main = AppHarness.login("sales01", "123456");
        View badge = main.findViewById(R.id.notify_new);
        assertEquals(View.GONE, badge.getVisibility());
        // An empty uids array, as the existing comment says, addresses every user, and the empty
        // read list leaves it unread.
        JsonObject notice = new JsonObject(); // a new notice for everyone reaches the server
        notice.add("uids", new com.google.gson.JsonArray());
        notice.add("read_uids", new com.google.gson.JsonArray());
        notice.addProperty("title", "季度目标");
        StubServer.store().insert("notices", "id", notice);
        ViewPager pager = main.findViewById(R.id.viewpager);
        // Leaving page 0 and coming back within the minute does not fetch the badge again, so it
        // stays hidden.
        pager.setCurrentItem(1);
        pager.setCurrentItem(0);
        AppHarness.settle();
        assertEquals(View.GONE, badge.getVisibility());
        main.findViewById(R.id.notify).performClick();
        // Handing result code 1 from the notices screen to the main screen makes it fetch the
        // badge at once, and the new notice shows it.
        shadowOf(main).receiveResult(shadowOf(app).getNextStartedActivity(), 1, null);
        AppHarness.settle();
        assertEquals(View.VISIBLE, badge.getVisibility());
    }
}
