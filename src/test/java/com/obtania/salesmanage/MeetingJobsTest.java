package com.obtania.salesmanage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.salesmanage.model.TalkMeet;
import com.obtania.salesmanage.ui.activity.QiaTanHuiActivity;
import com.obtania.salesmanage.ui.activity.SearchMeetingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Negotiation meetings (jobs 48-53): lists, filters, paging, search, sign-up, buyer opening, details, give up. */
@RunWith(RobolectricTestRunner.class)
public class MeetingJobsTest {
    @Before
    public void setUp() {
        AppHarness.start();
    }

    /** Sales: the main screen's "more" menu, third entry (视频采购会). */
    static Activity salesMeetings() {
        Activity main = AppHarness.login("sales01", "123456");
        main.findViewById(R.id.more_tab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView menu = ShadowDialog.getLatestDialog().findViewById(R.id.menu_item_list);
        menu.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.item).performClick();
        return AppHarness.next();
    }

    static ListView list(Activity a) {
        return ((PullToRefreshListView) a.findViewById(R.id.pulllist)).getRefreshableView();
    }

    /** The meeting numbers the list shows. */
    static List<String> numbers(Activity a) {
        List<String> out = new ArrayList<>();
        ListView lv = list(a);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            Object o = lv.getAdapter().getItem(i);
            if (o instanceof TalkMeet.Talk) out.add(((TalkMeet.Talk) o).getNumber());
        }
        return out;
    }

    /** Opens a filter header and picks the entry named name from the drop-down. */
    static void filter(Activity a, int header, int listId, String name) {
        a.findViewById(header).performClick();
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        ListView lv = pop.getContentView().findViewById(listId);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (((TalkMeet.Status) lv.getAdapter().getItem(i)).getName().equals(name)) {
                lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
                AppHarness.settle();
                return;
            }
        }
        throw new AssertionError("no filter entry " + name);
    }

    /** A finger drag on the pull list: down from the top (reload) or, scrolled to the end, up (next page). */
    static void pull(Activity a, boolean up) {
        PullToRefreshListView p = a.findViewById(R.id.pulllist);
        for (int i = 0; up && i < 20; i++) list(a).scrollListBy(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        long t = SystemClock.uptimeMillis();
        float from = up ? 300 : 20, to = up ? 20 : 300;
        p.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, from, 0));
        for (int i = 1; i <= 10; i++) p.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, from + (to - from) * i / 10, 0));
        p.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 100, to, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AppHarness.settle();
    }

    @Test
    public void salesBrowseMeetingsWithFiltersPagingAndSearch() {
        Activity meetings = salesMeetings();
        assertTrue(meetings instanceof QiaTanHuiActivity);
        assertEquals("共7场洽谈会", ((TextView) meetings.findViewById(R.id.tail_content_tv)).getText().toString());
        assertEquals(List.of("QT20240007", "QT20240001", "QT20240003", "QT20240005", "QT20240004"), numbers(meetings));
        filter(meetings, R.id.huiyi_statu_layout, R.id.status_lv, "报名中");
        assertEquals(List.of("QT20240007", "QT20240001", "QT20240003", "QT20240005"), numbers(meetings));
        filter(meetings, R.id.huiyi_time_layout, R.id.status_lv, "未来7天");
        assertEquals(List.of("QT20240001", "QT20240005"), numbers(meetings));
        pull(meetings, false);
        assertEquals(5, numbers(meetings).size());
        pull(meetings, true);
        assertEquals(List.of("QT20240002", "QT20240006"), numbers(meetings).subList(5, 7));

        meetings.findViewById(R.id.right_icon).performClick();
        Activity search = AppHarness.next();
        assertTrue(search instanceof SearchMeetingActivity);
        EditText edit = search.findViewById(R.id.edit);
        edit.setText("0006");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppHarness.settle();
        assertEquals(List.of("QT20240006"), numbers(search));
    }
}
