/*
 * A composite intention picker: an IndicatorSeekBar with five labelled ticks plus a marker showing
 * the previously recorded intention. Intention values 1, 3, 5, 7 and 9 map to seek bar positions 1
 * to 5 through convertProgress and back through getIntention; anything else maps to 0.
 * setLastIntention stores the earlier value, onLayout places the marker over its tick, and the
 * seek listener hides the marker whenever the current position equals it.
 */
package com.obtania.salesmanage.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obtania.salesmanage.R;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.OnSeekChangeListener;
import com.warkiz.widget.SeekParams;

import java.lang.reflect.Field;

public class IntentionSeekBar extends FrameLayout {

    /**
     * Previous intention on the 1/3/5/7/9 scale; 0 means none and keeps the marker hidden.
     */
    private int lastIntention = 0;
    private IndicatorSeekBar seekBar;
    private View last_intention;
    private View intention_last_tick;

    public IntentionSeekBar(@NonNull Context context) {
        this(context, null);
    }

    public IntentionSeekBar(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IntentionSeekBar(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        View view = LayoutInflater.from(context).inflate(R.layout.view_intention_seekbar, this);
        last_intention = view.findViewById(R.id.last_intention_tag);
        intention_last_tick = view.findViewById(R.id.intention_last_tick);
        seekBar = view.findViewById(R.id.seekbar);
        // Six labels for positions 0 to 5; position 0 has an empty label and stands for no
        // intention.
        seekBar.customTickTexts(new String[]{"", "极低", "低", "一般", "高", "极高"});
        seekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                // Refreshes the marker on every drag step as well as on release, so it disappears
                // as soon as the thumb reaches the last intention's position.
                onStopTrackingTouch(seekBar);
            }

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
                // Example: lastIntention 5 gives position 3; the marker hides while the bar sits
                // at 3 and shows at any other position.
                int lastProgress = convertProgress(lastIntention);
                if (lastProgress == 0) {
                    last_intention.setVisibility(INVISIBLE);
                } else {
                    last_intention.setVisibility(seekBar.getProgress() == lastProgress ? INVISIBLE : VISIBLE);
                }
            }
        });
        last_intention.setVisibility(INVISIBLE);

    }

    public int getProgress() {
        return seekBar.getProgress();
    }

    public void setCurrentIntention(int intention) {
        int currentProgress = convertProgress(intention);
        seekBar.setProgress(currentProgress);
    }

    /**
     * Only stores the value; the marker is moved on the next onLayout.
     */
    public void setLastIntention(int intention) {
        // A non-positive value clears lastIntention and hides the marker.
        if (intention <= 0) {
            lastIntention = 0;
            last_intention.setVisibility(INVISIBLE);
        } else {
            lastIntention = intention;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int lastProgress = convertProgress(lastIntention);
        try {
            // Made visible before positioning; the checks below or the catch hide it again when
            // there is nothing to show or the tick positions can't be read.
            last_intention.setVisibility(VISIBLE);
            // Tick positions are only available through the library's private field
            Field mTickMarksX = seekBar.getClass().getDeclaredField("mTickMarksX");
            mTickMarksX.setAccessible(true);
            Object obj = mTickMarksX.get(seekBar);
            if (obj instanceof float[]) {
                float[] tickX = (float[]) obj;
                // Centres the marker on the tick for the last intention and right-aligns the end
                // tick view with the last tick; any exception from the reflection or the array
                // lookup is caught below and leaves the marker hidden.
                last_intention.setX(tickX[lastProgress] - last_intention.getWidth() / 2f);
                intention_last_tick.setX(tickX[tickX.length - 1] - intention_last_tick.getWidth());
            }
            if (lastProgress == 0 || seekBar.getProgress() == lastProgress) {
                last_intention.setVisibility(INVISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            last_intention.setVisibility(INVISIBLE);
        }
    }


    /**
     * Maps an intention to its seek bar position: 1→1, 3→2, 5→3, 7→4, 9→5; even or out-of-range
     * values give 0.
     */
    private int convertProgress(int intention) {
        switch (intention) {
            case 1:
                return 1;
            case 3:
                return 2;
            case 5:
                return 3;
            case 7:
                return 4;
            case 9:
                return 5;
            default:
                return 0;
        }
    }

    /**
     * Inverse of convertProgress: position p gives 2p−1 for p from 1 to 5, so position 4 returns
     * 7; position 0 returns 0.
     */
    public int getIntention() {
        switch (getProgress()) {

            case 1:
                return 1;
            case 2:
                return 3;
            case 3:
                return 5;
            case 4:
                return 7;
            case 5:
                return 9;
            default:
                return 0;
        }
    }
}
