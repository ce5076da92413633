/*
 * Runs a keyword search for customers by industry, showing saved history and server-recommended
 * keywords until a search runs and then a paged result list. Each search posts the keyword, page
 * number, match mode and any sort or filter values to the server; the first good reply also builds
 * the filter panel. The sort view, filter view, control panel and dim mask are overlays that the
 * button listener, the text watcher, search() and the back key open and close. Sort and filter
 * choices are copied into string fields that search() reads on every request. Paging state (page,
 * hasMore) sits in fields shared by search() and the scroll listener.
 */
package com.obtania.salesmanage.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;
import com.google.gson.Gson;
import com.obtania.salesmanage.BaseActivity;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.base.BaseRecyclerAdapter;
import com.obtania.salesmanage.base.ViewHolder;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.model.CategorySearchResult;
import com.obtania.salesmanage.model.NewMapSearchBean;
import com.obtania.salesmanage.ui.view.ContactPlanDialog;
import com.obtania.salesmanage.ui.view.FilterView;
import com.obtania.salesmanage.ui.view.SortView;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.LogUtil;
import com.obtania.salesmanage.utils.MultipartEntity;
import com.obtania.salesmanage.utils.MultipartRequest;
import com.obtania.salesmanage.utils.SharePreferencesUtil;
import com.obtania.salesmanage.utils.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The filter section positions, the time-range parameters and the chosen sort and filter values
 * are all held in fields so that each new search or load-more request resends the same conditions.
 */
public class SearchActivityNew extends BaseActivity {

    /**
     * A single click handler for the toolbar, overlay and history buttons, dispatched on view id,
     * so every button registered in onCreate shares this one instance.
     */
    private class Listener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Opening the sort overlay closes the filter overlay and its control panel first,
                // so only one overlay is on screen over the mask.
                case R.id.sort :
                    sortView.setVisibility(View.VISIBLE);
                    filterView.setVisibility(View.GONE);
                    filter_control_panel.setVisibility(View.GONE);
                    hideDimMask(false);
                    break;
                case R.id.filter:
                    sortView.setVisibility(View.GONE);
                    // Filter options come from the server. On the first tap they are fetched
                    // instead, and getFilterData() clicks this button again once they load, which
                    // then takes the visible branch.
                    if (hasInitFilterData) {
                        filterView.setVisibility(View.VISIBLE);
                        filter_control_panel.setVisibility(View.VISIBLE);
                        hideDimMask(false);
                    } else {
                        getFilterData();
                    }
                    break;
                // A tap on the dimmed backdrop closes every overlay. Other code calls
                // performClick() on the mask to get this same close behaviour.
                case R.id.dim_mask:
                    sortView.setVisibility(View.GONE);
                    filterView.setVisibility(View.GONE);
                    filter_control_panel.setVisibility(View.GONE);
                    hideDimMask(true);
                    break;
                case R.id.back:
                    finish();
                    break;

                // Clearing history asks for confirmation first. The negative button only closes
                // the dialog.
                case R.id.clear_history:
                    new AlertDialog.Builder(SearchActivityNew.this)
                            .setTitle("提示")
                            .setMessage("确定要删除所有历史记录吗?")
                            .setPositiveButton(R.string.confirm, (dialog, which) -> {
                                clearHistory();
                            }).setNegativeButton(R.string.cancle, (dialog, which) -> {

                            }).create().show();

