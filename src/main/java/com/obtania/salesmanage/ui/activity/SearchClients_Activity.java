/*
 * Runs a paged customer search in one of three modes, chosen by the "tag" extra ("1", "2" or "3"),
 * each with its own server query and list adapter. Submitting the keyboard search action stores
 * the text in key, resets nowpage to 1 and fetches page 1. Pulling the list increments nowpage and
 * fetches the next page with the same key. A page-1 result replaces the list adapter, while later
 * pages are appended to the existing adapter's list. Tapping a row opens the detail screen with
 * that customer's cid. The two "by type" shortcut rows start SearchclientsBytypeActivity with type
 * 2 or 1.
 */
package com.obtania.salesmanage.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.salesmanage.BaseActivity;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.adapter.SingleSearchcustomets_adapter;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.model.Customers;
import com.obtania.salesmanage.model.CustomersAdapter;
import com.obtania.salesmanage.model.CustomersResult;
import com.obtania.salesmanage.model.SearchChengdanmodle;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.JsonParser;
import com.obtania.salesmanage.utils.SharePreferencesUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class SearchClients_Activity extends BaseActivity {

    /**
     * Search mode from the "tag" extra; it picks the request method, the adapter and the title.
     */
    String flag;
    EditText edit;
    /**
     * Sent as searchkey on every request; nothing in this class reassigns it from 0.
     */
    int type = 0;
    ImageView sou;
    RelativeLayout re;
    PullToRefreshListView pulllist;
    SharePreferencesUtil sharePreferencesUtil;
    LinearLayout liner,liner1;
    /**
     * Page of the most recent request: a new search sets it to 1, and each pull adds 1 before
     * fetching.
     */
    int nowpage=1;
    RelativeLayout activitysearchclients;
    ImageView back;
    TextView cancel;
    TextView other;
    /**
     * Last submitted search text, reused by pull paging and by onActivityResult.
     */
    String key;
    /**
     * List adapter for modes "1" and "2"; onDestroy also uses it to dismiss its time picker.
     */
    CustomersAdapter adapter;
    /**
     * List adapter for mode "3", built from the order-type response model.
     */
    SingleSearchcustomets_adapter adapter1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_clients_);
        flag = getIntent().getStringExtra("tag");
        sharePreferencesUtil = SharePreferencesUtil.getInstance();
        //初始化
        initView();
        //数据
        initData();
        //监听与适配
        initLintenr();
    }

    /**
     * Wires every user interaction; it runs after initView because it uses the views found there.
     */
    private void initLintenr() {
        back.setOnClickListener(v -> finish());
        liner.setOnClickListener(v -> {
            Intent intent  = new Intent(SearchClients_Activity.this,SearchclientsBytypeActivity.class);
            intent.putExtra("type",2);
            startActivity(intent);
        });
        liner1.setOnClickListener(v -> {
            Intent intent  = new Intent(SearchClients_Activity.this,SearchclientsBytypeActivity.class);
            intent.putExtra("type",1);
            startActivity(intent);
        });
        // Returning false leaves the event unconsumed, so the editor's default action handling
        // still runs.
        edit.setOnEditorActionListener((v, actionId, event) -> {
            if(actionId==EditorInfo.IME_ACTION_SEARCH){
                String trim = edit.getText().toString().trim();
                // Blank input is ignored, so nowpage and key keep their previous values.
                if(trim!=null&&!"".equals(trim.trim())){
                    nowpage=1;
                    key = trim;
                    if(flag.equals("1")){
                       getBaohudata(1,trim);//获取保护客户的
                    }else if(flag.equals("2")){
                        getLianxiData(1,trim);//获取待联系客户的
                    }else if(flag.equals("3")){
                        getChendandata(1,trim);
                    }
                }
            }
            return false;
        });
        // For example, after a search for "abc", the first pull requests page 2 with "abc". A pull
        // before any search sends a null key, which the fetch methods encode as an empty
        // searchval.
        pulllist.setOnRefreshListener(refreshView -> {
            nowpage+=1;
            switch (flag){
                case "1":
                    getBaohudata(nowpage,key);
                    break;
                case "2":
                    getLianxiData(nowpage,key);
                    break;
                case "3":
                    getChendandata(nowpage,key);
                    break;
            }
        });
        // The adapter index is the list position minus one, so the row at position 1 reads adapter
        // item 0. Modes "1" and "2" read Customers from adapter, and mode "3" reads the bean from
        // adapter1.
        pulllist.setOnItemClickListener((parent, view, position, id) -> {
            switch (flag){
                case "1":
                    Intent intent1 = new Intent(SearchClients_Activity.this, Intentioner_dedialsActivity.class);
                    intent1.putExtra("ishighintion",true);
                    intent1.putExtra("cid",((Customers) adapter.getItem(position-1)).getCid());
                    startActivity(intent1);
                    break;
                case "2":
                    Intent intent2 = new Intent(SearchClients_Activity.this, Intentioner_dedialsActivity.class);
                    intent2.putExtra("ishighintion",true);
                    intent2.putExtra("cid",((Customers) adapter.getItem(position-1)).getCid());
                    startActivity(intent2);
                    break;
                case "3":
                    Intent intent3 = new Intent(SearchClients_Activity.this, Intentioner_dedialsActivity.class);
                    intent3.putExtra("ishighintion",true);
                    intent3.putExtra("cid",((SearchChengdanmodle.DataBean.CustomersListBean) adapter1.getItem(position-1)).getCid());
                    startActivity(intent3);
                    break;
            }
        });
        // Only the text is cleared; the shown results, key and nowpage stay as they were.
        cancel.setOnClickListener(v -> {
            edit.setText("");
        });
    }

    /**
     * Fetches one page in mode "3" using checkstatus=4,5,6 and parses the reply with Gson into
     * SearchChengdanmodle.
     */
    private void getChendandata(int page,String key) {
        String search = key;
        try {
             // A null key becomes an empty value. UTF-8 percent-encoding keeps non-ASCII text,
             // such as Chinese, valid in the query string.
             search = URLEncoder.encode(key == null ? "" : key,"utf-8");
        }catch (Exception e){
            // keep the raw value if encoding fails
        }
        // For key "abc" and page 2, the query ends with "&searchval=abc&searchkey=0&page=2".
        MyJsonObjectRequest request = new MyJsonObjectRequest(Constants.SEARCH_URL + "&checkstatus=4,5,6" + "&token=" + sharePreferencesUtil.getStringValue(Constants.USERTOKEN) + "&searchval=" + search + "&searchkey=" + type + "&page=" + page, response -> {
            // The pull indicator is stopped first, so it ends whatever the body of the reply
            // contains.
            if (pulllist.isRefreshing()) {
                pulllist.onRefreshComplete();
            }
            SearchChengdanmodle searchChengdanmodle = new Gson().fromJson(response.toString(), SearchChengdanmodle.class);
            // A result of 0 counts as success; any other value shows the server's message instead.
            if(searchChengdanmodle.getResult()==0){
                if(searchChengdanmodle.getData().getCustomers_list()!=null){
                    // Page 1 installs a fresh adapter, changes the background and hides both
                    // shortcut rows and other.
                    if(page==1){
                        adapter1 = new SingleSearchcustomets_adapter(SearchClients_Activity.this,searchChengdanmodle.getData().getCustomers_list(),this);
                        activitysearchclients.setBackgroundColor(Color.parseColor("#F4F4F4"));
                        pulllist.setAdapter(adapter1);
                        liner1.setVisibility(View.GONE);
                        liner.setVisibility(View.GONE);
                        other.setVisibility(View.GONE);
                    }else {
                        // Later pages are added to the current adapter's list only when an adapter
                        // exists and the new page is not empty.
                        if(adapter1==null){

                        }else {
                            if(searchChengdanmodle.getData().getCustomers_list()==null||searchChengdanmodle.getData().getCustomers_list().size()==0){

                            }else {
                                List<SearchChengdanmodle.DataBean.CustomersListBean> list = adapter1.getList();
                                list.addAll(searchChengdanmodle.getData().getCustomers_list());
                                adapter1.setList(list);
                                adapter1.notifyDataSetChanged();
                            }
                        }
                    }
                }else {
                    // An absent list on page 1 empties the shown list and brings the shortcut rows
                    // back. An absent list on later pages does nothing.
                    if(page==1){
                        Toast.makeText(SearchClients_Activity.this,"未查找到成单客户",Toast.LENGTH_SHORT).show();
                        if(adapter1!=null){
                            adapter1.setList(new ArrayList<>());
                            adapter1.notifyDataSetChanged();
                        }
                        other.setVisibility(View.VISIBLE);
                        liner1.setVisibility(View.VISIBLE);
                        liner.setVisibility(View.VISIBLE);
                    }
                }
            }else {
                Toast.makeText(SearchClients_Activity.this,searchChengdanmodle.getMessage(),Toast.LENGTH_SHORT).show();
            }
        }, error -> {if (pulllist.isRefreshing()) {
            pulllist.onRefreshComplete();
        }
            Toast.makeText(this, R.string.netbroken, Toast.LENGTH_SHORT).show();});
        // Volley will not serve this request from its cache, so a repeated search always reaches
        // the server.
        request.setShouldCache(false);
        HelperVolley.getInstance().getRequestQueue().add(request);
    }

    @Override
    protected void onDestroy() {
        // Only adapter is checked here; adapter1 is not touched.
        if (adapter != null) {
            adapter.dismissTimePicker();
        }
        // Cancels only queued requests tagged "addVisitPlanTime".
        HelperVolley.getInstance().getRequestQueue().cancelAll("addVisitPlanTime");
        super.onDestroy();
    }

    /**
     * Fetches one page in mode "2" with checkstatus=1 and parses it into CustomersResult. A
     * non-zero result is ignored without any message.
     */
    private void getLianxiData(int page,String key) {
        String search = key;
        try {
            search = URLEncoder.encode(key == null ? "" : key,"utf-8");
        }catch (Exception e){
            // keep the raw value if encoding fails
        }
        String url = Constants.SEARCH_URL +"&checkstatus=1"+ "&token=" + sharePreferencesUtil.getStringValue(Constants.USERTOKEN) + "&searchval=" + search + "&searchkey=" + type +"&page="+page;
        MyJsonObjectRequest request = new MyJsonObjectRequest(url, response -> {
            if (pulllist.isRefreshing()) {
                pulllist.onRefreshComplete();
            }
            CustomersResult result = JsonParser.getInstance().convertJsonToObj(response.toString(),CustomersResult.class);
            if(result.getResult()==0){
                if(result.getData()!=null){
                    if(page==1){
                        List<Customers> list = result.getData().getCustomers_list();
                        // Only a null list counts as no match. An empty but non-null list still
                        // installs a new adapter and hides the shortcut rows, and other is never
                        // changed in this mode.
                        if(list==null){
                            Toast.makeText(SearchClients_Activity.this,"未查找到待联系客户",Toast.LENGTH_SHORT).show();
                            if(adapter!=null){
                                adapter.setList(null);
                                adapter.notifyDataSetChanged();
                            }
                        }else {
                            adapter = new CustomersAdapter(SearchClients_Activity.this,list,this);
                            activitysearchclients.setBackgroundColor(Color.parseColor("#F4F4F4"));
                            pulllist.setAdapter(adapter);
                            liner1.setVisibility(View.GONE);
                            liner.setVisibility(View.GONE);
                        }
                    }else {
                        // Later pages are appended straight into the adapter's own list; a null
                        // list, or no adapter, leaves the view unchanged.
                        if(adapter!=null){
                            if(result.getData().getCustomers_list()!=null){
                                List<Customers> list = result.getData().getCustomers_list();
                                adapter.getList().addAll(list);
                                adapter.notifyDataSetChanged();
                            }
                        }

                    }
                }
            }
        }, error -> {if (pulllist.isRefreshing()) {
            pulllist.onRefreshComplete();
        }
            Toast.makeText(this, R.string.netbroken, Toast.LENGTH_SHORT).show();});
        request.setShouldCache(false);
        HelperVolley.getInstance().getRequestQueue().add(request);
    }

    /**
     * Fetches one page in mode "1" with checkstatus=2. It matches getLianxiData except that it
     * hides the shortcut rows before building the adapter.
     */
    private void getBaohudata(int page,String key) {
        String search = key;
        try {
            search = URLEncoder.encode(key == null ? "" : key,"utf-8");
        }catch (Exception e){
            // keep the raw value if encoding fails
        }
        String url = Constants.SEARCH_URL + "&checkstatus=2" +"&token=" + sharePreferencesUtil.getStringValue(Constants.USERTOKEN) + "&searchval=" + search + "&searchkey=" + type +"&page="+page;
        MyJsonObjectRequest request = new MyJsonObjectRequest(url, response -> {
            if (pulllist.isRefreshing()) {
                pulllist.onRefreshComplete();
            }
                    CustomersResult result = JsonParser.getInstance().convertJsonToObj(response.toString(),CustomersResult.class);
                    if(result.getResult()==0){
                        if(result.getData()!=null){
                            if(page==1){
                                List<Customers> list = result.getData().getCustomers_list();
                                if(list==null){
                                    Toast.makeText(SearchClients_Activity.this,"未查找到高意向客户",Toast.LENGTH_SHORT).show();
                                    if(adapter!=null){
                                        adapter.setList(null);
                                        adapter.notifyDataSetChanged();
                                    }
                                }else {
                                    liner1.setVisibility(View.GONE);
                                    liner.setVisibility(View.GONE);
                                    adapter = new CustomersAdapter(SearchClients_Activity.this,list,this);
                                    activitysearchclients.setBackgroundColor(Color.parseColor("#F4F4F4"));
                                    pulllist.setAdapter(adapter);
                                }
                            }else {
                                if(adapter!=null){
                                    if(result.getData().getCustomers_list()!=null){
                                        List<Customers> list = result.getData().getCustomers_list();
                                        adapter.getList().addAll(list);
                                        adapter.notifyDataSetChanged();
                                    }else {
                                        showToast("没有更多数据了");
                                    }
                                }

                            }

                        }
                    }

        }, error -> {if (pulllist.isRefreshing()) {
            pulllist.onRefreshComplete();
        }
        Toast.makeText(this, R.string.netbroken, Toast.LENGTH_SHORT).show();});
        request.setShouldCache(false);
        HelperVolley.getInstance().getRequestQueue().add(request);
    }

    /**
     * Modes "1" and "2" hide the shortcut rows and other from the start. Mode "3" keeps them
     * visible until a search returns results.
     */
    private void initData() {
        if("1".equals(flag)||"2".equals(flag)){
            liner.setVisibility(View.GONE);
            liner1.setVisibility(View.GONE);
            other.setVisibility(View.GONE);
        }

    }

    private void initView() {
        // Maps the mode to a screen title; a missing or unknown flag passes null.
        String title = "1".equals(flag) ? "搜索保护客户" : "2".equals(flag) ? "搜索待联系客户" : "3".equals(flag) ? "搜索成单客户" : null;
        setTitle(title);
        edit = findViewById(R.id.edit);
        sou = findViewById(R.id.sou);
        re = findViewById(R.id.re);
        pulllist = findViewById(R.id.pulllist);
        liner = findViewById(R.id.liner);
        liner1 = findViewById(R.id.liner1);
        activitysearchclients = findViewById(R.id.activity_search_clients_);
        // The back arrow is hidden in the layout by default and shown here.
        back = findViewById(R.id.fahui);
        back.setVisibility(View.VISIBLE);
        cancel = findViewById(R.id.cancel);
        other = findViewById(R.id.other);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When both the request code and the result code are 1003, page 1 of the mode "3" search
        // is reloaded with the last key, whatever the current flag is.
        if(requestCode==1003&&resultCode==1003){
            nowpage=1;
            getChendandata(1,key);
        }
    }
}
