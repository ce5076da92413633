/*
 * Shows a full-width date picker anchored to the bottom of the screen and returns the chosen date
 * to the caller. The picker starts at today, and its change listener keeps mYear, mMonth and mDay
 * current. Confirm returns these values as extras with CHOOSE_TIME_RESULT_CODE, while cancel and
 * back return result code 1 with no data.
 */
package com.obtania.salesmanage.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;

import com.obtania.salesmanage.BaseActivity;
import com.obtania.salesmanage.R;

import java.util.Calendar;

/**
 * 选择日程时间 - 日期Dialog
 */
public class DateDialogActivity extends BaseActivity {

    /**
     * mMonth is zero-based, as in Calendar and DatePicker, so January is 0, and callers receive it
     * unchanged.
     */
    private int mYear;
    private int mMonth;
    private int mDay;
    private Calendar calendar;

    private Button confirmBt;
    private Button cancleBt;
    private DatePicker datePicker;

    public static final int CHOOSE_TIME_RESULT_CODE = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        sameSystemBar = false;
        super.onCreate(savedInstanceState);
        // Clearing the decor padding and setting width to match parent with bottom gravity makes
        // the window span the screen width at the bottom edge.
        Window win = this.getWindow();
        win.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.gravity = Gravity.BOTTOM;
        win.setAttributes(lp);
        // Touching outside does not close the window, so the only ways out are confirm, cancel and
        // back, and each of them sets a result.
        setFinishOnTouchOutside(false);
        setContentView(R.layout.activity_date);
        findViews();
        initViews();
    }

    private void findViews(){
        confirmBt = findViewById(R.id.confirm);
        cancleBt = findViewById(R.id.cancle);
        datePicker = findViewById(R.id.datepicker);
    }

    private void initViews(){
        confirmBt.setOnClickListener( v -> {
            Intent intent = new Intent();
            intent.putExtra("mYear",mYear);
            intent.putExtra("mMonth",mMonth);
            intent.putExtra("mDay",mDay);
            setResult(CHOOSE_TIME_RESULT_CODE,intent);
            finish();
        } );
        cancleBt.setOnClickListener( v1 -> {
            setResult(1);
            finish();
        } );
        calendar = Calendar.getInstance();
        mYear = calendar.get(Calendar.YEAR);
        mMonth = calendar.get(Calendar.MONTH);
        mDay = calendar.get(Calendar.DAY_OF_MONTH);
        // The picker is seeded with today's date, so confirming without touching it returns today.
        datePicker.init(mYear, mMonth, mDay, (datePicker, year, month, dayOfMonth) -> {
            mYear = year;
            mMonth = month;
            mDay = dayOfMonth;
        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sets result 1 and finishes, and the key event is still passed on to super.
        if(keyCode==KeyEvent.KEYCODE_BACK){
            setResult(1);
            finish();
        }
        return super.onKeyDown( keyCode, event );
    }
}
