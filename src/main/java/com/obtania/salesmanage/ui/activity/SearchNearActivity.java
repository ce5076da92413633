package com.obtania.salesmanage.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.salesmanage.BaseActivity;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.TComponyHistory;
import com.obtania.salesmanage.adapter.HistoryCustomerAdapter;
import com.obtania.salesmanage.adapter.SearchCustomerAdapter;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.model.Customers;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.HistoryDBHelper;
import com.obtania.salesmanage.utils.JsonParser;
import com.obtania.salesmanage.utils.LogUtil;
import com.obtania.salesmanage.utils.SharePreferencesUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchNearActivity extends BaseActivity {
    /**
     * Result code passed to setResult when a picked customer with a nonzero GPS id is handed back
     * to the calling screen.
     */
    public static final int SEARCH_RESULT_CODE = 101;
    private EditText acTextView;
    private PullToRefreshListView lv;
    private LinearLayout historyListLayout;
    private Button searchBt;
    private ImageView back;
    /**
     * Holds the URL-encoded search term from the last query, so queryNextPage can request further
     * pages of the same search.
     */
    private String searchContent;
    private LinearLayout listLaout;
    private HistoryCustomerAdapter historyCustomerAdapter;
    private RequestQueue requestQueue;
    private SearchCustomerAdapter searchCustomerAdapter;
    private final static String JSONOBJECT_REQUEST_SEARCH = "SEARCH";
    private final static String JSONOBJECT_REQUEST_SEARCH_TWICE = "SEARCH_TWICE";
    private JsonObjectRequest searchRequest;
    private JsonObjectRequest searchRequestTwice;
    /**
     * One-based page number of the search results shown so far; query resets it to 1 and
     * queryNextPage moves it forward.
     */
    private int page = 1;
    private ListView historyList;
    SharePreferencesUtil sp;
    private RelativeLayout clearHistoryIm;
    HistoryDBHelper dbHelper;
    /**
     * Final because searchCustomerAdapter keeps this same list, so each update mutates it in place
     * and then notifies the adapter.
     */
    private final List<Customers> searchCustomerList = new ArrayList<>();
    private List<TComponyHistory> componyHistoryList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_activity);
        findViews();
        initViews();
    }

    private void findViews() {
        acTextView = findViewById(R.id.searchkey);
        lv = findViewById(R.id.my_list);
        searchBt = findViewById(R.id.search);
        back = findViewById(R.id.fahui);
        listLaout = findViewById(R.id.my_list_layout);
        historyListLayout = findViewById(R.id.history_list_layout);
        historyList = findViewById(R.id.history_list);
        clearHistoryIm = findViewById(R.id.clear_history);
    }

    private void initViews() {
        sp = SharePreferencesUtil.getInstance();
        dbHelper = HistoryDBHelper.getInstance();
        requestQueue = HelperVolley.getInstance().getRequestQueue();
        searchCustomerAdapter = new SearchCustomerAdapter(this, searchCustomerList);
        setTitle(R.string.nearby_title);
        // Only pulling from the bottom of the list is enabled, and it is used to load the next
        // page of results.
        lv.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        initPullToRefresh();
        lv.setAdapter(searchCustomerAdapter);
        lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                queryNextPage();
            }
        });
        lv.setOnItemClickListener((parent, view, position, id) -> {
            // The list reports positions one higher than the indices of searchCustomerList, so
            // position 1 maps to element 0.
            Customers customers = searchCustomerList.get(position - 1);
            // The picked customer is stored in the history database before either branch below, so
            // it appears in the history list on later visits.
            dbHelper.insertCompony(customers);
            // A GPS id of 0 opens the detail screen by cid; any other value returns the customer
            // to the caller under SEARCH_RESULT_CODE. Both branches close this screen.
            if (customers.getGps_id() == 0) {
                Intent intent = new Intent(SearchNearActivity.this, Intentioner_dedialsActivity.class);
                intent.putExtra("cid", customers.getCid());
                // A check status of exactly 2 adds the "ishighintion" flag to the detail intent.
                if (2 == customers.getCheckstatus()) {
                    intent.putExtra("ishighintion", true);
                }
                startActivity(intent);
            } else {
                Intent intent = new Intent();
                intent.putExtra("customer", customers);
                setResult(SEARCH_RESULT_CODE, intent);
            }
            finish();
        });
        // Emptying the text fires onTextChanged with an empty value, which hides the results and
        // brings back the history list.
        searchBt.setOnClickListener((view) -> acTextView.setText(""));
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener((view) -> finish());
        // The history panel stays hidden when the database returns no stored companies.
        componyHistoryList = dbHelper.getAllCompony();
        if (componyHistoryList == null || componyHistoryList.size() == 0) {
            historyListLayout.setVisibility(View.GONE);
        }
        historyCustomerAdapter = new HistoryCustomerAdapter(this, componyHistoryList);
        historyList.setAdapter(historyCustomerAdapter);
        historyList.setOnItemClickListener((parent, view, position, id) -> {
            // A Customers object is rebuilt field by field from the stored history row, then
            // routed with the same GPS-id rule as a search result. It is not inserted into the
            // history again.
            Customers customers = new Customers();
            TComponyHistory tComponyHistory = componyHistoryList.get(position);
            customers.setCheckstatus(tComponyHistory.getCHECKSTATUS());
            customers.setGps_id(tComponyHistory.getGPSID());
            customers.setAddr(tComponyHistory.getADDR());
            customers.setCatename(tComponyHistory.getCATENAME());
            customers.setLat(tComponyHistory.getLAT());
            customers.setLng(tComponyHistory.getLNG());
            customers.setMobile(tComponyHistory.getMOBILE());
            customers.setTips(tComponyHistory.getTIPS());
            customers.setTel(tComponyHistory.getTEL());
            customers.setContactname(tComponyHistory.getCONTACTNAME());
            customers.setName(tComponyHistory.getNAME());
            customers.setCid(tComponyHistory.getCID());
            if (customers.getGps_id() == 0) {
                Intent intent = new Intent(SearchNearActivity.this, Intentioner_dedialsActivity.class);
                intent.putExtra("cid", customers.getCid());
                if (2 == customers.getCheckstatus()) {
                    intent.putExtra("ishighintion", true);
                }
                startActivity(intent);
            } else {
                Intent intent = new Intent();
                intent.putExtra("customer", customers);
                setResult(SEARCH_RESULT_CODE, intent);
            }
            finish();
        });
        acTextView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each non-empty edit starts a fresh first-page query. An empty box switches back
                // to the history view instead of querying.
                if (!TextUtils.isEmpty(s.toString()) && s.length() != 0) {
                    query(s.toString());
                } else {
                    // Stores the empty text as the search term, so a later pull-up would send an
                    // empty name.
                    searchContent = s.toString();
                    if (componyHistoryList == null || componyHistoryList.size() == 0) {
                        historyListLayout.setVisibility(View.GONE);
                    } else {
                        historyListLayout.setVisibility(View.VISIBLE);
                    }
                    listLaout.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Clears the database table and the in-memory list. The list is the one the history
        // adapter holds, so notifying the adapter empties the shown rows.
        clearHistoryIm.setOnClickListener((v) -> {
            dbHelper.clearCompanyHistorys();
            componyHistoryList.clear();
            historyCustomerAdapter.notifyDataSetChanged();
            historyListLayout.setVisibility(View.GONE);
        });
    }

    private void initPullToRefresh() {
        // Arguments (true, true) give the proxy for the start (pull-down) layouts and (false,
        // true) the proxy for the end (pull-up) layouts. The list is set to pull only from the
        // end, so only the second set of labels is seen.
        ILoadingLayout startLabels = lv.getLoadingLayoutProxy(true, true);
        startLabels.setPullLabel("下拉刷新信息...");
        startLabels.setRefreshingLabel("正在载入中...");
        startLabels.setReleaseLabel("放开刷新信息...");
        ILoadingLayout endLabels = lv.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel("上拉加载信息...");
        endLabels.setRefreshingLabel("正在载入中...");
        endLabels.setReleaseLabel("放开刷新信息...");
    }

    private void queryNextPage() {
        // The page is advanced before the request and stepped back on an empty page, a nonzero
        // result or a network error. That way the next pull retries the same page; for example,
        // page 2 comes back empty and page returns to 1.
        page++;
        // searchContent is already URL-encoded by query, so it is appended as is.
        String url = Constants.SEARCH_URL + "&token=" + sp.getStringValue(Constants.USERTOKEN) + "&page=" + page + "&name=" + searchContent;
        // the token is left out of the log
        LogUtil.i(TAG, Constants.SEARCH_URL + "&page=" + page + "&name=" + searchContent);
        searchRequestTwice = new MyJsonObjectRequest(url, null, (response) -> {
            // Stops the pull-up loading indicator whatever the response holds.
            lv.onRefreshComplete();
            LogUtil.i(TAG, response.toString());
            try {
                if (response.has("result")) {
                    int result = response.optInt("result");
                    if (result == 0) {
                        // The "data" value is turned into a string and parsed again into its own
                        // JSONObject.
                        JSONObject jsonObject = new JSONObject(response.get("data").toString());
                        if (jsonObject.has("customers_list")) {
                            JSONArray jsonArray = jsonObject.optJSONArray("customers_list");
                            // A missing or empty customers array means there are no more pages.
                            // Nothing is added and the page counter is rolled back.
                            if (jsonArray == null || jsonArray.length() == 0) {
                                page--;
                                showToast("没有更多信息了");
                            } else {
                                List<Customers> customers = new ArrayList<>();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    Customers customer = JsonParser.getInstance().convertJsonToObj(jsonArray.getJSONObject(i).toString(), Customers.class);
                                    customers.add(customer);
                                }
                                // New rows are appended after the rows already shown, unlike
                                // query, which clears the list first.
                                searchCustomerList.addAll(customers);
                                searchCustomerAdapter.notifyDataSetChanged();
                            }
                        }
                    } else {
                        page--;
                        showToast(response.optString("message"));
                    }
                }
            } catch (Exception e) {
                LogUtil.i(TAG, e.getMessage());
            }
        }, (error) -> {
            lv.onRefreshComplete();
            page--;
            showToast(getResources().getString(R.string.net_tail));
        });
        // Responses are not cached, so repeating a page request always goes to the server.
        searchRequestTwice.setShouldCache(false);
        // The tag lets query and onDestroy cancel an in-flight page request.
        searchRequestTwice.setTag(JSONOBJECT_REQUEST_SEARCH_TWICE);
        requestQueue.add(searchRequestTwice);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Pressing back sets result code 1 before closing, which differs from
            // SEARCH_RESULT_CODE. super.onKeyDown still runs afterwards.
            setResult(1);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any pending search or page request by tag, so no response callback reaches the
        // views of a destroyed screen.
        if (searchRequest != null || searchRequestTwice != null) {
            requestQueue.cancelAll(JSONOBJECT_REQUEST_SEARCH_TWICE);
            requestQueue.cancelAll(JSONOBJECT_REQUEST_SEARCH);
        }
    }

    private void query(String name) {
        try {
            // The term is URL-encoded as UTF-8 before it goes into the query string. If encoding
            // throws, the raw text is used instead.
            searchContent = URLEncoder.encode(name, "utf-8");
        } catch (Exception e1) {
            searchContent = name;
        }
        if (!TextUtils.isEmpty(searchContent)) {
            // a new search starts again from the first page
            page = 1;
            // Only page 1 is requested here. Later pages come from queryNextPage, which reuses
            // searchContent.
            String url = Constants.SEARCH_URL + "&token=" + sp.getStringValue(Constants.USERTOKEN) + "&page=1" + "&name=" + searchContent;
            // the token is left out of the log
            LogUtil.i(TAG, Constants.SEARCH_URL + "&page=1" + "&name=" + searchContent);
            // Cancelling both tags drops replies to earlier keystrokes and any pending page load.
            // This keeps a slower, older reply from overwriting the results of the newest text.
            requestQueue.cancelAll(JSONOBJECT_REQUEST_SEARCH);
            requestQueue.cancelAll(JSONOBJECT_REQUEST_SEARCH_TWICE);
            // Ends any pull-up spinner whose request was just cancelled, since its callback will
            // no longer run.
            lv.onRefreshComplete();
            searchRequest = new MyJsonObjectRequest(url, null, (response) -> {
                LogUtil.i(TAG, response.toString());
                // The old results are cleared as soon as a reply arrives, before its contents are
                // checked.
                searchCustomerList.clear();
                searchCustomerAdapter.notifyDataSetChanged();
                try {
                    if (response.has("result")) {
                        int result = response.optInt("result");
                        if (result == 0) {
                            JSONObject jsonObject = new JSONObject(response.get("data").toString());
                            // A JSON null value turns into the string "null", so that case is
                            // handled like a missing list.
                            if (jsonObject.has("customers_list") && !jsonObject.get("customers_list").toString().equals("null")) {
                                JSONArray jsonArray = jsonObject.getJSONArray("customers_list");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    Customers customer = JsonParser.getInstance().convertJsonToObj(jsonArray.getJSONObject(i).toString(), Customers.class);
                                    searchCustomerList.add(customer);
                                }
                                // An empty result array shows the history panel (when it has rows)
                                // in place of the result list.
                                if (searchCustomerList.size() == 0 || TextUtils.isEmpty(searchContent)) {
                                    if (componyHistoryList == null || componyHistoryList.size() == 0) {
                                        historyListLayout.setVisibility(View.GONE);
                                    } else {
                                        historyListLayout.setVisibility(View.VISIBLE);
                                    }
                                    listLaout.setVisibility(View.GONE);
                                } else {
                                    searchCustomerAdapter.notifyDataSetChanged();
                                    listLaout.setVisibility(View.VISIBLE);
                                    historyListLayout.setVisibility(View.GONE);
                                }
                            } else {
                                // Without a customers list, the history panel is shown if it has
                                // rows, the result list is hidden and a toast is shown.
                                if (componyHistoryList == null || componyHistoryList.size() == 0) {
                                    historyListLayout.setVisibility(View.GONE);
                                } else {
                                    historyListLayout.setVisibility(View.VISIBLE);
                                }
                                listLaout.setVisibility(View.GONE);
                                showToast("没有搜索到相关客户");
                            }
                        } else {
                            // A nonzero result shows the server's "message" text and leaves the
                            // list empty, since it was cleared above.
                            showToast(response.optString("message"));
                        }
                    }
                } catch (JSONException e) {
                    LogUtil.i(TAG, e.getMessage());
                }
            }, (error) -> {
                // On a network error only a toast is shown; the list and panel visibility stay as
                // they were.
                showToast(getResources().getString(R.string.net_tail));
            });
            searchRequest.setShouldCache(false);
            // Tagged so the next keystroke's query, or onDestroy, can cancel this request.
            searchRequest.setTag(JSONOBJECT_REQUEST_SEARCH);
            requestQueue.add(searchRequest);
        }
    }
}
