/*
 * A horizontal row pairing a key label with a value label, both inflated from a layout into this
 * view, with setters for text, bold, key width and colours.
 */
package com.obtania.salesmanage.ui.view;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtania.salesmanage.R;

public class KeyValueView extends LinearLayout {
    private final TextView key;
    private final TextView value;


    public KeyValueView(Context context) {
        this(context, null);
    }

    public KeyValueView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KeyValueView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.TOP);
        LayoutInflater.from(context).inflate(R.layout.layout_view_key_value, this);
        key = findViewById(R.id.key);
        value = findViewById(R.id.value);
    }

    public void setKeyValue(String k, String v) {
        key.setText(k);
        // A null or empty value shows a dash so the value column is not left blank.
        if(v != null && v.length() > 0) {
            value.setText(v);
        } else {
        	value.setText("-");
        }
    }

    /**
     * Each flag only turns fake bold on; passing false leaves the current style, so bolding cannot
     * be undone here.
     */
    public void setKeyValueBold(boolean boldKey, boolean boldValue) {
        if (boldKey) {
            TextPaint paint = key.getPaint();
            if (paint != null) {
                paint.setFakeBoldText(true);
            }
        }
        if (boldValue) {
            TextPaint paint = value.getPaint();
            if (paint != null) {
                paint.setFakeBoldText(true);
            }
        }
    }

    public void setKeyWidth(int width) {
        // Does nothing when the key has no layout params yet; the width is in pixels or a
        // LayoutParams constant such as MATCH_PARENT.
        ViewGroup.LayoutParams layoutParams = key.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.width = width;
            key.setLayoutParams(layoutParams);
        }
    }

    /**
     * Both arguments are resolved colour values, not resource ids.
     */
    public void setKeyValueColor(int keyColor, int valueColor) {
        key.setTextColor(keyColor);
        value.setTextColor(valueColor);
    }

}
