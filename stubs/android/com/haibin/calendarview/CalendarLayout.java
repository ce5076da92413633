// Stand-in for CalendarView: a LinearLayout switching its CalendarView child between month (expanded) and week view.
package com.haibin.calendarview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class CalendarLayout extends LinearLayout {
    private boolean expand = true;

    public CalendarLayout(Context context) { this(context, null); }

    public CalendarLayout(Context context, AttributeSet attrs) { super(context, attrs); setOrientation(VERTICAL); }

    public boolean isExpand() { return expand; }

    public void expand() { setExpand(true); }

    public void shrink() { setExpand(false); }

    /**
     * The library animates this and allows dragging; here the switch is immediate.
     */
    private void setExpand(boolean value) {
        expand = value;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof CalendarView) {
                ((CalendarView) getChildAt(i)).setMonthView(value);
            }
        }
    }
}
