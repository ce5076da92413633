/*
 * Shows the three-entry add menu as a popup. A tap on any entry closes the popup and is then
 * forwarded to the listener.
 */
package com.obtania.salesmanage.ui.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import com.obtania.salesmanage.R;

/**
 * The "+" menu of the main screen: add customer, nearby customers and negotiation meetings. A pick
 * closes the window and is reported through OnClickBack. Width and height are in px.
 */
public class AddPopWindow extends PopupWindow {
    private OnClickBack onClickBack;

    public AddPopWindow(Context context, int width, int height) {
        super(LayoutInflater.from(context).inflate(R.layout.pop_add, null), width, height);
        // A focusable popup that accepts touches outside and has a background drawable closes on a
        // tap outside it or on the back key.
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View view = getContentView();
        view.findViewById(R.id.add_customer).setOnClickListener(v -> {
            // The popup closes before the callback, so a listener that opens another screen does
            // not leave the menu showing. With no listener set, a tap only closes the popup.
            dismiss();
            if (onClickBack != null) onClickBack.addCustomer();
        });
        view.findViewById(R.id.nearby_customer).setOnClickListener(v -> {
            dismiss();
            if (onClickBack != null) onClickBack.nearbyCustomer();
        });
        view.findViewById(R.id.qiatan_meet).setOnClickListener(v -> {
            dismiss();
            if (onClickBack != null) onClickBack.qiaTanMeet();
        });
    }

    public void setOnClickBack(OnClickBack onClickBack) {
        this.onClickBack = onClickBack;
    }

    public interface OnClickBack {
        void addCustomer();

        void nearbyCustomer();

        void qiaTanMeet();
    }
}
