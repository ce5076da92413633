/*
 * Lists the customers requested with checkstatus=2 in a pull-to-refresh list, with paging and a
 * search box over the loaded entries. initdata adds the stored token and a page number to the
 * search URL and queues the request. Its callback replaces listdata when nowpage is 1 and appends
 * to it otherwise. shownlist tracks whichever list the adapter holds, the full listdata or a
 * search result, so item taps map to the right customer. Pull down, tapping the empty text,
 * reloadData and the GOTO_REFRESH_INTENTION flag on resume restart at page one; pull up loads the
 * next page.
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

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.adapter.CustomersPhoneAdapter;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.model.CustomerInfo;
import com.obtania.salesmanage.model.CustomerPhone;
import com.obtania.salesmanage.model.CustomerPhoneResult;
import com.obtania.salesmanage.ui.activity.IntentionMapActivity;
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

public class PhoneBookIntentionFragment extends Fragment implements View.OnClickListener {
    private View mrootview;
    private TextView emptyText;
    private ScrollView empty;
    private PullToRefreshListView myList;
    /**
     * Last requested page; the response callback compares it with 1 to choose replace or append.
     */
    private int nowpage = 1;
    private HelperVolley helperVolly;
    private SharePreferencesUtil sharePreferencesUtil;
    private CustomersPhoneAdapter adapter;
    private MyJsonObjectRequest myjsonrequest;
    private PhoneBookBottomdialog phoneBookBottomdialog;
    /**
     * All customers loaded so far; the search only reads it, and the cancel button restores it.
     */
    private List<CustomerInfo> listdata;
    /**
     * List the adapter currently shows; item clicks read from it, so it changes together with
     * every setnewDate call.
     */
    private List<CustomerInfo> shownlist;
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
        phoneBookBottomdialog=new PhoneBookBottomdialog(getActivity());
        listdata = new ArrayList<CustomerInfo>();
        // shownlist and listdata share one list object until a search or a page-one reload
        // replaces one of them.
        shownlist = listdata;
        adapter=new CustomersPhoneAdapter(getActivity(),listdata,getActivity().getWindowManager().getDefaultDisplay().getWidth());

        emptyText.setText(Html.fromHtml("<font color='#333333'>当前没有保护客户</font><br />点击刷新"));
        myList.setAdapter(adapter);
        // nowpage starts at 1, so this first reply replaces the empty list.
        initdata(1);

        myList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The callback reads nowpage, not its page argument, so the reset must happen
                // before the reply is handled.
                initdata(1);
                nowpage = 1;
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Incremented first, so the reply is appended; after pages 1 and 2 this asks for
                // page 3.
                nowpage++;
                initdata(nowpage);

            }
        });

        myList.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent=new Intent(getActivity(), Intentioner_dedialsActivity.class);
            intent.putExtra("ishighintion",true);
            // Position 0 is the list's header row, so position 1 is shownlist index 0.
            intent.putExtra("cid",shownlist.get(position-1).getCid());
            startActivity(intent);
        });

        // Same as a pull-down: restart from page one.
        emptyText.setOnClickListener(view -> reloadData());

        search_et.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // A blank key returns false and keeps the current list.
                searchKey=search_et.getText().toString().trim();
                if (TextUtils.isEmpty(searchKey)){
                    return false;
                }

                // Digits search the phone numbers; any other text searches the names.
                boolean number = TextUtils.isDigitsOnly(searchKey);

                List<CustomerInfo> newPhoneBookList=new ArrayList<>();

                if (number){
                    // 输入内容为数字
                    for (int i = 0; i < listdata.size(); i++) {
                        // Only the numbers containing the key survive, e.g. key 555 against
                        // 02155556666 and 13800001111 keeps the first.
                        CustomerInfo customers = listdata.get(i);
                        List<CustomerPhone> tel_list = customers.getTel_list();
                        List<CustomerPhone> newTellList = new ArrayList<>();
                        for (int j=0;j<tel_list.size();j++){
                            CustomerPhone customerPhone = tel_list.get(j);
                            String phone = customerPhone.getPhone();
                            if (phone.contains(searchKey)){
                                newTellList.add(customerPhone);
                            }
                        }
                        // A copy holding cid, name and the matched numbers is shown, so listdata
                        // keeps each customer's full phone list.
                        if (newTellList.size()>0){
                            // 设置最新的电话列表
                            CustomerInfo newcustomers=new CustomerInfo();
                            newcustomers.setCid(customers.getCid());
                            newcustomers.setName(customers.getName());
                            newcustomers.setTel_list(newTellList);
                            newPhoneBookList.add(newcustomers);
                        }
                    }
                    // An empty result shows emptyText, whose click reloads page one.
                    if (newPhoneBookList.size()<=0){
                        // 都不合适则设置空view
                        myList.setEmptyView(emptyText);
                    }
                    // 设置数据，刷新
                    shownlist = newPhoneBookList;
                    // shownlist is set before the adapter so taps resolve against the copies with
                    // only matched numbers.
                    adapter.setnewDate(newPhoneBookList);
                    adapter.notifyDataSetChanged();
                }else {
                    if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.N){
                        // Stream filter on Android N and later, plain loop before that; both
                        // return the original objects whose name contains the key.
                        newPhoneBookList=listdata.stream().filter(f->f.getName().contains(searchKey)).collect(Collectors.toList());
                        // 设置数据，刷新
                        adapter.setnewDate(newPhoneBookList);
                        adapter.notifyDataSetChanged();
                    }else {
                        for (int j=0;j<listdata.size();j++){
                            CustomerInfo customerInfo = listdata.get(j);
                            String name = customerInfo.getName();
                            if (name.contains(searchKey)){
                                newPhoneBookList.add(customerInfo);
                            }
                        }
                    }
                    myList.setVisibility(View.VISIBLE);
                    if (newPhoneBookList==null || newPhoneBookList.size()<=0){
                        // 都不合适则设置空view
                        myList.setEmptyView(emptyText);
                    }
                    // Both name branches end here with the adapter and shownlist on the same
                    // result.
                    shownlist = newPhoneBookList;
                    adapter.setnewDate(newPhoneBookList);
                    adapter.notifyDataSetChanged();
                }
            }
            return false;
        });

        cancel.setOnClickListener(view -> {
            // Cancel drops the filter and shows the full loaded list again without a request.
            search_et.setText("");
            shownlist = listdata;
            adapter.setnewDate(listdata);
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
        myList=view.findViewById(R.id.my_list);
        emptyText=view.findViewById(R.id.emptyText);
        empty = view.findViewById(R.id.empty);
        search_et = view.findViewById(R.id.search_et);
        cancel = view.findViewById(R.id.cancel);
    }

    /**
     * Fetches one page of checkstatus=2 customers and either replaces or extends listdata,
     * depending on nowpage. Only a result code of 0 updates data.
     */
    private void initdata(final int page){
        StringBuilder sb=new StringBuilder(Constants.SEARCH_PHONELIST_URL).append("&checkstatus=2").append(
                "&token=").append(sharePreferencesUtil.getStringValue(
                Constants.USERTOKEN)).append("&page=").append(page);
        myjsonrequest=new MyJsonObjectRequest(sb.toString(),
                response -> {
                    // Ends the refresh animation when the list view exists; parsing and the
                    // adapter update below run in either case.
                    if (myList != null) {
                        if (myList.isRefreshing()) {
                            myList.onRefreshComplete();
                        }
                    }
                    CustomerPhoneResult result = JsonParser.getInstance()
                            .convertJsonToObj(response.toString(), CustomerPhoneResult.class);
                    // Any result code other than 0 leaves the list unchanged.
                    if (result.getResult() == 0) {
                        if (result.getData()!=null){
                            if (nowpage==1) {
                                // The server list becomes the new listdata; a null list is swapped
                                // for an empty one so later appends and searches have a list to
                                // work on.
                                listdata = result.getData().getPhone_list();
                                if (listdata == null) {
                                    listdata = new ArrayList<CustomerInfo>();
                                }
                                shownlist = listdata;
                                if (listdata!=null && listdata.size()>0){
                                    adapter.setnewDate(listdata);
                                    adapter.notifyDataSetChanged();
                                }else {
                                    adapter.setnewDate(listdata);
                                    adapter.notifyDataSetChanged();
                                    // The toast needs an activity context, so it is skipped once
                                    // the fragment is detached.
                                    if (getActivity() != null) {
                                        Toast.makeText(getActivity(),"未查找到高意向客户",Toast.LENGTH_SHORT).show();
                                    }
                                    // An empty first page shows the ScrollView as the empty view.
                                    myList.setEmptyView(empty);
                                }
                            } else {
                                // Later pages are added to listdata in place; a null page list is
                                // ignored.
                                if (result.getData().getPhone_list()!=null){
                                    List<CustomerInfo> list = result.getData().getPhone_list();
                                    for (int i = 0; i < list.size(); i++) {
                                        listdata.add(list.get(i));
                                    }
                                    // Appending resets the view to the full list, dropping any
                                    // active search filter.
                                    shownlist = listdata;
                                    adapter.setnewDate(listdata);
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                }, error -> {
            // A failed pull-up page steps nowpage back so the same page is requested next time:
            // nowpage 4 failing on page 4 becomes 3, and the next pull-up asks for 4 again.
            if (page > 1 && page == nowpage) {
                nowpage--;
            }
            if (myList.isRefreshing()) {
                myList.onRefreshComplete();
            }
            if (getActivity() != null) {
                Toast.makeText(getActivity(),R.string.netbroken,Toast.LENGTH_SHORT).show();
            }
        });
        // Volley caching is turned off, so reloads always reach the server.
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
        LogUtil.e("IntentionFragment",Constants.GOTO_REFRESH_INTENTION+"");
        // The static flag is cleared first so one setting triggers exactly one reload.
        if (Constants.GOTO_REFRESH_INTENTION){
            Constants.GOTO_REFRESH_INTENTION=false;
            initdata(1);
            nowpage=1;
        }
    }

    @Override
    public void onClick(View v) {
        // Only the jiahao view is handled; it opens the map screen, and other ids do nothing.
        switch (v.getId()){
            case R.id.jiahao:
                getActivity().startActivity(new Intent(getActivity(), IntentionMapActivity.class));
                break;
        }
    }

    /**
     * Public reload from page one, equivalent to a pull-down.
     */
    public void reloadData(){
        initdata(1);
        nowpage = 1;
    }
}
