/*
 * Reserves height pixels under each row except the last in getItemOffsets. onDraw then paints that
 * gap in the given colour, from the list's left padding to its width minus its right padding.
 */
package com.obtania.salesmanage.base;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A horizontal divider of the given height (px) and colour below every row of a vertical list
 * but the last.
 */
public class RecyclerViewDivider extends RecyclerView.ItemDecoration {
    private final int height;
    private final Paint paint = new Paint();

    public RecyclerViewDivider(int height, int color) {
        this.height = height;
        paint.setColor(color);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // The last index is getItemCount() - 1: with 5 items, rows 0 to 3 get a gap and row 4 does
        // not. Views with no adapter position get no gap.
        if (position != RecyclerView.NO_POSITION && position < state.getItemCount() - 1) {
            outRect.set(0, 0, 0, height);
        }
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION || position >= state.getItemCount() - 1) {
                continue;
            }
            // The bar starts below the child's bottom margin, the same spot where getItemOffsets
            // left the gap, and is height pixels tall.
            int top = child.getBottom() + ((RecyclerView.LayoutParams) child.getLayoutParams()).bottomMargin;
            c.drawRect(left, top, right, top + height, paint);
        }
    }
}
