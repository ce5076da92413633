/*
 * Shows a paged list of visit plans fetched from the server with Volley, with pull-to-refresh
 * paging, filter setters for the host screen, and per-row actions for claiming, cancelling a
 * claim, clocking in and showing a route. Every filter setter, refresh and reload stores its
 * values, resets nowPage to 1 and calls initData(1). initData builds a query URL from those fields
 * and handles the reply in a callback that either replaces or appends to listData, which the
 * adapter displays. The first successful page-1 reply also builds filterBean, copies option maps
 * into static fields of FollowUpFragment and runs applyRequestListener.
 */
package com.obtania.salesmanage.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.salesmanage.BaseActivity;
import com.obtania.salesmanage.BaseFragment;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.adapter.MyVisitApplyAdapter;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.model.NewMapSearchBean;
import com.obtania.salesmanage.model.VisitApplyListResultModel;
import com.obtania.salesmanage.ui.activity.DakaActivity;
import com.obtania.salesmanage.ui.view.FilterView;
import com.obtania.salesmanage.ui.view.regionselectview.RegionBean;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.JsonParser;
import com.obtania.salesmanage.utils.LogUtil;
import com.obtania.salesmanage.utils.PlanPathUtils;
import com.obtania.salesmanage.utils.SharePreferencesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 拜访计划列表UI
 */
public class MyVisitApplyFragment extends BaseFragment {

    /**
     * Inflated layout, kept here and returned from onCreateView.
     */
    private View rootView;

    /**
     * Pull-to-refresh list. The request callbacks check it for null before touching it.
     */
    private PullToRefreshListView myList;
    /**
     * Becomes the list's empty view when page 1 comes back with no rows.
     */
    private ScrollView empty;
    private TextView emptyText;

    private HelperVolley helperVolley;
    private MyJsonObjectRequest myJsonRequest;

    private MyVisitApplyAdapter adapter;
    private List<VisitApplyListResultModel.VisitApply> listData;

    /**
     * Last page requested. Pull-up increments it, every filter change resets it to 1, and a failed
     * later page decrements it. A reply for a page above 1 is used only while it still equals this
     * value.
     */
    private int nowPage = 1;
    /**
     * Sent as page_size on every list request.
     */
    private int pageSize = 10;

    //下拉菜单筛选项
    private int applyTime = 0;
    /**
     * Sent as visit_status. The default -1 is sent as-is until setCheckStatus or
     * setFilterCondition changes it.
     */
    private int checkStatus = -1;
    /**
     * Option maps taken from each successful page-1 reply that carries data.
     */
    private LinkedHashMap<String, String> applyTimeMap = new LinkedHashMap<>();
    private LinkedHashMap<String, String> applyStatusMap = new LinkedHashMap<>();
    private LinkedHashMap<String, String> apply_assist_list = new LinkedHashMap<>();

    //共享数据
    private SharePreferencesUtil sharePreferencesUtil;  //用来获取token

    /**
     * Set just before the clock-in screen opens and cleared when request code 1002 returns.
     */
    private VisitApplyListResultModel.VisitApply tempBean = null;      //记录正在打卡的拜访计划

    /**
     * Run after each successful page-1 reply that carries data.
     */
    private Runnable applyRequestListener = null;

