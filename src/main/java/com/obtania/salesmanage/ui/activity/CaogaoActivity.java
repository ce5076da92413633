/*
 * Shows the signed-in user's sales daily reports filtered by report_status=1 as a paged
 * pull-to-refresh list, and opens a tapped report in NewRibaoActivity. onCreate builds the views,
 * then initData loads page 1. Pulling down resets nowpage to 1 and replaces the list; pulling up
 * advances nowpage and appends to it. Each load is a Volley request whose URL carries the stored
 * token and the page, and Gson parses the response into RibaoModel. When the editor returns
 * RESULT_NEWRIBAO, the list reloads from page 1.
 */
package com.obtania.salesmanage.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.salesmanage.BaseActivity;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.adapter.RibaoAdpter;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.model.RibaoModel;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.SharePreferencesUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CaogaoActivity extends BaseActivity {
    ImageView fanhui;
    TextView titile;
    PullToRefreshListView pulllist;
    /**
     * Page number sent to the server, starting at 1. It is moved before each request, so a failed
     * or empty append has to move it back.
     */
    int nowpage = 1;
    RibaoAdpter adpter;
    /**
     * Request code for opening a report. onActivityResult reloads only when this code comes back
     * together with RESULT_NEWRIBAO.
     */
    static final int START_NEWRIBAO = 1;
    static final int RESULT_NEWRIBAO = 1;
    SharePreferencesUtil sharePreferencesUtil;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_caogao);
        sharePreferencesUtil = SharePreferencesUtil.getInstance();
        initView();
        initData(true);
    }

    /**
     * When reflash is true, the returned page replaces the adapter's list; when false, it is
     * appended. Both cases share one pull-to-refresh widget, so each callback clears the refresh
     * indicator first.
     */
    private void initData(final boolean reflash) {
        String url = Constants.RIBAO_LIST + "&token=" + sharePreferencesUtil.getStringValue(Constants.USERTOKEN) +
                "&page=" + nowpage + "&report_status=1&my_report=1";
        MyJsonObjectRequest jsonObjectRequest = new MyJsonObjectRequest(url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Stop the pull indicator before parsing, so it also stops when the result is an
                // error.
                if (pulllist.isRefreshing()) {
                    pulllist.onRefreshComplete();
                }
                Gson gson = new Gson();
                RibaoModel ribaoModel = gson.fromJson(response.toString(), RibaoModel.class);
                // A result of 0 means success. Any other value shows the server's message and
                // leaves the list unchanged.
                if (ribaoModel.getResult() == 0) {
                    if (reflash) {
                        // On refresh, an empty page shows a toast and then replaces the list with
                        // the empty one, which clears the old rows. A null list shows the toast
                        // but keeps the old rows.
                        if (ribaoModel.getData().getReport_list() == null || ribaoModel.getData().getReport_list().size() == 0) {
                            Toast.makeText(CaogaoActivity.this, "未查找到销售日报", Toast.LENGTH_SHORT).show();
                        }
                        if (ribaoModel.getData().getReport_list() != null) {
                            adpter.setList(ribaoModel.getData().getReport_list());
                            adpter.notifyDataSetChanged();
                        }
                    } else if (ribaoModel.getData().getReport_list() != null && ribaoModel.getData().getReport_list().size() > 0) {
                        // New rows are appended to the adapter's own list, so earlier pages stay
                        // above them.
                        List<RibaoModel.Report> listRibao = adpter.getList();
                        listRibao.addAll(ribaoModel.getData().getReport_list());
                        adpter.setList(listRibao);
                        adpter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(CaogaoActivity.this, "没有更多数据", Toast.LENGTH_SHORT).show();
                        // This undoes the increment made in onPullUpToRefresh, so the next pull-up
                        // asks for the same page again. Example: after page 2 has loaded, pull-up
                        // sets nowpage to 3, and an empty page 3 sets it back to 2.
                        nowpage--;
                    }
                } else {
                    Toast.makeText(CaogaoActivity.this, ribaoModel.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (pulllist.isRefreshing()) {
                    pulllist.onRefreshComplete();
                }
                // Only appends roll the page back, because a refresh has already set nowpage to 1.
                if (!reflash) {
                    nowpage--;
                }
            }
        });
        // Caching is off, so every pull fetches the current list from the server.
        jsonObjectRequest.setShouldCache(false);
        HelperVolley.getInstance().getRequestQueue().add(jsonObjectRequest);
    }

    private void initView() {
        titile = findViewById(R.id.title);
        titile.setText("我的草稿箱");
        fanhui = findViewById(R.id.fahui);
        fanhui.setVisibility(View.VISIBLE);
        fanhui.setOnClickListener(v -> finish());
        pulllist = findViewById(R.id.pulllist);
        adpter = new RibaoAdpter(CaogaoActivity.this, new ArrayList<>());
        pulllist.setAdapter(adpter);
        pulllist.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                nowpage = 1;
                initData(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                nowpage++;
                initData(false);
            }
        });
        pulllist.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(CaogaoActivity.this, NewRibaoActivity.class);
            // Positions from the pull-to-refresh list run one ahead of the adapter index. The
            // first report is at position 1 and adapter index 0.
            intent.putExtra("date", adpter.getList().get(position - 1).getReport_date());
            intent.putExtra("uid", adpter.getList().get(position - 1).getUid());
            // Only reports with status "1" open as an editable draft. Other reports open with just
            // the date and uid.
            if ("1".equals(adpter.getList().get(position - 1).getReport_status())) {
                intent.putExtra("caogao", true);
                intent.putExtra("canchange", true);
            }
            startActivityForResult(intent, START_NEWRIBAO);
        });
    }

    @Override
    public void onActivityResult(int requestcode, int resultcode, Intent data) {
        // Reload from page 1 only for this request and result pair. Any other result leaves the
        // list as it is.
        if (requestcode == START_NEWRIBAO && resultcode == RESULT_NEWRIBAO) {
            nowpage = 1;
            initData(true);
        }
        super.onActivityResult(requestcode, resultcode, data);
    }
}
