/*
 * Builds the header in code as a centred row holding a spinner and grey text. RefreshContainer
 * drives it through the three IRefreshView callbacks. The spinner shows only between onRefreshing
 * and the next onComplete or onPull, and the text switches from the pull hint to the release hint
 * once percent reaches 1.
 */
package com.obtania.salesmanage.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.krt.refreshcontainerlib.IRefreshView;

/**
 * Pull-to-refresh header for RefreshContainer: a spinner and a line of text that follows the pull
 * and refresh states.
 */
public class RefreshView extends LinearLayout implements IRefreshView {
    private final ProgressBar progressBar;
    private final TextView textView;

    public RefreshView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        // 12 dp in pixels is 36 px at density 3. The spinner is then 72 px square, and the text
        // sits 36 px right of it.
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        setPadding(0, padding, 0, padding);
        progressBar = new ProgressBar(context);
        int size = padding * 2;
        addView(progressBar, new LayoutParams(size, size));
        // Stays hidden until onRefreshing.
        progressBar.setVisibility(View.GONE);
        textView = new TextView(context);
        textView.setTextColor(Color.GRAY);
        textView.setPadding(padding, 0, 0, 0);
        addView(textView);
        textView.setText("下拉刷新");
    }

    @Override
    public void onPull(float percent) {
        progressBar.setVisibility(View.GONE);
        textView.setText(percent >= 1 ? "释放立即刷新" : "下拉刷新");
    }

    @Override
    public void onRefreshing() {
        progressBar.setVisibility(View.VISIBLE);
        textView.setText("正在刷新...");
    }

    @Override
    public void onComplete() {
        progressBar.setVisibility(View.GONE);
        textView.setText("刷新完成");
    }
}
