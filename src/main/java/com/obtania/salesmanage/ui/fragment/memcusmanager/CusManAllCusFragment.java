/*
 * Shows a pull-to-refresh list of member customers, loaded one page at a time from the member
 * customer list endpoint with list_type 2. onCreateView binds the views, builds the adapter over
 * listData and sends the first request. Pulling down resets page to 1, pulling up moves it
 * forward, and getDataFromService either replaces the rows (page 1) or appends to them. The pull
 * listeners and the Volley callbacks share page, listData and needShowProcessDialog. The loading
 * dialog appears only until the first response or error comes back.
 */
package com.obtania.salesmanage.ui.fragment.memcusmanager;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.adapter.MemCusManagerAdapter;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.model.ManagerEmail;
import com.obtania.salesmanage.model.WaitVisitCustomer;
import com.obtania.salesmanage.ui.activity.DialogActivity;
import com.obtania.salesmanage.ui.activity.IntentionMapActivity;
import com.obtania.salesmanage.ui.activity.MemCusManagerDetailActivity;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.JsonParser;
import com.obtania.salesmanage.utils.SharePreferencesUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements MemCusManagerAdapter.Callback so that buttons inside rows report back through
 * click(View).
 */
public class CusManAllCusFragment extends Fragment implements View.OnClickListener, MemCusManagerAdapter.Callback {
    private HelperVolley helperVolley;
    private MyJsonObjectRequest myJsonRequest;
    private PullToRefreshListView myList;

