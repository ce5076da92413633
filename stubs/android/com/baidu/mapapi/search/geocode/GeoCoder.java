// Stand-in for Baidu Map SDK: geocodes an address with Android's Geocoder, reported on the main thread.
package com.baidu.mapapi.search.geocode;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;

import java.util.List;

public class GeoCoder {
    private OnGetGeoCoderResultListener listener;
    // one host geocoder per GeoCoder
    private Geocoder host = SDKInitializer.getContext() == null ? null : new Geocoder(SDKInitializer.getContext());

    public static GeoCoder newInstance() { return new GeoCoder(); }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) { this.listener = listener; }

    public void destroy() { listener = null; }

    public boolean geocode(GeoCodeOption option) {
        Handler main = new Handler(Looper.getMainLooper());
        Context context = SDKInitializer.getContext();
        if (context == null) {
            main.post(() -> report(null));
            return true;
        }
        if (host == null) {
            host = new Geocoder(context);
        }
        host.getFromLocationName(option.city + option.address, 1, new Geocoder.GeocodeListener() {
            @Override
            public void onGeocode(List<Address> found) { main.post(() -> report(found)); }

            @Override
            public void onError(String message) { main.post(() -> report(null)); }
        });
        return true;
    }

    private void report(List<Address> found) {
        GeoCodeResult result = new GeoCodeResult();
        if (found != null && !found.isEmpty()) {
            // Android's coordinates are used as they are, not converted into the Baidu coordinates
            // the real SDK returns.
            result.location = new LatLng(found.get(0).getLatitude(), found.get(0).getLongitude());
        } else {
            result.error = GeoCodeResult.ERRORNO.RESULT_NOT_FOUND;
        }
        if (listener != null) {
            listener.onGetGeoCodeResult(result);
        }
    }
}
