/*
 * Fills the shared two-button layout with caller-supplied texts and reports both buttons to one
 * listener.
 */
package com.obtania.salesmanage.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.obtania.salesmanage.R;

/**
 * Explanation dialog with a title, an optional subtitle (hidden when empty), a content text and
 * two buttons with caller-given texts. The yes button hands the content text back.
 */
public class TailDialog extends Dialog {
    private OnclickListener onclickListener;

    public TailDialog(Activity activity, String title, String subTitle, String content, String noText, String yesText) {
        super(activity, R.style.dialog);
        setContentView(R.layout.dialog_two_button);
        ((TextView) findViewById(R.id.title)).setText(title);
        TextView subTitleTv = findViewById(R.id.sub_title);
        subTitleTv.setText(subTitle);
        // GONE rather than INVISIBLE, so a null or empty subtitle takes up no space.
        subTitleTv.setVisibility(TextUtils.isEmpty(subTitle) ? View.GONE : View.VISIBLE);
        ((TextView) findViewById(R.id.message)).setText(content);
        TextView no = findViewById(R.id.negative);
        no.setText(noText);
        // Neither button dismisses the dialog, and with no listener set, clicks do nothing.
        no.setOnClickListener(v -> {
            if (onclickListener != null) onclickListener.onNoClick();
        });
        TextView yes = findViewById(R.id.positive);
        yes.setText(yesText);
        yes.setOnClickListener(v -> {
            // The yes callback receives the content string given to the constructor, so the
            // listener can act on it without keeping its own copy.
            if (onclickListener != null) onclickListener.onYesOnclick(content);
        });
    }

    public void setOnClickListener(OnclickListener onclickListener) {
        this.onclickListener = onclickListener;
    }

    public interface OnclickListener {
        void onNoClick();

        void onYesOnclick(String content);
    }
}
