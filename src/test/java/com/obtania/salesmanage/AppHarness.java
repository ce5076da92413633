package com.obtania.salesmanage;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.server.StubServer;
import com.obtania.salesmanage.ui.activity.SplashActivity;
import com.obtania.salesmanage.utils.AppUtil;
import com.obtania.salesmanage.utils.HistoryDBHelper;
import com.obtania.salesmanage.utils.SharePreferencesUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Test support: the server stand-in as the app's HTTP proxy, waiting for the app's requests, the host's part. */
public final class AppHarness {
    private static int port;
    private static final AtomicInteger pending = new AtomicInteger();

    private AppHarness() {
    }

    /** Fresh server data, and a fresh request queue whose requests are counted until their delivery ends. */
    public static void start() {
        try {
            if (port == 0) {
                port = StubServer.start();
            } else {
                StubServer.reset();
            }
            StubServer.useAsProxy(port); // each Robolectric sandbox (one a graphics mode) has its own server
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // the app's singletons outlive Robolectric's application of the previous test
        reset(SharePreferencesUtil.class, "sInstance");
        reset(HistoryDBHelper.class, "sInstance");
        reset(de.greenrobot.event.EventBus.class, "defaultInstance"); // screens of earlier tests stay subscribed
        reset(AppUtil.class, "lastClickTime", Long.MIN_VALUE / 2); // no double tap across tests (each starts the clock anew)
        BaseActivity.sActivityStack.clear();
        HelperVolley.getInstance().getRequestQueue().stop();
        HelperVolley.getInstance().init(RuntimeEnvironment.getApplication());
        RequestQueue queue = HelperVolley.getInstance().getRequestQueue();
        pending.set(0);
        queue.addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) pending.incrementAndGet();
            else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) pending.decrementAndGet();
        });
    }

    private static void reset(Class<?> c, String field) {
        reset(c, field, null);
    }

    private static void reset(Class<?> c, String field, Object value) {
        try {
            Field f = c.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Idles the main looper until no request of the app is in flight (10 s at most). */
    public static void settle() {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (pending.get() <= 0) {
                shadowOf(Looper.getMainLooper()).idle();
                if (pending.get() <= 0) return;
            }
            if (System.currentTimeMillis() > end) throw new AssertionError(pending.get() + " requests still pending");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * From the launcher as a person goes: accepts the agreement, types the name and password on the login screen and
     * logs in; returns the screen the app opened (the login screen when it stayed).
     */
    public static Activity login(String name, String password) {
        Robolectric.buildActivity(SplashActivity.class).setup();
        settle();
        Dialog agreement = ShadowDialog.getLatestDialog();
        if (agreement != null && agreement.isShowing()) agreement.findViewById(R.id.positive).performClick();
        Activity login = next();
        ((EditText) login.findViewById(R.id.username)).setText(name);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
        Activity next = next();
        return next == null ? login : next;
    }

    /** Creates the activity the app started last (the host's part), or null when it started none. */
    public static Activity next() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        settle();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) return null;
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(c, intent).setup();
            settle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Taps the map view on the dot it draws for the marker whose extra "cid" is cid (the dot must be in view). */
    public static void tapMarker(MapView view, String cid) {
        for (Overlay o : view.getMap().getOverlays()) {
            if (o instanceof Marker && ((Marker) o).getExtraInfo() != null && cid.equals(((Marker) o).getExtraInfo().getString("cid"))) {
                Point p = view.getMap().getProjection().toScreenLocation(((Marker) o).getPosition());
                if (p.x < 0 || p.y < 0 || p.x >= view.getWidth() || p.y >= view.getHeight()) throw new AssertionError("marker " + cid + " out of view at " + p);
                touch(view, p.x, p.y);
                settle();
                return;
            }
        }
        throw new AssertionError("no marker " + cid);
    }

    /** Taps marker cid on the map screen, then 到这里去, and returns the route screen's intent. */
    public static Intent routeTo(Activity map, String cid) {
        tapMarker(map.findViewById(R.id.mapView), cid);
        map.findViewById(R.id.go_layout).performClick();
        return shadowOf(map).getNextStartedActivity();
    }

    /** Types text into a search field, presses the keyboard's search key and waits for the answer. */
    public static void search(EditText field, String text) {
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
    }

    /** The view as drawn. */
    public static Bitmap shot(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** A small PNG that the system's photo picker hands over as media item id. */
    public static Uri galleryPhoto(int id) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri shot = Uri.parse("content://media/external/images/media/" + id);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(shot, new ByteArrayInputStream(png.toByteArray()));
        return shot;
    }

    /** A finger down and up on target at (x, y) in its own coordinates. */
    public static void touch(View target, float x, float y) {
        long t = SystemClock.uptimeMillis();
        target.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        target.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The texts a person sees: the activity's shown TextViews, then those of a showing dialog. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), out);
        }
        return out;
    }

    /** The shown texts under a view. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
