// Stand-in for RefreshContainer: a FrameLayout whose pull down (refresh header) / pull up calls onRefresh / onLoadMore.
package com.krt.refreshcontainerlib;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.krt.refreshcontainerlib.extra.OrdinaryRefreshStyle;

public class RefreshContainer extends FrameLayout {
    private boolean enableRefresh = true, enableLoadMore = true, refreshing, loading, dragging;
    private int duration = 300, offset;
    private IRefreshStyle style = new OrdinaryRefreshStyle();
    private IRefreshChecker checker;
    private IRefreshLoadMoreCallback callback;
    private View header;
    private float downY;
    private final int touchSlop;

    public RefreshContainer(Context context) {
        this(context, null);
    }

    public RefreshContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public RefreshContainer setEnableRefresh(boolean enable) { enableRefresh = enable; return this; }

    public RefreshContainer setEnableLoadMore(boolean enable) { enableLoadMore = enable; return this; }

    public RefreshContainer setDuration(int ms) { duration = ms; return this; }

    public RefreshContainer setRefreshStyle(IRefreshStyle style) { this.style = style; return this; }

    public RefreshContainer setRefreshChecker(IRefreshChecker checker) { this.checker = checker; return this; }

    public RefreshContainer setRefreshLoadMoreCallback(IRefreshLoadMoreCallback callback) { this.callback = callback; return this; }

    /** The header, an IRefreshView to show the pull and refresh states. */
    public RefreshContainer setRefreshView(View view) {
        removeView(header);
        addView(header = view, -1, -2);
        return this;
    }

    /** Ends the chain of settings (they apply as set); the screens load their first data themselves. */
    public void execute() {
    }

    /** Starts a refresh: the header slides in, then the callback runs (on the next pass of the main loop). */
    private void refresh() {
        refreshing = true;
        if (header instanceof IRefreshView) {
            ((IRefreshView) header).onRefreshing();
        }
        post(() -> {
            animateTo(header != null && refreshing ? header.getHeight() : 0);
            if (callback != null) {
                callback.onRefresh();
            }
        });
    }

    /** Ends the running refresh or load-more. */
    public void setWorkCompleted() {
        if (refreshing && header instanceof IRefreshView) {
            ((IRefreshView) header).onComplete();
        }
        refreshing = loading = false;
        animateTo(0);
    }

    private View content() {
        return getChildCount() == 0 || getChildAt(0) != header ? getChildAt(0) : getChildAt(1);
    }

    private void setOffset(int value) {
        offset = value;
        if (header != null) {
            style.onOffset(header, content(), value);
            if (dragging && header instanceof IRefreshView && header.getHeight() > 0) {
                ((IRefreshView) header).onPull(value / (float) header.getHeight());
            }
        }
    }

    private void animateTo(int target) {
        ValueAnimator a = ValueAnimator.ofInt(offset, target).setDuration(duration);
        a.addUpdateListener(v -> setOffset((Integer) v.getAnimatedValue()));
        a.start();
    }

    /** Whether a move of dy from touch-down starts a pull down; a pull up starts a load-more at once. */
    private boolean startsPull(float dy) {
        View c = content();
        if (refreshing || loading || c == null) {
            return false;
        }
        if (dy > touchSlop && enableRefresh && header != null
                && (checker != null ? checker.checkCanDoRefresh(this, c) : !c.canScrollVertically(-1))) {
            return dragging = true;
        }
        if (dy < -touchSlop && enableLoadMore && callback != null
                && (checker != null ? checker.checkCanDoLoadMore(this, c) : !c.canScrollVertically(1))) {
            loading = true;
            callback.onLoadMore();
        }
        return false;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        setOffset(offset);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = e.getY();
            dragging = false;
        }
        return e.getActionMasked() == MotionEvent.ACTION_MOVE && startsPull(e.getY() - downY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE && (dragging || startsPull(e.getY() - downY))) {
            setOffset(Math.max(0, (int) ((e.getY() - downY) / 2)));
        } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && dragging) {
            dragging = false;
            if (offset >= header.getHeight()) {
                refresh();
            } else {
                animateTo(0);
            }
        }
        return true;
    }
}
