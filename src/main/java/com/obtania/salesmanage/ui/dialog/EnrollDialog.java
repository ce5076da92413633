/*
 * Builds a two-button confirmation on the shared two-button layout, with a fixed title and the
 * caller's message. Each button is reported to one listener.
 */
package com.obtania.salesmanage.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.obtania.salesmanage.R;

/**
 * Sign-up confirmation: shows the server's message with cancel and confirm buttons. Clicks are
 * only reported; the listener dismisses.
 */
public class EnrollDialog extends Dialog {
    private OnClickBottomListener onClickBottomListener;

    public EnrollDialog(Context context, String message) {
        super(context, R.style.dialog);
        setContentView(R.layout.dialog_two_button);
        ((TextView) findViewById(R.id.title)).setText("提示");
        // The shared layout's subtitle row is unused here, so it is removed from the layout rather
        // than left blank.
        findViewById(R.id.sub_title).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.message)).setText(message);
        // Until setOnClickBottomListener is called, both buttons do nothing and the dialog stays
        // open.
        findViewById(R.id.negative).setOnClickListener(v -> {
            if (onClickBottomListener != null) onClickBottomListener.onCancelClick();
        });
        findViewById(R.id.positive).setOnClickListener(v -> {
            if (onClickBottomListener != null) onClickBottomListener.onPositiveClick();
        });
    }

    public EnrollDialog setOnClickBottomListener(OnClickBottomListener onClickBottomListener) {
        this.onClickBottomListener = onClickBottomListener;
        return this;
    }

    public interface OnClickBottomListener {
        void onPositiveClick();

        void onCancelClick();
    }
}
