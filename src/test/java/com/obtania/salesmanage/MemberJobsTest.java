/*
 * Robolectric tests drive the member-manager screens against a stub server: each test logs in as
 * member01, clicks views, settles pending work with AppHarness.settle, then checks both what the
 * lists show and what the StubServer store holds. The helpers find a child fragment of a given
 * class under the main activity's fragments, take the inner ListView out of its
 * PullToRefreshListView and read one text column through VisitJobsTest. AppHarness.next returns
 * the activity a click just started, so the steps must follow the order in which the screens open.
 * All tests use the store's seeded customers, visits and contacts, and several depend on their
 * seeded order.
 */
package com.obtania.salesmanage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.salesmanage.server.Store;
import com.obtania.salesmanage.server.StubServer;
import com.obtania.salesmanage.ui.activity.AddContactActivity;
import com.obtania.salesmanage.ui.activity.AddVisitRecordActivity;
import com.obtania.salesmanage.ui.activity.ClientMapActivity;
import com.obtania.salesmanage.ui.activity.DakaActivity;
import com.obtania.salesmanage.ui.activity.MemCusManagerDetailActivity;
import com.obtania.salesmanage.ui.fragment.memcusmanager.CusManAllCusFragment;
import com.obtania.salesmanage.ui.fragment.memcusmanager.CusManMyCusFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The member manager's customers, follow-up, customer detail and service-visit records. */
@RunWith(RobolectricTestRunner.class)
public class MemberJobsTest {
    /**
     * Set anew in each setUp from the activity the login returns, cast so its fragment manager can
     * be searched by list.
     */
    FragmentActivity main;

