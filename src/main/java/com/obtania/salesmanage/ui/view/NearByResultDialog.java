/*
 * Shows nearby-customer search results inside a bottom sheet: a paged list, a count summary, a
 * keyword box, and sort and filter panels that fade in and out. The host feeds pages through
 * setSearchResult. When a page holds at least ten rows, a shared sentinel row is appended;
 * scrolling to rest on that row calls the listener's onLoadMore once, and no further load fires
 * until onLoadMoreOK is called. Clicks on the buttons, the panels and the background all go
 * through one listener that closes an open panel before doing anything else. The parent's
 * NearDialogBehavior is set half-expanded on attach and collapsed when a row is chosen; it snaps
 * drags to one of three heights based on the direction of the drag.
 */
package com.obtania.salesmanage.ui.view;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.base.BaseRecyclerAdapter;
import com.obtania.salesmanage.base.RecyclerViewDivider;
import com.obtania.salesmanage.base.ViewHolder;
import com.obtania.salesmanage.model.NewMapSearchBean;
import com.obtania.salesmanage.ui.activity.DakaActivity;

import java.util.ArrayList;
import java.util.List;

public class NearByResultDialog extends LinearLayout {

    private RecyclerView listView;
    private Adapter adapter;
    private TextView summary;
    private FilterView filter_root;
    private SortView sort_root;
    private View sortBtn;
    private View filterBtn;
    private boolean isRoleSaler = false;
    /**
     * Guards loadMore so that only one request is outstanding. It is cleared only by onLoadMoreOK,
     * so a host that never calls it gets no further pages.
     */
    private boolean isLoadingMore = false;
    private EditText input_keyword;
    /**
     * Sentinel row for the load-more footer. It is always found by reference comparison against
     * the last adapter item, never by equality, so this single instance must be the one added and
     * removed.
     */
    private final NewMapSearchBean.Customer loadMoreBean = new NewMapSearchBean.Customer();
    private OnFilterHideOrShowListener mOnFilterHideOrShowListener;
    private OnItemClickListener mOnItemClickListener;
    /**
     * Set only when the parent's bottom-sheet behavior is a NearDialogBehavior; stays null
     * otherwise, and every use checks for that.
     */
    private NearDialogBehavior mBottomSheetBehavior;

    /**
     * Read during row binding, so a change only affects rows bound after it; this setter does not
     * refresh the list.
     */
    public void setIsRoleSaler(boolean isRoleSaler) {
        this.isRoleSaler = isRoleSaler;
    }

    public NearByResultDialog(Context context) {
        this(context, null);
    }

