/*
 * Shows the pending-contact customers (request flag checkstatus=1) in a pull-to-refresh list and
 * lets the user filter them by phone digits or by name. initdata adds the stored user token and a
 * page number to the search URL and queues the request. Its callback either replaces listdata
 * (first page) or appends to it, then hands the list to the adapter. listdata keeps every loaded
 * customer, while showndata mirrors whatever list the adapter currently shows, so item taps and
 * search results stay aligned. Pull down, tapping the empty text, reloadData and a set
 * GOTO_REFRESH_CONTACT flag on resume each restart at page one; pull up asks for the next page.
 */
package com.obtania.salesmanage.ui.fragment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.adapter.CustomersPhoneAdapter;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.model.CustomerInfo;
import com.obtania.salesmanage.model.CustomerPhone;
import com.obtania.salesmanage.model.CustomerPhoneResult;
import com.obtania.salesmanage.ui.activity.Intentioner_dedialsActivity;
import com.obtania.salesmanage.ui.view.PhoneBookBottomdialog;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.JsonParser;
import com.obtania.salesmanage.utils.LogUtil;
import com.obtania.salesmanage.utils.PermissionUtilM;
import com.obtania.salesmanage.utils.SharePreferencesUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class PhoneBookContactFragment extends Fragment {

    private View mrootview;
    private TextView emptyText;
    private ScrollView empty;
    private PullToRefreshListView myList;
    /**
     * Page most recently requested; it starts at 1, and the response callback reads it to decide
     * between replacing and appending.
     */
    private int nowpage = 1;
    private HelperVolley helperVolly;
    private SharePreferencesUtil sharePreferencesUtil;
    private CustomersPhoneAdapter adapter;
    private MyJsonObjectRequest myjsonrequest;
    private PhoneBookBottomdialog phoneBookBottomdialog;
    /**
     * Every customer loaded so far across pages; the search handlers build new lists from it and
     * never change it.
     */
    private List<CustomerInfo> listdata;
    /**
     * The list currently bound to the adapter, either listdata itself or a search result; item
     * clicks index into it, so it is reassigned whenever the adapter gets different data.
     */
    private List<CustomerInfo> showndata;
    private List<CustomerPhone> customerPhoneList;
    private EditText search_et;
    private TextView cancel;
    private String searchKey;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mrootview = inflater.inflate(R.layout.fragment_phonebook_intentions, container, false);
        initViews(mrootview);
        helperVolly = HelperVolley.getInstance();

        sharePreferencesUtil = SharePreferencesUtil.getInstance();
        phoneBookBottomdialog = new PhoneBookBottomdialog(getActivity());
        listdata = new ArrayList<CustomerInfo>();
        customerPhoneList = new ArrayList();
        adapter = new CustomersPhoneAdapter(getActivity(), listdata, getActivity().getWindowManager().getDefaultDisplay().getWidth());
        // Both fields point at one list object until a search or a page-one reload swaps in
        // another.
        showndata = listdata;

        emptyText.setText(Html.fromHtml("<font color='#333333'>当前没有待联系客户</font><br />点击刷新"));
        myList.setAdapter(adapter);
        // First load; nowpage is already 1 from its initializer, so the callback treats the reply
        // as a full replacement.
        initdata(1);

        myList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The callback chooses replace or append from nowpage rather than from its page
                // argument, so nowpage has to be back at 1 by the time the reply is handled.
                initdata(1);
                nowpage = 1;
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Advance before requesting so the callback sees a page above 1 and appends; with
                // pages 1 and 2 loaded, this asks for page 3.
                nowpage++;
                initdata(nowpage);

            }
        });

        myList.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent=new Intent(getActivity(), Intentioner_dedialsActivity.class);
            intent.putExtra("ishighintion",true);
            // The pull-to-refresh list counts a header row as position 0, so position 1 maps to
            // index 0 of showndata.
            intent.putExtra("cid",showndata.get(position-1).getCid());
            startActivity(intent);
        });

        emptyText.setOnClickListener(view -> {
            initdata(1);
            nowpage = 1;
        });

        search_et.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // The key is trimmed; a blank query returns false and leaves the current list
                // untouched.
                searchKey = search_et.getText().toString().trim();
                if (TextUtils.isEmpty(searchKey)) {
                    return false;
                }

                // An all-digit key is matched against phone numbers, anything else against
                // customer names.
                boolean number = TextUtils.isDigitsOnly(searchKey);

                List<CustomerInfo> newPhoneBookList = new ArrayList<>();

                // For each customer only the numbers containing the key are kept, e.g. key 138
                // against 13800001111 and 02155556666 keeps just the first.
                if (number) {
                    // 输入内容为数字
                    for (int i = 0; i < listdata.size(); i++) {
                        CustomerInfo customers = listdata.get(i);
                        List<CustomerPhone> tel_list = customers.getTel_list();
                        List<CustomerPhone> newTellList = new ArrayList<>();
                        for (int j = 0; j < tel_list.size(); j++) {
                            CustomerPhone customerPhone = tel_list.get(j);
                            String phone = customerPhone.getPhone();
                            if (phone.contains(searchKey)) {
                                newTellList.add(customerPhone);
                            }
                        }
                        // Matching customers are copied with only cid, name and the matched
                        // numbers, so the originals in listdata keep their full phone lists.
                        if (newTellList.size() > 0) {
                            // 设置最新的电话列表
                            CustomerInfo newcustomers = new CustomerInfo();
                            newcustomers.setCid(customers.getCid());
                            newcustomers.setName(customers.getName());
                            newcustomers.setTel_list(newTellList);
                            newPhoneBookList.add(newcustomers);
                        }
                    }
                    // With no match the empty view becomes emptyText, whose click reloads page
                    // one.
                    if (newPhoneBookList.size() <= 0) {
                        // 都不合适则设置空view
                        myList.setEmptyView(emptyText);
                    }
                    // 设置数据，刷新
                    adapter.setnewDate(newPhoneBookList);
                    adapter.notifyDataSetChanged();
                    // Taps now resolve against the filtered copies.
                    showndata = newPhoneBookList;
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // Name filter through the stream API on Android N and later; the loop
                        // below does the same on older releases. Both keep the original
                        // CustomerInfo objects rather than copies.
                        newPhoneBookList = listdata.stream().filter(f -> f.getName().contains(searchKey)).collect(Collectors.toList());
                        // 设置数据，刷新
                        adapter.setnewDate(newPhoneBookList);
                        adapter.notifyDataSetChanged();
                    } else {
                        for (int j = 0; j < listdata.size(); j++) {
                            CustomerInfo customerInfo = listdata.get(j);
                            String customerName = customerInfo.getName();
                            if (customerName.contains(searchKey)) {
                                newPhoneBookList.add(customerInfo);
                            }
                        }
                    }
                    myList.setVisibility(View.VISIBLE);
                    if (newPhoneBookList == null || newPhoneBookList.size() <= 0) {
                        // 都不合适则设置空view
                        myList.setEmptyView(emptyText);
                    }
                    // Set again after either branch so both paths end with the adapter and
                    // showndata on the same filtered list.
                    adapter.setnewDate(newPhoneBookList);
                    adapter.notifyDataSetChanged();
                    showndata = newPhoneBookList;
                }
            }
            return false;
        });

        cancel.setOnClickListener(view -> {
            // Clearing the box restores the full loaded list without a new request.
            search_et.setText("");
            adapter.setnewDate(listdata);
            showndata = listdata;
            adapter.notifyDataSetChanged();
            myList.setVisibility(View.VISIBLE);
        });


        return mrootview;
    }


    private void toPermission() {
        String[] strings1 = new String[]{Manifest.permission.CALL_PHONE};
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            PermissionUtilM.requestPermissions(getActivity(), 1000, strings1);
        }
    }

    private void initViews(View view) {
        myList = view.findViewById(R.id.my_list);
        emptyText = view.findViewById(R.id.emptyText);
        empty = view.findViewById(R.id.empty);
        search_et = view.findViewById(R.id.search_et);
        cancel = view.findViewById(R.id.cancel);
    }

    /**
     * Requests one page of pending-contact customers and merges it into listdata. The reply is
     * parsed into CustomerPhoneResult, and only a result code of 0 changes any data.
     */
    private void initdata(final int page) {
        StringBuilder sb = new StringBuilder(Constants.SEARCH_PHONELIST_URL).append("&checkstatus=1").append(
                "&token=").append(sharePreferencesUtil.getStringValue(
                Constants.USERTOKEN)).append("&page=").append(page);
        myjsonrequest = new MyJsonObjectRequest(sb.toString(),
                response -> {
                    FragmentActivity activity = getActivity();
                    // Replies can arrive after the fragment has left its activity; they are
                    // dropped then, before any view or Toast is touched.
                    if (activity == null || activity.isDestroyed() || activity.isFinishing() || myList == null) {
                        return;
                    }
                    if (myList.isRefreshing()) {
                        // Ends the pull animation whether or not the reply carries usable data.
                        myList.onRefreshComplete();
                    }
                    CustomerPhoneResult result = JsonParser.getInstance()
                            .convertJsonToObj(response.toString(), CustomerPhoneResult.class);
                    if (result.getResult() == 0) {
                        if (result.getData()!=null){
                            // nowpage 1 means a fresh load, so the server list replaces listdata;
                            // any later page is appended instead.
                            if (nowpage==1) {
                                // A new list object replaces listdata, so showndata and the
                                // adapter are re-pointed to it below.
                                listdata = result.getData().getPhone_list();
                                if (listdata == null) {
                                    listdata = new ArrayList<CustomerInfo>();
                                }
                                showndata = listdata;
                                if (listdata!=null && listdata.size()>0){
                                    adapter.setnewDate(listdata);
                                    adapter.notifyDataSetChanged();
                                }else {
                                    adapter.setnewDate(listdata);
                                    adapter.notifyDataSetChanged();
                                    // The toast shows only while the fragment is marked visible to
                                    // the user, so a hidden tab stays quiet.
                                    if (getUserVisibleHint()){
                                        Toast.makeText(getActivity(),"未查找到待联系客户",Toast.LENGTH_SHORT).show();
                                    }
                                    // On a fresh load the ScrollView becomes the list's empty
                                    // view, while searches use emptyText.
                                    myList.setEmptyView(empty);
                                }
                            } else {
                                // Rows are appended into listdata in place; a null page list
                                // leaves everything as it was.
                                if (result.getData().getPhone_list()!=null){
                                    List<CustomerInfo> list = result.getData().getPhone_list();
                                    for (int i = 0; i < list.size(); i++) {
                                        listdata.add(list.get(i));
                                    }
                                    adapter.setnewDate(listdata);
                                    // Appending ends any active filter, because the adapter and
                                    // showndata both go back to the full list.
                                    showndata = listdata;
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }else {
                            // A missing data object is treated as empty only on the first page; on
                            // later pages it is ignored.
                            if (page==1){
                                myList.setEmptyView(empty);
                                Toast.makeText(getActivity(),"未查找到成单客户",Toast.LENGTH_SHORT).show();
                            }
                        }

                    }
                }, error -> {
            // Undo the pull-up advance for a failed next page so the next pull retries it: with
            // nowpage 3, a failed page 3 sets it to 2 and the next pull-up asks for 3 again. A
            // failure whose page no longer equals nowpage is left alone.
            if (page > 1 && page == nowpage) {
                nowpage--;
            }
            FragmentActivity activity = getActivity();
            if (activity == null || activity.isDestroyed() || activity.isFinishing() || myList == null) {
                return;
            }
            if (myList.isRefreshing()) {
                myList.onRefreshComplete();
            }
            Toast.makeText(getActivity(), R.string.netbroken, Toast.LENGTH_SHORT).show();
        });
        // Volley caching is off, so every refresh goes to the server.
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
        LogUtil.e("IntentionFragment", Constants.GOTO_REFRESH_INTENTION + "");
        // The static flag is cleared before reloading, so one setting causes exactly one reload.
        if (Constants.GOTO_REFRESH_CONTACT) {
            Constants.GOTO_REFRESH_CONTACT = false;
            initdata(1);
            nowpage = 1;
        }
    }

    /**
     * Public way to restart from page one, with the same effect as a pull-down.
     */
    public void reloadData() {
        initdata(1);
        nowpage = 1;
    }
}
