/*
 * Shows a paged, pull-to-refresh list of customers fetched with checkstatus=1, and opens a
 * customer's detail screen when a row is tapped. Every load goes through initdata, which builds
 * the search URL from the stored token and a page number and queues an uncached Volley request.
 * The response replaces the list when nowpage is 1 and appends to it otherwise. nowpage is shared
 * by the pull handlers, refresh, reloadData, onResume and both callbacks. onResume reloads only
 * while the shared Constants.GOTO_REFRESH_CONTACT flag is set, and clears it.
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

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.salesmanage.BaseActivity;
import com.obtania.salesmanage.BaseFragment;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.model.Customers;
import com.obtania.salesmanage.model.CustomersAdapter;
import com.obtania.salesmanage.model.CustomersResult;
import com.obtania.salesmanage.ui.activity.Intentioner_dedialsActivity;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.JsonParser;
import com.obtania.salesmanage.utils.LogUtil;
import com.obtania.salesmanage.utils.SharePreferencesUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 待联系客户请求(checkstatus=1)
 */
public class ContactFragment extends BaseFragment {
    private PullToRefreshListView myList;
    CustomersAdapter adapter;
    MyJsonObjectRequest myjsonrequest;
    /**
     * Rows shown by the adapter: replaced by the first page's list, then grown by each later page.
     */
    List<Customers> listdata;
    HelperVolley helperVolly;
    /**
     * Highest page asked for so far; when a response arrives, 1 means replace the rows and
     * anything larger means append.
     */
    int nowpage = 1;
    String url;
    private TextView emptyText;
    private ScrollView empty;

