// Stand-in for Baidu Map SDK: a marker at a position, carrying the caller's extra Bundle.
package com.baidu.mapapi.map;

import android.os.Bundle;

import com.baidu.mapapi.model.LatLng;

public class Marker extends Overlay {
    final LatLng position;
    final BitmapDescriptor icon;
    private Bundle extraInfo;

    Marker(LatLng position, BitmapDescriptor icon) {
        this.position = position;
        this.icon = icon;
    }

    public LatLng getPosition() { return position; }

    public void setExtraInfo(Bundle extraInfo) { this.extraInfo = extraInfo; }

    public Bundle getExtraInfo() { return extraInfo; }
}
