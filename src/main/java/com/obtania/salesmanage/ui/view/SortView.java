/*
 * Builds a vertical column of four clickable labels that pick a sort key and direction. Each
 * label's position indexes sortKeys, so items and sortKeys must keep the same order and length. A
 * click makes that label the only selected child and toggles its activated state if it was already
 * selected. It then reports key and direction to the listener and hides the whole view, while
 * reset clears every label's states and reports onReset.
 */
package com.obtania.salesmanage.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtania.salesmanage.R;

public class SortView extends LinearLayout {
    private String[] sortKeys = {"addtime", "uptime", "lastcalltime", "talkstime"};
    private OnSortChangedListener mOnSortChangedListener;

    public SortView(Context context) {
        this(context, null);
    }

    public SortView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SortView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);

        // A 1-pixel-high light divider is drawn only between children.
        GradientDrawable gd = new GradientDrawable();
        gd.setSize(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        gd.setColor(0xFFF4F4F4);
        setDividerDrawable(gd);
        setShowDividers(SHOW_DIVIDER_MIDDLE);

        String[] items = {"添加时间", "更新时间", "最近联系", "最近参会"};
        init(items);
    }

    private void init(String[] items) {
        float density = getContext().getResources().getDisplayMetrics().density;
        // Each row is 50dp; at a density of 2 that is 100px.
        int height = (int) (50 * density);
        for (int i = 0; i < items.length; i++) {
            String text = items[i];
            TextView textView = new TextView(getContext());
            textView.setText(text);
            textView.setBackgroundResource(R.drawable.drawable_bg_btn_common_trans);
            textView.getPaint().setFakeBoldText(true);
            textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.drawable_sort_right, 0);
            textView.setTextColor(getContext().getResources().getColorStateList(R.color.color_sort_item));
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setPadding(0, 0, 0, 0);
            int finalI = i;
            // Example: a first click on item 0 leaves activated false, giving addtime and desc; a
            // second click on the now selected item flips activated to true, giving asc. A label
            // keeps its activated state while other labels are clicked, so returning to it reuses
            // its last direction.
            textView.setOnClickListener(v -> {
                if (v.isSelected())
                    v.setActivated(!v.isActivated());
                int index = finalI;
                int childCount = getChildCount();
                for (int j = 0; j < childCount; j++) {
                    getChildAt(j).setSelected(index == j);
                }

                onSortRuleChanged(index, v.isActivated());
            });

            addView(textView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, height));
        }
    }


    /**
     * 排序规则改变
     *
     * @param index     关键字下标
     * @param isReverse 是否倒序
     */
    private void onSortRuleChanged(int index, boolean isReverse) {
        // Activated true maps to asc and false to desc; the view is hidden even when no listener
        // is set.
        OnSortChangedListener onSortChangedListener = mOnSortChangedListener;
        if (onSortChangedListener != null) {
            onSortChangedListener.onSortChanged(sortKeys[index], isReverse ? "asc" : "desc");
        }
        setVisibility(GONE);//选完隐藏视图
    }

    public void setOnSortChangedListener(OnSortChangedListener onSortChangedListener) {
        mOnSortChangedListener = onSortChangedListener;
    }

    /**
     * 当前是否已选择
     *
     * @return true：已选择排序 false：默认排序
     */
    public boolean hasSort() {
        // True once any label has been clicked since the last reset.
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childAt = getChildAt(i);
            if (childAt.isSelected())
                return true;
        }
        return false;
    }

    /**
     * 重置排序规则
     */
    public void reset() {
        // Leaves visibility unchanged; only the labels' states and the listener are affected.
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childAt = getChildAt(i);
            childAt.setSelected(false);
            childAt.setActivated(false);
        }

        if (mOnSortChangedListener != null)
            mOnSortChangedListener.onReset();
    }


    /**
     * 排序变化的监听器
     */
    public interface OnSortChangedListener {

        /**
         * 改变了排序规则
         *
         * @param key    关键字
         * @param isAsc  排序方向，asc 或 desc
         */
        void onSortChanged(String key,  String isAsc);

        /**
         * 重置排序规则
         */
        void onReset();
    }
}