    View mrootview;
    SharePreferencesUtil sharePreferencesUtil;//存储令牌

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mrootview = inflater.inflate(R.layout.fragment_intentions, container, false);
        initViews(mrootview);
        helperVolly = HelperVolley.getInstance();
        sharePreferencesUtil = SharePreferencesUtil.getInstance();
        listdata = new ArrayList<>();
        adapter = new CustomersAdapter(getActivity(), listdata, this);
        // Dark grey first line plus a tap-to-refresh prompt; the click listener set below reloads
        // page 1.
        emptyText.setText(Html.fromHtml("<font color='#333333'>当前没有待联系客户</font><br />点击刷新"));
        myList.setAdapter(adapter);
        initdata(1);
        myList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // nowpage is reset after page 1 is queued; this works because the response arrives
                // later, when nowpage is already 1.
                initdata(1);
                nowpage = 1;
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pre-incremented so page 2 follows page 1; the error callback hands the page back
                // if the request fails.
                ++nowpage;
                initdata(nowpage);
            }
        });

        myList.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(getActivity(), Intentioner_dedialsActivity.class);
            intent.putExtra("ishighintion", true);
            // position counts the list's pull-to-refresh header row, so position - 1 is the index
            // into listdata.
            intent.putExtra("cid", listdata.get(position - 1).getCid());//获取cid
            startActivity(intent);
        });
        emptyText.setOnClickListener(v -> initdata(1));
        return mrootview;

    }

    private void initViews(View view) {
        myList = view.findViewById(R.id.my_list);
        emptyText = view.findViewById(R.id.emptyText);
        empty = view.findViewById(R.id.empty);
    }

    public void refresh() {
        // Ignored mid-pull, so no loading dialog and no second page-1 request start on top of the
        // running one.
        if (myList.isRefreshing()) return;
        FragmentActivity activity = getActivity();
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).showLoadingDialog();
        }
        nowpage = 1;
        initdata(1);
    }

    /**
     * The activity is captured when the request is built, so each callback can see whether it has
     * since finished or been destroyed and return without touching views.
     */
    private void initdata(final int pageNo) {
        final FragmentActivity activity = getActivity();
        // The page number is the last query parameter, so the same URL with a different page asks
        // for the next slice.
        url = Constants.SEARCH_URL + "&checkstatus=1" + "&token=" + sharePreferencesUtil.getStringValue(Constants.USERTOKEN) + "&page=" + pageNo;

        myjsonrequest = new MyJsonObjectRequest(url, response -> {

            if (activity == null || activity.isDestroyed() || activity.isFinishing() || myList == null)
                return;
            if (activity instanceof BaseActivity) {
                ((BaseActivity) activity).cacelWaitingDialog();
            }
            // Stops the pull indicator for whichever pull started this load; refresh() and
            // onResume loads have none running.
            if (myList.isRefreshing()) {
                myList.onRefreshComplete();
            }

            CustomersResult result = JsonParser.getInstance().convertJsonToObj(response.toString(), CustomersResult.class);
            // Any other result code, or a missing data block, leaves the list and nowpage
            // unchanged.
            if (result.getResult() == 0 && result.getData() != null) {
                // Chosen by nowpage, not pageNo, so a late page-2 reply that lands after a pull
                // down was started still counts as appending.
                if (nowpage == 1) {
                    listdata = result.getData().getCustomers_list();//此时listdata仅保存查询结果第一页的客户数据
                    if (listdata == null) {
                        // The toast is shown only while this fragment is the visible page.
                        if (getUserVisibleHint())
                            Toast.makeText(getActivity(), "未查找到待联系客户", Toast.LENGTH_SHORT).show();
                        myList.setEmptyView(empty);
                        adapter.setnewDate(listdata);//当查询结果为空时，此句可清空适配器（adapter），同时清空页面显示数据
                        adapter.notifyDataSetChanged();
                    } else {
                        adapter.setnewDate(listdata);
                        adapter.notifyDataSetChanged();
                    }

                } else {

                    // A later page with no list leaves both the rows and nowpage as they are.
                    if (result.getData().getCustomers_list() != null) {
                        List<Customers> data = result.getData().getCustomers_list();
                        for (int k = 0; k < data.size(); k++) {
                            listdata.add(data.get(k));
                        }
                        adapter.setnewDate(listdata);
                        adapter.notifyDataSetChanged();
                    }
                }
                // After a first-page load the list scrolls back to the top row.
                if (1 == pageNo && adapter.getCount() > 0) {
                    myList.getRefreshableView().setSelection(0);
                }
            }
        }, error -> {
            // A failed load-more hands its page back, so the next pull up asks for it again.
            if (pageNo > 1 && nowpage == pageNo) {
                // Example: pulls up to page 3 set nowpage to 3; if page 3 fails it drops to 2 and
                // the next pull up asks for page 3 again. If a pull down has meanwhile set nowpage
                // to 1, it is left alone.
                nowpage = pageNo - 1;
            }
            // The page is handed back before this check, so the counter stays right even when the
            // screen has gone.
            if (activity == null || activity.isDestroyed() || activity.isFinishing() || myList == null)
                return;
            if (activity instanceof BaseActivity) {
                ((BaseActivity) activity).cacelWaitingDialog();
            }
            if (myList.isRefreshing()) {
                myList.onRefreshComplete();
            }
            Toast.makeText(getActivity(), R.string.netbroken, Toast.LENGTH_SHORT).show();

        });
        myjsonrequest.setShouldCache(false);//强制刷新
        helperVolly.getRequestQueue().add(myjsonrequest);
    }

    @Override
    public void onDestroyView() {
        if (adapter != null) {
            // Closes any time picker the adapter has open before the views are released.
            adapter.dismissTimePicker();
        }
        // Drops queued requests tagged addVisitPlanTime along with the views.
        HelperVolley.getInstance().getRequestQueue().cancelAll("addVisitPlanTime");
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtil.e("IntentionFragment", "" + Constants.GOTO_REFRESH_INTENTION);
        if (Constants.GOTO_REFRESH_CONTACT) {//取GOTO_REFRESH_CONTACT
            // Cleared first, so the flag triggers one reload per time it is set.
            Constants.GOTO_REFRESH_CONTACT = false;

            initdata(1);
            nowpage = 1;
        }
    }

    /**
     * Asks for page 1; the reply arrives after nowpage is reset, so it replaces the rows.
     */
    public void reloadData() {
        initdata(1);
        nowpage = 1;
    }
}
