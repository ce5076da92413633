// Stand-in for Baidu Map SDK: keeps the overlays, the map's centre, zoom and scroll, own location and marker click
// listener; its MapView draws each marker as a dot and hands a tap to the listener with the nearest marker.
package com.baidu.mapapi.map;

import android.graphics.Point;
import android.view.View;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws no map tiles, own-location dot or circles, all of which the real map renders; only markers
 * are shown.
 */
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
    private LatLng centre;
    private float zoom = 12;
    private LatLngBounds fit;
    private int scrollX, scrollY;
    View surface;

    public void setMapType(int type) { mapType = type; }

    public void setMyLocationEnabled(boolean enabled) { myLocationEnabled = enabled; }

    public void setMyLocationConfigeration(MyLocationConfiguration config) { myLocationConfiguration = config; }

    /**
     * Stored only; no own-location dot appears, unlike the real map.
     */
    public void setMyLocationData(MyLocationData data) { myLocationData = data; }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) { markerClickListener = listener; }

    public void setMapStatus(MapStatusUpdate update) {
        if (update.target != null || update.bounds != null) {
            centre = update.target;
            fit = update.bounds;
            scrollX = scrollY = 0;
        }
        if (update.zoom > 0) zoom = update.zoom;
        scrollX += update.dx;
        scrollY += update.dy;
        changed();
    }

    /**
     * Both overloads jump at once and ignore any duration; the real SDK animates the move.
     */
    public void animateMapStatus(MapStatusUpdate update) { setMapStatus(update); }

    public void animateMapStatus(MapStatusUpdate update, int durationMs) { setMapStatus(update); }

    /** Around the centre last set, or else fitting the bounds last set (or all markers), on the view's size. */
    public Projection getProjection() {
        LatLngBounds box = fit;
        if (centre == null && (box == null || box.northeast == null)) {
            LatLngBounds.Builder all = new LatLngBounds.Builder();
            for (Overlay o : overlays) {
                if (o instanceof Marker) all.include(((Marker) o).position);
            }
            box = all.build();
        }
        LatLng c = centre;
        if (c == null && box.northeast != null) {
            c = new LatLng((box.northeast.latitude + box.southwest.latitude) / 2, (box.northeast.longitude + box.southwest.longitude) / 2);
        }
        return new Projection(c == null ? new LatLng(0, 0) : c, zoom, centre == null ? box : null,
                surface.getWidth(), surface.getHeight(), scrollX, scrollY);
    }

    /** A tap at (x, y): the nearest marker within reach goes to the marker listener. */
    void tap(float x, float y, float reach) {
        Projection p = getProjection();
        Marker nearest = null;
        double best = reach;
        for (Overlay o : overlays) {
            if (!(o instanceof Marker)) continue;
            Point at = p.toScreenLocation(((Marker) o).position);
            double d = Math.hypot(at.x - x, at.y - y);
            if (d <= best) {
                best = d;
                nearest = (Marker) o;
            }
        }
        if (nearest != null && markerClickListener != null) markerClickListener.onMarkerClick(nearest);
    }

    private void changed() {
        if (surface != null) surface.invalidate();
    }

    public List<Overlay> getOverlays() { return overlays; }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay o = options.create();
        o.map = this;
        overlays.add(o);
        changed();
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
        changed();
    }
}
