/*
 * Tests a sales person's customer jobs end to end under Robolectric: the protected, pending and
 * deal stage lists with paging and row actions, quick and industry search, the map, adding and
 * updating customers, the profile's tabs, visit plans, give-up and transfer. Tests first seed or
 * change rows through StubServer.store(), log in as sales01 and drive the screens with the helpers
 * at the top. They then check shown texts, toasts, the intents the app started and the store's
 * rows. The helpers find the Myclientfragment and its visible stage list, collect visible texts,
 * click by text, force RecyclerView layout and poll the main looper for work posted from other
 * threads. Started intents are taken from one shared queue in order, so each started call consumes
 * the next one.
 */
package com.obtania.salesmanage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.salesmanage.server.StubServer;
import com.obtania.salesmanage.ui.activity.Intentioner_dedialsActivity;
import com.obtania.salesmanage.ui.fragment.Myclientfragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** A sales person's customers, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class CustomerJobsTest {
    /**
     * Runs before every test, so each one begins from whatever AppHarness.start sets up.
     */
    @Before
    public void setUp() {
        AppHarness.start();
    }

    // ---- helpers ----

    /** Logs in as sales01 and opens the "my customers" tab; returns the main screen. */
    static Activity myCustomers() {
        Activity main = AppHarness.login("sales01", "123456");
        // Switches main to the protected customers tab; settle lets the stage list load.
        main.findViewById(R.id.main_switch_protect_layout).performClick();
        AppHarness.settle();
        return main;
    }

    static Myclientfragment clients(Activity main) {
        // The first Myclientfragment among main's fragments; fails the test if there is none.
        for (Fragment f : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            if (f instanceof Myclientfragment) return (Myclientfragment) f;
        }
        throw new AssertionError("no Myclientfragment");
    }

    /** A view of the "my customers" tab. */
    static View my(Activity main, int id) {
        // Looks the id up inside the tab's own view, not across the whole screen.
        return clients(main).getView().findViewById(id);
    }

    /** The list of the stage tab shown now. */
    static ListView stageList(Activity main) {
        for (Fragment f : clients(main).getChildFragmentManager().getFragments()) {
            // The first child stage fragment that is added and not hidden is the one shown; its
            // PullToRefreshListView gives the inner ListView.
            if (f.isAdded() && !f.isHidden()) return ((PullToRefreshListView) f.getView().findViewById(R.id.my_list)).getRefreshableView();
        }
        throw new AssertionError("no stage list");
    }

    /** Rows of a pull-to-refresh list, without its header and footer. */
    static int rows(ListView list) {
        // Count of data rows only, e.g. 4 items with one header and one footer gives 2.
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** Texts of one list row (position counts the pull-to-refresh header). */
    static List<String> row(ListView list, int position) {
        List<String> out = new ArrayList<>();
        // Builds a fresh row view at this position; position 1 is the first data row because the
        // pull header sits at 0.
        texts(list.getAdapter().getView(position, null, list), out);
        return out;
    }

    static void texts(View v, List<String> out) {
        // Invisible views and their subtrees are skipped and empty texts are left out; texts come
        // depth-first, in layout order.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    /** Clicks the shown view with this text (or its nearest clickable parent) under root. */
    static boolean tap(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return false;
        // Unlike ContactProfileTest.tap, a match always clicks its nearest view with a listener;
        // with none, the search carries on and the match counts as a miss.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            for (View v = root; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.hasOnClickListeners()) return v.performClick();
            }
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) if (tap(((ViewGroup) root).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** Taps text in the dialog showing now. */
    static void tapDialog(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Fails at once if the latest dialog has already closed.
        assertTrue(d.isShowing());
        AppHarness.settle();
        assertTrue("no " + text, tap(d.getWindow().getDecorView(), text));
        AppHarness.settle();
    }

    static Intent started() {
        // Pops the next intent from the application's started-activity queue; each call consumes
        // one.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Opens a customer's profile from the protected list of my customers. */
    static Intentioner_dedialsActivity profile(Activity main, String name) {
        ListView list = stageList(main);
        // Starts at 1 to skip the pull header and opens the first row whose texts include the name
        // exactly.
        for (int p = 1; p < list.getCount(); p++) {
            if (row(list, p).contains(name)) {
                list.performItemClick(null, p, p);
                return (Intentioner_dedialsActivity) AppHarness.next();
            }
        }
        throw new AssertionError(name + " not listed");
    }

    static void layout(View v) {
        // Exact 1080 by 1600 pixel measure and layout, so a RecyclerView creates its children
        // without a window pass.
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 1600);
    }

    static List<String> shownRows(RecyclerView rv) {
        layout(rv); // the first pass takes in the adapter's changes
        layout(rv);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) texts(rv.getChildAt(i), out);
        return out;
    }


    static void clickRow(RecyclerView rv, int position) {
        layout(rv);
        // Needs a layout first; before it, findViewHolderForAdapterPosition returns no holder.
        rv.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp") // a phone's height, with room to pull
    public void theProtectedListPagesOnFromAnEmptyOrALastPage() {
        // With checkstatus 1 on 1001 and 1003 the protected stage starts with no rows, as asserted
        // below.
        for (String cid : new String[]{"1001", "1003"}) StubServer.store().row("customers", "cid", cid).addProperty("checkstatus", 1);
        Activity main = myCustomers();
        ListView list = stageList(main);
        assertEquals(0, rows(list));
        // The ListView sits in a wrapper inside the PullToRefreshListView, hence two parents up.
        PullToRefreshListView pull = (PullToRefreshListView) list.getParent().getParent();
        // 11 new protected customers with a page of 10 put just one on page 2, so one row shows if
        // page 2 is asked after the empty page 1.
        addProtected(11);
        MeetingJobsTest.pull(pull, true);
        assertEquals("page 2 follows an empty page 1", 1, rows(list));
        // With no new rows page 3 comes back empty; adding 10 more makes the 21st customer the
        // only one on page 3.
        MeetingJobsTest.pull(pull, true); // page 3: nothing yet
        addProtected(10);
        MeetingJobsTest.pull(pull, true);
        // Two rows prove the list asked for page 3 again instead of moving past it.
        assertEquals("page 3 asked again", 2, rows(list));
    }

    @Test
    public void quickSearchOpensCompanyOrContact() {
        Activity main = AppHarness.login("sales01", "123456");
        main.findViewById(R.id.quick_search).performClick();
        Activity quick = AppHarness.next();
        AppHarness.search(quick.findViewById(R.id.quick_search), "华美");
        RecyclerView rv = quick.findViewById(R.id.list);
        // The one match for 华美 shows exactly these three texts.
        assertEquals(java.util.Arrays.asList("浙江华美服饰有限公司", "归属区域: 杭州市", "跟进情况: 保护"), shownRows(rv));
        // Switching to contact results shows the empty view, as no contact matches 华美.
        quick.findViewById(R.id.result_contact).performClick();
        assertEquals(View.VISIBLE, quick.findViewById(R.id.empty_view).getVisibility());
        quick.findViewById(R.id.result_all).performClick();
        clickRow(rv, 0);
        // Back on all results, tapping the company row starts a screen with its cid.
        assertEquals("1003", started().getStringExtra("cid"));
        AppHarness.search(quick.findViewById(R.id.quick_search), "王芳");
        // A contact match shows the mobile and name, then the company.
        assertEquals(java.util.Arrays.asList("13905711001 王芳", "杭州明达纺织有限公司"), shownRows(rv));
        clickRow(rv, 0);
        Intent contact = started();
        assertEquals(com.obtania.salesmanage.ui.activity.ContactDetailActivity.class.getName(), contact.getComponent().getClassName());
        assertEquals("5002", contact.getStringExtra("cp_id"));
    }

    @Test
    public void industrySearchSortFilterAndHistory() {
        Activity main = AppHarness.login("sales01", "123456");
        main.findViewById(R.id.enter_search).performClick();
        Activity search = AppHarness.next();
        View recommend = search.findViewById(R.id.recommend_list);
        // The recommend list shows 8 categories; tapping 纺织服装 searches by it.
        assertEquals(8, ((ViewGroup) recommend).getChildCount());
        assertTrue(tap(recommend, "纺织服装"));
        AppHarness.settle();
        TextView summary = search.findViewById(R.id.search_summary);
        assertEquals("找到3个客户", summary.getText().toString());
        assertTrue(row0(search).contains("杭州明达纺织有限公司"));
        List<String> history = new ArrayList<>();
        // The tapped category lands in the shown history and is kept under
        // searchCategoryHistoryKey in the app's preferences.
        texts(search.findViewById(R.id.search_history_list), history);
        assertEquals(java.util.Arrays.asList("纺织服装"), history);
        assertTrue(com.obtania.salesmanage.utils.SharePreferencesUtil.getInstance().getStringValue("searchCategoryHistoryKey").contains("纺织服装"));
        search.findViewById(R.id.sort).performClick();
        // Sorting by 添加时间 changes which company heads the list.
        assertTrue(tap(search.findViewById(R.id.sort_view), "添加时间"));
        AppHarness.settle();
        assertTrue(row0(search).contains("杭州新锐户外用品有限公司"));
        search.findViewById(R.id.filter).performClick();
        // The A级客户 filter narrows the 3 matches to 2.
        assertTrue(tap(search.findViewById(R.id.filter_view), "A级客户"));
        search.findViewById(R.id.confirm).performClick();
        AppHarness.settle();
        assertEquals("找到2个客户", summary.getText().toString());
        assertTrue(row0(search).contains("杭州明达纺织有限公司"));
        search.findViewById(R.id.filter).performClick();
        // Tapping A级客户 again clears it, so with 待联系 picked the search filters by status alone.
        assertTrue(tap(search.findViewById(R.id.filter_view), "A级客户"));
        assertTrue(tap(search.findViewById(R.id.filter_view), "待联系"));
        search.findViewById(R.id.confirm).performClick();
        AppHarness.settle();
        assertEquals("by status alone", "找到1个客户", summary.getText().toString());
        assertTrue(row0(search).contains("杭州新锐户外用品有限公司"));
    }

    static List<String> row0(Activity a) {
        RecyclerView rv = a.findViewById(R.id.list);
        // Lays the list out, then reads only the first child's texts.
        layout(rv);
        List<String> out = new ArrayList<>();
        texts(rv.getChildAt(0), out);
        return out;
    }


    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** Idles the main looper until cond holds (other threads of the app post to it), 5 s at most. */
    static void until(java.util.function.BooleanSupplier cond) throws InterruptedException {
        // At most 250 rounds of a 20 ms sleep plus 50 ms of main looper time, about 5 s of real
        // sleep; a settle and the assert follow, so the test fails if cond never held.
        for (int i = 0; i < 250 && !cond.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
        AppHarness.settle();
        assertTrue(cond.getAsBoolean());
    }

    /** Picks row 0 of each level of the region dialog: 浙江省 杭州市 西湖区 文新街道. */
    static void pickRegion(Activity add) throws InterruptedException {
        // address_rl opens a dialog with four lists: province, city, zone and area.
        add.findViewById(R.id.address_rl).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        int[] lists = {R.id.lv_address, R.id.lv_city, R.id.lv_zone, R.id.lv_area};
        for (int i = 0; i < lists.length; i++) {
            ListView lv = d.findViewById(lists[i]);
            lv.performItemClick(null, 0, 0);
            // After the last level next is 0, and the wait is for the dialog to close; before that
            // it waits for the next list to show, as each level loads in the background.
            int next = i + 1 < lists.length ? lists[i + 1] : 0;
            until(() -> next == 0 ? !d.isShowing() : d.findViewById(next).getVisibility() == View.VISIBLE);
        }
    }

    /** The photo, picked from the album through PickPhotoActivity; the host hands over a real PNG. */
    static void pickPhoto(Activity add) throws Exception {
        // Granted up front so the photo dialog does not stop at permission requests.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES,
                android.Manifest.permission.CAMERA);
        add.findViewById(R.id.photo_add_root).performClick();
        tapDialog("从手机相册中选择");
        Activity pick = AppHarness.next();
        Intent gallery = started();
        // The picker asks the system gallery through ACTION_GET_CONTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        java.io.File png = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "licence.png");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        shadowOf(pick).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(png)));
        // PickPhotoActivity finishes itself once the gallery result comes in; its own result then
        // goes to the form.
        assertTrue(pick.isFinishing());
        shadowOf(add).receiveResult(pick.getIntent(), shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        // The first photo slot shows once the picked image is ready.
        until(() -> add.findViewById(R.id.photo_root_0).getVisibility() == View.VISIBLE);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // as the start runs: the photo is read through the host's native graphics
    public void addACustomerItShowsInTheListAndProfile() throws Exception {
        Activity main = myCustomers();
        // Switches to the dailian stage before the more tab opens its menu.
        my(main, R.id.dailian).performClick();
        AppHarness.settle();
        main.findViewById(R.id.more_tab).performClick();
        RecyclerView menu = ShadowDialog.getLatestDialog().findViewById(R.id.menu_item_list);
        // Lays out the menu's RecyclerView so its first item exists to click.
        layout(menu);
        menu.getChildAt(0).findViewById(R.id.item).performClick(); // 新建客户, the first entry
        Activity add = AppHarness.next();
        add.findViewById(R.id.description_iv).performClick();
        // description_iv opens a list of two customer types; row 1 reads 保护.
        ListView types = AppHarness.next().findViewById(R.id.list);
        assertEquals(2, types.getCount());
        assertTrue(row(types, 1).contains("保护"));
        type(add, R.id.company_name_cn_et, "杭州新星纺织有限公司");
        type(add, R.id.contact_et, "周杰");
        type(add, R.id.contact_mobile_et, "13912345678");
        type(add, R.id.source_et, "展会");
        pickRegion(add);
        // The address field joins the four picked levels.
        assertEquals("浙江省杭州市西湖区文新街道", ((TextView) add.findViewById(R.id.address_tv)).getText().toString());
        // Reflection reaches the form's geocoder field and its host Geocoder, whose shadow answers
        // with this Address, so the saved lat is 30.2801.
        Object coder = field(add, "geocoder");
        android.location.Address found = new android.location.Address(java.util.Locale.CHINA);
        found.setLatitude(30.2801);
        found.setLongitude(120.1372);
        shadowOf((android.location.Geocoder) field(coder, "host")).setFromLocation(java.util.Collections.singletonList(found));
        type(add, R.id.address_detail_et, "文三路100号");
        // Typing the detail after the region gives the geocoder the full address; settle lets its
        // lookup run.
        AppHarness.settle();
        pickPhoto(add);
        add.findViewById(R.id.submit_btn).performClick();
        // Submitting uploads the photo and saves off the main thread, so this polls until the form
        // finishes.
        until(add::isFinishing);
        com.google.gson.JsonObject c = StubServer.store().row("customers", "name", "杭州新星纺织有限公司");
        assertEquals("30.2801", com.obtania.salesmanage.server.Store.s(c, "lat"));
        // addr is the region text followed by the typed detail.
        assertEquals("浙江省杭州市西湖区文新街道文三路100号", com.obtania.salesmanage.server.Store.s(c, "addr"));
        assertEquals("1", com.obtania.salesmanage.server.Store.s(c, "checkstatus"));
        String photo = com.obtania.salesmanage.server.Store.s(c, "source_credentials");
        // source_credentials is a JSON array holding one upload URL whose middle part is all
        // digits.
        assertTrue(photo, photo.matches("\\[\"http://sale\\.alpha\\.example/upload/\\d+/1\\.png\"]"));
        ListView list = stageList(main);
        // The shown stage now has four rows, including the new customer, which the next lines
        // open.
        assertEquals(4, rows(list));
        Intentioner_dedialsActivity detail = profile(main, "杭州新星纺织有限公司");
        assertEquals("杭州新星纺织有限公司", ((TextView) detail.findViewById(R.id.company_name)).getText().toString());
        assertEquals("未审核", ((TextView) detail.findViewById(R.id.company_status)).getText().toString());
    }

    /** Adds n protected customers of sales01, copies of 1001 under new cids and names. */
    static void addProtected(int n) {
        // Each copy takes cid 7000 plus the table size at that moment, so cids never repeat: with
        // 12 rows the first copy is 7012, named 保护客户12.
        com.google.gson.JsonArray customers = StubServer.store().table("customers");
        com.google.gson.JsonObject model = StubServer.store().row("customers", "cid", "1001");
        for (int i = 0; i < n; i++) {
            // A deep copy keeps 1001 itself unchanged while the copy keeps its other fields, such
            // as its owner.
            com.google.gson.JsonObject c = model.deepCopy();
            c.addProperty("cid", String.valueOf(7000 + customers.size()));
            c.addProperty("name", "保护客户" + customers.size());
            c.addProperty("checkstatus", 2);
            customers.add(c);
        }
    }

    static Object field(Object o, String name) throws ReflectiveOperationException {
        // getDeclaredField sees only the object's own class, so a field of a superclass throws
        // NoSuchFieldException.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    // ---- jobs ----

    @Test
    public void myCustomersByStageWithRowActions() {
        Activity main = myCustomers();
        ListView list = stageList(main);
        // The protected stage lists two customers, at positions 1 and 2 after the header.
        assertEquals(2, rows(list));
        assertTrue(row(list, 1).contains("杭州明达纺织有限公司"));
        assertTrue(row(list, 2).contains("浙江华美服饰有限公司"));
        my(main, R.id.dailian).performClick();
        AppHarness.settle();
        list = stageList(main);
        assertEquals(3, rows(list));
        View r = list.getAdapter().getView(1, null, list);
        // The row's add_contact_ll starts a screen for that row's customer, cid 1012.
        r.findViewById(R.id.add_contact_ll).performClick();
        Intent log = started();
        assertEquals("1012", log.getStringExtra("cid"));
        my(main, R.id.chendan).performClick();
        AppHarness.settle();
        list = stageList(main);
        assertEquals(3, rows(list));
        // The deal stage tab's label carries its count, here 3.
        assertTrue(((TextView) my(main, R.id.tv_chendan)).getText().toString().startsWith("成单客户(3)"));
    }


    @Test
    public void searchMyCustomersAndDealsByContact() {
        Activity main = myCustomers();
        my(main, R.id.search_btn).performClick();
        Activity find = AppHarness.next();
        // Searching 明达 in the protected stage finds one row; clicking it opens cid 1001.
        AppHarness.search(find.findViewById(R.id.edit), "明达");
        ListView list = ((PullToRefreshListView) find.findViewById(R.id.pulllist)).getRefreshableView();
        assertEquals(1, rows(list));
        list.performItemClick(null, 1, 1);
        assertEquals("1001", started().getStringExtra("cid"));
        // With the deal stage on, the search screen reports a miss by toast.
        my(main, R.id.chendan).performClick();
        my(main, R.id.search_btn).performClick();
        find = AppHarness.next();
        AppHarness.search(find.findViewById(R.id.edit), "没有这家");
        assertEquals("未查找到成单客户", ShadowToast.getTextOfLatestToast());
        // liner1 opens the search by type, which lists all 3 deals and then narrows to one by
        // contact name.
        find.findViewById(R.id.liner1).performClick();
        Activity byType = AppHarness.next();
        list = ((PullToRefreshListView) byType.findViewById(R.id.pulllist)).getRefreshableView();
        assertEquals(3, rows(list));
        ((TextView) byType.findViewById(R.id.edit)).setText("孙浩");
        byType.findViewById(R.id.sou).performClick();
        AppHarness.settle();
        assertEquals(1, rows(list));
        assertTrue(row(list, 1).contains("杭州瑞丰包装材料有限公司"));
    }


    /** The device is at lat, lng (GPS), as the host reports it. */
    static void deviceAt(double lat, double lng) {
        // Granted so the map can read the location and the card's phone button can call without
        // prompts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.CALL_PHONE);
        android.location.LocationManager lm = (android.location.LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.LOCATION_SERVICE);
        android.location.Location l = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        // Gives the fix the current time, so it is not an old one.
        l.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        // The GPS provider is on and reports this position as its last known location.
        shadowOf(lm).setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, l);
    }

    @Test
    public void myCustomersOnTheMapCallRouteDetail() throws Exception {
        deviceAt(30.2835, 120.1438);
        Activity main = myCustomers();
        my(main, R.id.jiahao).performClick();
        Activity map = AppHarness.next();
        View card = map.findViewById(R.id.detail_layout);
        com.baidu.mapapi.map.MapView mapView = map.findViewById(R.id.mapView);
        // One overlay per protected customer, two here.
        assertEquals(2, mapView.getMap().getOverlays().size());
        AppHarness.tapMarker(mapView, "1003");
        assertEquals("浙江华美服饰有限公司", ((TextView) card.findViewById(R.id.name)).getText().toString());
        // The card shows the distance from the device position in kilometres with two decimals.
        assertTrue(((TextView) card.findViewById(R.id.distance)).getText().toString().matches("距您3\\.\\d\\d公里"));
        // The phone button starts a call intent and then a screen for cid 1003, read in that order
        // from the queue.
        card.findViewById(R.id.mobile).performClick();
        Intent call = started();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13905710003", call.getDataString());
        assertEquals("1003", started().getStringExtra("cid"));
        card.findViewById(R.id.go_layout).performClick();
        // The route button passes the customer's latitude as endLat.
        assertEquals(30.2961, started().getDoubleExtra("endLat", 0), 1e-6);
        card.findViewById(R.id.xiala_la).performClick();
        assertEquals(Intentioner_dedialsActivity.class.getName(), started().getComponent().getClassName());
        my(main, R.id.chendan).performClick();
        my(main, R.id.jiahao).performClick();
        Activity deals = AppHarness.next();
        // In the deal stage the map title and overlay count follow the 3 deals.
        assertEquals("地图查看成单客户(3)", deals.getTitle().toString());
        assertEquals(3, ((com.baidu.mapapi.map.MapView) deals.findViewById(R.id.mapView)).getMap().getOverlays().size());
    }

    @Test
    public void profileTabsAndSalesLogPaging() {
        Intentioner_dedialsActivity detail = profile(myCustomers(), "浙江华美服饰有限公司");
        assertEquals("浙江华美服饰有限公司", ((TextView) detail.findViewById(R.id.company_name)).getText().toString());
        ViewGroup tags = detail.findViewById(R.id.tags_root);
        // The tab at index 3 holds the sales logs; the title counts all logs of cid 1003.
        tags.getChildAt(3).performClick();
        TextView title = detail.findViewById(R.id.title_style_0);
        int logs = StubServer.store().where("call_logs", "cid", "1003").size(); // more than a page (10)
        assertEquals("全部销售记录" + logs + "条", title.getText().toString());
        RecyclerView rv = detail.findViewById(R.id.content_list);
        // The first page holds 10 logs, and the adapter has one item more.
        assertEquals(10 + 1, rv.getAdapter().getItemCount());
        // Scrolling to the last item asks for the next page; 3 s of main looper time let the
        // scroll and the load finish.
        rv.smoothScrollToPosition(10);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        AppHarness.settle();
        // All logs are now loaded plus the extra item, and the app toasts that there are no more.
        assertEquals(logs + 1, rv.getAdapter().getItemCount());
        assertEquals("没有更多了", ShadowToast.getTextOfLatestToast());
    }


    @Test
    public void profileLinksAndCredentialPhotos() {
        Intentioner_dedialsActivity detail = profile(myCustomers(), "杭州明达纺织有限公司");
        assertEquals("已审核", ((TextView) detail.findViewById(R.id.company_status)).getText().toString());
        ViewGroup tags = detail.findViewById(R.id.tags_root);
        RecyclerView rv = detail.findViewById(R.id.content_list);
        // The tab at index 4 shows the customer count and the customer's site text.
        tags.getChildAt(4).performClick();
        layout(rv);
        assertEquals("共1个客户", ((TextView) detail.findViewById(R.id.title_style_0)).getText().toString());
        assertTrue(AppHarness.texts(detail).contains("mingda.trade.example"));
        tags.getChildAt(5).performClick();
        layout(rv);
        TextView links = null;
        // Keeps the last value text in view that starts with http.
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView v = rv.getChildAt(i).findViewById(R.id.value);
            if (v != null && v.getText().toString().startsWith("http")) links = v;
        }
        android.text.Spanned text = (android.text.Spanned) links.getText();
        // The link text holds two touchable spans; clicking the second opens the web screen on its
        // URL.
        Object[] spans = text.getSpans(0, text.length(), com.obtania.salesmanage.utils.LinkTouchMovementMethod.TouchableSpan.class);
        assertEquals(2, spans.length);
        ((android.text.style.ClickableSpan) spans[1]).onClick(links);
        Activity web = AppHarness.next();
        assertEquals("http://sale.alpha.example/shop/1001/about",
                shadowOf((android.webkit.WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
        tags.getChildAt(6).performClick();
        layout(rv);
        // Scrolls to the last item of tab 6 so the source proof row is laid out, then taps it.
        rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
        layout(rv);
        assertTrue(tap(rv, "来源凭证:"));
        Intent photos = started();
        // The photo screen gets the stored proof URLs as its urls list.
        assertEquals(java.util.Arrays.asList("http://sale.alpha.example/upload/seed/1001.png"), photos.getSerializableExtra("urls"));
    }

    @Test
    public void updateACustomerFromItsProfile() throws Exception {
        Activity main = myCustomers();
        // 杭州恒信机械制造有限公司 is listed in the dailian stage, so that stage is shown before opening its
        // profile.
        my(main, R.id.dailian).performClick();
        AppHarness.settle();
        Intentioner_dedialsActivity detail = profile(main, "杭州恒信机械制造有限公司");
        detail.findViewById(R.id.more_menu).performClick();
        tapDialog("更新客户");
        Activity edit = AppHarness.next();
        // The edit form opens filled with the stored contact, phone and region.
        assertEquals("刘洋", ((TextView) edit.findViewById(R.id.contact_et)).getText().toString());
        assertEquals("0571-88010002", ((TextView) edit.findViewById(R.id.contact_phone_et)).getText().toString());
        assertEquals("浙江省杭州市滨江区长河街道", ((TextView) edit.findViewById(R.id.address_tv)).getText().toString());
        type(edit, R.id.contact_et, "刘洋洋");
        type(edit, R.id.source_et, "转介绍");
        pickPhoto(edit);
        edit.findViewById(R.id.submit_btn).performClick();
        until(edit::isFinishing);
        assertEquals("刘洋洋", com.obtania.salesmanage.server.Store.s(StubServer.store().row("customers", "cid", "1002"), "contactname"));
        Intentioner_dedialsActivity again = profile(main, "杭州恒信机械制造有限公司");
        List<String> shown = shownRows(again.findViewById(R.id.content_list));
        assertTrue(shown.contains("刘洋洋"));
        // The saved addr keeps the region and adds the stored detail after it.
        assertEquals("浙江省杭州市滨江区长河街道江南大道588号", com.obtania.salesmanage.server.Store.s(StubServer.store().row("customers", "cid", "1002"), "addr"));
    }

    @Test
    public void visitPlanForTomorrowTenOClock() {
        Activity main = myCustomers();
        ListView list = stageList(main);
        // Row 1's visit_apply_ll opens a dialog with a date and a time picker.
        list.getAdapter().getView(1, null, list).findViewById(R.id.visit_apply_ll).performClick();
        AppHarness.settle();
        Dialog picker = ShadowDialog.getLatestDialog();
        java.util.Calendar day = java.util.Calendar.getInstance();
        // Tomorrow's date and hour 10 are set on the pickers, so the plan is stored as
        // Store.day(1) plus 10:00:00.
        day.add(java.util.Calendar.DATE, 1);
        ((android.widget.DatePicker) find(picker.getWindow().getDecorView(), android.widget.DatePicker.class))
                .updateDate(day.get(java.util.Calendar.YEAR), day.get(java.util.Calendar.MONTH), day.get(java.util.Calendar.DAY_OF_MONTH));
        ((android.widget.TimePicker) find(picker.getWindow().getDecorView(), android.widget.TimePicker.class)).setHour(10);
        picker.findViewById(R.id.confirm).performClick();
        AppHarness.settle();
        List<com.google.gson.JsonObject> plans = StubServer.store().where("visit_applies", "cid", "1001");
        // Exactly one visit plan exists for cid 1001 after confirming.
        assertEquals(1, plans.size());
        assertEquals(com.obtania.salesmanage.server.Store.day(1) + " 10:00:00", com.obtania.salesmanage.server.Store.s(plans.get(0), "visit_time"));
    }

    static View find(View v, Class<?> type) {
        // Depth-first, returning the first view of the type or null.
        if (type.isInstance(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), type);
                if (f != null) return f;
            }
        }
        return null;
    }

    @Test
    public void giveUpBackToThePool() {
        StubServer.store().row("customers", "cid", "1003").addProperty("checkstatus", 1); // 1001 is the last high-intent one
        Activity main = myCustomers();
        Intentioner_dedialsActivity detail = profile(main, "杭州明达纺织有限公司");
        detail.findViewById(R.id.more_menu).performClick();
        // The first tap picks the menu entry; the second confirms in a dialog with the same text.
        tapDialog("扔回公海");
        tapDialog("扔回公海");
        assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
        assertEquals("0", com.obtania.salesmanage.server.Store.s(StubServer.store().row("customers", "cid", "1001"), "checkstatus"));
        // Giving the customer up sets its checkstatus to 0 and clears its uid.
        assertEquals("", com.obtania.salesmanage.server.Store.s(StubServer.store().row("customers", "cid", "1001"), "uid"));
        main.findViewById(R.id.main_switch_protect_layout).performClick(); // reloads the tab
        AppHarness.settle();
        assertEquals(0, rows(stageList(main)));
    }

    @Test
    public void transferFromTheProfile() {
        Intentioner_dedialsActivity detail = profile(myCustomers(), "杭州明达纺织有限公司");
        detail.findViewById(R.id.more_menu).performClick();
        tapDialog("转出");
        // Picks colleague 赵丽 from the transfer dialog, then confirms.
        tapDialog("赵丽");
        tapDialog("确定");
        assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
        // The customer now belongs to uid 102.
        assertEquals("102", com.obtania.salesmanage.server.Store.s(StubServer.store().row("customers", "cid", "1001"), "uid"));
    }

    @Test
    public void transferADealThroughTheColleagueList() {
        for (String cid : new String[]{"1008", "1011"}) StubServer.store().row("customers", "cid", cid).addProperty("uid", "102"); // 1007 is my last deal
        Activity main = myCustomers();
        my(main, R.id.chendan).performClick();
        AppHarness.settle();
        ListView list = stageList(main);
        View deal = null;
        // Positions run 1 to rows(list) after the header; the last matching row is kept.
        for (int p = 1; p <= rows(list); p++) {
            if (row(list, p).contains("杭州瑞丰包装材料有限公司")) deal = list.getAdapter().getView(p, null, list);
        }
        deal.findViewById(R.id.zhuanchu).performClick();
        Activity people = AppHarness.next();
        android.widget.ExpandableListView el = people.findViewById(R.id.expandlist);
        // Builds the first colleague of group 0 and clicks it to select them before RButton
        // confirms.
        el.getExpandableListAdapter().getChildView(0, 0, false, null, el).performClick();
        people.findViewById(R.id.RButton).performClick();
        tapDialog("完成");
        assertEquals("转出成功", ShadowToast.getTextOfLatestToast());
        assertEquals("102", com.obtania.salesmanage.server.Store.s(StubServer.store().row("customers", "cid", "1007"), "uid"));
        VisitJobsTest.back(main, people);
        // After the transfer and going back, no deals are left in the stage.
        assertEquals(0, rows(stageList(main)));
    }
}
