/*
 * Drives the app under Robolectric as a director (director01) and as an account manager
 * (account01). Each test logs in through AppHarness, taps through the real screens, then checks
 * what the screens show and what StubServer's store now holds. The static helpers find a tab's
 * fragment view, unwrap pull-to-refresh lists and lay lists out so their rows exist. They also tap
 * items by text, answer the shared DialogActivity picker and press the latest dialog's positive
 * button. AppHarness.settle runs after actions whose results arrive later, before the next
 * assertion reads them.
 */
package com.obtania.salesmanage;

import static com.obtania.salesmanage.ManagerJobsTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.salesmanage.server.Store;
import com.obtania.salesmanage.server.StubServer;
import com.obtania.salesmanage.ui.activity.AddContactActivity;
import com.obtania.salesmanage.ui.activity.AllotMapActivity;
import com.obtania.salesmanage.ui.activity.ClientMapActivity;
import com.obtania.salesmanage.ui.activity.CustomerDetailActivity;
import com.obtania.salesmanage.ui.activity.DialogActivity;
import com.obtania.salesmanage.ui.activity.NewPlanActivity;
import com.obtania.salesmanage.ui.activity.ShangMenLogActivity;
import com.obtania.salesmanage.ui.fragment.AllCustomerFragment;
import com.obtania.salesmanage.ui.fragment.WaitAllotCustomerFragment;
import com.obtania.salesmanage.ui.fragment.WaitVisitCustomerFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Account manager and director, from the login on. */
@RunWith(RobolectricTestRunner.class)
public class AccountManagerJobsTest {
    @Before
    public void setUp() {
        // JUnit runs this before each test method, so every login and store read comes after
        // AppHarness.start.
        AppHarness.start();
    }

    static JsonObject row(String table, String key, String id) {
        // The tests use a null result to prove that a delete reached the store.
        return StubServer.store().row(table, key, id);
    }

    static <T extends Fragment> View tab(FragmentActivity main, Class<T> c) {
        // Settles first so that pending fragment work is done before the search. The first
        // fragment of the class wins, and the AssertionError names the missing class.
        AppHarness.settle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (c.isInstance(f)) return f.getView();
        throw new AssertionError("no " + c.getSimpleName());
    }

    static ListView list(View v, int id) {
        View l = v.findViewById(id);
        // A PullToRefreshListView wraps the ListView that holds the adapter. Any other view under
        // the id must itself be a ListView, or the cast fails.
        return l instanceof PullToRefreshListView ? ((PullToRefreshListView) l).getRefreshableView() : (ListView) l;
    }

    /** The shown row of a list whose texts contain text. */
    static View rowOf(ListView l, String text) {
        l.measure(0, 0);
        // Without a layout the list has no child views. The 20000-pixel height lets every row of
        // these short lists be created.
        l.layout(0, 0, 1080, 20000);
        // Matches on the row's joined texts, so a partial name works and the first matching row is
        // returned.
        for (int i = 0; i < l.getChildCount(); i++) if (texts(l.getChildAt(i)).contains(text)) return l.getChildAt(i);
        throw new AssertionError(text + " not in " + texts(l));
    }

