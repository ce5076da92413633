package com.obtania.salesmanage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtania.salesmanage.ui.activity.NearByActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Map search, places, directions and logistics (jobs 39-43). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapJobsTest.Places.class)
public class MapJobsTest {
    static final double LAT = 30.2800, LNG = 120.1400;

    /** The host's geocoder: every look-up, by position or by name, answers the places given. */
    @Implements(Geocoder.class)
    public static class Places {
        static final List<Address> found = new ArrayList<>();

        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected void getFromLocation(double lat, double lng, int max, Geocoder.GeocodeListener l) {
            l.onGeocode(new ArrayList<>(found.subList(0, Math.min(max, found.size()))));
        }

        @Implementation
        protected void getFromLocationName(String name, int max, Geocoder.GeocodeListener l) {
            getFromLocation(0, 0, max, l);
        }
    }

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
        Places.found.clear();
        Places.found.add(place("文三路", "杭州市西湖区文三路", LAT, LNG));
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

    static NearByActivity salesMap() {
        Activity main = AppHarness.login("sales01", "123456");
        main.findViewById(R.id.enter_map).performClick();
        return (NearByActivity) AppHarness.next();
    }

    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Names and infos of the sheet's rows as shown. */
    static List<String> rows(Activity map) {
        RecyclerView list = map.findViewById(R.id.search_list);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 20000);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.findViewById(R.id.name) != null) out.add(text(row, R.id.name) + " " + text(row, R.id.info));
        }
        return out;
    }

    @Test
    public void salesFindsCompaniesAroundThemAndWidensTheRadius() {
        NearByActivity map = salesMap();
        System.out.println(AppHarness.texts(map));
        System.out.println(rows(map));
        assertEquals("为您找到2家企业", text(map, R.id.search_summary));
        map.findViewById(R.id.area_radius).performClick();
        RecyclerView radius = map.findViewById(R.id.area_radius_list);
        radius.measure(0, 0);
        radius.layout(0, 0, 1080, 2000);
        radius.getChildAt(3).performClick();
        AppHarness.settle();
        System.out.println(rows(map));
        assertEquals("为您找到6家企业", text(map, R.id.search_summary));
    }
}
