/*
 * Replaces a text view's measured height with an estimate of its wrapped text height, keeping the
 * width from the normal measure. The estimate assumes the text spans the display width minus the
 * parent's horizontal padding.
 */
package com.obtania.salesmanage.ui.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;

public class TextViewMeasure extends AppCompatTextView {

    public TextViewMeasure(Context context) {
        super(context);
    }

    public TextViewMeasure(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewMeasure(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Overrides only once a layout exists; height is the estimated text height plus the
        // compound top and bottom padding.
        if (getLayout() != null) {
            int h = (int) Math.ceil(getMaxLineHeight(getText().toString())) + getCompoundPaddingTop()
                    + getCompoundPaddingBottom();
            setMeasuredDimension(getMeasuredWidth(), h);
        }
    }

    private float getMaxLineHeight(String text) {
        // The context must be an Activity or the cast throws; only RelativeLayout and LinearLayout
        // parents subtract their padding, any other parent leaves it at zero.
        float realWidth = ((Activity) getContext()).getWindowManager().getDefaultDisplay().getWidth();
        int paddingLeft = 0, paddingRight = 0;
        if (getParent() instanceof RelativeLayout) {
            paddingLeft = ((RelativeLayout) getParent()).getPaddingLeft();
            paddingRight = ((RelativeLayout) getParent()).getPaddingRight();
        } else if (getParent() instanceof LinearLayout) {
            paddingLeft = ((LinearLayout) getParent()).getPaddingLeft();
            paddingRight = ((LinearLayout) getParent()).getPaddingRight();
        }
        realWidth = realWidth - paddingLeft - paddingRight;

        // Adds the width of a fixed label and 50px to the text width. Example: 700 + 150 + 50 =
        // 900 over 1000 available gives one row, and a 40px row height then gives 50.
        float textWidth = getPaint().measureText(text)
                + getPaint().measureText("定位地址：")+50f;

        int row = (int) Math.ceil(textWidth / realWidth);
        float rowHeight = getPaint().getFontMetrics().descent
                - getPaint().getFontMetrics().ascent;
        return row * rowHeight + 10;
    }

}
