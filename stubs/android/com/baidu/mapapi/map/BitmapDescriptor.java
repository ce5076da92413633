// Stand-in for Baidu Map SDK: a marker icon, kept as the drawable resource id it came from.
package com.baidu.mapapi.map;

public class BitmapDescriptor {
    final int resId;

    BitmapDescriptor(int resId) {
        this.resId = resId;
    }
}
