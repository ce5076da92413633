/*
 * Shows a paged, filterable list of meeting records fetched as JSON, and downloads or opens each
 * record's PDF. onCreateView loads page one with no filters. The first successful response builds
 * the status and time filter popups, and the shared page counter moves forward after each
 * non-empty batch. Picking a filter, pulling down or pulling up sends the same list request with
 * different time, status and page values, then either replaces or extends the shared talks list
 * behind the adapter. PDF downloads run on an OkHttp background thread and report back through a
 * main-thread Handler.
 */
package com.obtania.salesmanage.ui.fragment.memcusmanager;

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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.salesmanage.BaseFragment;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.adapter.TalkMeetAdapter;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.model.TalkMeet;
import com.obtania.salesmanage.ui.activity.SearchMeetingActivity;
import com.obtania.salesmanage.ui.dialog.TalkStatusPopWindow;
import com.obtania.salesmanage.ui.dialog.TalkTimePopWindow;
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

/**
 * Owns the list state (talks, page, selected filters) that all three request methods read and
 * update. Popups stay null until a list response supplies their options.
 */
public class NegMeetingFragment extends BaseFragment {

    private LayoutInflater inflater;
    private TextView title;
    private ImageView searchTv;
    private RelativeLayout huiYiStatusLayout;
    private RelativeLayout huiYiTimeLayout;
    private PullToRefreshListView pulllist;
    private ImageView statusIv;
    private ImageView timeIv;
    private TextView tailContentTv;
    private TalkMeetAdapter talkMeetAdapter;
    /**
     * The adapter holds this same list instance, so rows are changed by clearing or appending in
     * place and then calling notifyDataSetChanged, never by reassigning it.
     */
    private final List<TalkMeet.Talk> talks = new ArrayList<>();
    /**
     * The next page to request. It is reset to 1 on pull-down or a new filter, and incremented
     * only after a response brings at least one row.
     */
    private int page = 1;
    private TalkTimePopWindow talkTimePopWindow;
    private TalkStatusPopWindow talkStatusPopWindow;
    private TalkStatusPopWindow.StatusClick statusClick;
    private TalkTimePopWindow.TimeOnclick timeOnclick;
    private SharePreferencesUtil sp;
    /**
     * Null means no time filter, and requests then send "-999" for time_key. The same rule applies
     * to selectStatus and status.
     */
    private TalkMeet.TimeKey selectTimeKey;
    private TalkMeet.Status selectStatus;
    private TalkMeetAdapter.OnClickBack onClickBack;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.fragment_qiantanhui, container, false);
        sp = SharePreferencesUtil.getInstance();
        findViews(view);
        initViews();
        initData(page);
        return view;
    }

    private void findViews(View view) {
        title = view.findViewById(R.id.title);
        searchTv = view.findViewById(R.id.right_icon);
        huiYiStatusLayout = view.findViewById(R.id.huiyi_statu_layout);
        huiYiTimeLayout = view.findViewById(R.id.huiyi_time_layout);
        pulllist = view.findViewById(R.id.pulllist);
        statusIv = view.findViewById(R.id.image1_ud);
        timeIv = view.findViewById(R.id.image2_ud);
        tailContentTv = view.findViewById(R.id.tail_content_tv);
    }

    private void initViews() {
        title.setText("洽谈会");
        searchTv.setVisibility(View.VISIBLE);

        // Opens the separate search screen with a fixed "lable" extra; the search does not happen
        // inside this fragment.
        searchTv.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), SearchMeetingActivity.class);
            intent.putExtra("lable","2");
            startActivity(intent);
        });

        // Does nothing until initData has created the status popup, so taps before the first
        // successful load are ignored.
        huiYiStatusLayout.setOnClickListener(v -> {
            if (talkStatusPopWindow != null) {
                if (talkStatusPopWindow.isShowing()) {
                    talkStatusPopWindow.dismiss();
                } else {
                    if (selectStatus != null) {
                        // Preselects the filter already chosen so the popup matches the list being
                        // shown.
                        talkStatusPopWindow.setStatus(selectStatus.getKey());
                    }
                    talkStatusPopWindow.show();
                    // Flips the arrow while the popup is open. The dismiss listener set in initPop
                    // turns it back to 0.
                    statusIv.setRotation(180);
                }
            }
        });

        huiYiTimeLayout.setOnClickListener(v -> {
            if (talkTimePopWindow != null) {
                if (talkTimePopWindow.isShowing()) {
                    talkTimePopWindow.dismiss();
                } else {
                    if (selectTimeKey != null) {
                        talkTimePopWindow.setTimeKey(selectTimeKey.getKey());
                    }
                    talkTimePopWindow.show();
                    timeIv.setRotation(180);
                }
            }
        });

        talkMeetAdapter = new TalkMeetAdapter(getActivity(), talks, sp.getUserRole());
        pulllist.setAdapter(talkMeetAdapter);
        // Uses both pull directions: pull-down reloads from scratch and pull-up loads the next
        // page.
        pulllist.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down drops both filters and reloads page 1 unfiltered through initData,
                // which also refreshes the footer title.
                page = 1;
                selectTimeKey = null;
                selectStatus = null;
                initData(page);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Keeps the current filters so the appended page matches the rows already shown,
                // substituting "-999" for an unset one.
                String time;
                if (selectTimeKey == null) {
                    time = "-999";
                } else {
                    time = selectTimeKey.getKey();
                }
                String status;
                if (selectStatus == null) {
                    status = "-999";
                } else {
                    status = selectStatus.getKey();
                }
                getMoreTalkMeet(time, status, page);
            }
        });
        pulllist.setOnItemClickListener((AdapterView.OnItemClickListener) (parent, view, position, id) ->  {
        });
        pulllist.setMode(PullToRefreshBase.Mode.BOTH);

        // Called by the status popup. It stores the choice and restarts at page 1 with the
        // existing time filter, so the list is replaced rather than appended.
        statusClick = selectStatus -> {
            this.selectStatus = selectStatus;
            page = 1;
            if (selectTimeKey == null) {
                selectTalkMeet("-999", selectStatus.getKey(), page);
            } else {
                selectTalkMeet(selectTimeKey.getKey(), this.selectStatus.getKey(), page);
            }
        };

        // Time-popup counterpart of statusClick, combining the new time key with any stored
        // status.
        timeOnclick = selectTimeKey -> {
            this.selectTimeKey = selectTimeKey;
            page = 1;
            if (selectStatus == null) {
                selectTalkMeet(selectTimeKey.getKey(), "-999", page);
            } else {
                selectTalkMeet(selectTimeKey.getKey(), selectStatus.getKey(), page);
            }
        };

        onClickBack = new TalkMeetAdapter.OnClickBack() {
            @Override
            public void downLoadFile(TalkMeet.Talk talk) {
                // Download and open both derive the file name from the PDF URL with the same
                // helper and use the external storage root, so openFile finds the file that
                // downloadFile wrote.
                String urlToFileName = StringUtil.urlToFileName(talk.getPdf());
                downloadFile(talk.getPdf(), urlToFileName);
            }

            @Override
            public void openFile(TalkMeet.Talk talk) {
                String urlToFileName = StringUtil.urlToFileName(talk.getPdf());
                String sacrdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                File f = new File(sacrdPath, urlToFileName);
                StringUtil.openFile(urlToFileName, f.getAbsolutePath(), getActivity());
            }
        };

        talkMeetAdapter.setOnClickBack(onClickBack);

    }

    /**
     * Unfiltered load that replaces the list. The popups are built only the first time a response
     * carries their option lists, so later pull-downs keep the same popup objects.
     */
    private void initData(int page) {
        // Skips the dialog if the hosting activity is finishing. The same guard surrounds every
        // dialog show and cancel below.
        if (!getActivity().isFinishing()) {
            showLoadingDialog("");
        }
        final String string = Constants.SALE_TALK_LIST + "&token=" +
                sp.getStringValue(Constants.USERTOKEN) + "&time_key=-999&status=-999&page=" + page;
        MyJsonObjectRequest httpRequest = new MyJsonObjectRequest(string, response -> {
            if (!getActivity().isFinishing()) {
                cacelWaitingDialog();
            }
            // Ends the pull indicator when this request was started by a pull gesture.
            if (pulllist.isRefreshing()) {
                pulllist.onRefreshComplete();
            }
            Gson gson = new Gson();
            TalkMeet talkMeet = gson.fromJson(response.toString(), TalkMeet.class);
            // A result of 0 counts as success. Any other value shows the server's message and
            // leaves the list unchanged.
            if (talkMeet.getResult() == 0) {
                TalkMeet.Data data = talkMeet.getData();
                if (data == null) {
                    return;
                }
                if (!TextUtils.isEmpty(data.getTitle())) {
                    tailContentTv.setText(data.getTitle());
                }
                if (data.getStatus_list() != null) {
                    if (talkStatusPopWindow == null) {
                        talkStatusPopWindow = new TalkStatusPopWindow(getActivity(), data.getStatus_list(), huiYiStatusLayout);
                        talkStatusPopWindow.setStatusClick(statusClick);
                    }
                }
                if (data.getTime_key_list() != null) {
                    if (talkTimePopWindow == null) {
                        talkTimePopWindow = new TalkTimePopWindow(getActivity(), data.getTime_key_list(), huiYiTimeLayout);
                        talkTimePopWindow.setTimeOnclick(timeOnclick);
                    }
                }
                // Called after every successful response; each call sets the dismiss listeners
                // again on whichever popups exist.
                initPop();

                if (data.getTalks_list() != null) {
                    List<TalkMeet.Talk> lists = data.getTalks_list();
                    // An empty list clears the rows already shown and returns early, leaving page
                    // unchanged.
                    if (lists.size() == 0) {
                        talks.clear();
                        talkMeetAdapter.notifyDataSetChanged();
                        Toast.makeText(getActivity(), "暂时没有洽谈会数据", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    talks.clear();
                    talks.addAll(lists);
                    if (talks.size() == 0) {
                        Toast.makeText(getActivity(), "暂时没有洽谈会数据", Toast.LENGTH_SHORT).show();
                    } else {
                        // Example: the first load of page 1 returns rows, so page becomes 2 and
                        // the next pull-up requests page=2.
                        this.page++;
                        if (talkMeetAdapter != null) {
                            talkMeetAdapter.notifyDataSetChanged();
                        } else {
                            talkMeetAdapter = new TalkMeetAdapter(getActivity(), talks, sp.getUserRole());
                        }
                    }
                }
            } else {
                Toast.makeText(getActivity(), talkMeet.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            if (!getActivity().isFinishing()) {
                cacelWaitingDialog();
            }
            Toast.makeText(getActivity(), "网络出错", Toast.LENGTH_SHORT).show();
        });
        // The tag lets onDestroy cancel this request. Each of the three request methods uses its
        // own tag.
        httpRequest.setTag("initqiantanhui");
        // Turns off Volley's response cache so each load reaches the server instead of reusing an
        // earlier reply.
        httpRequest.setShouldCache(false);
        HelperVolley.getInstance().getRequestQueue().add(httpRequest);
    }

    /**
     * Takes messages from the download callbacks, which run off the main thread, and shows the
     * results on the looper of the thread that built the fragment. 100 means success and 200 means
     * failure.
     */
    private final Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // The download can finish after the fragment is detached, and without an activity
            // there is no context for the toast.
            if (getActivity() == null) {
                return false;
            }
            if (msg.what == 100) {
                // Redraws the rows so the adapter can reflect the newly downloaded file.
                talkMeetAdapter.notifyDataSetChanged();
                Toast toast = Toast.makeText(getActivity(), "下载完成", Toast.LENGTH_SHORT);
                toast.setText("下载完成");
                toast.show();
            } else if (msg.what == 200) {
                Toast toast = Toast.makeText(getActivity(), "下载失败", Toast.LENGTH_SHORT);
                toast.setText("下载失败");
                toast.show();
            }
            return false;
        }
    });

    /**
     * Streams the response body into a file named filename in the external storage root. A failure
     * at any stage sends 200 and removes the loading dialog.
     */
    private void downloadFile(String url, String filename) {
        if (!getActivity().isFinishing()) {
            showLoadingDialog("");
        }
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();
        // enqueue returns at once, and both callbacks run on OkHttp's worker thread, not the UI
        // thread.
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                mHandler.sendEmptyMessage(200);
                if (getActivity() != null && !getActivity().isFinishing()) {
                    cacelWaitingDialog();
                }
            }

            @SuppressWarnings("ResultOfMethodCallIgnored")
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx status counts as a failure. The response is closed because its body is
                // never read on this path.
                if (!response.isSuccessful()) {
                    response.close();
                    mHandler.sendEmptyMessage(200);
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        cacelWaitingDialog();
                    }
                    return;
                }
                InputStream is = response.body().byteStream();
                long total = response.body().contentLength();

                String sacrdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                File file = new File(sacrdPath, filename);
                FileOutputStream fos = null;
                long sum = 0;
                byte[] buf = new byte[2048];
                int len = 0;
                try {
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    // FileOutputStream truncates any existing file of the same name, so
                    // downloading again overwrites the earlier copy.
                    fos = new FileOutputStream(file);
                    // Copies the body in 2048-byte chunks until read returns -1 at end of stream.
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        sum += len;
                        @SuppressWarnings("unused")
                        long progress = sum * 100 / total;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(200);
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        cacelWaitingDialog();
                    }
                    return;
                } finally {
                    is.close();
                    if (fos != null) {
                        fos.close();
                    }
                }
                if (getActivity() != null && !getActivity().isFinishing()) {
                    cacelWaitingDialog();
                }
                // Sent only after the whole body was written without an IOException.
                mHandler.sendEmptyMessage(100);
            }
        });
    }

    /**
     * Filtered load that replaces the list with the requested page. It is called with page 1
     * whenever a popup choice changes.
     */
    private void selectTalkMeet(String timeKey, String status, int page) {
        if (!getActivity().isFinishing()) {
            showLoadingDialog("");
        }
        final String string = Constants.SALE_TALK_LIST + "&token=" + sp.getStringValue(Constants.USERTOKEN) + "&time_key="
                + timeKey + "&status=" + status + "&page=" + page;
        MyJsonObjectRequest httpRequest = new MyJsonObjectRequest(string, response -> {
            if (!getActivity().isFinishing()) {
                cacelWaitingDialog();
            }
            if (pulllist.isRefreshing()) {
                pulllist.onRefreshComplete();
            }
            Gson gson = new Gson();
            TalkMeet talkMeet = gson.fromJson(response.toString(), TalkMeet.class);
            if (talkMeet.getResult() == 0) {
                TalkMeet.Data data = talkMeet.getData();
                if (data == null) {
                    return;
                }
                // Replaces rather than appends, because the filter changed and the earlier rows
                // belong to another query.
                if (data.getTalks_list() != null && talks != null) {
                    talks.clear();
                    talks.addAll(data.getTalks_list());
                    // If the new filter matches nothing, the list is emptied and page stays at 1.
                    if (talks.size() == 0) {
                        Toast.makeText(getActivity(), "没有更多数据", Toast.LENGTH_SHORT).show();
                    } else {
                        // the first page is loaded, so the next pull-up asks for the following one
                        this.page++;
                    }
                    if (talkMeetAdapter != null) {
                        talkMeetAdapter.notifyDataSetChanged();
                    } else {
                        talkMeetAdapter = new TalkMeetAdapter(getActivity(), talks, sp.getUserRole());
                    }
                }
            } else {
                Toast.makeText(getActivity(), talkMeet.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            if (!getActivity().isFinishing()) {
                cacelWaitingDialog();
            }
            Toast.makeText(getActivity(), "网络出错", Toast.LENGTH_SHORT).show();
        });
        httpRequest.setTag("selectTalkMeet");
        httpRequest.setShouldCache(false);
        HelperVolley.getInstance().getRequestQueue().add(httpRequest);
    }

    /**
     * Appends the next page for the current filters, using the page value the caller passes in.
     */
    private void getMoreTalkMeet(String timeKey, String status, int page) {
        if (!getActivity().isFinishing()) {
            showLoadingDialog("");
        }
        final String string = Constants.SALE_TALK_LIST + "&token=" + sp.getStringValue(Constants.USERTOKEN) + "&time_key=" + timeKey
                + "&status=" + status + "&page=" + page;
        MyJsonObjectRequest httpRequest = new MyJsonObjectRequest(string, response -> {
            if (!getActivity().isFinishing()) {
                cacelWaitingDialog();
            }
            if (pulllist.isRefreshing()) {
                pulllist.onRefreshComplete();
            }
            Gson gson = new Gson();
            TalkMeet talkMeet = gson.fromJson(response.toString(), TalkMeet.class);
            if (talkMeet.getResult() == 0) {
                TalkMeet.Data data = talkMeet.getData();
                if (data == null) {
                    return;
                }
                if (data.getTalks_list() != null && talks != null) {
                    // Appends and does not clear, so earlier pages stay visible.
                    talks.addAll(data.getTalks_list());
                    // Example: page is 3 and the server returns 0 rows, so the toast is shown and
                    // page stays 3, and the next pull-up asks for page 3 again.
                    if (data.getTalks_list().size() == 0) {
                        Toast.makeText(getActivity(), "没有更多数据", Toast.LENGTH_SHORT).show();
                    } else {
                        this.page++;
                    }
                    if (talkMeetAdapter != null) {
                        talkMeetAdapter.notifyDataSetChanged();
                    } else {
                        talkMeetAdapter = new TalkMeetAdapter(getActivity(), talks, sp.getUserRole());
                    }
                }
            } else {
                Toast.makeText(getActivity(), talkMeet.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            if (!getActivity().isFinishing()) {
                cacelWaitingDialog();
            }
            Toast.makeText(getActivity(), "网络出错", Toast.LENGTH_SHORT).show();
        });
        httpRequest.setTag("getMoreTalkMeet");
        httpRequest.setShouldCache(false);
        HelperVolley.getInstance().getRequestQueue().add(httpRequest);
    }

    /**
     * Attaches the listeners that turn the arrow icons back when a popup closes, whether by a
     * pick, an outside tap or the toggle in initViews.
     */
    private void initPop() {
        if (talkTimePopWindow != null) {
            talkTimePopWindow.getPopupWindow().setOnDismissListener(() -> {
                timeIv.setRotation(0);
            });
        }
        if (talkStatusPopWindow != null) {
            talkStatusPopWindow.getPopupWindow().setOnDismissListener(() -> {
                statusIv.setRotation(0);
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cacelWaitingDialog();
        HelperVolley.getInstance().getRequestQueue().cancelAll("selectTalkMeet");
        HelperVolley.getInstance().getRequestQueue().cancelAll("initqiantanhui");
        HelperVolley.getInstance().getRequestQueue().cancelAll("getMoreTalkMeet");
    }
}
