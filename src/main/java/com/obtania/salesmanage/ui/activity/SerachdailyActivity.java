/*
 * Searches reports by a typed keyword and lists the matches page by page in a pull-to-refresh
 * list. Pressing the keyboard's search action stores the keyword in name, resets nowpage to 1 and
 * calls initData with cover true, which replaces the list. Each later pull increments nowpage and
 * calls initData with cover false, which appends to the list. The listeners and the request
 * callbacks share those two fields, so a pull made before any search only closes the refresh
 * indicator. Tapping a row opens NewRibaoActivity with that report's date and uid.
 */
package com.obtania.salesmanage.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.salesmanage.BaseActivity;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.adapter.SearchdailyAdpter;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.model.RibaoModel;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.SharePreferencesUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class SerachdailyActivity extends BaseActivity {
    SharePreferencesUtil sharePreferencesUtil;
    ImageView fanhui;
    TextView titile, quit;
    ImageView sou;
    EditText edit;
    PullToRefreshListView pulllist;
    /**
     * Stays 0 until the first search, then holds the last page requested; it is rolled back by one
     * when an appended page is empty or fails, so page 3 coming back empty sets it to 2 and the
     * next pull asks for page 3 again.
     */
    int nowpage;
    SearchdailyAdpter adpter;
    /**
     * Keyword of the last submitted search; null before any search, which the refresh listener
     * uses to tell that nothing has been searched yet.
     */
    String name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharePreferencesUtil = SharePreferencesUtil.getInstance();
        setContentView(R.layout.activity_serachdaily);
        initView();
    }

    private void initView() {
        titile = findViewById(R.id.title);
        titile.setText("搜索日报");
        fanhui = findViewById(R.id.fahui);
        fanhui.setVisibility(View.VISIBLE);
        fanhui.setOnClickListener(v -> finish());
        sou = findViewById(R.id.sou);
        edit = findViewById(R.id.edit);
        quit = findViewById(R.id.quit);
        pulllist = findViewById(R.id.pulllist);
        adpter = new SearchdailyAdpter(this, new ArrayList<>());
        pulllist.setAdapter(adpter);
        pulllist.setOnRefreshListener(refreshView -> {
            // Pulling before any search has run only ends the pull. After a search, each pull asks
            // for the next page and appends it.
            if (nowpage != 0 && name != null) {
                nowpage += 1;
                initData(false);
            } else {
                pulllist.post(() -> pulllist.onRefreshComplete());
            }
        });
        pulllist.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(SerachdailyActivity.this, NewRibaoActivity.class);
            // The list position also counts the pull-to-refresh header row, so one is subtracted
            // to index the adapter's data: position 1 is the first report.
            intent.putExtra("date", adpter.getList().get(position - 1).getReport_date());
            intent.putExtra("uid", adpter.getList().get(position - 1).getUid());
            startActivity(intent);
        });
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable charSequence) {

            }

        });
        edit.setOnEditorActionListener((t, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                Editable editable = edit.getText();
                // An empty box neither searches nor consumes the action, so nowpage, name and the
                // shown results stay as they were.
                if (editable == null || "".equals(editable.toString())) {
                    return false;
                }
                nowpage = 1;
                name = editable.toString();
                initData(true);
                InputMethodManager inputMethodManager = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                }
                return true;
            }
            return false;
        });

        // Clearing the text leaves the list, name and nowpage untouched, so a later pull keeps
        // paging the previous search.
        quit.setOnClickListener(view -> edit.setText(""));
    }

    private void initData(boolean cover) {
        // The query carries the stored token, the current page, fixed filter values and the
        // keyword URL-encoded as UTF-8; if encoding throws, the raw keyword is appended instead.
        String s = "";
        try {
            s = Constants.RIBAO_LIST + "&token=" + sharePreferencesUtil.getStringValue(Constants.USERTOKEN) + "&page=" + nowpage + "&report_status=2&my_report=0&searchkey=" +
                    URLEncoder.encode(name, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            s = Constants.RIBAO_LIST + "&token=" + sharePreferencesUtil.getStringValue(Constants.USERTOKEN) + "&page=" + nowpage + "&report_status=2&my_report=0&searchkey=" +
                    name;
        }

        MyJsonObjectRequest myJsonObjectRequest = new MyJsonObjectRequest(s, object -> {
            // The indicator is closed only when a pull started this request; a search from the
            // keyboard runs without one.
            if (pulllist.isRefreshing()) {
                pulllist.onRefreshComplete();
            }
            Gson gson = new Gson();
            RibaoModel ribaoModel = gson.fromJson(object.toString(), RibaoModel.class);
            // A result of 0 marks success; any other value shows the server's message and leaves
            // the list and nowpage unchanged.
            if (ribaoModel.getResult() == 0) {
                if (cover) {
                    // A new search toasts when nothing matched; a null list keeps the previous
                    // results on screen, while an empty list replaces them with nothing.
                    if (ribaoModel.getData().getReport_list() == null || ribaoModel.getData().getReport_list().size() == 0) {
                        Toast.makeText(this, "未查找到销售日报", Toast.LENGTH_SHORT).show();
                    }
                    if (ribaoModel.getData().getReport_list() != null) {
                        adpter.setList(ribaoModel.getData().getReport_list());
                        adpter.notifyDataSetChanged();
                    }
                } else {
                    if (ribaoModel.getData().getReport_list() != null && ribaoModel.getData().getReport_list().size() > 0) {
                        // Appending adds the new page to the adapter's current list and sets that
                        // list back before refreshing the view.
                        List<RibaoModel.Report> list = adpter.getList();
                        list.addAll(ribaoModel.getData().getReport_list());
                        adpter.setList(list);
                        adpter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, "没有更多数据", Toast.LENGTH_SHORT).show();
                        // An empty next page undoes the increment made by the pull.
                        nowpage -= 1;
                    }
                }
            } else {
                Toast.makeText(this, ribaoModel.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            if (pulllist.isRefreshing()) {
                pulllist.onRefreshComplete();
            }
            // A failed append undoes its page increment; a failed new search keeps nowpage at 1,
            // so the next pull still asks for page 2.
            if (!cover) {
                nowpage -= 1;
            }
        });
        myJsonObjectRequest.setShouldCache(false);
        HelperVolley.getInstance().getRequestQueue().add(myJsonObjectRequest);
    }

}
