/*
 * Robolectric tests of the map screen and the screens it and the logistics form open. They cover
 * the nearby company search with radius, keyword, status filter, sort and paging; marker taps;
 * place search and its history; picking an address; directions handed to an installed map app; and
 * editing the logistics profile's cities and contacts. HostGeocoder stands in for Geocoder. setUp
 * seeds it with one place at LAT/LNG, grants fine location, enables GPS and sets the last known
 * fix on that same point. Helpers lay lists out at full size so rows exist as child views and find
 * views by text. returnTo delivers a finished screen's result to its caller through receiveResult.
 */
package com.obtania.salesmanage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.google.gson.JsonObject;
import com.obtania.salesmanage.server.StubServer;
import com.obtania.salesmanage.ui.activity.EditLogisticsInfoActivity;
import com.obtania.salesmanage.ui.activity.NearByActivity;
import com.obtania.salesmanage.ui.activity.NeedpalceActivity;
import com.obtania.salesmanage.ui.activity.PhotoDialogActivity;
import com.obtania.salesmanage.ui.activity.SearchAddressActivity;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.SharePreferencesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Map search, places, directions and logistics. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostGeocoder.class)
public class MapJobsTest {
    /**
     * This is the user's fix and the seeded place. It shows up later as slat=30.28&slon=120.14 in
     * the navigation link.
     */
    static final double LAT = 30.2800, LNG = 120.1400;

    /**
     * Unlike HostGeocoder.place, this sets a feature name, so HostGeocoder's name lookup also
     * matches any query that contains that name.
     */
    static Address place(String name, String line, double lat, double lng) {
        Address a = new Address(Locale.CHINA);
        a.setFeatureName(name);
        a.setAddressLine(0, line);
        a.setLocality("杭州市");
        a.setSubLocality("西湖区");
        a.setThoroughfare("文三路");
        a.setLatitude(lat);
        a.setLongitude(lng);
        return a;
    }

