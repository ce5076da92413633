/*
 * Shows the user's clock-in records as a paged pull-to-refresh list, loaded with Volley from
 * Constants.DAKA_LIST with page, clock_time and token parameters. The field nowPage holds the page
 * last requested: pull down, the empty text and filter changes reset it to 1, pull up increments
 * it, and stepBackPage undoes that increment when a later page fails or comes back empty. Each
 * load cancels the previous request, and onDestroyView cancels the last one. Page-1 responses
 * replace the list and refresh the static clockTimeMap, which the time filter button offers in
 * DialogActivity; the chosen code returns through onActivityResult.
 */
package com.obtania.salesmanage.ui.fragment.memcusmanager;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.adapter.MyVisitClockListAdapter;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.model.MyVisitClockListModel;
import com.obtania.salesmanage.ui.activity.DialogActivity;
import com.obtania.salesmanage.ui.activity.SearchMyVisitActivity;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.SharePreferencesUtil;
import com.obtania.salesmanage.utils.enums.VisitEnum;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MyClockInFragment extends Fragment {

    public static final int CHOOSE_TIME_LEVEL_REQUEST_CODE = 10111;
    public static final int CHOOSE_TIME_LEVEL_RESPONSE_CODE = 10112;
    /**
     * Static and empty until a page-1 response fills it; while it is empty, the time button shows
     * a toast instead of the dialog.
     */
    public static LinkedHashMap<String, String> clockTimeMap = new LinkedHashMap<>();
    private PullToRefreshListView pullListView;
    private TextView emptyText;
    /**
     * Shared with the adapter: page 1 replaces the reference and rebinds it, and later pages
     * append to it.
     */
    private List<MyVisitClockListModel.Punchlist> listData;
    private MyVisitClockListAdapter adapter;
    private ImageView sou;
    private ScrollView emptyView;
    private SharePreferencesUtil sharePreferencesUtil;
    /**
     * Kept so the next load or view teardown can cancel it.
     */
    private MyJsonObjectRequest myJsonObjectRequest = null;
    /**
     * One-based page of the latest request.
     */
    private int nowPage = 1;
    /**
     * Sent as clock_time with every request; it is 0 until a filter is chosen.
     */
    private int clockTime = 0;
    private LinearLayout search_by_time_ll;
    private TextView search_by_time_tv;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View parentView = inflater.inflate(R.layout.activity_myclockin_li_st,
                container, false);
        sharePreferencesUtil = SharePreferencesUtil.getInstance();
        listData = new ArrayList<>();
        adapter = new MyVisitClockListAdapter(getActivity(), listData, getActivity().getWindowManager().getDefaultDisplay().getWidth());
        initViews(parentView);
        // Loading starts before the listeners are attached; the listeners only affect later user
        // actions.
        initData(nowPage);
        initListeners();
        return parentView;
    }

    private void initViews(View parentView) {
        TextView title = parentView.findViewById(R.id.title);
        title.setText("我的打卡");
        sou = parentView.findViewById(R.id.sou);
        sou.setVisibility(View.VISIBLE);

        search_by_time_ll = parentView.findViewById(R.id.search_by_time_ll);
        search_by_time_tv = parentView.findViewById(R.id.search_by_time_tv);

        pullListView = (PullToRefreshListView) parentView
                .findViewById(R.id.pulllist);
        // BOTH enables pulling in both directions, which drives the two callbacks in
        // initListeners.
        pullListView.setMode(Mode.BOTH);
        emptyView = (ScrollView) parentView
                .findViewById(R.id.empty);
        emptyText = parentView.findViewById(R.id.emptyText);
        emptyText.setText(Html.fromHtml("<font color='#333333'>当前没有打卡信息</font><br />点击刷新"));
        // Tapping the empty text reloads from page 1.
        emptyText.setOnClickListener(v -> {
            nowPage = 1;
            initData(nowPage);
        });
        pullListView.setAdapter(adapter);
        search_by_time_ll.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), DialogActivity.class);
            Bundle bundle = new Bundle();
            List<String> keys = new ArrayList<String>();
            List<String> sources = new ArrayList<String>();
            if (clockTimeMap != null && clockTimeMap.size() > 0) {
                for (Map.Entry<String, String> entry : clockTimeMap.entrySet()) {
                    keys.add(entry.getKey());
                    sources.add(entry.getValue());
                }
                bundle.putSerializable("keys", (Serializable) keys);
                bundle.putSerializable("values", (Serializable) sources);
                bundle.putInt("lable", 21);
                intent.putExtra("bundle", bundle);
                startActivityForResult(intent, CHOOSE_TIME_LEVEL_REQUEST_CODE);
            } else {
                Toast.makeText(getActivity(), "暂无打卡日期信息", Toast.LENGTH_SHORT).show();
            }
        });

        sou.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(),
                    SearchMyVisitActivity.class);
            intent.putExtra("flag", VisitEnum.CLOCK.getVisitValue());
            startActivity(intent);
        });
    }

    private void initListeners() {
        pullListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                nowPage = 1;
                initData(nowPage);

            }

            @Override
            public void onPullUpToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                // The page is advanced before the request. For example, nowPage 3 becomes 4, and
                // an empty or failed response steps it back to 3.
                nowPage++;
                initData(nowPage);

            }
        });

    }

    /**
     * Setting a new filter resets paging and reloads page 1 with that clock_time.
     */
    public void setClockTime(int clockTime) {
        this.clockTime = clockTime;
        nowPage = 1;
        initData(nowPage);
    }

    private void initData(int page) {
        // The token is read from preferences on every load, so the URL always uses the current
        // value.
        String url = Constants.DAKA_LIST + "&page=" + page + "&clock_time=" + clockTime + "&token=" + sharePreferencesUtil.getStringValue(Constants.USERTOKEN);
        // Cancelling the older request means Volley will not deliver its response, so a slow
        // earlier page cannot overwrite newer data.
        if (myJsonObjectRequest != null) {
            myJsonObjectRequest.cancel();
        }
        myJsonObjectRequest = new MyJsonObjectRequest(url, new Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // The refresh indicator is stopped on both the success path and the error path.
                if (pullListView.isRefreshing()) {
                    pullListView.onRefreshComplete();
                }
                MyVisitClockListModel model = new Gson().fromJson(response.toString(), MyVisitClockListModel.class);
                // A result of 0 counts as success; any other value shows the server message and
                // steps back the page.
                if (model.getResult() == 0) {
                    if (model.getData().getList() != null) {
                        // The branch checks nowPage at the time the response arrives, while
                        // stepBackPage uses the page that was sent.
                        if (nowPage == 1) {
                            listData = model.getData().getList();
                            if (listData == null || listData.isEmpty()) {
                                Toast.makeText(getActivity(), "未查找到我的打卡记录", Toast.LENGTH_SHORT).show();
                                emptyText.setVisibility(View.VISIBLE);
                                pullListView.setEmptyView(emptyText);
                            }
                            adapter.setList(listData);
                            adapter.notifyDataSetChanged();
                            // The time filter choices are refreshed only from page-1 responses.
                            clockTimeMap = model.data.getVisit_time_list();
                        } else {
                            // An empty later page means the end of the data, so the page count is
                            // stepped back.
                            if (!model.getData().getList().isEmpty()) {
                                List<MyVisitClockListModel.Punchlist> list = model.getData().getList();
                                for (int i = 0; i < list.size(); i++) {
                                    listData.add(list.get(i));
                                }
                                adapter.setList(listData);
                                adapter.notifyDataSetChanged();
                            } else {
                                stepBackPage(page);
                                Toast.makeText(getActivity(), "已无更多数据", Toast.LENGTH_SHORT).show();

                            }
                        }
                    } else {
                        // A missing list clears the view on page 1; on later pages it only steps
                        // back the page.
                        if (nowPage == 1) {
                            listData = new ArrayList<>();
                            adapter.setList(listData);
                            adapter.notifyDataSetChanged();
                            Toast.makeText(getActivity(), "暂无我的打卡数据", Toast.LENGTH_SHORT).show();
                        } else {
                            stepBackPage(page);
                            Toast.makeText(getActivity(), "暂无更多数据", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    stepBackPage(page);
                    Toast.makeText(getActivity(), model.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (pullListView.isRefreshing()) {
                    pullListView.onRefreshComplete();
                }
                stepBackPage(page);
                Toast.makeText(getActivity(), R.string.netbroken,
                        Toast.LENGTH_SHORT).show();
            }
        });
        myJsonObjectRequest.setShouldCache(false);
        HelperVolley.getInstance().getRequestQueue().add(myJsonObjectRequest);
    }

    /**
     * The page is decremented only when it is above 1 and nowPage still equals it, so a reset to 1
     * or another pull in the meantime is not undone. For example, page 2 fails with nowPage 2, so
     * nowPage becomes 1; if nowPage had already been reset to 1, it stays 1.
     */
    private void stepBackPage(int page) {
        if (page > 1 && nowPage == page) {
            nowPage--;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This request and result code pair reloads from page 1.
        if (requestCode == 1003 && resultCode == 1003) {
            nowPage = 1;
            initData(nowPage);
        } else if (requestCode == CHOOSE_TIME_LEVEL_REQUEST_CODE && resultCode == CHOOSE_TIME_LEVEL_RESPONSE_CODE) {
            // The code arrives as a string and is parsed into the int sent as clock_time.
            clockTime = Integer.valueOf(data.getStringExtra("time_code"));
            String time_name = data.getStringExtra("time_name");
            search_by_time_tv.setText(time_name);
            nowPage = 1;
            initData(nowPage);
        }
    }

    public void reloadData() {
        // Setting nowPage after the call is harmless, because the response is delivered later on
        // the main thread and reads nowPage then.
        initData(1);
        nowPage = 1;
    }

    @Override
    public void onDestroyView() {
        // Cancelling here stops a pending response from touching the views of a destroyed view
        // hierarchy.
        if (myJsonObjectRequest != null) {
            myJsonObjectRequest.cancel();
        }
        super.onDestroyView();
    }


}
