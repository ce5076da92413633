// Stand-in for Baidu Map SDK: where a position is drawn on the map view, from the map's centre and zoom (a flat
// projection: 2^(18 - zoom) metres a pixel), or from the bounds it was asked to fit, moved by the pixels scrolled.
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public class Projection {
    private static final double METRES_A_DEGREE = 111320;
    private final LatLng centre;
    private final double pxPerMetre, cosLat;
    private final int width, height, scrollX, scrollY;

    Projection(LatLng centre, float zoom, LatLngBounds fit, int width, int height, int scrollX, int scrollY) {
        this.centre = centre;
        this.width = width;
        this.height = height;
        this.scrollX = scrollX;
        this.scrollY = scrollY;
        cosLat = Math.cos(Math.toRadians(centre.latitude));
        double scale = Math.pow(2, zoom - 18);
        if (fit != null && fit.northeast != null) {
            double spanX = (fit.northeast.longitude - fit.southwest.longitude) * METRES_A_DEGREE * cosLat;
            double spanY = (fit.northeast.latitude - fit.southwest.latitude) * METRES_A_DEGREE;
            if (spanX > 0 || spanY > 0) scale = Math.min(width * 0.8 / spanX, height * 0.8 / spanY);
        }
        pxPerMetre = scale;
    }

    public Point toScreenLocation(LatLng p) {
        double x = width / 2.0 + (p.longitude - centre.longitude) * METRES_A_DEGREE * cosLat * pxPerMetre - scrollX;
        double y = height / 2.0 - (p.latitude - centre.latitude) * METRES_A_DEGREE * pxPerMetre - scrollY;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }
}