    public NearByResultDialog(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NearByResultDialog(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        View view = LayoutInflater.from(context).inflate(R.layout.layout_dialog_near_by_result, this);
        listView = view.findViewById(R.id.search_list);
        listView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        listView.addItemDecoration(new RecyclerViewDivider(LinearLayoutManager.VERTICAL, 0xFFF4F4F4));
        adapter = new Adapter();
        adapter.setClickable(false);
        listView.setAdapter(adapter);
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

                // Checked only when scrolling stops, so a fling past the end triggers at most one
                // load. A last visible position equal to the final index means the footer row is
                // on screen.
                if (RecyclerView.SCROLL_STATE_IDLE == newState) {
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    int totalItemCount = linearLayoutManager.getItemCount();
                    if (totalItemCount <= 0) {
                        return;
                    }
                    //获取最后一个可见view的位置
                    int lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition();

                    if (lastVisibleItemPosition == totalItemCount - 1) {
                        // Loads only when the final item is the sentinel. When a short last page
                        // was appended without a footer, reaching the end does nothing.
                        if (loadMoreBean == adapter.getDataAt(adapter.getItemCount() - 1)) {
                            loadMore();
                        }
                    }
                }
            }
        });
        summary = view.findViewById(R.id.search_summary);
        filter_root = view.findViewById(R.id.filter_root);
        sort_root = view.findViewById(R.id.sort_root);
        filterBtn = view.findViewById(R.id.filter);
        sortBtn = view.findViewById(R.id.sort);
        Listener listener = new Listener();
        filter_root.setOnClickListener(listener);
        sort_root.setOnClickListener(listener);
        filterBtn.setOnClickListener(listener);
        sortBtn.setOnClickListener(listener);
        // The whole panel shares the same listener, so a tap on empty background closes whichever
        // panel is open.
        setOnClickListener(listener);
        input_keyword = findViewById(R.id.input_keyword);
        input_keyword.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // When a panel is open, showOrHideView has made this box clickable but not
                // focusable, so the tap lands here instead of raising the keyboard. The tap only
                // closes the panels; the next tap can then focus the box.
                boolean hidden = false;
                if (filter_root.getVisibility() == View.VISIBLE) {
                    showOrHideView(filter_root, false);
                    hidden = true;
                }
                if (sort_root.getVisibility() == View.VISIBLE) {
                    showOrHideView(sort_root, false);
                    hidden = true;
                }
                if (hidden) {
                    input_keyword.setClickable(false);
                    input_keyword.setFocusableInTouchMode(true);
                }
            }
        });
        input_keyword.setOnFocusChangeListener((v, hasFocus) -> {
        });
        input_keyword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is consumed. It hides the keyboard and passes
                // the current text, or an empty string, to onSearch. Other actions return false
                // and are left to the default handling.
                if (EditorInfo.IME_ACTION_SEARCH == actionId) {
                    hideImm(input_keyword);
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onSearch(getFilterKey());
                    }
                    return true;
                }
                return false;
            }
        });
    }

    protected void hideImm(View view) {
        if (view == null) return;
        // Takes the service from the keyword box's context but the window token from the passed
        // view. That is why a null view is rejected first.
        InputMethodManager imm = (InputMethodManager) input_keyword.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (null != imm)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private void loadMore() {
        if (mOnItemClickListener != null && !isLoadingMore) {
            isLoadingMore = true;
            mOnItemClickListener.onLoadMore();
        }
    }

    public void onLoadMoreOK() {
        isLoadingMore = false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // BottomSheetBehavior.from throws unless the parent is a CoordinatorLayout child with a
        // BottomSheetBehavior, so this view must be placed directly inside such a sheet.
        ViewParent parent = getParent();
        if (parent instanceof View) {
            BottomSheetBehavior<?> behavior = BottomSheetBehavior.from((View) parent);
            if (behavior instanceof NearDialogBehavior) {
                mBottomSheetBehavior = (NearDialogBehavior) behavior;
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
            }
        }
    }

    public void setOnSortChangedListener(SortView.OnSortChangedListener onSortChangedListener) {
        if (sort_root != null) {
            sort_root.setOnSortChangedListener(onSortChangedListener);
        }
    }

    public void setFilterData(@Nullable List<FilterView.FilterConditionData> data) {
        filter_root.setFilterData(data);
    }

    public void updateSpinnerView(String key, String data) {
        filter_root.updateSpinnerView(key, data);
    }

    public void updateSpinnerView(List<NewMapSearchBean.DataSourceBean> data) {
        filter_root.updateSpinnerView(data);
    }

    public void setEditMode(boolean editMode) {
        filter_root.setEditMode(editMode);
    }

    public void reset() {
        filter_root.reset();
        // Clears both panels and the selected state of both buttons, but leaves the list and the
        // keyword text unchanged.
        sort_root.reset();
        sortBtn.setSelected(false);
        filterBtn.setSelected(false);
    }

    /**
     * With isLoadMore false, the list is replaced and the view scrolls to the top; otherwise the
     * page is appended after dropping a trailing footer. A footer is added whenever the new page
     * has ten or more rows. For example, a fresh page of 10 gives 11 items and a count of "10"; a
     * following page of 5 removes the footer and gives 15 items with no footer and a count of
     * "15".
     */
    public void setSearchResult(List<NewMapSearchBean.Customer> searchBeans, boolean isLoadMore) {
        boolean appendLoadMore = false;
        if (isLoadMore) {
            if (adapter.getItemCount() > 0 && loadMoreBean == adapter.getDataAt(adapter.getItemCount() - 1)) {
                adapter.getData().remove(adapter.getItemCount() - 1);
            }
            adapter.addData(searchBeans);
        } else {
            adapter.setData(searchBeans);
            // The sentinel is only marked as a footer on a fresh result. The adapter's view type
            // and click checks rely on this flag rather than on reference identity.
            loadMoreBean.isLoadMoreFlag = true;
        }
        if (searchBeans != null && searchBeans.size() >= 10) {
            adapter.addData(loadMoreBean);
            appendLoadMore = true;
        }
        adapter.notifyDataSetChanged();
        if (!isLoadMore)
            listView.scrollToPosition(0);

        // The count excludes the footer row. The span starts at index 4 because the fixed prefix
        // before the number is four characters long; a count of "15" is colored over indices 4 to
        // 6.
        String count = (adapter.getItemCount() - (appendLoadMore ? 1 : 0)) + "";
        SpannableString spannableString = new SpannableString("为您找到" + count + "家企业");
        spannableString.setSpan(new ForegroundColorSpan(0xFF4191DA), 4, 4 + count.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        summary.setText(spannableString);
    }

    public List<FilterView.FilterConditionData> getFilterData() {
        return filter_root.getFilterData();
    }

    public List<FilterView.FilterConditionData> getChoice() {
        return filter_root.getChoice();
    }

    public String getFilterKey() {
        Editable text = input_keyword.getText();
        return text == null ? "" : text.toString();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    /**
     * Host callbacks for row taps, the add button, paging and keyword search. onItemClick is
     * declared nullable, though the adapter filters out null and footer rows before calling it.
     */
    public interface OnItemClickListener {
        void onItemClick(@Nullable NewMapSearchBean.Customer customer);

        void onAdd(NewMapSearchBean.Customer customer);

        void onLoadMore();

        void onSearch(String input);
    }

    /**
     * View type 1 is the footer row, backed by the sentinel. All other rows use the base adapter's
     * default type and the full item layout.
     */
    private class Adapter extends BaseRecyclerAdapter<NewMapSearchBean.Customer, List<NewMapSearchBean.Customer>> {
        @Override
        protected List<NewMapSearchBean.Customer> getList() {
            // Supplies a fresh mutable list. setSearchResult removes the footer from the list
            // returned by getData, which needs a list that supports removal.
            return new ArrayList<>();
        }

        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ViewHolder viewHolder = super.onCreateViewHolder(parent, viewType);
            // The footer layout has none of the name, add or check-in views, so listeners are
            // attached only to real rows.
            if (1 == viewType)
                return viewHolder;
            viewHolder.getView(R.id.name).setOnClickListener((v) -> {
                // The position is read at click time rather than at creation time, because the
                // holder is reused for different rows.
                int adapterPosition = viewHolder.getAdapterPosition();
                onItemClick(adapterPosition, getDataAt(adapterPosition), viewHolder);
            });
            viewHolder.getView(R.id.add).setOnClickListener((v) -> {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onAdd(getDataAt(viewHolder.getAdapterPosition()));
                }
            });
            // Opens the check-in screen with the row's cid, name and address as extras. The button
            // is only visible when e_clock_in is "1".
            viewHolder.getView(R.id.da_ka).setOnClickListener((v) -> {
                NewMapSearchBean.Customer data = getDataAt(viewHolder.getAdapterPosition());
                Context context = v.getContext();
                Intent intent = new Intent(context, DakaActivity.class);
                intent.putExtra("cid", data.cid);
                intent.putExtra("name", data.name);
                intent.putExtra("addr", data.c_addr);
                context.startActivity(intent);
            });
            return viewHolder;
        }

        @Override
        protected void onItemClick(int position, NewMapSearchBean.Customer data, ViewHolder viewHolder) {
            // Footer and null rows are ignored, so tapping the load-more row neither notifies the
            // host nor moves the sheet.
            if (data == null || data.isLoadMoreFlag)
                return;
            super.onItemClick(position, data, viewHolder);
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(data);
            }
            if (mBottomSheetBehavior != null) {
                // Primes the direction tracking so the snap rule agrees with the requested state.
                // With isUp false and an offset of 0, any settling callback picks collapsed,
                // because 0 is below 0.49.
                mBottomSheetBehavior.alreadyCallback = false;
                mBottomSheetBehavior.isUp = false;
                mBottomSheetBehavior.lastSlideOffset = 0f;
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        }

        @Override
        protected void onBindData(ViewHolder viewHolder, int position, NewMapSearchBean.Customer data) {
            if (data.isLoadMoreFlag)
                return;
            viewHolder.setText(R.id.name, data.name);
            viewHolder.setText(R.id.addr, "地址：" + data.c_addr);
            updateDataFrom(viewHolder.getTextView(R.id.data_from), data.checkstatus_name);
            // The add button is enabled and colored as active only when add_plan is "1".
            // Salespeople do not see it at all when it is disabled, and it is hidden for any row
            // already checked in.
            boolean showAdd = "1".equals(data.add_plan);
            viewHolder.getTextView(R.id.add).setTextColor(showAdd ? 0xFF4090DA : 0xFFF0F0F0);
            viewHolder.getTextView(R.id.add).setEnabled(showAdd);
            viewHolder.getTextView(R.id.add).setVisibility((isRoleSaler && !showAdd) ? GONE : VISIBLE);
            boolean signed = "1".equals(data.e_clock_in);
            viewHolder.getTextView(R.id.da_ka).setVisibility(signed ? VISIBLE : GONE);
            if (signed) {
                viewHolder.getTextView(R.id.add).setVisibility(GONE);
            }
            // Builds the line "distance | connect rate | salesperson count | visit count" by
            // appending the raw string fields in order.
            TextView info = viewHolder.getTextView(R.id.info);
            info.setText("距您");
            info.append(data.distance);
            info.append("米 | 电话接通率");
            info.append(data.tel_log.on_rate);
            info.append(" | ");
            info.append(data.visit_log.sale_num);
            info.append("个销售拜访");
            info.append(data.visit_log.visit_num);
            info.append("次");

            TextView saler_info = viewHolder.getTextView(R.id.saler_info);
            saler_info.setVisibility(isRoleSaler ? VISIBLE : GONE);
            if (isRoleSaler) {
                saler_info.setText("销售：");
                saler_info.append(data.sale_name);
                saler_info.append(" | 客户经理：");
                saler_info.append(data.manager_uid_name);
            }
        }

        @Override
        protected int getViewType(int position, NewMapSearchBean.Customer data) {
            // Keyed on the flag, not on identity with the sentinel, so getLayoutId picks the
            // footer layout for any item that carries the flag.
            if (data.isLoadMoreFlag)
                return 1;
            return super.getViewType(position, data);
        }

        @Override
        protected int getLayoutId(int viewType) {
            if (1 == viewType)
                return R.layout.layout_list_item_near_by_search_load_more;
            return R.layout.layout_list_item_near_by_search;
        }
    }

    /**
     * Marks the label selected for one source text and activated for the other. Any other text
     * leaves both states false, which clears state left over from a reused row.
     */
    public static void updateDataFrom(TextView data_from, String text) {
        data_from.setText(text);
        data_from.setSelected("系统托管".equals(text));
        data_from.setActivated("公海数据".equals(text));
    }

    /**
     * Closes any open panel, then refreshes the buttons' highlighted state to match the current
     * sort and filter.
     */
    public void hideSortAndFilter() {
        if (sort_root.getVisibility() == View.VISIBLE) {
            showOrHideView(sort_root, false);
        }
        if (filter_root.getVisibility() == View.VISIBLE) {
            showOrHideView(filter_root, false);
        }
        updateSortAndFilterState();
    }

    public void updateSortAndFilterState() {
        sortBtn.setSelected(sort_root.hasSort());
        if (mOnFilterHideOrShowListener != null) {
            // The filter button's highlight comes from the host through hasFilter. Without a
            // listener it keeps whatever state it had.
            filterBtn.setSelected(mOnFilterHideOrShowListener.hasFilter());
        }
    }

    /**
     * Makes the keyword box focusable again after a sort is picked, matching what closing a panel
     * does.
     */
    public void onSortChanged() {
        input_keyword.setClickable(false);
        input_keyword.setFocusableInTouchMode(true);
    }

    private void showSortRoot() {
        showOrHideView(sort_root, true);
    }

    private void showOrHideView(View view, boolean show) {
        // Cancels any running fade so that quickly toggling the same panel does not leave an old
        // end action running afterwards.
        view.animate().cancel();
        if (show) {
            input_keyword.setClickable(true);
            input_keyword.setFocusableInTouchMode(false);
            view.setAlpha(0);
            view.setVisibility(VISIBLE);
            view.animate().alpha(1).setDuration(200).start();
        } else {
            input_keyword.setClickable(false);
            input_keyword.setFocusableInTouchMode(true);
            // The panel becomes INVISIBLE only after the 200 ms fade ends, so its visibility still
            // reads VISIBLE during the fade and a second tap in that window hides it again.
            view.animate().alpha(0).setDuration(200).withEndAction(() -> view.setVisibility(INVISIBLE)).start();
        }
        // Only filter panel changes are reported to the host; the sort panel shows and hides
        // silently.
        if (mOnFilterHideOrShowListener != null && view == filter_root) {
            mOnFilterHideOrShowListener.onShow(show);
        }
    }

    public void setOnFilterHideOrShowListener(OnFilterHideOrShowListener onFilterHideOrShowListener) {
        this.mOnFilterHideOrShowListener = onFilterHideOrShowListener;
    }

    public interface OnFilterHideOrShowListener {
        void onShow(boolean isShow);

        boolean hasFilter();
    }

    /**
     * Consumes back presses in order: first the open filter panel, then the open sort panel, then
     * a fully expanded sheet, which is lowered to half height. It returns false only when none of
     * these applies.
     */
    public boolean onBackPressed() {
        if (filter_root.getVisibility() == View.VISIBLE) {
            showOrHideView(filter_root, false);
            return true;
        }
        if (sort_root.getVisibility() == View.VISIBLE) {
            showOrHideView(sort_root, false);
            return true;
        }
        if (mBottomSheetBehavior != null && BottomSheetBehavior.STATE_EXPANDED == mBottomSheetBehavior.getState()) {
            mBottomSheetBehavior.onBackPressed();
            return true;
        }
        return false;
    }

    private class Listener implements OnClickListener {
        @Override
        public void onClick(View v) {
            // Any open panel is closed first and the click stops there. So tapping the sort button
            // while the filter panel is open only closes the filter, and a second tap opens sort.
            input_keyword.clearFocus();
            if (filter_root.getVisibility() == View.VISIBLE) {
                showOrHideView(filter_root, false);
                return;
            }
            if (sort_root.getVisibility() == View.VISIBLE) {
                showOrHideView(sort_root, false);
                return;
            }
            switch (v.getId()) {
                case R.id.sort:
                    showSortRoot();
                    break;
                case R.id.sort_root:
                    showOrHideView(sort_root, false);
                    break;
                case R.id.filter_root:
                    showOrHideView(filter_root, false);
                    break;
                case R.id.filter:
                    showOrHideView(filter_root, true);
                    break;
            }
        }

    }

    /**
     * Bottom-sheet behavior that overrides the default snapping. When the sheet starts settling,
     * it picks expanded, half-expanded or collapsed from the last slide offset and the drag
     * direction. Direction flips are debounced, so a short reversal at the end of a drag does not
     * change the result.
     */
    public static class NearDialogBehavior extends BottomSheetBehavior<View> {

    /**
     * Last offset seen in onSlide. It is compared with the next one to work out direction and read
     * as the release position when settling begins.
     */
    private  float lastSlideOffset = 0.0f;
    private boolean firstMove = true;
    private boolean isUp = true;
    /**
     * Number of slide events in a row that disagree with isUp; the direction flips when it reaches
     * 3.
     */
    private int  sameDirectionCount = 0;
    private BottomSheetStateListener mBottomSheetStateListener;
    /**
     * Set when the listener has already been told the target during settling, so the final stable
     * state does not report it a second time.
     */
    private boolean  alreadyCallback= false;

        public NearDialogBehavior(Context context, AttributeSet attrs) {
            super(context, attrs);
            init();
        }

        public void setBottomSheetStateListener(BottomSheetStateListener mBottomSheetStateListener) {
            this.mBottomSheetStateListener = mBottomSheetStateListener;
        }
        private void init() {
            // The middle resting height is 60% of the parent.
            setHalfExpandedRatio(0.6f);

            addBottomSheetCallback(new BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    // Replaces the default target with our own rule. Moving up past 0.5 expands,
                    // otherwise the sheet stays half-expanded. Moving down below 0.49 collapses,
                    // otherwise it stays half-expanded. For example, a downward drag released at
                    // 0.3 collapses, and an upward one released at 0.3 goes to half.
                    if(newState == BottomSheetBehavior.STATE_SETTLING) {
                        // snap to a state based on the last offset and drag direction
                        float p = lastSlideOffset;
                        int state;
                        sameDirectionCount = 0;
                        if (isUp) {
                            if (p > 0.5) {
                                state = STATE_EXPANDED;
                            } else {
                                state = STATE_HALF_EXPANDED;
                            }
                        } else {
                            if (p < 0.49) {
                                state = STATE_COLLAPSED;
                            } else {
                                state = STATE_HALF_EXPANDED;
                            }
                        }

                        if(mBottomSheetStateListener != null) {
                            alreadyCallback = true;
                            // The listener learns the target before the animation runs. Expanded
                            // reports false for both flags.
                            mBottomSheetStateListener.onCollapse(STATE_COLLAPSED == state,STATE_HALF_EXPANDED == state);
                        }

                        setState(state);

                    }
                    else if(newState == BottomSheetBehavior.STATE_EXPANDED || newState == BottomSheetBehavior.STATE_HALF_EXPANDED ||
                            newState == BottomSheetBehavior.STATE_COLLAPSED || newState == BottomSheetBehavior.STATE_HIDDEN)
                    {
                        // Reports stable states not reached through our settling path, such as a
                        // direct setState or a hidden sheet. It then resets tracking so the next
                        // drag starts fresh.
                        if(mBottomSheetStateListener != null && !alreadyCallback) {
                            mBottomSheetStateListener.onCollapse(STATE_COLLAPSED == newState,STATE_HALF_EXPANDED == newState);
                        }
                        sameDirectionCount = 0;
                        firstMove = true;
                        alreadyCallback = false;
                    }

                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                    boolean lastUp = isUp;
                    boolean up = lastSlideOffset < slideOffset;
                    // The first slide after a stable state takes its direction directly from this
                    // move, with no debounce.
                    if(firstMove){
                        alreadyCallback = false;
                        firstMove = false;
                        isUp = up;
                    }
                    // only switch direction after several moves the same way
                    if(lastUp != up){
                        // Counts moves against the current direction. For example, while isUp is
                        // true, three downward moves in a row set isUp to false; one upward move
                        // in between resets the count.
                        sameDirectionCount++;
                        if(sameDirectionCount >= 3){
                            isUp = up;
                        }
                    }
                    else {
                        sameDirectionCount = 0;
                    }
                    lastSlideOffset = slideOffset;
                }
            });
        }

        public void onBackPressed() {
            // Primes the state as if the user had dragged down to 0.8. If settling follows, its
            // rule keeps half-expanded, because 0.8 is not below 0.49; a count of 3 and firstMove
            // false keep later slide events from resetting the direction at once.
            alreadyCallback = false;
            this.firstMove = false;
            this.sameDirectionCount = 3;
            this.isUp = false;
            this.lastSlideOffset = 0.8f;
            setState(STATE_HALF_EXPANDED);
        }
    }

    public interface  BottomSheetStateListener
    {
        /**
         * Receives the chosen state as two flags: collapsed, or half-expanded. Expanded and hidden
         * both arrive as false and false.
         */
        void  onCollapse(boolean collapse,boolean halfExpand);
    }
}
