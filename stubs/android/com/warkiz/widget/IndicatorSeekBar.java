// Stand-in for IndicatorSeekBar: a seek bar snapping to one tick per tick text; mTickMarksX holds the tick x positions.
package com.warkiz.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class IndicatorSeekBar extends View {
    private float[] mTickMarksX = new float[0];
    private String[] tickTexts = new String[0];
    private int progress;
    private OnSeekChangeListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dp = getResources().getDisplayMetrics().density;

    public IndicatorSeekBar(Context context) {
        this(context, null);
    }

    public IndicatorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(12 * dp);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setStrokeWidth(2 * dp);
        paint.setColor(0xFF4090DA);
    }

    public void customTickTexts(String[] texts) {
        tickTexts = texts;
        // Here the number of texts sets the tick count, which the library takes from its own
        // tick-count setting.
        mTickMarksX = new float[texts.length];
        setProgress(progress);
        requestLayout();
    }

    public void setOnSeekChangeListener(OnSeekChangeListener listener) { this.listener = listener; }

    public int getProgress() { return progress; }

    public void setProgress(float value) {
        // Progress here is the tick index, from 0 to one less than the tick count (0 with no
        // ticks). The library instead keeps a value between its min and max (0 and 100 unless
        // set), with ticks at even steps of that range.
        progress = Math.max(0, Math.min(Math.round(value), mTickMarksX.length - 1));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        setMeasuredDimension(getDefaultSize(0, widthSpec), resolveSize((int) (44 * dp) + getPaddingTop() + getPaddingBottom(), heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        float start = getPaddingLeft() + 16 * dp, end = right - left - getPaddingRight() - 16 * dp;
        for (int i = 0, n = mTickMarksX.length; i < n; i++) {
            mTickMarksX[i] = n == 1 ? start : start + (end - start) * i / (n - 1);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int n = mTickMarksX.length;
        float y = getPaddingTop() + 10 * dp;
        if (n > 0) {
            canvas.drawLine(mTickMarksX[0], y, mTickMarksX[n - 1], y, paint);
            canvas.drawCircle(mTickMarksX[progress], y, 9 * dp, paint);
        }
        for (int i = 0; i < n; i++) {
            canvas.drawCircle(mTickMarksX[i], y, 3 * dp, paint);
            canvas.drawText(tickTexts[i], mTickMarksX[i], y + 26 * dp, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN && listener != null) {
            listener.onStartTrackingTouch(this);
        }
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            int nearest = 0;
            for (int i = 1; i < mTickMarksX.length; i++) {
                if (Math.abs(mTickMarksX[i] - e.getX()) < Math.abs(mTickMarksX[nearest] - e.getX())) {
                    nearest = i;
                }
            }
            if (nearest != progress) {
                progress = nearest;
                invalidate();
                if (listener != null) {
                    listener.onSeeking(new SeekParams(this));
                }
            }
        } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && listener != null) {
            listener.onStopTrackingTouch(this);
        }
        return true;
    }
}
