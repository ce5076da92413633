package com.obtania.salesmanage.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

/**
 * One scroll wheel of CustomDatePicker (year, month, day, hour or minute). Typing into the wheel
 * is blocked, so values change only by scrolling.
 */
public class DatePickerView extends NumberPicker {

    public DatePickerView(Context context) {
        this(context, null);
    }

    public DatePickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
    }

    public void setRange(int min, int max, int value, boolean loop) {
        setMinValue(min);
        setMaxValue(max);
        setValue(value);
        setWrapSelectorWheel(loop);
    }
}
