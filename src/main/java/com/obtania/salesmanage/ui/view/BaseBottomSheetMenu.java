/*
 * Shows a bottom-sheet list of menu items of type T, with an optional title and optional confirm
 * and cancel buttons. The constructor inflates the root layout, wires the buttons, installs a
 * private adapter and calls overridable hooks for the list and extra views. Subclasses decide how
 * each item is laid out and bound, and callers fill the list with setMenuItem and react through
 * one OnMenuItemClickListener. Item clicks go from the adapter through onItemClicked, where the
 * listener's boolean result decides whether the sheet closes; button clicks always close it before
 * the listener is told.
 */
package com.obtania.salesmanage.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.base.BaseRecyclerAdapter;
import com.obtania.salesmanage.base.ViewHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Subclasses supply getMenuItemLayout and onBindMenuItemData. getMenuRootLayout, initListView and
 * initOtherView may be overridden, but they run inside this constructor, before any subclass field
 * initializers have run.
 */
public abstract class BaseBottomSheetMenu<T> extends BottomSheetDialog {

    private TextView         mTitle;
    private TextView         mConfirm;
    private View             mCancel;
    private View             mCtrlDivider;
    private MenuAdapter      mAdapter;
    /**
     * Optional; with no listener every item or button click just dismisses the sheet.
     */
    private OnMenuItemClickListener<T> mOnMenuItemClickListener;

    public BaseBottomSheetMenu(@NonNull Context context) {
        this(context, 0);
    }

    public BaseBottomSheetMenu(@NonNull Context context, int theme) {
        super(context, theme);
        init(context);
    }

    /**
     * The root layout must contain the views menu_title, confirm, cancel, control_btn_divider and
     * menu_item_list, and also divider_below_title, which configView looks up later.
     */
    private void init(Context context) {
        // Inflated with no parent, so the sheet's own container is only attached once
        // setContentView runs.
        View contentView = LayoutInflater.from(context).inflate(getMenuRootLayout(), null);
        mTitle = contentView.findViewById(R.id.menu_title);
        mConfirm = contentView.findViewById(R.id.confirm);
        mCancel = contentView.findViewById(R.id.cancel);
        mCtrlDivider = contentView.findViewById(R.id.control_btn_divider);

        ClickListener clickListener = new ClickListener();
        mConfirm.setOnClickListener(clickListener);
        mCancel.setOnClickListener(clickListener);

        RecyclerView menuItemList = contentView.findViewById(R.id.menu_item_list);
        // The layout manager is set before the adapter is attached, so a subclass can switch to a
        // grid or another manager here.
        initListView(context,menuItemList);

        mAdapter = new MenuAdapter();
        mAdapter.setClickable(true);
        menuItemList.setAdapter(mAdapter);

        setContentView(contentView);
        // Must come after setContentView: until then the content view has no parent, the cast
        // yields null and the exception is only logged, leaving the default background in place.
        removeDefaultWhiteBackground(contentView);
        initOtherView(contentView);
    }

    /**
     * Default is a vertical list; override to change how items are arranged.
     */
    protected void initListView(Context context, RecyclerView menuItemList) {
        menuItemList.setLayoutManager(new LinearLayoutManager(context));
    }

    /**
     * Hook for subclasses to find and set up extra views in a custom root layout; called last in
     * construction.
     */
    protected void initOtherView(View contentView) {

    }

    /**
     * Subclasses returning another layout must keep every view id that init and configView look
     * up.
     */
    protected int getMenuRootLayout() {
        return R.layout.bottom_sheet_menu_root_layout;
    }

