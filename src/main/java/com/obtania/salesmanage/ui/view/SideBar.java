/*
 * Draws the letters in equal horizontal bands and maps touches onto those bands. Each band is the
 * view height divided by the letter count, and both drawing and hit testing use that split, so
 * they stay aligned. choose carries the selected band from onTouchEvent, which sets it, to onDraw,
 * which paints that letter in the highlight colour. Lifting or cancelling the touch resets it to
 * -1.
 */
package com.obtania.salesmanage.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Vertical A–Z index bar ('#' first, the order of the grouped lists). Touching or sliding over a
 * letter reports it once per change and shows it in the TextView given to setTextView, which is
 * hidden again when the finger lifts.
 */
public class SideBar extends View {
    private static final String[] LETTERS = {"#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
            "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * -1 means no letter is selected, so the first band touched always counts as a change.
     */
    private int choose = -1;
    private TextView textView;
    private OnTouchingLetterChangedListener listener;

    public SideBar(Context context) {
        super(context);
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
        textView.setVisibility(View.INVISIBLE);
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float h = getHeight() / (float) LETTERS.length;
        // Text fills 80% of a band but is capped at 14sp, so a tall bar keeps normal-size letters.
        paint.setTextSize(Math.min(h * 0.8f, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics())));
        for (int i = 0; i < LETTERS.length; i++) {
            paint.setColor(i == choose ? Color.parseColor("#428FDC") : Color.GRAY);
            // The baseline sits 80% of the way down each band. At a height of 540 px a band is 20
            // px, so "A" (i = 1) is drawn at y = 36.
            canvas.drawText(LETTERS[i], (getWidth() - paint.measureText(LETTERS[i])) / 2, h * i + h * 0.8f, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            choose = -1;
            if (textView != null) {
                textView.setVisibility(View.INVISIBLE);
            }
        } else {
            // A touch at y = 540 on a 540 px bar gives 27, and a touch a band or more above the
            // top gives a negative index. The range check drops both, so the last letter chosen
            // stays chosen.
            int i = (int) (event.getY() / getHeight() * LETTERS.length);
            if (i != choose && i >= 0 && i < LETTERS.length) {
                choose = i;
                if (listener != null) {
                    listener.onTouchingLetterChanged(LETTERS[i]);
                }
                if (textView != null) {
                    textView.setText(LETTERS[i]);
                    textView.setVisibility(View.VISIBLE);
                }
            }
        }
        invalidate();
        // Consuming ACTION_DOWN makes the bar receive the move and up events of the whole gesture.
        return true;
    }

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }
}
