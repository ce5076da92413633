/*
 * Robolectric tests drive the follow-up, visit-plan and clock-in screens of a logged-in user,
 * checking both what the lists show and what ends up in the server's store read through
 * StubServer.store(). The static helpers form a small vocabulary: followUps and plans open tabs,
 * child finds the visible child fragment, list, row, index, names and column read a list's rows
 * bound fresh from its adapter, and pick and back carry a picker activity's result to the screen
 * that opened it. deviceAt and at build GPS fixes for the shadow LocationManager, and
 * HostGeocoder, installed as a shadow through @Config, answers addresses for the places given to
 * it.
 */
package com.obtania.salesmanage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.google.gson.JsonObject;
import com.obtania.salesmanage.server.Store;
import com.obtania.salesmanage.server.StubServer;
import com.obtania.salesmanage.ui.fragment.FollowUpFragment;
import com.obtania.salesmanage.ui.activity.DakaActivity;
import com.obtania.salesmanage.ui.activity.MainActivityForSales;
import com.obtania.salesmanage.ui.fragment.MyVisitApplyFragment;
import com.obtania.salesmanage.ui.fragment.MyVisitClockFragment;
import com.obtania.salesmanage.ui.fragment.MyVisitFragment;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.SharePreferencesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Visits, visit plans and clock-in, from the login on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostGeocoder.class)
public class VisitJobsTest {
    /**
     * Before each test the harness is started and HostGeocoder is reset; tests that need an
     * address give it again through deviceAt or HostGeocoder.place.
     */
    @Before
    public void setUp() {
        AppHarness.start();
        HostGeocoder.reset();
    }

    /** The picker's result handed back to the screen that asked for it, as the host does. */
    static void back(Activity from, Activity picker) {
        // The picker must already have finished itself, otherwise no result was set.
        ShadowActivity p = shadowOf(picker);
        assertTrue(picker.isFinishing());
        // The result is delivered to the calling screen keyed by the picker's own starting intent,
        // and settle lets the calling screen act on it before the test reads anything.
        shadowOf(from).receiveResult(picker.getIntent(), p.getResultCode(), p.getResultIntent());
        AppHarness.settle();
    }

    static <T extends Fragment> T child(Fragment parent, Class<T> c) {
        // Hidden fragments of the same class are skipped, so the one on screen is found; null
        // comes back when no visible match exists.
        for (Fragment f : parent.getChildFragmentManager().getFragments()) if (c.isInstance(f) && !f.isHidden()) return c.cast(f);
        return null;
    }

