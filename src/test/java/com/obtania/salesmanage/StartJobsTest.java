/*
 * Robolectric tests walk the first launch from the splash screen: the agreement dialog it shows,
 * what accepting, declining or tapping its two links leads to, and a login that either reaches the
 * sales main screen or stays on the login screen with the server's message. Each test starts from
 * AppHarness.start() in setUp. The helper agreement() builds a fresh splash screen and hands back
 * the dialog it shows, so tests that need that dialog call it first and fail early when it is
 * missing.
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
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.obtania.salesmanage.ui.activity.LoginActivity;
import com.obtania.salesmanage.ui.activity.MainActivityForSales;
import com.obtania.salesmanage.ui.activity.PrivateActivity;
import com.obtania.salesmanage.ui.activity.SplashActivity;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.SharePreferencesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** From the launcher: the agreement, the login and the sales main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
    /**
     * Runs before each test; every test below expects the first-launch agreement to appear, so
     * they all depend on the state this call sets up.
     */
    @Before
    public void setUp() {
        AppHarness.start();
    }

    /**
     * Builds and starts a new splash screen, lets pending work run, then asserts that the most
     * recent dialog exists and is showing before returning it.
     */
    private static Dialog agreement() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        AppHarness.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("the agreement dialog shows on first launch", dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void acceptingTheAgreementOpensLogin() {
        // Accepting must make the login screen the next started activity.
        agreement().findViewById(R.id.positive).performClick();
        assertTrue(AppHarness.next() instanceof LoginActivity);
        // Clearing the recorded dialogs lets the null check below see only what the second launch
        // shows, not the dialog just accepted.
        ShadowDialog.reset();
        Robolectric.buildActivity(SplashActivity.class).setup();
        // A second launch with no dialog and a direct move to login shows the acceptance was
        // remembered.
        assertNull("accepted once, not asked again", ShadowDialog.getLatestDialog());
        assertTrue(AppHarness.next() instanceof LoginActivity);
    }

    @Test
    public void decliningClosesTheAppAndAsksAgainNextLaunch() {
        // The splash screen is built here rather than through agreement() because the activity
        // itself is needed to check that declining finishes it.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.negative).performClick();
        assertTrue(splash.isFinishing());
        // No activity may be started after declining.
        assertNull(AppHarness.next());
        ShadowDialog.reset();
        // agreement() asserts that a new launch shows the dialog again, so declining leaves no
        // stored acceptance behind.
        agreement();
    }

    @Test
    public void agreementAndPrivacyLinksOpenThePages() {
        Dialog dialog = agreement();
        // text1 and text2 are the dialog's two link views; each click is read back as the next
        // intent the application recorded.
        dialog.findViewById(R.id.text1).performClick();
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PrivateActivity.class.getName(), page.getComponent().getClassName());
        // The page title travels under the extra key "lable", spelled as the screen reads it.
        assertEquals("服务协议", page.getStringExtra("lable"));
        dialog.findViewById(R.id.text2).performClick();
        page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Constants.privacy_url, page.getStringExtra("address"));
        // Starting PrivateActivity with the recorded intent checks that the page puts the privacy
        // title into its title view.
        PrivateActivity privacy = Robolectric.buildActivity(PrivateActivity.class, page).setup().get();
        assertEquals("隐私政策", ((TextView) privacy.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void salesLoginOpensTheWorkbenchFilledFromTheServer() {
        Activity main = AppHarness.login("sales01", "123456");
        assertTrue(main instanceof MainActivityForSales);
        SharePreferencesUtil sp = SharePreferencesUtil.getInstance();
        // The user id, role 0 and an unexpired session read back from shared preferences show that
        // the login answer was stored.
        assertEquals("101", sp.getUserId(false));
        assertEquals(0, sp.getUserRole());
        assertFalse(sp.isExpired());
        // The masked flag must be zero, so the application's manifest disallows backup.
        assertEquals("the stored password goes into no backup", 0,
                RuntimeEnvironment.getApplication().getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_ALLOW_BACKUP);
        // The main pager must offer four pages.
        assertEquals(4, ((ViewPager) main.findViewById(R.id.viewpager)).getAdapter().getCount());
        assertEquals("王小明", ((TextView) main.findViewById(R.id.name_user)).getText().toString());
        RecyclerView list = main.findViewById(R.id.list);
        // the fragment loads twice on opening (its own refresh and the refresh container's); each call is a new batch
        assertTrue(list.getAdapter().getItemCount() > 0);
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndStays() {
        Activity screen = AppHarness.login("sales01", "wrong");
        assertTrue(screen instanceof LoginActivity);
        assertFalse(screen.isFinishing());
        // The login screen stays open and the toast carries the server's message word for word.
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
    }
}
