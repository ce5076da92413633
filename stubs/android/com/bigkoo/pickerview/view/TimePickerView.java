// Stand-in for Android-PickerView: a dialog of the caller's layout over Android's Date/TimePicker; returnData() reports it.
package com.bigkoo.pickerview.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TimePicker;

import com.bigkoo.pickerview.listener.CustomListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;

import java.util.Calendar;

public class TimePickerView {
    private final OnTimeSelectListener listener;
    private final boolean[] type;
    private final Calendar date;
    private final Dialog dialog;
    private final LinearLayout content;
    private View customView;
    private DatePicker datePicker;
    private TimePicker timePicker;

    public TimePickerView(Context context, OnTimeSelectListener listener, int layoutRes, CustomListener customListener,
                          boolean[] type, boolean outSideCancelable, Calendar date, Calendar startDate, Calendar endDate) {
        this.listener = listener;
        this.type = type;
        this.date = (Calendar) (date != null ? date : Calendar.getInstance()).clone();
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        if (layoutRes != 0) {
            content.addView(customView = LayoutInflater.from(context).inflate(layoutRes, content, false));
        }
        if (startDate != null && endDate != null) { // a date out of range starts at the nearest end
            this.date.setTimeInMillis(Math.max(startDate.getTimeInMillis(), Math.min(endDate.getTimeInMillis(), this.date.getTimeInMillis())));
        }
        // Unlike the library's one wheel per field, any of the first three flags adds a whole
        // DatePicker, and returnData sets year, month and day from it.
        if (type[0] || type[1] || type[2]) {
            content.addView(datePicker = new DatePicker(context));
            if (startDate != null && endDate != null) {
                datePicker.setMinDate(startDate.getTimeInMillis());
                datePicker.setMaxDate(endDate.getTimeInMillis());
            }
            datePicker.updateDate(this.date.get(Calendar.YEAR), this.date.get(Calendar.MONTH), this.date.get(Calendar.DAY_OF_MONTH));
        }
        // The fourth flag alone adds a 24-hour TimePicker showing hours and minutes; the fifth
        // only decides whether returnData keeps its minute, and seconds are never shown.
        if (type[3]) {
            content.addView(timePicker = new TimePicker(context));
            timePicker.setIs24HourView(true);
            timePicker.setHour(this.date.get(Calendar.HOUR_OF_DAY));
            timePicker.setMinute(this.date.get(Calendar.MINUTE));
        }
        ScrollView scroll = new ScrollView(context);
        scroll.addView(content);
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(scroll);
        dialog.setCanceledOnTouchOutside(outSideCancelable);
        if (customView != null && customListener != null) {
            customListener.customLayout(customView);
        }
    }

    public void show() { dialog.show(); }

    public void dismiss() { dialog.dismiss(); }

    /** Hands the date currently picked to the OnTimeSelectListener. */
    public void returnData() {
        if (datePicker != null) {
            date.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
        }
        if (timePicker != null) {
            date.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
            if (type[4]) {
                date.set(Calendar.MINUTE, timePicker.getMinute());
            }
        }
        listener.onTimeSelect(date.getTime(), content);
    }
}