    @Before
    public void setUp() {
        AppHarness.start();
        HostGeocoder.reset();
        // The seeded place lies on the fix itself, within HostGeocoder's 500 m reach, so a reverse
        // lookup of the user's position answers with this address line.
        HostGeocoder.places.add(place("文三路", "杭州市西湖区文三路", LAT, LNG));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(LAT);
        here.setLongitude(LNG);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    static NearByActivity openMap(String user, int entry) {
        Activity main = AppHarness.login(user, "123456");
        main.findViewById(entry).performClick();
        // The cast fails with ClassCastException if the tapped entry opened any screen other than
        // NearByActivity.
        return (NearByActivity) AppHarness.next();
    }

    static NearByActivity salesMap() {
        return openMap("sales01", R.id.enter_map);
    }

    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Lays a list out as the screen would show it in full. */
    static ViewGroup laidOut(Activity a, int id) {
        ViewGroup list = a.findViewById(id);
        // An exact 1080-pixel width and up to 20000 pixels of height let a RecyclerView bind every
        // row of these short lists. Without a layout pass, getChildCount would be 0.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 20000);
        return list;
    }

    /** Names and infos of the sheet's rows as shown. */
    static List<String> rows(Activity map) {
        ViewGroup list = laidOut(map, R.id.search_list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Only children that have a name view count as rows, so rows of other kinds are
            // skipped. Each entry is the name and info joined by a space, as in the strings
            // asserted below.
            if (row.findViewById(R.id.name) != null) out.add(text(row, R.id.name) + " " + text(row, R.id.info));
        }
        return out;
    }

    /** Taps the shown view whose text is t inside root. */
    static void tap(View root, String t) {
        View v = find(root, t);
        // Fails with the wanted text as the message when nothing matches, before the click. The
        // settle afterwards runs whatever the click queued.
        assertNotNull(t, v);
        v.performClick();
        AppHarness.settle();
    }

    static View find(View v, String t) {
        // A depth-first search returning the first TextView whose whole text equals t. A partial
        // match does not count, and a view earlier in child order wins over later ones.
        if (v instanceof TextView && t.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), t);
            if (f != null) return f;
        }
        return null;
    }

    static void radius(Activity map, String label) {
        map.findViewById(R.id.area_radius).performClick();
        // The radius list exists as children only after the layout pass, which is why it goes
        // through laidOut before the tap.
        tap(laidOut(map, R.id.area_radius_list), label);
    }

    /** Hands the finished screen's result back to the screen that opened it. */
    static void returnTo(Activity caller, Activity done) {
        assertTrue(done.isFinishing());
        // The caller receives the done screen's start intent, result code and result data, then
        // settles so its onActivityResult work finishes.
        shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        AppHarness.settle();
    }

    @Test
    public void salesFindsCompaniesAroundThemAndWidensTheRadius() {
        NearByActivity map = salesMap();
        // located: the nearest first, at the distance the server computed from the stored positions
        assertEquals("为您找到2家企业", text(map, R.id.search_summary));
        assertEquals("杭州明达纺织有限公司 距您539米 | 电话接通率100% | 1个销售拜访1次", rows(map).get(0));
        // Widening to 10 km gives 6 companies. Index 5 is the last and farthest, at 6589 m.
        radius(map, "10km内");
        assertEquals("为您找到6家企业", text(map, R.id.search_summary));
        assertEquals("杭州博远照明电器有限公司 距您6589米 | 电话接通率0% | 0个销售拜访0次", rows(map).get(5));
        BaiduMap baidu = ((MapView) map.findViewById(R.id.mapView)).getMap();
        // Only markers carrying extra info are counted, so there is exactly one per company in the
        // list.
        assertEquals(6, baidu.getOverlays().stream().filter(o -> o instanceof Marker && ((Marker) o).getExtraInfo() != null).count());
        // the team list (getmanausers) is kept for later
        assertTrue(SharePreferencesUtil.getInstance().getStringValue(Constants.UID_INFO).contains("周敏"));
    }

    @Test
    public void memberManagerSeesTheSalesAndManagerOfEachCompany() {
        // The member manager reaches the map from main_switch_map_layout. Each row there gains a
        // saler_info line naming the sales person and the customer manager.
        NearByActivity map = openMap("member01", R.id.main_switch_map_layout);
        View row = laidOut(map, R.id.search_list).getChildAt(0);
        assertEquals("销售：王小明 | 客户经理：李建国", text(row, R.id.saler_info));
    }

    @Test
    public void keywordStatusFilterAndSortNarrowAndOrderTheResults() {
        NearByActivity map = salesMap();
        radius(map, "10km内");
        // Within 10 km, the keyword narrows 6 companies to 4, and the status filter confirmed
        // afterwards narrows those to 1.
        AppHarness.search(map.findViewById(R.id.input_keyword), "西湖区");
        assertEquals("为您找到4家企业", text(map, R.id.search_summary));
        map.findViewById(R.id.filter).performClick();
        tap(map.findViewById(R.id.filter_root), "公海");
        map.findViewById(R.id.confirm).performClick();
        AppHarness.settle();
        assertEquals("为您找到1家企业", text(map, R.id.search_summary));
        assertTrue(rows(map).get(0).startsWith("杭州金鼎五金有限公司"));
        // Clearing the keyword leaves the status filter in place, so the sort below orders only
        // the companies that filter lets through.
        AppHarness.search(map.findViewById(R.id.input_keyword), "");
        map.findViewById(R.id.sort).performClick();
        tap(map.findViewById(R.id.sort_root), "添加时间");
        // newest first among the public-pool companies within 10 km
        assertTrue(rows(map).get(0).startsWith("杭州金鼎五金有限公司"));
        assertTrue(rows(map).get(1).startsWith("杭州东方化工有限公司"));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() {
        NearByActivity map = salesMap();
        radius(map, "15km内");
        // At 15 km the first page holds 10 rows. Smooth-scrolling to position 10, with two seconds
        // of idling so the scroll finishes, loads the next page, making 11.
        assertEquals("为您找到10家企业", text(map, R.id.search_summary));
        RecyclerView list = map.findViewById(R.id.search_list);
        list.smoothScrollToPosition(10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AppHarness.settle();
        assertEquals("为您找到11家企业", text(map, R.id.search_summary));
        assertTrue(rows(map).get(10).startsWith("杭州良渚陶瓷有限公司"));
    }

    @Test
    public void tappingAMarkerSearchesAroundThatCompany() {
        NearByActivity map = salesMap();
        // The tapped marker is found by its cid, 1006, and that company becomes the new centre
        // shown in address_tv.
        AppHarness.tapMarker(map.findViewById(R.id.mapView), "1006");
        assertEquals("杭州金鼎五金有限公司", text(map, R.id.address_tv));
        // The rows are not ordered by the distance they show from the user: 539 m comes last. The
        // order follows the tapped company instead.
        assertEquals(List.of("杭州金鼎五金有限公司 距您1279米 | 电话接通率0% | 0个销售拜访0次", "杭州绿源家居用品有限公司 距您2259米 | 电话接通率0% | 0个销售拜访0次",
                "杭州明达纺织有限公司 距您539米 | 电话接通率100% | 1个销售拜访1次"), rows(map));
    }

    @Test
    public void withLocationOffTheMapAsksToTurnItOnAndExitCloses() {
        // GPS is switched off before the map opens, so the screen asks for location services
        // instead of searching. Its exit button then finishes the map.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        NearByActivity map = salesMap();
        assertTrue(AppHarness.texts(map).contains("系统检测到未开启定位服务,请开启"));
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "退出");
        assertTrue(map.isFinishing());
    }

    @Test
    public void searchingAPlacePicksACustomerAndSearchesAroundIt() {
        NearByActivity map = salesMap();
        map.findViewById(R.id.address_tv).performClick();
        SearchAddressActivity search = (SearchAddressActivity) AppHarness.next();
        // The place is added after the map has opened, so only this search can find it.
        HostGeocoder.places.add(place("古墩路", "杭州市西湖区古墩路", 30.30, 120.11));
        AppHarness.search(search.findViewById(R.id.searchkey), "古墩路");
        ListView suggest = search.findViewById(R.id.suggest_list);
        // the server's customers on that road first, then the place of that name (not 文三路)
        assertEquals(3, suggest.getAdapter().getCount());
        // performItemClick returns true only when an item listener handled the click. Position 1
        // picks the second suggestion.
        assertTrue(suggest.performItemClick(null, 1, 1));
        returnTo(map, search);
        assertEquals("杭州良渚陶瓷有限公司", text(map, R.id.address_tv));
        // The picked customer becomes the search centre, and its row shows 12634 m from the user's
        // own fix.
        assertEquals("杭州良渚陶瓷有限公司 距您12634米 | 电话接通率0% | 0个销售拜访0次", rows(map).get(0));
    }

    @Test
    public void placeHistoryIsListedPickedAndCleared() {
        NearByActivity map = salesMap();
        map.findViewById(R.id.address_tv).performClick();
        SearchAddressActivity search = (SearchAddressActivity) AppHarness.next();
        AppHarness.search(search.findViewById(R.id.searchkey), "文三路");
        ((ListView) search.findViewById(R.id.suggest_list)).performItemClick(null, 0, 0);
        returnTo(map, search);
        map.findViewById(R.id.address_tv).performClick();
        search = (SearchAddressActivity) AppHarness.next();
        tap(search.findViewById(R.id.search_history_list), "杭州明达纺织有限公司");
        // The history row's tap sets the result's address extra to that entry's name.
        assertEquals("杭州明达纺织有限公司", shadowOf(search).getResultIntent().getStringExtra("address"));
        map.findViewById(R.id.address_tv).performClick();
        search = (SearchAddressActivity) AppHarness.next();
        search.findViewById(R.id.clear_history).performClick();
        assertEquals(0, ((ListView) search.findViewById(R.id.history_list)).getAdapter().getCount());
        // The screen is finished without a result, so the map is not moved. The next search screen
        // must then show an empty history.
        search.finish();
        map.findViewById(R.id.address_tv).performClick();
        assertEquals(0, ((ViewGroup) AppHarness.next().findViewById(R.id.search_history_list)).getChildCount());
    }

    /** The logistics screen, opened as the visit record opens it. */
    static EditLogisticsInfoActivity logistics(String cid) {
        AppHarness.login("sales01", "123456");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), EditLogisticsInfoActivity.class);
        i.putExtra("cid", cid);
        // The form is built directly with the cid extra instead of through the visit record, after
        // logging in so that requests carry a session.
        EditLogisticsInfoActivity a = Robolectric.buildActivity(EditLogisticsInfoActivity.class, i).setup().get();
        AppHarness.settle();
        return a;
    }

    @Test
    public void pickingAnAddressOnTheMapReturnsItWithItsPosition() {
        EditLogisticsInfoActivity form = logistics("1004");
        form.findViewById(R.id.company_address_rl).performClick();
        NeedpalceActivity pick = (NeedpalceActivity) AppHarness.next();
        // The pick screen opens on the address that HostGeocoder returns for the user's fix.
        assertEquals("杭州市西湖区文三路", text(pick, R.id.address));
        pick.findViewById(R.id.relocation).performClick();
        SearchAddressActivity search = (SearchAddressActivity) AppHarness.next();
        // The seeded geocoder table has no place for this name, so the suggestion picked is not a
        // geocoder place.
        AppHarness.search(search.findViewById(R.id.searchkey), "滨安路");
        ((ListView) search.findViewById(R.id.suggest_list)).performItemClick(null, 0, 0);
        returnTo(pick, search);
        pick.findViewById(R.id.RButton).performClick();
        returnTo(form, pick);
        assertEquals("杭州联创电子科技有限公司", text(form, R.id.company_address_tv));
        form.findViewById(R.id.RButton).performClick();
        AppHarness.settle();
        JsonObject saved = StubServer.store().row("logistics", "cid", "1004");
        // The position saved is the picked entry's, not the user's fix at 30.28, 120.14.
        assertEquals("30.20087", saved.get("lat").getAsString());
        assertEquals("120.20511", saved.get("lng").getAsString());
    }

    @Test
    public void directionsToACompanyOpenTheOtherMapAppOnTheRoute() {
        // the host has the other map app
        PackageInfo amap = new PackageInfo();
        amap.packageName = "com.autonavi.minimap";
        // Installing this package and granting CALL_PHONE set up the host before the map opens:
        // the route chooser offers this app, and the mobile tap below dials through ACTION_CALL.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(amap);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        NearByActivity map = salesMap();
        ListView list = map.findViewById(R.id.list);
        list.performItemClick(null, 0, 0);
        View card = map.findViewById(R.id.detail_layout);
        // the card reads the map search's row: address, main contact and numbers, protected status
        assertEquals(List.of("杭州明达纺织有限公司", "杭州市西湖区文三路90号", "陈刚", "0571-88010001", "13905710001"),
                List.of(text(card, R.id.name), text(card, R.id.address), text(card, R.id.contact_name), text(card, R.id.tel), text(card, R.id.mobile)));
        assertEquals(View.VISIBLE, card.findViewById(R.id.image_logo).getVisibility());
        card.findViewById(R.id.xiala_la).performClick();
        // xiala_la starts the next screen with ishighintion set to true for this protected
        // company. For the second row, the same button carries cid 1006.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getBooleanExtra("ishighintion", false));
        card.findViewById(R.id.mobile).performClick();
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL + " tel:13905710001", dial.getAction() + " " + dial.getDataString());
        card.performClick();
        list.performItemClick(null, 1, 1);
        assertEquals("杭州金鼎五金有限公司", text(map.findViewById(R.id.detail_layout), R.id.name));
        map.findViewById(R.id.detail_layout).findViewById(R.id.xiala_la).performClick();
        assertEquals("1006", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("cid"));
        map.findViewById(R.id.go_layout).performClick();
        PhotoDialogActivity route = (PhotoDialogActivity) AppHarness.next();
        route.findViewById(R.id.gaode_layout).performClick();
        Intent navi = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // slat and slon are the user's fix with trailing zeros dropped; lat and lon are the
        // company's position.
        assertEquals("androidamap://navi?sourceApplication=销售CRM&slat=30.28&slon=120.14&sname=我的位置&lat=30.2799&lon=120.1267&dname=杭州金鼎五金有限公司&dev=0", navi.getDataString());
        // or the Baidu map app, on the transit route between the same two points (a second later)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        map.findViewById(R.id.go_layout).performClick();
        AppHarness.next().findViewById(R.id.baidu_layout).performClick();
        assertEquals("baidumap://map/direction?origin=latlng:30.28,120.14|name:我的位置&destination=latlng:30.2799,120.1267|name:杭州金鼎五金有限公司"
                + "&mode=transit&src=com.obtania.salesmanage", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void editingTheLogisticsProfileIsStoredAndShownAgain() {
        EditLogisticsInfoActivity form = logistics("1001");
        assertEquals("杭州明达纺织有限公司", text(form, R.id.company_name_edt));
        assertEquals("宁波市", text(form, R.id.company_sun_tv));
        ((EditText) form.findViewById(R.id.company_website_edt)).setText("www.mingda-textile.example");
        form.findViewById(R.id.company_sun_rl).performClick();
        Activity cities = AppHarness.next();
        ViewGroup list = laidOut(cities, R.id.my_list);
        View hz = find(list, "杭州市");
        ((View) hz.getParent()).findViewById(R.id.select_cb).performClick();
        cities.findViewById(R.id.RButton).performClick();
        returnTo(form, cities);
        // A newly checked city is appended after the one already saved, joined by a comma.
        assertEquals("宁波市,杭州市", text(form, R.id.company_sun_tv));
        form.findViewById(R.id.RButton).performClick();
        AppHarness.settle();
        assertTrue(form.isFinishing());
        // Saving without picking the address again keeps the stored latitude.
        assertEquals("the position stays when the address isn't picked again", "30.283512", StubServer.store().row("logistics", "cid", "1001").get("lat").getAsString());
        form = logistics("1001");
        // Reopening the form loads the website and cities back from the store, so this proves they
        // were saved, not only shown.
        assertEquals("www.mingda-textile.example", text(form, R.id.company_website_edt));
        assertEquals("宁波市,杭州市", text(form, R.id.company_sun_tv));
    }

    @Test
    public void uncheckingACityDropsThatCityNotTheLastOneChecked() {
        EditLogisticsInfoActivity form = logistics("1001");
        form.findViewById(R.id.company_sun_rl).performClick();
        Activity cities = AppHarness.next();
        ViewGroup list = laidOut(cities, R.id.my_list);
        ((View) find(list, "杭州市").getParent()).findViewById(R.id.select_cb).performClick();
        ((View) find(list, "宁波市").getParent()).findViewById(R.id.select_cb).performClick();
        cities.findViewById(R.id.RButton).performClick();
        returnTo(form, cities);
        assertEquals("杭州市", text(form, R.id.company_sun_tv));
    }

    @Test
    public void aShortContactPhoneIsRefusedWithTheFormsMessage() {
        EditLogisticsInfoActivity form = logistics("1001");
        // Contact fields carry fixed numeric ids inside contact_dyn_lin. Id 6 is the first
        // contact's phone, and 12345 is too short for the form's check.
        EditText tel = form.findViewById(R.id.contact_dyn_lin).findViewById(6);
        tel.setText("12345");
        form.findViewById(R.id.RButton).performClick();
        AppHarness.settle();
        // A refused save keeps the form open and leaves the stored phone unchanged. The message
        // comes in a custom toast view's tipTextView.
        assertFalse(form.isFinishing());
        assertEquals("13905710001", StubServer.store().row("logistics", "cid", "1001").getAsJsonArray("contacts").get(0).getAsJsonObject().get("tel").getAsString());
        assertEquals("请检查电话号码格式！", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tipTextView)).getText().toString());
    }

    @Test
    public void anAddedContactIsDeletedAgainAndTheTypedEditsAreSaved() {
        EditLogisticsInfoActivity form = logistics("1001");
        ViewGroup contacts = form.findViewById(R.id.contact_dyn_lin);
        ((EditText) contacts.findViewById(8)).setText("chengang88");
        form.findViewById(R.id.add_contactor_rl).performClick();
        ((View) find(contacts, "联系人2").getParent()).findViewById(12).performClick();
        assertEquals(1, contacts.getChildCount());
        assertEquals("chengang88", text(contacts, 8));
        form.findViewById(R.id.RButton).performClick();
        AppHarness.settle();
        assertEquals("chengang88", StubServer.store().row("logistics", "cid", "1001").getAsJsonArray("contacts").get(0).getAsJsonObject().get("wechat").getAsString());
    }
}
