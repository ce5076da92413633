/*
 * Shows a pull-to-refresh list of all customers fetched with list_type=2, optionally filtered by
 * one manager's email. Each call to initdata rebuilds three lists from a single JSON response: the
 * customers the adapter displays, the managers offered in a dropdown popup, and the manager emails
 * passed to the reallocation dialog. The manager_email field holds the current filter and is
 * reused by every refresh path: pull-down, tapping the empty text, reloadData and a successful
 * reallocation. Tapping a row's control opens DialogActivity, and its result drives
 * reAllotManager, which reloads the list on success.
 */
package com.obtania.salesmanage.ui.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.adapter.WaitVisitCustomerAdapter;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.model.ManagerEmail;
import com.obtania.salesmanage.model.ReManager;
import com.obtania.salesmanage.model.WaitVisitCustomer;
import com.obtania.salesmanage.ui.activity.CustomerDetailActivity;
import com.obtania.salesmanage.ui.activity.DialogActivity;
import com.obtania.salesmanage.ui.activity.IntentionMapActivity;
import com.obtania.salesmanage.ui.view.ManagerPoupwind;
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
 * Serves as the adapter's row callback through click(View) and as a click listener; role decides
 * whether the manager filter is offered.
 */
public class AllCustomerFragment extends Fragment implements View.OnClickListener, WaitVisitCustomerAdapter.Callback {
    View mrootview;
    private ScrollView empty;
    private TextView emptyText;
    private PullToRefreshListView myList;
    int nowpage = 1;
    /**
     * The same instance is given to the adapter at construction and again to setnewDate, and it is
     * cleared and refilled in place on each successful fetch.
     */
    List<WaitVisitCustomer> listdata;
    HelperVolley helperVolly;
    SharePreferencesUtil sharePreferencesUtil;
    MyJsonObjectRequest myjsonrequest;
    WaitVisitCustomerAdapter adapter;
    private int role;
    List<ReManager> managerList;
    private View backgroudView;
    private LinearLayout allmanagerLayout;
    ManagerPoupwind managerPoupwind;
    private TextView manager;
    /**
     * Holds the current manager filter; while it is empty, initdata sends no manager_email
     * parameter.
     */
    private String manager_email = "";
    private ImageView xialaTv;
    List<ManagerEmail> managerEmails;

    /**
     * Returns null until onCreateView has run; ClientManagefragment reads it to build the customer
     * map.
     */
    public List<WaitVisitCustomer> getListdata() {
        return listdata;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mrootview = inflater.inflate(R.layout.fragment_intentions2, container, false);
        // Must run before any listener is set below, because every listener is attached to a view
        // found here.
        initViews(mrootview);
        helperVolly = HelperVolley.getInstance();
        sharePreferencesUtil = SharePreferencesUtil.getInstance();
        // Read before the adapter is built because the adapter receives it, and the manager
        // dropdown is only set up when it equals 2.
        role = sharePreferencesUtil.getUserRole();
        listdata = new ArrayList<>();
        managerList = new ArrayList<>();
        managerEmails = new ArrayList<>();
        adapter = new WaitVisitCustomerAdapter(getActivity(), listdata, role, this);
        emptyText.setText(Html.fromHtml("<font color='#333333'>当前没有客户</font><br />点击刷新"));
        /**
         * 设置下拉刷新
         */

        myList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

        // The adapter is attached before the first fetch, so parsed rows show as soon as the
        // response arrives.
        myList.setAdapter(adapter);
        // The first fetch runs with an empty filter, so it covers every manager's customers.
        initdata(manager_email);
        //当下拉刷新时，执行方法
        myList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                initdata(manager_email);
            }