    /** Taps the item of a list showing text. */
    static void tap(ListView l, String text) {
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            // Items are matched through their toString, not through the row views, so this works
            // in pickers that are never laid out.
            if (String.valueOf(l.getAdapter().getItem(i)).contains(text)) {
                l.performItemClick(l.getChildAt(i), i, i);
                return;
            }
        }
        throw new AssertionError(text + " not offered");
    }

    /** Picks a row in the shared picker and hands its result back to the screen that opened it. */
    static void pick(Activity from, String label) {
        Activity dialog = AppHarness.next();
        assertTrue(dialog instanceof DialogActivity);
        // The picker must be tapped before back hands its result to the opening screen.
        tap(dialog.findViewById(R.id.list), label);
        VisitJobsTest.back(from, dialog);
    }

    static void confirm() {
        // button1 is the positive button of an AlertDialog. Settling afterwards lets the request
        // it starts finish.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        AppHarness.settle();
    }

    static int count(ListView l) {
        // Only data rows are counted: an adapter reporting 6 with one header and one footer gives
        // 4.
        return l.getAdapter().getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount();
    }

    @Test
    public void directorAllotsAnOrderToAManagerAndSeesItNearby() {
        FragmentActivity main = (FragmentActivity) AppHarness.login("director01", "123456");
        ListView orders = list(tab(main, WaitAllotCustomerFragment.class), R.id.my_list);
        View order = rowOf(orders, "杭州博远照明电器有限公司");
        assertTrue(texts(order).contains("未分配"));
        order.findViewById(R.id.allot_manager).performClick();
        pick(main, "李建国");
        // A single allotment writes both the order's account_id and its customer's managerid.
        assertEquals("201", Store.s(row("orders", "order_id", "3001"), "account_id"));
        assertEquals("201", Store.s(row("customers", "cid", "1008"), "managerid"));
        // until finance confirms, the order stays here under its manager
        assertTrue(texts(rowOf(orders, "杭州博远照明电器有限公司")).contains("李建国"));

        // The row is looked up again because the list rebuilds its views after the allotment.
        rowOf(orders, "杭州博远照明电器有限公司").findViewById(R.id.allot_map).performClick();
        Activity map = AppHarness.next();
        assertTrue(map instanceof AllotMapActivity);
        ListView near = map.findViewById(R.id.list);
        // the Hangzhou customers within 10 km; Liangzhu (18.6 km) and Ningbo are out
        assertEquals(10, near.getAdapter().getCount());
        // a tapped dot is where the route goes
        Intent route = AppHarness.routeTo(map, "1006");
        assertEquals("杭州金鼎五金有限公司", route.getStringExtra("endAddress"));
        assertEquals(30.2799, route.getDoubleExtra("endLat", 0), 1e-6);
        assertEquals(120.1267, route.getDoubleExtra("endLng", 0), 1e-6);
        // Position 1 is the second customer in the nearby list.
        near.performItemClick(null, 1, 1);
        // the rows use the same ids: read the detail panel
        View detail = map.findViewById(R.id.detail_layout);
        assertEquals("杭州东方化工有限公司", ((TextView) detail.findViewById(R.id.name)).getText().toString());
        assertEquals("距您2.36公里", ((TextView) detail.findViewById(R.id.distance)).getText().toString());
    }

    @Test
    public void directorReallotsACustomerAndFiltersByManager() {
        FragmentActivity main = (FragmentActivity) AppHarness.login("director01", "123456");
        main.findViewById(R.id.allclient).performClick();
        View all = tab(main, AllCustomerFragment.class);
        ListView l = list(all, R.id.my_list);
        // The director sees every customer, including the Ningbo one, whose re-allot button is
        // hidden.
        assertEquals(4, count(l));
        View mingda = rowOf(l, "杭州明达纺织有限公司");
        assertEquals(View.GONE, rowOf(l, "宁波立信汽配有限公司").findViewById(R.id.re_allot_manager).getVisibility());
        mingda.findViewById(R.id.re_allot_manager).performClick();
        pick(main, "孙卫东");
        // Customer 1001 moves to manager 202 straight away; no confirm dialog is involved.
        assertEquals("202", Store.s(row("customers", "cid", "1001"), "managerid"));

        all.findViewById(R.id.all_manager_layout).performClick();
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        ListView managers = pop.getContentView().findViewById(R.id.lv);
        // The first popup entry is 李建国, so the list narrows to his customers. 杭州明达纺织有限公司 has just
        // moved to 孙卫东, so it drops out.
        managers.performItemClick(null, 0, 0);
        AppHarness.settle();
        assertEquals("李建国", ((TextView) all.findViewById(R.id.manager)).getText().toString());
        assertEquals(2, count(l));
        assertTrue(texts(l).contains("浙江华美服饰有限公司"));
        assertFalse(texts(l).contains("杭州明达纺织有限公司"));
    }

    @Test
    public void managerSearchesAndMapsTheCustomersToVisit() {
        FragmentActivity main = (FragmentActivity) AppHarness.login("account01", "123456");
        // account01 has two customers awaiting a visit; the map launched at 494 receives the same
        // two.
        assertEquals(2, count(list(tab(main, WaitVisitCustomerFragment.class), R.id.my_list)));
        ManagerJobsTest.page(main, 0).findViewById(R.id.sou).performClick();
        Activity search = AppHarness.next();
        EditText edit = search.findViewById(R.id.edit);
        AppHarness.search(edit, "华美");
        ListView found = list(search.getWindow().getDecorView(), R.id.pulllist);
        assertEquals(1, count(found));
        // texts joins a row's texts with "|", so this checks the name directly followed by its
        // status.
        assertTrue(texts(rowOf(found, "浙江华美服饰有限公司")).contains("浙江华美服饰有限公司|未达标"));

        ManagerJobsTest.page(main, 0).findViewById(R.id.jiahao).performClick();
        Activity map = AppHarness.next();
        assertTrue(map instanceof ClientMapActivity);
        assertEquals(2, ((List<?>) map.getIntent().getSerializableExtra("list")).size());
    }

    /** The customer's page opened from the awaiting-visit list. */
    static Activity detail(FragmentActivity main, String name) {
        ListView l = list(tab(main, WaitVisitCustomerFragment.class), R.id.my_list);
        View r = rowOf(l, name);
        // The adapter position comes from the view, so the helper stays right whatever the list's
        // ordering or headers.
        l.performItemClick(r, l.getPositionForView(r), 0);
        Activity detail = AppHarness.next();
        assertTrue(detail instanceof CustomerDetailActivity);
        return detail;
    }

    @Test
    public void managerDeletesAServiceVisitOnTheCustomerPage() {
        Activity detail = detail((FragmentActivity) AppHarness.login("account01", "123456"), "杭州明达纺织有限公司");
        assertEquals("杭州明达纺织有限公司", ((TextView) detail.findViewById(R.id.name)).getText().toString());
        ListView logs = detail.findViewById(R.id.lisview);
        assertEquals(1, logs.getAdapter().getCount());
        assertTrue(texts(rowOf(logs, "数据分析")).startsWith("李建国|无陪访|上门拜访|数据分析"));
        // The long-click listener is called directly because Robolectric gives no long-press
        // gesture. The null view is never read.
        logs.getOnItemLongClickListener().onItemLongClick(logs, null, 0, 0);
        confirm();
        // Deleting the only log removes row 3503 and empties the list without a reload.
        assertNull(row("service_visits", "id", "3503"));
        assertEquals(0, logs.getAdapter().getCount());
    }

    @Test
    public void managerSubmitsADraftServiceVisitWithAPhoto() throws Exception {
        Activity detail = detail((FragmentActivity) AppHarness.login("account01", "123456"), "浙江华美服饰有限公司");
        ListView logs = detail.findViewById(R.id.lisview);
        // The status label ends the row, so a draft ends with 草稿 and becomes 已提交 after submitting.
        assertTrue(texts(rowOf(logs, "产品发布培训")).endsWith("草稿"));
        logs.performItemClick(null, 0, 0);
        Activity form = AppHarness.next();
        assertTrue(form instanceof ShangMenLogActivity);
        EditText details = form.findViewById(R.id.question_et);
        assertEquals("讲解产品发布", details.getText().toString());
        // These are Store.day offsets from today, so the assertion holds on any run date.
        List<String> kept = List.of(Store.day(-1) + " 10:00", Store.day(-3), Store.day(-1)); // its time and feedback period
        assertEquals(kept, List.of(((TextView) form.findViewById(R.id.date_tv)).getText().toString(),
                ((TextView) form.findViewById(R.id.reply_start_tv)).getText().toString(), ((TextView) form.findViewById(R.id.reply_end_tv)).getText().toString()));
        details.setText("讲解产品发布，回复询盘");

        // Granting both permissions first keeps the photo button from raising a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA);
        form.findViewById(R.id.photo_add_root).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tel).performClick();
        Activity picker = AppHarness.next();
        Intent get = shadowOf(picker).getNextStartedActivityForResult().intent;
        // The gallery result is fed to the picker, which passes the photo back to the form.
        shadowOf(picker).receiveResult(get, Activity.RESULT_OK, new Intent().setData(AppHarness.galleryPhoto(12)));
        VisitJobsTest.back(form, picker);
        // The photo is shown after a delay, so the looper is advanced 300 ms before the slot is
        // checked.
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, form.findViewById(R.id.photo_root_0).getVisibility());
        // a contact added from the form's contact picker is counted as new
        form.findViewById(R.id.visit_layout).performClick();
        Activity contacts = AppHarness.next();
        ListView people = contacts.findViewById(R.id.list);
        // The last adapter row is the add-contact entry; it is built by getView because it may be
        // off screen.
        people.getAdapter().getView(people.getCount() - 1, null, people).findViewById(R.id.text).performClick();
        AddContactActivity add = (AddContactActivity) AppHarness.next();
        ContactProfileTest.fill(add, "钱进");
        ContactProfileTest.saveWithCard(add);
        VisitJobsTest.back(contacts, add);
        contacts.finish();

        // a 商机版 customer: its pay intention is asked, the last one given in a visit shown
        assertEquals("上次评估情况：一般", ((TextView) form.findViewById(R.id.last_intention)).getText().toString());
        form.findViewById(R.id.submit_new).performClick();
        // Submitting without a pay-intention rating is refused with a toast, and nothing is saved.
        assertEquals("请对商机版客户付费意向进行评估", ShadowToast.getTextOfLatestToast());
        VisitJobsTest.rateHighest(form);
        form.findViewById(R.id.submit_new).performClick();
        confirm();
        AppHarness.settle();
        // The draft keeps its id 3504, so submitting updates the existing row and adds none.
        JsonObject saved = row("service_visits", "id", "3504");
        // The highest rating is stored as 9, and status 1 marks the visit as submitted.
        assertEquals("9", Store.s(saved, "pay_intention_score"));
        assertEquals(1, Store.n(saved, "status"));
        assertEquals("讲解产品发布，回复询盘", Store.s(saved, "details_content"));
        // 5004 is the contact just added, and add_num counts it as one new contact.
        assertEquals("[\"5004\"]", saved.get("contact_lists").toString());
        assertEquals(1, Store.n(saved, "add_num"));
        assertEquals(kept, List.of(Store.s(saved, "visit_time"), Store.s(saved, "feedback_begin"), Store.s(saved, "feedback_end")));
        String img = saved.getAsJsonArray("service_imgs").get(0).getAsString();
        // The photo's server name must map to a stored file with content.
        assertTrue(StubServer.store().files.get(img).bytes.length > 0);
        assertTrue(form.isFinishing());
        VisitJobsTest.back(detail, form);
        assertTrue(texts(rowOf(logs, "产品发布培训")).endsWith("已提交"));
    }

    @Test
    public void aNewServiceVisitWithoutAFollowVisitorIsNotSaved() {
        Activity detail = detail((FragmentActivity) AppHarness.login("account01", "123456"), "杭州明达纺织有限公司");
        detail.findViewById(R.id.addbaifangrecord).performClick();
        Activity form = AppHarness.next();
        assertEquals("杭州明达纺织有限公司", ((TextView) form.findViewById(R.id.customer_name_tv)).getText().toString());
        form.findViewById(R.id.save_to_draft).performClick();
        assertEquals("请选择跟访人", ShadowToast.getTextOfLatestToast());
        // The store still holds its four service visits, so the refused draft wrote nothing.
        assertEquals(4, StubServer.store().rows("service_visits").size());
    }

    @Test
    public void managerPlansAVisitAndTheDayShowsIt() {
        FragmentActivity main = (FragmentActivity) AppHarness.login("account01", "123456");
        ListView l = list(tab(main, WaitVisitCustomerFragment.class), R.id.my_list);
        rowOf(l, "杭州明达纺织有限公司").findViewById(R.id.add_plan_layout).performClick();
        // the month counts from accountcplcount: 1001 and 1003 today
        assertEquals("2", com.obtania.salesmanage.utils.Constants.Plan_Map.get(Store.day(0)));
        Activity plan = AppHarness.next();
        assertTrue(plan instanceof NewPlanActivity);
        assertEquals("杭州明达纺织有限公司", ((TextView) plan.findViewById(R.id.name)).getText().toString());
        plan.findViewById(R.id.save).performClick();
        // Saving without a date is refused with a toast.
        assertEquals("请选择计划日期", ShadowToast.getTextOfLatestToast());
        plan.findViewById(R.id.plan_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Accepting the date picker unchanged keeps its preset date, which the next assertion
        // checks is today.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.settle();
        String today = Store.day(0);
        assertEquals(today, ((TextView) plan.findViewById(R.id.plan_date)).getText().toString());
        // The afternoon choice is stored as 14:00:00 on the chosen day.
        plan.findViewById(R.id.pm).performClick();
        ((EditText) plan.findViewById(R.id.content)).setText("续费方案沟通");
        plan.findViewById(R.id.save).performClick();
        AppHarness.settle();
        assertTrue(plan.isFinishing());
        JsonObject saved = StubServer.store().where("manager_plans", "content", "续费方案沟通").get(0);
        assertEquals(today + " 14:00:00", Store.s(saved, "plan_time"));

        main.findViewById(R.id.main_switch_plan_layout).performClick();
        AppHarness.settle();
        ViewGroup pm = main.findViewById(R.id.plan_pm_layout);
        // The afternoon section lists both plans for today, and the new one is second, so
        // getChildAt(1) opens it.
        assertEquals("浙江华美服饰有限公司|杭州明达纺织有限公司", texts(pm));
        pm.getChildAt(1).performClick();
        Activity open = AppHarness.next();
        assertEquals("续费方案沟通", ((TextView) open.findViewById(R.id.content)).getText().toString());
        assertTrue(((android.widget.RadioButton) open.findViewById(R.id.pm)).isChecked());
        open.findViewById(R.id.delete).performClick();
        confirm();
        assertTrue(open.isFinishing());
        // Deleting from the reopened plan removes its row, found by the id saved earlier.
        assertNull(row("manager_plans", "id", Store.s(saved, "id")));
    }

    @Test
    public void feedbackCountsFollowTheFeedbackPeriod() {
        Activity detail = detail((FragmentActivity) AppHarness.login("account01", "123456"), "浙江华美服饰有限公司");
        detail.findViewById(R.id.addbaifangrecord).performClick();
        Activity form = AppHarness.next();
        // The counts start at 0 until a feedback period is chosen.
        assertEquals("0", ((EditText) form.findViewById(R.id.shangji_sum_et)).getText().toString());
        form.findViewById(R.id.reply_start_layout).performClick();
        // Confirming the date dialog unchanged sets the period's start to today, and the counts
        // then fill in for that day.
        confirm();
        assertEquals(Store.day(0), ((TextView) form.findViewById(R.id.reply_start_tv)).getText().toString());
        // today's stats
        assertEquals("1|2|0|1", String.join("|", ((EditText) form.findViewById(R.id.shangji_sum_et)).getText(),
                ((EditText) form.findViewById(R.id.youxiao_shangji_sum_et)).getText(),
                ((EditText) form.findViewById(R.id.reply_shangji_sum_et)).getText(),
                ((EditText) form.findViewById(R.id.customer_sum_et)).getText()));
    }

    @Test
    public void aManagerSeesOnlyOwnCustomersAndASubmittedVisitIsLocked() {
        FragmentActivity main = (FragmentActivity) AppHarness.login("account01", "123456");
        main.findViewById(R.id.allclient).performClick();
        ListView l = list(tab(main, AllCustomerFragment.class), R.id.my_list);
        // A manager sees only their own three customers, with re-allot hidden on each.
        assertEquals(3, count(l));
        View ruifeng = rowOf(l, "杭州瑞丰包装材料有限公司");
        assertEquals(View.GONE, ruifeng.findViewById(R.id.re_allot_manager).getVisibility());
        l.performItemClick(ruifeng, l.getPositionForView(ruifeng), 0);
        Activity detail = AppHarness.next();
        ListView logs = detail.findViewById(R.id.lisview);
        assertEquals(2, logs.getAdapter().getCount());
        logs.performItemClick(null, 0, 0);
        Activity form = AppHarness.next();
        assertEquals("店铺优化", ((EditText) form.findViewById(R.id.question_et)).getText().toString());
        // A submitted visit opens read-only, with the text disabled and the draft button gone.
        assertFalse(form.findViewById(R.id.question_et).isEnabled());
        assertEquals(View.GONE, form.findViewById(R.id.save_to_draft).getVisibility());
    }

    @Test
    public void directorAllotsAnOrderFoundBySearch() {
        FragmentActivity main = (FragmentActivity) AppHarness.login("director01", "123456");
        ManagerJobsTest.page(main, 0).findViewById(R.id.sou).performClick();
        Activity search = AppHarness.next();
        EditText edit = search.findViewById(R.id.edit);
        AppHarness.search(edit, "没有的公司");
        // A search with no match leaves a toast.
        assertEquals("未找到待分配客户", ShadowToast.getTextOfLatestToast());
        AppHarness.search(edit, "海天");
        ListView found = list(search.getWindow().getDecorView(), R.id.pulllist);
        assertEquals(1, count(found));
        rowOf(found, "宁波海天塑料制品有限公司").findViewById(R.id.allot_manager).performClick();
        pick(search, "孙卫东");
        assertEquals("分配成功，财务确认前可在此修改", ShadowToast.getTextOfLatestToast());
        assertEquals("202", Store.s(row("orders", "order_id", "3002"), "account_id"));
        // The allotted order stays in the results until finance confirms it, now showing its
        // manager.
        assertEquals(1, count(found));
        View allotted = rowOf(found, "宁波海天塑料制品有限公司");
        assertEquals("孙卫东", ((TextView) allotted.findViewById(R.id.customer_manager_tv)).getText().toString());
        // The creation time comes from the store, two days before today.
        assertEquals(Store.day(-2) + " 16:45:00", ((TextView) allotted.findViewById(R.id.create_time_tv)).getText().toString());
    }
}
