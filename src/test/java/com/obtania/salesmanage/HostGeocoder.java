package com.obtania.salesmanage;

import android.location.Address;
import android.location.Geocoder;

import com.obtania.salesmanage.server.Store;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The host's geocoding service in tests, answering from a small table of places by what is asked: a position gets the
 * nearest place within NEAR metres, a name the places it names (their feature name in it, or it in their address).
 */
@Implements(Geocoder.class)
public class HostGeocoder {
    static final List<Address> places = new ArrayList<>();
    static final double NEAR = 500;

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
            if (dist(a, lat, lng) <= NEAR && (best == null || dist(a, lat, lng) < dist(best, lat, lng))) best = a;
        }
        List<Address> out = new ArrayList<>();
        if (best != null) out.add(best);
        listener.onGeocode(out);
    }

    @Implementation
    protected void getFromLocationName(String name, int max, Geocoder.GeocodeListener listener) {
        List<Address> out = new ArrayList<>();
        for (Address a : places) {
            boolean named = a.getFeatureName() != null && name.contains(a.getFeatureName());
            if ((named || a.getAddressLine(0).contains(name)) && out.size() < max) out.add(a);
        }
        listener.onGeocode(out);
    }

    private static double dist(Address a, double lat, double lng) {
        return Store.metres(a.getLatitude(), a.getLongitude(), lat, lng);
    }
}
