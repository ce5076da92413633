/*
 * Searches talk meetings by their number and lets the user download or open each meeting's PDF.
 * The "lable" intent extra picks one of two modes: "2" binds TalkMeetAdapter to talks and queries
 * SALE_TALK_LIST, while "1" binds TalkMeetManagerAdapter to managertalks and queries
 * ACCOUNt_TALK_LIST. The keyboard search action sends a Volley request, and its response replaces
 * the chosen list in place so that the adapter bound in initViews shows the new rows. Downloads
 * run on OkHttp's background thread and write the body to the external storage root. They report
 * back through mHandler with code 100 on success or 200 on failure, and the handler then refreshes
 * the list and shows a toast on the main thread.
 */
package com.obtania.salesmanage.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.salesmanage.BaseActivity;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.adapter.TalkMeetAdapter;
import com.obtania.salesmanage.adapter.TalkMeetManagerAdapter;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.model.ManagerTalkMeet;
import com.obtania.salesmanage.model.TalkMeet;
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

public class SearchMeetingActivity extends BaseActivity {

    private TextView titile;
    private ImageView fanhui;
    private EditText edit;
    private TextView quit;
    private PullToRefreshListView pulllist;

    private SharePreferencesUtil sharePreferencesUtil;
    /**
     * Holds "1" or "2" to choose the mode; any other value binds no adapter, and searches then do
     * nothing.
     */
    private String lable;
    /**
     * This same list instance is handed to TalkMeetAdapter, so results must be swapped in with
     * clear and addAll, never by reassignment; final keeps it that way.
     */
    private final List<TalkMeet.Talk> talks = new ArrayList<>();
    /**
     * Shared with TalkMeetManagerAdapter the same way talks is shared with TalkMeetAdapter, so it
     * is also only changed in place.
     */
    private final List<ManagerTalkMeet.Talk> managertalks = new ArrayList<>();
    private TalkMeetAdapter talkMeetAdapter;
    private TalkMeetAdapter.OnClickBack onClickBack;
    private TalkMeetManagerAdapter talkMeetManagerAdapter;
    private TalkMeetManagerAdapter.OnClickBack onManagerClickBack;
    /**
     * 此handler用于下载文件
     */
    private final Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if(msg.what == 100){
                // Only the adapter that matches the current mode exists, so the lable check picks
                // the one to redraw once the file is written.
                if(lable.equals("2") && talkMeetAdapter != null){
                    talkMeetAdapter.notifyDataSetChanged();
                }else if(lable.equals("1") && talkMeetManagerAdapter != null){
                    talkMeetManagerAdapter.notifyDataSetChanged();
                }
                Toast toast = Toast.makeText(SearchMeetingActivity.this,"下载完成",Toast.LENGTH_SHORT);
                toast.setText("下载完成");
                toast.show();
            }else if(msg.what == 200){
                Toast toast = Toast.makeText(SearchMeetingActivity.this,"下载失败",Toast.LENGTH_SHORT);
                toast.setText("下载失败");
                toast.show();
            }
            // Returning false lets the Handler's own handleMessage run as well, and on a plain
            // Handler that does nothing.
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_meeting);

        sharePreferencesUtil = SharePreferencesUtil.getInstance();
        Intent intent = getIntent();
        // Without the extra the activity closes, and the return stops findViews and initViews from
        // running with lable still null.
        if(intent.hasExtra("lable")){
            lable = intent.getStringExtra("lable");
        }else{
            finish();
            return;
        }

        findViews();
        initViews();
    }

    private void findViews() {
        titile = findViewById(R.id.title);
        fanhui = findViewById(R.id.fahui);
        fanhui.setVisibility(View.VISIBLE);
        edit = findViewById(R.id.edit);
        quit = findViewById(R.id.quit);
        pulllist = findViewById(R.id.pulllist);
    }

    private void initViews() {
        titile.setText("搜索洽谈会");
        fanhui.setOnClickListener((View v) -> {
            finish();
        });
        quit.setOnClickListener((View v) -> {
            finish();
        });

        // Only the IME search action starts a query; blank text shows a toast and returns false,
        // so the key event is not consumed.
        edit.setOnEditorActionListener((TextView view, int actionId, KeyEvent keyEvent) -> {
            if(actionId == EditorInfo.IME_ACTION_SEARCH){
                Editable editable = edit.getText();
                if(null != editable && !"".equals(editable.toString())){
                    if (lable.equals("2")){
                        searchTalkMeet(editable.toString());
                    } else if (lable.equals("1")){
                        searchManagerTalkMeet(editable.toString());
                    }
                    // Hides the soft keyboard after a search is sent so that the result list is
                    // visible.
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if(inputMethodManager != null){
                        inputMethodManager.hideSoftInputFromWindow(SearchMeetingActivity.this.getWindow().getDecorView().getWindowToken(),0);
                    }
                    return true;
                }else{
                    Toast.makeText(SearchMeetingActivity.this,"请输入洽谈会编码",Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
            return false;
        });

        // The adapter and its download and open callbacks are wired once, and the mode decides
        // which pair is used.
        if(lable.equals("2") && talkMeetAdapter == null){
            talkMeetAdapter = new TalkMeetAdapter(SearchMeetingActivity.this, talks, sharePreferencesUtil.getUserRole());
            pulllist.setAdapter(talkMeetAdapter);
            onClickBack = new TalkMeetAdapter.OnClickBack() {
                @Override
                public void downLoadFile(TalkMeet.Talk talk) {
                    // The local file name comes from the PDF URL through urlToFileName, and
                    // openFile derives it the same way, so opening finds the file that the
                    // download wrote to the same storage root.
                    String filename = StringUtil.urlToFileName(talk.getPdf());
                    String url = talk.getPdf();
                    downloadFile(url,filename);
                }

                @Override
                public void openFile(TalkMeet.Talk talk) {
                    String filename = StringUtil.urlToFileName(talk.getPdf());
                    // Looks for the file at the path downloadFile writes to, which is the external
                    // storage root plus the derived name.
                    String dir = Environment.getExternalStorageDirectory().getAbsolutePath();
                    File file = new File(dir,filename);
                    StringUtil.openFile(filename,file.getAbsolutePath(), SearchMeetingActivity.this);
                }
            };
            talkMeetAdapter.setOnClickBack(onClickBack);
        } else if(lable.equals("1") && talkMeetManagerAdapter == null){
            talkMeetManagerAdapter = new TalkMeetManagerAdapter(SearchMeetingActivity.this, managertalks);
            pulllist.setAdapter(talkMeetManagerAdapter);
            onManagerClickBack = new TalkMeetManagerAdapter.OnClickBack() {
                @Override
                public void downLoadFile(ManagerTalkMeet.Talk talk) {
                    String filename = StringUtil.urlToFileName(talk.getPdf());
                    String url = talk.getPdf();
                    downloadFile(url,filename);
                }

                @Override
                public void openFile(ManagerTalkMeet.Talk talk) {
                    String filename = StringUtil.urlToFileName(talk.getPdf());
                    String dir = Environment.getExternalStorageDirectory().getAbsolutePath();
                    File file = new File(dir,filename);
                    StringUtil.openFile(filename,file.getAbsolutePath(), SearchMeetingActivity.this);
                }
            };
            talkMeetManagerAdapter.setOnClickBack(onManagerClickBack);
        }
        // Pull-to-refresh is turned off, so the list only changes when a new search is made.
        pulllist.setMode(PullToRefreshBase.Mode.DISABLED);
    }

    /**
     * Shows the loading dialog and enqueues the request asynchronously. Both callbacks run off the
     * main thread, so user-visible results go through mHandler rather than touching views
     * directly.
     */
    private void downloadFile(String url, String filename) {
        if (!isFinishing()) {
            showLoadingDialog();
        }
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {//请求加入调度，这里是异步的
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                // Any network failure is reported with code 200 so that the main thread shows the
                // failure toast.
                mHandler.sendEmptyMessage(200);
                if (!SearchMeetingActivity.this.isFinishing()) {
                    cacelWaitingDialog();
                }
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx status closes the body to release the connection, reports failure, and
                // writes nothing to disk.
                if (!response.isSuccessful()) {
                    response.body().close();
                    mHandler.sendEmptyMessage(200);
                    if (!SearchMeetingActivity.this.isFinishing()) {
                        cacelWaitingDialog();
                    }
                    return;
                }
                InputStream is = response.body().byteStream();
                response.body().contentLength();
                String dir = Environment.getExternalStorageDirectory().getAbsolutePath();
                File file = new File(dir, filename);
                FileOutputStream fos = null;
                try {
                    // FileOutputStream truncates an existing file anyway, so a second download
                    // with the same derived name overwrites the first.
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    fos = new FileOutputStream(file);
                    // Copies in 2048-byte chunks until read returns -1; for example, a 5000-byte
                    // body is written as 2048, 2048 and then 904 bytes.
                    byte[] buf = new byte[2048];
                    int len = 0;
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(200);
                    if (!SearchMeetingActivity.this.isFinishing()) {
                        cacelWaitingDialog();
                    }
                    return;
                } finally {
                    is.close();
                    if (fos != null) {
                        fos.close();
                    }
                }
                if (!SearchMeetingActivity.this.isFinishing()) {
                    cacelWaitingDialog();
                }
                // Success is signalled only after the streams are closed and the whole body is on
                // disk.
                mHandler.sendEmptyMessage(100);
            }
        });
    }

    private void searchTalkMeet(String encode){
        if (!isFinishing()) {
            showLoadingDialog();
        }
        // Fixed values are appended for the filters: -999 for time_key and status, and page 1. The
        // typed number goes through Uri.encode, so, for example, "A 1&" becomes "A%201%26" and
        // cannot break the query string.
        String url = Constants.SALE_TALK_LIST + "&token=" + sharePreferencesUtil.getStringValue(Constants.USERTOKEN) + "&time_key=-999" + "&status=-999" + "&page=1" + "&number=" + Uri.encode(encode);
        MyJsonObjectRequest objectRequest = new MyJsonObjectRequest(url, (JSONObject response) -> {
            if (!isFinishing()) {
                cacelWaitingDialog();
            }
            // Closes a pull-to-refresh indicator if one is still running, since the list is
            // repopulated here.
            if (pulllist.isRefreshing()) {
                pulllist.onRefreshComplete();
            }
            TalkMeet talkMeet = new Gson().fromJson(response.toString(), TalkMeet.class);
            // A result of 0 means success; any other result shows the server's message, and the
            // current rows stay as they are.
            if (talkMeet.getResult() == 0) {
                TalkMeet.Data data = talkMeet.getData();
                // A missing data block returns early, which leaves the previous search results on
                // screen.
                if (data == null) {
                    return;
                }
                // A non-empty list replaces the old rows, and an empty one clears them and shows a
                // "no results" toast, so stale results never remain after a search that found
                // nothing.
                if (data.getTalks_list() != null && data.getTalks_list().size() != 0) {
                    talks.clear();
                    talks.addAll(data.getTalks_list());
                } else{
                    talks.clear();
                    Toast.makeText(SearchMeetingActivity.this, "没有搜索到洽谈会数据", Toast.LENGTH_SHORT).show();
                }

                if (talkMeetAdapter != null) {
                    talkMeetAdapter.notifyDataSetChanged();
                } else {
                    // This branch is reached only when talkMeetAdapter is still null at the moment
                    // a response arrives.
                    talkMeetAdapter = new TalkMeetAdapter(SearchMeetingActivity.this,talks,sharePreferencesUtil.getUserRole());
                }
            } else {
                Toast.makeText(SearchMeetingActivity.this, talkMeet.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }, (VolleyError error) -> {
            if (!isFinishing()) {
                cacelWaitingDialog();
            }
            Toast.makeText(SearchMeetingActivity.this, "网络出错", Toast.LENGTH_SHORT).show();
        });
        // The tag marks this request in the shared queue, and turning caching off makes each
        // repeated search go to the server for fresh data.
        objectRequest.setTag("searchTalkMeet");
        objectRequest.setShouldCache(false);
        HelperVolley.getInstance().getRequestQueue().add(objectRequest);
    }

    private void searchManagerTalkMeet(String encode){
        if(!this.isFinishing()){
            showLoadingDialog("");
        }
        //应商经理查询洽谈会
        String url = Constants.ACCOUNt_TALK_LIST + "&token=" + this.sharePreferencesUtil.getStringValue(Constants.USERTOKEN) + "&time_key=-999" + "&status=-999" + "&page=1" + "&number=" + Uri.encode(encode);
        // Follows the same flow as searchTalkMeet, except that this adapter is never created here,
        // so results show only if initViews already bound it in mode "1".
        MyJsonObjectRequest objectRequest = new MyJsonObjectRequest(url, (JSONObject response) -> {
            if (pulllist.isRefreshing()) {
                pulllist.onRefreshComplete();
            }
            if(!this.isFinishing()){
                cacelWaitingDialog();
            }
            ManagerTalkMeet meet = new Gson().fromJson(response.toString(), ManagerTalkMeet.class);
            if (meet.getResult() == 0) {
                ManagerTalkMeet.Data data = meet.getData();
                if (data == null) {
                    return;
                }
                // Same rule as the sales search: non-empty results replace the rows, and an empty
                // list clears them and shows a toast.
                if (data.getTalks_list() != null && data.getTalks_list().size() != 0) {
                    managertalks.clear();
                    managertalks.addAll(data.getTalks_list());
                } else {
                    managertalks.clear();
                    Toast.makeText(SearchMeetingActivity.this, "暂时没有洽谈会数据", Toast.LENGTH_SHORT).show();
                }
                if (talkMeetManagerAdapter != null) {
                    talkMeetManagerAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(SearchMeetingActivity.this, meet.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }, (VolleyError error) -> {
            if(!this.isFinishing()){
                cacelWaitingDialog();
            }
            Toast.makeText(SearchMeetingActivity.this, "网络出错", Toast.LENGTH_SHORT).show();
        });
        // Uses a tag distinct from the sales search so the two kinds of request can be told apart
        // in the queue.
        objectRequest.setTag("searchManagerTalkMeet");
        objectRequest.setShouldCache(false);
        HelperVolley.getInstance().getRequestQueue().add(objectRequest);
    }

    /**
     * Response and download callbacks skip cacelWaitingDialog once the activity is finishing, so
     * this call is where a dialog that is still open gets closed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        cacelWaitingDialog();
    }

}