                    break;
                // Reset clears only the sort and filter widgets and the button highlights. The
                // stored condition fields and the shown results stay as they are until confirm or
                // a new sort choice runs another search.
                case R.id.reset:
                    sortView.reset();
                    filterView.reset();
                    sortBtn.setSelected(false);
                    filterBtn.setSelected(false);
                    break;
                // Confirm copies the filter widget state into the request fields and searches
                // again.
                case R.id.confirm:
                    confirmFilter();
                    break;
            }
        }
    }

    private View result_root;
    private View history_list_layout;
    private View sortBtn, filterBtn, dim_mask;
    private View filter_control_panel;
    private View history_tag;
    private View clearHistoryBtn;
    private View recommendTag;
    private View empty_view;
    private FlexboxLayout recommendList;
    private FlexboxLayout search_history_list;

    private SortView sortView;
    private FilterView filterView;
    /**
     * Becomes true once initFilterData() has built the filter sections, whether from the filter
     * request or from the first search reply.
     */
    private boolean hasInitFilterData = false;

    /**
     * Positions of each filter section in the list handed to FilterView, which initFilterData()
     * overwrites. The starting values match the full layout: city 0, level 1, source 2, three time
     * rows 3 to 5, status 6. A section the server omits leaves its index unchanged. With -1 the
     * lookup in getFilterData(list, index) returns null.
     */
    private int filter_index_city = 0;
    private int filter_index_level = -1;
    private int filter_index_source = 2;
    private int filter_index_status = 6;
    /**
     * One entry per time-range filter. Each holds its two request parameter names, its section
     * index and, after confirm, its two values and a valid flag.
     */
    private final List<NearByActivity.P> times = new ArrayList<>();

    private View result_panel;
    private TextView search_summary;

    private EditText quick_search;
    private RecyclerView recyclerView;
    private Adapter adapter;
    private boolean accurateMatch = false;
    /**
     * Last page that loaded successfully. A new search resets it to 1. A load-more asks for page +
     * 1 and advances it only when a full page comes back.
     */
    private int page = 1;
    private final int pageSize = 10;
    /**
     * Cleared once a reply holds fewer than pageSize rows. The scroll listener then stops asking
     * for more until a new, non-load-more search sets it again.
     */
    private boolean hasMore = true;
    /**
     * Keyword of the results now on screen. onBindData highlights it in each row, so it is updated
     * only after a reply has been applied.
     */
    private String currentResult_key = "";

    /**
     * Sort and filter values sent with each search. null or empty means the parameter is left out
     * of the request.
     */
    private String order_field;
    private String order_sort;
    private String custcityid;
    private String customer_level;
    private String data_source_holder;
    private String checkstatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_activity_search_new);

        SearchActivityNew.Listener listener = new SearchActivityNew.Listener();

        findViewById(R.id.back).setOnClickListener(listener);
        history_list_layout = findViewById(R.id.history_list_layout);
        result_root = findViewById(R.id.result_root);

        sortBtn = findViewById(R.id.sort);
        filterBtn = findViewById(R.id.filter);

        sortBtn.setOnClickListener(listener);
        filterBtn.setOnClickListener(listener);

        sortView = findViewById(R.id.sort_view);
        sortView.setBackgroundResource(R.drawable.drawable_bg_bottom_decoration);
        filterView = findViewById(R.id.filter_view);
        int dim10 = dp2pxBase(10);
        filterView.setPadding(dim10, dim10, dim10, dim10);

        filter_control_panel = findViewById(R.id.filter_control_panel);
        filter_control_panel.findViewById(R.id.reset).setOnClickListener(listener);
        filter_control_panel.findViewById(R.id.confirm).setOnClickListener(listener);

        dim_mask = findViewById(R.id.dim_mask);
        dim_mask.setOnClickListener(listener);

        initSortFilterView();

        result_panel = findViewById(R.id.result_panel);
        search_summary = findViewById(R.id.search_summary);

        empty_view = findViewById(R.id.empty_view);

        quick_search = findViewById(R.id.quick_search);

        quick_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit to the query sends the screen back to history and recommendations and
                // closes the overlays, so results never sit under a keyword they were not fetched
                // for. Setting text from a history chip fires this too, just before that chip
                // starts its search.
                hideResultRoot(true);
                sortView.setVisibility(View.GONE);//让筛选布局隐藏
                filterView.setVisibility(View.GONE);
                filter_control_panel.setVisibility(View.GONE);
                dim_mask.setVisibility(View.GONE);
            }
        });
        // Searching starts only from the keyboard's search action. Typing alone never sends a
        // request.
        quick_search.setOnEditorActionListener((v, actionId, event) -> {
            if (EditorInfo.IME_ACTION_SEARCH == actionId) {
                search(quick_search.getText().toString().trim(), false);
                return true;
            }
            return false;
        });

        recyclerView = result_root.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        adapter = new Adapter();
        adapter.setClickable(false);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                if (RecyclerView.SCROLL_STATE_IDLE == newState) {
                    // Load-more runs when scrolling stops with the last item, the footer row,
                    // visible and more pages expected. For example, with 10 rows plus a footer (11
                    // items), it fires when position 10 is the last one visible.
                    if (!hasMore) {
                        return;
                    }
                    RecyclerView.LayoutManager layout = recyclerView.getLayoutManager();
                    LinearLayoutManager linearLayout = (LinearLayoutManager) layout;
                    int total = linearLayout.getItemCount();
                    if (total <= 0) {
                        return;
                    }
                    int last = linearLayout.findLastVisibleItemPosition();
                    if (last != total - 1) {
                        return;
                    }
                    searchCurrent(true);
                }
            }
        });

        recommendTag = history_list_layout.findViewById(R.id.recommend_tag);
        recommendList = history_list_layout.findViewById(R.id.recommend_list);

        history_tag = history_list_layout.findViewById(R.id.history_tag);

        search_history_list = history_list_layout.findViewById(R.id.search_history_list);

        clearHistoryBtn = history_tag.findViewById(R.id.clear_history);

        clearHistoryBtn.setOnClickListener(listener);

        RadioGroup radioGroup = findViewById(R.id.search_mode_radio);
        // 设置 RadioGroup 的选中状态改变监听器
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            // Switching match mode re-runs the current query from page 1, sending matching_type 2
            // for the first radio option and 1 otherwise.
            accurateMatch = checkedId == R.id.radio_mode_1;
            searchCurrent();
        });

        // Recommendations are requested once per screen. History is read from preferences so the
        // history list shows right away.
        getRecommendData();

        updateSearchHistory();
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed so it does not outlive the activity. Pending requests are
        // cancelled by the same tags they were queued with, so their callbacks do not run on a
        // destroyed screen.
        if (contactPlanDialog != null) {
            contactPlanDialog.dismiss();
        }
        contactPlanDialog = null;
        HelperVolley.getInstance().getRequestQueue().cancelAll("getRecommendData");
        HelperVolley.getInstance().getRequestQueue().cancelAll("categorySearchRequest");
        HelperVolley.getInstance().getRequestQueue().cancelAll("getFilterData");
        super.onDestroy();
    }

    private void initSortFilterView() {
        // A sort choice stores its field and direction, highlights the sort button only while a
        // sort is active, closes the mask and searches again from page 1.
        sortView.setOnSortChangedListener(new SortView.OnSortChangedListener() {
            @Override
            public void onSortChanged(String order_field, String order_sort) {
                SearchActivityNew.this.order_field = order_field;
                SearchActivityNew.this.order_sort = order_sort;
                if (!sortView.hasSort()) {
                    sortBtn.setSelected(false);
                } else {
                    sortBtn.setSelected(true);
                }
                hideDimMask(true);
                searchCurrent();
            }

            // Reset only clears the stored sort. The next search, not this call, drops the order
            // parameters.
            @Override
            public void onReset() {
                SearchActivityNew.this.order_field = null;
                SearchActivityNew.this.order_sort = null;
            }
        });
    }

    /**
     * Filter options come from the same endpoint as the search, called with only the token. The
     * reply's result lists fill the filter panel.
     */
    private void getFilterData() {
        showLoadingDialog();
        String url = Constants.BASE_URL + "industrytocustomer";
        MultipartRequest multipartRequest = new MultipartRequest(url, response -> {
            cacelWaitingDialog();
            try {
                NewMapSearchBean data = new Gson().fromJson(response.toString(), NewMapSearchBean.class);
                if ("0".equals(data.result) && data.data != null) {
                    NewMapSearchBean.Result result = data.data;
                    // The data source list is not part of the Gson mapping, so it is parsed
                    // separately from the raw response before the panel is built.
                    result.dataSourceList = NewMapSearchBean.convertDataSource(response);
                    initFilterData(result);
                    hasInitFilterData = true;
                    // Re-clicking the filter button now opens the panel, because hasInitFilterData
                    // is already true.
                    filterBtn.performClick();
                } else {
                    showFilterDataError(data.message);
                }
            } catch (Exception e) {
                LogUtil.i(TAG, e.getMessage());
                // The toast is skipped only when the activity is both finishing and destroyed. The
                // error dialog below is shown in every case.
                if (isFinishing() && isDestroyed()) {
                } else {
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
                showFilterDataError(null);
            }
        }, error -> {
            cacelWaitingDialog();
            // As on the success path, the toast is skipped only when both checks hold, and the
            // retry dialog follows either way.
            if (isFinishing() && isDestroyed()) {
            } else {
                Toast.makeText(this, getResources().getString(R.string.net_tail), Toast.LENGTH_SHORT).show();
            }
            showFilterDataError(null);
        });
        MultipartEntity entity = multipartRequest.getMultiPartEntity();
        entity.addStringPart("token", SharePreferencesUtil.getInstance().getStringValue(Constants.USERTOKEN));
        multipartRequest.setTag("getFilterData");
        HelperVolley.getInstance().getRequestQueue().add(multipartRequest);
    }

    /**
     * Offers a retry that calls getFilterData() again. A null message falls back to a fixed text.
     */
    private void showFilterDataError(String message) {
        new AlertDialog.Builder(SearchActivityNew.this)
                .setTitle("提示")
                .setMessage(message == null ? "数据获取失败，请稍后重试" : message)
                .setPositiveButton("重试", (dialog, which) -> {
                    getFilterData();
                }).setNegativeButton("取消", (dialog, which) -> {

                }).create().show();
    }

    /**
     * Builds the filter sections in a fixed order and records each one's position in the index
     * fields. For example, with no level list the order becomes city 0, source 1, times 2 to 4,
     * status 5. The city section is always added, but hidden when the server sends no cities.
     */
    private void initFilterData(@Nullable NewMapSearchBean.Result result) {
        if (result == null) {
            return;
        }
        List<FilterView.FilterConditionData> dataList = new ArrayList<>();

        FilterView.FilterConditionData item1 = new FilterView.FilterConditionData(1);
        item1.title = "地区";
        item1.hint = "选择地区";
        item1.ext = result.city_list;
        item1.hide = result.city_list == null || result.city_list.size() <= 0;
        dataList.add(item1);
        filter_index_city = dataList.size() - 1;


        // Level options come from nine fixed fields. addLevelOption skips empty ones, so their
        // level numbers stay as the option values.
        if (result.level_list != null) {
            FilterView.FilterConditionData item2 = new FilterView.FilterConditionData(2);
            item2.title = "客户等级";
            item2.multiChoice = true;
            item2.column = 2;
            addLevelOption(item2, result.level_list._1, 1);
            addLevelOption(item2, result.level_list._2, 2);
            addLevelOption(item2, result.level_list._3, 3);
            addLevelOption(item2, result.level_list._4, 4);
            addLevelOption(item2, result.level_list._5, 5);
            addLevelOption(item2, result.level_list._6, 6);
            addLevelOption(item2, result.level_list._7, 7);
            addLevelOption(item2, result.level_list._8, 8);
            addLevelOption(item2, result.level_list._9, 9);
            dataList.add(item2);
            filter_index_level = dataList.size() - 1;
        }

        if (result.dataSourceList != null && result.dataSourceList.size() > 0) {
            FilterView.FilterConditionData item3 = new FilterView.FilterConditionData(1);
            item3.title = "数据来源";
            item3.hint = "请选择，可多选";
            item3.ext = result.dataSourceList;
            dataList.add(item3);
            filter_index_source = dataList.size() - 1;
        }

        // The time sections are rebuilt on each call, and times is cleared first so repeated
        // initialisation does not pile up duplicate parameters. Each section offers three preset
        // ranges with values 0, 1 and 2, plus two empty default beans.
        times.clear();
        times.add(new NearByActivity.P("更新时间", "uptime_start", "uptime_end"));
        times.add(new NearByActivity.P("参会时间", "talkstime_start", "talkstime_end"));
        times.add(new NearByActivity.P("添加时间", "addtime_start", "addtime_end"));
        for (int i = 0; i < times.size(); i++) {
            FilterView.FilterConditionData dataItem = new FilterView.FilterConditionData(3);
            dataItem.column = 3;
            dataItem.title = times.get(i).timeTitle;
            dataItem.defaultValue0 = new FilterView.FilterConditionBean("", "", false);
            dataItem.defaultValue1 = new FilterView.FilterConditionBean("", "", false);

            FilterView.FilterConditionBean bean1 = new FilterView.FilterConditionBean("近3天", "0", false);
            dataItem.data.add(bean1);
            FilterView.FilterConditionBean bean2 = new FilterView.FilterConditionBean("近7天", "1", false);
            dataItem.data.add(bean2);
            FilterView.FilterConditionBean bean3 = new FilterView.FilterConditionBean("近1月", "2", false);
            dataItem.data.add(bean3);

            dataList.add(dataItem);
            // The section index is kept on the parameter so confirmFilter() and hasFilterrrr() can
            // read the chosen range back.
            times.get(i).index = dataList.size() - 1;
        }

        if (result.checkstatus_list != null && result.checkstatus_list.size() > 0) {
            FilterView.FilterConditionData item2 = new FilterView.FilterConditionData(2);
            item2.title = "客户状态";
            item2.multiChoice = true;
            item2.column = 3;
            for (NewMapSearchBean.CheckStatusBean status : result.checkstatus_list) {
                FilterView.FilterConditionBean option = new FilterView.FilterConditionBean(status.name, status.key, false);
                item2.data.add(option);
            }
            dataList.add(item2);
            filter_index_status = dataList.size() - 1;
        }

        // The sections are handed to FilterView in one list. Positions recorded above stay valid
        // only while that list keeps this order.
        filterView.setFilterData(dataList);
        filterView.setEditMode(false);
        hasInitFilterData = true;
    }


    @Nullable
    private FilterView.FilterConditionData getFilterData(@Nullable List<FilterView.FilterConditionData> dataList, int index) {
        // Bounds-checked lookup. It returns null for the -1 index of a missing level section, for
        // an out-of-range index and for a null list, so callers can just skip that condition.
        if (dataList == null || index < 0 || index >= dataList.size()) {
            return null;
        }
        return dataList.get(index);
    }

    /**
     * Reads the filter widgets into the request fields and searches from page 1.
     */
    private void confirmFilter() {
        // Closes the overlays through the mask's click path before anything is read.
        dim_mask.performClick();
        // The filter button stays highlighted while any condition is active, as judged by
        // hasFilterrrr().
        filterBtn.setSelected(hasFilterrrr());
        List<FilterView.FilterConditionData> dataList = filterView.getFilterData();
        if (dataList == null) {
            return;
        }
        FilterView.FilterConditionData item1 = getFilterData(dataList, filter_index_city);
        if (item1 != null) {
            List<FilterView.FilterConditionBean> list = item1.data;
            if (list.size() > 0) {
                // City comes from the first selected entry, then the section's default, else
                // empty. It is only rewritten when the city section exists.
                custcityid = list.get(0).value;
            } else if (item1.defaultValue0 != null) {
                custcityid = item1.defaultValue0.value;
            } else {
                custcityid = "";
            }
        }
        // Each multi-choice field is cleared before it is rebuilt, so deselecting everything
        // removes that parameter. For example, levels 1 and 3 selected give "1,3", because the
        // trailing comma is cut.
        customer_level = "";
        FilterView.FilterConditionData item2 = getFilterData(dataList, filter_index_level);
        if (item2 != null) {
            for (FilterView.FilterConditionBean bean : item2.data) {
                if (bean.isSelected) {
                    customer_level = customer_level + bean.value + ",";
                }
            }
            if (customer_level.endsWith(",")) {
                customer_level = customer_level.substring(0, customer_level.length() - 1);
            }
        }

        data_source_holder = "";
        FilterView.FilterConditionData item3 = getFilterData(dataList, filter_index_source);
        // Data source choices live in the section's ext list as DataSourceBean items with a
        // checked flag. They are read only when the first element has that type, which also guards
        // the unchecked cast.
        if (item3 != null && item3.ext != null && item3.ext.size() > 0) {
            if (item3.ext.get(0) instanceof NewMapSearchBean.DataSourceBean) {
                for (NewMapSearchBean.DataSourceBean data : (List<NewMapSearchBean.DataSourceBean>) (List) item3.ext) {
                    if (data.checked) {
                        data_source_holder = data_source_holder + data.value + ",";
                    }
                }
                if (data_source_holder.endsWith(",")) {
                    data_source_holder = data_source_holder.substring(0, data_source_holder.length() - 1);
                }
            }
        }

        // Selected status keys joined by commas, as for the levels.
        checkstatus = "";
        FilterView.FilterConditionData item4 = getFilterData(dataList, filter_index_status);
        if (item4 != null) {
            for (FilterView.FilterConditionBean bean : item4.data) {
                if (bean.isSelected) {
                    checkstatus = checkstatus + bean.value + ",";
                }
            }
            if (checkstatus.endsWith(",")) {
                checkstatus = checkstatus.substring(0, checkstatus.length() - 1);
            }
        }

        // A time choice counts only when getTimeChoice() returns two values joined by a comma,
        // split into the start and end parameters. Anything else marks the parameter invalid so
        // search() leaves it out.
        for (NearByActivity.P param : times) {
            FilterView.FilterConditionData item = getFilterData(dataList, param.index);
            if (item == null) {
                continue;
            }
            String value = item.getTimeChoice();
            if (value != null && value.contains(",")) {
                String[] values = value.split(",");
                param.paramValue0 = values[0];
                param.paramValue1 = values[1];
                param.valid = true;
            } else {
                param.valid = false;
            }
        }
        searchCurrent();
    }

    /**
     * Mirrors the checks in confirmFilter() but returns true at the first active condition, for
     * the filter button's highlight.
     */
    private boolean hasFilterrrr() {
        List<FilterView.FilterConditionData> dataList = filterView.getFilterData();
        if (dataList == null) {
            return false;
        }
        FilterView.FilterConditionData item1 = getFilterData(dataList, filter_index_city);
        if (item1 != null) {
            List<FilterView.FilterConditionBean> list = item1.data;
            // A city counts as active when its first entry has a non-empty value.
            if (list.size() > 0) {
                String s = item1.data.get(0).value;
                if (s != null && s.length() > 0) {
                    return true;
                }
            } else if (item1.defaultValue0 != null) {
                return true;
            }
        }
        FilterView.FilterConditionData item2 = getFilterData(dataList, filter_index_level);
        if (item2 != null) {
            for (FilterView.FilterConditionBean bean : item2.data) {
                if (bean.isSelected) {
                    return true;
                }
            }
        }

        FilterView.FilterConditionData item3 = getFilterData(dataList, filter_index_source);
        if (item3 != null && item3.ext != null && item3.ext.size() > 0) {
            if (item3.ext.get(0) instanceof NewMapSearchBean.DataSourceBean) {
                for (NewMapSearchBean.DataSourceBean data : (List<NewMapSearchBean.DataSourceBean>) (List) item3.ext) {
                    if (data.checked) {
                        return true;
                    }
                }
            }
        }

        FilterView.FilterConditionData item4 = getFilterData(dataList, filter_index_status);
        if (item4 != null) {
            for (FilterView.FilterConditionBean bean : item4.data) {
                if (bean.isSelected) {
                    return true;
                }
            }
        }

        for (NearByActivity.P param : times) {
            FilterView.FilterConditionData item = getFilterData(dataList, param.index);
            if (item == null) {
                continue;
            }
            String value = item.getTimeChoice();
            if (value != null && value.contains(",")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds one level option only when its label is non-empty, using the level number k as the
     * value. For example, an empty level 2 label yields options with values "1" and "3".
     */
    private void addLevelOption(FilterView.FilterConditionData parent, String text, int k) {
        if (text != null && text.length() > 0) {
            FilterView.FilterConditionBean filterConditionBean
                    = new FilterView.FilterConditionBean(text, k + "", false);
            parent.data.add(filterConditionBean);
        }
    }

    /**
     * true shows history and recommendations and hides the result list and its summary panel.
     * false does the reverse. The empty view is always hidden here, and search() decides
     * afterwards whether to show it.
     */
    private void hideResultRoot(boolean hide) {
        history_list_layout.setVisibility(hide ? View.VISIBLE : View.GONE);
        result_root.setVisibility(hide ? View.GONE : View.VISIBLE);

        result_panel.setVisibility(hide ? View.GONE : View.VISIBLE);
        empty_view.setVisibility(View.GONE);
    }

    /**
     * Loads recommended keywords once and adds a chip for each to the recommendation list. The
     * label and list become visible only when at least one keyword arrives.
     */
    private void getRecommendData() {
        showLoadingDialog("");
        String url = Constants.BASE_URL + "industryrecommend";
        // This request carries the token in the URL, while the search and filter requests send it
        // as a multipart field.
        url = url + "&token=" + SharePreferencesUtil.getInstance().getStringValue(Constants.USERTOKEN);
        MyJsonObjectRequest jsonObjectRequest = new MyJsonObjectRequest(url, object -> {
            cacelWaitingDialog();
            try {
                String result = object.optString("result", "");
                if ("0".equals(result)) {
                    List<HistoryBean> list = convertRecommendList(object.optJSONArray("data"));
                    for (int i = 0; i < list.size(); i++) {
                        HistoryBean historyBean = list.get(i);
                        View v = createHistoryView(this, historyBean);
                        recommendList.addView(v);
                    }
                    if (list.size() > 0) {
                        recommendTag.setVisibility(View.VISIBLE);
                        recommendList.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("CategorySearch", "---Get recommend data error 0--- " + e.getMessage());
            }
        }, error -> {
            cacelWaitingDialog();
            Log.e("CategorySearch", "---Get recommend data error 1--- " + error.getMessage());
        });
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setTag("getRecommendData");
        HelperVolley.getInstance().getRequestQueue().add(jsonObjectRequest);
    }

    /**
     * Builds one single-line keyword chip with a fixed 28dp height and 10dp right and bottom
     * margins, for use in a FlexboxLayout. History and recommendation lists both use it.
     */
    private View createHistoryView(@NonNull Context context, @NonNull HistoryBean historyBean) {
        TextView view = new TextView(context);
        view.setMaxLines(1);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setTextSize(12);
        view.setTextColor(0xff666666);

        view.setText(historyBean.key);

        view.setBackgroundResource(R.drawable.drawable_bg_for_ecer_app_search_history_item);
        view.setGravity(Gravity.CENTER_VERTICAL);
        int dim10 = dp2pxBase(10);
        view.setPadding(dim10, dim10 / 2, dim10, dim10 / 2);

        // Tapping a chip puts its keyword in the box, which returns the screen to history through
        // the text watcher, moves the cursor to the end and starts a new search.
        view.setOnClickListener(v -> {
            quick_search.setText(historyBean.key);
            optInputCursor();
            search(historyBean.key, false);
        });

        FlexboxLayout.LayoutParams layoutParams = new FlexboxLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp2pxBase(28));
        layoutParams.rightMargin = dp2pxBase(10);
        layoutParams.bottomMargin = dp2pxBase(10);
        view.setLayoutParams(layoutParams);

        return view;
    }

    private void searchCurrent() {
        searchCurrent(false);
    }

    /**
     * Re-runs the query currently in the box. Sort, filter and match-mode changes use the
     * no-argument form and restart at page 1. The scroll listener passes true to append the next
     * page.
     */
    private void searchCurrent(boolean loadMore) {
        String key = quick_search.getText().toString().trim();
        search(key, loadMore);
    }

    /**
     * Closes the overlays, then either returns to history for an empty key or sends the search
     * request. Every search, load-more included, saves the keyword first so it moves to the front
     * of history.
     */
    private void search(String key, boolean loadMore) {
        sortView.setVisibility(View.GONE);//让筛选布局隐藏
        filterView.setVisibility(View.GONE);
        filter_control_panel.setVisibility(View.GONE);
        dim_mask.setVisibility(View.GONE);
        if (key == null || key.length() <= 0) {
            hideResultRoot(true);
            return;
        }
        // Only a new search clears the end-of-data flag. A load-more keeps it.
        if (!loadMore) {
            hasMore = true;
        }
        saveSearchKeyword(key);
        updateSearchHistory();
        showLoadingDialog();
        String url = Constants.BASE_URL + "industrytocustomer";
        // Callbacks return early once the activity is finishing or destroyed, before any view or
        // dialog is touched.
        MultipartRequest multipartRequest = new MultipartRequest(url, response -> {
            if (isDestroyed()) {
                return;
            }
            if (isFinishing()) {
                return;
            }
            cacelWaitingDialog();
            hideResultRoot(false);
            try {
                NewMapSearchBean data = new Gson().fromJson(response.toString(), NewMapSearchBean.class);
                if ("0".equals(data.result) && data.data != null) {
                    // If the filter panel has not been built yet, the first good search reply
                    // supplies its options, saving the separate filter request.
                    if (!hasInitFilterData) {
                        NewMapSearchBean.Result filterData = data.data;
                        filterData.dataSourceList = NewMapSearchBean.convertDataSource(response);
                        initFilterData(filterData);
                        hasInitFilterData = true;
                    }
                    List<CategorySearchResult> list = CategorySearchResult.convert(response);
                    CategorySearchResult bottom = new CategorySearchResult();
                    // The row count before the footer is added decides paging. For example, 10
                    // rows (pageSize) add a load-more footer (type 2) and, on load-more, advance
                    // page. 7 rows add an end footer (type 1), clear hasMore and show a toast.
                    if (list.size() >= pageSize) {
                        bottom.viewType = 2;
                        if (loadMore) {
                            page++;
                        }
                    } else {
                        bottom.viewType = 1;
                        hasMore = false;
                        showToast("没有更多数据了");
                    }
                    list.add(bottom);
                    if (loadMore) {
                        // For a load-more, the old footer, always the last item, is removed before
                        // the new rows and their own footer are appended, so the list keeps
                        // exactly one footer.
                        adapter.getData().remove(adapter.getItemCount() - 1);
                        adapter.addData(list);
                    } else {
                        adapter.setData(list);
                    }
                    currentResult_key = key;
                    adapter.notifyDataSetChanged();

                    // The count leaves out the footer and covers the rows loaded so far. For
                    // example, two full pages plus 3 rows give 24 items and show 23. A count of 0
                    // shows the empty view.
                    int total = adapter.getItemCount() - 1;

                    search_summary.setText("找到" + total + "个客户");
                    empty_view.setVisibility(total > 0 ? View.GONE : View.VISIBLE);

                    if (!loadMore && total > 0) {
                        recyclerView.scrollToPosition(0);
                    }
                } else {
                    showRetry(data.message);
                }
            } catch (Exception e) {
                showRetry(null);
            }
        }, error -> {
            if (isDestroyed()) {
                return;
            }
            if (isFinishing()) {
                return;
            }
            cacelWaitingDialog();
            showRetry(null);
        });

        MultipartEntity entity = multipartRequest.getMultiPartEntity();
        entity.addStringPart("token", SharePreferencesUtil.getInstance().getStringValue(Constants.USERTOKEN));
        // A new search requests page 1. A load-more requests page + 1 but leaves page unchanged
        // until that reply confirms a full page.
        int targetP;
        if (loadMore) {
            targetP = page + 1;
        } else {
            page = 1;
            targetP = page;
        }
        entity.addStringPart("page", targetP + "");
        // Accurate matching sends 2, otherwise 1.
        entity.addStringPart("matching_type", (accurateMatch ? 2 : 1) + "");
        entity.addStringPart("industry", key);
        // The sort direction is only sent together with a non-empty sort field.
        if (order_field != null && order_field.length() > 0) {
            entity.addStringPart("order_field", order_field);
            entity.addStringPart("order_sort", order_sort);
        }
        if (custcityid != null && custcityid.length() > 0) {
            entity.addStringPart("custcityid", custcityid);
        }
        if (customer_level != null && customer_level.length() > 0) {
            entity.addStringPart("customer_level", customer_level);
        }
        if (data_source_holder != null && data_source_holder.length() > 0) {
            entity.addStringPart("data_source", data_source_holder);
        }
        if (checkstatus != null && checkstatus.length() > 0) {
            entity.addStringPart("checkstatus", checkstatus);
        }

        // Each time range adds its start and end parameters only when confirmFilter() marked it
        // valid.
        for (NearByActivity.P param : times) {
            if (param.valid) {
                entity.addStringPart(param.paramName0, param.paramValue0);
                entity.addStringPart(param.paramName1, param.paramValue1);
            }
        }

        multipartRequest.setTag("categorySearchRequest");
        multipartRequest.setShouldCache(false);
        HelperVolley.getInstance().getRequestQueue().add(multipartRequest);
    }

    /**
     * Shows a retry dialog unless the activity is going away. It can be closed with back but not
     * by touching outside. A null message falls back to a fixed text.
     */
    private void showRetry(@Nullable String message) {
        if (isDestroyed()) {
            return;
        }
        if (isFinishing()) {
            return;
        }
        android.app.AlertDialog retryDialog = new android.app.AlertDialog.Builder(SearchActivityNew.this)
                .setTitle("提示")
                .setMessage(message == null ? "数据加载失败，请重试" : message)
                .setPositiveButton("重试", (dialog, which) -> {
                    // Retry restarts the current query from page 1, including after a failed
                    // load-more.
                    searchCurrent();
                }).setNegativeButton("取消", (dialog, which) -> {

                }).create();
        retryDialog.setCanceledOnTouchOutside(false);
        retryDialog.setCancelable(true);
        retryDialog.show();
    }

    private ContactPlanDialog contactPlanDialog;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Result 8002 for request 8001 passes the returned name and id extras to the filter
        // spinner, or two nulls when no data came back.
        if (requestCode == 8001) {
            if (8002 == resultCode) {
                if (data != null) {
                    String nameId = data.getStringExtra("name");
                    String cityId = data.getStringExtra("id");
                    filterView.updateSpinnerView(nameId, cityId);
                } else {
                    filterView.updateSpinnerView(null, null);
                }
            }
        } else if (requestCode == 9909) {
            if (Activity.RESULT_OK == resultCode) {
                if (data != null) {
                    Serializable list = data.getSerializableExtra("selectedList");
                    if (list instanceof List) {
                        filterView.updateSpinnerView((List) list);
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Fades the mask in or out over 200 ms. Any running fade is cancelled first so a pending end
     * action from an earlier fade-out cannot hide the mask after it has been shown again. The mask
     * becomes GONE only when a fade-out finishes.
     */
    private void hideDimMask(boolean hide) {
        dim_mask.animate().cancel();
        if (hide) {
            dim_mask.animate().alpha(0).setDuration(200).withEndAction(() -> dim_mask.setVisibility(View.GONE)).start();
        } else {
            dim_mask.setVisibility(View.VISIBLE);
            dim_mask.animate().alpha(1).setDuration(200).start();
        }
    }

    /**
     * Shows the search results. View type 0 is a customer row, 1 is the end-of-list footer and 2
     * is the load-more footer, as search() sets them.
     */
    private class Adapter extends BaseRecyclerAdapter<CategorySearchResult, List<CategorySearchResult>> {

        /**
         * Returns a new, empty ArrayList each time it is called.
         */
        @Override
        protected List<CategorySearchResult> getList() {
            return new ArrayList<>();
        }

        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ViewHolder viewHolder = super.onCreateViewHolder(parent, viewType);
            // Only customer rows get the add-plan handler. It is attached once when the holder is
            // created, and the row is looked up by adapter position at click time, so a recycled
            // holder acts on the row it currently shows.
            if (viewType == 0) {
                viewHolder.getView(R.id.add_plan).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (contactPlanDialog != null) {
                            contactPlanDialog.dismiss();
                        }
                        SearchActivityNew activity = SearchActivityNew.this;
                        if (activity == null) {
                            return;
                        }
                        if (activity.isDestroyed()) {
                            return;
                        }
                        if (activity.isFinishing()) {
                            return;
                        }
                        CategorySearchResult data = getDataAt(viewHolder.getAdapterPosition());
                        // Any earlier plan dialog has been dismissed above, and this field is
                        // replaced so onDestroy() can dismiss the newest one.
                        contactPlanDialog = new ContactPlanDialog(activity);
                        contactPlanDialog.setRequestCallback(new ContactPlanDialog.RequestCallback() {
                            @Override
                            public void toast(String msg) {
                                showToast(msg);
                            }

                            @Override
                            public void onStart() {
                                showLoadingDialog("");
                            }

                            @Override
                            public void onFinally() {
                                cacelWaitingDialog();
                            }

                            @Override
                            public Activity getActivity() {
                                return activity;
                            }

                            @Override
                            public void onGetError(String type, String message) {

                            }

                            @Override
                            public void onSaveError(String message) {

                            }
                        });
                        // The dialog fetches the contact plan for the clicked customer's cid.
                        // Loading and toasts go through the activity via the callback above.
                        contactPlanDialog.getPlanContact(data.cid);
                    }
                });
            }
            return viewHolder;
        }

        @Override
        protected void onBindData(ViewHolder holder, int position, CategorySearchResult data) {
            // Footer rows have no bound data. Only customer rows fill in their fields.
            if (data.viewType == 0) {
                holder.setText(R.id.company_name, data.companyName);
                holder.setText(R.id.similar_count, data.similarCount);
                holder.getView(R.id.add_plan).setEnabled(data.canAdd);
                TextView main_product = holder.getTextView(R.id.main_product);
                // Highlights currentResult_key inside the main product text in blue, so rows show
                // the keyword of the results on screen, not text typed since.
                CharSequence text = StringUtil.decorationColor(data.mainProduct, currentResult_key, 0xff4090DA, true, true);
                main_product.setText(text);
            }
        }

        @Override
        protected int getViewType(int position, CategorySearchResult data) {
            return data.viewType;
        }

        @Override
        protected void onItemClick(int position, CategorySearchResult data, ViewHolder viewHolder) {
            if (data.viewType == 0) {
                Intent intent = new Intent(SearchActivityNew.this, Intentioner_dedialsActivity.class);
                intent.putExtra("cid", data.cid);
                startActivity(intent);
            }
        }

        /**
         * Type 1 uses the bottom-decoration footer, type 2 the load-more footer, and any other
         * type the customer row layout.
         */
        @Override
        protected int getLayoutId(int viewType) {
            if (1 == viewType) {
                return R.layout.layout_list_item_bottom_decoration;
            } else if (2 == viewType) {
                return R.layout.layout_list_item_near_by_search_load_more_white_corner;
            }
            return R.layout.layout_list_item_category_search;
        }
    }


    /**
     * Names for the footer view types that search() and getLayoutId() write as literals 1 and 2.
     */
    private static final int VIEW_TYPE_BOTTOM = 1;
    private static final int VIEW_TYPE_LOAD_MORE = 2;


    /**
     * Preferences key holding the search history as Gson JSON of SearchHistories.
     */
    private static final String SEARCH_HISTORY_SAVE_KEY = "searchCategoryHistoryKey";


    /**
     * One keyword entry, used both for saved history and for recommendations. Its timestamp is
     * recorded when saved, while the display order comes from list position.
     */
    private class HistoryBean implements Serializable {
        public String key;
        public long timestamp;

        /**
         * Two entries match when their keys are equal. A null key never matches, even another null
         * key.
         */
        public boolean isSame(HistoryBean another) {
            if (another == null) {
                return false;
            }
            if (key == null) {
                return false;
            }
            return key.equals(another.key);
        }
    }

    /**
     * Wrapper object so the history list can be stored and read as a single Gson JSON object.
     */
    private static class SearchHistories {
        public List<HistoryBean> list;
    }

    /**
     * Moves key to the front of the saved history, removing any earlier copy and keeping at most
     * 10 entries. Empty keys are ignored. Parse or save errors are caught and only logged, leaving
     * the stored history unchanged.
     */
    private void saveSearchKeyword(String key) {
        if (key == null || key.length() <= 0) {
            return;
        }
        try {
            String json = SharePreferencesUtil.getInstance().getStringValue(SEARCH_HISTORY_SAVE_KEY);
            SearchHistories histories = new Gson().fromJson(json, SearchHistories.class);
            if (histories == null) {
                histories = new SearchHistories();
            }
            if (histories.list == null) {
                histories.list = new ArrayList<>();
            }
            HistoryBean value = new HistoryBean();
            value.timestamp = System.currentTimeMillis();
            value.key = key;
            if (histories.list.size() <= 0) {
                histories.list.add(value);
            } else {
                // Every older entry with the same key is removed before the insert, so a repeated
                // search moves the keyword to the front instead of duplicating it.
                Iterator<HistoryBean> iterator = histories.list.iterator();
                while (iterator.hasNext()) {
                    HistoryBean now = iterator.next();
                    if (value.isSame(now)) {
                        iterator.remove();
                    }
                }
                histories.list.add(0, value);
                // The list held at most 10 before the insert, so removing index 10 drops the
                // single oldest entry. For example, 10 entries plus a new key make 11, and the
                // 11th goes.
                if (histories.list.size() > 10) {
                    histories.list.remove(10);
                }
            }
            String newVal = new Gson().toJson(histories);
            SharePreferencesUtil.getInstance().savaKeyValue(SEARCH_HISTORY_SAVE_KEY, newVal);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the history chips from preferences, newest first. Old chips are removed before any
     * check so nothing stale remains, and the label and list are hidden when no entries parse.
     */
    private void updateSearchHistory() {
        try {
            String json = SharePreferencesUtil.getInstance().getStringValue(SEARCH_HISTORY_SAVE_KEY);
            SearchHistories histories = null;
            histories = new Gson().fromJson(json, SearchHistories.class);
            search_history_list.removeAllViews();
            if (histories == null || histories.list == null || histories.list.size() <= 0) {
                history_tag.setVisibility(View.GONE);
                search_history_list.setVisibility(View.GONE);
                return;
            }
            history_tag.setVisibility(View.VISIBLE);
            search_history_list.setVisibility(View.VISIBLE);
            List<HistoryBean> histories_list = histories.list;
            for (int i = 0; i < histories_list.size(); i++) {
                HistoryBean historyBean = histories_list.get(i);
                View view = createHistoryView(this, historyBean);
                search_history_list.addView(view);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites the stored history JSON, then rebuilds the view so the history section hides.
     */
    private void clearHistory() {
        SharePreferencesUtil.getInstance().savaKeyValue(SEARCH_HISTORY_SAVE_KEY, "");
        updateSearchHistory();
    }

    /**
     * Moves the cursor to the end of the box after the text has been set programmatically. Any
     * exception from setSelection is only logged.
     */
    private void optInputCursor() {
        Editable editable = quick_search.getText();
        if (editable == null || editable.length() <= 0) {
            return;
        }
        try {
            quick_search.setSelection(editable.length());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the recommendation array into entries, reading each item's keyword field and skipping
     * empty ones. A null array gives an empty list.
     */
    private List<HistoryBean> convertRecommendList(JSONArray array) {
        List<HistoryBean> list = new ArrayList<>();
        if (array == null) {
            return list;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            HistoryBean bean = new HistoryBean();
            bean.key = object.optString("keyword", "");
            if (bean.key != null && bean.key.length() > 0) {
                list.add(bean);
            }
        }
        return list;
    }

    /**
     * While the sort or filter overlay is open, back closes it through the mask instead of leaving
     * the screen.
     */
    @Override
    public void onBackPressed() {
        if (sortView.getVisibility() == View.VISIBLE || filterView.getVisibility() == View.VISIBLE) {
            dim_mask.performClick();
            return;
        }
        super.onBackPressed();
    }
}
