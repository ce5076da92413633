/*
 * Lists deal customers found by contact or by phone, depending on the intent's type, and pages
 * through them. onCreate loads page 1 at once with an empty keyword. search() replaces the keyword
 * and reloads page 1, and pulling from the list's end loads nowpage + 1. Each page-1 reply builds
 * a new adapter around the returned list. Later pages append to that adapter's list, which the row
 * click also reads.
 */
package com.obtania.salesmanage.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.salesmanage.BaseActivity;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.adapter.SingleSearchcustomets_adapter;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.model.SearchChengdanmodle;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.SharePreferencesUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * The deal customers (checkstatus 4,5,6) searched by field "type" (1|2, sent as searchkey, as
 * SearchClients_Activity sends 0): opens with every match of that type, a keyword narrows it.
 */
public class SearchclientsBytypeActivity extends BaseActivity {
    private int type, nowpage = 1;
    private String key = "";
    private EditText edit;
    private PullToRefreshListView pulllist;
    private SingleSearchcustomets_adapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_keyword);
        // Any type other than 1 gets the phone-search title, but the raw value is still sent as
        // searchkey.
        type = getIntent().getIntExtra("type", 1);
        setTitle(type == 1 ? "按联系人搜索成单客户" : "按电话搜索成单客户");
        findViewById(R.id.back).setOnClickListener(v -> finish());
        edit = findViewById(R.id.edit);
        edit.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search();
            }
            return false;
        });
        findViewById(R.id.sou).setOnClickListener(v -> search());
        pulllist = findViewById(R.id.pulllist);
        pulllist.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        pulllist.setOnRefreshListener(refreshView -> load(nowpage + 1));
        // Positions count the list's header row ahead of the data, hence position - 1.
        pulllist.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(this, Intentioner_dedialsActivity.class);
            intent.putExtra("ishighintion", true);
            intent.putExtra("cid", adapter.getList().get(position - 1).getCid());
            startActivity(intent);
        });
        load(1);
    }

    private void search() {
        hideImm(edit);
        // Later pages reuse this keyword until the next search.
        key = edit.getText().toString().trim();
        load(1);
    }

    private void load(int page) {
        String search = key;
        try {
            search = URLEncoder.encode(key, "utf-8");
        } catch (Exception e) {
            // keep the raw value if encoding fails
        }
        // For example, type 2, keyword "abc" and page 3 give SEARCH_URL +
        // "&checkstatus=4,5,6&token=...&searchval=abc&searchkey=2&page=3".
        String url = Constants.SEARCH_URL + "&checkstatus=4,5,6&token=" + SharePreferencesUtil.getInstance().getStringValue(Constants.USERTOKEN)
                + "&searchval=" + search + "&searchkey=" + type + "&page=" + page;
        MyJsonObjectRequest request = new MyJsonObjectRequest(url, null, response -> {
            if (pulllist.isRefreshing()) {
                pulllist.onRefreshComplete();
            }
            SearchChengdanmodle model = new Gson().fromJson(response.toString(), SearchChengdanmodle.class);
            // A non-zero result shows the server message and keeps the current adapter and
            // nowpage.
            if (model.getResult() != 0) {
                showToast(model.getMessage());
                return;
            }
            List<SearchChengdanmodle.DataBean.CustomersListBean> list = model.getData() == null ? null : model.getData().getCustomers_list();
            if (page == 1) {
                // A page-1 reply always swaps in a fresh adapter, even an empty one, so a search
                // with no matches clears the previous rows.
                nowpage = 1;
                adapter = new SingleSearchcustomets_adapter(this, list == null ? new ArrayList<>() : list, this);
                pulllist.setAdapter(adapter);
                if (list == null || list.isEmpty()) {
                    showToast("未查找到成单客户");
                }
            } else if (list == null || list.isEmpty()) {
                showToast("没有更多数据了");
            } else {
                adapter.getList().addAll(list);
                adapter.notifyDataSetChanged();
                nowpage = page;
            }
        }, error -> {
            // The refresh state is cleared on errors too, so the pull indicator does not keep
            // spinning.
            if (pulllist.isRefreshing()) {
                pulllist.onRefreshComplete();
            }
            showToast(R.string.netbroken);
        });
        request.setShouldCache(false);
        HelperVolley.getInstance().getRequestQueue().add(request);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The adapter's row actions answer 1003 when the list changed.
        if (requestCode == 1003 && resultCode == 1003) {
            // Reloading page 1 keeps the current keyword and resets nowpage through the page-1
            // branch.
            load(1);
        }
    }
}
