/*
 * Shows the signed-in user's own member customers (list_type 1) in a pull-to-refresh list,
 * filtered by the scm_status value in checkStatus. Each call to initData builds a fresh list and
 * adapter and then requests the page held in nowPage. Pull-down, pull-up, setCheckStatus and
 * reloadData all go through getInitDataFromService. It cancels any request still in flight before
 * sending a new one, and cancels it again in onDestroyView. Besides the rows, each response may
 * carry scm_status_list, which is copied into the static CustomerManageFragment.statusMap for
 * other screens to read.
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
import com.obtania.salesmanage.model.WaitVisitCustomer;
import com.obtania.salesmanage.ui.activity.IntentionMapActivity;
import com.obtania.salesmanage.ui.activity.MemCusManagerDetailActivity;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.JsonParser;
import com.obtania.salesmanage.utils.SharePreferencesUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * click(View) from the adapter callback is left empty, so row buttons have no effect on this
 * screen.
 */
public class CusManMyCusFragment extends Fragment implements View.OnClickListener, MemCusManagerAdapter.Callback {
    private HelperVolley helperVolley;
    private MyJsonObjectRequest myJsonRequest;
    private PullToRefreshListView myList;
    private List<WaitVisitCustomer> listData;
    private RelativeLayout pull_to_refresh_rl;
    private ScrollView empty;
    private TextView emptyText;
    private MemCusManagerAdapter adapter;
    private SharePreferencesUtil sharePreferencesUtil;
    private int role;
    private Dialog pd;
    private TextView content;
    /**
     * One-based page number; pull-up raises it before the request, and the callbacks lower it when
     * that page is empty or fails.
     */
    private int nowPage = 1;
    /**
     * Sent as list_type and passed to the adapter.
     */
    private String flag = "1";
    private boolean needShowProcessDialog = true;
    /**
     * Filter sent as scm_status; it starts as "all" and setCheckStatus replaces it.
     */
    private String checkStatus = "all";
    /**
     * Rebuilt on every request from flag, checkStatus, nowPage and the stored token.
     */
    private String url;
    private View mRootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_intentions2, container, false);
        initViews(mRootView);
        initData(nowPage);
        initListener();
        return mRootView;
    }

    private void initViews(View view) {
        pull_to_refresh_rl = view.findViewById(R.id.pull_to_refresh_rl);
        myList = view.findViewById(R.id.my_list);
        emptyText = view.findViewById(R.id.emptyText);
        empty = view.findViewById(R.id.empty);
    }

    private void initListener() {
        myList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                nowPage = 1;
                // Resetting to 1 makes the success callback clear the old rows before adding the
                // new ones.
                getInitDataFromService();

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Raised before the request; an empty or failed response lowers it again, so the
                // next pull-up retries that page.
                nowPage++;
                getInitDataFromService();

            }
        });
        myList.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(getActivity(), MemCusManagerDetailActivity.class);
            // Every row opens the detail screen; index position-1 skips the header at position 0.
            intent.putExtra("cid", listData.get(position - 1).getCid());
            startActivity(intent);
        });

        emptyText.setOnClickListener(v -> {
            // Retries with the current nowPage and checkStatus.
            getInitDataFromService();
        });
    }

    @Override
    public void click(View v) {

    }

    /**
     * Creates a new listData and adapter and sets them on the list, so lists from earlier calls,
     * including ones returned by getListData, stop being shown.
     */
    private void initData(int id) {
        helperVolley = HelperVolley.getInstance();
        sharePreferencesUtil = SharePreferencesUtil.getInstance();
        role = sharePreferencesUtil.getUserRole();

        listData = new ArrayList<>();
        adapter = new MemCusManagerAdapter(getActivity(), listData, role, flag, this);
        emptyText.setText(Html.fromHtml("<font color='#333333'>当前没有我的客户</font><br />点击刷新"));
        myList.setMode(PullToRefreshBase.Mode.BOTH);
        myList.setAdapter(adapter);
        getInitDataFromService();
    }

    public void setCheckStatus(String checkStatus) {
        // Changing the filter starts again from page 1 with a freshly built list, so rows from the
        // old filter are not mixed in.
        this.checkStatus = checkStatus;
        nowPage = 1;
        initData(nowPage);
    }

    private void getInitDataFromService() {
        if (needShowProcessDialog) {
            showLoadingDialog("");
        }

        // For example, with checkStatus "all" and nowPage 2 this appends
        // "&list_type=1&scm_status=all&page=2&token=" followed by the token.
        url = Constants.MEMBER_CUSTOMER_CLIENT_LIST + "&list_type=" + flag + "&scm_status=" + checkStatus
                + "&page=" + nowPage + "&token=" + sharePreferencesUtil.getStringValue(Constants.USERTOKEN);
        // Cancelling the previous request keeps an older, slower response from writing over the
        // results of a newer filter or page.
        if (myJsonRequest != null) {
            myJsonRequest.cancel();
        }
        myJsonRequest = new MyJsonObjectRequest(url, response -> {
            if (myList.isRefreshing()) {
                myList.onRefreshComplete();
            }
            if (needShowProcessDialog) {
                cancelWaitingDialog();
                needShowProcessDialog = false;
            }

            try {
                if (response.optInt("result") == 0) {
                    // Page 1 replaces the rows; later pages append to whatever is already loaded.
                    if (1 == nowPage) {
                        listData.clear();
                    }

                    if (response.has("data")) {
                        JSONObject dataObj = response.optJSONObject("data");
                        if (dataObj != null && dataObj.has("customers_list")) {
                            JSONArray jsonArray = dataObj.optJSONArray("customers_list");
                            if (jsonArray != null && jsonArray.length() > 0) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    WaitVisitCustomer customer = JsonParser.getInstance()
                                            .convertJsonToObj(jsonArray.getJSONObject(i).toString(),
                                                    WaitVisitCustomer.class);
                                    listData.add(customer);
                                }
                                adapter.setNewDate(listData);
                                adapter.notifyDataSetChanged();
                                pull_to_refresh_rl.setVisibility(View.VISIBLE);

                                empty.setVisibility(View.GONE);
                            } else {
                                // An empty later page toasts and steps nowPage back, so the next
                                // pull asks for that page again.
                                if (nowPage == 1) {
                                    pull_to_refresh_rl.setVisibility(View.GONE);
                                    empty.setVisibility(View.VISIBLE);
                                } else {
                                    nowPage--;
                                    Toast.makeText(getActivity(), "已无更多客户数据", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                        // Read whether or not customers_list was present; the keys are copied in
                        // the order the JSON iterator yields them, and statusMap is replaced only
                        // when the object exists.
                        if (dataObj != null && dataObj.has("scm_status_list")) {
                            JSONObject scm_status_list = dataObj.optJSONObject("scm_status_list");
                            LinkedHashMap<String, String> listMap = new LinkedHashMap<>();
                            if (scm_status_list != null) {
                                for (Iterator<String> it = scm_status_list.keys(); it.hasNext(); ) {
                                    String key = it.next();
                                    String status = scm_status_list.optString(key);
                                    listMap.put(key, status);
                                }
                                // The map is written to a static field, so its value outlives this
                                // fragment instance.
                                CustomerManageFragment.statusMap = listMap;
                            }
                        }

                    }
                } else {
                    // A non-zero result hides the list, shows the empty view and toasts the
                    // server's message.
                    pull_to_refresh_rl.setVisibility(View.GONE);
                    empty.setVisibility(View.VISIBLE);
                    Toast.makeText(getActivity(), response.optString("message"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> {
            if (myList.isRefreshing()) {
                myList.onRefreshComplete();
            }
            if (needShowProcessDialog) {
                cancelWaitingDialog();
                needShowProcessDialog = false;
            }
            // Rolled back only above 1, so nowPage never drops below 1.
            if (nowPage > 1) {
                nowPage--;
            }
            Toast.makeText(getActivity(), R.string.netbroken, Toast.LENGTH_SHORT).show();
        });
        myJsonRequest.setShouldCache(false);
        helperVolley.getRequestQueue().add(myJsonRequest);
    }

    /**
     * Returns the list currently owned by the adapter; a later initData swaps in a new one.
     */
    public List<WaitVisitCustomer> getListData() {
        return listData;
    }


    @Override
    public void onDestroyView() {
        // Cancelling the pending request stops its callbacks from running against views that are
        // being destroyed.
        if (myJsonRequest != null) {
            myJsonRequest.cancel();
        }
        cancelWaitingDialog();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.jiahao:
                getActivity().startActivity(new Intent(getActivity(), IntentionMapActivity.class));
                break;
        }

    }

    /**
     * Rebuilds the list from page 1.
     */
    public void reloadData() {
        // initData also rebuilds listData and the adapter, so this behaves like setCheckStatus
        // with the filter left unchanged.
        nowPage = 1;
        initData(nowPage);
    }

    /**
     * Returns early once the activity is finishing or destroyed; the dialog is built only once and
     * then reused, and errors from show() are caught.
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
     * A null or empty message hides the text line under the spinner.
     */
    public void setContents(String message) {
        if (content != null) {
            content.setText(message);
            content.setVisibility(message != null && message.length() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Stores the tip view in content so setContents can change it later; the animation is started
     * in the show listener each time the dialog appears.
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

        // The back key can close the dialog, but outside touches cannot, because showLoadingDialog
        // disables them.
        loadingDialog.setCancelable(true);// 可以用“返回键”取消
        loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));// 设置布局
        return loadingDialog;
    }

    /**
     * Does nothing when no dialog exists or it is already hidden, so it is called without checks
     * from both callbacks and onDestroyView.
     */
    protected void cancelWaitingDialog() {
        if (pd != null && pd.isShowing()) {
            pd.cancel();
        }
    }

}
