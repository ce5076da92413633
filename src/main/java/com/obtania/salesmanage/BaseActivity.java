package com.obtania.salesmanage;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.Response;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.SharePreferencesUtil;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's screens: keeps the stack of open screens, the shared title bar text, toasts
 * and the loading dialog.
 */
public class BaseActivity extends AppCompatActivity {
    /** Every created screen, oldest first; removed again in onDestroy. */
    public static final List<FragmentActivity> sActivityStack = new ArrayList<>();
    protected String TAG = getClass().getSimpleName();
    /** Colours the status bar like the title bar; dialog-like screens set it false before super.onCreate. */
    protected boolean sameSystemBar = true;
    private Dialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sActivityStack.add(this);
        if (sameSystemBar) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.title_bg));
        }
    }

    @Override
    protected void onDestroy() {
        cacelWaitingDialog();
        sActivityStack.remove(this);
        super.onDestroy();
    }

    // The screens' layouts share a title bar whose text view is R.id.title.
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        TextView titleView = findViewById(R.id.title);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public void showToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    public void showLoadingDialog() {
        showLoadingDialog(null);
    }

    public void showLoadingDialog(String msg) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (loadingDialog == null) {
            loadingDialog = createLoadingDialog(this);
        }
        setLoadingText(loadingDialog, msg);
        loadingDialog.show();
    }

    public void cacelWaitingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /** GETs url with the user's token behind the loading dialog; a network error shows netbroken. */
    protected void send(String url, Response.Listener<JSONObject> listener) {
        showLoadingDialog();
        MyJsonObjectRequest request = new MyJsonObjectRequest(url + "&token="
                + SharePreferencesUtil.getInstance().getStringValue(Constants.USERTOKEN), null, response -> {
            cacelWaitingDialog();
            listener.onResponse(response);
        }, error -> {
            cacelWaitingDialog();
            showToast(R.string.netbroken);
        });
        request.setShouldCache(false);
        HelperVolley.getInstance().getRequestQueue().add(request);
    }

    /** A spinner with an optional text line; also used by BaseFragment. */
    static Dialog createLoadingDialog(Context context) {
        Dialog dialog = new Dialog(context, R.style.loading_dialog);
        dialog.setContentView(R.layout.loading_dialog);
        dialog.setCanceledOnTouchOutside(false);
        View img = dialog.findViewById(R.id.img);
        dialog.setOnShowListener(d -> img.startAnimation(AnimationUtils.loadAnimation(context, R.anim.loading_animation)));
        return dialog;
    }

    static void setLoadingText(Dialog dialog, String msg) {
        TextView tip = dialog.findViewById(R.id.tipTextView);
        tip.setText(msg);
        tip.setVisibility(TextUtils.isEmpty(msg) ? View.GONE : View.VISIBLE);
    }

    protected int dp2pxBase(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    protected void hideImm(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** A short result dialog (e.g. a tick and "提交成功"); the caller shows and dismisses it. */
    protected Dialog createDialogbyImageandText(int imgId, String text) {
        Dialog dialog = new Dialog(this, R.style.loading_dialog);
        dialog.setContentView(R.layout.toast_custom);
        ((ImageView) dialog.findViewById(R.id.img)).setImageResource(imgId);
        TextView tip = dialog.findViewById(R.id.tipTextView);
        tip.setText(text);
        tip.setVisibility(View.VISIBLE);
        return dialog;
    }
}