    /**
     * Filter values where an empty string means the parameter is not sent. initData calls length()
     * on each of these, so they must not be null.
     */
    private String startTime = "";
    private String endTime = "";
    private String doorSaler = "";
    private String togetherSaler = "";
    private String customer_city = "";
    private String customer_district = "";
    private String areaid = "";
    private PlanPathUtils planPathUtils;
    /**
     * Stays null until the first successful page-1 reply with data builds it. After that it is
     * never rebuilt.
     */
    private FollowUpFragment.FollowFilterBean filterBean = null;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_intentions, container, false);

        initViews(rootView);

        // Both helpers must exist before initData(1) runs below, because initData reads the token
        // through sharePreferencesUtil.
        helperVolley = HelperVolley.getInstance();
        sharePreferencesUtil = SharePreferencesUtil.getInstance();

        // Starts empty and is shared with the adapter. A page-1 reply replaces it, and later pages
        // append to it.
        listData = new ArrayList<>();

        adapter = new MyVisitApplyAdapter(getActivity(), listData);
        // Row actions raised by the adapter. Each handler works on the row object it receives.
        adapter.setGetPlan2Assistant(new MyVisitApplyAdapter.GetPlan2Assistant() {
            @Override
            public void onGet(VisitApplyListResultModel.VisitApply visitApply) {
                // Claims the plan through the VisitApplyClaim action. On result 0, the returned
                // button flags and assist fields are written onto the same row object, so
                // notifyDataSetChanged shows the new state without reloading the list.
                showLoadingDialog("");
                final VisitApplyListResultModel.VisitApply applyBean = visitApply;
                SharePreferencesUtil sharePreferencesUtil = SharePreferencesUtil.getInstance();
                // The action name is appended directly to BASE_URL, with the plan id and token
                // added as query parameters.
                String planAssistantUrl = Constants.BASE_URL + "VisitApplyClaim" + "&va_id=" + applyBean.getId() + "&token=" + sharePreferencesUtil.getStringValue(Constants.USERTOKEN);
                MyJsonObjectRequest planAssitant = new MyJsonObjectRequest(planAssistantUrl, null, response -> {
                    cacelWaitingDialog();
                    String msg = "Error";
                    try {
                        int result = response.optInt("result", -1);
                        if (result == 0) {
                            // If the reply has no data object, the setter calls below throw and
                            // the catch block shows the exception message instead.
                            JSONObject data = response.optJSONObject("data");
                            applyBean.setBut_cancel(data.optInt("but_cancel", 0));
                            applyBean.setBut_claim(data.optInt("but_claim", 0));
                            applyBean.setE_clock_in(data.optInt("e_clock_in", 0));
                            applyBean.setAssist_username(data.optString("assist_username", ""));
                            // The reply's assist_status value is stored through the row's
                            // apply-status setter.
                            applyBean.setApply_status(data.optString("assist_status", ""));
                            adapter.notifyDataSetChanged();
                            showToast("\u9886\u53d6\u6210\u529f");
                        } else {
                            msg = response.optString("message", "Error");
                            // For a non-zero result, the server's message is shown, falling back
                            // to "Error".
                            showToast(msg != null ? msg : "Error");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        msg = e.getMessage();
                        // getMessage() can be null, so the fallback text is used in that case.
                        showToast(msg != null ? msg : "Error");
                    }
                }, error -> {
                    // A network failure closes the dialog and shows only a generic toast. The row
                    // is left unchanged.
                    cacelWaitingDialog();
                    showToast("Error");
                });
                // Caching is off so every claim reaches the server. The tag lets onDestroyView
                // cancel a pending claim.
                planAssitant.setShouldCache(false);
                planAssitant.setTag("getPlanAssistant");
                HelperVolley.getInstance().getRequestQueue().add(planAssitant);
            }

            @Override
            public void onCancelGet(VisitApplyListResultModel.VisitApply visitApply) {
                // Same flow as onGet, but it calls the VisitApplyCancel action and uses its own
                // tag, which onDestroyView also cancels.
                showLoadingDialog("");
                final VisitApplyListResultModel.VisitApply applyBean = visitApply;
                SharePreferencesUtil sharePreferencesUtil = SharePreferencesUtil.getInstance();
                String planAssistantUrl = Constants.BASE_URL + "VisitApplyCancel" + "&va_id=" + applyBean.getId() + "&token=" + sharePreferencesUtil.getStringValue(Constants.USERTOKEN);
                MyJsonObjectRequest planAssitant = new MyJsonObjectRequest(planAssistantUrl, null, response -> {
                    cacelWaitingDialog();
                    String msg = "Error";
                    try {
                        int result = response.optInt("result", -1);
                        if (result == 0) {
                            JSONObject data = response.optJSONObject("data");
                            applyBean.setBut_cancel(data.optInt("but_cancel", 0));
                            applyBean.setBut_claim(data.optInt("but_claim", 0));
                            applyBean.setE_clock_in(data.optInt("e_clock_in", 0));
                            applyBean.setAssist_username(data.optString("assist_username", ""));
                            applyBean.setApply_status(data.optString("assist_status", ""));
                            adapter.notifyDataSetChanged();
                            showToast("\u53d6\u6d88\u9886\u53d6\u6210\u529f");
                        } else {
                            msg = response.optString("message", "Error");
                            showToast(msg != null ? msg : "Error");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        msg = e.getMessage();
                        showToast(msg != null ? msg : "Error");
                    }
                }, error -> {
                    cacelWaitingDialog();
                    showToast("Error");
                });
                planAssitant.setShouldCache(false);
                planAssitant.setTag("cancelPlanAssistant");
                HelperVolley.getInstance().getRequestQueue().add(planAssitant);
            }

            @Override
            public void onClockIn(VisitApplyListResultModel.VisitApply visitApply) {
                // A null row does nothing.
                if (visitApply == null) {
                    return;
                }
                String cid = visitApply.getCid();
                String cn_addr = visitApply.getAddr();
                // Falls back to cn_addr when addr is null or empty.
                if (cn_addr == null || cn_addr.length() <= 0) {
                    cn_addr = visitApply.getCn_addr();
                }
                // Both a customer id and an address are required to open the clock-in screen.
                // Otherwise a toast is shown and nothing else happens.
                if (!TextUtils.isEmpty(cid) && !TextUtils.isEmpty(cn_addr)) {
                    tempBean = visitApply;
                    Intent intent = new Intent(getActivity(), DakaActivity.class);
                    intent.putExtra("cid", cid);
                    intent.putExtra("name", visitApply.getCustomer_name());
                    intent.putExtra("addr", cn_addr);
                    // Request code 1002 is the one onActivityResult checks to clear tempBean.
                    startActivityForResult(intent, 1002);
                } else {
                    showToast("\u7528\u6237ID\u6216\u5730\u5740\u672a\u83b7\u53d6\u5230\uff0c\u8bf7\u5237\u65b0\u91cd\u8bd5\uff01");
                }
            }

            @Override
            public void onPlanPath(VisitApplyListResultModel.VisitApply visitApply) {
                showPath(visitApply);

            }
        });

        // The empty placeholder text is HTML. Clicking it, as set below, reloads page 1.
        emptyText.setText(Html.fromHtml("<font color='#333333'>\u5f53\u524d\u6ca1\u6709\u62dc\u8bbf\u8ba1\u5212\u8bb0\u5f55</font><br />\u70b9\u51fb\u5237\u65b0"));
        myList.setAdapter(adapter);

        // First load when the view is created.
        initData(1);

        myList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down always starts again from page 1, which replaces the list.
                nowPage = 1;
                initData(nowPage);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // nowPage is raised before the request. If the request fails, the error callback
                // lowers it again, so the same page can be retried.
                nowPage++;
                initData(nowPage);
            }
        });

        myList.setOnItemClickListener((parent, view, position, id) -> {
        });
        emptyText.setOnClickListener(v -> {
            nowPage = 1;
            initData(1);
        });

        return rootView;
    }

    /**
     * Picks the route label from the first non-empty value among customer name, cn_addr and addr,
     * and passes it with the row's lat and lng to showMap. planPathUtils is created on first use
     * and dismissed in onDestroyView.
     */
    private void showPath(VisitApplyListResultModel.VisitApply visitApply) {
        if (planPathUtils == null){
            planPathUtils = new PlanPathUtils();
        }
        String addr = visitApply.getCustomer_name();
        if (addr == null || addr.length() <= 0) {
            addr = visitApply.getCn_addr();
        }
        if (addr == null || addr.length() <= 0) {
            addr = visitApply.getAddr();
        }
        if (addr != null && addr.length() > 0) {
            planPathUtils.showMap(getActivity(), addr, visitApply.getLat(),visitApply.getLng());
        } else {
            showToast("\u5730\u5740\u4e3a\u7a7a");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request code 1002, tempBean is cleared whatever the result code was. Any other
        // request code is passed to the superclass.
        if (1002 == requestCode) {
            tempBean = null;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void initViews(View rootView) {
        myList = rootView.findViewById(R.id.my_list);

        emptyText = rootView.findViewById(R.id.emptyText);
        empty = rootView.findViewById(R.id.empty);
    }

    /**
     * Called by the host screen with a time option. It reloads from page 1.
     */
    public void setApplyTime(int applydata) {         //接收筛选条件参数
        this.applyTime = applydata;
        nowPage = 1;
        initData(1);
    }

    /**
     * The host screen registers this to hear when a page-1 load has succeeded.
     */
    public void setOnApplyRequestCompletedListener(Runnable run) {
        this.applyRequestListener = run;
    }

    public void setCheckStatus(int applydata) {         //接收筛选条件参数
        this.checkStatus = applydata;
        nowPage = 1;
        initData(1);
    }

    /**
     * Uses the same value for start and end, so the request covers that single value.
     */
    public void setTime(String time) {
        this.startTime = time;
        this.endTime = time;
        nowPage = 1;
        initData(1);
    }

    /**
     * Replaces every filter at once except applyTime, then reloads from page 1. None of the string
     * arguments may be null.
     */
    public void setFilterCondition(int checkStatus, String startTime, String endTime, String doorSaler, String togetherSaler, String customer_city, String customer_district, String areaid) {
        this.checkStatus = checkStatus;
        this.startTime = startTime;
        this.endTime = endTime;
        this.doorSaler = doorSaler;
        this.togetherSaler = togetherSaler;
        this.customer_city = customer_city;
        this.customer_district = customer_district;
        this.areaid = areaid;
        nowPage = 1;
        initData(1);
    }

    /**
     * Clears only the string filters. checkStatus and applyTime keep their current values.
     */
    public void clearFilter() {
        startTime = "";
        endTime = "";
        doorSaler = "";
        togetherSaler = "";
        customer_city = "";
        customer_district = "";
        areaid = "";
        nowPage = 1;
        initData(1);
    }
    /**
     * Does nothing while a pull refresh is in progress, so two page-1 requests are not sent at
     * once.
     */
    public void refresh(){
        if (myList.isRefreshing())return;
        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity instanceof BaseActivity){
            ((BaseActivity)fragmentActivity).showLoadingDialog();
        }
        nowPage = 1;
        initData(1);
    }

    public FollowUpFragment.FollowFilterBean getFilterBean() {
        return filterBean;
    }

    /**
     * Builds the list URL from the current filter fields and sends it. The page argument is
     * captured by the callbacks, so each reply knows which page it belongs to.
     */
    private void initData(final int page) {
        // Captured at send time so the callbacks can skip their work if this activity is gone or
        // finishing when the reply arrives.
        final FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity instanceof BaseActivity){
            ((BaseActivity)fragmentActivity).showLoadingDialog();
        }
        //  第一步：获取用户的token。
        String token = sharePreferencesUtil.getStringValue(Constants.USERTOKEN);

        //  第二步：将请求的参数封装。加入到请求的URL 中
        String temp_param = "&page=" + page + "&page_size=" + pageSize + "&visit_status=" + checkStatus + "&visit_time=" + applyTime + "&token=" + token;
        // The base parameters are always sent. Optional filters are appended only when they are
        // non-empty.
        String url = Constants.VISIT_APPLY_URL + temp_param;
        // The time pair is added only when startTime is non-empty. For example, after setTime("x")
        // both visit_start_time and visit_end_time are x.
        if (startTime.length() > 0 && endTime.length() >= 0) {
            url += "&visit_start_time=" + startTime + "&visit_end_time=" + endTime;
        }
        if (doorSaler.length() > 0) {
            url += "&visit_uid=" + doorSaler;
        }
        if (togetherSaler.length() > 0) {
            url += "&assist_uid=" + togetherSaler;
        }
        // The filters are nested, so district is sent only together with a city, and areaid only
        // when both city and district are set.
        if (customer_city.length() > 0) {
            url += "&customer_city=" + customer_city;
            if (customer_district.length() > 0) {
                url += "&customer_district=" + customer_district;
                if (areaid.length() > 0) {
                    url += "&areaid=" + areaid;

                }
            }
        }
        //  第三步：发送请求
        myJsonRequest = new MyJsonObjectRequest(url, jsonObject -> {
            if (fragmentActivity==null|| fragmentActivity.isDestroyed()|| fragmentActivity.isFinishing()||myList==null){
                return;
            }
            // Closes the loading dialog that initData or refresh opened.
            if (fragmentActivity instanceof BaseActivity){
                ((BaseActivity)fragmentActivity).cacelWaitingDialog();
            }
            if (myList.isRefreshing()) {
                myList.onRefreshComplete();
            }
            JsonParser parser = JsonParser.getInstance();
            // The reply is converted as a whole. Only result 0 is treated as success.
            VisitApplyListResultModel amodel = parser.convertJsonToObj(jsonObject.toString(), VisitApplyListResultModel.class);

            String resultCode = "0";   //  resultCode

            // Page 1 replaces the list; a later page is appended only while it is still nowPage.
            // Result 0 is the only success code.
            if (amodel.getResult() == Integer.parseInt(resultCode)) {  //  根据标识resultCode 的值，选择标识请求成功的标识值，然后数据转换
                if (amodel.getData() != null) {
                    if (page == 1) {
                        listData = amodel.getData().getList();   //将数据类赋值刷新到全局变量
                        // A null list from the server becomes an empty list so the adapter always
                        // receives a list.
                        if (listData == null) {
                            listData = new ArrayList<>();
                        }
                        // An empty first page shows a toast and switches the list to the empty
                        // placeholder.
                        if (listData == null || listData.isEmpty()) {
                            Toast toast = Toast.makeText(getActivity(), "\u672a\u67e5\u627e\u5230\u62dc\u8bbf\u8ba1\u5212\u8bb0\u5f55", Toast.LENGTH_SHORT);
                            toast.show();
                            emptyText.setVisibility(View.VISIBLE);
                            myList.setEmptyView(empty);
                        }
                        adapter.setNewDate(listData);   //将listData 数据给适配器
                        adapter.notifyDataSetChanged();  //更新视图

                        //  将下拉菜单选项初始化
                        applyTimeMap = amodel.getData().getVisit_time_list();
                        // These option maps are also published to static fields of
                        // FollowUpFragment, which shares them with that class.
                        applyStatusMap = amodel.getData().getApply_status_list();
                        apply_assist_list = amodel.getData().getApply_assist_list();
                        FollowUpFragment.applyTimeMap = applyTimeMap;
                        FollowUpFragment.applyStatusMap = applyStatusMap;
                        FollowUpFragment.apply_assist_list = apply_assist_list;
                        // filterBean is built only once. Later page-1 replies update the maps
                        // above but not filterBean.
                        if (filterBean == null) {
                            filterBean = new FollowUpFragment.FollowFilterBean();
                            // Adds one fixed time entry with is2yearTime turned on.
                            PhoneBookFragment.Time timePlan = new PhoneBookFragment.Time("\u8ba1\u5212\u65f6\u95f4", "no", "ne", true);
                            timePlan.is2yearTime = true;
                            filterBean.times.add(timePlan);
                            if (apply_assist_list != null) {
                                // Keys come out of the LinkedHashMap in insertion order, and only
                                // the first entry is created with its selected flag set. For
                                // example, keys A, B and C give true, false and false.
                                Iterator<String> keyIterator = apply_assist_list.keySet().iterator();
                                boolean isFirst = true;
                                filterBean.checkStateList = new ArrayList<>();
                                while (keyIterator.hasNext()) {
                                    String code = keyIterator.next();
                                    FilterView.FilterConditionBean filterConditionBean = new FilterView.FilterConditionBean(apply_assist_list.get(code), code, isFirst);
                                    filterBean.checkStateList.add(filterConditionBean);
                                    isFirst = false;
                                }
                            }
                            // Every visitor entry is copied as a name and uid pair, without a null
                            // check.
                            List<VisitApplyListResultModel.Saler> visitor_list = amodel.getData().getVisitor_list();
                            if (visitor_list != null) {
                                Iterator<VisitApplyListResultModel.Saler> visitor_listIterator = visitor_list.iterator();
                                filterBean.doorSaler = new ArrayList<>();
                                while (visitor_listIterator.hasNext()) {
                                    VisitApplyListResultModel.Saler next = visitor_listIterator.next();
                                    NewMapSearchBean.DataSourceBean sourceBean = new NewMapSearchBean.DataSourceBean();
                                    sourceBean.name = next.name;
                                    sourceBean.value = next.uid;
                                    filterBean.doorSaler.add(sourceBean);
                                }
                            }
                            List<VisitApplyListResultModel.Saler> assistor_list = amodel.getData().getAssistor_list();
                            if (assistor_list != null) {
                                filterBean.togetherSaler = new ArrayList<>();
                                for (VisitApplyListResultModel.Saler next : assistor_list
                                        ) {
                                    // Assistant entries with a null name or uid are skipped.
                                    if (next.name != null && next.uid != null) {
                                        NewMapSearchBean.DataSourceBean sourceBean = new NewMapSearchBean.DataSourceBean();
                                        sourceBean.name = next.name;
                                        sourceBean.value = next.uid;
                                        filterBean.togetherSaler.add(sourceBean);
                                    }
                                }
                            }
                            List<VisitApplyListResultModel.AddressBean> custcity = amodel.getData().getCustcity();
                            if (custcity != null) {
                                // Keyed by province_name, so entries sharing a name collapse into
                                // one, keeping the later parent_id. The HashMap does not keep the
                                // server's order.
                                Map<String, RegionBean> addressMap = new HashMap<>();
                                for (VisitApplyListResultModel.AddressBean bean : custcity
                                        ) {
                                    RegionBean city = new RegionBean(bean.parent_id, bean.province_name);
                                    addressMap.put(bean.province_name, city);
                                }
                                filterBean.addressList = new ArrayList<>();
                                filterBean.addressList.addAll(addressMap.values());
                            }
                        }
                        if (applyRequestListener != null) {
                            applyRequestListener.run();
                        }
                    } else if (page == nowPage) {
                        // A null list shows a "no more" toast. An empty non-null list appends
                        // nothing and shows no toast.
                        if (amodel.getData().getList() != null) {
                            List<VisitApplyListResultModel.VisitApply> temp = amodel.getData().getList();
                            for (int i = 0; i < temp.size(); i++) {
                                listData.add(temp.get(i));
                            }
                            adapter.setNewDate(listData);
                            adapter.notifyDataSetChanged();
                        } else {
                            Toast toast = Toast.makeText(getActivity(), "\u65e0\u66f4\u591a\u62dc\u8bbf\u8ba1\u5212\u4fe1\u606f", Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }
                    // Page 1 scrolls back to the top whenever rows exist.
                    if (1 == page) {
                        if (adapter.getCount() > 0) {
                            myList.getRefreshableView().setSelection(0);
                        }
                    }
                } else {
                    // For a reply with no data, the choice between the two toasts depends on
                    // nowPage, not on the page argument.
                    if (nowPage == 1) {
                        Toast toast = Toast.makeText(getActivity(), "\u6682\u65e0\u6211\u7684\u62dc\u8bbf\u8ba1\u5212\u6570\u636e", Toast.LENGTH_SHORT);
                        toast.show();
                    } else {
                        Toast toast = Toast.makeText(getActivity(), "\u6682\u65e0\u66f4\u591a\u6570\u636e", Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }
            }
        }, volleyError -> {
            // 当访问超时，返回错误时。显示的提示信息
            if (fragmentActivity==null|| fragmentActivity.isDestroyed()|| fragmentActivity.isFinishing()||myList==null){
                return;
            }
            // The error path also closes the dialog and ends the pull refresh, so the list is not
            // left spinning.
            if (fragmentActivity instanceof BaseActivity){
                ((BaseActivity)fragmentActivity).cacelWaitingDialog();
            }
            if (myList.isRefreshing()) {
                myList.onRefreshComplete();
            }
            // Rolls back a failed later page only if it is still current. For example, a failed
            // page 3 sets nowPage to 2, so the next pull-up asks for page 3 again. Page 1 is never
            // rolled back.
            if (page > 1 && nowPage == page) {
                nowPage--;
            }
            Toast toast = Toast.makeText(getActivity(), R.string.netbroken, Toast.LENGTH_SHORT);
            toast.show();
        });
        // Caching is off so each page reflects the server's current data. This request has no tag,
        // so onDestroyView does not cancel it and its callbacks rely on the activity checks
        // instead.
        myJsonRequest.setShouldCache(false);
        helperVolley.getRequestQueue().add(myJsonRequest);
    }

    @Override
    public void onDestroyView() {
        // Dismisses any shown route view and drops the helper. A later showPath call creates a new
        // one.
        if (planPathUtils != null) {
            planPathUtils.dismiss();
        }
        planPathUtils = null;
        // Cancels pending claim and cancel-claim requests so their callbacks do not run against a
        // destroyed view.
        HelperVolley.getInstance().getRequestQueue().cancelAll("getPlanAssistant");
        HelperVolley.getInstance().getRequestQueue().cancelAll("cancelPlanAssistant");
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtil.e("IntentionFragment", "" + Constants.GOTO_REFRESH_INTENTION);
        // The flag is reset before reloading, so a single set of the flag causes exactly one
        // reload.
        if (Constants.GOTO_REFRESH_CONTACT) {
            Constants.GOTO_REFRESH_CONTACT = false;
            reloadData();
        }
    }

    /**
     * Public entry point for the host screen to reload from page 1.
     */
    public void reloadData() {
        nowPage = 1;
        initData(nowPage);
    }
}
