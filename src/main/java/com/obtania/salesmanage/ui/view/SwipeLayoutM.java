/*
 * Uses the view's own horizontal scroll as the swipe offset. scrollX runs from 0 when closed to
 * the action view's width when open, and the action view sits past the right edge so that
 * scrolling brings it in. onInterceptTouchEvent takes the gesture away from children only after a
 * mostly horizontal move. onTouchEvent then drags the offset, and on release it settles through
 * the Scroller, which computeScroll steps frame by frame. Both touch paths share downX, downY,
 * lastX and dragging.
 */
package com.obtania.salesmanage.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.Scroller;

/**
 * Row that slides left to reveal an action. The first child is the row content, the second the
 * action view (e.g. a delete button), laid out just right of the row. A tap on the content calls
 * the item click listener, or closes the row when it is open.
 */
public class SwipeLayoutM extends FrameLayout {
    private final Scroller scroller;
    /**
     * The minimum finger travel, in px, before a move may count as a swipe.
     */
    private final int touchSlop;
    private boolean swipeEnabled = true;
    private boolean dragging;
    private float downX, downY, lastX;
    private OnClickListener onItemClickListener;

    public SwipeLayoutM(Context context) {
        this(context, null);
    }

    public SwipeLayoutM(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnItemClickListener(OnClickListener listener) {
        onItemClickListener = listener;
    }

    /** Disabling also closes an open row. */
    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
        if (!swipeEnabled) {
            close(false);
        }
    }

    public void close(boolean smooth) {
        smoothTo(0, smooth);
    }

    private int menuWidth() {
        // Returns 0 without an action view, which clamps the row to scrollX 0.
        return getChildCount() > 1 ? getChildAt(1).getWidth() : 0;
    }

    private void smoothTo(int x, boolean smooth) {
        scroller.forceFinished(true);
        if (smooth) {
            // startScroll takes a delta, so going from scrollX 120 to 0 passes -120, run over 250
            // ms.
            scroller.startScroll(getScrollX(), 0, x - getScrollX(), 0, 250);
            invalidate();
        } else {
            scrollTo(x, 0);
        }
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            invalidate();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (getChildCount() > 1) {
            View menu = getChildAt(1);
            int width = right - left;
            // Placed at x equal to the row width, just outside the visible area. super.onLayout
            // had stacked it at the left over the content.
            menu.layout(width, 0, width + menu.getMeasuredWidth(), bottom - top);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                dragging = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                return startsDrag(ev);
        }
        return false;
    }

    private boolean startsDrag(MotionEvent ev) {
        float dx = ev.getX() - downX;
        // A swipe starts only when horizontal travel exceeds both the slop and the vertical
        // travel, so the parent list can still scroll vertically. lastX is reset here so the drag
        // does not jump by the slop distance.
        if (!dragging && swipeEnabled && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
            dragging = true;
            lastX = ev.getX();
            // Keeps the parent from taking the gesture back while the row is dragged.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging || startsDrag(ev)) {
                    // A finger moving left raises scrollX. With scrollX 40, lastX 300 and x 280, x
                    // becomes 60, which is then clamped into 0..menuWidth.
                    int x = (int) (getScrollX() + lastX - ev.getX());
                    scrollTo(Math.max(0, Math.min(menuWidth(), x)), 0);
                    lastX = ev.getX();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    // Settles open when more than half of the action view shows.
                    smoothTo(getScrollX() > menuWidth() / 2 ? menuWidth() : 0, true);
                } else if (getScrollX() > 0) {
                    // A tap on an open row only closes it; the click listener is not called.
                    close(true);
                } else if (onItemClickListener != null) {
                    onItemClickListener.onClick(this);
                }
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    // A cancelled drag settles the same way as a release, but a cancelled tap
                    // neither closes the row nor clicks.
                    smoothTo(getScrollX() > menuWidth() / 2 ? menuWidth() : 0, true);
                }
                dragging = false;
                return true;
        }
        return super.onTouchEvent(ev);
    }
}
