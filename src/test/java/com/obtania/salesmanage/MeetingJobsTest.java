/*
 * Robolectric tests that drive the negotiation-meeting screens end to end while logged in as
 * sales, director, account-manager and member users. Static helpers reach a screen (salesMeetings,
 * tab, open), read it (numbers, row, has), act on it (filter, pull, pickContact) and pass activity
 * results back by hand (answer). The shared state is the StubServer store: tests act through the
 * UI and then read the meeting's sign-up rows with entry to check what the app sent. After every
 * click that posts work to the main looper, the tests call settle or idle before they read views
 * or toasts.
 */
package com.obtania.salesmanage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.salesmanage.model.TalkMeet;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obtania.salesmanage.server.Store;
import com.obtania.salesmanage.server.StubServer;
import com.obtania.salesmanage.ui.activity.ApplyTalkMeetActivity;
import com.obtania.salesmanage.ui.activity.ApplyTalkMeetDetailActivity;
import com.obtania.salesmanage.ui.activity.ApplyTalkMeetManagerActivity;
import com.obtania.salesmanage.ui.activity.GiveUpMeetingActivity;
import com.obtania.salesmanage.ui.activity.OpenMaiJIaActivity;
import com.obtania.salesmanage.ui.activity.QiaTanHuiActivity;
import com.obtania.salesmanage.ui.activity.SearchMeetingActivity;
import com.obtania.salesmanage.ui.dialog.EnrollDialog;
import com.obtania.salesmanage.ui.fragment.MeetingFragment;
import com.obtania.salesmanage.ui.fragment.memcusmanager.NegMeetingFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Negotiation meetings: lists, filters, paging, search, sign-up, buyer opening, details, give up. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class MeetingJobsTest {
    /**
     * JUnit runs this before every test, so each test begins from the harness state that
     * AppHarness.start sets up and then does its own login.
     */
    @Before
    public void setUp() {
        AppHarness.start();
    }

    /** Sales: the main screen's "more" menu, third entry (视频采购会). */
    static Activity salesMeetings() {
        Activity main = AppHarness.login("sales01", "123456");
        main.findViewById(R.id.more_tab).performClick();
        // The tab click shows a dialog through the main looper, so the looper is idled before
        // getLatestDialog reads it.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView menu = ShadowDialog.getLatestDialog().findViewById(R.id.menu_item_list);
        // Adapter positions start at zero, so position 2 is the third menu entry. The click goes
        // to the R.id.item child of the row rather than to the whole itemView.
        menu.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.item).performClick();
        return AppHarness.next();
    }

    static View root(Activity a) {
        // The decor view is used so that activity screens and fragment views both pass through the
        // same View-based helpers, and findViewById can reach any view in the window.
        return a.getWindow().getDecorView();
    }

    static ListView list(View a) {
        // The pull-to-refresh widget wraps the real ListView. getRefreshableView returns that
        // inner list, whose adapter holds the rows.
        return ((PullToRefreshListView) a.findViewById(R.id.pulllist)).getRefreshableView();
    }

    /** A main screen's tab, opened from its tab bar: the view of the fragment of type c. */
    static View tab(Activity main, int tabButton, Class<?> c) {
        main.findViewById(tabButton).performClick();
        AppHarness.settle();
        // Returns the view of the first attached fragment that is an instance of c. Several
        // fragments can live under the same manager, so the fragment is matched by type.
        for (Fragment f : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) if (c.isInstance(f)) return f.getView();
        throw new AssertionError("no tab " + c);
    }

    /** The meeting numbers the list shows. */
    static List<String> numbers(View a) {
        List<String> out = new ArrayList<>();
        ListView lv = list(a);
        // The adapter can also report items that are not meetings. Only TalkMeet.Talk items are
        // collected, so those entries never appear in the result.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            Object o = lv.getAdapter().getItem(i);
            if (o instanceof TalkMeet.Talk) out.add(((TalkMeet.Talk) o).getNumber());
        }
        return out;
    }

    /** Opens a filter header and picks the entry named name from the drop-down. */
    static void filter(View a, int header, int listId, String name) {
        a.findViewById(header).performClick();
        // The header click shows the drop-down as a PopupWindow, and the shadow application keeps
        // the most recent one.
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        // For the manager list, manager_layout inside the popup is clicked first, and only then is
        // manager_lv searched.
        if (listId == R.id.manager_lv) pop.getContentView().findViewById(R.id.manager_layout).performClick();
        ListView lv = pop.getContentView().findViewById(listId);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Every drop-down entry is treated as a TalkMeet.Status and matched on its exact name,
            // not on a substring.
            if (((TalkMeet.Status) lv.getAdapter().getItem(i)).getName().equals(name)) {
                // The row view is built fresh from the adapter, and both the position and the id
                // are set to i. The settle that follows lets the filtered reload finish before the
                // method returns.
                lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
                AppHarness.settle();
                return;
            }
        }
        throw new AssertionError("no filter entry " + name);
    }

    /** A finger drag on the pull list: down from the top (reload) or, scrolled to the end, up (next page). */
    static void pull(View a, boolean up) {
        pull((PullToRefreshListView) a.findViewById(R.id.pulllist), up);
    }

    static void pull(PullToRefreshListView p, boolean up) {
        // For a pull up, the list is first scrolled down by as much as 20 × 300 = 6000 px so that
        // the drag begins at the end of the list. The 100 ms idle lets that scroll settle.
        for (int i = 0; up && i < 20; i++) p.getRefreshableView().scrollListBy(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        long t = SystemClock.uptimeMillis();
        // A pull up moves the finger from y=300 to y=20, which drags the list up to load the next
        // page. A pull down moves it from 20 to 300, which reloads from the top.
        float from = up ? 300 : 20, to = up ? 20 : 300;
        p.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, from, 0));
        // There are ten moves, 10 ms apart. For a pull up, step 1 is at 300 + (20 − 300)·1/10 =
        // 272 and step 10 lands on 20. The arithmetic is done in floats, so the steps are even.
        for (int i = 1; i <= 10; i++) p.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, from + (to - from) * i / 10, 0));
        // The finger lifts at 120 ms, after the last move at 100 ms. The one-second idle that
        // follows gives the refresh animation and any delayed callbacks time to run.
        p.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 100, to, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AppHarness.settle();
    }


    static boolean has(View v, String text) {
        // A view that is not VISIBLE stops the search, together with everything under it, so text
        // that is hidden by visibility never counts as shown.
        if (v.getVisibility() != View.VISIBLE) return false;
        // This is a substring match, so a label such as "已报名(name)" is found by either of its
        // parts.
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (has(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /** The shown row of the screen's list that holds text, scrolled to as a person would. */
    static View row(View a, String text) {
        ListView lv = list(a);
        // The list first jumps to the top. It then moves down 80 px at a time, up to 40 steps
        // (3200 px in all). Each step idles 50 ms so the ListView can lay out the new children.
        lv.scrollListBy(-10000);
        for (int n = 0; n < 40; n++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Only the currently attached children are checked, so a row counts only once it is
            // actually on screen, as it would be for a person.
            for (int i = 0; i < lv.getChildCount(); i++) if (has(lv.getChildAt(i), text)) return lv.getChildAt(i);
            lv.scrollListBy(80);
        }
        // The failure message includes the list height, the child count and the parent height, to
        // show why no row was reached.
        throw new AssertionError("no row with " + text + " h=" + lv.getHeight() + " n=" + lv.getChildCount() + " vp=" + ((View) a.getParent()).getHeight());
    }

    /** Clicks view in the row holding text and returns the screen the app opened. */
    static Activity open(View a, String text, int view) {
        row(a, text).findViewById(view).performClick();
        AppHarness.settle();
        return AppHarness.next();
    }

    /** Hands the finished screen's result back to the screen that started it (the host's part). */
    static void answer(Activity caller, Activity done) {
        // The finished screen must already be finishing. Its result code and result intent are
        // then delivered to the caller, keyed by the intent that started it, just as the host
        // would do.
        assertTrue(done.isFinishing());
        shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        AppHarness.settle();
    }

    /** In the contact picker the app opened, taps the contact named name and hands the choice back. */
    static void pickContact(Activity caller, String name) {
        // The contact picker is the activity most recently started by the sign-up click.
        Activity picker = AppHarness.next();
        ListView lv = picker.findViewById(R.id.list);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Contacts are matched by the item's toString. The click passes a null view, which is
            // enough for the picker's item listener.
            if (lv.getAdapter().getItem(i).toString().contains(name)) {
                lv.performItemClick(null, i, i);
                answer(caller, picker);
                return;
            }
        }
        throw new AssertionError("no contact " + name);
    }

    /** The sign-up row of a meeting in the server's data. */
    static JsonObject entry(String meetingId, String cid) {
        // Scans the store's "meetings" table for the meeting id, then scans its "customers" array
        // for cid. It returns null if either one is missing.
        for (JsonElement m : StubServer.store().table("meetings")) {
            if (!Store.s(m.getAsJsonObject(), "id").equals(meetingId)) continue;
            for (JsonElement e : m.getAsJsonObject().getAsJsonArray("customers")) if (Store.s(e.getAsJsonObject(), "cid").equals(cid)) return e.getAsJsonObject();
        }
        return null;
    }

    @Test
    public void salesBrowseMeetingsWithFiltersPagingAndSearch() {
        Activity meetings = salesMeetings();
        assertTrue(meetings instanceof QiaTanHuiActivity);
        // The label reports 7 meetings while the first page lists 5, so the remaining two arrive
        // only with paging.
        assertEquals("共7场洽谈会", ((TextView) meetings.findViewById(R.id.tail_content_tv)).getText().toString());
        assertEquals(List.of("QT20240007", "QT20240001", "QT20240003", "QT20240005", "QT20240004"), numbers(root(meetings)));
        // Filters combine. The time filter narrows the list that the status filter already
        // reduced.
        filter(root(meetings), R.id.huiyi_statu_layout, R.id.status_lv, "报名中");
        assertEquals(List.of("QT20240007", "QT20240001", "QT20240003", "QT20240005"), numbers(root(meetings)));
        filter(root(meetings), R.id.huiyi_time_layout, R.id.status_lv, "未来7天");
        assertEquals(List.of("QT20240001", "QT20240005"), numbers(root(meetings)));
        // With only two filtered rows, pulling up asks for a page that does not exist. The app
        // shows a toast and leaves the list as it was.
        pull(root(meetings), true);
        assertEquals("没有更多数据", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("QT20240001", "QT20240005"), numbers(root(meetings)));
        // After the pull-down reload the list holds five rows again, the cancelled meeting among
        // them.
        pull(root(meetings), false);
        assertEquals(5, numbers(root(meetings)).size());
        View cancelled = row(root(meetings), "QT20240004");
        // A cancelled meeting shows its label and hides the sign-up button.
        assertTrue(has(cancelled, "已取消") && !cancelled.findViewById(R.id.sign_meet_layout).isShown());
        pull(root(meetings), true);
        // The next page is appended after the first five rows, at positions 5 and 6.
        assertEquals(List.of("QT20240002", "QT20240006"), numbers(root(meetings)).subList(5, 7));

        meetings.findViewById(R.id.right_icon).performClick();
        Activity search = AppHarness.next();
        assertTrue(search instanceof SearchMeetingActivity);
        EditText edit = search.findViewById(R.id.edit);
        // A partial number is enough to find a meeting.
        AppHarness.search(edit, "0006");
        assertEquals(List.of("QT20240006"), numbers(root(search)));
        // A number with no match leaves the list empty and shows a toast.
        AppHarness.search(edit, "9999");
        assertEquals("没有搜索到洽谈会数据", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(), numbers(root(search)));
    }

    @Test
    public void salesSignUpACustomerWithAContact() {
        Activity apply = open(root(salesMeetings()), "QT20240001", R.id.sign_meet_layout);
        assertTrue(apply instanceof ApplyTalkMeetActivity);
        row(root(apply), "杭州恒信机械制造有限公司").findViewById(R.id.baoming_tv).performClick();
        AppHarness.settle();
        pickContact(apply, "刘洋");
        // For this sales screen, success is shown in a dialog. Compare the toast on the account
        // manager's screen in a later test.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && has(d.getWindow().getDecorView(), "报名成功")));
        // The store now holds the id of the chosen contact on this customer's sign-up row.
        assertEquals("5003", Store.s(entry("4001", "1002"), "cpid"));
        assertTrue(has(row(root(apply), "杭州恒信机械制造有限公司"), "已报名(刘洋)"));
    }

    @Test
    public void aCustomerWhoAttendedBeforeIsSignedUpOnlyAfterConfirming() {
        Activity apply = open(root(salesMeetings()), "QT20240001", R.id.sign_meet_layout);
        // The first round cancels and the second confirms. In both rounds the status is still "0"
        // when the dialog shows, which proves that cancelling wrote nothing.
        for (int positive : new int[]{R.id.negative, R.id.positive}) {
            row(root(apply), "杭州瑞丰包装材料有限公司").findViewById(R.id.baoming_tv).performClick();
            AppHarness.settle();
            pickContact(apply, "孙浩");
            Dialog confirm = ShadowDialog.getLatestDialog();
            assertTrue(confirm instanceof EnrollDialog);
            // The dialog reports that the customer has attended one meeting before and asks
            // whether to go on.
            assertEquals("该客户已参加过1场洽谈会，确定继续报名吗？", ((TextView) confirm.findViewById(R.id.message)).getText().toString());
            assertEquals("0", Store.s(entry("4001", "1007"), "status"));
            confirm.findViewById(positive).performClick();
            AppHarness.settle();
        }
        assertEquals("1", Store.s(entry("4001", "1007"), "status"));
        assertEquals("5007", Store.s(entry("4001", "1007"), "cpid"));
    }

    @Test
    public void askToOpenABuyerForAnAttendedCustomer() {
        Activity apply = open(root(salesMeetings()), "QT20240005", R.id.sign_meet_layout);
        Activity form = open(root(apply), "杭州联创电子科技有限公司", R.id.open_tv);
        assertTrue(form instanceof OpenMaiJIaActivity);
        EditText phone = form.findViewById(R.id.phone_et);
        // Each pair is a phone value and the toast it should produce. A single space counts as
        // empty, five digits are rejected, and eleven digits are accepted.
        String[][] tries = {{" ", "请输入手机号"}, {"12345", "手机号格式不正确"}, {"13912345678", "申请成功"}};
        for (String[] t : tries) {
            phone.setText(t[0]);
            form.findViewById(R.id.right_title_layout).performClick();
            AppHarness.settle();
            assertEquals(t[1], ShadowToast.getTextOfLatestToast());
        }
        // The accepted phone number is stored in the sign-up row's "open" field.
        assertEquals("13912345678", Store.s(entry("4005", "1004"), "open"));
        answer(apply, form);
        // The form finishes with result code 9001, and once the caller receives it, that
        // customer's open button is shown in grey.
        assertEquals(9001, shadowOf(form).getResultCode());
        View open = row(root(apply), "杭州联创电子科技有限公司").findViewById(R.id.open_tv);
        assertEquals(Color.parseColor("#666666"), ((TextView) open).getCurrentTextColor());
    }

    @Test
    public void signUpDetailsAndTheMeetingFile() throws Exception {
        Activity meetings = salesMeetings();
        // The customer line inside the meeting row, marked as attended, opens the sign-up details
        // screen.
        Activity details = open(root(meetings), "杭州联创电子科技有限公司(已参会)", R.id.layout);
        assertTrue(details instanceof ApplyTalkMeetDetailActivity);
        assertEquals("上午场已参会，采购商关注LED驱动电源认证", ((TextView) details.findViewById(R.id.canhui_details)).getText().toString());
        assertEquals("提供CE认证资料", ((TextView) details.findViewById(R.id.maijia_details)).getText().toString());

        TextView file = row(root(meetings), "QT20240001").findViewById(R.id.file_tv);
        assertEquals("需求下载", file.getText().toString());
        row(root(meetings), "QT20240001").findViewById(R.id.down_layout).performClick();
        // The download finishes asynchronously. The loop polls for up to 200 × 50 ms = 10 s of
        // real time, idling the main looper on each round so that the posted toast can appear.
        for (int i = 0; i < 200 && !"下载完成".equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("下载完成", ShadowToast.getTextOfLatestToast());
        // The file is saved under external storage and named by the meeting number. Its bytes must
        // begin with a PDF header and contain the meeting's number and title.
        String pdf = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "QT20240001.pdf").toPath()), StandardCharsets.UTF_8);
        assertTrue(pdf.startsWith("%PDF") && pdf.contains("QT20240001 纺织面料"));
        // Once the file is on disk, the row's label changes from the download wording to the open
        // wording.
        assertEquals("打开需求", ((TextView) row(root(meetings), "QT20240001").findViewById(R.id.file_tv)).getText().toString());
    }

    @Test
    public void aMeetingFileGoneFromTheServerIsNotTakenAsDownloaded() throws Exception {
        View meetings = tab(AppHarness.login("member01", "123456"), R.id.main_switch_meet_layout, NegMeetingFragment.class);
        // Removing the file from the stub server makes the download fail.
        StubServer.store().files.remove("/upload/talks/QT20240001.pdf");
        row(meetings, "QT20240001").findViewById(R.id.down_layout).performClick();
        // String.valueOf turns a missing toast into the text "null", so the check stays false
        // until one of the two outcomes appears.
        CustomerJobsTest.until(() -> List.of("下载完成", "下载失败").contains(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
        // After a failure the label keeps its download wording, so the file is not treated as
        // present.
        assertEquals("需求下载", ((TextView) row(meetings, "QT20240001").findViewById(R.id.file_tv)).getText().toString());
    }

    @Test
    public void directorBrowsesMeetingsByStatusManagerAndNumber() {
        Activity main = AppHarness.login("director01", "123456");
        View meetings = tab(main, R.id.main_switch_meet_layout, MeetingFragment.class);
        assertEquals(List.of("QT20240007", "QT20240001", "QT20240003", "QT20240005", "QT20240004"), numbers(meetings));
        // The director's row also shows how many customers can still sign up.
        assertTrue(has(row(meetings, "QT20240001"), "共有2家客户可报名"));
        // The manager choice lives in the status drop-down, behind its manager list. Picking it
        // replaces the first-page list with that manager's meetings.
        filter(meetings, R.id.huiyi_statu_layout, R.id.manager_lv, "李建国");
        assertEquals(List.of("QT20240001", "QT20240002", "QT20240006"), numbers(meetings));
        filter(meetings, R.id.huiyi_statu_layout, R.id.status_lv, "已开");
        assertEquals(List.of("QT20240002", "QT20240006"), numbers(meetings));
        // Adding the time filter keeps both held meetings, so they fall inside that window.
        filter(meetings, R.id.huiyi_time_layout, R.id.status_lv, "过去30天");
        assertEquals(List.of("QT20240002", "QT20240006"), numbers(meetings));

        meetings.findViewById(R.id.right_icon).performClick();
        Activity search = AppHarness.next();
        EditText edit = search.findViewById(R.id.edit);
        AppHarness.search(edit, "QT20240003");
        assertEquals(List.of("QT20240003"), numbers(root(search)));
    }

    @Test
    public void accountManagerSignsUpOneCustomerAndGivesUpAnother() {
        Activity main = AppHarness.login("account01", "123456");
        // The account manager's sign-up screen is a different activity from the one the sales user
        // sees.
        Activity apply = open(tab(main, R.id.main_switch_meet_layout, MeetingFragment.class), "QT20240001", R.id.sign_meet_layout);
        assertTrue(apply instanceof ApplyTalkMeetManagerActivity);
        row(root(apply), "浙江华美服饰有限公司").findViewById(R.id.baoming_tv).performClick();
        AppHarness.settle();
        pickContact(apply, "张婷");
        assertEquals("报名成功", ShadowToast.getTextOfLatestToast());
        assertEquals("5004", Store.s(entry("4001", "1003"), "cpid"));
        assertTrue(has(row(root(apply), "浙江华美服饰有限公司"), "已报名(张婷)"));

        Activity giveUp = open(root(apply), "杭州瑞丰包装材料有限公司", R.id.give_up_tv);
        assertTrue(giveUp instanceof GiveUpMeetingActivity);
        assertEquals("杭州瑞丰包装材料有限公司", ((TextView) giveUp.findViewById(R.id.company_tv)).getText().toString());
        // The checks run in order: first a reason must be picked, then a remark is required for
        // the "other" reason. Both checks show their toast without a settle, so they run before
        // any request is made.
        giveUp.findViewById(R.id.right_title_layout).performClick();
        assertEquals("请选择放弃原因", ShadowToast.getTextOfLatestToast());
        giveUp.findViewById(R.id.qiveup_layout).performClick();
        ListView reasons = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.status_lv);
        // Position 3 is the fourth reason, the one that asks for a remark.
        reasons.performItemClick(null, 3, 3);
        assertEquals("其他（请备注）", ((TextView) giveUp.findViewById(R.id.qiveup_tv)).getText().toString());
        giveUp.findViewById(R.id.right_title_layout).performClick();
        assertEquals("请填写备注", ShadowToast.getTextOfLatestToast());
        ((EditText) giveUp.findViewById(R.id.beizhu_et)).setText("客户本周出差 & 改期");
        giveUp.findViewById(R.id.right_title_layout).performClick();
        AppHarness.settle();
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        // The remark, ampersand included, arrives in the store unchanged.
        assertEquals("客户本周出差 & 改期", Store.s(entry("4001", "1007"), "quit_content"));
        answer(apply, giveUp);
        // The given-up label appears only after the give-up screen's result is handed back to the
        // sign-up screen.
        assertTrue(has(row(root(apply), "杭州瑞丰包装材料有限公司"), "已放弃"));
    }

    @Test
    public void managerSeesWhatAnAttendedCustomerBrought() {
        Activity main = AppHarness.login("director01", "123456");
        Activity apply = open(tab(main, R.id.main_switch_meet_layout, MeetingFragment.class), "QT20240005", R.id.sign_meet_layout);
        // For an attended customer, the manager's sign-up button opens the details screen instead
        // of signing the customer up.
        Activity details = open(root(apply), "杭州联创电子科技有限公司", R.id.baoming_tv);
        assertTrue(details instanceof ApplyTalkMeetDetailActivity);
        assertEquals("上午场已参会，采购商关注LED驱动电源认证", ((TextView) details.findViewById(R.id.canhui_details)).getText().toString());
    }

    @Test
    public void memberManagerBrowsesAndSignsUpASearchedCustomer() {
        Activity main = AppHarness.login("member01", "123456");
        View meetings = tab(main, R.id.main_switch_meet_layout, NegMeetingFragment.class);
        filter(meetings, R.id.huiyi_statu_layout, R.id.status_lv, "已开");
        assertEquals(List.of("QT20240002", "QT20240006"), numbers(meetings));
        assertTrue(has(row(meetings, "QT20240002"), "杭州瑞丰包装材料有限公司(已参会)"));
        // A pull-down reload follows the status filter, before the sign-up screen is opened.
        pull(meetings, false);
        Activity apply = open(meetings, "QT20240001", R.id.sign_meet_layout);
        // Counting adapter items minus headers and footers gives the number of data rows. For this
        // member screen it is zero until a search is made.
        assertEquals(0, list(root(apply)).getAdapter().getCount() - list(root(apply)).getHeaderViewsCount() - list(root(apply)).getFooterViewsCount());
        EditText search = apply.findViewById(R.id.edit);
        AppHarness.search(search, "华美");
        row(root(apply), "浙江华美服饰有限公司").findViewById(R.id.baoming_tv).performClick();
        AppHarness.settle();
        pickContact(apply, "张婷");
        // Sign-up status "1" marks this customer as signed up on the meeting.
        assertEquals("1", Store.s(entry("4001", "1003"), "status"));
        assertTrue(has(row(root(apply), "浙江华美服饰有限公司"), "已报名(张婷)"));
    }
}
