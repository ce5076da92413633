/*
 * Shows a paged list of talk meetings that a manager can filter by status, manager and time, and
 * lets each row's PDF be downloaded and opened. List pages come from one endpoint through Volley
 * and are parsed with Gson into ManagerTalkMeet. Their rows go into the shared `talks` list that
 * backs the adapter. The first response also builds the two filter popups. Picking a filter resets
 * to page 1 and replaces the list, pull-up appends the next page with the current filters, and
 * pull-down clears the filters and reloads. Downloads run on OkHttp worker threads and report back
 * through `mHandler`.
 */
package com.obtania.salesmanage.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.salesmanage.BaseFragment;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.adapter.TalkMeetManagerAdapter;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.model.ManagerTalkMeet;
import com.obtania.salesmanage.ui.activity.SearchMeetingActivity;
import com.obtania.salesmanage.ui.dialog.TalkStatusManagerPopWindow;
import com.obtania.salesmanage.ui.dialog.TalkTimePopManagerWindow;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.SharePreferencesUtil;
import com.obtania.salesmanage.utils.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class MeetingFragment extends BaseFragment {

    private LayoutInflater inflater;
    private SharePreferencesUtil sharePreferencesUtil;
    private ImageView backIv, timeIv, statusIv, searchIv;
    private RelativeLayout huiYiStatusLayout, huiYiTimeLayout;
    private PullToRefreshListView pulllist;
    private TalkMeetManagerAdapter talkMeetManagerAdapter;
    private TalkMeetManagerAdapter.OnClickBack onClickBack;
    /**
     * The adapter holds this same list instance, so every loader mutates it in place and then
     * calls notifyDataSetChanged; assigning a new list would leave the adapter showing stale rows.
     */
    private final List<ManagerTalkMeet.Talk> talks = new ArrayList<>();
    /**
     * Page number for the next request. It is set back to 1 before a fresh load or filter query,
     * and each loader raises it by one only when a response brings rows. After page 1 loads with
     * rows it is 2, so the next pull-up asks for page 2.
     */
    private int page = 1;           //当前页码
    /**
     * Both popups stay null until initDate gets a response carrying their lists, which is why
     * every click handler checks them for null first.
     */
    private TalkStatusManagerPopWindow talkStatusManagerPopWindow;
    private TalkTimePopManagerWindow talkTimePopManagerWindow;
    private TalkStatusManagerPopWindow.StatusClick statusClick;
    private TalkTimePopManagerWindow.TimeOnclick timeOnclick;
    /**
     * Current filter picks; null means nothing chosen. Requests then send "-999" for status and
     * time key and leave out the manager parameter.
     */
    private ManagerTalkMeet.Status selectStatus;
    private ManagerTalkMeet.Manager selectManager;
    private ManagerTalkMeet.TimeKey selectTimeKey;
    private TextView title;

    /**
     * Built without an explicit Looper, so it runs on the looper of the thread that constructs the
     * fragment. The OkHttp callbacks use it to reach that thread for the adapter refresh and
     * toasts.
     */
    private final Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The download can finish after the fragment has left its activity; with no activity
            // there is no context for a toast, so the message is dropped.
            if (getActivity() == null) {
                return false;
            }
            // downloadFile sends 100 only after the whole body has been written to disk, and sends
            // 200 for a network failure, a non-success response or a write error.
            if (msg.what == 100) {
                if (talkMeetManagerAdapter != null) {
                    talkMeetManagerAdapter.notifyDataSetChanged();
                    Toast toast = Toast.makeText(getActivity(), "下载完成", Toast.LENGTH_SHORT);
                    toast.setText("下载完成");
                    toast.show();
                }
            } else if (msg.what == 200) {
                Toast toast = Toast.makeText(getActivity(), "下载失败", Toast.LENGTH_SHORT);
                toast.setText("下载失败");
                toast.show();
            }
            return false;
        }
    });

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.fragment_qiantanhui, container, false);
        sharePreferencesUtil = SharePreferencesUtil.getInstance();
        findViews(view);
        initViews();
        initDate(page);
        return view;
    }

    private void findViews(View view) {
        //返回按钮
        backIv = view.findViewById(R.id.fahui);
        //标题
        title = view.findViewById(R.id.title);
        //会议状态
        huiYiStatusLayout = view.findViewById(R.id.huiyi_statu_layout);
        //会议时间
        huiYiTimeLayout = view.findViewById(R.id.huiyi_time_layout);
        //下拉刷新上拉加载
        pulllist = view.findViewById(R.id.pulllist);
        //下拉状态图标
        statusIv = view.findViewById(R.id.image1_ud);
        //下拉时间图标
        timeIv = view.findViewById(R.id.image2_ud);
        //搜索
        searchIv = view.findViewById(R.id.right_icon);
    }

    private void initViews() {
        //隐藏返回按钮
        backIv.setVisibility(View.GONE);
        //设置标题
        title.setText("洽谈会");
        //搜索展示
        searchIv.setVisibility(View.VISIBLE);
        // Opens the search screen with extra "lable" set to "1".
        searchIv.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), SearchMeetingActivity.class);
            intent.putExtra("lable", "1");
            startActivity(intent);
        });
        // Toggles the status/manager popup. Before showing it, the popup is given the keys picked
        // earlier so it can show them as chosen. The time popup is then closed, so that at most
        // one of the two is open.
        huiYiStatusLayout.setOnClickListener(v -> {
            if (talkStatusManagerPopWindow != null) {
                if (talkStatusManagerPopWindow.isShowing()) {
                    talkStatusManagerPopWindow.dismiss();
                } else {
                    if (selectStatus != null) {
                        talkStatusManagerPopWindow.setStatus(selectStatus.getKey());
                    }
                    if (selectManager != null) {
                        talkStatusManagerPopWindow.setManager(selectManager.getKey());
                    }
                    talkStatusManagerPopWindow.show();
                    // The arrow is turned to point up while the popup is open; only the dismiss
                    // listeners in initPop turn it back to 0.
                    statusIv.setRotation(180f);
                }
            }
            if (talkTimePopManagerWindow != null) {
                if (talkTimePopManagerWindow.isShowing()) {
                    talkTimePopManagerWindow.dismiss();
                }
            }
        });
        // Same toggle as the status header, for the time popup: it is given the picked time key,
        // shown, and the status popup is closed.
        huiYiTimeLayout.setOnClickListener(v -> {
            if (talkTimePopManagerWindow != null) {
                if (talkTimePopManagerWindow.isShowing()) {
                    talkTimePopManagerWindow.dismiss();
                } else {
                    if (selectTimeKey != null) {
                        talkTimePopManagerWindow.setTimeKey(selectTimeKey.getKey());
                    }
                    talkTimePopManagerWindow.show();
                    timeIv.setRotation(180f);
                }
            }
            if (talkStatusManagerPopWindow != null) {
                if (talkStatusManagerPopWindow.isShowing()) {
                    talkStatusManagerPopWindow.dismiss();
                }
            }
        });
        //设置适配器
        talkMeetManagerAdapter = new TalkMeetManagerAdapter(getActivity(), talks);
        pulllist.setAdapter(talkMeetManagerAdapter);
        //下拉刷新与上拉加载监听
        pulllist.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            // Pull-down drops every filter and reloads page 1 with initDate. initDate replaces the
            // rows only when the response has some, so an empty reply leaves the old rows on
            // screen.
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                page = 1;
                selectTimeKey = null;
                selectStatus = null;
                selectManager = null;
                initDate(page);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-up keeps the current filters and asks for `page`, which already points past
                // the last page that returned rows.
                String timeKey = (selectTimeKey == null ? "-999" : selectTimeKey.getKey());
                String status = (selectStatus == null ? "-999" : selectStatus.getKey());
                String manager = (selectManager == null ? "" : selectManager.getKey());
                //加载更多
                getMoreTalkMeet(timeKey, status, manager, page);
            }
        });
        pulllist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        // BOTH turns on the pull-down and pull-up gestures that the listener above handles.
        pulllist.setMode(PullToRefreshBase.Mode.BOTH);//下拉刷新上拉加载

        // A status or manager pick keeps the other two filters, resets to page 1 and calls
        // selectTalkMeet, which replaces the whole list.
        statusClick = new TalkStatusManagerPopWindow.StatusClick() {
            @Override
            public void itemStatusClick(ManagerTalkMeet.Status status) {
                selectStatus = status;
                page = 1;
                String timeKey = (selectTimeKey == null ? "-999" : selectTimeKey.getKey());
                String manager = (selectManager == null ? "" : selectManager.getKey());
                selectTalkMeet(timeKey, status.getKey(), manager, page);
            }

            @Override
            public void itemManagerClick(ManagerTalkMeet.Manager manager) {
                selectManager = manager;
                page = 1;
                String timeKey = (selectTimeKey == null ? "-999" : selectTimeKey.getKey());
                String status = (selectStatus == null ? "-999" : selectStatus.getKey());
                selectTalkMeet(timeKey, status, manager.getKey(), page);
            }
        };

        // A time pick keeps the status and manager filters and, like the status callbacks,
        // restarts the list from page 1.
        timeOnclick = new TalkTimePopManagerWindow.TimeOnclick() {
            @Override
            public void itemClick(ManagerTalkMeet.TimeKey timeKey) {
                selectTimeKey = timeKey;
                page = 1;
                String status = (selectStatus == null ? "-999" : selectStatus.getKey());
                String manager = (selectManager == null ? "" : selectManager.getKey());
                selectTalkMeet(timeKey.getKey(), status, manager, page);
            }
        };

        // downLoadFile and openFile build the same name from the PDF URL with urlToFileName and
        // use the same external storage root. That shared name is how openFile finds the file that
        // downloadFile saved.
        onClickBack = new TalkMeetManagerAdapter.OnClickBack() {
            @Override
            public void downLoadFile(ManagerTalkMeet.Talk talk) {
                //获取文件名称
                String fileName = StringUtil.urlToFileName(talk.getPdf());
                downloadFile(talk.getPdf(), fileName);
            }

            @Override
            public void openFile(ManagerTalkMeet.Talk talk) {
                String fileName = StringUtil.urlToFileName(talk.getPdf());
                String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                File file = new File(path, fileName);
                StringUtil.openFile(fileName, file.getAbsolutePath(), getActivity());
            }
        };
        talkMeetManagerAdapter.setOnClickBack(onClickBack);
    }

    /*
     * 下载文件
     */
    private void downloadFile(String url, String filename) {
        // The loading dialog is shown only while the activity is not finishing; both callbacks
        // make the same check before dismissing it.
        if (!getActivity().isFinishing()) {
            showLoadingDialog("");
        }
        final OkHttpClient client = new OkHttpClient();
        final Request request = new Request.Builder()
                .url(url)
                .build();
        final Call call = client.newCall(request);
        // enqueue returns at once, and OkHttp runs these callbacks on its own worker thread, so UI
        // updates are handed to mHandler instead of being done here.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                mHandler.sendEmptyMessage(200);
                Activity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                    cacelWaitingDialog();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is copied in 2048-byte chunks into a file named `filename` at the
                // external storage root. `success` becomes true only after the loop reaches end of
                // stream and both streams are closed.
                InputStream is = null;
                byte[] buf = new byte[2048];
                int len = 0;
                FileOutputStream fos = null;
                boolean success = false;
                try {
                    if (response.isSuccessful()) {
                        is = response.body().byteStream();
                        response.body().contentLength();
                        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                        File file = new File(path, filename);
                        // An existing file is not kept: opening the FileOutputStream truncates it,
                        // so a second download overwrites the first.
                        if (!file.exists()) {
                            file.createNewFile();
                        }
                        fos = new FileOutputStream(file);
                        while ((len = is.read(buf)) != -1) {
                            fos.write(buf, 0, len);
                        }
                        is.close();
                        fos.close();
                        success = true;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // If a read or write throws, the stream is closed here instead of in the try
                    // block. The response body is closed on every path so its connection is
                    // released.
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException ignored) {
                        }
                    }
                    response.body().close();
                }
                // The dialog is dismissed before the result message is posted, so the toast comes
                // after the spinner has gone.
                Activity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                    cacelWaitingDialog();
                }
                mHandler.sendEmptyMessage(success ? 100 : 200);
            }
        });
    }


    /*
     * 获取更多
     */
    private void getMoreTalkMeet(String timeKey, String status, String manager, int page) {
        // Fetches one more page with the given filters and adds it to the end of the list. The
        // manager parameter is added only when non-empty. For example, no filters and page 2 give
        // the suffix "&time_key=-999&status=-999&page=2".
        if (!getActivity().isFinishing()) {
            showLoadingDialog("");
        }
        String url = Constants.ACCOUNt_TALK_LIST + "&token=" + sharePreferencesUtil.getStringValue(Constants.USERTOKEN) +
                "&time_key=" + timeKey + "&status=" + status + "&page=" + page;
        if (!TextUtils.isEmpty(manager)) {
            url += "&manager=" + manager;
        }

        MyJsonObjectRequest request = new MyJsonObjectRequest(url, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Ends the pull-up animation whether or not the page brings rows.
                if (pulllist.isRefreshing()) {
                    pulllist.onRefreshComplete();
                }
                if (!getActivity().isFinishing()) {
                    cacelWaitingDialog();
                }
                Gson gson = new Gson();
                ManagerTalkMeet managerTalkMeet = gson.fromJson(response.toString(), ManagerTalkMeet.class);
                // A result of 0 is the only case treated as success; any other result shows the
                // server's message and leaves the list and page as they are.
                if (managerTalkMeet.getResult() == 0) {
                    ManagerTalkMeet.Data data = managerTalkMeet.getData();
                    if (data == null) {
                        return;
                    }
                    if (data.getTalks_list() != null) {
                        // Rows are added to the end of the list. An empty page shows the no-data
                        // toast and leaves `page` alone, so if page 3 comes back empty the next
                        // pull-up asks for page 3 again.
                        talks.addAll(data.getTalks_list());
                        if (data.getTalks_list().size() == 0) {
                            Toast.makeText(getActivity(), "暂时没有洽谈会数据", Toast.LENGTH_SHORT).show();
                        } else {
                            //页码加一
                            MeetingFragment.this.page = (MeetingFragment.this.page + 1);
                        }
                        if (talkMeetManagerAdapter != null) {
                            talkMeetManagerAdapter.notifyDataSetChanged();
                        }
                    }
                } else {
                    Toast.makeText(getActivity(), managerTalkMeet.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (pulllist.isRefreshing()) {
                    pulllist.onRefreshComplete();
                }
                if (!getActivity().isFinishing()) {
                    cacelWaitingDialog();
                }
                Toast.makeText(getActivity(), "网络出错", Toast.LENGTH_SHORT).show();
            }
        });
        // The same tag as selectTalkMeet, so one cancelAll in onDestroy stops both kinds of
        // request.
        request.setTag("selectTalkMeet");
        request.setShouldCache(false);
        HelperVolley.getInstance().getRequestQueue().add(request);
    }

    /*
     * 条件筛选
     */
    private void selectTalkMeet(String timeKey, String status, String manager, int page) {
        // Builds the same URL as getMoreTalkMeet; the callers pass page 1 after resetting `page`.
        if (!getActivity().isFinishing()) {
            showLoadingDialog("");
        }
        String url = Constants.ACCOUNt_TALK_LIST + "&token=" + sharePreferencesUtil.getStringValue(Constants.USERTOKEN) +
                "&time_key=" + timeKey + "&status=" + status + "&page=" + page;
        if (!TextUtils.isEmpty(manager)) {
            url += "&manager=" + manager;
        }

        MyJsonObjectRequest request = new MyJsonObjectRequest(url, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (pulllist.isRefreshing()) {
                    pulllist.onRefreshComplete();
                }
                if (!getActivity().isFinishing()) {
                    cacelWaitingDialog();
                }
                Gson gson = new Gson();
                ManagerTalkMeet managerTalkMeet = gson.fromJson(response.toString(), ManagerTalkMeet.class);
                if (managerTalkMeet.getResult() == 0) {
                    ManagerTalkMeet.Data data = managerTalkMeet.getData();
                    if (data == null) {
                        return;
                    }
                    if (data.getTalks_list() != null) {
                        // Unlike initDate, this clears the list even when the filtered result is
                        // empty, so a filter with no matches shows an empty list plus the no-data
                        // toast.
                        talks.clear();
                        talks.addAll(data.getTalks_list());
                        if (talks.size() == 0) {
                            Toast.makeText(getActivity(), "暂时没有洽谈会数据", Toast.LENGTH_SHORT).show();
                        } else {
                            //页码加一
                            MeetingFragment.this.page = (MeetingFragment.this.page + 1);
                        }
                        if (talkMeetManagerAdapter != null) {
                            talkMeetManagerAdapter.notifyDataSetChanged();
                        }
                    }
                } else {
                    Toast.makeText(getActivity(), managerTalkMeet.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (pulllist.isRefreshing()) {
                    pulllist.onRefreshComplete();
                }
                if (!getActivity().isFinishing()) {
                    cacelWaitingDialog();
                }
                Toast.makeText(getActivity(), "网络出错", Toast.LENGTH_SHORT).show();
            }
        });
        request.setTag("selectTalkMeet");
        request.setShouldCache(false);
        HelperVolley.getInstance().getRequestQueue().add(request);
    }

    //初始化数据
    private void initDate(int page) {

        // Fetches page `page` with no filters: -999 for both time_key and status and no manager
        // parameter. The response also carries the lists that feed the filter popups.
        if (!getActivity().isFinishing()) {
            showLoadingDialog("");
        }
        String url = Constants.ACCOUNt_TALK_LIST + "&token=" + sharePreferencesUtil.getStringValue(Constants.USERTOKEN) +
                "&time_key=" + -999 + "&status=" + -999 + "&page=" + page;
        MyJsonObjectRequest request = new MyJsonObjectRequest(url, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (pulllist.isRefreshing()) {
                    pulllist.onRefreshComplete();
                }
                if (!getActivity().isFinishing()) {
                    cacelWaitingDialog();
                }
                Gson gson = new Gson();
                ManagerTalkMeet managerTalkMeet = gson.fromJson(response.toString(), ManagerTalkMeet.class);
                if (managerTalkMeet.getResult() == 0) {
                    ManagerTalkMeet.Data data = managerTalkMeet.getData();
                    if (data == null) {
                        return;
                    }
                    // Each popup is built only once, from the first response that has its list;
                    // later reloads do not rebuild or update it. The status popup needs a status
                    // list, while a missing manager list becomes an empty one.
                    if (data.getStatus_list() != null) {
                        List<ManagerTalkMeet.Manager> managers = new ArrayList<>();
                        if (data.getManager_list() != null) {
                            managers.addAll(data.getManager_list());
                        }
                        //创建Pop对象
                        if (talkStatusManagerPopWindow == null) {
                            talkStatusManagerPopWindow = new TalkStatusManagerPopWindow(getActivity(),
                                    data.getStatus_list(), managers, huiYiStatusLayout);
                            talkStatusManagerPopWindow.setStatusClick(statusClick);
                        }
                    }
                    if (data.getTime_key_list() != null) {
                        //创建Pop对象
                        if (talkTimePopManagerWindow == null) {
                            talkTimePopManagerWindow = new TalkTimePopManagerWindow(getActivity(),
                                    data.getTime_key_list(), huiYiTimeLayout);
                            talkTimePopManagerWindow.setTimeOnclick(timeOnclick);
                        }
                    }
                    // The list is replaced only when the response has at least one row; otherwise
                    // the rows already shown stay.
                    if (data.getTalks_list() != null && data.getTalks_list().size() != 0) {
                        talks.clear();
                        talks.addAll(data.getTalks_list());
                        if (talks.size() == 0) {
                            Toast.makeText(getActivity(), "暂时没有洽谈会数据", Toast.LENGTH_SHORT).show();
                        } else {
                            //页码加一
                            MeetingFragment.this.page = (MeetingFragment.this.page + 1);
                        }
                        if (talkMeetManagerAdapter != null) {
                            talkMeetManagerAdapter.notifyDataSetChanged();
                        }
                    }
                } else {
                    Toast.makeText(getActivity(), managerTalkMeet.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (pulllist.isRefreshing()) {
                    pulllist.onRefreshComplete();
                }
                if (!getActivity().isFinishing()) {
                    cacelWaitingDialog();
                }
                Toast.makeText(getActivity(), "网络出错", Toast.LENGTH_SHORT).show();
            }
        });
        // This tag is separate from the filter and paging tag; onDestroy cancels both.
        request.setTag("initqiantanhui");
        request.setShouldCache(false);
        HelperVolley.getInstance().getRequestQueue().add(request);
    }

    //初始化下拉框操作,复位状态; 暂时不用
    private void initPop() {
        if (talkStatusManagerPopWindow != null) {
            talkStatusManagerPopWindow.getPopupWindow().setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    statusIv.setRotation(0);
                }
            });
        }

        if (talkTimePopManagerWindow != null) {
            talkTimePopManagerWindow.getPopupWindow().setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    timeIv.setRotation(0);
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        HelperVolley.getInstance().getRequestQueue().cancelAll("initqiantanhui");
        HelperVolley.getInstance().getRequestQueue().cancelAll("selectTalkMeet");
    }
}
