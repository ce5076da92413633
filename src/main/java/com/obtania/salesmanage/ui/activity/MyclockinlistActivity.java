/*
 * Shows the user's own clock-in records in a pull-to-refresh list, loaded one page at a time from
 * a JSON endpoint through the shared Volley queue. initData builds the request URL from the
 * requested page, the selected time filter clockTime and the stored user token. It parses the
 * reply with Gson, then either replaces the list (page 1) or appends to it (later pages). The
 * pull-down, pull-up, empty-view tap and result handlers all share nowPage, and stepBackPage
 * undoes a pull-up's increment when that page fails or is empty. Each page-1 reply also fills
 * clockTimeMap, and the time-filter dialog will not open until that map has entries.
 */
package com.obtania.salesmanage.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.salesmanage.BaseActivity;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.adapter.MyVisitClockListAdapter;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.model.MyVisitClockListModel;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.SharePreferencesUtil;
import com.obtania.salesmanage.utils.enums.VisitEnum;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MyclockinlistActivity extends BaseActivity {
    private ImageView back;
    private ImageView right_icon;
    private MyJsonObjectRequest myJsonObjectRequest;
    private SharePreferencesUtil sharePreferencesUtil;
    private PullToRefreshListView pullListView;
    private ScrollView emptyView;
    private TextView emptyText;
    private MyVisitClockListAdapter adapter;
    private LinearLayout search_by_time_ll;
    /**
     * Backing list for the adapter. A page-1 reply replaces this reference with the response's own
     * list, so the adapter is handed the new list through setList each time.
     */
    private List<MyVisitClockListModel.Punchlist> listData;
    /**
     * 1-based page number of the latest request that was kept; the next pull-up builds on it.
     */
    private int nowPage = 1;
    private TextView search_by_time_tv;

    /**
     * Static, so it outlives this activity and holds the time options (code to display name) from
     * the last page-1 reply, in insertion order. It stays empty, or becomes null, until such a
     * reply arrives, and the time filter refuses to open in that case.
     */
    public static LinkedHashMap<String,String> clockTimeMap = new LinkedHashMap<String,String>();
    public static final int CHOOSE_TIME_LEVEL_REQUEST_CODE = 10111;//选择时间层级
    public static final int CHOOSE_TIME_LEVEL_RESPONSE_CODE = 10112;
    /**
     * Starts at 0 and is sent as clock_time on every request; a dialog result replaces it with the
     * chosen code.
     */
    private int clockTime = 0;//打卡实际请求的时间ID
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myclockin_list);
        myJsonObjectRequest = null;
        sharePreferencesUtil = SharePreferencesUtil.getInstance();
        listData = new ArrayList<MyVisitClockListModel.Punchlist>();
        // The adapter gets the screen width in pixels, read once here.
        adapter = new MyVisitClockListAdapter(this, listData, getWindowManager().getDefaultDisplay().getWidth());
        initViews();
        initData(nowPage);
        initListeners();

    }

    private void initViews() {

        setTitle("我的打卡");

        back = findViewById(R.id.fahui);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        right_icon = findViewById(R.id.right_icon);
        right_icon.setVisibility(View.VISIBLE);
        right_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyclockinlistActivity.this,
                        SearchMyVisitActivity.class);
                intent.putExtra("flag", VisitEnum.CLOCK.getVisitValue());
                startActivity(intent);
            }
        });
        // -----------------------------------------------------
        search_by_time_tv = findViewById(R.id.search_by_time_tv);
        search_by_time_ll = findViewById(R.id.search_by_time_ll);
        pullListView = findViewById(R.id.pulllist);
        // BOTH enables pull-down, which reloads page 1, and pull-up, which requests the next page.
        pullListView.setMode(PullToRefreshBase.Mode.BOTH);
        emptyView = findViewById(R.id.empty);
        emptyText = findViewById(R.id.emptyText);
        emptyText.setText(Html.fromHtml("<font color='#333333'>当前没有打卡信息</font><br />点击刷新"));
        emptyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the empty text restarts from page 1 and keeps the current time filter.
                nowPage = 1;
                initData(nowPage);
            }
        });
        pullListView.setAdapter(adapter);
        search_by_time_ll.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // 跳转到层级选择界面
                Intent intent = new Intent(MyclockinlistActivity.this,DialogActivity.class);
                // The dialog receives two parallel lists built in the map's order, so index i in
                // keys and in values describes the same option.
                Bundle myBundle = new Bundle();
                List<String> keys = new ArrayList<String>();
                List<String> values = new ArrayList<String>();
                if(clockTimeMap!=null&&clockTimeMap.size()>0){
                    for(Map.Entry<String,String> entry: clockTimeMap.entrySet()){
                        keys.add(entry.getKey());
                        values.add(entry.getValue());
                    }
                    myBundle.putSerializable("keys", (Serializable)keys);
                    myBundle.putSerializable("values",(Serializable)values);
                    myBundle.putInt("lable", 21);
                    intent.putExtra("bundle", myBundle);
                    startActivityForResult(intent, CHOOSE_TIME_LEVEL_REQUEST_CODE);
                }else {
                    Toast.makeText(MyclockinlistActivity.this,"暂无打卡日期信息",Toast.LENGTH_SHORT).show();
                }


            }
        });
    }

    private void initListeners() {
        pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                nowPage = 1;
                initData(nowPage);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The page number advances before the response arrives and steps back if that
                // page fails or brings nothing.
                nowPage++;
                initData(nowPage);
            }
        });
    }


    private void initData(final int p) {

        // For example, page 2 with no filter chosen yields ...&page=2&clock_time=0&token= followed
        // by the stored token.
        String url = Constants.DAKA_LIST + "&page=" + p + "&clock_time=" + clockTime + "&token=" + sharePreferencesUtil.getStringValue(Constants.USERTOKEN);

        // The callbacks use the final parameter p, so they know which page this reply belongs to
        // even if nowPage has changed since the request was sent.
        myJsonObjectRequest = new MyJsonObjectRequest(url, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // The refresh spinner stops before the reply is parsed, whatever the outcome.
                if (pullListView.isRefreshing()) {
                    pullListView.onRefreshComplete();
                }

                Gson gson = new Gson();
                MyVisitClockListModel myVisitClockListModel = gson.fromJson(response.toString(),
                        MyVisitClockListModel.class);
                // A result of 0 is treated as success. Any other value shows the server's message
                // and rolls back a pull-up page.
                if (myVisitClockListModel.getResult() == 0) {

                    if (myVisitClockListModel.getData().getList() != null) {
                        // The branch reads the requested page p, not the nowPage field. Page 1
                        // replaces listData with the response's own list, and later pages append
                        // to whatever list is current.
                        if (p == 1) {
                            listData = myVisitClockListModel.getData().getList();
                            if (listData == null || listData.isEmpty()) {
                                Toast.makeText(MyclockinlistActivity.this, "未查找到我的打卡记录", Toast.LENGTH_SHORT).show();
                                emptyText.setVisibility(View.VISIBLE);
                                pullListView.setEmptyView(emptyText);
                            }
                            adapter.setList(listData);
                            adapter.notifyDataSetChanged();
                            // Only page-1 replies refresh the options offered by the time filter.
                            clockTimeMap = myVisitClockListModel.getData().getVisit_time_list();
                        } else {
                            // An empty later page means the end has been reached. For example,
                            // with pages 1 and 2 loaded, a pull-up sets nowPage to 3; an empty
                            // page 3 brings it back to 2, so the next pull-up asks for page 3
                            // again.
                            if (!myVisitClockListModel.getData().getList().isEmpty()) {
                                List<MyVisitClockListModel.Punchlist> objects = myVisitClockListModel.getData().getList();
                                for (int i = 0; i < objects.size(); i++) {
                                    listData.add(objects.get(i));
                                }

                                adapter.setList(listData);
                                adapter.notifyDataSetChanged();
                            } else {
                                stepBackPage(p);
                                Toast.makeText(MyclockinlistActivity.this, "已无更多数据",
                                        Toast.LENGTH_SHORT).show();

                            }
                        }
                    } else {
                        // A null list on page 1 clears the display with a fresh empty list. Unlike
                        // the empty-list branch above, this one does not attach the empty view.
                        if (p == 1) {
                            listData = new ArrayList<MyVisitClockListModel.Punchlist>();
                            adapter.setList(listData);
                            adapter.notifyDataSetChanged();
                            Toast.makeText(MyclockinlistActivity.this, "暂无我的打卡数据",
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            stepBackPage(p);
                            Toast.makeText(MyclockinlistActivity.this, "暂无更多数据",
                                    Toast.LENGTH_SHORT).show();
                        }

                    }

                } else {
                    stepBackPage(p);
                    Toast.makeText(MyclockinlistActivity.this,
                            myVisitClockListModel.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError arg0) {
                if (pullListView.isRefreshing()) {
                    pullListView.onRefreshComplete();
                }
                stepBackPage(p);
                Toast.makeText(MyclockinlistActivity.this, R.string.netbroken,
                        Toast.LENGTH_SHORT).show();
            }
        });

        myJsonObjectRequest.setShouldCache(false);
        HelperVolley.getInstance().getRequestQueue().add(myJsonObjectRequest);
    }

    /**
     * Rolls back only when p is above 1 and is still the current page, so nowPage never drops
     * below 1. If the user has reset to page 1 while a page-3 request was pending, a failure of
     * that page leaves the reset in place.
     */
    private void stepBackPage(int p) {
        if (p > 1 && nowPage == p) {
            nowPage--;
        }
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Here 1003 must match as both request and result code, and a match reloads from page 1
        // with the current filter.
        if (requestCode == 1003
                && resultCode == 1003) {
            nowPage = 1;
            initData(nowPage);
        }else if (requestCode == CHOOSE_TIME_LEVEL_REQUEST_CODE
                && resultCode == CHOOSE_TIME_LEVEL_RESPONSE_CODE) {
            // The chosen code comes back as a string and is parsed to int, so a non-numeric value
            // throws NumberFormatException. The list then reloads from page 1 under the new
            // filter.
            clockTime = Integer.valueOf(data.getStringExtra("time_code"));
            String clockTimeName = data.getStringExtra("time_name");
            search_by_time_tv.setText(clockTimeName);
            nowPage = 1;
            initData(nowPage);
        }
    }

    // 刷新数据
    public void reloadData() {
        // nowPage may be set after the call, because the response branches on the page it asked
        // for.
        initData(1);
        nowPage = 1;
    }
}
