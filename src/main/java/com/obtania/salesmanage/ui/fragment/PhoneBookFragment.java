/*
 * Shows a paged phone-book list for one server-defined tab at a time, with per-tab filters for a
 * type tree and for plan and contact time ranges. Every load goes through loadData, which posts a
 * multipart request to the phonebook endpoint. Its response builds the tabs once, creates each
 * tab's time filters, refills the FilterView and then replaces or extends the adapter's rows. A
 * single isLoading flag allows one list request at a time, and initOK separates the first
 * unfiltered request from later ones that send the tab key, filters and keyword. Log rows can be
 * swiped to delete, called through CallActivity or opened in ContactDetailActivity.
 */
package com.obtania.salesmanage.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtania.salesmanage.BaseFragment;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.base.BaseRecyclerAdapter;
import com.obtania.salesmanage.base.ViewHolder;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.model.NewCustomerDetailBean;
import com.obtania.salesmanage.model.PhoneBookDetailBean;
import com.obtania.salesmanage.ui.activity.AddContactrecordActivity;
import com.obtania.salesmanage.ui.activity.CallActivity;
import com.obtania.salesmanage.ui.activity.ContactDetailActivity;
import com.obtania.salesmanage.ui.view.ContactDetailChooseView;
import com.obtania.salesmanage.ui.view.FilterView;
import com.obtania.salesmanage.ui.view.RefreshView;
import com.obtania.salesmanage.ui.view.SwipeLayoutM;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.MultipartEntity;
import com.obtania.salesmanage.utils.MultipartRequest;
import com.obtania.salesmanage.utils.SharePreferencesUtil;
import com.krt.refreshcontainerlib.IRefreshLoadMoreCallback;
import com.krt.refreshcontainerlib.RefreshContainer;
import com.krt.refreshcontainerlib.extra.OrdinaryRefreshStyle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PhoneBookFragment extends BaseFragment {

    /**
     * Row kinds of the list. Each PhoneBookDetailBean carries one of these in viewType, and
     * Adapter.getLayoutId maps it to a layout; an unknown value is drawn as a title row.
     */
    private static final int VIEW_TYPE_TITLE = 0;
    private static final int VIEW_TYPE_LOG = 1;
    private static final int VIEW_TYPE_LOAD_MORE = 2;
    private static final int VIEW_TYPE_BOTTOM = 3;
    private static final int VIEW_TYPE_RECORD_TITLE = 4;
    private static final int VIEW_TYPE_RECORD = 5;

    /**
     * Request code for CallActivity when it is started from a log row's call button;
     * onActivityResult only handles results that carry it.
     */
    private static final int REQUEST_CODE_PHONE_BOOK_CALL = 3200;

    private void resetFilterChatStatus() {
        //nothing
    }

    /**
     * Per-tab state built by initTags from the server's type_list. Its key is sent as source, and
     * each tab keeps its own filter choices, last response and paging, so switching tabs does not
     * mix them.
     */
    private static class Tab {

        public String key;
        public String text;

        //filter condition
        public String gouTong0 = null;
        /**
         * Together with gouTong0, holds the k values of the chosen level-0 and level-1 nodes of
         * type_tree. Null means the tree filter is not offered, and an empty string means it is
         * offered but unset, as calcTabFilterValue sets them.
         */
        public String gouTong1 = null;
        /**
         * Time-range filters for this tab, created once from is_plan and is_contact on the first
         * response for the tab.
         */
        public final List<Time> times = new ArrayList<>();

        //data
        public PhoneBookDetailBean.PhoneTemp dataHolder;
        /**
         * page is the last page number appended. loadData sends page + 1 on load-more and resets
         * page to 1 on a fresh load. hasMore turns false once a page returns fewer than 10 rows.
         */
        public int page = 1;
        public boolean hasMore;
        /**
         * Position of the type-tree condition in the FilterView list, recorded by fillFilterData;
         * it is 0 there because that condition is added first.
         */
        public int gouTongIndex = 0;
    }

    /**
     * One time-range filter. paramName0 and paramName1 are the request part names for start and
     * end, and paramValue0 and paramValue1 hold the confirmed values, which are sent only while
     * valid is true and hide is false.
     */
    public static class Time {
        /**
         * The three-argument form is for past ranges, with isFuture false.
         */
        public Time(String timeTitle, String paramName0, String paramName1) {
            this(timeTitle, paramName0, paramName1, false);
        }

        public Time(String timeTitle, String paramName0, String paramName1, boolean isFuture) {
            this.timeTitle = timeTitle;
            this.paramName0 = paramName0;
            this.paramName1 = paramName1;
            this.isFuture = isFuture;
        }

        public String timeTitle;
        public String paramName0;
        public String paramName1;
        public String paramValue0;
        public String paramValue1;
        /**
         * isFuture makes fillFilterData use the future preset labels and day triple instead of the
         * past ones.
         */
        public boolean isFuture;
        /**
         * valid is set by the confirm button when a range containing a comma was chosen, and
         * cleared by reset. hide follows the server's is_plan or is_contact flag on every
         * response.
         */
        public boolean valid = false;
        public boolean hide = false;
        /**
         * selectIndex is the preset chip chosen (0 to 2), or -1 when none, and is used to reselect
         * the chip when the filter is rebuilt. index is this entry's position in the FilterView
         * condition list.
         */
        public int selectIndex = -1;
        public boolean is2yearTime = false;
        public int index;
    }

    /**
     * Tag on every list request, so onDestroyView can cancel those still queued.
     */
    private static final String REQUEST_TAG = "loadDataRequest";

    private View mainTabMask;
    private FilterView filterView;
    private View filterRoot;
    private View filterBtn;

    /**
     * When the mask view's tag is a List, it is treated as a list of click listeners. The listener
     * added here closes the filter panel by clicking filterRoot, so tapping the mask dismisses the
     * panel.
     */
    public void setMainTabMaskView(View v) {
        mainTabMask = v;
        if (v != null) {
            Object tag = v.getTag();
            if (tag instanceof List) {
                ((List<View.OnClickListener>) tag).add(v1 -> {
                    if (filterRoot != null) {
                        filterRoot.performClick();
                    }
                });
            }
        }
    }

    /**
     * Returns true when the back press was used to close a visible filter panel, and false to let
     * the caller handle it.
     */
    public boolean onBackPressed() {
        if (filterRoot != null && filterRoot.getVisibility() == View.VISIBLE) {
            filterRoot.performClick();
            return true;
        }
        return false;
    }

    private EditText inputKey;
    private RecyclerView recyclerView;
    private Adapter adapter;
    private TextView emptyErrorView;
    private RefreshContainer refreshContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.layout_fragment_phone_book_new, null);
        emptyErrorView = root.findViewById(R.id.retry_empty);
        // The same view shows both the empty text and the retry text; tapping it reloads page 1 of
        // the current tab in either case.
        emptyErrorView.setOnClickListener(v -> loadData(currentTabIndex, false));
        refreshContainer = root.findViewById(R.id.refresh_container);
        initRefreshContainer();
        recyclerView = root.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(root.getContext(), LinearLayoutManager.VERTICAL, false));
        adapter = new Adapter();
        recyclerView.setAdapter(adapter);
        inputKey = root.findViewById(R.id.input_keyword);
        inputKey.setOnEditorActionListener((v, actionId, event) -> {
            // 3 is EditorInfo.IME_ACTION_SEARCH. The search action reloads from page 1, so the
            // keyword is sent together with the current tab's filters.
            if (3 == actionId) {     //搜索
                loadData(currentTabIndex, false);
                return true;
            }
            return false;
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView1, int newState) {
                // Paging is triggered here rather than by the refresh container. Once scrolling
                // stops with the last row visible and the tab still has more, the next page is
                // loaded. For example, 20 rows plus the load-more row give size 21, so lpos 20
                // fires loadMore.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (!tags.get(currentTabIndex).hasMore) {
                        return;
                    }
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView1.getLayoutManager();
                    int size = layoutManager.getItemCount();
                    if (size > 0) {
                        int lpos = layoutManager.findLastVisibleItemPosition();
                        if (lpos == -1 + size) {
                            loadMore();
                        }
                    }
                }
            }
        });

        root.findViewById(R.id.filter).setOnClickListener(v -> showFilter());

        tagsRoot = root.findViewById(R.id.tags_root);
        // The first load runs before any tab exists, so it is sent without source or filters, and
        // its response builds the tabs.
        loadData(0, false);
        filterBtn = root.findViewById(R.id.filter);
        initFilterView(root);

        return root;
    }

    @Override
    public void onDestroyView() {
        // Cancels queued list and delete requests and resets the load state. Clearing tags while
        // initOK is false makes the next view rebuild its tabs from the first response.
        HelperVolley.getInstance().getRequestQueue().cancelAll(REQUEST_TAG);
        HelperVolley.getInstance().getRequestQueue().cancelAll("phonebookDel");
        isLoading = false;
        initOK = false;
        tags.clear();
        super.onDestroyView();
    }

    private void initRefreshContainer() {
        RefreshView refreshView = new RefreshView(refreshContainer.getContext());
        // Only pull-to-refresh is enabled, and it reloads page 1 of the current tab. The load-more
        // side stays off because the scroll listener does the paging.
        refreshContainer.setEnableRefresh(true).setEnableLoadMore(false).setDuration(320).setRefreshStyle(new OrdinaryRefreshStyle()).setRefreshView(refreshView).setRefreshLoadMoreCallback(new IRefreshLoadMoreCallback() {
            @Override
            public void onRefresh() {
                loadData(currentTabIndex, false);
            }

            @Override
            public void onLoadMore() {

            }
        }).execute();
    }

    /**
     * Applies an outside plan range to the first tab's first Time, marks it valid and future with
     * no preset chip, then reloads that tab. The first Time is the plan entry only if is_plan was
     * true when that tab's times were created. chooseTag does nothing while a request is running.
     */
    public void forCheckAllPhonePlan(String timeStart,String timeEnd) {
        if (tags.size() > 0) {
            Tab tab = tags.get(0);
            if (tab.times.size() > 0) {
                Time time = tab.times.get(0);
                time.valid = true;
                time.selectIndex = -1;
                time.isFuture = true;
                time.paramValue0 = timeStart;
                time.paramValue1 = timeEnd;
            }
        }
        chooseTag(0);
    }

    /**
     * The loading dialog is shown only when no request is in flight, and loadData itself returns
     * at once if one is.
     */
    public void refresh() {
        if (!isLoading) {
            showLoadingDialog(null);
        }
        loadData(currentTabIndex, false);
    }

    private void loadMore() {
        loadData(currentTabIndex, true);
    }

    private void initFilterView(View root) {
        // Clicking the dim backdrop closes the panel and the mask, and lights the filter button
        // only if hasFilter finds an active filter. The confirm button reuses this through
        // performClick.
        filterRoot = root.findViewById(R.id.filter_root);
        filterRoot.setOnClickListener(v -> {
            if (mainTabMask != null) {
                mainTabMask.setVisibility(View.GONE);
            }
            v.setVisibility(View.GONE);
            filterBtn.setSelected(hasFilter());
        });
        filterView = filterRoot.findViewById(R.id.filter_view);
        // Reset clears the current tab's tree keys and every time range, and clears the defaults
        // and selections in the matching FilterView conditions. It does not reload; the cleared
        // filters are sent on the next load.
        filterRoot.findViewById(R.id.reset).setOnClickListener(v -> {
            filterBtn.setSelected(false);
            List<FilterView.FilterConditionData> ls = filterView.getFilterData();
            if (ls == null) {
                return;
            }

            Tab tab = tags.get(currentTabIndex);
            tab.gouTong0 = null;
            tab.gouTong1 = null;
            for (Time t : tab.times) {
                t.paramValue0 = t.paramValue1 = null;
                t.valid = false;
                t.selectIndex = -1;
                // t.index was assigned by fillFilterData, so it points to this Time's condition in
                // the list.
                FilterView.FilterConditionData dt = getFilterConditionData(ls, t.index);
                if (dt != null) {
                    dt.defaultValue0 = dt.defaultValue1 = null;
                    for (FilterView.FilterConditionBean b : dt.data) {
                        b.isSelected = b.isDefault = false;
                    }
                }
            }
            filterView.reset();
        });
        // Confirm copies the panel's choices into the current tab, closes the panel and reloads
        // from page 1.
        filterRoot.findViewById(R.id.confirm).setOnClickListener(v -> {
            List<FilterView.FilterConditionData> ls = filterView.getFilterData();
            if (ls == null) {
                return;
            }

            Tab tab = tags.get(currentTabIndex);
            FilterView.FilterConditionData dt = getFilterConditionData(ls, tab.gouTongIndex);
            if (dt != null) {
                FilterView.FilterConditionData.ViewCreator creator = dt.viewCreator;
                // The tree keys change only when the chooser reports a valid selection that
                // contains k0; otherwise the previous keys stay.
                if (creator != null && creator.isValid()) {
                    Map<String, String> selectData = creator.getSelected();
                    if (selectData.containsKey("k0")) {
                        tab.gouTong0 = selectData.get("k0");
                        tab.gouTong1 = selectData.get("k1");
                    }
                }
            }

            for (Time t : tab.times) {
                dt = getFilterConditionData(ls, t.index);
                if (dt != null) {
                    String timeStr = dt.getTimeChoice();
                    t.selectIndex = dt.getTimeItemSelectedIndex();
                    // A time choice must have the form start,end: for "S,E", paramValue0 becomes S
                    // and paramValue1 becomes E. Hidden entries, and choices without a comma,
                    // leave the range invalid, so it is not sent.
                    if (!t.hide && timeStr != null && timeStr.contains(",")) {
                        String[] dayStr = timeStr.split(",");
                        t.paramValue0 = dayStr[0];
                        t.paramValue1 = dayStr[1];
                        t.valid = true;
                    } else {
                        t.valid = false;
                    }
                }
            }
            filterRoot.performClick();

            loadData(currentTabIndex, false);
        });
    }

    /**
     * Returns the condition at index, or null when the list is null or the index is out of range,
     * such as -1.
     */
    private FilterView.FilterConditionData getFilterConditionData(List<FilterView.FilterConditionData> ls, int index) {
        if (ls == null) {
            return null;
        }
        if (index >= 0 && index < ls.size()) {
            return ls.get(index);
        }
        return null;
    }

    /**
     * Sets the filter button's selected state. It is false before the tabs exist. After that, a
     * non-empty level-0 key or any valid range with a start counts as a filter, while the
     * empty-string default does not.
     */
    private boolean hasFilter() {
        if (!initOK) {
            return false;
        }
        Tab tab = tags.get(currentTabIndex);
        if (tab.gouTong0 != null && tab.gouTong0.length() > 0) {
            return true;
        }
        for (Time time : tab.times) {
            if (!time.valid) {
                continue;
            }
            if (time.paramValue0 != null && time.paramValue0.length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds the FilterView from a response for the current tab: the type-tree condition goes
     * first, then one three-chip time condition per Time, and each Time records its position in
     * index. Saved choices are restored by marking the matching tree nodes selected and by
     * preselecting the chip from selectIndex, with the saved range as defaults.
     */
    private void fillFilterData(PhoneBookDetailBean.PhoneTemp dataHolder) {
        List<FilterView.FilterConditionData> ls = new ArrayList<>();

        Tab tab = tags.get(currentTabIndex);

        FilterView.FilterConditionData cdt = new FilterView.FilterConditionData(4);
        // When there is no type tree, the condition is still added but hidden, which keeps the
        // time conditions at positions 1 and up.
        if (dataHolder.type_tree != null && dataHolder.type_tree.size() > 0) {
            cdt.hide = false;
            cdt.ext = dataHolder.type_tree;
            cdt.viewCreator = new ContactDetailChooseView(filterView.getContext());
            String gouTong0 = tab.gouTong0;
            String gouTong1 = tab.gouTong1;
            if (gouTong0 != null && dataHolder.type_tree != null) {
                for (AddContactrecordActivity.ContactStatusBean level0 : dataHolder.type_tree) {
                    // Only the first level-0 node with the saved key is marked, and below it only
                    // the first level-1 node with the saved sub key; both loops stop after a
                    // match.
                    if (gouTong0.equals(level0.k)) {
                        level0.selected = true;
                        if (gouTong1 != null && level0.subText != null) {
                            for (AddContactrecordActivity.ContactStatusBean level1 : level0.subText) {
                                if (gouTong1.equals(level1.k)) {
                                    level1.selected = true;
                                    break;
                                }
                            }
                        }
                        break;
                    }
                }
            }
        } else {
            cdt.hide = true;
        }
        ls.add(cdt);
        tab.gouTongIndex = ls.size() - 1;

        for (int i = 0; i < tab.times.size(); i++) {
            Time t = tab.times.get(i);
            FilterView.FilterConditionData dt = new FilterView.FilterConditionData(3);
            dt.column = 3;
            dt.title = t.timeTitle;
            dt.defaultValue0 = new FilterView.FilterConditionBean("", "", false);
            dt.defaultValue1 = new FilterView.FilterConditionBean("", "", false);
            int selectIndex = -1;
            // Saved values are used only for a confirmed range. Otherwise the chip index stays -1
            // and the defaults keep their empty names.
            if (t.valid) {
                selectIndex = t.selectIndex;
                dt.defaultValue0.name = t.paramValue0;
                dt.defaultValue1.name = t.paramValue1;
            }
            dt.isTimeFuture = t.isFuture;
            // Future and past ranges pass different day triples to updateDays. The three chips
            // below carry the values 0, 1 and 2 to match them.
            if (dt.isTimeFuture) {
                dt.updateDays(0, 10 * 1000 + 1, 5);
            } else {
                dt.updateDays(-3, -7, -14);
            }
            FilterView.FilterConditionBean b;
            b = new FilterView.FilterConditionBean(t.isFuture ? "今天" : "近3天", "0", selectIndex == 0);
            dt.data.add(b);
            b = new FilterView.FilterConditionBean(t.isFuture ? "明天" : "近7天", "1", 1 == selectIndex);
            dt.data.add(b);
            b = new FilterView.FilterConditionBean(t.isFuture ? "未来5天" : "近14天", "2", 2 == selectIndex);
            dt.data.add(b);
            ls.add(dt);
            tab.times.get(i).index = ls.size() - 1;
        }

        filterView.setFilterData(ls);
        filterView.setEditMode(false);
    }

    private float density = 0.f;

    /**
     * Converts dp to pixels, rounding to the nearest pixel, and caches density on first use. With
     * density 1.5, 10 dp gives 15.0 + 0.5 = 15.5, which is truncated to 15.
     */
    protected int dp2pxBase(int dp) {
        if (0.0F == density) {
            density = getResources().getDisplayMetrics().density;
        }
        return (int) (1.0F * dp * density + 0.5f);
    }

    private void showFilter() {
        filterRoot.setVisibility(View.VISIBLE);
        if (mainTabMask != null) {
            mainTabMask.setVisibility(View.VISIBLE);
        }
    }

    /**
     * When v is true, the old value is kept, and a null old value becomes an empty string; when v
     * is false, the result is null. For a response with a non-empty type_tree and no saved keys,
     * both keys become ""; with an empty tree, both become null.
     */
    private String calcTabFilterValue(boolean v, String old) {
        if (v) {
            return old == null ? "" : old;
        } else {
            return null;
        }
    }

    /**
     * Creates one Tab and one equal-width header TextView for each server entry. Each view's tag
     * holds its index, which chooseTag(Object) unboxes, so tags and header children share
     * positions.
     */
    private void initTags(List<NewCustomerDetailBean.KV> list) {
        final int padding = dp2pxBase(10);
        for (int i = 0; i < list.size(); i++) {
            Tab tab = new Tab();
            NewCustomerDetailBean.KV kv = list.get(i);
            tab.key = kv.k;
            tab.text = kv.v;
            tab.hasMore = true;
            tab.page = 1;
            tab.dataHolder = new PhoneBookDetailBean.PhoneTemp();
            tab.gouTong0 = null;
            tab.gouTong1 = null;
            tags.add(tab);

            TextView view = new TextView(tagsRoot.getContext());
            view.setTag(i);
            view.setText(kv.v);
            view.setGravity(Gravity.CENTER);
            view.setTextColor(getResources().getColorStateList(R.color.color_tags));
            view.setPadding(padding, 0, padding, 0);
            view.setBackgroundResource(R.drawable.drawable_bg_btn_trans);
            view.setOnClickListener(v -> chooseTag(v.getTag()));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
            lp.weight = 1.0F;
            tagsRoot.addView(view, lp);
        }
        //select first tag
        tagsRoot.getChildAt(0).setActivated(true);
    }

    /**
     * Header views are tagged with an Integer index; any other tag is ignored.
     */
    private void chooseTag(Object obj) {
        if (obj instanceof Integer) {
            chooseTag((int) obj);
        }
    }

    private int currentTabIndex = 0;
    private final List<Tab> tags = new ArrayList<>();
    private boolean isLoading = false;
    private ViewGroup tagsRoot;
    private boolean initOK = false;

    /**
     * Switching tabs is ignored while a request is running. Otherwise it marks only the chosen
     * header active, refreshes the filter button for that tab, empties the list and loads the
     * tab's first page under a loading dialog.
     */
    private void chooseTag(int which) {
        if (isLoading) {
            return;
        }
        currentTabIndex = which;
        int childs = tagsRoot.getChildCount();
        for (int i = 0; i < childs; i++) {
            tagsRoot.getChildAt(i).setActivated(which == i);
        }
        resetFilterChatStatus();
        filterBtn.setSelected(hasFilter());

        adapter.clearData();
        adapter.notifyDataSetChanged();
        updateEmptyErrorView(false);
        showLoadingDialog(null);
        loadData(which, false);
    }

    /**
     * Builds and queues one list request. The request sends page + 1 for load-more and 1
     * otherwise, and tab.page advances only when a load-more response returns a full page. For
     * example, page 2 sends 3; if 10 rows come back, page becomes 3, and if 4 come back, it stays
     * 2 and hasMore turns false.
     */
    private void loadData(final int current, final boolean isLoadMore) {
        if (isLoading) {
            return;
        }
        isLoading = true;
        currentTabIndex = current;
        // Before the first response, tags is empty, so tab is null and the request carries only
        // token and page.
        Tab tab = currentTabIndex < tags.size() ? tags.get(currentTabIndex) : null;
        if (initOK && !isLoadMore && tab != null) {
            tab.hasMore = true;
            tab.page = 1;
        }
        final int page = (initOK && tab != null) ? tab.page : 1;
        String url = Constants.BASE_URL + "phonebook";
        final Tab tabRef = tab;
        MultipartRequest request = new MultipartRequest(url, response -> {
            // isLoading is cleared before the activity check, so a response that arrives after the
            // screen closes still frees the next load.
            isLoading = false;
            FragmentActivity currentActivity = getActivity();
            if (null != currentActivity && !currentActivity.isDestroyed() && !currentActivity.isFinishing()) {
                Tab tab1 = tabRef;
                cacelWaitingDialog();
                try {
                    PhoneBookDetailBean.PhoneTemp ret = PhoneBookDetailBean.convert(response);
                    // A response without a list is treated as a server error: its msg is shown and
                    // the error view replaces the list.
                    if (ret.list == null) {
                        showToast(ret.msg);
                        updateEmptyErrorView(true);
                        refreshContainer.setWorkCompleted();
                        return;
                    }

                    // The first successful response also delivers the tab list. Tabs and their
                    // header views are built once per view, and later responses reuse them.
                    if (!initOK) {
                        initOK = true;
                        initTags(ret.type_list);
                    }

                    // The first request had no tab, so its result goes to the tab at
                    // currentTabIndex, which is 0 for that call.
                    if (tab1 == null) {
                        tab1 = tags.get(currentTabIndex);
                    }
                    // Times are created only for a tab that has none yet, with plan before
                    // contact; later responses only update each entry's hide flag.
                    if (tab1.times.size() <= 0) {
                        if (ret.is_plan) {
                            tab1.times.add(new Time("计划联系", "begin_time_plan", "end_time_plan", true));
                        }
                        if (ret.is_contact) {
                            tab1.times.add(new Time("最近联系", "begin_time_contact", "end_time_contact"));
                        }
                    }
                    for (Time t : tab1.times) {
                        if ("begin_time_plan".equals(t.paramName0)) {
                            t.hide = !ret.is_plan;
                        } else if ("begin_time_contact".equals(t.paramName0)) {
                            t.hide = !ret.is_contact;
                        }
                    }
                    // Sets the tree keys to null when this response has no type_tree, and
                    // otherwise keeps them or sets them to "". The sub key follows the main key.
                    tab1.gouTong0 = calcTabFilterValue(ret.type_tree != null && ret.type_tree.size() > 0, tab1.gouTong0);
                    tab1.gouTong1 = calcTabFilterValue(tab1.gouTong0 != null, tab1.gouTong1);
                    fillFilterData(ret);
                    List<PhoneBookDetailBean> list = ret.list;
                    PhoneBookDetailBean loadMore = null;
                    // A page of fewer than 10 rows ends paging. A full page keeps hasMore and adds
                    // a load-more row at the end of the list.
                    if (list.size() < 10) {
                        //no more data
                        tab1.hasMore = false;
                    } else {
                        if (isLoadMore) {
                            tab1.page = 1 + page;
                        }
                        loadMore = new PhoneBookDetailBean(VIEW_TYPE_LOAD_MORE);
                    }
                    if (isLoadMore) {
                        //record lists drop the first item of the new page
                        if (PhoneBookDetailBean.isPhoneRecordType(tab1.key) && list.size() > 0) {
                            list.remove(0);
                        }
                        // dataHolder keeps the tab's accumulated rows, while the adapter holds the
                        // rows that are drawn.
                        tab1.dataHolder.list.addAll(list);
                        List<PhoneBookDetailBean> ls = adapter.getData();
                        if (ls.size() > 0) {
                            ls.remove(ls.size() - 1);
                        }

                        //remove before add new
                        if (PhoneBookDetailBean.isPhoneRecordType(tab1.key) && ls.size() > 0) {
                            if (list.size() > 0) {
                                ls.remove(ls.size() - 1);
                            }
                        }

                        adapter.addData(list);
                    } else {
                        // A fresh load replaces both the stored response and the adapter rows.
                        refreshContainer.setWorkCompleted();
                        tab1.dataHolder = ret;
                        adapter.setData(list);
                    }
                    if (loadMore != null) {
                        adapter.addData(loadMore);
                    }
                    // The right to delete comes with each response and is applied to log rows when
                    // they are created or bound.
                    adapter.canDelete = ret.is_del;
                    adapter.notifyDataSetChanged();
                    if (!isLoadMore) {
                        recyclerView.scrollToPosition(0);
                    }
                    updateEmptyErrorView(false);
                } catch (Exception e) {
                    showToast(e.getMessage());
                    refreshContainer.setWorkCompleted();
                }
            }
        }, error -> {
            isLoading = false;
            FragmentActivity currentActivity = getActivity();
            if (null != currentActivity && !currentActivity.isDestroyed() && !currentActivity.isFinishing()) {
                cacelWaitingDialog();
                showToast(getResources().getString(R.string.net_tail));
                refreshContainer.setWorkCompleted();
            }
        });

        MultipartEntity multiPartEntity = request.getMultiPartEntity();
        multiPartEntity.addStringPart("token", SharePreferencesUtil.getInstance().getStringValue(Constants.USERTOKEN));
        multiPartEntity.addStringPart("page", "" + (isLoadMore ? 1 + page : 1));
        // The tab key, the tree keys, confirmed ranges that are not hidden, and a non-empty
        // keyword are sent only once tabs exist.
        if (initOK && tab != null) {
            multiPartEntity.addStringPart("source", tab.key);
            if (tab.gouTong0 != null && tab.gouTong0.length() > 0) {
                // Every & in a stored key is sent as a comma, so "a&b" goes out as "a,b".
                multiPartEntity.addStringPart("cpb_type", tab.gouTong0.replaceAll("&", ","));
            }
            if (tab.gouTong1 != null && tab.gouTong1.length() > 0) {
                multiPartEntity.addStringPart("cpb_sub_type", tab.gouTong1.replaceAll("&", ","));
            }
            for (Time t : tab.times) {
                if (!t.hide && t.valid) {
                    multiPartEntity.addStringPart(t.paramName0, t.paramValue0);
                    multiPartEntity.addStringPart(t.paramName1, t.paramValue1);
                }
            }
            String keyword = inputKey.getText().toString();
            if (keyword.length() > 0) {
                multiPartEntity.addStringPart("keyword", keyword);
            }
        }
        request.setTag(REQUEST_TAG);
        // Responses are not cached, so each reload and page fetch reaches the server.
        request.setShouldCache(false);
        HelperVolley.getInstance().getRequestQueue().add(request);
    }

    /**
     * When isError is true, the list is hidden and the retry text is shown. Otherwise the list
     * stays visible and the empty text appears only when the adapter has no rows. The activated
     * state tells the two apart for styling.
     */
    private void updateEmptyErrorView(boolean isError) {
        recyclerView.setVisibility(isError ? View.INVISIBLE : View.VISIBLE);
        emptyErrorView.setActivated(isError);
        emptyErrorView.setText(isError ? "数据请求失败，点击重试" : "没有数据");
        emptyErrorView.setVisibility(isError || adapter.getItemCount() <= 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Asks for confirmation before deleting; cancelling does nothing.
     */
    private void deleteContactLog(final int position, final PhoneBookDetailBean bean) {
        new AlertDialog.Builder(getActivity()).setTitle("提示").setMessage("确定要删除吗？").setPositiveButton("确定", (dialog, which) -> {
            doDeleteContactLog(position, bean);
        }).setNegativeButton(R.string.cancle, (dialog, which) -> {

        }).create().show();
    }

    /**
     * Posts the row's cpb_id to the delete endpoint and shows the server's message. The row is
     * removed locally only when result is 0 and position is greater than 0.
     */
    private void doDeleteContactLog(final int position, PhoneBookDetailBean bean) {
        showLoadingDialog("");
        String url = Constants.BASE_URL + "phonebookdel";
        MultipartRequest request = new MultipartRequest(url, response -> {
            FragmentActivity currentActivity = getActivity();
            if (null != currentActivity && !currentActivity.isDestroyed() && !currentActivity.isFinishing()) {
                cacelWaitingDialog();
                try {
                    JSONObject obj = new JSONObject(response);
                    String strMsg = obj.optString("message", "Error");
                    showToast(strMsg);
                    int result = obj.optInt("result", -1);
                    if (result == 0) {
                        List<PhoneBookDetailBean> ls = adapter.getData();
                        if (position > 0) {
                            //a log alone between its title and bottom decoration takes both with it
                            if (ls.get(position - 1).viewType == VIEW_TYPE_TITLE && VIEW_TYPE_BOTTOM == ls.get(position + 1).viewType) {
                                // Index example: title at 4, log at 5, bottom at 6. Removing 5
                                // shifts the bottom to 5; removing 4 takes the title and shifts
                                // the bottom to 4; the last removal takes the bottom. The range
                                // starting at 4 with 3 items is then notified.
                                ls.remove(position);
                                ls.remove(position - 1);
                                ls.remove(position - 1);
                                adapter.notifyItemRangeRemoved(position - 1, 3);
                                return;
                            }
                            ls.remove(position);
                            adapter.notifyItemRemoved(position);
                        }
                    }
                } catch (Exception e) {
                    showToast(e.getMessage());
                }
            }
        }, error -> {
            FragmentActivity currentActivity = getActivity();
            if (null != currentActivity && !currentActivity.isDestroyed() && !currentActivity.isFinishing()) {
                cacelWaitingDialog();
                showToast(getResources().getString(R.string.net_tail));
            }
        });

        MultipartEntity multiPartEntity = request.getMultiPartEntity();
        multiPartEntity.addStringPart("token", SharePreferencesUtil.getInstance().getStringValue(Constants.USERTOKEN));
        multiPartEntity.addStringPart("cpb_id", bean.cpb_id);

        // A separate tag, so onDestroyView can cancel a pending delete as well as list loads.
        request.setTag("phonebookDel");
        request.setShouldCache(false);
        HelperVolley.getInstance().getRequestQueue().add(request);
    }

    /**
     * A result carrying a valid row position marks that row as just contacted, with the important
     * mark sent back, and redraws only that row.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (REQUEST_CODE_PHONE_BOOK_CALL == requestCode) {
            if (Activity.RESULT_OK == resultCode && data != null) {
                int pos = data.getIntExtra("pos", -1);
                // The -1 default fails this range check, so a result without a position changes
                // nothing.
                if (pos >= 0 && pos < adapter.getItemCount()) {
                    PhoneBookDetailBean b = adapter.getDataAt(pos);
                    b.phoneHL = true;
                    b.log = "刚才已联系";
                    b.important = data.getBooleanExtra("important", b.important);
                    adapter.notifyItemChanged(pos);
                }
            }
        }
    }

    /**
     * Adapter over PhoneBookDetailBean rows whose view type comes from each bean's viewType; log
     * rows get call, delete and open actions.
     */
    private class Adapter extends BaseRecyclerAdapter<PhoneBookDetailBean, List<PhoneBookDetailBean>> {

        @Override
        protected List<PhoneBookDetailBean> getList() {
            return new ArrayList<>();
        }

        @Override
        protected int getViewType(int position, PhoneBookDetailBean phoneBookDetailBean) {
            return phoneBookDetailBean.viewType;
        }

        @Override
        protected int getLayoutId(int viewType) {
            switch (viewType) {
                case VIEW_TYPE_LOG:
                    return R.layout.layout_list_item_phone_book_detail_log;
                case VIEW_TYPE_RECORD:
                    return R.layout.layout_list_item_record;
                case VIEW_TYPE_RECORD_TITLE:
                    return R.layout.layout_list_item_record_title;
                case VIEW_TYPE_BOTTOM:
                    return R.layout.layout_list_item_bottom_decoration_1;
                case VIEW_TYPE_LOAD_MORE:
                    return R.layout.layout_list_item_near_by_search_load_more;
                case VIEW_TYPE_TITLE:
                default:
                    return R.layout.layout_list_item_phone_book_detail_title;
            }
        }

        @Override
        protected void onBindData(ViewHolder viewHolder, int position, PhoneBookDetailBean bean) {
            int viewType = getViewType(position, bean);
            // Title rows hide the tag label when it is null or empty. The enable field sets the
            // enabled state that the row's styling uses.
            if (VIEW_TYPE_TITLE == viewType) {
                TextView view = viewHolder.getTextView(R.id.company_status);
                view.setText(bean.tag);
                view.setVisibility((bean.tag == null || bean.tag.length() <= 0) ? View.GONE : View.VISIBLE);
                view = viewHolder.getTextView(R.id.company_name);
                view.setText(bean.name);
                view.setEnabled(bean.enable);

                view = viewHolder.getTextView(R.id.status);
                view.setText(bean.status);
                // Status text containing the first keyword sets selected, text containing the
                // second sets activated, and any other text clears both; the state drawables
                // decide the look. A null status leaves the states of a reused view unchanged.
                if (null != bean.status) {
                    if (bean.status.contains("跟进")) {
                        view.setActivated(false);
                        view.setSelected(true);
                    } else if (bean.status.contains("合作")) {
                        view.setActivated(true);
                        view.setSelected(false);
                    } else {
                        view.setActivated(false);
                        view.setSelected(false);
                    }
                    view.setEnabled(bean.enable);
                }
            } else if (VIEW_TYPE_LOG == viewType) {
                SwipeLayoutM swipeLayoutM = viewHolder.getView(R.id.swipelayout);
                // Swipe is set on bind as well as on create, because canDelete can change after a
                // holder exists.
                swipeLayoutM.setSwipeEnabled(canDelete);

                TextView view = viewHolder.getTextView(R.id.phone_and_name);
                SpannableString ss = new SpannableString(bean.phone + "   " + bean.who);
                // Only the phone number, the text before the three-space separator, is bold.
                ss.setSpan(new StyleSpan(Typeface.BOLD), 0, bean.phone.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                view.setText(ss);
                view.setEnabled(bean.enable);
                view.setCompoundDrawablesWithIntrinsicBounds(bean.important ? R.mipmap.icon_star_sel_small : 0, 0, 0, 0);

                view = viewHolder.getTextView(R.id.contact_count);
                view.setText(bean.contacter_count);
                view.setEnabled(bean.enable);

                view = viewHolder.getTextView(R.id.log);
                view.setText(bean.log);
                view.setEnabled(bean.enable);
                // phoneHL, set by onActivityResult, activates both the log text and the call icon.
                view.setActivated(bean.phoneHL);
                view.setVisibility(bean.log != null && bean.log.length() > 0 ? View.VISIBLE : View.GONE);

                ImageView imgView = viewHolder.getImageView(R.id.call);
                imgView.setVisibility(bean.enable ? View.VISIBLE : View.GONE);
                imgView.setActivated(bean.phoneHL);

                view = viewHolder.getTextView(R.id.warning);
                if (bean.warn_msg != null && bean.warn_msg.length() > 0) {
                    view.setVisibility(View.VISIBLE);
                    view.setText(bean.warn_msg);
                } else {
                    view.setVisibility(View.GONE);
                }
                view.setEnabled(bean.enable);

                view = viewHolder.getTextView(R.id.plan_text);
                view.setText(bean.plan_msg);
                view.setEnabled(bean.enable);
                view.setVisibility(bean.plan_msg == null || bean.plan_msg.length() <= 0 ? View.GONE : View.VISIBLE);

                viewHolder.getRootView().setEnabled(bean.enable);
            } else if (VIEW_TYPE_RECORD_TITLE == viewType) {
                SpannableString ss = new SpannableString("共"
                        + bean.contacter_count + "条电话记录");
                // The color span starts after the one-character prefix and covers only the count:
                // for count "12" it spans characters 1 to 3.
                ss.setSpan(new ForegroundColorSpan(0xffd42926), 1, 1 + bean.contacter_count.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                viewHolder.setText(R.id.record_title, ss);
            } else if (VIEW_TYPE_RECORD == viewType) {
                SpannableString ss = new SpannableString(bean.phone + "   " + bean.who);
                ss.setSpan(new StyleSpan(Typeface.BOLD), 0, bean.phone.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                TextView view = viewHolder.getTextView(R.id.phone_and_name);
                view.setText(ss);
                view.setEnabled(bean.enable);

                view = viewHolder.getTextView(R.id.time);
                view.setText(bean.time);
                view.setEnabled(bean.enable);

                view = viewHolder.getTextView(R.id.company_name);
                view.setText(bean.name);
                view.setEnabled(bean.enable);

                view = viewHolder.getTextView(R.id.log);
                view.setText(bean.log);
                view.setEnabled(bean.enable);

                view = viewHolder.getTextView(R.id.duration);
                view.setText(bean.duration);
                view.setEnabled(bean.enable);
                viewHolder.getRootView().setEnabled(bean.enable);
            }
        }

        /**
         * Set from each response's is_del before notifyDataSetChanged.
         */
        private boolean canDelete = false;

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Click listeners are attached once per holder and read getAdapterPosition at click
            // time, so they follow rows that moved after inserts or removals.
            ViewHolder holder = super.onCreateViewHolder(parent, viewType);
            if (VIEW_TYPE_LOG == viewType) {
                holder.getImageView(R.id.call).setOnClickListener(v -> {
                    int pos = holder.getAdapterPosition();
                    PhoneBookDetailBean b = getDataAt(pos);
                    if (b != null) {
                        // Opens CallActivity with the row's ids, phone number, contact name and
                        // position, expecting a result under REQUEST_CODE_PHONE_BOOK_CALL.
                        Intent i = new Intent(v.getContext(), CallActivity.class);
                        i.putExtra("cp_id", b.cp_id);
                        i.putExtra("showCall", true);
                        i.putExtra("phoneNumber", b.phone);
                        i.putExtra("contacter", b.who);
                        i.putExtra("cpb_id", b.cpb_id);
                        i.putExtra("beanPosition", pos);
                        startActivityForResult(i, REQUEST_CODE_PHONE_BOOK_CALL);
                    }
                });
                SwipeLayoutM swipeLayoutM = holder.getView(R.id.swipelayout);
                swipeLayoutM.setSwipeEnabled(canDelete);
                holder.getView(R.id.delete).setOnClickListener(v -> {
                    int pos = holder.getAdapterPosition();
                    PhoneBookDetailBean b = getDataAt(pos);
                    if (b != null) {
                        // The swipe closes before the confirmation dialog, so the row is not left
                        // open if the deletion is cancelled.
                        swipeLayoutM.close(true);
                        deleteContactLog(pos, b);
                    }
                });

                // Taps on a log row go through the swipe layout's item listener into onItemClick.
                swipeLayoutM.setOnItemClickListener(v -> {
                    int pos = holder.getAdapterPosition();
                    PhoneBookDetailBean b = getDataAt(pos);
                    if (b != null) {
                        onItemClick(pos, b, holder);
                    }
                });
            }
            return holder;
        }

        @Override
        protected void onItemClick(int position, PhoneBookDetailBean bean, ViewHolder viewHolder) {
            int viewType = getViewType(position, bean);
            // Only record and log rows open ContactDetailActivity; taps on title, bottom and
            // load-more rows are ignored. whSeri is added only when the bean has a wh_number.
            if (VIEW_TYPE_RECORD == viewType || VIEW_TYPE_LOG == viewType) {
                Intent intent = new Intent(viewHolder.getContext(), ContactDetailActivity.class);
                intent.putExtra("cp_id", bean.cp_id);
                intent.putExtra("cpb_id", bean.cpb_id);
                if (bean.wh_number != null) {
                    intent.putExtra("whSeri", bean.wh_number);
                }
                startActivity(intent);
            }
        }
    }
}
