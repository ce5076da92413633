// Stand-in for Baidu Map SDK: one place found by PoiSearch.
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

public class PoiInfo {
    public String name;
    public String address;
    public String uid;
    public LatLng location;
}