    static FollowUpFragment followUps(FragmentActivity main) {
        // Clicking the follow-up switch and settling must add the fragment; the first
        // FollowUpFragment in the activity's manager is returned, and the test fails when none was
        // added.
        main.findViewById(R.id.main_switch_followup_layout).performClick();
        AppHarness.settle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof FollowUpFragment) return (FollowUpFragment) f;
        throw new AssertionError("no follow-up tab");
    }

    static ListView list(Fragment f) {
        // getRefreshableView gives the plain ListView inside the pull-to-refresh wrapper, whose
        // adapter positions include header and footer views.
        return ((PullToRefreshListView) f.getView().findViewById(R.id.my_list)).getRefreshableView();
    }

    /** Row i (0-based, after the list's header) bound as the list shows it. */
    static View row(ListView l, int i) {
        // No recycled view is passed, so the row is bound fresh from the adapter's current data;
        // with one header view, i = 0 asks the adapter for position 1.
        return l.getAdapter().getView(i + l.getHeaderViewsCount(), null, l);
    }

    /** The row of the visit or plan with this id. */
    static View row(ListView l, String id) {
        return row(l, index(l, id));
    }

    static int index(ListView l, String id) {
        // The bound leaves out headers and footers; with an adapter count of 6, one header and one
        // footer, data rows 0 to 3 are checked at adapter positions 1 to 4.
        for (int i = 0; i < l.getAdapter().getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount(); i++) {
            Object item = l.getAdapter().getItem(i + l.getHeaderViewsCount());
            try {
                // getId is called by reflection, so any item type with such a method works; equals
                // against the returned object means a getId that returns a non-String never
                // matches.
                if (id.equals(item.getClass().getMethod("getId").invoke(item))) return i;
            } catch (ReflectiveOperationException e) {
                // An item without a getId method fails the test through this
                // IllegalStateException.
                throw new IllegalStateException(e);
            }
        }
        // Reaching here means no data row carried the id.
        throw new AssertionError("no row " + id);
    }

    static List<String> names(ListView l) {
        return column(l, R.id.name);
    }

    static List<String> column(ListView l, int id) {
        List<String> out = new ArrayList<>();
        Adapter a = l.getAdapter();
        // Every data row is bound fresh and its view id read as text; a row lacking that view, or
        // holding a non-TextView there, fails with an exception.
        for (int i = l.getHeaderViewsCount(); i < a.getCount() - l.getFooterViewsCount(); i++) {
            out.add(((TextView) a.getView(i, null, l).findViewById(id)).getText().toString());
        }
        return out;
    }

    @Test
    public void followUpsListMyVisitsAndFilterThemByStatus() {
        FragmentActivity main = (FragmentActivity) AppHarness.login("sales01", "123456");
        FollowUpFragment fu = followUps(main);
        Fragment visits = child(fu, MyVisitFragment.class);
        assertNotNull(visits);
        List<String> all = names(list(visits));
        // The unfiltered visit list must hold all three customers named here.
        assertTrue(all.containsAll(List.of("杭州瑞丰包装材料有限公司", "宁波海天塑料制品有限公司", "杭州明达纺织有限公司")));
        // The status filter opens a picker activity; its choice at position 2 is taken and the
        // result handed back to the main screen.
        fu.getView().findViewById(R.id.search_by_check_status_ll).performClick();
        Activity picker = AppHarness.next();
        ListView choices = picker.findViewById(R.id.list);
        shadowOf(choices).performItemClick(2);
        back(main, picker);
        List<String> valid = names(list(visits));
        // Filtering must shorten the list while keeping the two valid visits.
        assertTrue(valid.size() < all.size() && valid.containsAll(List.of("宁波海天塑料制品有限公司", "杭州明达纺织有限公司")));
        assertFalse("the one still to review is left out", valid.contains("杭州瑞丰包装材料有限公司"));
        // Putting the status column into a HashSet leaves the distinct values, so exactly one
        // status may remain across all rows.
        assertEquals(List.of("有效"), new ArrayList<>(new java.util.HashSet<>(column(list(visits), R.id.check_status_tv))));
        // The time filter is applied on top of the status filter, leaving the two visits that fall
        // on the first quick time.
        today(main, fu);
        assertEquals(List.of("杭州恒信机械制造有限公司", "宁波海天塑料制品有限公司"), names(list(visits)));

        // Search opens its own screen with its own pull-to-refresh list, filled after the search
        // button is pressed and pending work settles.
        fu.getView().findViewById(R.id.sou).performClick();
        Activity search = AppHarness.next();
        ((EditText) search.findViewById(R.id.edit)).setText("瑞丰");
        search.findViewById(R.id.sou).performClick();
        AppHarness.settle();
        assertEquals(List.of("杭州瑞丰包装材料有限公司"), names(((PullToRefreshListView) search.findViewById(R.id.pulllist)).getRefreshableView()));

        // The clock-in tab lists customers in its customer column rather than the name column.
        fu.getView().findViewById(R.id.clock_layout).performClick();
        AppHarness.settle();
        Fragment clocks = child(fu, MyVisitClockFragment.class);
        ListView cl = ((PullToRefreshListView) clocks.getView().findViewById(R.id.pulllist)).getRefreshableView();
        assertEquals(List.of("杭州瑞丰包装材料有限公司", "杭州明达纺织有限公司"), column(cl, R.id.customer));

        fu.getView().findViewById(R.id.visit_apply_layout).performClick();
        AppHarness.settle();
        ListView pl = list(child(fu, MyVisitApplyFragment.class));
        // The plan tab shows four plans before any time filter, and none after the first quick
        // time is picked.
        assertEquals(4, names(pl).size());
        today(main, fu);
        assertEquals("no plan for today", List.of(), names(pl));
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp") // a phone's height, with room to pull
    public void myClockInsPageOnAfterALastPage() {
        FragmentActivity main = (FragmentActivity) AppHarness.login("sales01", "123456");
        FollowUpFragment fu = followUps(main);
        fu.getView().findViewById(R.id.clock_layout).performClick();
        AppHarness.settle();
        View clocks = child(fu, MyVisitClockFragment.class).getView();
        // A first pull asks for page 2 while the store holds no more punches.
        MeetingJobsTest.pull(clocks, true); // page 2: nothing yet
        JsonObject punch = StubServer.store().row("punches", "id", "1");
        // Nine copies of punch 1 are added; because the loop stops at 9, appending a single digit
        // after the zero gives each copy a distinct call_time day.
        for (int day = 1; day <= 9; day++) {
            JsonObject p = punch.deepCopy();
            p.addProperty("call_time", "2020-01-0" + day + " 10:00:00");
            StubServer.store().table("punches").add(p);
        }
        MeetingJobsTest.pull(clocks, true);
        // A second pull after the empty page must ask for page 2 again and bring the list to three
        // customer rows.
        assertEquals("page 2 asked again", 3, column(MeetingJobsTest.list(clocks), R.id.customer).size());
    }

    /** Picks the first quick time (今天) of the shown follow-up tab. */
    static void today(FragmentActivity main, FollowUpFragment fu) {
        // Opens the time picker, takes position 0 and hands the choice back to the main screen.
        fu.getView().findViewById(R.id.search_by_time_ll).performClick();
        Activity picker = AppHarness.next();
        shadowOf((ListView) picker.findViewById(R.id.list)).performItemClick(0);
        back(main, picker);
    }

    @Test
    public void aVisitIsViewedEditedAndDeletedAndItsJointWorkWritten() {
        FragmentActivity main = (FragmentActivity) AppHarness.login("sales01", "123456");
        Fragment visits = child(followUps(main), MyVisitFragment.class);
        ListView l = list(visits);
        // performItemClick takes an adapter position, so the header count is added to the data
        // index from index().
        shadowOf(l).performItemClick(l.getHeaderViewsCount() + index(l, "8006"));
        Activity detail = AppHarness.next();
        assertEquals("现场演示", ((TextView) detail.findViewById(R.id.mark_tv)).getText().toString());
        // shown() reports View.isShown, true only when the view and every ancestor are visible.
        assertEquals("1002 has no site", List.of(false), shown(detail, R.id.maybe_website_root));

        row(l, "8001").findViewById(R.id.update_visit_ll).performClick();
        Activity edit = AppHarness.next();
        // The time row of an already reviewed visit is disabled.
        assertFalse("a reviewed visit keeps its time", edit.findViewById(R.id.door_time_layout).isEnabled());
        assertEquals("no sign dates here; 1001's site shown", List.of(false, true), shown(edit, R.id.maybe_date, R.id.maybe_website_root));
        ((EditText) edit.findViewById(R.id.mark_tv)).setText("二次上门，确认样品需求");
        // the customer's place confirmed at once on the map, the device elsewhere
        deviceAt(30.2500, 120.1700, "杭州市上城区解放路1号");
        // The map place picker is confirmed at once with its right button while the device sits
        // elsewhere; the stored address below stays the customer's, not the device's.
        edit.findViewById(R.id.address_layout).performClick();
        Activity place = AppHarness.next();
        place.findViewById(R.id.RButton).performClick();
        back(edit, place);
        // Saving must finish the edit screen after pending work settles.
        edit.findViewById(R.id.RButton).performClick();
        AppHarness.settle();
        assertTrue(edit.isFinishing());
        JsonObject v = StubServer.store().row("visits", "id", "8001");
        assertEquals("二次上门，确认样品需求", Store.s(v, "remark"));
        assertEquals(List.of("杭州市西湖区文三路90号", "30.283512", "120.143860"), List.of(Store.s(v, "visit_addr"), Store.s(v, "visit_lat"), Store.s(v, "visit_lng")));
        // The photo list was not touched, so the seeded path is kept as it was.
        assertEquals("[\"/upload/seed/8001.png\"]", v.get("visit_img").toString());

        // On a colleague's visit both the delete and edit controls are gone, leaving only the
        // joint-work entry.
        assertEquals("a colleague's visit: no delete or edit", List.of(View.GONE, View.GONE),
                List.of(row(l, "8003").findViewById(R.id.delete_visit_ll).getVisibility(), row(l, "8003").findViewById(R.id.update_visit_ll).getVisibility()));
        row(l, "8003").findViewById(R.id.edit_visit_friend_ll).performClick();
        Activity joint = AppHarness.next();
        assertEquals("1009 has no site", List.of(false, false), shown(joint, R.id.maybe_date, R.id.maybe_website_root));
        ((EditText) joint.findViewById(R.id.friend_edt)).setText("协助介绍物流方案");
        joint.findViewById(R.id.RButton).performClick();
        AppHarness.settle();
        assertEquals("协助介绍物流方案", Store.s(StubServer.store().row("visits", "id", "8003"), "joint_work_remark"));

        // Deleting asks for confirmation; once confirmed, the visit is gone from the store and its
        // customer from the list.
        row(l, "8002").findViewById(R.id.delete_visit_ll).performClick();
        confirm();
        assertNull(StubServer.store().row("visits", "id", "8002"));
        assertFalse(names(l).contains("杭州瑞丰包装材料有限公司"));
    }

    @Test
    public void aVisitsSavedPhotoSwappedForANewOneIsSavedWithTheNewOne() {
        // Media and camera permissions are granted before the screens start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA);
        FragmentActivity main = (FragmentActivity) AppHarness.login("sales01", "123456");
        ListView l = list(child(followUps(main), MyVisitFragment.class));
        row(l, "8001").findViewById(R.id.update_visit_ll).performClick();
        Activity edit = AppHarness.next();
        MemberJobsTest.photo(edit);
        // Closing slot 0 removes the saved photo, leaving only the one just added.
        edit.findViewById(R.id.photo_iv_close_0).performClick();
        edit.findViewById(R.id.RButton).performClick();
        AppHarness.settle();
        // The latest toast is the failure message, so a refused save shows its reason.
        assertTrue(ShadowToast.getTextOfLatestToast(), edit.isFinishing());
        String imgs = StubServer.store().row("visits", "id", "8001").get("visit_img").toString();
        // The pattern accepts a one-element array whose path has two digit-only parts, which the
        // seeded path with its word part can never match.
        assertTrue(imgs, imgs.matches("\\[\"/upload/\\d+/\\d+\\.png\"]"));
    }

    /**
     * Opens the follow-up tab, switches it to plans, and returns the visible plan list.
     */
    static ListView plans(FragmentActivity main) {
        FollowUpFragment fu = followUps(main);
        fu.getView().findViewById(R.id.visit_apply_layout).performClick();
        AppHarness.settle();
        return list(child(fu, MyVisitApplyFragment.class));
    }

    static List<Boolean> shown(Activity a, int... ids) {
        List<Boolean> out = new ArrayList<>();
        for (int id : ids) out.add(a.findViewById(id).isShown());
        return out;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The positive button of the dialog on screen (platform or appcompat). */
    static void confirm() {
        // Works with both appcompat and platform alert dialogs; any other kind of dialog fails
        // with a ClassCastException, and no dialog at all with a NullPointerException.
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE)).performClick();
        AppHarness.settle();
    }

    @Test
    public void aColleaguesPlanIsClaimedReleasedAndHisApplicationApproved() {
        // The plan list must include all four seeded plans.
        ListView l = plans((FragmentActivity) AppHarness.login("sales01", "123456"));
        assertTrue(names(l).containsAll(List.of("宁波立信汽配有限公司", "杭州联创电子科技有限公司", "宁波海天塑料制品有限公司", "杭州恒信机械制造有限公司")));
        assertEquals("领取", text(row(l, "9003"), R.id.get));
        // Claiming a colleague's plan writes the logged-in user's id 101 as assist_uid, and the
        // row's button and partner name change to match.
        row(l, "9003").findViewById(R.id.get).performClick();
        AppHarness.settle();
        assertEquals("101", Store.s(StubServer.store().row("visit_applies", "id", "9003"), "assist_uid"));
        assertEquals("取消领取", text(row(l, "9003"), R.id.get));
        assertEquals("王小明", text(row(l, "9003"), R.id.together));
        // Pressing the same button again releases the plan, emptying assist_uid and bringing back
        // the first label.
        row(l, "9003").findViewById(R.id.get).performClick();
        AppHarness.settle();
        assertEquals("", Store.s(StubServer.store().row("visit_applies", "id", "9003"), "assist_uid"));
        assertEquals("领取", text(row(l, "9003"), R.id.get));

        // On the user's own pending plan, both the review control and the clock-in button are
        // hidden.
        assertEquals("own pending plan: no review, no clock-in", List.of(View.GONE, View.GONE),
                List.of(row(l, "9001").findViewById(R.id.delete_visit_ll).getVisibility(), row(l, "9001").findViewById(R.id.clock_in).getVisibility()));
        assertEquals(View.VISIBLE, row(l, "9002").findViewById(R.id.clock_in).getVisibility());
        // On plan 9004 delete_visit_ll acts as approval: after confirming, a toast follows,
        // apply_status becomes 2 and the control is hidden.
        row(l, "9004").findViewById(R.id.delete_visit_ll).performClick();
        confirm();
        assertEquals("已通过该申请", ShadowToast.getTextOfLatestToast());
        assertEquals(2, Store.n(StubServer.store().row("visit_applies", "id", "9004"), "apply_status"));
        assertEquals(View.GONE, row(l, "9004").findViewById(R.id.delete_visit_ll).getVisibility());
    }

    /** The device is at lat/lng, reported by the host's location service (GPS) with this address. */
    static void deviceAt(double lat, double lng, String addr) {
        // Location permissions come first so the app may read the fix.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The address given here is what geocoding these coordinates returns.
        HostGeocoder.place(lat, lng, addr);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        // A 15 m accuracy and the current time make the fix recent and precise.
        fix.setAccuracy(15);
        fix.setTime(System.currentTimeMillis());
        // The same fix is set as last known and also pushed to listeners, and idling the main
        // looper delivers it before the method returns.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        shadowOf(lm).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void clockingInAtAPlannedVisitStoresTheHostsPositionAndCountsTheDay() {
        // The device is placed before login so the clock-in screen finds a position and address at
        // once.
        deviceAt(30.2012, 120.2049, "杭州市滨江区滨安路1180号");
        ListView l = plans((FragmentActivity) AppHarness.login("sales01", "123456"));
        row(l, "9002").findViewById(R.id.clock_in).performClick();
        Activity daka = AppHarness.next();
        assertTrue(daka instanceof DakaActivity);
        assertEquals("杭州联创电子科技有限公司", text(daka.getWindow().getDecorView(), R.id.name));
        assertEquals("杭州市滨江区滨安路1180号", text(daka.getWindow().getDecorView(), R.id.location));
        // The screen first reports zero clock-ins for this company today.
        assertEquals("今日你已对该公司打卡0次", text(daka.getWindow().getDecorView(), R.id.tips));
        daka.findViewById(R.id.daka).performClick();
        AppHarness.settle();
        // One press stores exactly one punch for customer 1004, with the geocoded address and the
        // fix's latitude as a string.
        List<JsonObject> punches = StubServer.store().where("punches", "cid", "1004");
        assertEquals(1, punches.size());
        assertEquals("杭州市滨江区滨安路1180号", Store.s(punches.get(0), "addr"));
        assertEquals("30.2012", Store.s(punches.get(0), "lat"));
        assertEquals("今日你已对该公司打卡1次", text(daka.getWindow().getDecorView(), R.id.tips));
        // The clock-in screen sets result code 1002.
        assertEquals(1002, shadowOf(daka).getResultCode());
        // After the first punch of the day, a non-empty value is stored under Constants.CENTER.
        String center = SharePreferencesUtil.getInstance().getStringValue(Constants.CENTER);
        assertTrue("the first punch of the day is kept for the leave reminder", center.length() > 0);

        // A second press raises the count to 2 and removes the CENTER value.
        daka.findViewById(R.id.daka).performClick();
        AppHarness.settle();
        assertEquals("今日你已对该公司打卡2次", text(daka.getWindow().getDecorView(), R.id.tips));
        assertNull("the second punch ends it", SharePreferencesUtil.getInstance().getStringValue(Constants.CENTER));
    }

    @Test
    public void anAccountManagerSeesHisClockInsByDateAndSearchesThem() {
        // An account manager reaches own clock-ins from the mine tab rather than from follow-ups.
        Activity main = AppHarness.login("account01", "123456");
        main.findViewById(R.id.main_switch_mine_layout).performClick();
        AppHarness.settle();
        main.findViewById(R.id.daka).performClick();
        Activity mine = AppHarness.next();
        ListView l = ((PullToRefreshListView) mine.findViewById(R.id.pulllist)).getRefreshableView();
        assertEquals(List.of("浙江华美服饰有限公司", "杭州明达纺织有限公司"), column(l, R.id.customer));
        mine.findViewById(R.id.search_by_time_ll).performClick();
        Activity picker = AppHarness.next();
        // Position 2 of the time picker sets the label to the last seven days and leaves one
        // customer.
        shadowOf((ListView) picker.findViewById(R.id.list)).performItemClick(2);
        back(mine, picker);
        assertEquals("最近7天", text(mine.getWindow().getDecorView(), R.id.search_by_time_tv));
        assertEquals(List.of("浙江华美服饰有限公司"), column(l, R.id.customer));

        // The right icon opens a search screen whose results come from its own list.
        mine.findViewById(R.id.right_icon).performClick();
        Activity search = AppHarness.next();
        ((EditText) search.findViewById(R.id.edit)).setText("明达");
        search.findViewById(R.id.sou).performClick();
        AppHarness.settle();
        ListView found = ((PullToRefreshListView) search.findViewById(R.id.pulllist)).getRefreshableView();
        assertEquals(List.of("杭州明达纺织有限公司"), column(found, R.id.customer));
    }

    /** Taps the row of a picker's list that shows text. */
    static void tap(ListView l, String text) {
        // Positions run over the whole adapter, headers included, and the first row whose texts
        // include an exact match is clicked; the test fails when no row matches.
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            if (texts(l.getAdapter().getView(i, null, l)).contains(text)) {
                shadowOf(l).performItemClick(i);
                AppHarness.settle();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        // Depth first: a TextView's own text comes before anything inside it.
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) out.addAll(texts(((android.view.ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    /** Opens the picker behind a view of screen, lets pick act on it, and hands its result back. */
    static void pick(Activity screen, int id, java.util.function.Consumer<Activity> pick) {
        // The picker must be the next started activity; after pick acts on it, back checks it
        // finished and delivers its result.
        screen.findViewById(id).performClick();
        Activity picker = AppHarness.next();
        pick.accept(picker);
        back(screen, picker);
    }

    /** A photo file on the device, as the system picker hands it over. */
    static Uri photo() throws Exception {
        // A 40 by 30 PNG is written to the cache as card.png, replacing any file of that name, and
        // returned as a file URI.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "card.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(f);
    }

    @Test
    public void aVisitRecordIsFilledThroughEveryPickerAndShowsInTheFollowUps() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO);
        FragmentActivity main = (FragmentActivity) AppHarness.login("sales01", "123456");
        ListView l = list(child(followUps(main), MyVisitFragment.class));
        // Adding a visit from row 8001 opens a form with that customer already filled in.
        row(l, "8001").findViewById(R.id.add_visit_ll).performClick();
        Activity form = AppHarness.next();
        assertEquals("杭州明达纺织有限公司", text(form.getWindow().getDecorView(), R.id.consumer_et));

        // Each pick opens one picker, chooses a row by its text and hands the result back; the
        // follower picker also needs its confirm button.
        pick(form, R.id.visit_sales_layout, p -> tap(p.findViewById(R.id.list), "赵丽"));
        pick(form, R.id.visit_sales_accompany_layout, p -> tap(p.findViewById(R.id.list), "李建国"));
        pick(form, R.id.follow_visit_sales_accompany_layout, p -> {
            tap(p.findViewById(R.id.list), "孙卫东");
            p.findViewById(R.id.confirm).performClick();
        });
        pick(form, R.id.call_type_layout, p -> tap(p.findViewById(R.id.list), "跟进拜访"));
        pick(form, R.id.choose_contact, p -> {
            ListView c = p.findViewById(R.id.list);
            // The contact row at adapter position 1, headers counted, is clicked on its text view,
            // then the right button confirms.
            c.getAdapter().getView(1, null, c).findViewById(R.id.text).performClick();
            p.findViewById(R.id.RButton).performClick();
        });
        ((EditText) form.findViewById(R.id.mark_tv)).setText("带样品拜访，客户对针织面料有兴趣");
        pick(form, R.id.platform_content, p -> {
            ListView c = p.findViewById(R.id.list);
            c.getAdapter().getView(1, null, c).findViewById(R.id.name_root).performClick();
            p.findViewById(R.id.RButton).performClick();
        });
        pick(form, R.id.power_money_rl, p -> {
            ListView c = p.findViewById(R.id.list);
            c.getAdapter().getView(0, null, c).findViewById(R.id.name_root).performClick();
            p.findViewById(R.id.RButton).performClick();
        });
        pick(form, R.id.single_rate_rl, p -> tap(p.findViewById(R.id.list), "60%"));
        // The time row opens a date dialog; confirming takes its default, which must later equal
        // Store.day(0).
        form.findViewById(R.id.single_time_rl).performClick();
        confirm();
        ((EditText) form.findViewById(R.id.single_plan_edt)).setText("基础版 3 万");
        // The clue stage is chosen in a dialog rather than a picker activity, so tap reads that
        // dialog's list.
        form.findViewById(R.id.xiansuo_ll_content).performClick();
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.list), "需求确认");

        form.findViewById(R.id.photo_add_root).performClick();
        // The tel view of the photo dialog opens the album screen, which starts the system's
        // ACTION_GET_CONTENT chooser.
        ShadowDialog.getLatestDialog().findViewById(R.id.tel).performClick();
        Activity album = AppHarness.next();
        Intent system = shadowOf(album).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, system.getAction());
        // The chooser's answer is the generated PNG; the album result then goes back to the form,
        // and main-looper work due within 300 ms runs.
        shadowOf(album).receiveResult(system, Activity.RESULT_OK, new Intent().setData(photo()));
        back(form, album);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        // 1001 has one website (a 商机版 account): the signing is for it, and its pay intention is asked
        assertEquals("客户描述", text(form.getWindow().getDecorView(), R.id.tag));
        assertEquals("mingda.trade.example", text(form.getWindow().getDecorView(), R.id.maybe_website));
        form.findViewById(R.id.maybe_yes).performClick();
        ((EditText) form.findViewById(R.id.maybe_level)).setText("70%");
        ((EditText) form.findViewById(R.id.maybe_money)).setText("30000");
        // Both date fields are opened and confirmed with their defaults.
        form.findViewById(R.id.date_2).performClick();
        confirm();
        form.findViewById(R.id.date_3).performClick();
        confirm();
        ((EditText) form.findViewById(R.id.solution_tv)).setText("预算待批，下周报价");
        assertEquals("上次评估情况：-", text(form.getWindow().getDecorView(), R.id.last_intention));
        // The first save is refused with a toast because the pay intention was not rated.
        form.findViewById(R.id.RButton).performClick();
        assertEquals("请对商机版客户付费意向进行评估", ShadowToast.getTextOfLatestToast());
        rateHighest(form);

        form.findViewById(R.id.RButton).performClick();
        AppHarness.settle();
        assertTrue(form.isFinishing());
        // The new visit is found by its unique remark, and each field below follows from one
        // choice made above.
        JsonObject v = StubServer.store().where("visits", "remark", "带样品拜访，客户对针织面料有兴趣").get(0);
        assertEquals("9", Store.s(v, "pay_intention_score"));
        assertEquals("2", Store.s(v, "sign_type"));
        assertTrue(Store.s(v, "sign_list"), Store.s(v, "sign_list").contains("\"ta_cid\":\"1001\""));
        assertEquals("1001", Store.s(v, "cid"));
        assertEquals("102", Store.s(v, "assist_uid"));
        assertEquals("201", Store.s(v, "student_uid"));
        assertEquals("[\"202\"]", v.get("sale_followvisit").toString());
        assertEquals("2", Store.s(v, "type"));
        assertEquals("[\"5002\"]", v.get("visitlists").toString());
        assertEquals("[\"中国制造网\"]", v.get("opponents").toString());
        assertEquals("有钱有权", Store.s(v, "money_power"));
        assertEquals("60", Store.s(v, "play_rate"));
        assertEquals(Store.day(0), Store.s(v, "play_time"));
        assertEquals("2", Store.s(v, "clue_stage"));
        assertEquals("杭州市西湖区文三路90号", Store.s(v, "visit_addr"));
        String img = v.getAsJsonArray("visit_img").get(0).getAsString();
        // The uploaded image's stored bytes must be non-empty.
        assertTrue(StubServer.store().files.get(img).bytes.length > 0);

        // Coming back to the follow-up tab refreshes the list, so the new visit shows as waiting
        // for review with the chosen follower.
        main.findViewById(R.id.main_switch_followup_layout).performClick();
        AppHarness.settle();
        View added = row(l, Store.s(v, "id"));
        assertEquals("杭州明达纺织有限公司", text(added, R.id.name));
        assertEquals("待审核", text(added, R.id.check_status_tv));
        assertEquals("孙卫东", text(added, R.id.sale_follow_name_tv));
    }

    @Test
    public void followersPickedBeforeTheNameFilterStayPicked() throws Exception {
        FragmentActivity main = (FragmentActivity) AppHarness.login("sales01", "123456");
        row(list(child(followUps(main), MyVisitFragment.class)), "8001").findViewById(R.id.add_visit_ll).performClick();
        Activity form = AppHarness.next();
        form.findViewById(R.id.follow_visit_sales_accompany_layout).performClick();
        Activity picker = AppHarness.next();
        ListView names = picker.findViewById(R.id.list);
        // One follower is picked before typing a name filter.
        tap(names, "孙卫东");
        ((EditText) picker.findViewById(R.id.edit)).setText("赵");
        // CustomerJobsTest.until waits until the filtered list shows one row.
        CustomerJobsTest.until(() -> names.getAdapter().getCount() == 1);
        tap(names, "赵丽");
        picker.findViewById(R.id.confirm).performClick();
        back(form, picker);
        // Both picks survive the filter: the name picked after filtering comes first, and each
        // name is followed by a space.
        assertEquals("赵丽 孙卫东 ", text(form.getWindow().getDecorView(), R.id.follow_visit_sales_accompany_tv));
    }

    /** A finger taps the pay-intention bar's last tick (极高, score 9). */
    static void rateHighest(Activity form) {
        View bar = form.findViewById(R.id.seekbar);
        // The touch lands on the bar's last pixel, 10 px down, to hit the last tick.
        AppHarness.touch(bar, bar.getWidth() - 1, 10);
    }

    static Location at(double lat, double lng) {
        // Builds the same kind of fix as deviceAt but neither registers an address nor delivers
        // it.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(15);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    @Test
    public void leavingTheClockedInCustomerBeyond550MetresRemindsToClockOut() throws Exception {
        deviceAt(30.2012, 120.2049, "杭州市滨江区滨安路1180号");
        FragmentActivity main = (FragmentActivity) AppHarness.login("sales01", "123456");
        ListView l = plans(main);
        // The clock-in is done through plan 9002 first so there is a customer to leave.
        row(l, "9002").findViewById(R.id.clock_in).performClick();
        AppHarness.next().findViewById(R.id.daka).performClick();
        AppHarness.settle();

        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The new spot is given an address so the geocoder can answer for it.
        HostGeocoder.place(30.2070, 120.2049, "杭州市滨江区江南大道");
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(30.2070, 120.2049)); // about 640 m north
        // The map is opened from the main tab and listens for new fixes.
        main.findViewById(R.id.main_tab).performClick();
        AppHarness.settle();
        main.findViewById(R.id.enter_map).performClick();
        Activity map = AppHarness.next();
        Thread.sleep(3100); // the map drops fixes closer than 3 s to the last one
        // A fix about 650 m north, beyond the 550 m in the test's name, must raise the leave
        // reminder.
        shadowOf(lm).simulateLocation(at(30.2071, 120.2049));
        AppHarness.settle();

        android.app.Dialog remind = ShadowDialog.getLatestDialog();
        assertTrue(remind.isShowing());
        assertTrue(texts(remind.getWindow().getDecorView()).contains("已离开客户杭州联创电子科技有限公司500米以外，是否打离开卡？"));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 1 opens DakaActivity for customer 1004 through its content intent.
        Intent open = shadowOf(shadowOf(nm).getNotification(1).contentIntent).getSavedIntent();
        assertEquals(DakaActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("1004", open.getStringExtra("cid"));
        // Confirming the reminder makes the map start the clock-in screen for the same customer.
        confirm();
        Intent daka = shadowOf(map).getNextStartedActivity();
        assertEquals("1004", daka.getStringExtra("cid"));

        // answered but not clocked out: the next start of the app asks again the same day
        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivityForSales.class).setup();
        AppHarness.settle();
        List<String> shown = new ArrayList<>();
        // Every dialog still showing is searched, not only the latest, for the reminder about the
        // missing leave clock-in.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) shown.addAll(texts(d.getWindow().getDecorView()));
        assertTrue(shown.toString(), shown.contains("未对客户杭州联创电子科技有限公司打离开卡，是否立即进行打卡？"));
    }

    @Test
    public void aVisitWithoutItsSalesIsNotSentAndWithoutAPositionTheClockInIsRefused() {
        FragmentActivity main = (FragmentActivity) AppHarness.login("sales01", "123456");
        ListView visits = list(child(followUps(main), MyVisitFragment.class));
        row(visits, "8006").findViewById(R.id.add_visit_ll).performClick();
        Activity form = AppHarness.next();
        // 1002 has no site and no 商机版 account; the sign fields wait for 有签约可能, the plan for a rate other than 无机会
        assertEquals(List.of(false, false, false), shown(form, R.id.maybe_website_root, R.id.last_intention, R.id.maybe_level));
        // Choosing a possible signing shows the level field, while picking the no-chance rate
        // keeps the plan time and plan text hidden.
        form.findViewById(R.id.maybe_yes).performClick();
        pick(form, R.id.single_rate_rl, p -> tap(p.findViewById(R.id.list), "无机会"));
        assertEquals(List.of(true, false, false, false), shown(form, R.id.maybe_level, R.id.maybe_website_root, R.id.single_time_tv, R.id.single_plan_edt));
        // The visit count is taken first so the refused save can be shown to add no row.
        int stored = StubServer.store().rows("visits").size();
        form.findViewById(R.id.RButton).performClick();
        AppHarness.settle();
        // The save stops on a toast asking for the accompanying sales.
        assertEquals("请选择陪访销售", ShadowToast.getTextOfLatestToast());
        assertEquals(stored, StubServer.store().rows("visits").size());

        // No deviceAt ran in this test, so the clock-in screen has no address and refuses with a
        // toast, storing no punch for customer 1004.
        ListView l = plans(main);
        row(l, "9002").findViewById(R.id.clock_in).performClick();
        Activity daka = AppHarness.next();
        daka.findViewById(R.id.daka).performClick();
        AppHarness.settle();
        assertEquals("地址为空，点击重新定位", ShadowToast.getTextOfLatestToast());
        assertTrue(StubServer.store().where("punches", "cid", "1004").isEmpty());
    }
}
