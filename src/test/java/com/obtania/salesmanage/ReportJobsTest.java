/*
 * Robolectric tests that drive a sales user's daily-report screens through their views and check
 * both what the screens show and what StubServer's store holds. Each test logs in through
 * AppHarness and walks from the workbench to the report list, then writes, browses, continues or
 * searches reports. The helpers find form rows by their label text, read whichever value view a
 * row shows, tap list items by adapter position and hand a finished screen's result back to the
 * screen that opened it, since the tests play the host's part there.
 */
package com.obtania.salesmanage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;
import com.obtania.salesmanage.server.Store;
import com.obtania.salesmanage.server.StubServer;
import com.obtania.salesmanage.ui.activity.AccountActivity;
import com.obtania.salesmanage.ui.activity.AddContactrecordActivity;
import com.obtania.salesmanage.ui.activity.CaogaoActivity;
import com.obtania.salesmanage.ui.activity.NewRibaoActivity;
import com.obtania.salesmanage.ui.activity.SaleReportActivity;
import com.obtania.salesmanage.ui.activity.SerachdailyActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Daily reports of a sales user: write, browse, continue a draft, search. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h3000dp", shadows = HostGeocoder.class)
public class ReportJobsTest {
    /**
     * Both are fixed once when the class loads; TODAY and YESTERDAY are what choices 0 and 1 of
     * the date dialog are expected to put into 报告日期.
     */
    private static final String TODAY = Store.day(0), YESTERDAY = Store.day(-1);

    @Before
    public void setUp() {
        AppHarness.start();
    }

    /**
     * Every test but the first opens the list this way; the first needs the main activity for its
     * own steps before the list, so it calls the overload directly.
     */
    private static SaleReportActivity reports() {
        return reports(AppHarness.login("sales01", "123456"));
    }

    /** Workbench name → account page → 销售日报. */
    private static SaleReportActivity reports(Activity main) {
        main.findViewById(R.id.name_user).performClick();
        // AppHarness.next yields the activity just started; the instanceof check stops a wrong
        // navigation here with a plain assertion instead of a ClassCastException further on.
        Activity account = AppHarness.next();
        assertTrue(account instanceof AccountActivity);
        account.findViewById(R.id.sale_report_rl).performClick();
        return (SaleReportActivity) AppHarness.next();
    }

    private static ExpandableListView form(Activity a) {
        return a.findViewById(R.id.expandlist);
    }

    /** The row of the report form named name. */
    private static View row(Activity a, String name) {
        // getChildCount and getChildAt cover only the rows currently laid out, so a row scrolled
        // off screen is not found; the tall h3000dp screen on the class lets more rows fit.
        ExpandableListView l = form(a);
        for (int i = 0; i < l.getChildCount(); i++) {
            TextView t = l.getChildAt(i).findViewById(R.id.name);
            // contentEquals compares by characters, so styled text still matches; views without a
            // name field, such as the summary area, are skipped by the null check.
            if (t != null && name.contentEquals(t.getText())) return l.getChildAt(i);
        }
        // Failing with the label in the message shows which row the form lacked.
        throw new AssertionError("no row " + name);
    }

    /** What a form row shows as its value. */
    private static String value(Activity a, String name) {
        View r = row(a, name);
        // A row shows its value in one of three views; they are tried in this order and the first
        // visible one wins, and null is returned when none is visible, which then fails the
        // caller's assertEquals.
        for (int id : new int[]{R.id.value, R.id.value2, R.id.edit}) {
            TextView v = r.findViewById(id);
            if (v.getVisibility() == View.VISIBLE) return v.getText().toString();
        }
        return null;
    }

    private static void click(ListView l, int position) {
        // performItemClick wants the child at its on-screen index, so the adapter position is
        // shifted by the first visible position: position 3 with row 1 at the top uses child 2.
        l.performItemClick(l.getChildAt(position - l.getFirstVisiblePosition()), position, l.getAdapter().getItemId(position));
        // Lets the work the click posted run before the caller checks the result.
        AppHarness.settle();
    }

    /** Taps 报告日期 and picks choice i of the dialog (0 today, 1 yesterday). */
    private static void pickDate(Activity a, int i) {
        // getPositionForView turns the 报告日期 row view into the flat position that click needs.
        click(form(a), form(a).getPositionForView(row(a, "报告日期")));
        // The latest dialog must be the date choice that tap opened, and it must be showing before
        // its list is tapped.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        click(d.findViewById(R.id.list), i);
    }

