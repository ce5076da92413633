/*
 * Caps the list's height while measuring. Once a positive cap is set, the height spec passed down
 * becomes AT_MOST the smaller of the parent's size and the cap, and ListView then wraps its rows
 * within that.
 */
package com.obtania.salesmanage.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView that wraps its rows but never grows taller than the height given to setListViewHeight
 * (px).
 */
public class MaxListView extends ListView {
    /**
     * A value of zero or less means no cap, and onMeasure passes the parent's spec through
     * unchanged.
     */
    private int listViewHeight = -1;

    public MaxListView(Context context) {
        super(context);
    }

    public MaxListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListViewHeight(int listViewHeight) {
        this.listViewHeight = listViewHeight;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (listViewHeight > 0) {
            int size = MeasureSpec.getSize(heightMeasureSpec);
            // UNSPECIFIED carries no usable size, so the cap is used instead. For example, a cap
            // of 600 under an EXACTLY 900 spec becomes AT_MOST 600, while EXACTLY 400 becomes
            // AT_MOST 400.
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED || size > listViewHeight) {
                size = listViewHeight;
            }
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
