// Stand-in for Baidu Map SDK: something added to a BaiduMap; remove() takes it off again.
package com.baidu.mapapi.map;

public class Overlay {
    BaiduMap map;

    public void remove() {
        if (map != null) {
            map.remove(this);
        }
    }
}
