/*
 * Gives link spans in a TextView a pressed highlight and opens their URL in WebActivity when
 * tapped. On a down touch, onTouchEvent finds the TouchableSpan under the finger, marks it pressed
 * and selects its text. Moving off that span cancels the press. Any other action passes the event
 * to LinkMovementMethod only while a span is still pressed, which is where the click happens.
 * TouchableSpan picks its colours from the pressed flag on each redraw. createClickSpan wraps a
 * whole string in one such span, with a two-second guard against repeated clicks.
 */
package com.obtania.salesmanage.utils;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.obtania.salesmanage.ui.activity.WebActivity;

public class LinkTouchMovementMethod extends LinkMovementMethod {

    private TouchableSpan mPressedSpan;

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mPressedSpan = getPressedSpan(widget, buffer, event);
            if (mPressedSpan != null) {
                mPressedSpan.setPressed(true);
                Selection.setSelection(buffer, buffer.getSpanStart(mPressedSpan),
                        buffer.getSpanEnd(mPressedSpan));
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            TouchableSpan touchedSpan = getPressedSpan(widget, buffer, event);
            // touchedSpan is null when the finger is over plain text, so moving onto plain text or
            // onto a different span both clear the press and the selection.
            if (mPressedSpan != null && touchedSpan != mPressedSpan) {
                mPressedSpan.setPressed(false);
                mPressedSpan = null;
                Selection.removeSelection(buffer);
            }
        } else {
            // This covers ACTION_UP, ACTION_CANCEL and other actions. On ACTION_UP,
            // LinkMovementMethod calls the span's onClick, so a tap whose press was cancelled by a
            // move never clicks.
            if (mPressedSpan != null) {
                mPressedSpan.setPressed(false);
                super.onTouchEvent(widget, buffer, event);
            }
            mPressedSpan = null;
            Selection.removeSelection(buffer);
        }
        // Returns true for every event, so the TextView always treats the touch as handled.
        return true;
    }

    private TouchableSpan getPressedSpan(TextView textView, Spannable spannable, MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();

        // Turns view coordinates into layout coordinates. For example, a touch at x=120 with left
        // padding 20 and scrollX 0 gives x=100.
        x -= textView.getTotalPaddingLeft();
        y -= textView.getTotalPaddingTop();

        x += textView.getScrollX();
        y += textView.getScrollY();

        Layout layout = textView.getLayout();
        int line = layout.getLineForVertical(y);
        int off = layout.getOffsetForHorizontal(line, x);

        // getSpans(off, off) returns every span that touches the offset. Only the first one is
        // used.
        TouchableSpan[] touchedSpans = spannable.getSpans(off, off, TouchableSpan.class);
        TouchableSpan touchedSpan = null;
        if (touchedSpans.length > 0 && positionWithinTag(off, spannable, touchedSpans[0])) {
            touchedSpan = touchedSpans[0];
        }
        return touchedSpan;
    }

    private boolean positionWithinTag(int position, Spannable spannable, Object tag) {
        // Both ends count. For a span from 0 to 5, offset 5, just past its last character, still
        // counts as a hit.
        return position >= spannable.getSpanStart(tag) && position <= spannable.getSpanEnd(tag);
    }


    /**
     * mIsPressed is set only by the movement method. It takes effect when the text is next drawn,
     * through updateDrawState.
     */
    public static abstract class TouchableSpan extends ClickableSpan {
        private boolean mIsPressed;
        private int mPressedBackgroundColor;
        private int mNormalTextColor;
        private int mPressedTextColor;

        public TouchableSpan() {
            // The normal and pressed text colours are the same here, so pressing changes only the
            // background.
            this(-12545830, -12545830, -986896);
        }

        public TouchableSpan(int normalTextColor, int pressedTextColor, int pressedBackgroundColor) {
            mNormalTextColor = normalTextColor;
            mPressedTextColor = pressedTextColor;
            mPressedBackgroundColor = pressedBackgroundColor;
        }

        public void setPressed(boolean isPressed) {
            mIsPressed = isPressed;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);

            ds.setColor(mIsPressed ? mPressedTextColor : mNormalTextColor);
            // A bgColor of 0 draws no background when the span is not pressed.
            ds.bgColor = mIsPressed ? mPressedBackgroundColor : 0;
            ds.setUnderlineText(false);
        }
    }


    public static SpannableString createClickSpan(String spannableStr, String url) {
        // Null input gives a null result instead of an empty span.
        if (spannableStr == null) {
            return null;
        }

        SpannableString spannableString = new SpannableString(spannableStr);

        LinkTouchMovementMethod.TouchableSpan touchableSpan = new LinkTouchMovementMethod.TouchableSpan() {
            // Each span created here has its own timestamp, so the throttle works per link.
            // Starting at 0 lets the first click always pass.
            private long lastClickTime = 0;

            public void onClick(View view) {
                long time = System.currentTimeMillis();
                // Example: after a click at t=1000 ms, a click at 2500 is ignored (a gap of 1500).
                // A click at 3100 opens the page (a gap of 2100) and resets the timestamp.
                if (time - lastClickTime > 2000) {//防止频繁点击,2s内不可重复点击
                    lastClickTime = time;
                    WebActivity.start(view.getContext(), url);
                }
            }

        };
        // The span covers the whole string. An empty string gets a zero-length span that no touch
        // can hit.
        spannableString.setSpan(touchableSpan, 0, spannableStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

}
