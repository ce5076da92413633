// Stand-in for CalendarView: a grid of day cells for the selected day's month (or week), each with its scheme text
// under the day; tap selects, pre/next move.
package com.haibin.calendarview;

import static java.util.Calendar.DAY_OF_MONTH;
import static java.util.Calendar.DAY_OF_WEEK;
import static java.util.Calendar.DAY_OF_YEAR;
import static java.util.Calendar.MONTH;
import static java.util.Calendar.SUNDAY;
import static java.util.Calendar.YEAR;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CalendarView extends LinearLayout {
    public interface OnCalendarSelectListener {
        /**
         * Never called in this stub, which has no date range; the library calls it for taps on
         * days outside its range.
         */
        void onCalendarOutOfRange(Calendar calendar);

        void onCalendarSelect(Calendar calendar, boolean isClick);
    }

    public interface OnViewChangeListener {
        void onViewChange(boolean isMonthView);
    }

    public interface OnMonthChangeListener {
        void onMonthChange(int year, int month);
    }

    private final java.util.Calendar selected = java.util.Calendar.getInstance();
    private int itemHeight;
    private boolean fixMode, monthView = true;
    private OnCalendarSelectListener selectListener;
    private OnViewChangeListener viewChangeListener;
    private OnMonthChangeListener monthChangeListener;
    private java.util.Map<String, Calendar> schemes = new java.util.HashMap<>();

    public CalendarView(Context context) {
        this(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        itemHeight = (int) (46 * getResources().getDisplayMetrics().density);
        update();
    }

    /** Also reports the current selection at once, so the caller can show it from the start. */
    public void setOnCalendarSelectListener(OnCalendarSelectListener l) {
        selectListener = l;
        if (l != null) {
            l.onCalendarSelect(getSelectedCalendar(), false);
        }
    }

    public void setOnViewChangeListener(OnViewChangeListener l) { viewChangeListener = l; }

    public void setOnMonthChangeListener(OnMonthChangeListener l) { monthChangeListener = l; }

    /** Always six week rows in month view. */
    public void setFixMode() {
        fixMode = true;
        update();
    }

    public void setCalendarItemHeight(int height) {
        itemHeight = height;
        update();
    }

    /** The days to mark, keyed by Calendar.toString(); each shows its scheme text. */
    public void setSchemeDate(java.util.Map<String, Calendar> schemeDates) {
        schemes = schemeDates;
        update();
    }

    public Calendar getSelectedCalendar() {
        return new Calendar(selected.get(YEAR), selected.get(MONTH) + 1, selected.get(DAY_OF_MONTH));
    }

    /**
     * smoothScroll is ignored and nothing can be swiped, unlike the library's paged view; each
     * jump here selects a day: the 1st of the next or previous month in month view, or the same
     * weekday a week away in week view.
     */
    public void scrollToPre(boolean smoothScroll) { move(-1); }

    public void scrollToNext(boolean smoothScroll) { move(1); }

    private void move(int step) {
        java.util.Calendar c = (java.util.Calendar) selected.clone();
        if (monthView) {
            c.set(DAY_OF_MONTH, 1);
            c.add(MONTH, step);
        } else {
            c.add(DAY_OF_MONTH, 7 * step);
        }
        select(c, false);
    }

    void setMonthView(boolean value) {
        monthView = value;
        update();
        if (viewChangeListener != null) {
            viewChangeListener.onViewChange(value);
        }
    }

    private void select(java.util.Calendar c, boolean isClick) {
        boolean monthChanged = c.get(YEAR) != selected.get(YEAR) || c.get(MONTH) != selected.get(MONTH);
        selected.setTimeInMillis(c.getTimeInMillis());
        update();
        if (monthChanged && monthChangeListener != null) {
            monthChangeListener.onMonthChange(c.get(YEAR), c.get(MONTH) + 1);
        }
        if (selectListener != null) {
            selectListener.onCalendarSelect(getSelectedCalendar(), isClick);
        }
    }

    /** Rebuilds the grid. */
    public void update() {
        removeAllViews();
        LinearLayout header = new LinearLayout(getContext());
        for (String w : new String[]{"日", "一", "二", "三", "四", "五", "六"}) {
            header.addView(cell(w, Color.GRAY), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        addView(header);
        int month = selected.get(MONTH);
        java.util.Calendar day = (java.util.Calendar) selected.clone();
        day.set(DAY_OF_MONTH, 1);
        day.add(DAY_OF_MONTH, SUNDAY - day.get(DAY_OF_WEEK));
        for (int row = 0; row < 6 && (fixMode || row == 0 || day.get(MONTH) == month); row++) {
            LinearLayout week = new LinearLayout(getContext());
            boolean hasSelected = false;
            for (int i = 0; i < 7; i++) {
                java.util.Calendar d = (java.util.Calendar) day.clone();
                boolean isSelected = d.get(YEAR) == selected.get(YEAR) && d.get(DAY_OF_YEAR) == selected.get(DAY_OF_YEAR);
                hasSelected |= isSelected;
                Calendar scheme = schemes.get(new Calendar(d.get(YEAR), d.get(MONTH) + 1, d.get(DAY_OF_MONTH)).toString());
                TextView t = cell(d.get(DAY_OF_MONTH) + (scheme == null ? "" : "\n" + scheme.getScheme()),
                        isSelected ? Color.WHITE : d.get(MONTH) == month ? Color.BLACK : Color.LTGRAY);
                if (isSelected) {
                    t.setBackgroundColor(0xFF4090DA);
                }
                t.setOnClickListener(v -> select(d, true));
                week.addView(t, new LayoutParams(0, itemHeight, 1));
                day.add(DAY_OF_MONTH, 1);
            }
            if (monthView || hasSelected) {
                addView(week);
            }
        }
    }

    private TextView cell(String text, int color) {
        TextView t = new TextView(getContext());
        t.setText(text);
        t.setTextColor(color);
        t.setGravity(Gravity.CENTER);
        return t;
    }
}
