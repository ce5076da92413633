/*
 * Tests adding and opening a customer's contacts from the customer profile, driving the real
 * screens under Robolectric. Each test logs in as sales01, opens the protected customers tab,
 * finds the customer's row by its shown text and opens the profile. It then clicks through menus,
 * dialogs and child activities, and checks toasts and the rows that StubServer's store holds
 * afterwards. AppHarness.next hands over each activity a click starts. Results between activities
 * are handed back by hand with receiveResult, so every child screen is followed by that call
 * before the parent is checked.
 */
package com.obtania.salesmanage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;
import com.obtania.salesmanage.server.Store;
import com.obtania.salesmanage.server.StubServer;
import com.obtania.salesmanage.ui.activity.AddContactActivity;
import com.obtania.salesmanage.ui.activity.AddContactrecordActivity;
import com.obtania.salesmanage.ui.activity.DialogActivity;
import com.obtania.salesmanage.ui.activity.LinkmaninfoActivity;
import com.obtania.salesmanage.ui.activity.PickPhotoActivity;
import com.obtania.salesmanage.ui.fragment.Myclientfragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/** Contacts from the customer profile (customer area's customerdetail): add with the card photo, open the card. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class ContactProfileTest {
    /**
     * Runs before every test, so each one begins from whatever AppHarness.start sets up.
     */
    @Before
    public void setUp() {
        AppHarness.start();
    }

    /** The profile of one of my protected customers, opened from the intention tab. */
    static Activity profile(String name) {
        // Logs in as sales01; clicking main_switch_protect_layout then switches to the protected
        // customers tab, and settle lets its list load.
        Activity main = AppHarness.login("sales01", "123456");
        main.findViewById(R.id.main_switch_protect_layout).performClick();
        AppHarness.settle();
        // Only the Myclientfragment is searched, and inside it only the child stage fragment that
        // is added and not hidden, which is the stage shown now.
        for (Fragment f : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            if (!(f instanceof Myclientfragment)) continue;
            for (Fragment stage : f.getChildFragmentManager().getFragments()) {
                if (!stage.isAdded() || stage.isHidden()) continue;
                // The pull-to-refresh view wraps a ListView; its positions count the pull header,
                // so p runs over header rows too, which simply never match.
                ListView list = ((com.handmark.pulltorefresh.library.PullToRefreshListView) stage.getView().findViewById(R.id.my_list)).getRefreshableView();
                for (int p = 0; p < list.getCount(); p++) {
                    // Each row is built fresh from the adapter and only checked for the text
                    // (click false); the matching position is passed as both position and id.
                    if (tap(list.getAdapter().getView(p, null, list), name, false)) {
                        list.performItemClick(null, p, p);
                        // The row click starts the profile activity, which next hands over.
                        return AppHarness.next();
                    }
                }
            }
        }
        // Reached when no row of the shown stage has the name.
        throw new AssertionError(name + " not listed");
    }

    /** Whether a shown view under root has this text; with click, clicks it or its nearest clickable parent. */
    static boolean tap(View root, String text, boolean click) {
        // Hidden or gone views and everything under them never match.
        if (root.getVisibility() != View.VISIBLE) return false;
        // contentEquals compares characters, so styled or spanned text still matches plain text.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            // Walks up from the matched view through View parents to the first one with a click
            // listener; the walk stops at the first parent that is not a View.
            for (View v = root; click && v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.hasOnClickListeners()) return v.performClick();
            }
            // With click false a match returns true at once; with click true and no listener found
            // up the chain, it returns false and the search goes on with later siblings.
            return !click;
        }
        if (root instanceof ViewGroup) {
            // Depth-first in child order, so the first matching view wins.
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) if (tap(((ViewGroup) root).getChildAt(i), text, click)) return true;
        }
        return false;
    }

    /**
     * Taps text in the latest dialog, settling before so its content is in place and after so the
     * click's work has run; fails if no shown text matches.
     */
    static void tapDialog(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        AppHarness.settle();
        assertTrue("no " + text, tap(d.getWindow().getDecorView(), text, true));
        AppHarness.settle();
    }

    @Test
    public void addingAContactFromTheProfileMenuStoresItWithItsCard() throws Exception {
        Activity profile = profile("杭州明达纺织有限公司");
        profile.findViewById(R.id.more_menu).performClick();
        // The profile's more menu is a dialog whose 添加联系人 entry starts AddContactActivity.
        tapDialog("添加联系人");
        AddContactActivity add = (AddContactActivity) AppHarness.next();
        fill(add, "赵敏");
        // fill picked list row 1, which the form shows as 采购.
        assertEquals("采购", ((TextView) add.findViewById(R.id.position_tv)).getText().toString());
        add.findViewById(R.id.ok).performClick();
        // Saving before any card photo is chosen only shows this toast; saveWithCard then adds the
        // photo and saves again.
        assertEquals("请选择上传图片", ShadowToast.getTextOfLatestToast());
        saveWithCard(add);
        List<JsonObject> added = StubServer.store().where("contacts", "contactname", "赵敏");
        assertEquals(1, added.size());
        // The store keeps the position as the code 2, not as the shown text.
        assertEquals("2", Store.s(added.get(0), "jobtitle"));
        // The card field holds a key of the stub server's uploaded files, so the photo reached the
        // server.
        assertTrue(StubServer.store().files.containsKey(Store.s(added.get(0), "card")));
    }

    /** Types a new contact's name, mobile and source and picks 采购 as its position. */
    static void fill(AddContactActivity add, String name) {
        ((EditText) add.findViewById(R.id.contact_et)).setText(name);
        ((EditText) add.findViewById(R.id.mobile_phone_et)).setText("13905719999");
        ((EditText) add.findViewById(R.id.source_et)).setText("展会名片");
        // The position field opens DialogActivity as a list; row 1 is picked and its result is
        // passed back to the form by hand.
        add.findViewById(R.id.position_layout).performClick();
        DialogActivity titles = (DialogActivity) AppHarness.next();
        ((ListView) titles.findViewById(R.id.list)).performItemClick(null, 1, 1);
        shadowOf(add).receiveResult(titles.getIntent(), shadowOf(titles).getResultCode(), shadowOf(titles).getResultIntent());
    }

    /** Picks the card photo from the gallery and saves the contact. */
    static void saveWithCard(AddContactActivity add) throws Exception {
        // Granted up front so picking a photo does not stop at a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES);
        add.findViewById(R.id.photo_add_root).performClick();
        tapDialog("从手机相册中选择");
        PickPhotoActivity pick = (PickPhotoActivity) AppHarness.next();
        // The gallery intent that PickPhotoActivity started; its result goes back to pick, then
        // pick's result goes back to the form.
        Intent gallery = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "card.png");
        // A real 40 by 30 PNG in the cache dir, so the app can decode the picked file.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        shadowOf(pick).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        shadowOf(add).receiveResult(pick.getIntent(), shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        // Polls up to 50 times, a frame and 20 ms each, until the first photo slot shows.
        for (int i = 0; i < 50 && add.findViewById(R.id.photo_root_0).getVisibility() != View.VISIBLE; i++) {
            ContactJobsTest.frame();
            Thread.sleep(20); // Luban compresses on its own thread
        }
        add.findViewById(R.id.ok).performClick();
        // Saving uploads and posts back; up to 50 frames are run for the form to finish, and the
        // assert fails if it has not.
        for (int i = 0; i < 50 && !add.isFinishing(); i++) ContactJobsTest.frame();
        assertTrue(add.isFinishing());
    }

    @Test
    public void aContactRowOfTheProfileOpensItsCard() {
        Activity profile = profile("杭州明达纺织有限公司");
        ((ViewGroup) profile.findViewById(R.id.tags_root)).getChildAt(1).performClick();
        ContactJobsTest.frame();
        assertTrue(tap(profile.getWindow().getDecorView(), "陈刚", true));
        Activity card = AppHarness.next();
        assertTrue(card instanceof LinkmaninfoActivity);
        ContactJobsTest.frame();
        assertTrue(ContactJobsTest.shows(card, "总经理"));
    }

    @Test
    public void recordFormOpenedWithOnlyTheCompanyLetsMePickTheContact() {
        Activity profile = profile("杭州明达纺织有限公司");
        // add_contact opens the record form knowing only the company, so the contact is chosen
        // through customer_ll.
        profile.findViewById(R.id.add_contact).performClick();
        Activity form = AppHarness.next();
        assertTrue(form instanceof AddContactrecordActivity);
        form.findViewById(R.id.customer_ll).performClick();
        Activity choose = AppHarness.next();
        ((ListView) choose.findViewById(R.id.contact_lv)).performItemClick(null, 1, 1);
        shadowOf(form).receiveResult(choose.getIntent(), shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
        AppHarness.settle();
        assertEquals("王芳", ((TextView) form.findViewById(R.id.customer_name)).getText().toString());
        ContactJobsTest.pick(form, 0, 1);
        form.findViewById(R.id.bt).performClick();
        AppHarness.settle();
        assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
        // lastRow reads the newest call_logs row, the record just saved with the picked contact.
        JsonObject log = ContactJobsTest.lastRow("call_logs");
        assertEquals("5002", Store.s(log, "cp_id"));
        assertEquals("12", Store.s(log, "cpb_sub_type"));
    }
}
