package com.obtania.salesmanage.ui.dialog;

import android.content.Context;
import android.app.Dialog;

import com.obtania.salesmanage.R;

/**
 * The user-agreement dialog: two link texts (service agreement and privacy policy) and the accept
 * and decline buttons. Every click is only reported; the listener decides whether to dismiss.
 */
public class CommonDialog extends Dialog {
    private OnClickBottomListener onClickBottomListener;

    public CommonDialog(Context context) {
        super(context, R.style.dialog);
        setContentView(R.layout.dialog_common);
        findViewById(R.id.text1).setOnClickListener(v -> {
            if (onClickBottomListener != null) onClickBottomListener.onClickText1();
        });
        findViewById(R.id.text2).setOnClickListener(v -> {
            if (onClickBottomListener != null) onClickBottomListener.onClickText2();
        });
        findViewById(R.id.positive).setOnClickListener(v -> {
            if (onClickBottomListener != null) onClickBottomListener.onPositiveClick();
        });
        findViewById(R.id.negative).setOnClickListener(v -> {
            if (onClickBottomListener != null) onClickBottomListener.onNegtiveClick();
        });
    }

    public CommonDialog setOnClickBottomListener(OnClickBottomListener onClickBottomListener) {
        this.onClickBottomListener = onClickBottomListener;
        return this;
    }

    public interface OnClickBottomListener {
        /** 服务协议 */
        void onClickText1();

        /** 隐私政策 */
        void onClickText2();

        void onPositiveClick();

        void onNegtiveClick();
    }
}
