/*
 * Shows a paged, pull-to-refresh list of customers fetched with checkstatus=2, opens a customer's
 * detail screen on a row tap, and opens IntentionMapActivity from onClick for the view with id
 * jiahao. initData builds the search URL from the stored token and a page number and queues an
 * uncached Volley request. On success, nowpage decides whether the result replaces the rows (page
 * 1) or is appended to them. stepBackPage hands a page back when a later page fails or returns no
 * list, so the next pull up asks for it again. onResume reloads page 1 only when
 * Constants.GOTO_REFRESH_INTENTION is set, clearing the flag first.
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
import com.obtania.salesmanage.ui.activity.IntentionMapActivity;
import com.obtania.salesmanage.ui.activity.Intentioner_dedialsActivity;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.JsonParser;
import com.obtania.salesmanage.utils.LogUtil;
import com.obtania.salesmanage.utils.SharePreferencesUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 高意向客户
 * <p>
 * 高意向客户，高意向请求(checkstatus=2)
 */
public class IntentionFragment extends BaseFragment implements View.OnClickListener {
    private PullToRefreshListView myList;
    private CustomersAdapter adapter;
    MyJsonObjectRequest myjsonrequest;
    /**
     * Rows shown by the adapter; after a first-page response it is never null, because an empty
     * result is swapped for a new empty list.
     */
    private List<Customers> listdata;
    HelperVolley helperVolly;
    /**
     * Highest page asked for; read by the response callback to choose between replacing and
     * appending, and lowered by stepBackPage.
     */
    private int nowpage = 1;
    private TextView emptyText;
    private ScrollView empty;
    private View mrootview;
    private SharePreferencesUtil sharePreferencesUtil;//存储令牌

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mrootview = inflater.inflate(R.layout.fragment_intentions, container, false);
        initViews(mrootview);
        helperVolly = HelperVolley.getInstance();
        sharePreferencesUtil = SharePreferencesUtil.getInstance();
        listdata = new ArrayList<>();
        adapter = new CustomersAdapter(getActivity(), listdata,this);
        // Dark grey first line plus a tap-to-refresh prompt; tapping it resets nowpage and reloads
        // page 1.
        emptyText.setText(Html.fromHtml("<font color='#333333'>当前没有保护客户</font><br />点击刷新"));
        myList.setAdapter(adapter);
        initData(1);
        myList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                initData(1);
                // Reset after page 1 is queued; the response is delivered later, so it still sees
                // nowpage as 1 and replaces the rows.
                nowpage = 1;
            }
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pre-incremented so page 2 follows page 1; stepBackPage undoes this if that page
                // fails or is empty.
                ++nowpage;
                initData(nowpage);
            }
        });

        myList.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(getActivity(), Intentioner_dedialsActivity.class);
            intent.putExtra("ishighintion",true);
            // position includes the pull-to-refresh header row, so position - 1 indexes listdata.
            intent.putExtra("cid", listdata.get(position - 1).getCid());//获取cid
            startActivity(intent);
        });
        emptyText.setOnClickListener(v -> {
            nowpage = 1;
            initData(1);
        });
        return mrootview;
    }

    private void initViews(View view) {
        myList = view.findViewById(R.id.my_list);
        emptyText = view.findViewById(R.id.emptyText);
        empty = view.findViewById(R.id.empty);
    }


    public void refresh() {
        // Skipped mid-pull, so no loading dialog and no duplicate page-1 request start on top of
        // the running one.
        if (myList.isRefreshing()) return;
        FragmentActivity activity = getActivity();
        if (activity instanceof BaseActivity){
            ((BaseActivity)activity).showLoadingDialog();
        }
        nowpage = 1;
        initData(1);
    }

    /**
     * Hands back only the page that is still current, and never page 1. With nowpage 3 and pageNo
     * 3, nowpage becomes 2. If a pull down has already reset nowpage to 1, a late failure of page
     * 3 changes nothing.
     */
    private void stepBackPage(int pageNo) {
        if (pageNo > 1 && pageNo == nowpage) {
            nowpage--;
        }
    }

    /**
     * The activity is captured at build time so both callbacks can return early once it has
     * finished or been destroyed.
     */
    private void initData(final int pageNo) {
        final FragmentActivity activity = getActivity();
        StringBuilder sb = new StringBuilder();
        // Page number goes last in the query; checkstatus=2 selects this list's customers.
        sb.append(Constants.SEARCH_URL).append("&checkstatus=2&token=").append(sharePreferencesUtil.getStringValue(Constants.USERTOKEN)).append("&page=").append(pageNo);

        myjsonrequest = new MyJsonObjectRequest(sb.toString(), response -> {
            // The waiting dialog is cancelled after this check, while the activity is still alive,
            // even if the fragment itself has been detached.
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
            if (activity instanceof BaseActivity) {
                ((BaseActivity) activity).cacelWaitingDialog();
            }
            // A fragment removed or detached meanwhile has no view or activity of its own.
            if (!isAdded()) return;
            if (null != myList && myList.isRefreshing()) {
                myList.onRefreshComplete();
            }
            CustomersResult result = JsonParser.getInstance().convertJsonToObj(response.toString(), CustomersResult.class);
            if (result.getResult() == 0 && result.getData() != null) {
                // Chosen by nowpage rather than pageNo, so a pull down made while an older page
                // was loading turns that reply into a replacement.
                if (nowpage == 1) {
                    listdata = result.getData().getCustomers_list();
                    // When the first page has no list, the empty view is attached and the adapter
                    // is cleared, with an empty list that later pages are added to.
                    if (listdata == null) {
                        listdata = new ArrayList<>();
                        // Shown whether or not this fragment is the visible page.
                        Toast.makeText(getActivity(), "未查找到高意向客户", Toast.LENGTH_SHORT).show();
                        myList.setEmptyView(empty);
                    }
                    adapter.setnewDate(listdata);
                    adapter.notifyDataSetChanged();

                } else {

                    // Rows from a later page are added after the existing ones, and the whole list
                    // is handed back to the adapter.
                    if (result.getData().getCustomers_list() != null) {
                        List<Customers> data = result.getData().getCustomers_list();
                        for (int k = 0; k < data.size(); k++) {
                            listdata.add(data.get(k));
                        }
                        adapter.setnewDate(listdata);
                        adapter.notifyDataSetChanged();
                    } else {
                        // No further rows: the next pull asks for this page again.
                        stepBackPage(pageNo);
                    }
                }
                // After a first-page load the list scrolls back to the top row.
                if (1 == pageNo && adapter.getCount() > 0) {
                    myList.getRefreshableView().setSelection(0);
                }
            }
        }, error -> {
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
            if (activity instanceof BaseActivity) {
                ((BaseActivity) activity).cacelWaitingDialog();
            }
            // The page is handed back before the isAdded check, so the counter is corrected even
            // when the fragment is gone.
            stepBackPage(pageNo);
            if (!isAdded()) return;
            if (myList.isRefreshing()) {
                myList.onRefreshComplete();
            }
            Toast.makeText(getActivity(), R.string.netbroken, Toast.LENGTH_SHORT).show();

        });

        // Uncached, so every pull and reload goes to the server.
        myjsonrequest.setShouldCache(false);//强制刷新
        helperVolly.getRequestQueue().add(myjsonrequest);
    }

    @Override
    public void onDestroyView() {
        if (adapter != null) {
            // Closes any time picker the adapter has open before the views are released.
            adapter.dismissTimePicker();
        }
        // Drops queued requests tagged addVisitPlanTime together with the views.
        HelperVolley.getInstance().getRequestQueue().cancelAll("addVisitPlanTime");
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtil.e("IntentionFragment", "" + Constants.GOTO_REFRESH_INTENTION);
        if (Constants.GOTO_REFRESH_INTENTION) {
            // Cleared before reloading, so each time the flag is set it causes one reload.
            Constants.GOTO_REFRESH_INTENTION = false;

            initData(1);
            nowpage = 1;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.jiahao) {
            getActivity().startActivity(new Intent(getActivity(), IntentionMapActivity.class));
        }
    }


    /**
     * Queues page 1 and then resets nowpage; the later reply therefore replaces the rows.
     */
    public void reloadData() {
        initData(1);
        nowpage = 1;
    }
}
