/*
 * Robolectric tests of the rules behind the customer screens. They cover which buttons and menu
 * entries a customer profile shows, the transfer flow's guard and its effect on the stub server's
 * store, a profile whose customer was removed from the store, and a quick search with no hits.
 * Each test drives screens through helpers shared with CustomerJobsTest, then checks views, toasts
 * and store rows.
 */
package com.obtania.salesmanage;

import static com.obtania.salesmanage.CustomerJobsTest.layout;
import static com.obtania.salesmanage.CustomerJobsTest.my;
import static com.obtania.salesmanage.CustomerJobsTest.myCustomers;
import static com.obtania.salesmanage.CustomerJobsTest.profile;
import static com.obtania.salesmanage.CustomerJobsTest.rows;
import static com.obtania.salesmanage.CustomerJobsTest.shownRows;
import static com.obtania.salesmanage.CustomerJobsTest.stageList;
import static com.obtania.salesmanage.CustomerJobsTest.tapDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtania.salesmanage.server.Store;
import com.obtania.salesmanage.server.StubServer;
import com.obtania.salesmanage.ui.activity.Intentioner_dedialsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** The rules and error paths the customer jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class CustomerRulesTest {
    @Before
    public void setUp() {
        AppHarness.start();
    }

    /**
     * Opens a profile's more menu and returns the labels its list shows, in order. It reads
     * ShadowDialog's latest dialog, so it has to run straight after the click. It dismisses the
     * menu so later dialog lookups and taps don't land on it.
     */
    static List<String> moreMenu(Intentioner_dedialsActivity detail) {
        detail.findViewById(R.id.more_menu).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        List<String> items = shownRows(menu.findViewById(R.id.menu_item_list));
        menu.dismiss();
        return items;
    }

    @Test
    public void profileButtonsFollowTheServersFlags() {
        Activity main = myCustomers();
        Intentioner_dedialsActivity mine = profile(main, "杭州明达纺织有限公司");
        assertEquals(View.VISIBLE, mine.findViewById(R.id.daka).getVisibility());
        // The labels must appear in exactly this order, because list equality also compares
        // positions.
        assertEquals(Arrays.asList("扔回公海", "进入三天保护", "更新客户", "添加联系人", "转出", "+拜访计划"), moreMenu(mine));
        my(main, R.id.chendan).performClick();
        // Runs the work the click queued before the next profile is opened, so the lookup sees the
        // settled list.
        AppHarness.settle();
        Intentioner_dedialsActivity deal = profile(main, "杭州瑞丰包装材料有限公司");
        // For this customer the daka and add_contact buttons are hidden, near_customer shows and
        // the menu keeps two entries. So what a profile offers depends on the customer, not on a
        // fixed layout.
        assertEquals(View.GONE, deal.findViewById(R.id.daka).getVisibility());
        assertEquals(View.GONE, deal.findViewById(R.id.add_contact).getVisibility());
        assertEquals(View.VISIBLE, deal.findViewById(R.id.near_customer).getVisibility());
        assertEquals(Arrays.asList("更新客户", "添加联系人"), moreMenu(deal));
    }

    @Test
    public void transferNeedsAChoiceAndOnlyMovesOwnCustomers() {
        Activity main = myCustomers();
        my(main, R.id.chendan).performClick();
        AppHarness.settle();
        ListView list = stageList(main);
        // Builds row 1 straight from the adapter with getView rather than from laid-out children,
        // then taps that row's zhuanchu button, which opens the people picker.
        list.getAdapter().getView(1, null, list).findViewById(R.id.zhuanchu).performClick();
        Activity people = AppHarness.next();
        // Confirming with nobody picked must only raise the toast and leave the picker open;
        // isFinishing stays false.
        people.findViewById(R.id.RButton).performClick();
        assertEquals("请先选择你要转出的人。", ShadowToast.getTextOfLatestToast());
        assertFalse(people.isFinishing());
        my(main, R.id.baohu).performClick();
        AppHarness.settle();
        Intentioner_dedialsActivity detail = profile(main, "浙江华美服饰有限公司");
        detail.findViewById(R.id.more_menu).performClick();
        // The transfer from the more menu is driven by dialog labels: the menu entry, then the
        // person, then the confirm button.
        tapDialog("转出");
        tapDialog("赵丽");
        tapDialog("确定");
        assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
        // Reads the owner straight from the stub store, so the test proves the server row changed
        // and not only what the screen shows.
        assertEquals("102", Store.s(StubServer.store().row("customers", "cid", "1003"), "uid"));
    }

    @Test
    public void profileOfACustomerGoneFromTheServerOffersRetryOrLeave() {
        Activity main = myCustomers();
        // The row is removed before the profile opens, so the profile's own load finds no customer
        // and shows the not-found text with a dialog.
        StubServer.store().table("customers").remove(StubServer.store().row("customers", "cid", "1003"));
        Intentioner_dedialsActivity detail = profile(main, "浙江华美服饰有限公司");
        assertTrue(AppHarness.texts(detail).contains("客户不存在"));
        tapDialog("退出");
        assertTrue(detail.isFinishing());
    }

    @Test
    public void quickSearchWithoutResultsShowsTheEmptyPage() {
        Activity main = AppHarness.login("sales01", "123456");
        main.findViewById(R.id.quick_search).performClick();
        Activity quick = AppHarness.next();
        // A name that matches nothing must switch the screen to empty_view and hide tabs_root.
        AppHarness.search(quick.findViewById(R.id.quick_search), "没有这家公司");
        assertEquals(View.VISIBLE, quick.findViewById(R.id.empty_view).getVisibility());
        assertEquals(View.GONE, quick.findViewById(R.id.tabs_root).getVisibility());
        RecyclerView rv = quick.findViewById(R.id.list);
        // The list is laid out first, then must hold exactly one item even though the search
        // matched nothing.
        layout(rv);
        assertEquals(1, rv.getAdapter().getItemCount());
    }
}
