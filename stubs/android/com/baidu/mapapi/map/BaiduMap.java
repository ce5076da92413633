// Stand-in for Baidu Map SDK: keeps the overlays, last map status, own location and marker click listener; draws nothing.
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final List<Overlay> overlays = new ArrayList<>();
    private OnMarkerClickListener markerClickListener;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private MyLocationConfiguration myLocationConfiguration;
    private MyLocationData myLocationData;
    private MapStatusUpdate status;

    public void setMapType(int type) { mapType = type; }

    public void setMyLocationEnabled(boolean enabled) { myLocationEnabled = enabled; }

    public void setMyLocationConfigeration(MyLocationConfiguration config) { myLocationConfiguration = config; }

    public void setMyLocationData(MyLocationData data) { myLocationData = data; }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) { markerClickListener = listener; }

    public void setMapStatus(MapStatusUpdate update) { status = update; }

    public void animateMapStatus(MapStatusUpdate update) { status = update; }

    public void animateMapStatus(MapStatusUpdate update, int durationMs) { status = update; }

    public List<Overlay> getOverlays() { return overlays; }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay o = options.create();
        o.map = this;
        overlays.add(o);
        return o;
    }

    public List<Overlay> addOverlays(List<OverlayOptions> options) {
        List<Overlay> added = new ArrayList<>();
        for (OverlayOptions o : options) {
            added.add(addOverlay(o));
        }
        return added;
    }

    public void removeOverLays(List<Overlay> list) {
        for (Overlay o : new ArrayList<>(list)) {
            o.remove();
        }
    }

    public void clear() { removeOverLays(overlays); }

    void remove(Overlay o) {
        overlays.remove(o);
        o.map = null;
    }
}
