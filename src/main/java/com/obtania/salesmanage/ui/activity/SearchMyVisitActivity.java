/*
 * Searches one of three follow-up lists by keyword and pages through the results. The intent's
 * flag picks the title, the row adapter, the URL, the HTTP method and the reply model. Nothing
 * loads until the user searches. search() fixes the keyword and loads page 1, and pulling from the
 * list's end loads nowpage + 1 with the same keyword. Every page feeds one shared data list that
 * the adapter reads, so page 1 replaces its contents and later pages append to it.
 */
package com.obtania.salesmanage.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;

import com.android.volley.Request;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.salesmanage.BaseActivity;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.adapter.MyVisitAdapter;
import com.obtania.salesmanage.adapter.MyVisitApplyAdapter;
import com.obtania.salesmanage.adapter.MyVisitClockListAdapter;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.model.MyVisitClockListModel;
import com.obtania.salesmanage.model.VisitApplyListResultModel;
import com.obtania.salesmanage.model.VisitCustomerModel;
import com.obtania.salesmanage.model.VisitListResultModel;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.JsonParser;
import com.obtania.salesmanage.utils.SharePreferencesUtil;
import com.obtania.salesmanage.utils.enums.VisitEnum;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Keyword search in the follow-up list of extra "flag" (VisitEnum): visits (VISIT_URL, POST),
 * visit plans (VISIT_APPLY_URL) or clock-ins (DAKA_LIST), shown with that list's adapter.
 */
public class SearchMyVisitActivity extends BaseActivity {
    private static final int VISIT = VisitEnum.VISIT.getVisitValue();
    private static final int APPLY = VisitEnum.VISIT_APPLY.getVisitValue();
    private static final int CLOCK = VisitEnum.CLOCK.getVisitValue();
    /**
     * nowpage is the last page that returned rows, and any page-1 reply resets it to 1. key is the
     * keyword that later pages reuse.
     */
    private int flag, nowpage = 1;
    private String key = "";
    /**
     * Holds visit, plan or clock-in models depending on flag. The adapter is built on this same
     * instance, so it is changed in place and never reassigned.
     */
    private final List data = new ArrayList();
    private BaseAdapter adapter;
    private EditText edit;
    private PullToRefreshListView pulllist;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_keyword);
        flag = getIntent().getIntExtra("flag", VISIT);
        setTitle(flag == CLOCK ? "搜索打卡记录" : flag == APPLY ? "搜索拜访计划" : "搜索拜访记录");
        findViewById(R.id.back).setOnClickListener(v -> finish());
        edit = findViewById(R.id.edit);
        edit.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search();
            }
            return false;
        });
        findViewById(R.id.sou).setOnClickListener(v -> search());
        adapter = flag == CLOCK ? new MyVisitClockListAdapter(this, data, getWindowManager().getDefaultDisplay().getWidth())
                : flag == APPLY ? new MyVisitApplyAdapter(this, data) : new MyVisitAdapter(this, data);
        pulllist = findViewById(R.id.pulllist);
        pulllist.setAdapter(adapter);
        pulllist.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        pulllist.setOnRefreshListener(refreshView -> load(nowpage + 1));
        if (flag == VISIT) {
            // Only visit rows open a detail screen. The list's positions count one header row
            // ahead of the data, so position 1 is data index 0.
            pulllist.setOnItemClickListener((parent, view, position, id) -> {
                VisitCustomerModel visit = (VisitCustomerModel) data.get(position - 1);
                Intent intent = new Intent(this, MyVisitDetailActivity.class);
                intent.putExtra("cid", visit.getCid());
                intent.putExtra("vid", visit.getId());
                startActivity(intent);
            });
        }
    }

    private void search() {
        hideImm(edit);
        // The keyword is captured here, so text typed later without searching again does not
        // change the pages that pulling up loads.
        key = edit.getText().toString().trim();
        load(1);
    }

    private void load(int page) {
        String search = key;
        try {
            // The keyword is URL-encoded before it goes into the query string, so spaces and
            // Chinese text reach the server intact.
            search = URLEncoder.encode(key, "utf-8");
        } catch (Exception e) {
            // keep the raw value if encoding fails
        }
        // Clock-in searches send only page, keyword and token. For example, flag VISIT and page 2
        // give VISIT_URL + "&page=2&page_size=10&visit_status=-1&keyword=...&token=...".
        String url = (flag == CLOCK ? Constants.DAKA_LIST : flag == APPLY ? Constants.VISIT_APPLY_URL : Constants.VISIT_URL)
                + "&page=" + page + (flag == CLOCK ? "" : "&page_size=10&visit_status=-1") + "&keyword=" + search
                + "&token=" + SharePreferencesUtil.getInstance().getStringValue(Constants.USERTOKEN);
        showLoadingDialog();
        // The visit list is requested with POST and the other two with GET. In both cases every
        // parameter travels in the URL.
        MyJsonObjectRequest request = new MyJsonObjectRequest(flag == VISIT ? Request.Method.POST : Request.Method.GET, url, response -> {
            cacelWaitingDialog();
            if (pulllist.isRefreshing()) {
                pulllist.onRefreshComplete();
            }
            // A missing result field reads as -1. Any non-zero result shows the server message and
            // leaves the rows and nowpage untouched.
            if (response.optInt("result", -1) != 0) {
                showToast(response.optString("message"));
                return;
            }
            String json = response.toString();
            List rows;
            if (flag == CLOCK) {
                MyVisitClockListModel m = JsonParser.getInstance().convertJsonToObj(json, MyVisitClockListModel.class);
                rows = m.getData() == null ? null : m.getData().getList();
            } else if (flag == APPLY) {
                VisitApplyListResultModel m = JsonParser.getInstance().convertJsonToObj(json, VisitApplyListResultModel.class);
                rows = m.getData() == null ? null : m.getData().getList();
            } else {
                VisitListResultModel m = JsonParser.getInstance().convertJsonToObj(json, VisitListResultModel.class);
                rows = m.getData() == null ? null : m.getData().getList();
            }
            // Clearing only after a successful page-1 reply keeps the old results on screen if a
            // new search fails.
            if (page == 1) {
                data.clear();
                nowpage = 1;
            }
            if (rows == null || rows.isEmpty()) {
                showToast(page == 1 ? "未查找到相关记录" : "已无更多数据");
            } else {
                data.addAll(rows);
                // An empty later page leaves nowpage as it was. With nowpage 2, an empty page 3
                // means the next pull asks for page 3 again.
                nowpage = page;
            }
            adapter.notifyDataSetChanged();
        }, error -> {
            cacelWaitingDialog();
            if (pulllist.isRefreshing()) {
                pulllist.onRefreshComplete();
            }
            showToast(R.string.netbroken);
        });
        request.setShouldCache(false);
        HelperVolley.getInstance().getRequestQueue().add(request);
    }
}
