/*
 * Searches one of three customer lists by company name and lets the user hand a found customer to
 * a manager. The "tag" extra picks the mode: "1" queries the unallotted-customer endpoint through
 * searchAllotData, while "2" and "3" query the allotted endpoint through searchdata with list_type
 * 1 or 2. Each search stores its text in key, so pull-down refresh and the reload after an
 * allotment repeat the same search. A row's callback opens DialogActivity with request 1000.
 * onActivityResult turns the returned code 520 or 620 into an allotManager or reAllotManager call,
 * and a successful call reloads the current list.
 */
package com.obtania.salesmanage.ui.activity;

import android.content.Intent;
import android.os.Bundle;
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
import com.obtania.salesmanage.adapter.WaitAllotCustomerAdapter;
import com.obtania.salesmanage.adapter.WaitVisitCustomerAdapter;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.model.CustomersAdapter;
import com.obtania.salesmanage.model.Manager;
import com.obtania.salesmanage.model.ManagerEmail;
import com.obtania.salesmanage.model.WaitAllotCustomer;
import com.obtania.salesmanage.model.WaitVisitCustomer;
import com.obtania.salesmanage.ui.view.ManagerPoupwind;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.JsonParser;
import com.obtania.salesmanage.utils.SharePreferencesUtil;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchClients2_Activity extends BaseActivity {
    RelativeLayout re;  //数据框布局
    PullToRefreshListView pulllist;
    LinearLayout liner,liner1; //没有数据布局  liner下的没有数据的图片
    ImageView back;  //返回
    EditText edit;  //查询框
    TextView cancel;  //取消
    TextView other;  //其他状况
    /**
     * Mode from the launching intent's "tag" extra. The editor, refresh and item-click listeners
     * all branch on it, and a string other than "1", "2" or "3" makes search and refresh send no
     * request.
     */
    String flag;
    CustomersAdapter adapter;
    ImageView sou;
    RelativeLayout activitysearchclients;
    ManagerPoupwind managerPoupwind;
    int type = 0;
    /**
     * Accounts from the last unallotted search. Each such response clears and refills it, and a
     * row tap passes it to DialogActivity.
     */
    List<Manager> managerList = new ArrayList<>();
    WaitAllotCustomerAdapter Allotadapter;
    WaitVisitCustomerAdapter visitAdapter;
    /**
     * Account emails from the last allotted search. Each such response clears and refills it, and
     * a row tap passes it to DialogActivity.
     */
    List<ManagerEmail> managerEmails = new ArrayList<>();
    SharePreferencesUtil sharePreferencesUtil;
    /**
     * Last non-blank search text as typed, before URL encoding. It starts empty, so a pull-down
     * before any search sends an empty keyword.
     */
    String key = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_clients_);
        // Read before initView, which picks the title from it.
        flag = getIntent().getStringExtra("tag");
        sharePreferencesUtil = SharePreferencesUtil.getInstance();
        // initView must run first, because initData and initLintenr use the views it looks up.
        initView();
        initData();
        initLintenr();

    }

    private void initLintenr() {
        back.setOnClickListener(v -> SearchClients2_Activity.this.finish());
        // Only the search action starts a request. Blank text is ignored and key keeps the
        // previous search. Every path returns false.
        edit.setOnEditorActionListener((v, actionId, event) -> {   //键盘事件
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                String content = edit.getText().toString().trim();
                if (content == null || "".equals(content.trim())) {
                    return false;
                }
                key = content;
                // Tags "2" and "3" share searchdata and differ only in list_type, 1 or 2.
                if (flag.equals("1")) {
                    searchAllotData(content);
                } else if (flag.equals("2")) {
                    searchdata(1, content);
                } else if (flag.equals("3")) {
                    searchdata(2, content);
                }
            }
            return false;
        });
        // Repeats the last search with the stored key. Each response handler, success or error,
        // ends the refresh animation.
        pulllist.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {  //下拉刷新
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                switch (flag) {
                    case "1":
                        searchAllotData(key);
                        break;
                    case "2":
                        searchdata(1, key);
                        break;
                    case "3":
                        searchdata(2, key);
                        break;
                }
            }
        });
        // Tapping a row does nothing for tag "1". For the other tags the rows come from
        // visitAdapter, which searchdata installs, so a tap needs a completed search.
        pulllist.setOnItemClickListener((parent, view, position, id) -> {
            switch (flag) {
                case "1": {
                    break;
                }
                case "2":
                case "3": {
                    // position includes the pull-to-refresh header
                    Intent intent = new Intent(SearchClients2_Activity.this, CustomerDetailActivity.class);
                    intent.putExtra("crmid", ((WaitVisitCustomer) visitAdapter.getItem(position - 1)).getCrm_cid());
                    intent.putExtra("tacid", ((WaitVisitCustomer) visitAdapter.getItem(position - 1)).getTa_cid());
                    startActivity(intent);
                    break;
                }
            }
        });
        // Only the input is emptied. The rows on screen and key stay as they were.
        cancel.setOnClickListener(v -> edit.setText(""));

    }

    /**
     * Hides the empty-result layouts and the other-status text, and nothing in this activity shows
     * them again.
     */
    private void initData() {
        liner.setVisibility(View.GONE);
        liner1.setVisibility(View.GONE);
        other.setVisibility(View.GONE);
    }

    private void initView() {
        if ("1".equals(flag)) {
            setTitle("搜索待分配客户");
        } else if ("2".equals(flag)) {
            setTitle("搜索待上门客户");

        } else if ("3".equals(flag)) {
            setTitle("搜索全部客户");
        } else {
            setTitle((String) null);
        }

        edit = findViewById(R.id.edit);
        edit.setHint("公司中英文名称");
        sou = findViewById(R.id.sou);
        re = findViewById(R.id.re);
        pulllist = findViewById(R.id.pulllist);
        liner = findViewById(R.id.liner);
        liner1 = findViewById(R.id.liner1);
        activitysearchclients = findViewById(R.id.activity_search_clients_);

        back = findViewById(R.id.fahui);
        cancel = findViewById(R.id.cancel);
        other = findViewById(R.id.other);
        // The back arrow is made visible here, and its click finishes the activity.
        back.setVisibility(View.VISIBLE);
    }


    /**
     * Queries unallotted customers for the given text and rebuilds the list from scratch. The
     * parameter is encoded into a local copy, so the field key keeps the raw text. If encoding
     * throws, the raw text goes into the URL.
     */
    private void searchAllotData(String key) {
        try {
            key = URLEncoder.encode(key, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The endpoint constant is followed by search_keyword and then the stored user token.
        String url = Constants.NO_ALLOT_CLIENT + "&search_keyword=" + key + "&token=" + sharePreferencesUtil.getStringValue(Constants.USERTOKEN);
        MyJsonObjectRequest jsonObjectRequest = new MyJsonObjectRequest(url,
                response -> {
                    // The refresh spinner is stopped before parsing, so it stops even when the
                    // body turns out to be unusable.
                    if (pulllist.isRefreshing()) {
                        pulllist.onRefreshComplete();
                    }
                    try {
                        int result = response.getInt("result");
                        // A result other than 0 is dropped without a message, and the previous
                        // list stays on screen.
                        if (result == 0) {
                            List<WaitAllotCustomer> listdata = new ArrayList<WaitAllotCustomer>();
                            if (response.has("data")) {
                                JSONObject jsonObject = response.getJSONObject("data");
                                if (jsonObject.has("customers_list")) {
                                    JSONArray array = jsonObject.getJSONArray("customers_list");
                                    // Fields are copied one by one and only when present. A
                                    // missing key leaves that property at the model's default
                                    // instead of throwing.
                                    for (int j = 0; j < array.length(); j++) {
                                        WaitAllotCustomer customer = new WaitAllotCustomer();
                                        JSONObject jo = array.getJSONObject(j);
                                        if (jo.has("order_id")) {
                                            customer.setOriderid(jo.getString("order_id"));
                                        }
                                        if (jo.has("name")) {
                                            customer.setName(jo.getString("name"));
                                        }
                                        if (jo.has("customer_type_name")) {
                                            customer.setCustomertypename(jo.getString("customer_type_name"));
                                        }
                                        if (jo.has("saler_name")) {
                                            customer.setSalername(jo.getString("saler_name"));
                                        }
                                        if (jo.has("cs_name")) {
                                            customer.setCsname(jo.getString("cs_name"));
                                        }
                                        if (jo.has("cm_name")) {
                                            customer.setCmname(jo.getString("cm_name"));
                                        }
                                        if (jo.has("addr")) {
                                            customer.setAddr(jo.getString("addr"));
                                        }
                                        if (jo.has("gps_id")) {
                                            customer.setGpsid(jo.getString("gps_id"));
                                        }
                                        if (jo.has("lat")) {
                                            customer.setLat(jo.getString("lat"));
                                        }
                                        if (jo.has("lng")) {
                                            customer.setLng(jo.getString("lng"));
                                        }
                                        if (jo.has("office_name")) {
                                            customer.setOfficename(jo.getString("office_name"));
                                        }
                                        if (jo.has("create_time")) {
                                            customer.setCreatetime(jo.getString("create_time"));
                                        }
                                        listdata.add(customer);
                                    }
                                    // An empty customers_list still installs an adapter, so the
                                    // old rows are replaced by an empty list and a toast.
                                    if (listdata.size() == 0) {
                                        showToast("未找到待分配客户");
                                    }
                                    // A new adapter is built for each response. Its callback reads
                                    // the row from v.getTag() as an index into this response's
                                    // listdata. It then sends label 8, the order id and the
                                    // current managerList to DialogActivity under request 1000.
                                    Allotadapter = new WaitAllotCustomerAdapter(SearchClients2_Activity.this, listdata, new WaitAllotCustomerAdapter.Callback() {
                                        @Override
                                        public void click(View v) {
                                            WaitAllotCustomer customers = listdata.get((int) v.getTag());

                                            Intent it = new Intent(SearchClients2_Activity.this, DialogActivity.class);
                                            Bundle bundle = new Bundle();
                                            bundle.putInt("lable", 8);
                                            bundle.putString("orderid", customers.getOriderid());
                                            bundle.putSerializable("managerlist", (Serializable) managerList);
                                            it.putExtra("bundle", bundle);
                                            startActivityForResult(it, 1000);
                                        }
                                    });
                                    pulllist.setAdapter(Allotadapter);
                                }
                                //账户列表
                                managerList.clear();
                                // managerList was cleared just above, so it holds only this
                                // response's accounts. Without account_list it stays empty.
                                if (jsonObject.has("account_list")) {
                                    JSONArray jsonArray = jsonObject.getJSONArray("account_list");
                                    for (int j = 0; j < jsonArray.length(); j++) {
                                        Manager manager = JsonParser.getInstance().convertJsonToObj(jsonArray.getJSONObject(j).toString(), Manager.class);
                                        managerList.add(manager);
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }, error -> {
            // On a network failure the spinner stops and a toast appears, and the list is left as
            // it was.
            if (pulllist.isRefreshing()) {
                pulllist.onRefreshComplete();
            }
            Toast.makeText(SearchClients2_Activity.this, R.string.netbroken, Toast.LENGTH_SHORT).show();
        });
        // Caching is off, so each search or refresh reaches the server.
        jsonObjectRequest.setShouldCache(false);
        HelperVolley.getInstance().getRequestQueue().add(jsonObjectRequest);
    }

    /**
     * Follows the same flow as searchAllotData against the allotted endpoint, with list_type 1 for
     * tag "2" and 2 for tag "3". JsonParser maps each item whole into WaitVisitCustomer instead of
     * copying fields one by one.
     */
    private void searchdata(int list_type, String key) {
        try {
            key = URLEncoder.encode(key, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        String url = Constants.ALLOT_CLIENT + "&list_type=" + list_type + "&search_keyword=" + key + "&token=" + sharePreferencesUtil.getStringValue(Constants.USERTOKEN);
        MyJsonObjectRequest jsonObjectRequest = new MyJsonObjectRequest(url,
                response -> {
                    if (pulllist.isRefreshing()) {
                        pulllist.onRefreshComplete();
                    }
                    try {
                        int result = response.getInt("result");
                        // A result other than 0 leaves the list unchanged.
                        if (result == 0) {
                            List<WaitVisitCustomer> listdata = new ArrayList<WaitVisitCustomer>();
                            if (response.has("data")) {
                                JSONObject jsonObject = response.getJSONObject("data");
                                if (jsonObject.has("customers_list")) {
                                    JSONArray jsonArray = jsonObject.getJSONArray("customers_list");
                                    for (int j = 0; j < jsonArray.length(); j++) {
                                        WaitVisitCustomer customer = JsonParser.getInstance().convertJsonToObj(jsonArray.getJSONObject(j).toString(), WaitVisitCustomer.class);
                                        listdata.add(customer);
                                    }
                                }

                                //账户列表
                                managerEmails.clear();
                                // managerEmails is cleared just above whenever data exists, even
                                // if customers_list is missing.
                                if (jsonObject.has("account_email_list")) {
                                    JSONArray jsonArray = jsonObject.getJSONArray("account_email_list");
                                    for (int j = 0; j < jsonArray.length(); j++) {
                                        ManagerEmail manager = JsonParser.getInstance().convertJsonToObj(jsonArray.getJSONObject(j).toString(), ManagerEmail.class);
                                        managerEmails.add(manager);
                                    }
                                }

                                // The toast wording follows list_type: 1 gives the
                                // waiting-for-visit text, and any other value gives the generic
                                // one.
                                if (listdata.size() == 0) {
                                    String tips = "未找到客户";
                                    if (list_type == 1) {
                                        tips = "未找到待上门客户";
                                    }
                                    showToast(tips);
                                }
                                // Built even for an empty list, so stale rows disappear. The
                                // adapter also receives the stored user role. Its row callback
                                // sends label 9, the row's ta_cid and managerEmails to
                                // DialogActivity under request 1000.
                                visitAdapter = new WaitVisitCustomerAdapter(SearchClients2_Activity.this, listdata, SharePreferencesUtil.getInstance().getUserRole(), new WaitVisitCustomerAdapter.Callback() {
                                    @Override
                                    public void click(View v) {
                                        WaitVisitCustomer customers = listdata.get((int) v.getTag());

                                        Intent it = new Intent(SearchClients2_Activity.this, DialogActivity.class);
                                        Bundle bundle = new Bundle();
                                        bundle.putInt("lable", 9);
                                        bundle.putString("tacid", customers.getTa_cid());
                                        bundle.putSerializable("managerEmails", (Serializable) managerEmails);
                                        it.putExtra("bundle", bundle);
                                        startActivityForResult(it, 1000);
                                    }
                                });
                                pulllist.setAdapter(visitAdapter);
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }, error -> {
            if (pulllist.isRefreshing()) {
                pulllist.onRefreshComplete();
            }
            Toast.makeText(SearchClients2_Activity.this, R.string.netbroken, Toast.LENGTH_SHORT).show();
        });
        jsonObjectRequest.setShouldCache(false);
        HelperVolley.getInstance().getRequestQueue().add(jsonObjectRequest);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both adapters use request 1000, and the result code tells which answer came back. 520
        // carries uid and orderid, 620 carries tacid and email, and any other code does nothing.
        if (requestCode == 1000) {  //分配，  批量分配 重新分配
            if (520 == resultCode) {   //分配
                String uid = data.getStringExtra("uid");
                allotManager(uid, data.getStringExtra("orderid"));
            } else if (620 == resultCode) {   //重新分配
                String tacid = data.getStringExtra("tacid");
                String email = data.getStringExtra("email");
                reAllotManager(tacid, email);
            }
        }
    }

    /**
     * Assigns the order to account uid, and neither value is URL-encoded. On result 0 the
     * unallotted search reruns with key so the list shows the change. Otherwise the server's
     * message is shown.
     */
    private void allotManager(String uid, String orderid) {
        String url = Constants.ALLOT_MANAGER + "&token=" + sharePreferencesUtil.getStringValue(Constants.USERTOKEN) + "&order_id=" + orderid + "&account_id=" + uid;
        MyJsonObjectRequest request = new MyJsonObjectRequest(url,
                response -> {
                    try {
                        int result = response.getInt("result");
                        if (result == 0) {
                            Toast.makeText(SearchClients2_Activity.this, "分配成功，财务确认前可在此修改", Toast.LENGTH_SHORT).show();
                            searchAllotData(key);
                        } else {
                            Toast.makeText(SearchClients2_Activity.this, response.getString("message"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }, error -> Toast.makeText(SearchClients2_Activity.this, R.string.netbroken, Toast.LENGTH_SHORT).show());
        request.setShouldCache(false);
        HelperVolley.getInstance().getRequestQueue().add(request);
    }

    /**
     * Moves customer ta_cid to the account with this email. Only the email is URL-encoded, and if
     * encoding throws the raw value is sent.
     */
    private void reAllotManager(String tacid, String email) {
        try {
            email = URLEncoder.encode(email, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        String url = Constants.RE_ALLOT_MANAGER + "&token=" + sharePreferencesUtil.getStringValue(Constants.USERTOKEN) + "&ta_cid=" + tacid + "&account_email=" + email;

        MyJsonObjectRequest jsonObjectRequest = new MyJsonObjectRequest(url,
                response -> {
                    try {
                        int result = response.getInt("result");
                        if (result == 0) {
                            Toast.makeText(SearchClients2_Activity.this, "分配成功", Toast.LENGTH_SHORT).show();

                            // After a reallocation, the list matching the tag that opened this
                            // screen is reloaded.
                            searchdata("2".equals(flag) ? 1 : 2, key);

                        } else {
                            Toast.makeText(SearchClients2_Activity.this, response.getString("message"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }, error -> Toast.makeText(SearchClients2_Activity.this, R.string.netbroken, Toast.LENGTH_SHORT).show());

        // Not cached, like the searches.
        jsonObjectRequest.setShouldCache(false);
        HelperVolley.getInstance().getRequestQueue().add(jsonObjectRequest);
    }
}