    /**
     * Runs before every test; the permissions are granted before login, so screens that check them
     * find them already held.
     */
    @Before
    public void setUp() {
        AppHarness.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA);
        main = (FragmentActivity) AppHarness.login("member01", "123456");
    }

    <T extends Fragment> T list(Class<T> c) {
        // Searches one level down only, the child fragments of each top-level fragment; the first
        // instance of c wins, and none found fails the test with the class name.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            for (Fragment g : f.getChildFragmentManager().getFragments()) if (c.isInstance(g)) return c.cast(g);
        throw new AssertionError("no " + c.getSimpleName());
    }

    /**
     * The fragment's view must already exist; the inner ListView counts the pull header among its
     * rows, so callers add getHeaderViewsCount to reach the first data row.
     */
    static ListView rows(Fragment f) {
        return ((PullToRefreshListView) f.getView().findViewById(R.id.my_list)).getRefreshableView();
    }

    /**
     * The company-name text of each data row, in list order.
     */
    static List<String> names(ListView l) {
        return VisitJobsTest.column(l, R.id.company_name_tv);
    }

    /**
     * Settling after the click lets the requests the tab starts return before the caller asserts.
     */
    void tab(int id) {
        ManagerJobsTest.page(main, 0).findViewById(id).performClick();
        AppHarness.settle();
    }

    /** Idles the main looper until the condition holds (the region picker works on its own threads). */
    static void until(BooleanSupplier ok) {
        // Polls against a 10-second wall-clock deadline; each round settles and then advances the
        // main looper by 10 ms, so results posted back from other threads get run. A condition
        // that already holds returns at once without idling.
        long end = System.currentTimeMillis() + 10_000;
        while (!ok.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            AppHarness.settle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** The first of my customers (浙江华美服饰有限公司) opened from my list. */
    MemCusManagerDetailActivity detail() {
        // Position getHeaderViewsCount is the first data row, since the pull header takes position
        // 0.
        ListView l = rows(list(CusManMyCusFragment.class));
        shadowOf(l).performItemClick(l.getHeaderViewsCount());
        return (MemCusManagerDetailActivity) AppHarness.next();
    }

    /**
     * findViewsWithText matches any view whose text contains the given text, ignoring case; the
     * first match is clicked, and no match throws from out.get(0).
     */
    static void click(Dialog d, String text) {
        ArrayList<View> out = new ArrayList<>();
        d.getWindow().getDecorView().findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT);
        out.get(0).performClick();
    }

    @Test
    public void myCustomersByStatusAllCustomersSearchAndMap() throws Exception {
        // The values are row positions in the picker's list; ending on 0 checks that choosing the
        // all-entry again restores the full list.
        for (int status : new int[]{2, 0}) { // 服务中, then 全部 again
            tab(R.id.search_by_status_ll);
            Activity picker = AppHarness.next();
            shadowOf((ListView) picker.findViewById(R.id.list)).performItemClick(status);
            VisitJobsTest.back(main, picker);
        }
        assertEquals("全部", ((TextView) ManagerJobsTest.page(main, 0).findViewById(R.id.search_by_status_tv)).getText().toString());
        assertEquals(List.of("浙江华美服饰有限公司", "杭州瑞丰包装材料有限公司"), names(rows(list(CusManMyCusFragment.class))));
        tab(R.id.all_client);
        assertEquals(List.of("杭州明达纺织有限公司", "浙江华美服饰有限公司", "杭州瑞丰包装材料有限公司", "宁波立信汽配有限公司"),
                names(rows(list(CusManAllCusFragment.class))));
        tab(R.id.sou);
        Activity search = AppHarness.next();
        EditText edit = search.findViewById(R.id.edit);
        // One search screen serves both keys; each search must narrow the list to the same single
        // customer.
        for (String key : new String[]{"何平", "13905740010"}) { // by contact, by phone
            AppHarness.search(edit, key);
            assertEquals(List.of("宁波立信汽配有限公司"), names(((PullToRefreshListView) search.findViewById(R.id.pulllist)).getRefreshableView()));
        }
        tab(R.id.jiahao);
        ClientMapActivity map = (ClientMapActivity) AppHarness.next();
        // The map screen lists all four customers seen in the all tab.
        assertEquals(4, ((ListView) map.findViewById(R.id.list)).getAdapter().getCount());
        // The intent the map screen starts for customer 1003; its end extras carry the customer's
        // name and coordinates, compared to within 1e-6.
        Intent route = AppHarness.routeTo(map, "1003");
        assertEquals("浙江华美服饰有限公司", route.getStringExtra("endAddress"));
        assertEquals(30.2961, route.getDoubleExtra("endLat", 0), 1e-6);
        assertEquals(120.11352, route.getDoubleExtra("endLng", 0), 1e-6);
    }

    @Test
    public void myCustomersPageOnAndReloadFromTheFirstPage() {
        PullToRefreshListView p = list(CusManMyCusFragment.class).getView().findViewById(R.id.my_list);
        com.google.gson.JsonObject model = StubServer.store().row("customers", "cid", "1003");
        // Eighteen deep copies of customer 1003 with cids "730" to "7317", so each added row is
        // its own object and my list outgrows two pages.
        for (int i = 0; i < 18; i++) {
            com.google.gson.JsonObject c = model.deepCopy();
            c.addProperty("cid", "73" + i);
            StubServer.store().table("customers").add(c);
        }
        // As the counts below show, the false pull reloads from the first page and each true pull
        // asks for the next one.
        MeetingJobsTest.pull(p, false);
        MeetingJobsTest.pull(p, true);
        // 20 rows is two pages of 10: the 2 seeded customers plus the 18 copies.
        assertEquals(20, names(rows(list(CusManMyCusFragment.class))).size());
        MeetingJobsTest.pull(p, true); // page 3: nothing yet
        com.google.gson.JsonObject c = model.deepCopy();
        c.addProperty("cid", "7399");
        StubServer.store().table("customers").add(c);
        MeetingJobsTest.pull(p, true);
        // The empty third page did not stop paging: after customer 7399 is added, asking for page
        // 3 again brings in exactly that one row, 20 + 1 = 21.
        assertEquals("page 3 asked again", 21, names(rows(list(CusManMyCusFragment.class))).size());
        // a customer added (AddClientActivity posts its type) reloads my list
        com.obtania.salesmanage.model.EvenBeans added = new com.obtania.salesmanage.model.EvenBeans();
        added.setType("1");
        de.greenrobot.event.EventBus.getDefault().post(added);
        AppHarness.settle();
        // 10 rows means the list was cleared and only page 1 was fetched again.
        assertEquals("from page 1 again", 10, names(rows(list(CusManMyCusFragment.class))).size());
    }

    @Test
    public void aCustomerTakenFromAllMovesToMine() {
        tab(R.id.all_client);
        ListView all = rows(list(CusManAllCusFragment.class));
        // customers already served show no follow-up button, and only they open their detail
        assertEquals(View.GONE, VisitJobsTest.row(all, 1).findViewById(R.id.other_layout).getVisibility());
        assertEquals("served (服务中) too", View.GONE, VisitJobsTest.row(all, 2).findViewById(R.id.other_layout).getVisibility());
        shadowOf(all).performItemClick(all.getHeaderViewsCount());
        // Clicking the first data row, the unserved customer, started no activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        View first = VisitJobsTest.row(all, 0);
        assertEquals(View.VISIBLE, first.findViewById(R.id.add_follow_layout).getVisibility());
        first.findViewById(R.id.add_follow_layout).performClick();
        AppHarness.settle();
        assertEquals("添加跟进成功", ShadowToast.getTextOfLatestToast());
        // The taken customer leaves the all list: 4 rows become 3.
        assertEquals(3, names(all).size());
        assertFalse(names(all).contains("杭州明达纺织有限公司"));
        // The store now assigns customer 1001 to uid 301, the manager who took it.
        assertEquals("301", Store.s(StubServer.store().row("customers", "cid", "1001"), "member_manager_uid"));
        tab(R.id.visit);
        // a finger pulls the list down to reload it
        PullToRefreshListView p = list(CusManMyCusFragment.class).getView().findViewById(R.id.my_list);
        // Every event shares down time t; ten moves of 28 px carry the finger from y 20 to y 300,
        // a 280 px drag, and the later assertion depends on that drag starting a refresh.
        long t = SystemClock.uptimeMillis();
        p.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int i = 1; i <= 10; i++) p.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, 20 + 28 * i, 0));
        p.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 100, 300, 0));
        // A full second of idling lets the release animation and the refresh it starts finish
        // before settling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AppHarness.settle();
        assertTrue(names(rows(list(CusManMyCusFragment.class))).contains("杭州明达纺织有限公司"));
    }

    @Test
    public void detailShowsVisitsAndContactsAndDeletesAnInvalidVisit() {
        MemCusManagerDetailActivity detail = detail();
        assertEquals("浙江华美服饰有限公司", ((TextView) detail.findViewById(R.id.name)).getText().toString());
        assertEquals("物流销售：周敏", ((TextView) detail.findViewById(R.id.genjingxs)).getText().toString());
        // The same ListView first lists visit records and, after othercontacts is clicked,
        // contacts.
        ListView logs = detail.findViewById(R.id.lisview);
        assertEquals(List.of("有效", "无效"), VisitJobsTest.column(logs, R.id.status));
        // only an invalid record may be deleted
        assertFalse(logs.getOnItemLongClickListener().onItemLongClick(logs, null, 0, 0));
        logs.getOnItemLongClickListener().onItemLongClick(logs, null, 1, 1);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.settle();
        assertEquals(List.of("有效"), VisitJobsTest.column(logs, R.id.status));
        // The deleted record is gone from the server store as well as from the list.
        assertNull(StubServer.store().row("member_visits", "id", "8002"));
        detail.findViewById(R.id.othercontacts).performClick();
        assertEquals(List.of("张婷"), VisitJobsTest.column(logs, R.id.customer_name));
        // the contact's sheet → her card → edit
        logs.performItemClick(null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.moreinfo).performClick();
        Activity card = AppHarness.next();
        card.findViewById(R.id.edit).performClick();
        Activity edit = AppHarness.next();
        ((EditText) edit.findViewById(R.id.mail_et)).setText("zhangting@huamei.example");
        edit.findViewById(R.id.ok).performClick();
        AppHarness.settle();
        assertEquals("zhangting@huamei.example", Store.s(StubServer.store().row("contacts", "id", "5004"), "email"));
        detail.findViewById(R.id.aadcontactrecord).performClick();
        // The shadow only reads the intent the click started; no activity is created.
        Intent add = shadowOf(detail).getNextStartedActivity();
        assertEquals(AddContactActivity.class.getName(), add.getComponent().getClassName());
        assertEquals("1003", add.getStringExtra("cid"));
        detail.findViewById(R.id.daka).performClick();
        Intent daka = shadowOf(detail).getNextStartedActivity();
        assertEquals(DakaActivity.class.getName(), daka.getComponent().getClassName());
        assertEquals("杭州市西湖区古墩路701号", daka.getStringExtra("addr"));
    }

    @Test
    public void aServiceVisitIsSubmittedWithRegionContactAndPhotoAndShowsInTheDetail() {
        MemCusManagerDetailActivity detail = detail();
        detail.findViewById(R.id.addbaifangrecord).performClick();
        AddVisitRecordActivity form = (AddVisitRecordActivity) AppHarness.next();
        // The form opens with the customer's own region already filled in.
        assertEquals("浙江省杭州市西湖区翠苑街道", text(form, R.id.address_tv));
        form.findViewById(R.id.door_time_layout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String time = text(form, R.id.door_time_tv);
        // the region picker: each level from getnextregion
        form.findViewById(R.id.address_rl).performClick();
        Dialog regions = ShadowDialog.getLatestDialog();
        // Rows 0, 0, 2 and then 0 of the four region levels give the region text checked below and
        // area id 33010801 in the saved record.
        pick(regions, R.id.lv_address, 0, R.id.lv_city);
        pick(regions, R.id.lv_city, 0, R.id.lv_zone);
        pick(regions, R.id.lv_zone, 2, R.id.lv_area);
        shadowOf((ListView) regions.findViewById(R.id.lv_area)).performItemClick(0);
        assertEquals("浙江省杭州市滨江区长河街道", text(form, R.id.address_tv));
        ((EditText) form.findViewById(R.id.address_detail_et)).setText("长河路475号3楼");
        form.findViewById(R.id.contact_layout).performClick();
        Activity contacts = AppHarness.next();
        ((ListView) contacts.findViewById(R.id.list)).getAdapter().getView(0, null, contacts.findViewById(R.id.list)).findViewById(R.id.text).performClick();
        contacts.findViewById(R.id.RButton).performClick();
        VisitJobsTest.back(form, contacts);
        assertEquals("张婷", text(form, R.id.contact_tv));
        photo(form);
        ((EditText) form.findViewById(R.id.visit_detail_edt)).setText("续费方案面谈");
        form.findViewById(R.id.RButton).performClick();
        // Settled twice so that work queued by the first round's replies also finishes before the
        // form is checked.
        AppHarness.settle();
        AppHarness.settle();
        assertTrue(form.isFinishing());
        JsonObject saved = StubServer.store().row("member_visits", "id", "8003");
        assertEquals(time, Store.s(saved, "visit_time"));
        assertEquals("33010801", Store.s(saved, "areaid"));
        assertEquals("长河路475号3楼", Store.s(saved, "cn_addr"));
        // Contacts are saved as a JSON array of contact ids, compared here as exact JSON text.
        assertEquals("[\"5004\"]", saved.get("contacts").toString());
        // The record's first image name must be a key in the store's uploaded files, so the photo
        // was uploaded under that name.
        assertTrue(StubServer.store().files.containsKey(saved.getAsJsonArray("visit_img").get(0).getAsString()));
        VisitJobsTest.back(detail, form);
        // The new record comes first in the detail's list, with a pending status, ahead of the two
        // seeded ones.
        assertEquals(List.of("待审核", "有效", "无效"), VisitJobsTest.column(detail.findViewById(R.id.lisview), R.id.status));
    }

    @Test
    public void aSavedVisitOpensReadOnlyWithItsData() {
        MemCusManagerDetailActivity detail = detail();
        // The visit list has no header, so position 0 is record 8001.
        shadowOf((ListView) detail.findViewById(R.id.lisview)).performItemClick(0);
        AddVisitRecordActivity form = (AddVisitRecordActivity) AppHarness.next();
        assertEquals("8001", form.getIntent().getStringExtra("id"));
        // A saved record opens read-only: no submit button and the region row disabled.
        assertEquals(View.GONE, form.findViewById(R.id.RButton).getVisibility());
        assertFalse(form.findViewById(R.id.address_rl).isEnabled());
        assertEquals("介绍会员服务内容", text(form, R.id.visit_detail_edt));
        assertEquals("张婷", text(form, R.id.contact_tv));
        assertEquals("浙江省杭州市西湖区翠苑街道", text(form, R.id.address_tv));
    }

    @Test
    public void submittingWithoutAVisitTimeShowsTheFormsMessage() {
        tab(R.id.visit);
        View row = VisitJobsTest.row(rows(list(CusManMyCusFragment.class)), 0);
        // The add_record_layout of a list row opens an empty form.
        row.findViewById(R.id.add_record_layout).performClick();
        AddVisitRecordActivity form = (AddVisitRecordActivity) AppHarness.next();
        form.findViewById(R.id.RButton).performClick();
        assertEquals("请选择上门时间", ShadowToast.getTextOfLatestToast());
        // The store still holds only its two seeded visits, so nothing was posted.
        assertEquals(2, StubServer.store().rows("member_visits").size());
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void pick(Dialog d, int list, int row, int next) {
        // The next level's list loads off the main thread, so the helper waits until it is shown
        // and has rows before returning.
        shadowOf((ListView) d.findViewById(list)).performItemClick(row);
        until(() -> d.findViewById(next).getVisibility() == View.VISIBLE && ((ListView) d.findViewById(next)).getAdapter().getCount() > 0);
    }

    /** One photo picked from the phone's gallery, as the host's picker hands it back. */
    static void photo(Activity form) {
        // Choosing the gallery entry opens a separate picking activity, which in turn asks for a
        // result; the test hands it the URI of AppHarness.galleryPhoto(9) and goes back to the
        // form.
        form.findViewById(R.id.photo_add_root).performClick();
        click(ShadowDialog.getLatestDialog(), "从手机相册中选择");
        Activity pick = AppHarness.next();
        Intent gallery = shadowOf(pick).getNextStartedActivityForResult().intent;
        shadowOf(pick).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(AppHarness.galleryPhoto(9)));
        VisitJobsTest.back(form, pick);
        // 300 ms of idling lets the picked image reach the form's first photo slot.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.VISIBLE, form.findViewById(R.id.photo_root_0).getVisibility());
    }
}
