// Stand-in for Baidu Map SDK: a map centre and zoom level.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatus {
    LatLng target;
    float zoom;

    public static class Builder {
        private final MapStatus s = new MapStatus();

        public Builder target(LatLng target) { s.target = target; return this; }

        public Builder zoom(float zoom) { s.zoom = zoom; return this; }

        public MapStatus build() { return s; }
    }
}