            // Left empty; the mode set above only allows pulling from the start.
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

            }
        });


        /**
         * item的点击事件，进入详情
         */
        myList.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
            Intent intent = new Intent(getActivity(), CustomerDetailActivity.class);
            // Positions from the refreshable list count one leading header row, so position - 1
            // gives the listdata index; tapping the first customer yields position 1 and index 0.
            intent.putExtra("crmid", listdata.get(position - 1).getCrm_cid());
            intent.putExtra("tacid", listdata.get(position - 1).getTa_cid());
            intent.putExtra("companyname", listdata.get(position - 1).getName());
            intent.putExtra("customermanager", listdata.get(position - 1).getManagerid_name());
            startActivity(intent);


        });
        //刷新事件
        emptyText.setOnClickListener(view -> {

            initdata(manager_email);

        });
        allmanagerLayout.setOnClickListener(view -> {

            // The popup stays null until a response brings a non-empty account_list for role 2, so
            // taps before that do nothing.
            if (managerPoupwind != null) {
                if (managerPoupwind.ishowing()) {
                    managerPoupwind.dismiss();
                    backgroudView.setVisibility(View.GONE);
                    // Rotation 0 and 180 flip the arrow to match the popup state; disclick resets
                    // it the same way.
                    xialaTv.setRotation(0);
                } else {
                    managerPoupwind.show();
                    backgroudView.setVisibility(View.VISIBLE);
                    xialaTv.setRotation(180);
                }
            }
        });
        return mrootview;
    }

    private void initViews(View mrootview) {

        myList = mrootview.findViewById(R.id.my_list);
        emptyText = mrootview.findViewById(R.id.emptyText);
        empty = mrootview.findViewById(R.id.empty);
        allmanagerLayout = mrootview.findViewById(R.id.all_manager_layout);
        backgroudView = mrootview.findViewById(R.id.bg);
        manager = mrootview.findViewById(R.id.manager);
        xialaTv = mrootview.findViewById(R.id.xiala);
    }

    /*
     * 页面数据请求
     */
    private void initdata(String manager_email) {
        // The token is appended without URL encoding; manager_email is URL encoded. The
        // manager_email parameter is only added when a manager has been chosen.
        String values = Constants.ALLOT_CLIENT + "&list_type=2&token=" + sharePreferencesUtil.getStringValue(Constants.USERTOKEN);
        if (!TextUtils.isEmpty(manager_email)) {
            values += "&manager_email=" + Uri.encode(manager_email);
        }

        myjsonrequest = new MyJsonObjectRequest(values, res -> {

            //结束刷新
            if (myList.isRefreshing()) {
                // Stops the spinner on every successful response, including one whose result code
                // is not 0.
                myList.onRefreshComplete();
            }

            //添加数据
            try {
                if (res.getInt("result") == 0) {
                    // Clearing and notifying before parsing means a response without
                    // customers_list leaves an empty list rather than stale rows.
                    listdata.clear();
                    adapter.notifyDataSetChanged();

                    if (res.has("data")) {
                        JSONObject jsonObject = res.getJSONObject("data");
                        if (jsonObject.has("customers_list")) {
                            JSONArray array = jsonObject.getJSONArray("customers_list");
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject object = array.getJSONObject(i);
                                WaitVisitCustomer customer = JsonParser.getInstance().convertJsonToObj(object.toString(), WaitVisitCustomer.class);
                                listdata.add(customer);
                            }
                            // Each array element is converted through its JSON string into a model
                            // object before being appended.
                            adapter.setnewDate(listdata);
                            adapter.notifyDataSetChanged();
                        }
                        // Cleared before the key check, so a response without account_list also
                        // empties the manager list.
                        managerList.clear();
                        if (jsonObject.has("account_list")) {
                            JSONArray array = jsonObject.getJSONArray("account_list");
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject object = array.getJSONObject(i);
                                ReManager reManager = JsonParser.getInstance().convertJsonToObj(object.toString(), ReManager.class);
                                managerList.add(reManager);
                            }
                            // Only role 2 sees the manager filter, and only when at least one
                            // manager came back.
                            if (!managerList.isEmpty() && role == 2) {
                                allmanagerLayout.setVisibility(View.VISIBLE);
                                // The popup is created once; later responses refill managerList
                                // but do not build a new popup, and the getActivity check skips
                                // creation while the fragment is detached.
                                if (managerPoupwind == null && getActivity() != null) {
                                    managerPoupwind = new ManagerPoupwind(getActivity(), allmanagerLayout, managerList, new ManagerPoupwind.ItemClick() {
                                        @Override
                                        public void click(ReManager manager1) {
                                            manager.setText(manager1.getName());
                                            // Storing the email in the field keeps the filter for
                                            // every later refresh, not just this one.
                                            AllCustomerFragment.this.manager_email = manager1.getEmail();

                                            initdata(AllCustomerFragment.this.manager_email);
                                        }

                                        @Override
                                        public void disclick() {
                                            backgroudView.setVisibility(View.GONE);
                                            xialaTv.setRotation(0);

                                        }
                                    });

                                }
                            }
                        }

                        // Rebuilt on every successful response; click passes this list to the
                        // reallocation dialog.
                        managerEmails.clear();
                        if (jsonObject.has("account_email_list")) {
                            JSONArray array = jsonObject.getJSONArray("account_email_list");
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject object = array.getJSONObject(i);
                                ManagerEmail mail = JsonParser.getInstance().convertJsonToObj(object.toString(), ManagerEmail.class);
                                managerEmails.add(mail);
                            }
                        }

                    }
                }

            } catch (JSONException e) {
                // A parse failure is only logged; rows appended before the failure stay in the
                // lists.
                e.printStackTrace();

            }


        }, error -> {
            // On a network error the list keeps its previous contents; only the spinner is stopped
            // and a toast is shown.
            if (myList.isRefreshing()) {
                myList.onRefreshComplete();

            }
            Toast.makeText(getActivity(), R.string.netbroken, Toast.LENGTH_SHORT).show();


        });
        // Caching is disabled, so each refresh goes to the network.
        myjsonrequest.setShouldCache(false);
        helperVolly.getRequestQueue().add(myjsonrequest);

    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {//跳转新增意向地图界面
            case R.id.jiahao:
                // Opens the intention map for the view with id jiahao; other ids are ignored.
                getActivity().startActivity(new Intent(getActivity(), IntentionMapActivity.class));
                break;
            default:
                break;
        }
    }

    public void reloadData() {
        // Refetches with the current manager filter, so a chosen filter survives a reload.
        initdata(manager_email);
    }

    @Override
    public void click(View v) {
        // The view's tag is cast to Integer and used directly as the listdata index, with no
        // header offset, unlike the row tap above.
        int index = (Integer) v.getTag();
        WaitVisitCustomer info = listdata.get(index);
        Intent intent = new Intent(getActivity(), DialogActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("lable", 9);
        bundle.putString("tacid", info.getTa_cid());//客户id
        // The cast holds because managerEmails is always the ArrayList assigned in onCreateView.
        bundle.putSerializable("managerEmails", (Serializable) managerEmails);
        intent.putExtra("bundle", bundle);//把bundle放到意图中
        // Request code 1000 is the one onActivityResult checks for.
        startActivityForResult(intent, 1000);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reallocation runs only when request code 1000 comes back with result code 620; any other
        // pairing is ignored.
        if (requestCode == 1000 && 620 == resultCode) {
            reAllotManager(data.getStringExtra("tacid"), data.getStringExtra("email"));
        }
    }

    private void reAllotManager(String tacid, String email) {
        // tacid and email come from the dialog result. tacid is appended without URL encoding, and
        // email is URL encoded.
        String url = Constants.RE_ALLOT_MANAGER + "&token=" + sharePreferencesUtil.getStringValue(Constants.USERTOKEN) + "&ta_cid=" + tacid + "&account_email=" + Uri.encode(email);
        MyJsonObjectRequest objectRequest = new MyJsonObjectRequest(url, jsonObject -> {
            try {
                if (jsonObject.getInt("result") == 0) {
                    Toast.makeText(getActivity(), "分配成功", Toast.LENGTH_SHORT).show();
                    // A successful reallocation reloads with the current filter so the list shows
                    // the new assignment.
                    initdata(manager_email);
                } else {
                    // On a nonzero result the server's message field is shown as it stands.
                    Toast.makeText(getActivity(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, volleyError -> {
            Toast.makeText(getActivity(), R.string.netbroken, Toast.LENGTH_SHORT).show();
        });
        // Caching is disabled so the reallocation request always reaches the server.
        objectRequest.setShouldCache(false);
        helperVolly.getRequestQueue().add(objectRequest);
    }
}
