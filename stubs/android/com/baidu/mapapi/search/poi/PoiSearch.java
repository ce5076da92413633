// Stand-in for Baidu Map SDK: a city keyword search answered by Android's Geocoder, reported on the main thread.
package com.baidu.mapapi.search.poi;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;

import java.util.ArrayList;
import java.util.List;

public class PoiSearch {
    private OnGetPoiSearchResultListener listener;

    public static PoiSearch newInstance() { return new PoiSearch(); }

    public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) { this.listener = listener; }

    public void destroy() { listener = null; }

    public boolean searchInCity(PoiCitySearchOption option) {
        Handler main = new Handler(Looper.getMainLooper());
        Context context = SDKInitializer.getContext();
        if (context == null) {
            main.post(() -> report(null));
            return true;
        }
        // The SDK sends this search to Baidu's service and pages it with pageNum; this stub
        // ignores pageNum and asks Android's Geocoder for up to pageCapacity addresses matching
        // the city and keyword joined.
        new Geocoder(context).getFromLocationName(option.city + option.keyword, option.pageCapacity, new Geocoder.GeocodeListener() {
            @Override
            public void onGeocode(List<Address> found) { main.post(() -> report(found)); }

            @Override
            public void onError(String message) { main.post(() -> report(null)); }
        });
        return true;
    }

    private void report(List<Address> found) {
        PoiResult result = new PoiResult();
        result.pois = new ArrayList<>();
        for (int i = 0; found != null && i < found.size(); i++) {
            Address a = found.get(i);
            PoiInfo p = new PoiInfo();
            p.address = a.getMaxAddressLineIndex() >= 0 ? a.getAddressLine(0) : "";
            p.name = a.getFeatureName() != null ? a.getFeatureName() : p.address;
            p.location = new LatLng(a.getLatitude(), a.getLongitude());
            p.uid = a.getLatitude() + "," + a.getLongitude(); // stable id of the place (the app keys its history on it)
            result.pois.add(p);
        }
        if (result.pois.isEmpty()) {
            result.error = PoiResult.ERRORNO.RESULT_NOT_FOUND;
        }
        if (listener != null) {
            listener.onGetPoiResult(result);
        }
    }
}
