/*
 * Lists talk meetings from the SALE_TALK_LIST endpoint page by page, lets the user narrow the list
 * by status and time through two popups, and downloads or opens each item's PDF in the external
 * storage root. onCreate finds the views, then initView installs listeners and callbacks before
 * initData requests page 1; that first response builds the popups from the server's option lists.
 * Filter picks go to selectTalkMeet, which replaces the rows, and pull-up goes to getMoreTalkMeet,
 * which appends them. All three share the talks list, the page counter and the chosen filters.
 * Downloads run on an OkHttp thread and report back through mHandler.
 */
package com.obtania.salesmanage.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.salesmanage.BaseActivity;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.adapter.TalkMeetAdapter;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.model.TalkMeet;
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

public class QiaTanHuiActivity extends BaseActivity {

    private ImageView backIv;
    private TextView title;
    private ImageView searchTv;

    private RelativeLayout huiYiStatusLayout;
    private ImageView statusIv;
    private RelativeLayout huiYiTimeLayout;
    private ImageView timeIv;
    private PullToRefreshListView pulllist;
    private TextView tailContentTv;

    private SharePreferencesUtil sharePreferencesUtil;
    /**
     * Backing list handed to the adapter in initView. The request handlers clear or extend this
     * same instance and then notify the adapter; it is final, so the adapter's reference stays
     * valid.
     */
    private final List<TalkMeet.Talk> talks = new ArrayList<>();
    private TalkMeetAdapter talkMeetAdapter;
    private TalkStatusPopWindow talkStatusPopWindow;
    private TalkTimePopWindow talkTimePopWindow;
    /**
     * Next page to request. It starts at 1 and is bumped after each response that delivers rows:
     * page 1 returning rows sets it to 2, so the next pull-up asks for page 2.
     */
    private int page = 1;
    /**
     * Filters chosen in the popups. Null means nothing is chosen, and requests then send -999 for
     * that parameter. Pull-down clears both.
     */
    private TalkMeet.TimeKey selectTimeKey;
    private TalkMeet.Status selectStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qiantanhui);
        sharePreferencesUtil = SharePreferencesUtil.getInstance();
        findView();
        initView();
        // initView must run first, because it assigns statusClick and timeOnclick, which the
        // response to this request hands to the popups it creates.
        initData(page);
    }

    private void findView() {
        backIv = findViewById(R.id.fahui);
        title = findViewById(R.id.title);
        searchTv = findViewById(R.id.right_icon);

        huiYiStatusLayout = findViewById(R.id.huiyi_statu_layout);
        huiYiTimeLayout = findViewById(R.id.huiyi_time_layout);
        pulllist = findViewById(R.id.pulllist);
        statusIv = findViewById(R.id.image1_ud);
        timeIv = findViewById(R.id.image2_ud);
        tailContentTv = findViewById(R.id.tail_content_tv);
    }

    private void initView() {
        backIv.setVisibility(View.VISIBLE);
        backIv.setOnClickListener(v -> finish());
        title.setText("洽谈会");
        searchTv.setVisibility(View.VISIBLE);
        searchTv.setOnClickListener(v -> {
            Intent intent = new Intent(QiaTanHuiActivity.this, SearchMeetingActivity.class);
            intent.putExtra("lable", "2");
            startActivity(intent);
        });

        // Toggles the status popup. The popup exists only after a successful initData response
        // supplied a status list, so taps before then do nothing. Opening re-selects the current
        // filter and flips the arrow; initPop's dismiss listener turns it back.
        huiYiStatusLayout.setOnClickListener(v -> {
            if (null != talkStatusPopWindow) {
                if (talkStatusPopWindow.isShowing()) {
                    talkStatusPopWindow.dismiss();
                } else {
                    if (null != selectStatus) {
                        talkStatusPopWindow.setStatus(selectStatus.getKey());
                    }
                    talkStatusPopWindow.show();
                    statusIv.setRotation(180);
                }
            }
        });
        // Same toggle as above, for the time popup and its arrow.
        huiYiTimeLayout.setOnClickListener(v -> {
            if (null != talkTimePopWindow) {
                if (talkTimePopWindow.isShowing()) {
                    talkTimePopWindow.dismiss();
                } else {
                    if (null != selectTimeKey) {
                        talkTimePopWindow.setTimeKey(selectTimeKey.getKey());
                    }
                    talkTimePopWindow.show();
                    timeIv.setRotation(180);
                }
            }
        });

        talkMeetAdapter = new TalkMeetAdapter(this, talks, sharePreferencesUtil.getUserRole());
        pulllist.setAdapter(talkMeetAdapter);
        pulllist.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down resets paging and both filters, and initData always sends -999 for
                // both, so the list reloads from page 1 with no filter values chosen.
                page = 1;
                selectTimeKey = null;
                selectStatus = null;
                initData(page);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-up keeps the current filters and sends the page counter, which already
                // points one past the last page that delivered rows.
                String time_key = null == selectTimeKey ? "-999" : selectTimeKey.getKey();
                String status = null == selectStatus ? "-999" : selectStatus.getKey();
                getMoreTalkMeet(time_key, status, page);
            }
        });
        pulllist.setOnItemClickListener((parent, view, position, id) -> {
        });
        // BOTH enables pull-down and pull-up, so both callbacks above can fire.
        pulllist.setMode(PullToRefreshBase.Mode.BOTH);

        // Choosing a status restarts at page 1 and keeps any chosen time. selectTalkMeet replaces
        // the rows rather than appending them.
        statusClick = status -> {
            selectStatus = status;
            page = 1;
            if (null == selectTimeKey) {
                selectTalkMeet("-999", status.getKey(), page);
            } else {
                selectTalkMeet(selectTimeKey.getKey(), selectStatus.getKey(), page);
            }
        };
        timeOnclick = timeKey -> {
            selectTimeKey = timeKey;
            page = 1;
            if (null == selectStatus) {
                selectTalkMeet(timeKey.getKey(), "-999", page);
            } else {
                selectTalkMeet(timeKey.getKey(), selectStatus.getKey(), page);
            }
        };
        // Both callbacks derive the file name from the PDF URL the same way and use the external
        // storage root, so openFile looks for exactly the file that downloadFile wrote.
        onClickBack = new TalkMeetAdapter.OnClickBack() {
            @Override
            public void downLoadFile(TalkMeet.Talk talk) {
                String fileName = StringUtil.urlToFileName(talk.getPdf());
                downloadFile(talk.getPdf(), fileName);
            }

            @Override
            public void openFile(TalkMeet.Talk talk) {
                String fileName = StringUtil.urlToFileName(talk.getPdf());
                String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                File file = new File(path, fileName);
                StringUtil.openFile(fileName, file.getAbsolutePath(), QiaTanHuiActivity.this);
            }
        };
        // The adapter calls these from its rows to download or open a talk's PDF.
        talkMeetAdapter.setOnClickBack(onClickBack);
    }

    private TalkMeetAdapter.OnClickBack onClickBack;

    /**
     * Downloads url into the external storage root under filename on an OkHttp worker thread.
     * Because those callbacks are not on the UI thread, results go to mHandler: 200 after a
     * network error, a non-success status or a write error, and 100 on success.
     */
    private void downloadFile(String url, String filename) {
        if (!isFinishing())
            showLoadingDialog();

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                mHandler.sendEmptyMessage(200);
                if (!isFinishing())
                    cacelWaitingDialog();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-success status writes nothing. The response is closed here because this
                // path never reaches the finally block below.
                if (!response.isSuccessful()) {
                    response.close();
                    mHandler.sendEmptyMessage(200);
                    if (!isFinishing())
                        cacelWaitingDialog();
                    return;
                }
                InputStream inputStream = response.body().byteStream();
                long fileSize = response.body().contentLength();
                long contentLength = 0;
                String destFileDir = Environment.getExternalStorageDirectory().getAbsolutePath();
                File file = new File(destFileDir, filename);
                FileOutputStream fileOutputStream = null;
                try {
                    // The FileOutputStream opened next truncates any existing file of that name,
                    // so a repeat download overwrites it.
                    if (!file.exists())
                        file.createNewFile();
                    fileOutputStream = new FileOutputStream(file);
                    int len;
                    byte[] bytes = new byte[2048];
                    // Copies in 2048-byte chunks until read returns -1 at the end of the stream;
                    // contentLength sums the bytes written so far.
                    while ((len = inputStream.read(bytes)) != -1) {
                        fileOutputStream.write(bytes, 0, len);
                        contentLength += len;
                        long progress = (contentLength * 100 / fileSize);
                    }
                    inputStream.close();
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    if (fileOutputStream != null) {
                        try {
                            fileOutputStream.close();
                        } catch (IOException ignored) {
                        }
                    }
                    mHandler.sendEmptyMessage(200);
                    if (!isFinishing())
                        cacelWaitingDialog();
                    return;
                } finally {
                    response.close();
                }
                if (!isFinishing())
                    cacelWaitingDialog();
                // Reached only after the stream was fully written and both streams were closed.
                mHandler.sendEmptyMessage(100);
            }
        });
    }

    /**
     * Built on the thread that creates the activity, so messages sent from the OkHttp callbacks
     * are handled there. 100 refreshes the list and reports completion; 200 reports failure.
     */
    private final Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 100) {
                talkMeetAdapter.notifyDataSetChanged();
                Toast toast = Toast.makeText(QiaTanHuiActivity.this, "下载完成", Toast.LENGTH_SHORT);
                toast.setText("下载完成");
                toast.show();
            } else if (msg.what == 200) {
                Toast toast = Toast.makeText(QiaTanHuiActivity.this, "下载失败", Toast.LENGTH_SHORT);
                toast.setText("下载失败");
                toast.show();
            }
            return false;
        }
    });

    /**
     * Loads the given page with both filters sent as -999, whatever selectStatus and selectTimeKey
     * hold. The first successful response also creates the two popups, which is why they stay null
     * until then.
     */
    private void initData(int page) {
        if (!QiaTanHuiActivity.this.isFinishing())
            showLoadingDialog();

        String url = Constants.SALE_TALK_LIST + "&token="
                + sharePreferencesUtil.getStringValue(Constants.USERTOKEN) + "&time_key=-999"
                + "&status=-999" + "&page=" + page;
        MyJsonObjectRequest myJsonObjectRequest = new MyJsonObjectRequest(url, response -> {
            if (!QiaTanHuiActivity.this.isFinishing())
                cacelWaitingDialog();
            if (pulllist.isRefreshing())
                pulllist.onRefreshComplete();
            Gson gson = new Gson();
            TalkMeet talkMeet = gson.fromJson(response.toString(), TalkMeet.class);
            // A result of 0 is treated as success; any other value shows the server's message.
            if (talkMeet.getResult() == 0) {//成功后执行
                TalkMeet.Data data = talkMeet.getData();
                // A success with no data stops before the popups are built, so they stay null and
                // their header taps remain inert.
                if (data == null) return;
                if (!TextUtils.isEmpty(data.getTitle())) {
                    tailContentTv.setText(data.getTitle());
                }

                // Popups are built once. The null checks keep later refreshes from replacing them
                // and losing their selection state.
                if (null != data.getStatus_list() && null == talkStatusPopWindow) {
                    talkStatusPopWindow = new TalkStatusPopWindow(this, data.getStatus_list(), huiYiStatusLayout);
                    talkStatusPopWindow.setStatusClick(statusClick);
                }
                if (null != data.getTime_key_list() && null == talkTimePopWindow) {
                    talkTimePopWindow = new TalkTimePopWindow(this, data.getTime_key_list(), huiYiTimeLayout);
                    talkTimePopWindow.setTimeOnclick(timeOnclick);
                }
                // Re-attaches the dismiss listeners that reset the arrows; initPop checks each
                // popup for null itself.
                initPop();

                // An empty or missing list returns here, before clear, so rows already on screen
                // stay and page is not advanced.
                if (data.getTalks_list() == null || data.getTalks_list().size() == 0) return;
                talks.clear();
                talks.addAll(data.getTalks_list());
                if (talks.size() == 0) {
                    Toast.makeText(QiaTanHuiActivity.this, "暂时没有洽谈会数据", Toast.LENGTH_SHORT).show();
                } else {
                    // Advancing page here lets the next pull-up request the following page.
                    QiaTanHuiActivity.this.page++;
                    if (null != talkMeetAdapter) {
                        talkMeetAdapter.notifyDataSetChanged();
                    } else {
                        talkMeetAdapter = new TalkMeetAdapter(this, talks, sharePreferencesUtil.getUserRole());
                    }
                }
            } else {
                Toast.makeText(QiaTanHuiActivity.this, talkMeet.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            if (!QiaTanHuiActivity.this.isFinishing())
                cacelWaitingDialog();
            if (pulllist.isRefreshing())
                pulllist.onRefreshComplete();
            Toast.makeText(QiaTanHuiActivity.this, "网络出错", Toast.LENGTH_SHORT).show();
        });
        myJsonObjectRequest.setTag("initqiantanhui");
        myJsonObjectRequest.setShouldCache(false);
        HelperVolley.getInstance().getRequestQueue().add(myJsonObjectRequest);
    }

    /**
     * Fetches a filtered page and replaces the rows. Callers pass page 1, so once rows arrive page
     * becomes 2 for the next pull-up with the same filters. An empty list clears the rows, shows a
     * toast and leaves page at 1.
     */
    private void selectTalkMeet(String time_key, String status, int page) {
        if (!QiaTanHuiActivity.this.isFinishing())
            showLoadingDialog();

        String url = Constants.SALE_TALK_LIST + "&token=" + sharePreferencesUtil.getStringValue(Constants.USERTOKEN)
                + "&time_key=" + time_key + "&status=" + status + "&page=" + page;
        MyJsonObjectRequest myJsonObjectRequest = new MyJsonObjectRequest(url, response -> {
            if (!QiaTanHuiActivity.this.isFinishing())
                cacelWaitingDialog();
            if (pulllist.isRefreshing())
                pulllist.onRefreshComplete();
            Gson gson = new Gson();
            TalkMeet talkMeet = gson.fromJson(response.toString(), TalkMeet.class);
            if (talkMeet.getResult() == 0) {
                TalkMeet.Data data = talkMeet.getData();
                if (data == null || data.getTalks_list() == null) return;
                if (null != talks) {
                    talks.clear();
                    talks.addAll(data.getTalks_list());
                    if (talks.size() == 0) {
                        Toast.makeText(QiaTanHuiActivity.this, "没有更多数据", Toast.LENGTH_SHORT).show();
                    } else {
                        QiaTanHuiActivity.this.page++;
                    }
                    if (null != talkMeetAdapter) {
                        talkMeetAdapter.notifyDataSetChanged();
                    } else {
                        talkMeetAdapter = new TalkMeetAdapter(this, talks, sharePreferencesUtil.getUserRole());
                    }
                }
            } else {
                Toast.makeText(QiaTanHuiActivity.this, talkMeet.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            if (!QiaTanHuiActivity.this.isFinishing())
                cacelWaitingDialog();
            Toast.makeText(QiaTanHuiActivity.this, "网络出错", Toast.LENGTH_SHORT).show();
        });
        myJsonObjectRequest.setTag("selectTalkMeet");
        myJsonObjectRequest.setShouldCache(false);
        HelperVolley.getInstance().getRequestQueue().add(myJsonObjectRequest);
    }

    /**
     * Appends the next page for the current filters. With page at 2, a non-empty reply adds its
     * rows and sets page to 3. An empty reply shows a toast and leaves page at 2, so the next
     * pull-up asks for page 2 again.
     */
    private void getMoreTalkMeet(String time_key, String status, int page) {
        if (!QiaTanHuiActivity.this.isFinishing())
            showLoadingDialog();

        String url = Constants.SALE_TALK_LIST + "&token=" + sharePreferencesUtil.getStringValue(Constants.USERTOKEN)
                + "&time_key=" + time_key + "&status=" + status + "&page=" + page;
        MyJsonObjectRequest myJsonObjectRequest = new MyJsonObjectRequest(url, response -> {
            if (!QiaTanHuiActivity.this.isFinishing())
                cacelWaitingDialog();
            if (pulllist.isRefreshing())
                pulllist.onRefreshComplete();
            Gson gson = new Gson();
            TalkMeet talkMeet = gson.fromJson(response.toString(), TalkMeet.class);
            if (talkMeet.getResult() == 0) {
                TalkMeet.Data data = talkMeet.getData();
                if (data == null || data.getTalks_list() == null) return;
                if (null != talks) {
                    talks.addAll(data.getTalks_list());
                    if (data.getTalks_list().size() == 0) {
                        Toast.makeText(QiaTanHuiActivity.this, "没有更多数据", Toast.LENGTH_SHORT).show();
                    } else {
                        QiaTanHuiActivity.this.page++;
                    }
                    if (null != talkMeetAdapter) {
                        talkMeetAdapter.notifyDataSetChanged();
                    } else {
                        talkMeetAdapter = new TalkMeetAdapter(this, talks, sharePreferencesUtil.getUserRole());
                    }
                }
            } else {
                Toast.makeText(QiaTanHuiActivity.this, talkMeet.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            if (!QiaTanHuiActivity.this.isFinishing())
                cacelWaitingDialog();
            if (pulllist.isRefreshing())
                pulllist.onRefreshComplete();
            Toast.makeText(QiaTanHuiActivity.this, "网络出错", Toast.LENGTH_SHORT).show();
        });
        // Each request tag must match a tag cancelled in onDestroy.
        myJsonObjectRequest.setTag("getMoreTalkMeet");
        myJsonObjectRequest.setShouldCache(false);
        HelperVolley.getInstance().getRequestQueue().add(myJsonObjectRequest);
    }

    /**
     * Assigned in initView and handed to the popups when initData creates them.
     */
    private TalkStatusPopWindow.StatusClick statusClick;
    private TalkTimePopWindow.TimeOnclick timeOnclick;

    /**
     * Each popup's dismiss resets its arrow to 0, undoing the 180 rotation applied when the popup
     * opens.
     */
    private void initPop() {
        if (null != talkTimePopWindow) {
            talkTimePopWindow.getPopupWindow().setOnDismissListener(() -> timeIv.setRotation(0));
        }
        if (null != talkStatusPopWindow) {
            talkStatusPopWindow.getPopupWindow().setOnDismissListener(() -> statusIv.setRotation(0));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cacelWaitingDialog();
        // Cancels queued list requests by the tags set when they were added, so their response
        // handlers are not delivered to the destroyed activity.
        HelperVolley.getInstance().getRequestQueue().cancelAll("selectTalkMeet");
        HelperVolley.getInstance().getRequestQueue().cancelAll("initqiantanhui");
        HelperVolley.getInstance().getRequestQueue().cancelAll("getMoreTalkMeet");
    }
}