    /**
     * The call count goes into the row's own edit field, while the summary field is looked up
     * anywhere in the form because it has no labelled row.
     */
    private static void type(Activity a, String calls, String summary) {
        ((EditText) row(a, "请输入系统外客户电话量").findViewById(R.id.edit)).setText(calls);
        ((EditText) form(a).findViewById(R.id.editext)).setText(summary);
    }

    private static JsonObject stored(String uid, String date) {
        // Returns the first stored report of that user with that report_date, or null when there
        // is none.
        for (JsonObject r : StubServer.store().where("reports", "uid", uid)) if (date.equals(Store.s(r, "report_date"))) return r;
        return null;
    }

    /** The host's part: the finished screen's result goes back to the screen that opened it. */
    private static void back(Activity from, Activity to) {
        // The screen must have finished itself, for example after saving, before its result is
        // relayed.
        assertTrue(from.isFinishing());
        // Passes the finishing screen's own intent and result code with no data intent, which is
        // what makes the opener reload its list.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), null);
        AppHarness.settle();
    }

    private static List<String> rows(ViewGroup list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.reporter);
            if (t != null) out.add(t.getText() + "|" + ((TextView) list.getChildAt(i).findViewById(R.id.riqi)).getText());
        }
        return out;
    }

    private static ListView list(Activity a) {
        // The pull-to-refresh widget wraps the real ListView, whose children and adapter the
        // helpers work on.
        return ((com.handmark.pulltorefresh.library.PullToRefreshListView) a.findViewById(R.id.pulllist)).getRefreshableView();
    }

    @Test
    public void newReportIsFilledFromTheDaysRecordsAndSavedAsDraft() {
        VisitJobsTest.deviceAt(30.2012, 120.2049, "杭州市滨江区滨安路1180号");
        Activity main = AppHarness.login("sales01", "123456");
        // Clocks in at customer plan 9002 so the day's records include a punch with the position
        // set above.
        VisitJobsTest.row(VisitJobsTest.plans((FragmentActivity) main), "9002").findViewById(R.id.clock_in).performClick();
        AppHarness.next().findViewById(R.id.daka).performClick();
        AppHarness.settle();
        // Keeps characters 11 to 15 of the stored call_time, the part the form is expected to show
        // after "打卡时间：".
        String punched = Store.s(StubServer.store().row("punches", "cid", "1004"), "call_time").substring(11, 16);
        // Logs an unanswered call for contact 5002, which should count toward the 电话未接通 figure
        // checked below.
        ContactJobsTest.contactCard("5002", "1001").findViewById(R.id.reshouji).performClick();
        AddContactrecordActivity call = ContactJobsTest.open(AddContactrecordActivity.class, ContactJobsTest.startedFor(AddContactrecordActivity.class));
        ContactJobsTest.pick(call, 1, 0); // 无效沟通-无人接听
        call.findViewById(R.id.bt).performClick();
        AppHarness.settle();
        SaleReportActivity list = reports(main);
        // One draft exists before this test adds another.
        assertEquals("注：您有1条草稿尚未提交", ((TextView) list.findViewById(R.id.notify)).getText().toString());
        list.findViewById(R.id.jiahao).performClick();
        NewRibaoActivity a = (NewRibaoActivity) AppHarness.next();
        pickDate(a, 0);
        assertEquals(TODAY, value(a, "报告日期"));
        assertEquals("杭州分公司 销售一部", value(a, "部门"));
        assertEquals("12800.00", value(a, "新单金额"));
        assertEquals("1500.00", value(a, "新单增值服务金额"));
        assertEquals("6000.00", value(a, "续费金额"));
        // These counts and amounts are not typed; they come from the day's records once a date is
        // picked.
        assertEquals("4", value(a, "系统内客户电话量"));
        assertEquals("2", value(a, "电话已通-继续跟进电话量"));
        assertEquals("2", value(a, "电话未接通电话量"));
        List<String> shown = AppHarness.texts(a);
        assertTrue(shown.toString(), shown.containsAll(List.of("杭州恒信机械制造有限公司", "陪访销售：赵丽", "拜访类型：跟进拜访",
                "上门销售：赵丽", "宁波海天塑料制品有限公司", "杭州联创电子科技有限公司", "我的定位：杭州市滨江区滨安路1180号", "打卡时间：" + punched)));
        type(a, "4", "演示方案，约下周签约");
        a.findViewById(R.id.caogao).performClick();
        AppHarness.settle();
        JsonObject r = stored("101", TODAY);
        // Saving as a draft stores report_status "1"; submitting stores "2", as the next tests
        // check.
        assertEquals("1", Store.s(r, "report_status"));
        assertEquals("4", Store.s(r, "call_out_system"));
        assertEquals("演示方案，约下周签约", Store.s(r, "summary"));
        back(a, list);
        // The list only shows the second draft after the result has been relayed to it.
        assertEquals("注：您有2条草稿尚未提交", ((TextView) list.findViewById(R.id.notify)).getText().toString());
    }

    @Test
    public void pickingAnotherDayRefillsTheFormKeepsTheTypingAndASubmittedDayStays() {
        SaleReportActivity list = reports();
        list.findViewById(R.id.jiahao).performClick();
        NewRibaoActivity a = (NewRibaoActivity) AppHarness.next();
        a.findViewById(R.id.tijiao).performClick();
        // Submitting with no date picked is refused before any request is sent.
        assertEquals("请选择报告日期", ShadowToast.getTextOfLatestToast());
        pickDate(a, 0);
        type(a, "7", "全天电话回访");
        // Switching the date refills the derived figures for the new day but must keep the call
        // count and summary already typed.
        pickDate(a, 1);
        assertEquals(YESTERDAY, value(a, "报告日期"));
        assertEquals("9800.00", value(a, "新单金额"));
        assertEquals("1", value(a, "电话已通-不必跟进电话量"));
        assertEquals("0", value(a, "电话已通-继续跟进电话量"));
        assertTrue(AppHarness.texts(a).contains("浙江华美服饰有限公司"));
        assertEquals("7", value(a, "请输入系统外客户电话量"));
        assertEquals("全天电话回访", ((EditText) form(a).findViewById(R.id.editext)).getText().toString());
        a.findViewById(R.id.tijiao).performClick();
        AppHarness.settle();
        // Yesterday's report was already submitted, so the server refuses the change and the
        // stored figure stays 3 rather than the typed 7.
        assertEquals("该日期的日报已提交，不能修改", ShadowToast.getTextOfLatestToast());
        assertEquals("3", Store.s(stored("101", YESTERDAY), "call_out_system"));
        // Going back to today and submitting the same typed values succeeds.
        pickDate(a, 0);
        a.findViewById(R.id.tijiao).performClick();
        AppHarness.settle();
        assertEquals("2", Store.s(stored("101", TODAY), "report_status"));
        back(a, list);
        // The new report is expected at the top of the list.
        assertEquals("报告人：\u3000王小明|报告日期：" + TODAY, rows(list(list)).get(0));
    }

    @Test
    public void submittingAFormThatCouldNotLoadLeavesItOpen() {
        SaleReportActivity list = reports();
        StubServer.useAsProxy(1); // the network is gone
        list.findViewById(R.id.jiahao).performClick();
        NewRibaoActivity a = (NewRibaoActivity) AppHarness.next();
        assertEquals("网络错误", ShadowToast.getTextOfLatestToast());
        // Neither button may close a form whose data never loaded.
        a.findViewById(R.id.tijiao).performClick();
        a.findViewById(R.id.caogao).performClick();
        assertFalse(a.isFinishing());
    }

    @Test
    public void browseTheTeamByPlaceAndWeekThenOnlyMineAndOpenOneReadOnly() {
        SaleReportActivity list = reports();
        // Five team reports are listed before any filter is set.
        assertEquals(5, rows(list(list)).size());
        list.findViewById(R.id.shaixuan).performClick();
        View filter = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ListView choices = filter.findViewById(R.id.listview);
        // Checks the label at position 3 first, so the click below picks 宁波分公司 and not some other
        // place.
        assertEquals("宁波分公司", ((TextView) choices.getAdapter().getView(3, null, choices).findViewById(R.id.text)).getText().toString());
        click(choices, 3);
        // After 时间 is tapped, the same popup list holds the time choices, so position 2 is chosen
        // from that list.
        filter.findViewById(R.id.shijian).performClick();
        click(choices, 2);
        filter.findViewById(R.id.query).performClick();
        AppHarness.settle();
        assertEquals(List.of("报告人：\u3000赵丽|报告日期：" + YESTERDAY, "报告人：\u3000赵丽|报告日期：" + Store.day(-3)), rows(list(list)));
        list.findViewById(R.id.shaixuan).performClick();
        // Reset clears both the place and the time, bringing back all five rows.
        filter.findViewById(R.id.reset).performClick();
        AppHarness.settle();
        assertEquals(5, rows(list(list)).size());
        list.findViewById(R.id.qunabu).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.onlyyou).performClick();
        AppHarness.settle();
        assertEquals("只看自己", ((TextView) list.findViewById(R.id.text1)).getText().toString());
        assertEquals(List.of("报告人：\u3000王小明|报告日期：" + YESTERDAY, "报告人：\u3000王小明|报告日期：" + Store.day(-6)), rows(list(list)));
        // Opens the report dated Store.day(-6), as the asserts below confirm.
        click(list(list), 2);
        NewRibaoActivity a = (NewRibaoActivity) AppHarness.next();
        assertEquals("销售日报详情", ((TextView) a.findViewById(R.id.title)).getText().toString());
        // A report opened from the list is read-only: the submit bar is gone and the summary
        // cannot be edited.
        assertEquals(View.GONE, a.findViewById(R.id.submit).getVisibility());
        assertEquals(Store.day(-6), value(a, "报告日期"));
        assertEquals("5", value(a, "系统外客户电话量"));
        EditText summary = form(a).findViewById(R.id.editext);
        assertEquals("电话跟进五家客户", summary.getText().toString());
        assertFalse(summary.isEnabled());
    }

    @Test
    public void continueTheDraftFromTheDraftBoxAndSubmitIt() {
        SaleReportActivity list = reports();
        list.findViewById(R.id.qunabu).performClick();
        // The draft box is reached from the same popup that holds 只看自己.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.caogaoxiang).performClick();
        CaogaoActivity drafts = (CaogaoActivity) AppHarness.next();
        List<String> shown = AppHarness.texts(drafts);
        assertTrue(shown.toString(), shown.contains("草稿") && shown.contains("报告日期：" + Store.day(-2)));
        click(list(drafts), 1);
        NewRibaoActivity a = (NewRibaoActivity) AppHarness.next();
        // A draft opens under the draft title with its saved date, count and summary.
        assertEquals("销售日报(草稿)", ((TextView) a.findViewById(R.id.title)).getText().toString());
        assertEquals(Store.day(-2), value(a, "报告日期"));
        assertEquals("2", value(a, "请输入系统外客户电话量"));
        EditText summary = form(a).findViewById(R.id.editext);
        assertEquals("整理客户资料", summary.getText().toString());
        summary.setText("整理客户资料，补全联系人");
        a.findViewById(R.id.tijiao).performClick();
        AppHarness.settle();
        JsonObject r = stored("101", Store.day(-2));
        assertEquals("2", Store.s(r, "report_status"));
        assertEquals("整理客户资料，补全联系人", Store.s(r, "summary"));
        back(a, drafts);
        // After its only draft is submitted, the draft box reloads, finds nothing and says so.
        assertEquals("未查找到销售日报", ShadowToast.getTextOfLatestToast());
        // The adapter count includes the header and footer views, so they are subtracted to count
        // report rows alone.
        assertEquals(0, list(drafts).getAdapter().getCount() - list(drafts).getHeaderViewsCount() - list(drafts).getFooterViewsCount());
    }

    @Test
    public void searchReportsByReporterAndOpenOne() {
        SaleReportActivity list = reports();
        list.findViewById(R.id.sou).performClick();
        SerachdailyActivity search = (SerachdailyActivity) AppHarness.next();
        EditText key = search.findViewById(R.id.edit);
        // A name with no reports gives a toast rather than an empty list.
        AppHarness.search(key, "无此人");
        assertEquals("未查找到销售日报", ShadowToast.getTextOfLatestToast());
        AppHarness.search(key, "赵丽");
        // The search is not limited to a week: a report from 40 days back is listed too.
        assertEquals(List.of("报告人：\u3000赵丽|报告日期：" + YESTERDAY, "报告人：\u3000赵丽|报告日期：" + Store.day(-3),
                "报告人：\u3000赵丽|报告日期：" + Store.day(-40)), rows(list(search)));
        // Opens the second match; the fields below show another user's report with her department
        // and amounts.
        click(list(search), 1);
        NewRibaoActivity a = (NewRibaoActivity) AppHarness.next();
        assertEquals("赵丽", value(a, "报告人"));
        assertEquals("宁波分公司 宁波销售部", value(a, "部门"));
        assertEquals("5200.00", value(a, "续费金额"));
        assertEquals("宁波海天报价已发", ((EditText) form(a).findViewById(R.id.editext)).getText().toString());
    }
}
