package com.obtania.salesmanage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.time.Duration;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.obtania.salesmanage.ui.fragment.PhoneBookFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactJobsTest {
    @Before
    public void setUp() {
        AppHarness.start();
    }

    /** Lets the host draw: time passes for animations and layout, then the app's requests end. */
    static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        AppHarness.settle();
    }

    static View phoneBook(Activity main) {
        main.findViewById(R.id.main_switch_report_layout).performClick();
        frame();
        for (Fragment f : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            if (f instanceof PhoneBookFragment) return f.getView();
        }
        throw new AssertionError("no phone book");
    }

    @Test
    public void explore() {
        Activity main = AppHarness.login("sales01", "123456");
        View book = phoneBook(main);
        RecyclerView list = book.findViewById(R.id.list);
        System.err.println("ITEMS " + list.getAdapter().getItemCount() + " children " + list.getChildCount() + " h=" + list.getHeight());
        for (View v = list; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) System.err.println("UP " + v.getClass().getSimpleName() + " " + v.getWidth() + "x" + v.getHeight() + " vis=" + v.getVisibility() + " layoutReq=" + v.isLayoutRequested());
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Activity detail = AppHarness.next();
        System.err.println("DETAIL " + detail + " " + AppHarness.texts(detail));
        detail.findViewById(R.id.call).performClick();
        Activity call = AppHarness.next();
        System.err.println("CALL " + call + " " + AppHarness.texts(call));
        call.findViewById(R.id.call_with_phone).performClick();
        Activity form = AppHarness.next();
        System.err.println("FORM " + form + " " + AppHarness.texts(form));
    }
}
