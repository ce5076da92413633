// Stand-in for Baidu Location SDK: reports the device position from Android's LocationManager (and Geocoder address).
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Fixes come from Android's GPS and network providers, so locType is only 61 or 161, never the
 * cache, offline or failure codes the real SDK reports.
 */
public class LocationClient {
    private static boolean agreePrivacy;
    private static String key;

    private final Context context;
    private final LocationManager manager;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;
    private final LocationListener updates = this::locate;

    /**
     * Stored and never read; the real SDK refuses to create a client before privacy consent.
     */
    public static void setAgreePrivacy(boolean agree) { agreePrivacy = agree; }

    public static void setKey(String k) { key = k; }

    public LocationClient(Context context) {
        this.context = context.getApplicationContext();
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void registerLocationListener(BDLocationListener listener) { listeners.add(listener); }

    public void unRegisterLocationListener(BDLocationListener listener) { listeners.remove(listener); }

    public void setLocOption(LocationClientOption option) { this.option = option; }

    public boolean isStarted() { return started; }

    public void restart() { stop(); start(); }

    public void stop() {
        started = false;
        manager.removeUpdates(updates);
    }

    /** Reports the last known GPS (else network) fix, then updates every scan span until stop(). */
    public void start() {
        if (started) {
            return;
        }
        started = true;
        try {
            List<String> providers = manager.getAllProviders();
            Location last = null;
            for (String p : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (providers.contains(p)) {
                    last = last != null ? last : manager.getLastKnownLocation(p);
                    // A span under 1000 ms, 0 included, still starts repeated updates until
                    // stop(); in the real SDK a span of 0 means one fix.
                    manager.requestLocationUpdates(p, Math.max(option.scanSpan, 1000), 0, updates, Looper.getMainLooper());
                }
            }
            if (last != null) {
                Location fix = last;
                main.post(() -> locate(fix));
            }
        } catch (SecurityException e) {
            // No location permission: nothing to report until it is granted and the client restarted.
        }
    }

    private void locate(Location fix) {
        BDLocation b = new BDLocation();
        b.latitude = fix.getLatitude();
        b.longitude = fix.getLongitude();
        b.radius = fix.getAccuracy();
        b.locType = LocationManager.GPS_PROVIDER.equals(fix.getProvider()) ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation;
        if (!option.isNeedAddress || !Geocoder.isPresent()) {
            report(b, null);
        } else {
            new Geocoder(context).getFromLocation(b.latitude, b.longitude, 1, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(List<Address> found) { main.post(() -> report(b, found)); }

                @Override
                public void onError(String message) { main.post(() -> report(b, null)); }
            });
        }
    }

    private void report(BDLocation b, List<Address> found) {
        if (!started) {
            return;
        }
        if (found != null && !found.isEmpty()) {
            Address a = found.get(0);
            b.addrStr = a.getMaxAddressLineIndex() >= 0 ? a.getAddressLine(0) : "";
            b.city = orEmpty(a.getLocality());
            b.district = orEmpty(a.getSubLocality());
            b.street = orEmpty(a.getThoroughfare());
        }
        for (BDLocationListener l : new ArrayList<>(listeners)) {
            l.onReceiveLocation(b);
        }
    }

    private static String orEmpty(String s) {
        return s != null ? s : "";
    }
}
