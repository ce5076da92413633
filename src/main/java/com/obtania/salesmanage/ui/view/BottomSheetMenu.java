package com.obtania.salesmanage.ui.view;

import android.content.Context;

import com.obtania.salesmanage.R;
import com.obtania.salesmanage.base.ViewHolder;

/**
 * Menu of plain text rows. Each item's text goes into menu_item_text of a single shared row
 * layout.
 */
public class BottomSheetMenu<C extends CharSequence> extends BaseBottomSheetMenu<C> {

    public BottomSheetMenu(Context context) {
        this(context, 0);
    }

    public BottomSheetMenu(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onBindMenuItemData(ViewHolder holder, int position, C data) {
        holder.setText(R.id.menu_item_text, data);
    }

    @Override
    protected int getMenuItemLayout(int position) {
        return R.layout.base_bottom_sheet_item_layout;
    }
}
