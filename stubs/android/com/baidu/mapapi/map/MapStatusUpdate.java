// Stand-in for Baidu Map SDK: one change of the map view (new centre/zoom, bounds to fit, or a pixel scroll).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public class MapStatusUpdate {
    LatLng target;
    float zoom; // 0 keeps the current zoom
    LatLngBounds bounds;
    int dx, dy;
}
