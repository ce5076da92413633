// Stand-in for Baidu Map SDK: options of a Marker (position and icon; anchor and animation only matter when drawn).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MarkerOptions extends OverlayOptions {
    public enum MarkerAnimateType { none, drop }

    private LatLng position;
    private BitmapDescriptor icon;

    public MarkerOptions position(LatLng position) { this.position = position; return this; }

    public MarkerOptions icon(BitmapDescriptor icon) { this.icon = icon; return this; }

    public MarkerOptions anchor(float x, float y) { return this; }

    public MarkerOptions animateType(MarkerAnimateType type) { return this; }

    @Override
    Overlay create() { return new Marker(position, icon); }
}
