// Stand-in for Baidu Map SDK: options from which BaiduMap.addOverlay makes an Overlay.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
    abstract Overlay create();
}
