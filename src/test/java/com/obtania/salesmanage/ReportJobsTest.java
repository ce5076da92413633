package com.obtania.salesmanage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.obtania.salesmanage.server.Store;
import com.obtania.salesmanage.server.StubServer;
import com.obtania.salesmanage.ui.activity.AccountActivity;
import com.obtania.salesmanage.ui.activity.CaogaoActivity;
import com.obtania.salesmanage.ui.activity.NewRibaoActivity;
import com.obtania.salesmanage.ui.activity.SaleReportActivity;
import com.obtania.salesmanage.ui.activity.SerachdailyActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Daily reports of a sales user: write, browse, continue a draft, search (jobs 44-47). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h3000dp")
public class ReportJobsTest {
    private static final String TODAY = Store.day(0), YESTERDAY = Store.day(-1);

    @Before
    public void setUp() {
        AppHarness.start();
    }

    /** Workbench name → account page → 销售日报. */
    private static SaleReportActivity reports() {
        Activity main = AppHarness.login("sales01", "123456");
        main.findViewById(R.id.name_user).performClick();
        Activity account = AppHarness.next();
        assertTrue(account instanceof AccountActivity);
        account.findViewById(R.id.sale_report_rl).performClick();
        return (SaleReportActivity) AppHarness.next();
    }

    private static ExpandableListView form(Activity a) {
        return a.findViewById(R.id.expandlist);
    }

    /** The row of the report form named name. */
    private static View row(Activity a, String name) {
        ExpandableListView l = form(a);
        for (int i = 0; i < l.getChildCount(); i++) {
            TextView t = l.getChildAt(i).findViewById(R.id.name);
            if (t != null && name.contentEquals(t.getText())) return l.getChildAt(i);
        }
        throw new AssertionError("no row " + name);
    }

    /** What a form row shows as its value. */
    private static String value(Activity a, String name) {
        View r = row(a, name);
        for (int id : new int[]{R.id.value, R.id.value2, R.id.edit}) {
            TextView v = r.findViewById(id);
            if (v.getVisibility() == View.VISIBLE) return v.getText().toString();
        }
        return null;
    }

    private static void click(ListView l, int position) {
        l.performItemClick(l.getChildAt(position - l.getFirstVisiblePosition()), position, l.getItemIdAtPosition(position));
        AppHarness.settle();
    }

    /** Taps 报告日期 and picks choice i of the dialog (0 today, 1 yesterday). */
    private static void pickDate(Activity a, int i) {
        click(form(a), form(a).getPositionForView(row(a, "报告日期")));
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        ListView choices = d.findViewById(R.id.list);
        if (choices.getChildCount() == 0) choices.layout(0, 0, 480, 400);
        click(choices, i);
    }

    private static void type(Activity a, String calls, String summary) {
        ((EditText) row(a, "请输入系统外客户电话量").findViewById(R.id.edit)).setText(calls);
        ((EditText) form(a).findViewById(R.id.editext)).setText(summary);
    }

    private static JsonObject stored(String uid, String date) {
        for (JsonObject r : StubServer.store().where("reports", "uid", uid)) if (date.equals(Store.s(r, "report_date"))) return r;
        return null;
    }

    /** The host's part: the finished screen's result goes back to the screen that opened it. */
    private static void back(Activity from, Activity to) {
        assertTrue(from.isFinishing());
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), null);
        AppHarness.settle();
    }

    private static List<String> rows(ViewGroup list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.reporter);
            if (t != null) out.add(t.getText() + "|" + ((TextView) list.getChildAt(i).findViewById(R.id.riqi)).getText());
        }
        return out;
    }

    private static ListView list(Activity a) {
        return ((com.handmark.pulltorefresh.library.PullToRefreshListView) a.findViewById(R.id.pulllist)).getRefreshableView();
    }

    @Test
    public void job44_newReportIsFilledFromTheDaysRecordsAndSavedAsDraft() {
        SaleReportActivity list = reports();
        assertEquals("注：您有1条草稿尚未提交", ((TextView) list.findViewById(R.id.notify)).getText().toString());
        list.findViewById(R.id.jiahao).performClick();
        NewRibaoActivity a = (NewRibaoActivity) AppHarness.next();
        pickDate(a, 0);
        assertEquals(TODAY, value(a, "报告日期"));
        assertEquals("杭州分公司 销售一部", value(a, "部门"));
        assertEquals("12800.00", value(a, "新单金额"));
        assertEquals("1500.00", value(a, "新单增值服务金额"));
        assertEquals("6000.00", value(a, "续费金额"));
        assertEquals("3", value(a, "系统内客户电话量"));
        assertEquals("2", value(a, "电话已通-继续跟进电话量"));
        assertEquals("1", value(a, "电话未接通电话量"));
        List<String> shown = AppHarness.texts(a);
        assertTrue(shown.toString(), shown.containsAll(List.of("杭州恒信机械制造有限公司", "陪访销售：赵丽", "拜访类型：跟进拜访",
                "上门销售：赵丽", "宁波海天塑料制品有限公司", "我的定位：杭州市滨江区江南大道590号", "打卡时间：14:05")));
        type(a, "4", "演示方案，约下周签约");
        a.findViewById(R.id.caogao).performClick();
        AppHarness.settle();
        JsonObject r = stored("101", TODAY);
        assertEquals("1", Store.s(r, "report_status"));
        assertEquals("4", Store.s(r, "call_out_system"));
        assertEquals("演示方案，约下周签约", Store.s(r, "summary"));
        back(a, list);
        assertEquals("注：您有2条草稿尚未提交", ((TextView) list.findViewById(R.id.notify)).getText().toString());
    }
}
