/*
 * Lists the user's visits in a pull-to-refresh list, paged ten at a time from the visit endpoint
 * through POST requests that carry the status, the visit time and an optional time range as URL
 * parameters. The filter setters, the pull gestures, a tap on the empty text, onResume and
 * reloadData all lead to initData. Its callbacks replace the list for page 1, append a later page
 * only while it still matches nowPage, and step nowPage back when a later page fails or comes back
 * empty. The first successful page-1 response also stores the time and status maps in static
 * fields of FollowUpFragment and builds the filter bean that getFilterBean returns. Tapping a row
 * opens MyVisitDetailActivity for that visit.
 */
package com.obtania.salesmanage.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.volley.Request.Method;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.salesmanage.BaseActivity;
import com.obtania.salesmanage.BaseFragment;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.adapter.MyVisitAdapter;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.model.VisitCustomerModel;
import com.obtania.salesmanage.model.VisitListResultModel;
import com.obtania.salesmanage.ui.activity.IntentionMapActivity;
import com.obtania.salesmanage.ui.activity.MyVisitDetailActivity;
import com.obtania.salesmanage.ui.view.FilterView;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.JsonParser;
import com.obtania.salesmanage.utils.SharePreferencesUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class MyVisitFragment extends BaseFragment implements View.OnClickListener {

    private PullToRefreshListView myList;
    private MyVisitAdapter adapter;
    private HelperVolley helperVolley;
    private MyJsonObjectRequest myJsonRequest;
    private List<VisitCustomerModel> listData;
    private View rootView;
    private ScrollView empty;
    /**
     * pageSize stays 10 and is sent as page_size on every request.
     */
    private int nowPage = 1, pageSize = 10;
    private SharePreferencesUtil sharePreferencesUtil;
    private TextView emptyText;
    /**
     * The default of -1 is sent as visit_status until setCheckStatus or setStateAndVisitTime
     * changes it.
     */
    private int checkStatus = -1;//查找状态
    /**
     * Both maps start empty and are replaced by the server's maps on each successful page-1
     * response, so they can become null if the server sends none.
     */
    private LinkedHashMap<String, String> timeMap = new LinkedHashMap<>();
    private LinkedHashMap<String, String> statusMap = new LinkedHashMap<>();
    private String startTime = "";
    private String endTime = "";
    /**
     * The default "0" is sent as visit_time until setVisitTime changes it.
     */
    private String visitTime = "0";
    private FollowUpFragment.FollowFilterBean filterBean = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_intentions, container, false);
        initViews(rootView);

        helperVolley = HelperVolley.getInstance();
        sharePreferencesUtil = SharePreferencesUtil.getInstance();
        listData = new ArrayList<VisitCustomerModel>();
        adapter = new MyVisitAdapter(getActivity(), listData);
        String content = "<font color='#333333'>当前没有我的拜访</font><br />点击刷新";
        emptyText.setText(Html.fromHtml(content));
        myList.setAdapter(adapter);
        myList.setOnRefreshListener(new OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                nowPage = 1;
                initData(nowPage);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                nowPage++;
                initData(nowPage);
            }
        });
        // List positions run one ahead of listData indexes, so position 1 maps to listData index
        // 0.
        myList.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(getActivity(), MyVisitDetailActivity.class);
            intent.putExtra("cid", listData.get(position - 1).getCid());
            intent.putExtra("vid", listData.get(position - 1).getId());
            startActivity(intent);
        });
        emptyText.setOnClickListener(v -> {
            nowPage = 1;
            initData(1);
        });
        initData(nowPage);
        return rootView;
    }

    private void initViews(View rootView) {
        myList = rootView.findViewById(R.id.my_list);
        emptyText = rootView.findViewById(R.id.emptyText);
        empty = rootView.findViewById(R.id.empty);
    }

    /**
     * Each filter setter keeps its value for all later loads and restarts from page 1.
     */
    public void setCheckStatus(int state) {
        this.checkStatus = state;
        nowPage = 1;
        initData(1);
    }

    /**
     * The argument is stored in visitTime, which is sent as visit_time, not in startTime.
     */
    public void setVisitTime(String startTime) {
        this.visitTime = startTime;
        nowPage = 1;
        initData(1);
    }

    public void setStateAndVisitTime(int checkStateTime, String startState, String endState) {
        this.checkStatus = checkStateTime;
        this.startTime = startState;
        this.endTime = endState;
        nowPage = 1;
        initData(1);
    }

    /**
     * While the list's own refresh is running, this returns without sending a second request.
     */
    public void refresh() {
        if (myList.isRefreshing()) {
            return;
        }
        FragmentActivity activity = getActivity();
        if (activity instanceof BaseActivity) {
            BaseActivity act = (BaseActivity) activity;
            act.showLoadingDialog();
        }
        nowPage = 1;
        initData(1);
    }

    public FollowUpFragment.FollowFilterBean getFilterBean() {
        return filterBean;
    }

    /**
     * Rolls back a page increment only if startpage is still the newest page. For example, with
     * nowPage 4, an empty page 4 sets nowPage to 3, so the next pull-up asks for page 4 again; if
     * nowPage was reset to 1 meanwhile, nothing changes.
     */
    private void stepBackPage(int startpage) {
        if (startpage > 1 && startpage == nowPage) {
            nowPage--;
        }
    }

    /**
     * Each call sends one request; the URL always carries the page, page size, status, visit time
     * and token, in that order.
     */
    private void initData(int startpage) {
        final FragmentActivity activity = getActivity();
        if (activity instanceof BaseActivity) {
            BaseActivity act = (BaseActivity) activity;
            act.showLoadingDialog();
        }

        StringBuilder sb = new StringBuilder(Constants.VISIT_URL);
        sb.append("&page=").append(startpage);
        sb.append("&page_size=").append(pageSize);
        sb.append("&visit_status=").append(checkStatus);
        sb.append("&visit_time=").append(visitTime);

        sb.append("&token=").append(sharePreferencesUtil.getStringValue(Constants.USERTOKEN));
        String url = sb.toString();

        // The range parameters are added only when startTime is non-empty; endTime is then
        // appended even if it is empty.
        if (startTime.length() > 0 && endTime.length() >= 0) {
            sb = new StringBuilder(url);
            sb.append("&visit_start_time=").append(startTime);
            sb.append("&visit_end_time=" + endTime);
            url = sb.toString();
        }

        // The parameters travel in the URL even though the request is a POST.
        myJsonRequest = new MyJsonObjectRequest(Method.POST, url,

                new Listener<JSONObject>() {

                    public void onResponse(JSONObject response) {
                        // The activity captured when the request was made is checked, so a
                        // response arriving after it finishes is ignored.
                        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
                        if (activity instanceof BaseActivity) {
                            BaseActivity act = (BaseActivity) activity;
                            act.cacelWaitingDialog();
                        }
                        // A later page requested before the page counter was reset is no longer wanted.
                        if (startpage > 1 && startpage != nowPage) return;
                        if (myList != null && myList.isRefreshing()) {
                            myList.onRefreshComplete();
                        }
                        // A null result from the parser is handled like a failed result in the
                        // else branch below.
                        VisitListResultModel tcm = JsonParser.getInstance().convertJsonToObj(response.toString(), VisitListResultModel.class);
                        if (tcm != null && tcm.getResult() == 0) {
                            if (tcm.getData() != null) {
                                if (startpage == 1) {
                                    listData = tcm.getData().getList();
                                    // A missing list becomes an empty one, so the adapter never
                                    // receives null and the empty view is shown.
                                    if (listData == null) {
                                        listData = new ArrayList<VisitCustomerModel>();
                                    }
                                    if (listData == null || listData.isEmpty()) {
                                        Toast.makeText(activity, "未查找到我的拜访", Toast.LENGTH_SHORT).show();
                                        emptyText.setVisibility(View.VISIBLE);
                                        myList.setEmptyView(empty);
                                    }
                                    adapter.setNewDate(listData);
                                    adapter.notifyDataSetChanged();
                                    // The maps are stored in static fields of FollowUpFragment,
                                    // which lets other code read them without holding this
                                    // fragment.
                                    timeMap = tcm.getData().getVisit_time_list();
                                    statusMap = tcm.getData().getVisit_status_list();
                                    FollowUpFragment.timeMap = timeMap;
                                    FollowUpFragment.statusMap = statusMap;

                                    // The filter bean is built only once; later page-1 responses
                                    // refresh the maps but not its entries.
                                    if (filterBean == null) {
                                        filterBean = new FollowUpFragment.FollowFilterBean();
                                        filterBean.times.add(new PhoneBookFragment.Time("上门时间", "no", "ne", false));
                                        if (statusMap != null) {
                                            Set<String> set = statusMap.keySet();
                                            Iterator<String> iterator = set.iterator();
                                            filterBean.checkStateList = new ArrayList<>();

                                            boolean isFirst = true;
                                            // Adds one condition per status entry in the
                                            // LinkedHashMap's insertion order, passing true as the
                                            // third argument only for the first entry.
                                            while (iterator.hasNext()) {
                                                String key = iterator.next();
                                                FilterView.FilterConditionBean filterConditionBean = new FilterView.FilterConditionBean(statusMap.get(key), key, isFirst);
                                                filterBean.checkStateList.add(filterConditionBean);
                                                isFirst = false;
                                            }
                                        }
                                    }
                                } else {
                                    if (tcm.getData().getList() != null) {
                                        List<VisitCustomerModel> da = tcm.getData().getList();
                                        // An empty later page steps nowPage back; the loop then
                                        // adds nothing, and the adapter is still refreshed with
                                        // the unchanged list.
                                        if (da.isEmpty()) stepBackPage(startpage);
                                        for (int k = 0; k < da.size(); k++) {
                                            listData.add(da.get(k));
                                        }
                                        adapter.setNewDate(listData);
                                        adapter.notifyDataSetChanged();
                                    } else {
                                        Toast.makeText(activity, "已无更多数据", Toast.LENGTH_SHORT).show();
                                        stepBackPage(startpage);
                                    }

                                }
                                // After a page-1 load, the list scrolls back to the top if it has
                                // any rows.
                                if (1 == startpage) {
                                    if (adapter.getCount() > 0) {
                                        myList.getRefreshableView().setSelection(0);
                                    }
                                }
                            } else {
                                // This branch tests nowPage, which the stale-page check above has
                                // already matched to startpage for any later page.
                                if (nowPage == 1) {
                                    Toast.makeText(activity, "暂无我的拜访数据", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(activity, "暂无更多数据", Toast.LENGTH_SHORT).show();
                                }
                                stepBackPage(startpage);
                            }
                        } else {
                            // A failed result or unparsable response also rolls back a later page,
                            // so the next pull-up retries the same page.
                            stepBackPage(startpage);
                            if (tcm != null) {
                                Toast.makeText(activity, tcm.getMessage(), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(activity, "未查找到我的拜访", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }, new ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
                if (activity instanceof BaseActivity) {
                    BaseActivity act = (BaseActivity) activity;
                    act.cacelWaitingDialog();
                }
                // Unlike onResponse, errors do not check for stale pages; stepBackPage alone keeps
                // nowPage correct.
                if (myList.isRefreshing()) {
                    myList.onRefreshComplete();
                }
                stepBackPage(startpage);
                Toast.makeText(activity, R.string.netbroken, Toast.LENGTH_SHORT).show();
            }
        });
        myJsonRequest.setShouldCache(false);
        helperVolley.getRequestQueue().add(myJsonRequest);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The static flag is cleared before reloading, so a single request for a refresh causes
        // only one reload.
        if (Constants.GOTO_REFRESH_INTENTION) {
            Constants.GOTO_REFRESH_INTENTION = false;
            initData(1);
            nowPage = 1;
        }
    }

    @Override
    public void onClick(View v) {
        // Only the R.id.jiahao view acts on a click; it opens IntentionMapActivity.
        switch (v.getId()) {
            case R.id.jiahao:
                Intent intent = new Intent(getActivity(), IntentionMapActivity.class);
                getActivity().startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Both page-1 reload paths here request page 1 and then set nowPage, so a response that
     * arrives later sees nowPage as 1.
     */
    public void reloadData() {
        initData(1);
        nowPage = 1;
    }
}