    /**
     * Clears the background of the container that wraps the content, so rounded or transparent
     * parts of the layout show through.
     */
    private void removeDefaultWhiteBackground(View contentView) {
        try {
            ViewGroup viewGroup = (ViewGroup) contentView.getParent();
            viewGroup.setBackgroundColor(Color.TRANSPARENT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The button divider is shown when at least one of confirm or cancel is shown; for example
     * configView(true, false, false) keeps the title and its divider but hides both buttons and
     * the divider above them.
     */
    public BaseBottomSheetMenu configView(boolean title, boolean confirm, boolean cancel) {
        mTitle.setVisibility(title?View.VISIBLE:View.GONE);
        findViewById(R.id.divider_below_title).setVisibility(title?View.VISIBLE:View.GONE);
        mConfirm.setVisibility(confirm?View.VISIBLE:View.GONE);
        mCancel.setVisibility(cancel?View.VISIBLE:View.GONE);
        mCtrlDivider.setVisibility(confirm||cancel?View.VISIBLE:View.GONE);
        return this;
    }

    public void setTitle(CharSequence text) {
        mTitle.setText(text);
    }

    public void setTitle(int id) {
        mTitle.setText(id);
    }

    public TextView getTitleView() {
        return mTitle;
    }

    public TextView getConfirmView(){return mConfirm;}

    public View getCancelView(){return mCancel;}

    /**
     * The varargs array is copied into a new ArrayList, so the adapter's list can grow or shrink
     * apart from the caller's array; a null array sets null data.
     */
    public BaseBottomSheetMenu<T> setMenuItem(T... menuItem) {
        ArrayList<T> items = null;
        if (menuItem != null) {
            items = new ArrayList<>(Arrays.asList(menuItem));
        }
        mAdapter.setData(items);
        mAdapter.notifyDataSetChanged();
        return this;
    }

    /**
     * Copies the caller's list so later changes to it do not reach the adapter without a refresh;
     * null is passed through as null.
     */
    public BaseBottomSheetMenu<T> setMenuItem(List<T> menuItems) {
        mAdapter.setData(menuItems == null ? null : new ArrayList<>(menuItems));
        mAdapter.notifyDataSetChanged();
        return this;
    }

    public ArrayList<T> getData(){
        return mAdapter.getData();
    }

    public void notifyDataSetChanged(){
        mAdapter.notifyDataSetChanged();
    }

    protected BaseRecyclerAdapter<T, ArrayList<T>> getAdapter(){
        return mAdapter;
    }

    public BaseBottomSheetMenu<T> setOnMenuItemClickListener(OnMenuItemClickListener<T> listener) {
        mOnMenuItemClickListener = listener;
        return this;
    }

    /**
     * Shared by the confirm and cancel buttons and told apart by view id; the sheet is dismissed
     * first, so the callbacks run after it has been asked to close.
     */
    private class ClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            dismiss();
            if (mOnMenuItemClickListener == null)
                return;
            if (R.id.confirm == v.getId()){
                mOnMenuItemClickListener.onConfirmClick(v);
            }else if (R.id.cancel == v.getId()){
                mOnMenuItemClickListener.onCancelClick(v);
            }
        }
    }

    /**
     * With a listener, the sheet closes only when onMenuItemClick returns true, so returning false
     * keeps it open, for example to allow several choices.
     */
    protected void onItemClicked(int position, T data) {
        if (mOnMenuItemClickListener == null) {
            dismiss();
            return;
        }

        boolean dismiss = mOnMenuItemClickListener.onMenuItemClick(position, data);
        if (dismiss) {
            dismiss();
        }
    }

    /**
     * Called once for each new view holder, before any data is bound, for setup shared by every
     * row.
     */
    protected void onCreateItemViewHolder(ViewHolder holder){};

    protected abstract void onBindMenuItemData(ViewHolder holder, int position, T data);

    /**
     * Chosen per position, so different rows can use different layouts.
     */
    protected abstract int getMenuItemLayout(int position);


    /**
     * Forwards every adapter callback to the outer sheet's hooks, so subclasses never touch the
     * adapter type itself.
     */
    private class MenuAdapter extends BaseRecyclerAdapter<T, ArrayList<T>> {

        @Override
        protected ArrayList<T> getList() {
            // Returns a new, empty list each time it is called.
            return new ArrayList<>();
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The base class builds the holder first, then the per-holder hook runs on it.
            ViewHolder holder = super.onCreateViewHolder(parent, viewType);
            onCreateItemViewHolder(holder);
            return holder;
        }

        @Override
        protected void onBindData(ViewHolder holder, int position, T data) {
            onBindMenuItemData(holder, position, data);
        }

        @Override
        protected int getLayoutId(int position) {
            return getMenuItemLayout(position);
        }

        @Override
        protected void onItemClick(int position, T t, ViewHolder holder) {
            onItemClicked(position, t);
        }

    }

    /**
     * Confirm and cancel callbacks arrive after the sheet has been dismissed; onMenuItemClick also
     * decides whether it closes.
     */
    public interface OnMenuItemClickListener<K> {

        /**
         * select menu item
         * @param position
         * @param data
         * @return if return false,menu does not dismiss on item clicked
         */
        boolean onMenuItemClick(int position, K data);

        void onConfirmClick(View v);

        void onCancelClick(View v);
    }
}
