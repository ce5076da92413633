package com.obtania.salesmanage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.obtania.salesmanage.ui.activity.MainActivityForCusManager;
import com.obtania.salesmanage.ui.activity.MainActivityForMemCusManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The account manager's, the director's and the member manager's main screens as they open. */
@RunWith(RobolectricTestRunner.class)
public class ManagerJobsTest {
    @Before
    public void setUp() {
        System.setProperty("stubserver.log", "true");
        AppHarness.start();
    }

    /** Texts shown under a view. */
    static String texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return String.join("|", out);
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    @Test
    public void probe() {
        for (String u : new String[]{"account01", "director01", "member01"}) {
            AppHarness.start();
            Activity main = AppHarness.login(u, "123456");
            System.err.println("SCREEN " + u + " " + main.getClass().getSimpleName());
            ViewPager vp = main.findViewById(R.id.viewpager);
            for (int i = 0; i < vp.getChildCount(); i++) System.err.println("PAGE " + i + " " + texts(vp.getChildAt(i)).replace("\n", "\\n"));
        }
    }
}