    /**
     * The adapter holds this same list, so adding or clearing rows here followed by
     * notifyDataSetChanged redraws the list.
     */
    private List<WaitVisitCustomer> listData;
    private RelativeLayout pull_to_refresh_rl;
    private ScrollView empty;
    private TextView emptyText;
    private MemCusManagerAdapter adapter;
    private SharePreferencesUtil sp;
    private int role;
    private Dialog pd;
    private TextView content;
    /**
     * One-based page number sent to the server; pull-up raises it before the request, and the
     * callbacks lower it again when that page is empty or fails.
     */
    private int page = 1;
    /**
     * Sent as list_type in the request URL and also passed to the adapter.
     */
    private String flag = "2";
    private ImageView xiaLaTv;
    private List<ManagerEmail> managerEmails;
    private View mRootView;
    private View backGroundView;
    // 标志需要显示加载dialog
    private boolean needShowProcessDialog = true;
    private TextView manager; //会员管理员

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // initViews must run before initData, because initData uses emptyText and myList and then
        // starts the first request.
        mRootView = inflater.inflate(R.layout.fragment_intentions2, container, false);
        initViews(mRootView);
        initData();
        initListener();
        return mRootView;
    }

    private void initViews(View view) {
        pull_to_refresh_rl = view.findViewById(R.id.pull_to_refresh_rl);
        myList = view.findViewById(R.id.my_list);
        emptyText = view.findViewById(R.id.emptyText);
        empty = view.findViewById(R.id.empty);
        backGroundView = view.findViewById(R.id.bg);
        manager = view.findViewById(R.id.manager);
        xiaLaTv = view.findViewById(R.id.xiala);
    }

    private void initData() {
        helperVolley = HelperVolley.getInstance();
        sp = SharePreferencesUtil.getInstance();
        role = sp.getUserRole();

        listData = new ArrayList<>();
        managerEmails =new ArrayList<>();
        // The adapter is given the listData reference itself, so later list changes show up
        // without setting a new adapter.
        adapter = new MemCusManagerAdapter(getActivity(), listData, role, flag, this);
        emptyText.setText(Html.fromHtml("<font color='#333333'>当前没有客户</font><br />点击刷新"));
        // BOTH turns on pull-down, which reloads page 1, and pull-up, which loads the next page.
        myList.setMode(PullToRefreshBase.Mode.BOTH);
        myList.setAdapter(adapter);
        getDataFromService();
    }

    private void getDataFromService() {
        if (needShowProcessDialog) {
            showLoadingDialog("");
        }

        // The query is built by string concatenation; for example, page 3 appends
        // "&list_type=2&page=3&token=" followed by the stored user token.
        String URL = Constants.MEMBER_CUSTOMER_CLIENT_LIST + "&list_type=" + flag + "&page=" + page + "&token=" + sp.getStringValue(Constants.USERTOKEN);
        myJsonRequest = new MyJsonObjectRequest(URL, response -> {
            // Ends the pull animation before the body is processed, whatever the outcome.
            if (myList.isRefreshing()) {
                myList.onRefreshComplete();
            }

            if (needShowProcessDialog) {
                cancelWaitingDialog();
                needShowProcessDialog = false;
            }
            try {
                // A result of 0 is treated as success; any other value hides the list, shows the
                // empty view and toasts the server's message.
                if (response.optInt("result") == 0) {
                    // On page 1 the old rows are cleared, so a pull-down replaces the list instead
                    // of adding to it.
                    if (1 == page) {
                        listData.clear();
                        adapter.notifyDataSetChanged();
                    }
                    // When data or customers_list is missing, the page is not rolled back and view
                    // visibility is left unchanged, apart from the page-1 clear above.
                    if (response.has("data")) {
                        JSONObject dataObj = response.optJSONObject("data");
                        if (dataObj != null && dataObj.has("customers_list")) {
                            JSONArray jsonArray = dataObj.optJSONArray("customers_list");
                            // An empty page 1 shows the empty view. An empty later page
                            // toasts and steps the page counter back.
                            if (jsonArray != null && jsonArray.length() > 0) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    WaitVisitCustomer customer = JsonParser.getInstance()
                                            .convertJsonToObj(jsonArray.getJSONObject(i).toString(),
                                                    WaitVisitCustomer.class);
                                    listData.add(customer);
                                }
                                // The adapter receives the same list again and is then notified,
                                // so all rows up to the current page are shown.
                                adapter.setNewDate(listData);
                                adapter.notifyDataSetChanged();
                                pull_to_refresh_rl.setVisibility(View.VISIBLE);

                                empty.setVisibility(View.GONE);
                            } else {
                                if (page == 1) {
                                    pull_to_refresh_rl.setVisibility(View.GONE);
                                    empty.setVisibility(View.VISIBLE);
                                } else {
                                    page--;
                                    if (getActivity() != null) {
                                        Toast.makeText(getActivity(), "已无更多客户数据", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        }
                    }
                } else {
                    pull_to_refresh_rl.setVisibility(View.GONE);
                    empty.setVisibility(View.VISIBLE);
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), response.optString("message"), Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }


        }, error -> {
            if (needShowProcessDialog) {
                cancelWaitingDialog();
                needShowProcessDialog = false;
            }
            if (myList.isRefreshing()) {
                myList.onRefreshComplete();
            }
            // The page is only rolled back when it is above 1, so a failed pull-down leaves page
            // at 1.
            if (page > 1) {
                page--;
            }
            if (getActivity() != null) {
                Toast.makeText(getActivity(), R.string.netbroken, Toast.LENGTH_SHORT).show();
            }
        });
        myJsonRequest.setShouldCache(false);
        helperVolley.getRequestQueue().add(myJsonRequest);
    }

    private void initListener() {
        myList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Resetting to 1 before the request makes the success callback clear the old rows.
                page = 1;
                getDataFromService();

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The increment happens before the request; an empty or failed response decrements
                // it, so the next pull-up asks for the same page again.
                page++;
                getDataFromService();

            }
        });
        myList.setOnItemClickListener((parent, view, position, id) -> {
            // Position 0 is treated as the list header, so row n maps to listData index n-1; only
            // rows with can_view_detail equal to 1 open the detail screen.
            if (listData.get(position - 1).getCan_view_detail() == 1) {
                Intent intent = new Intent(getActivity(), MemCusManagerDetailActivity.class);
                intent.putExtra("cid", listData.get(position - 1).getCid());
                startActivity(intent);
            }


        });

        // Re-requests the current value of page without resetting it; the dialog appears here only
        // if no response has arrived yet.
        emptyText.setOnClickListener(v -> {
            getDataFromService();
        });
    }

    /**
     * Returns the list the adapter renders, not a copy.
     */
    public List<WaitVisitCustomer> getListData() {
        return listData;
    }

    @Override
    public void onDestroyView() {
        // Closes the loading dialog when the view is torn down so it does not stay on screen
        // without a fragment view.
        cancelWaitingDialog();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // Starts the map activity when the view with id jiahao is clicked.
        switch (v.getId()) {
            case R.id.jiahao:
                getActivity().startActivity(new Intent(getActivity(), IntentionMapActivity.class));
                break;
        }

    }

    /**
     * Unlike a pull-down, this keeps the current page value, so on page 1 it replaces the rows and
     * on later pages it appends them.
     */
    public void reloadData() {
         getDataFromService();
    }

    @Override
    public void click(View v) {
        // The clicked view's tag is read as an Integer index into listData.
        WaitVisitCustomer waitVisitCustomer = listData.get((int) v.getTag());
        Intent intent = new Intent(getActivity(), DialogActivity.class);
        Bundle bundle = new Bundle();
        // DialogActivity reads the "bundle" extra holding the label, the row's ta_cid and
        // managerEmails; its result returns with request code 1000.
        bundle.putInt("lable", 9);
        bundle.putString("tacid", waitVisitCustomer.getTa_cid());
        // The cast works because managerEmails is the ArrayList created in initData.
        bundle.putSerializable("managerEmails", (Serializable) managerEmails);
        intent.putExtra("bundle", bundle);
        startActivityForResult(intent, 1000);
    }

    /**
     * Does nothing once the host activity is finishing or destroyed; otherwise it builds the
     * dialog once, reuses it, and catches errors thrown by show().
     */
    public void showLoadingDialog(String message) {
        if (getActivity().isDestroyed() || getActivity().isFinishing()) {
            return;
        }
        if (pd == null) {
            pd = createLoadingDialog(message);
        }
        setContents(message);
        pd.setCanceledOnTouchOutside(false);
        try {
            pd.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null or empty message hides the text line, so the dialog shows only the spinner.
     */
    public void setContents(String message) {
        if (content != null) {
            content.setText(message);
            content.setVisibility(message != null && message.length() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Inflates the loading layout and stores its text view in content for setContents; the spinner
     * animation restarts on every show.
     */
    private Dialog createLoadingDialog(String message) {

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View v = inflater.inflate(R.layout.loading_dialog, null);// 得到加载view
        LinearLayout layout = v.findViewById(R.id.dialog_view);// 加载布局
        final ImageView spinnerImage = v.findViewById(R.id.img);
        // 提示文字
        content = v.findViewById(R.id.tipTextView);
        // 设置提示文字
        if (TextUtils.isEmpty(message)) {
            content.setVisibility(View.GONE);
        } else {
            content.setVisibility(View.VISIBLE);
            content.setText(message);
        }
        // 创建自定义样式dialog
        Dialog loadingDialog = new Dialog(getActivity(), R.style.loading_dialog);

        //监听dialog
        loadingDialog.setOnShowListener(dialog -> {
            if (spinnerImage != null && spinnerImage.getContext() != null) {
                // 使用ImageView显示动画
                Animation animation = AnimationUtils.loadAnimation(spinnerImage.getContext(), R.anim.loading_animation);
                spinnerImage.startAnimation(animation);
            }
        });

        // The back key can close the dialog, but touches outside it cannot, because
        // showLoadingDialog turns that off.
        loadingDialog.setCancelable(true);// 可以用“返回键”取消
        loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));// 设置布局
        return loadingDialog;
    }

    /**
     * Cancels only a dialog that is showing, so calling this before any dialog exists or twice in
     * a row is harmless.
     */
    protected void cancelWaitingDialog() {
        if (pd != null && pd.isShowing()) {
            pd.cancel();
        }
    }

}
