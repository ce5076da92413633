/*
 * Searches member customers by keyword, page by page, and opens a customer's detail screen. The
 * "flag" extra chooses the title and is also sent unchanged as list_type. A search or pull-down
 * resets page to 1 and replaces listData, while a pull-up advances page and appends.
 * getDataFromService does all fetching and keeps page, listData and the visibility of the list and
 * the empty text in step. The adapter holds the same listData instance, so its changes show after
 * notifyDataSetChanged.
 */
package com.obtania.salesmanage.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.salesmanage.BaseActivity;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.adapter.MemCusManagerAdapter;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.model.WaitVisitCustomer;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.JsonParser;
import com.obtania.salesmanage.utils.SharePreferencesUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchClientsMemCusActivity extends BaseActivity implements MemCusManagerAdapter.Callback {
    private ImageView back;  //返回
    private EditText edit;  //查询框
    private TextView cancel;  //取消
    private TextView other;  //其他状况
    private TextView emptyText;
    private String flag;
    /**
     * Raw text of the last submitted search. Every page request reuses it, and so does the reload
     * after result 1003.
     */
    private String key = "";
    private List<WaitVisitCustomer> listData;

    private SharePreferencesUtil sp;
    private PullToRefreshListView pullList;
    private RelativeLayout search_rl;  //数据框布局
    private LinearLayout liner, liner1; //没有数据布局  liner下的没有数据的图片
    private MemCusManagerAdapter adapter;
    /**
     * Page currently asked for. Only a response whose request page still equals it is applied.
     */
    private int page = 1;
    private int role;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_clients_);
        flag = getIntent().getStringExtra("flag");
        sp = SharePreferencesUtil.getInstance();
        initView();
        initData();
        initListener();
    }

    private void initView() {
        if ("1".equals(flag)) {
            setTitle("搜索我的客户");
        } else if ("2".equals(flag)) {
            setTitle("搜索全部客户");

        } else {
            setTitle("搜索客户");
        }
        emptyText = findViewById(R.id.emptyText);
        edit = findViewById(R.id.edit);
        pullList = findViewById(R.id.pulllist);
        liner = findViewById(R.id.liner);
        liner1 = findViewById(R.id.liner1);
        search_rl = findViewById(R.id.activity_search_clients_);
        back = findViewById(R.id.fahui);
        cancel = findViewById(R.id.cancel);
        other = findViewById(R.id.other);
        back.setVisibility(View.VISIBLE);
    }

    private void initListener() {
        //返回
        back.setOnClickListener(v -> finish());

        //搜索框
        edit.setOnEditorActionListener((v, actionId, event) -> {   //键盘事件
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                String content = edit.getText().toString().trim();
                // Blank input returns without a request, and page and key keep their previous
                // values.
                if (TextUtils.isEmpty(content.trim())) return false;
                page = 1;
                key = content;
                getDataFromService();
            }
            return false;
        });

        // BOTH turns on pull-down, which reloads page 1, and pull-up, which requests the next
        // page.
        pullList.setMode(PullToRefreshBase.Mode.BOTH);
        pullList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                page = 1;
                getDataFromService();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // page is advanced before the request. After a failed or empty page it is stepped
                // back, so the next pull-up asks for the same page again.
                page++;
                getDataFromService();
            }
        });

        // Only rows whose can_view_detail equals 1 open MemCusManagerDetailActivity, which
        // receives the row's cid.
        pullList.setOnItemClickListener((parent, view, position, id) -> {
            // position includes the pull-to-refresh header
            if (((WaitVisitCustomer) adapter.getItem(position - 1)).getCan_view_detail() == 1) {
                Intent intent = new Intent(SearchClientsMemCusActivity.this, MemCusManagerDetailActivity.class);
                intent.putExtra("cid", ((WaitVisitCustomer) adapter.getItem(position - 1)).getCid());
                startActivity(intent);
            }
        });
        // Resets the screen to the empty state, but key and page keep their values, so a later
        // pull repeats the old search.
        cancel.setOnClickListener(v -> {
            edit.setText("");
            listData.clear();
            adapter.notifyDataSetChanged();
            emptyText.setVisibility(View.VISIBLE);
            pullList.setVisibility(View.GONE);
        });
    }

    private void initData() {
        // The adapter gets this same list, so response handling only mutates it in place.
        listData = new ArrayList<>();
        role = sp.getUserRole();
        adapter = new MemCusManagerAdapter(this, listData, role, flag, this);
        pullList.setAdapter(adapter);
        emptyText.setVisibility(View.VISIBLE);
        liner.setVisibility(View.GONE);
        liner1.setVisibility(View.GONE);
        other.setVisibility(View.GONE);
    }

    private void getDataFromService() {
        String searchval = key;
        try {
            searchval = URLEncoder.encode(key, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The encoded copy goes into the URL while key keeps the raw text. If encoding throws, the
        // raw key is sent.
        String url = Constants.MEMBER_CUSTOMER_CLIENT_LIST + "&list_type=" + flag + "&page=" + page + "&searchval=" + searchval + "&token=" + sp.getStringValue(Constants.USERTOKEN);
        // Snapshot of the page this request asks for. Example: the user pulls up to page 2, then
        // pulls up again to 3 before the reply. The page 2 reply no longer matches and is dropped,
        // so only the page 3 reply is applied.
        final int requestPage = page;
        MyJsonObjectRequest jsonObjectRequest = new MyJsonObjectRequest(url,
                response -> {
                    if (requestPage != page) return;
                    if (pullList.isRefreshing()) pullList.onRefreshComplete();
                    try {
                        // optInt gives 0 when result is missing, so such a body takes the success
                        // path.
                        int result = response.optInt("result");
                        if (result == 0) {
                            // A page 1 reply replaces the list, and later pages append to it.
                            if (1 == page) {
                                listData.clear();
                            }
                            if (response.has("data")) {
                                JSONObject jsonObject = response.optJSONObject("data");
                                if (jsonObject != null && jsonObject.has("customers_list")) {
                                    JSONArray jsonArray = jsonObject.optJSONArray("customers_list");
                                    if (jsonArray != null && jsonArray.length() > 0) {
                                        for (int j = 0; j < jsonArray.length(); j++) {
                                            WaitVisitCustomer customer = JsonParser.getInstance().convertJsonToObj(jsonArray.getJSONObject(j).toString(), WaitVisitCustomer.class);
                                            listData.add(customer);
                                        }
                                        pullList.setVisibility(View.VISIBLE);
                                        emptyText.setVisibility(View.GONE);
                                        adapter.setNewDate(listData);
                                        adapter.notifyDataSetChanged();

                                    } else if (page != 1) {
                                        // Rows already loaded stay visible, and only a toast
                                        // reports the end.
                                        page--;
                                        Toast.makeText(SearchClientsMemCusActivity.this, "已无更多客户数据", Toast.LENGTH_SHORT).show();
                                    } else {
                                        // An empty first page shows the empty text, since listData
                                        // was already cleared above.
                                        pullList.setVisibility(View.GONE);
                                        emptyText.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    pullList.setVisibility(View.GONE);
                                    emptyText.setVisibility(View.VISIBLE);
                                }

                            } else {
                                pullList.setVisibility(View.GONE);
                                emptyText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // On a result other than 0 the server's message is shown and the list
                            // stays as it is.
                            Toast.makeText(SearchClientsMemCusActivity.this, response.optString("message"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }, error -> {
            // A stale failure is ignored like a stale success. Otherwise a failed later page steps
            // page back, and page 1 stays 1.
            if (requestPage != page) return;
            if (pullList.isRefreshing()) pullList.onRefreshComplete();
            if (page > 1) page--;
            Toast.makeText(SearchClientsMemCusActivity.this, R.string.netbroken, Toast.LENGTH_SHORT).show();
        });
        jsonObjectRequest.setShouldCache(false);
        HelperVolley.getInstance().getRequestQueue().add(jsonObjectRequest);
    }

    /**
     * Required by MemCusManagerAdapter.Callback, and a click reported by the adapter has no effect
     * here.
     */
    @Override
    public void click(View v) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads only when request 1003 comes back with result 1003. The search restarts at page
        // 1 with the stored key.
        if (requestCode == 1003 && resultCode == 1003) {
            page = 1;
            getDataFromService();
        }
    }
}
