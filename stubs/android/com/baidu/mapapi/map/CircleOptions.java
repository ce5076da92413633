// Stand-in for Baidu Map SDK: options of a circle overlay (kept on the map as an Overlay, not drawn).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class CircleOptions extends OverlayOptions {
    public CircleOptions center(LatLng center) { return this; }

    public CircleOptions radius(int radius) { return this; }

    public CircleOptions fillColor(int color) { return this; }

    public CircleOptions stroke(Stroke stroke) { return this; }

    @Override
    Overlay create() { return new Overlay(); }
}
