package com.obtania.salesmanage.ui.view;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Dialog with year/month/day wheels and, after showSpecificTime(true), hour/minute wheels. The
 * choice is kept between startDate and endDate. Dates are read and returned in the pattern of
 * startDate: "yyyy-MM-dd", "yyyy-MM-dd HH:mm" or "yyyy-MM-dd HH:mm:ss" (seconds are always 00).
 */
public class CustomDatePicker {
    private final ResultHandler handler;
    private final SimpleDateFormat format;
    private final Calendar start = Calendar.getInstance();
    private final Calendar end = Calendar.getInstance();
    private final Calendar selected = Calendar.getInstance();
    private final DatePickerView year, month, day, hour, minute;
    private final AlertDialog dialog;
    private boolean loop = true;
    private boolean initShowEndTime = true;

    public CustomDatePicker(Context context, ResultHandler handler, String startDate, String endDate) {
        this.handler = handler;
        format = new SimpleDateFormat(pattern(startDate), Locale.CHINA);
        Date s = parse(startDate), e = parse(endDate);
        if (s != null) start.setTime(s);
        if (e != null) end.setTime(e);

        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER);
        year = column(row, "年");
        month = column(row, "月");
        day = column(row, "日");
        hour = column(row, "时");
        minute = column(row, "分");
        showSpecificTime(false);
        dialog = new AlertDialog.Builder(context)
                .setView(row)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", (d, which) -> handler.handle(format.format(selected.getTime())))
                .create();
    }

    private static String pattern(String date) {
        return "yyyy-MM-dd HH:mm:ss".substring(0, Math.min(date.length(), 19));
    }

    private static Date parse(String date) {
        try {
            return new SimpleDateFormat(pattern(date), Locale.CHINA).parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    private DatePickerView column(LinearLayout row, String label) {
        LinearLayout cell = new LinearLayout(row.getContext());
        cell.setGravity(Gravity.CENTER_VERTICAL);
        DatePickerView picker = new DatePickerView(row.getContext());
        picker.setOnValueChangedListener((p, oldVal, newVal) -> read());
        cell.addView(picker);
        TextView tv = new TextView(row.getContext());
        tv.setText(label);
        cell.addView(tv);
        row.addView(cell);
        return picker;
    }

    /** Takes the wheel values, fits the day into the month and the time into the range. */
    private void read() {
        selected.set(year.getValue(), month.getValue() - 1, 1, hour.getValue(), minute.getValue(), 0);
        selected.set(Calendar.MILLISECOND, 0);
        selected.set(Calendar.DAY_OF_MONTH, Math.min(day.getValue(), selected.getActualMaximum(Calendar.DAY_OF_MONTH)));
        write();
    }

    private void write() {
        if (selected.before(start)) selected.setTimeInMillis(start.getTimeInMillis());
        if (selected.after(end)) selected.setTimeInMillis(end.getTimeInMillis());
        year.setRange(start.get(Calendar.YEAR), Math.max(start.get(Calendar.YEAR), end.get(Calendar.YEAR)), selected.get(Calendar.YEAR), loop);
        month.setRange(1, 12, selected.get(Calendar.MONTH) + 1, loop);
        day.setRange(1, selected.getActualMaximum(Calendar.DAY_OF_MONTH), selected.get(Calendar.DAY_OF_MONTH), loop);
        hour.setRange(0, 23, selected.get(Calendar.HOUR_OF_DAY), loop);
        minute.setRange(0, 59, selected.get(Calendar.MINUTE), loop);
    }

    /** Whether the wheels wrap around from their last value to their first. */
    public void setIsLoop(boolean loop) {
        this.loop = loop;
    }

    /** Shows or hides the hour and minute wheels. */
    public void showSpecificTime(boolean show) {
        int visibility = show ? View.VISIBLE : View.GONE;
        ((View) hour.getParent()).setVisibility(visibility);
        ((View) minute.getParent()).setVisibility(visibility);
    }

    /** Where the wheels start when show() gets a time it cannot read: the end (default) or the start. */
    public void isInitShowEndTime(boolean initShowEndTime) {
        this.initShowEndTime = initShowEndTime;
    }

    /** Opens the dialog at time ("yyyy-MM-dd" or with a time part), kept inside the range. */
    public void show(String time) {
        Date d = parse(time);
        selected.setTimeInMillis(d != null ? d.getTime() : (initShowEndTime ? end : start).getTimeInMillis());
        write();
        dialog.show();
    }

    public interface ResultHandler {
        void handle(String time);
    }
}
