/*
 * Drives the app through Robolectric as a user would, then checks what is on screen and the rows
 * the stub server stores. Each test logs in through AppHarness and taps its way forward. When the
 * app starts a screen, the test builds that screen itself from the recorded intent. Results that
 * one screen returns to another are handed over by hand with receiveResult, because separately
 * built activities do not pass them on. The helpers share one rhythm: act, then frame() so that
 * delayed work and the requests it posts can finish before anything is asserted.
 */
package com.obtania.salesmanage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.obtania.salesmanage.server.Store;
import com.obtania.salesmanage.server.StubServer;
import com.obtania.salesmanage.ui.activity.AddContactActivity;
import com.obtania.salesmanage.ui.activity.AddContactrecordActivity;
import com.obtania.salesmanage.ui.activity.CallActivity;
import com.obtania.salesmanage.ui.activity.ContactDetailActivity;
import com.obtania.salesmanage.ui.activity.LinkmaninfoActivity;
import com.obtania.salesmanage.ui.fragment.PhoneBookFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Contacts, the phone book, call plans, calls and call records. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class ContactJobsTest {
    @Before
    public void setUp() {
        // Gives every test fresh server data, cleared app singletons and a counted request queue;
        // a login without it would meet the previous test's state.
        AppHarness.start();
    }

    /** Lets the host draw: time passes for animations and layout, then the app's requests end. */
    static void frame() {
        // Half a second of virtual time runs delayed posts, animations and layout first, so any
        // request they post is queued and counted before settle waits on the counter.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        AppHarness.settle();
    }

    /** Every intent the app started since the last look, oldest first. */
    static List<Intent> started() {
        List<Intent> l = new ArrayList<>();
        // Each call removes one recorded start, and inserting at the front puts them in start
        // order; the loop drains them all, so the next call sees only later starts.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) l.add(0, i);
        return l;
    }

    static Intent startedFor(Class<?> c) {
        // Drains every recorded start and returns the oldest whose explicit component is the
        // class; implicit intents such as a dial have no component and are skipped, and the other
        // starts are lost.
        for (Intent i : started()) if (i.getComponent() != null && i.getComponent().getClassName().equals(c.getName())) return i;
        throw new AssertionError("not started: " + c.getSimpleName());
    }

    /** The host opens the screen an intent names. */
    static <T extends Activity> T open(Class<T> c, Intent i) {
        // setup runs the whole create, start, resume and visible sequence; the frame then lets the
        // requests the screen fires on opening finish.
        T a = Robolectric.buildActivity(c, i).setup().get();
        frame();
        return a;
    }

    static View phoneBook(Activity main) {
        // Tapping this layout on the main screen brings up the phone book fragment, whose root
        // view is then looked up among the attached fragments.
        main.findViewById(R.id.main_switch_report_layout).performClick();
        frame();
        for (Fragment f : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            if (f instanceof PhoneBookFragment) return f.getView();
        }
        throw new AssertionError("no phone book");
    }

    static View row(RecyclerView list, int pos) {
        // A row that is off screen has no view holder; scrolling to it and drawing a frame lays it
        // out, and a position past the list's end still fails on the second lookup.
        if (list.findViewHolderForAdapterPosition(pos) == null) {
            list.scrollToPosition(pos);
            frame();
        }
        return list.findViewHolderForAdapterPosition(pos).itemView;
    }

    static boolean shows(Activity a, String text) {
        // Matches substrings, so a label such as a record count passes when the text holds it
        // anywhere among the shown views.
        for (String t : AppHarness.texts(a)) if (t.contains(text)) return true;
        return false;
    }

    static void confirmDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Dialogs come from either the AppCompat or the platform AlertDialog, and the two classes
        // share no getButton, hence the cast for each.
        if (d instanceof androidx.appcompat.app.AlertDialog) ((androidx.appcompat.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        else ((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        frame();
    }

    static void swipeLeft(View v) {
        long t = SystemClock.uptimeMillis();
        // A press at x 300, then moves to 250, 200, 150, 100 and 50, each 50 ms after the last (x
        // 250 at t+50, x 50 at t+250); no ACTION_UP follows, so the row stays where the drag left
        // it and its scrollX can be read.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 20, 0));
        for (int x = 250; x >= 50; x -= 50) v.dispatchTouchEvent(MotionEvent.obtain(t, t + 300 - x, MotionEvent.ACTION_MOVE, x, 20, 0));
    }

    /** A finger on the window where the view is drawn, at this fraction of its width, in the middle of its height. */
    static void touch(View v, float across) {
        // Lays the views out first, so the position in the window is real and not zero.
        frame();
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // Sent to the root view at window coordinates so that normal hit-testing picks the child,
        // as on a device; with across 0.75 the finger lands three quarters of the way across the
        // view.
        AppHarness.touch(v.getRootView(), at[0] + v.getWidth() * across, at[1] + v.getHeight() / 2f);
        frame();
    }

    static LinkmaninfoActivity contactCard(String cpId, String cid) {
        // Opens the card through a view link that carries the contact id and the customer id as
        // query parameters, the way an outside link would.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://sale.alpha.example/contact?contactid=" + cpId + "&salecid=" + cid))
                .setClass(RuntimeEnvironment.getApplication(), LinkmaninfoActivity.class);
        return open(LinkmaninfoActivity.class, link);
    }

    /** Picks the status chips (first level, second level) on the record form. */
    static void pick(Activity form, int status, int feedback) {
        ((ViewGroup) form.findViewById(R.id.contact_detail)).getChildAt(status).performClick();
        ((ViewGroup) form.findViewById(R.id.contact_detail_2)).getChildAt(feedback).performClick();
    }

    /** sales01's call records on the server. */
    static int records() {
        // The figure the record tab's total is compared with, counted straight from the server's
        // table.
        return StubServer.store().where("call_logs", "uid", "101").size();
    }

    static JsonObject lastRow(String table) {
        List<JsonObject> rows = StubServer.store().rows(table);
        // Rows are appended, so the last one is the newest; an empty table throws here.
        return rows.get(rows.size() - 1);
    }

    @Test
    public void planDialogPutsAContactOnTomorrowsPlan() {
        Activity main = AppHarness.login("sales01", "123456");
        frame();
        RecyclerView list = main.findViewById(R.id.list);
        // Reads the company off the first row, so the dialog title and the stored plan can be
        // checked against whatever the server lists first.
        String company = ((TextView) row(list, 0).findViewById(R.id.company_name)).getText().toString();
        row(list, 0).findViewById(R.id.add_plan).performClick();
        frame();
        Dialog plan = ShadowDialog.getLatestDialog();
        assertTrue(plan.isShowing());
        assertTrue(shows(main, company + "：请选择要联系的人"));
        // Confirming before any contact is picked must leave the dialog open and raise a toast.
        plan.findViewById(R.id.confirm).performClick();
        assertEquals("请选择联系人", ShadowToast.getTextOfLatestToast());
        RecyclerView contacts = plan.findViewById(R.id.list);
        row(contacts, 0).performClick();
        ((RadioButton) plan.findViewById(R.id.contact_by_tomorrow)).setChecked(true);
        plan.findViewById(R.id.confirm).performClick();
        // The dialog's add request runs on the queue; settle waits for its answer, which shows the
        // toast and closes the dialog.
        AppHarness.settle();
        assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
        assertFalse(plan.isShowing());
        JsonObject p = lastRow("call_plans");
        // The stored plan holds only a customer id, so it is joined back to the customers table to
        // compare the company name.
        assertEquals(company, Store.s(StubServer.store().row("customers", "cid", Store.s(p, "cid")), "name"));
        // Store.day(1) is the date one day ahead, which is what choosing tomorrow must store.
        assertEquals(Store.day(1), Store.s(p, "plan_time"));
    }

    @Test
    public void phoneBookTabsAndKeywordFindARecordAndOpenItsContact() {
        View book = phoneBook(AppHarness.login("sales01", "123456"));
        Activity main = (Activity) book.getContext();
        assertTrue(shows(main, "杭州明达纺织有限公司"));
        // Row 4 is a planned entry whose label carries the plan date, two days ahead in the server
        // data.
        assertEquals("计划 " + Store.day(2) + " 电话跟进", ((TextView) row(book.findViewById(R.id.list), 4).findViewById(R.id.plan_text)).getText().toString());
        ((ViewGroup) book.findViewById(R.id.tags_root)).getChildAt(2).performClick();
        frame();
        assertTrue(shows(main, "共" + records() + "条电话记录"));
        EditText key = book.findViewById(R.id.input_keyword);
        key.setText("王芳");
        // 3 is EditorInfo.IME_ACTION_SEARCH, the keyboard's search key.
        key.onEditorAction(3);
        frame();
        assertTrue(shows(main, "共1条电话记录"));
        assertTrue(shows(main, "确认了联系人"));
        row(book.findViewById(R.id.list), 1).performClick();
        // Builds the screen the row tap started, so its content can be read.
        Activity detail = AppHarness.next();
        assertTrue(detail instanceof ContactDetailActivity);
        assertTrue(shows(detail, "王芳"));
    }

    /** Sales01's call-records tab, its filter opened, the given statuses tapped and confirmed. */
    View records(String... statuses) {
        // Opens the record tab and then the filter; the returned view is the whole phone book, for
        // further filtering.
        View book = phoneBook(AppHarness.login("sales01", "123456"));
        ((ViewGroup) book.findViewById(R.id.tags_root)).getChildAt(2).performClick();
        frame();
        return filter(book, statuses);
    }

    static View filter(View book, String... statuses) {
        book.findViewById(R.id.filter).performClick();
        // Each status must be found and tapped inside the filter panel; a missing label fails the
        // test here and not later on a wrong count.
        for (String status : statuses) assertTrue(ContactProfileTest.tap(book.findViewById(R.id.filter_view), status, true));
        // Confirming applies the choice and reloads the list, which frame waits for.
        book.findViewById(R.id.confirm).performClick();
        frame();
        return book;
    }

    @Test
    public void statusFilterNarrowsTheRecords() {
        View book = records("无效沟通");
        Activity main = (Activity) book.getContext();
        // The filter button stays selected while a filter is active.
        assertTrue(book.findViewById(R.id.filter).isSelected());
        assertTrue(shows(main, "共3条电话记录"));
        // A record's log line joins its first and second level status with a dash.
        assertEquals("无效沟通-无人接听", ((TextView) row(book.findViewById(R.id.list), 1).findViewById(R.id.log)).getText().toString());
    }

    @Test
    public void anotherStatusWithoutAFeedbackDropsTheOldFeedback() {
        View book = records("无效沟通", "无人接听");
        Activity main = (Activity) book.getContext();
        assertTrue(shows(main, "共2条电话记录"));
        // The second pass taps only a first-level status; the count rising from 2 to 3 shows that
        // the earlier second-level choice no longer narrows the list.
        filter(book, "有效沟通");
        assertTrue(shows(main, "共3条电话记录"));
    }

    @Test
    public void onlyPlannedRowsCanBeSwipedAndDeleted() {
        View book = phoneBook(AppHarness.login("sales01", "123456"));
        RecyclerView list = book.findViewById(R.id.list);
        int before = list.getAdapter().getItemCount();
        View swipe = row(list, 1).findViewById(R.id.swipelayout);
        swipeLeft(swipe);
        // Only rows the server marks as deletable open on a swipe, so a scroll here proves row 1
        // is such a row.
        assertTrue("the server allows deleting planned rows", swipe.getScrollX() > 0);
        row(list, 1).findViewById(R.id.delete).performClick();
        confirmDialog();
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertNull(StubServer.store().row("call_plans", "id", "9501"));
        // After the delete the list reloads, and its item count must be three below the count
        // before.
        assertEquals(before - 3, list.getAdapter().getItemCount());

        ((ViewGroup) book.findViewById(R.id.tags_root)).getChildAt(1).performClick();
        frame();
        View other = row(list, 1).findViewById(R.id.swipelayout);
        swipeLeft(other);
        assertEquals("no is_del on this tab", 0, other.getScrollX());
    }

    @Test
    public void contactDetailShowsTheContactAndAddsItsCompanyToProtection() {
        View book = phoneBook(AppHarness.login("sales01", "123456"));
        row(book.findViewById(R.id.list), 4).performClick();
        Activity detail = AppHarness.next();
        assertTrue(shows(detail, "罗斌"));
        assertTrue(shows(detail, "杭州新锐户外用品有限公司"));
        // The tab strip is hit by touch position and not by a child's click, so the finger goes to
        // its right half.
        touch(detail.findViewById(R.id.tags_root), 0.75f); // the right half of the tab strip: 联系记录
        assertTrue(shows(detail, "最近联系记录"));
        View protect = detail.findViewById(R.id.add_protect);
        assertEquals(View.VISIBLE, protect.getVisibility());
        protect.performClick();
        confirmDialog();
        assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
        // The company's check status on the server becomes 2 once it is under protection.
        assertEquals(2, Store.n(StubServer.store().row("customers", "cid", "1012"), "checkstatus"));
        // A second attempt on the same company is refused by the server with its own toast.
        protect.performClick();
        confirmDialog();
        assertEquals("该客户已是保护或成交客户", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dialPadDialsAndTheServerCallsOut() {
        Activity main = AppHarness.login("sales01", "123456");
        main.findViewById(R.id.more_tab).performClick();
        frame();
        // The more tab opens a menu dialog; its second item leads to the dial pad screen.
        row(ShadowDialog.getLatestDialog().findViewById(R.id.menu_item_list), 1).findViewById(R.id.item).performClick();
        Activity call = AppHarness.next();
        assertTrue(call instanceof CallActivity);
        RecyclerView pad = call.findViewById(R.id.dial_list);
        // Keys 1 to 9 sit at pad positions 0 to 8 and key 0 at position 10: '3' taps position 2,
        // '0' taps position 10.
        for (char c : "13800001111".toCharArray()) row(pad, c == '0' ? 10 : c - '1').performClick();
        // The shown number is grouped 3, 4 and 4 digits.
        assertEquals("138 0000 1111", ((TextView) call.findViewById(R.id.number)).getText().toString());
        call.findViewById(R.id.call_with_phone).performClick();
        // Dialing with the phone starts an implicit dial intent with the number, not a call.
        Intent dial = started().get(0);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13800001111", dial.getDataString());
        // Calling through the system sends a request; the server answer names the line that rings
        // first, and the call is stored on the server.
        call.findViewById(R.id.call_with_sys).performClick();
        AppHarness.settle();
        assertTrue(shows(call, "正在呼叫 057186000101，接听后将接通 13800001111"));
        assertEquals("13800001111", Store.s(lastRow("wh_calls"), "callee"));

        RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("n", "0571-88776655"));
        // A long press puts a paste popup with the clipboard's text into a new window.
        call.findViewById(R.id.number_root).performLongClick();
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(call.getWindowManager())).getViews();
        View paste = windows.get(windows.size() - 1);
        while (!(paste instanceof TextView)) paste = ((ViewGroup) paste).getChildAt(0);
        assertEquals("点击粘贴\n0571-88776655", ((TextView) paste).getText().toString());
        paste.performClick();
        // A pasted number is kept as pasted, dash included, without the grouping typed digits get.
        assertEquals("0571-88776655", ((TextView) call.findViewById(R.id.number)).getText().toString());
    }

    @Test
    public void serverCallOutIsOffWithoutAnAccount() {
        // This account has no server call-out line, so the system call button is disabled and a
        // hint is shown.
        Activity main = AppHarness.login("sales02", "123456");
        main.findViewById(R.id.more_tab).performClick();
        frame();
        row(ShadowDialog.getLatestDialog().findViewById(R.id.menu_item_list), 1).findViewById(R.id.item).performClick();
        Activity call = AppHarness.next();
        assertFalse(call.findViewById(R.id.call_with_sys).isEnabled());
        assertTrue(shows(call, "未开通系统外呼，请使用手机拨打"));
    }

    @Test
    public void callResultFromThePhoneBookIsStoredAndShown() {
        Activity main = AppHarness.login("sales01", "123456");
        View book = phoneBook(main);
        RecyclerView list = book.findViewById(R.id.list);
        // The row's call button starts the call screen, whose intent is then taken from the
        // recorded starts.
        row(list, 1).findViewById(R.id.call).performClick();
        Intent toCall = startedFor(CallActivity.class);
        CallActivity call = open(CallActivity.class, toCall);
        // Dialing from this call screen starts the record form for the contact as well.
        call.findViewById(R.id.call_with_phone).performClick();
        Intent toForm = startedFor(AddContactrecordActivity.class);
        AddContactrecordActivity form = open(AddContactrecordActivity.class, toForm);
        // startedFor drained all earlier starts, so this dial intent was started while the form
        // opened.
        Intent dial = started().get(0);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13905710001", dial.getDataString());
        assertTrue(shows(form, "陈刚"));
        // Submitting with nothing chosen is refused with a toast naming the first missing choice.
        form.findViewById(R.id.bt).performClick();
        assertEquals("请选择沟通情况", ShadowToast.getTextOfLatestToast());
        pick(form, 0, 2);
        // The first follow-up time button leads to a new plan three days ahead, checked below.
        form.findViewById(R.id.time_1).performClick();
        form.findViewById(R.id.bt).performClick();
        assertEquals("请选择联系方式", ShadowToast.getTextOfLatestToast());
        ((RadioButton) form.findViewById(R.id.contact_by_phone)).setChecked(true);
        ((EditText) form.findViewById(R.id.edit)).setText("约好下周三面谈");
        form.findViewById(R.id.mark_important).performClick();
        form.findViewById(R.id.bt).performClick();
        AppHarness.settle();
        assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
        JsonObject log = lastRow("call_logs");
        assertEquals("5001", Store.s(log, "cp_id"));
        // The chips at indexes 0 and 2 are stored as sub type 13.
        assertEquals("13", Store.s(log, "cpb_sub_type"));
        assertEquals("约好下周三面谈", Store.s(log, "cpb_content"));
        assertEquals(Store.day(3), Store.s(lastRow("call_plans"), "plan_time"));
        JsonObject answered = StubServer.store().row("call_plans", "id", "9501");
        // Both flags are joined in one string so a failure shows the two values at once.
        assertEquals("the record settles the planned entry and keeps the mark", "1 1", Store.s(answered, "is_dis") + " " + Store.s(answered, "cpb_top"));

        assertTrue(form.isFinishing());
        // The form's result goes to the call screen by hand; receiving it makes the call screen
        // finish too.
        shadowOf(call).receiveResult(toForm, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        assertTrue(call.isFinishing());
        // The call screen's result goes back to the main screen, which then refreshes the row.
        shadowOf(main).receiveResult(toCall, shadowOf(call).getResultCode(), shadowOf(call).getResultIntent());
        frame();
        assertEquals("刚才已联系", ((TextView) row(list, 1).findViewById(R.id.log)).getText().toString());
        assertNotNull("the star of the important mark", ((TextView) row(list, 1).findViewById(R.id.phone_and_name)).getCompoundDrawables()[0]);
        ((ViewGroup) book.findViewById(R.id.tags_root)).getChildAt(2).performClick();
        frame();
        assertTrue(shows(main, "共" + records() + "条电话记录"));
        EditText key = book.findViewById(R.id.input_keyword);
        key.setText("陈刚"); // other calls of today may be timed later than now
        key.onEditorAction(3);
        frame();
        assertEquals("有效沟通-已约拜访", ((TextView) row(list, 1).findViewById(R.id.log)).getText().toString());
        ((ViewGroup) book.findViewById(R.id.tags_root)).getChildAt(0).performClick();
        frame();
        // A settled planned row no longer offers a call, while the important mark stays on it.
        assertEquals("settled: no call button", View.GONE, row(list, 1).findViewById(R.id.call).getVisibility());
        assertNotNull(((TextView) row(list, 1).findViewById(R.id.phone_and_name)).getCompoundDrawables()[0]);
    }

    @Test
    public void contactCardShowsTheContactAndCallsOrMails() {
        AppHarness.login("sales01", "123456");
        LinkmaninfoActivity card = contactCard("5001", "1001");
        assertTrue(shows(card, "陈刚"));
        assertTrue(shows(card, "总经理"));
        card.findViewById(R.id.reyouxiang).performClick();
        // The mail button starts an implicit intent with the contact's mail address.
        assertEquals("mailto:chengang@mingda.example", started().get(0).getDataString());
        card.findViewById(R.id.reqq).performClick();
        // Without the chat app installed the button only shows a toast.
        assertEquals("本手机未安装QQ应用", ShadowToast.getTextOfLatestToast());
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        qq.applicationInfo = new ApplicationInfo();
        qq.applicationInfo.packageName = qq.packageName;
        // Registering a package with that name makes the app find the chat app and start its chat
        // link instead.
        shadowOf(card.getPackageManager()).installPackage(qq);
        card.findViewById(R.id.reqq).performClick();
        assertEquals("mqqwpa://im/chat?chat_type=wpa&uin=66001001&version=1", started().get(0).getDataString());
        card.findViewById(R.id.reshouji).performClick();
        List<Intent> out = started();
        assertEquals(AddContactrecordActivity.class.getName(), out.get(0).getComponent().getClassName());
        // The phone button starts the record form first and the call second, so they come out in
        // that order.
        assertEquals(Intent.ACTION_CALL, out.get(1).getAction());
        assertEquals("tel:13905710001", out.get(1).getDataString());
    }

    @Test
    public void recordFormOpenedWithoutShowCallFindsItsContactAndSubmits() {
        AppHarness.login("sales01", "123456");
        // The form is reached from the card's phone button, and it must look the contact up by
        // itself.
        contactCard("5002", "1001").findViewById(R.id.reshouji).performClick();
        AddContactrecordActivity form = open(AddContactrecordActivity.class, startedFor(AddContactrecordActivity.class));
        assertTrue(shows(form, "王芳"));
        // sales01 still follows 1001 (保护): the give-up row and the clue stages are offered
        assertEquals(View.VISIBLE, form.findViewById(R.id.give_up_ll).getVisibility());
        form.findViewById(R.id.xiansuo_ll_content).performClick();
        // The clue stage is chosen from a list dialog by its label.
        VisitJobsTest.tap(ShadowDialog.getLatestDialog().findViewById(R.id.list), "需求确认");
        assertEquals("需求确认", ((TextView) form.findViewById(R.id.xian_suo)).getText().toString());
        // The chips at indexes 1 and 0 are stored as sub type 21.
        pick(form, 1, 0);
        form.findViewById(R.id.bt).performClick();
        AppHarness.settle();
        assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
        JsonObject log = lastRow("call_logs");
        assertEquals("5002", Store.s(log, "cp_id"));
        assertEquals("21", Store.s(log, "cpb_sub_type"));
    }

    @Test
    public void hangingUpOpensTheRecordFormOnlyForTheRolesTheCodeSays() {
        AppHarness.login("sales01", "123456");
        contactCard("5001", "1001");
        // Drains the starts made while the card opened, so only what hanging up starts is looked
        // at.
        started();
        hangUp();
        assertEquals(AddContactrecordActivity.class.getName(), started().get(0).getComponent().getClassName());

        // Starting again resets the server and the singletons, so the second login, under another
        // role, begins clean.
        AppHarness.start();
        AppHarness.login("account01", "123456");
        contactCard("5001", "1001");
        started();
        hangUp();
        // For this role hanging up starts no record form.
        assertTrue(started().isEmpty());
    }

    static void hangUp() {
        TelephonyManager tm = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        // An off-hook state followed by idle looks like a call that has just ended; the frame lets
        // the app react to it.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        frame();
    }

    @Test
    public void editingAContactSavesItAndTheCardShowsIt() {
        AppHarness.login("sales01", "123456");
        LinkmaninfoActivity card = contactCard("5002", "1001");
        card.findViewById(R.id.edit).performClick();
        Intent toEdit = startedFor(AddContactActivity.class);
        AddContactActivity edit = open(AddContactActivity.class, toEdit);
        ((EditText) edit.findViewById(R.id.mail_et)).setText("wangfang@mingda.example");
        // Saving sends the edited contact to the server; settle waits for the answer that finishes
        // the screen.
        edit.findViewById(R.id.ok).performClick();
        AppHarness.settle();
        assertTrue(edit.isFinishing());
        assertEquals("wangfang@mingda.example", Store.s(StubServer.store().row("contacts", "id", "5002"), "email"));
        // The edit screen's result goes back to the card by hand, and the card then loads the
        // contact again.
        shadowOf(card).receiveResult(toEdit, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        frame();
        assertTrue(shows(card, "wangfang@mingda.example"));
    }

    @Test
    public void deletingAContactFromItsCardRemovesIt() {
        AppHarness.login("sales01", "123456");
        LinkmaninfoActivity card = contactCard("5002", "1001");
        // Deleting asks for a confirmation first; the server's answer shows a toast and closes the
        // card.
        card.findViewById(R.id.delete).performClick();
        confirmDialog();
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertTrue(card.isFinishing());
        assertNull(StubServer.store().row("contacts", "id", "5002"));
    }
}
