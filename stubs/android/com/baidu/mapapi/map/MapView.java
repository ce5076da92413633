// Stand-in for Baidu Map SDK: a plain FrameLayout with the map surface (child 0: a plain background with each marker
// drawn as a dot in its icon's colour where the map's projection puts it; a tap goes to the map) and logo (child 1).
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Both control calls and the lifecycle calls except onDestroy do nothing here, where the real view
 * shows controls and manages its map.
 */
public class MapView extends FrameLayout {
    private final BaiduMap map = new BaiduMap();

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        map.surface = new Surface(context);
        addView(map.surface, -1, -1);
        // Blank view in the place of the real SDK's logo.
        addView(new View(context));
    }

    private class Surface extends View {
        private final float dot = 6 * getResources().getDisplayMetrics().density;

        Surface(Context context) {
            super(context);
            setBackgroundColor(0xFFF1EEE8);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Projection p = map.getProjection();
            for (Overlay o : map.getOverlays()) {
                if (!(o instanceof Marker)) continue;
                Point at = p.toScreenLocation(((Marker) o).position);
                BitmapDescriptor icon = ((Marker) o).icon;
                Drawable d = icon == null ? new ColorDrawable(Color.GRAY) : getContext().getDrawable(icon.resId);
                Path circle = new Path();
                circle.addCircle(at.x, at.y, dot, Path.Direction.CW);
                canvas.save();
                canvas.clipPath(circle);
                d.setBounds((int) (at.x - dot), (int) (at.y - dot), (int) (at.x + dot), (int) (at.y + dot));
                d.draw(canvas);
                canvas.restore();
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Only a lifted finger counts, as a tap; dragging and pinching do not move the map as
            // in the real SDK.
            if (event.getAction() == MotionEvent.ACTION_UP) map.tap(event.getX(), event.getY(), 4 * dot);
            return true;
        }
    }

    public BaiduMap getMap() { return map; }

    public void showZoomControls(boolean show) { }

    public void showScaleControl(boolean show) { }

    public void onResume() { }

    public void onPause() { }

    public void onDestroy() { map.clear(); }
}
