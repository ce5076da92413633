// Stand-in for Baidu Map SDK: a plain FrameLayout with an empty map surface (child 0) and logo (child 1).
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final BaiduMap map = new BaiduMap();

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addView(new View(context), -1, -1);
        addView(new View(context));
    }

    public BaiduMap getMap() { return map; }

    public void showZoomControls(boolean show) { }

    public void showScaleControl(boolean show) { }

    public void onResume() { }

    public void onPause() { }

    public void onDestroy() { map.clear(); }
}
