/*
 * Robolectric tests, at a fixed screen size, of the main screens that account managers, directors
 * and member managers reach after login, and of where an opened JPush notification or an outside
 * VIEW link leads. Logins go through AppHarness against the stub server. page reads a fragment's
 * view from the main ViewPager, and rows counts list rows without headers and footers. openPush
 * sends the notification broadcast and returns the screen started behind the trampoline activity.
 * Several checks read Robolectric's queue of started activities, so the order of clicks and reads
 * matters.
 */
package com.obtania.salesmanage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.salesmanage.server.StubServer;
import com.obtania.salesmanage.ui.activity.ActivityNoticesDetails;
import com.obtania.salesmanage.ui.activity.Intentioner_dedialsActivity;
import com.obtania.salesmanage.ui.activity.LinkmaninfoActivity;
import com.obtania.salesmanage.ui.activity.LoginActivity;
import com.obtania.salesmanage.ui.activity.MainActivityForCusManager;
import com.obtania.salesmanage.ui.activity.MainActivityForMemCusManager;
import com.obtania.salesmanage.ui.activity.QiaTanHuiActivity;
import com.obtania.salesmanage.ui.receiver.HuaweiReciveActivity;
import com.obtania.salesmanage.utils.SharePreferencesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;


/** The manager and member-manager main screens as they open, and a JPush notification opened. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp")
public class ManagerJobsTest {
    @Before
    public void setUp() {
        AppHarness.start();
    }

    /** Texts shown under a view, joined by '|'. */
    static String texts(View v) {
        // Joining with '|' lets an assertion check a run of neighbouring texts with contains, such
        // as a company name directly followed by its status.
        return String.join("|", AppHarness.texts(v));
    }

    static View page(Activity main, int i) {
        ViewPager vp = main.findViewById(R.id.viewpager);
        // Each main screen checked here must have exactly four pages before an index is used.
        assertEquals(4, vp.getAdapter().getCount());
        return ((FragmentPagerAdapter) vp.getAdapter()).getItem(i).getView();
    }

    /** Rows of the first pull-to-refresh list (the given id) under a view. */
    static int rows(View v, int id) {
        ListView l = ((PullToRefreshListView) v.findViewById(id)).getRefreshableView();
        // A list with headers or footers reports them in its adapter's count, so they are
        // subtracted. For example, an adapter count of 4 with one header and one footer gives 2
        // rows.
        return l.getAdapter().getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount();
    }

    @Test
    public void accountManagerOpensOnCustomersToVisitWithoutTheAllotTab() {
        Activity main = AppHarness.login("account01", "123456");
        // The account role lands on MainActivityForCusManager with the distribution tab gone and
        // the visit tab selected.
        assertTrue(main instanceof MainActivityForCusManager);
        View clients = page(main, 0);
        assertEquals(View.GONE, clients.findViewById(R.id.distribution).getVisibility());
        assertTrue(clients.findViewById(R.id.visit).isSelected());
        // 1001 and 1003 are under the service target; 1007 has its two visits
        assertEquals(2, rows(clients, R.id.my_list));
        assertTrue(texts(clients).contains("杭州明达纺织有限公司|未达标"));
        View plan = page(main, 1);
        // the month's plan counts under the days: today's two plans
        int today = java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_MONTH);
        // A calendar cell's text is the day number, a newline, then the plan count. On the 15th
        // with two plans that is "15\n2", which is why today is read from the calendar.
        assertTrue(AppHarness.texts(plan.findViewById(R.id.calendarView)).contains(today + "\n2"));
        // The morning and afternoon layouts each hold exactly one company, so the whole joined
        // text is compared.
        assertEquals("杭州明达纺织有限公司", texts(plan.findViewById(R.id.plan_am_layout)));
        assertEquals("浙江华美服饰有限公司", texts(plan.findViewById(R.id.plan_pm_layout)));
        // Page 2 holds the meetings, checked by a meeting number followed by the next text.
        assertTrue(texts(page(main, 2)).contains("编号：QT20240001|"));
        assertTrue(texts(page(main, 2)).contains("共有2家客户可报名"));
    }

    @Test
    public void directorOpensOnTheOrdersToAllot() {
        Activity main = AppHarness.login("director01", "123456");
        assertTrue(main instanceof MainActivityForCusManager);
        View clients = page(main, 0);
        // Unlike the account manager, the director sees the distribution tab, and it is the one
        // selected on opening.
        assertEquals(View.VISIBLE, clients.findViewById(R.id.distribution).getVisibility());
        assertTrue(clients.findViewById(R.id.distribution).isSelected());
        assertEquals(2, rows(clients, R.id.my_list));
        assertTrue(texts(clients).contains("杭州博远照明电器有限公司|杭州办事处|新签会员|王小明"));
        assertTrue(texts(page(main, 2)).contains("编号：QT20240001|"));
    }

    @Test
    public void memberManagerOpensOnMyMemberCustomers() {
        Activity main = AppHarness.login("member01", "123456");
        // The member manager role gets MainActivityForMemCusManager instead. Its page 1 is a
        // clock-in list counted through pulllist rather than my_list.
        assertTrue(main instanceof MainActivityForMemCusManager);
        View customers = page(main, 0);
        assertEquals(2, rows(customers, R.id.my_list));
        assertTrue(texts(customers).contains("浙江华美服饰有限公司"));
        View clock = page(main, 1);
        assertEquals(2, rows(clock, R.id.pulllist));
        assertTrue(texts(clock).contains("浙江华美服饰有限公司"));
        assertTrue(texts(clock).contains("【打卡2】"));
        assertTrue(texts(page(main, 2)).contains("编号：QT20240001|"));
    }

    /** JPush's notification-opened broadcast with the extras JpushReciver reads; returns the screen it leads to. */
    static Activity openPush(String extras) {
        // Action, category, package and the EXTRA key are those of JPush's notification-opened
        // broadcast; extras is the JSON string the receiver reads.
        Intent push = new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED").addCategory("com.obtania.salesmanage")
                .setPackage("com.obtania.salesmanage").putExtra("cn.jpush.android.EXTRA", extras);
        RuntimeEnvironment.getApplication().sendBroadcast(push);
        Activity trampoline = AppHarness.next();
        // A null first screen means the broadcast opened nothing at all. Otherwise
        // HuaweiReciveActivity must already be finishing, and the screen it forwarded to is
        // returned.
        if (trampoline == null) return null;
        assertTrue(trampoline instanceof HuaweiReciveActivity);
        assertTrue(trampoline.isFinishing());
        return AppHarness.next();
    }

    @Test
    public void openedPushGoesWhereItsMsgidSays() {
        AppHarness.login("account01", "123456");
        // A numeric msgid opens the notice details with that id. The negative ids -8, -9, -10 and
        // -6 each pick a fixed screen below, and -10 also carries salecid as the customer's cid.
        Activity notice = openPush("{\"msgid\":\"6001\"}");
        assertTrue(notice instanceof ActivityNoticesDetails);
        assertEquals("6001", notice.getIntent().getStringExtra("id"));
        assertTrue(openPush("{\"msgid\":\"-8\"}") instanceof QiaTanHuiActivity);
        Activity meetings = openPush("{\"msgid\":\"-9\"}");
        assertTrue(meetings instanceof MainActivityForCusManager);
        // For -9 the main screen opens on page 2 with the meeting switch selected, not on its
        // first page.
        assertEquals(2, ((ViewPager) meetings.findViewById(R.id.viewpager)).getCurrentItem());
        assertTrue(meetings.findViewById(R.id.main_switch_meet_layout).isSelected());
        assertTrue(texts(page(meetings, 2)).contains("编号：QT20240001|"));
        Activity customer = openPush("{\"msgid\":\"-10\",\"salecid\":\"1001\"}");
        assertTrue(customer instanceof Intentioner_dedialsActivity);
        assertEquals("1001", customer.getIntent().getStringExtra("cid"));
        assertTrue(openPush("{\"msgid\":\"-6\"}") instanceof LoginActivity);
        // Both a missing msgid and extras that are not JSON must end without any screen started.
        assertNull("no msgid, nothing opens", openPush("{\"salecid\":\"1001\"}"));
        assertNull("extras not JSON, nothing opens", openPush("1001"));
        // from outside the app, by VIEW links of its own scheme: Huawei's push, a customer, a contact
        Intent push = new Intent(Intent.ACTION_VIEW, Uri.parse("salesmanage://push?msgid=-10&salecid=1003"));
        // The push link resolves to the same trampoline as the broadcast. Launched directly, it
        // forwards to the profile with salecid 1003 as cid.
        assertEquals(HuaweiReciveActivity.class.getName(), linked(push));
        Robolectric.buildActivity(HuaweiReciveActivity.class, push).setup();
        assertEquals("1003", AppHarness.next().getIntent().getStringExtra("cid"));
        Intent customerLink = new Intent(Intent.ACTION_VIEW, Uri.parse("salesmanage://customer?salecid=1003"));
        assertEquals(Intentioner_dedialsActivity.class.getName(), linked(customerLink));
        // A customer link opens the profile itself. After settling, the profile shows the name
        // loaded for salecid 1003.
        Activity linked = Robolectric.buildActivity(Intentioner_dedialsActivity.class, customerLink).setup().get();
        AppHarness.settle();
        assertEquals("浙江华美服饰有限公司", ((TextView) linked.findViewById(R.id.company_name)).getText().toString());
        assertEquals(LinkmaninfoActivity.class.getName(), linked(new Intent(Intent.ACTION_VIEW, Uri.parse("salesmanage://contact?contactid=5004&salecid=1003"))));
    }

    /** The exported activity another app's VIEW link reaches. */
    static String linked(Intent link) {
        // resolveActivity with no flags returns the best manifest match for the link. The activity
        // must also be exported, or another app's link could not start it.
        android.content.pm.ActivityInfo a = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo;
        assertTrue(a.exported);
        return a.name;
    }

    @Test
    public void memberManagersPasswordWithAmpersandAndPlusAndHisPushesToHisMainScreen() {
        // Both & and + carry meaning in a URL-encoded form body, so this login only succeeds if
        // the password reaches the stub server unchanged.
        StubServer.store().user("301").addProperty("password", "12&34+56");
        assertTrue(AppHarness.login("member01", "12&34+56") instanceof MainActivityForMemCusManager);
        Activity meetings = openPush("{\"msgid\":\"-9\"}");
        assertTrue(meetings instanceof MainActivityForMemCusManager);
        assertEquals(2, ((ViewPager) meetings.findViewById(R.id.viewpager)).getCurrentItem());
        assertTrue(meetings.findViewById(R.id.main_switch_meet_layout).isSelected());
        SharePreferencesUtil.getInstance().savaKeyValue(SharePreferencesUtil.EXPIRE_TIME, "200001010000"); // logs in again
        // Even with the session expired, a -9 push still ends on the member manager's main screen
        // at page 2.
        meetings = openPush("{\"msgid\":\"-9\"}");
        assertTrue(meetings instanceof MainActivityForMemCusManager);
        assertEquals(2, ((ViewPager) meetings.findViewById(R.id.viewpager)).getCurrentItem());
        Activity notice = openPush("{\"msgid\":\"6001\"}");
        BaseActivity.sActivityStack.retainAll(List.of(notice)); // the host has closed the screens under it
        // With only the notice left on the stack, its fahui button finishes it and starts the
        // member manager's main screen, read from the started-activities queue.
        notice.findViewById(R.id.fahui).performClick();
        assertTrue(notice.isFinishing());
        assertEquals(MainActivityForMemCusManager.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pushBeforeLoginOpensLoginThenTheCustomer() {
        // Before any login, the -10 push opens the login screen instead of the customer.
        Activity login = openPush("{\"msgid\":\"-10\",\"salecid\":\"1003\"}");
        assertTrue(login instanceof LoginActivity);
        ((TextView) login.findViewById(R.id.username)).setText("account01");
        ((TextView) login.findViewById(R.id.password)).setText("123456");
        login.findViewById(R.id.login).performClick();
        // After logging in, the customer from the push opens with cid 1003. The main screen is
        // started as well, and is found as the next entry in the started-activities queue.
        Activity customer = AppHarness.next();
        assertTrue(customer instanceof Intentioner_dedialsActivity);
        assertEquals("1003", customer.getIntent().getStringExtra("cid"));
        assertEquals(MainActivityForCusManager.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
