package com.obtania.salesmanage;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The host's geocoding service in tests: reverse geocoding answers the nearest known place, a search by name answers
 * the known places.
 */
@Implements(Geocoder.class)
public class HostGeocoder {
    static final List<Address> places = new ArrayList<>();

    public static void place(double lat, double lng, String line) {
        Address a = new Address(Locale.CHINA);
        a.setLatitude(lat);
        a.setLongitude(lng);
        a.setAddressLine(0, line);
        places.add(a);
    }

    public static void reset() {
        places.clear();
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected void getFromLocation(double lat, double lng, int max, Geocoder.GeocodeListener listener) {
        Address best = null;
        for (Address a : places) {
            if (best == null || dist(a, lat, lng) < dist(best, lat, lng)) best = a;
        }
        List<Address> out = new ArrayList<>();
        if (best != null) out.add(best);
        listener.onGeocode(out);
    }

    @Implementation
    protected void getFromLocationName(String name, int max, Geocoder.GeocodeListener listener) {
        listener.onGeocode(new ArrayList<>(places.subList(0, Math.min(max, places.size()))));
    }

    private static double dist(Address a, double lat, double lng) {
        return Math.hypot(a.getLatitude() - lat, a.getLongitude() - lng);
    }
}
