/*
 * Builds and shows a short toast centred on screen from a custom layout holding an icon and an
 * optional message. Each call inflates a fresh view and creates a new Toast; nothing is kept
 * between calls.
 */
package com.obtania.salesmanage.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obtania.salesmanage.R;

/**
 * Function:自定义Toast
 */
public class CustomToast {
    /**
     * 显示Toast
     *
     * @param context context
     * @param imgId   图片
     * @param msg     提示信息
     */
    public static void showToast(Context context, int imgId, String msg) {
        View toastView = LayoutInflater.from(context).inflate(R.layout.toast_custom, null);
        ImageView img = toastView.findViewById(R.id.img);
        TextView tipTextView = toastView.findViewById(R.id.tipTextView);
        img.setImageResource(imgId);
        // The message view is made visible and filled only for a non-null, non-empty message;
        // otherwise its visibility stays as the layout defines it.
        if (!TextUtils.isEmpty(msg)) {
            tipTextView.setVisibility(View.VISIBLE);
            tipTextView.setText(msg);
        }
        Toast toast = new Toast(context);
        toast.setGravity(Gravity.CENTER, 0, 0);

        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(toastView);
        toast.show();
    }

}
