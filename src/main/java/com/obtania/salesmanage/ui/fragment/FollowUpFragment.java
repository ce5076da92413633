/*
 * Hosts three child lists (visits, visit plans and clock-in records) behind a tab bar, and keeps
 * one of them visible at a time through the child fragment manager. Each child supplies a
 * FollowFilterBean that holds its status options, time entries and plan-only lists. The slide-in
 * filter panel is rebuilt from that bean every time it opens. Confirm writes the user's choices
 * back into the bean and pushes the conditions to the active child, while reset clears both. A
 * separate top bar opens DialogActivity pickers fed from the static maps, and their results come
 * back through onActivityResult, which updates the label and the matching child.
 */
package com.obtania.salesmanage.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.obtania.salesmanage.BaseFragment;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.model.NewMapSearchBean.DataSourceBean;
import com.obtania.salesmanage.ui.activity.DialogActivity;
import com.obtania.salesmanage.ui.activity.SearchMyVisitActivity;
import com.obtania.salesmanage.ui.fragment.PhoneBookFragment.Time;
import com.obtania.salesmanage.ui.view.FilterView;
import com.obtania.salesmanage.ui.view.FilterView.FilterConditionBean;
import com.obtania.salesmanage.ui.view.FilterView.FilterConditionData;
import com.obtania.salesmanage.ui.view.regionselectview.RegionBean;
import com.obtania.salesmanage.utils.enums.VisitEnum;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map.Entry;

public class FollowUpFragment extends BaseFragment {
    /**
     * Its selected state mirrors hasFilter() for the current tab. It is refreshed when the panel
     * closes, when the tab changes and on reset, and forCheckVisitPlan sets it directly.
     */
    private View filterBtn;
    private TextView title;
    private LinearLayout visitLayout, visitApplyLayout, clockLayout,//订单switch
            search_by_check_status_ll, search_by_time_ll;//时间,审核状态，打卡日期
    private ImageView search;
    /**
     * These static maps feed the top-bar pickers. This class only reads them, flattening each into
     * parallel key and value lists in insertion order. A null or empty map shows a toast and opens
     * no dialog.
     */
    public static LinkedHashMap<String, String> timeMap = new LinkedHashMap<>();//上门时间
    public static LinkedHashMap<String, String> applyTimeMap = new LinkedHashMap<>();//计划时间
    public static LinkedHashMap<String, String> clockTimeMap = new LinkedHashMap<>();//打卡日期

    public static LinkedHashMap<String, String> statusMap = new LinkedHashMap<>();//审核状态
    public static LinkedHashMap<String, String> applyStatusMap = new LinkedHashMap<>();//计划状态
    /**
     * On the plan tab the status picker reads this map, not applyStatusMap.
     */
    public static LinkedHashMap<String, String> apply_assist_list = new LinkedHashMap<>();
    /**
     * Holds the VisitEnum value of the current tab. It picks the maps and labels used by the top
     * bar and is sent as the "flag" extra to the search screen. It is kept in step with
     * currentTabIndex by the tab clicks and initData.
     */
    private int flag = 1;//拜访orders,拜访申请apply，打卡clock
    private TextView search_by_time_tv, search_by_check_status_tv;
    /**
     * Read from the "index" argument: 2 opens the clock tab, 1 opens the plan tab, and any other
     * value opens the visit tab.
     */
    private int defaultIndex = 0;   //默认选择了第几个
    private MyVisitFragment myVisitFragment;//我的拜访
    private MyVisitApplyFragment myVisitApplyFragment;
    private MyVisitClockFragment myVisitClockFragment;
    /**
     * The last time code returned by the picker, shared by all tabs. It is parsed with
     * Integer.valueOf in onActivityResult.
     */
    private int visitTime = 0;//拜访时间
    private int applyTime = -1;//申请时间
    private int clockTime = 0;//打卡时间
    private int checkStatus = 0;//审核状态
    private FilterView filterView;
    private View filterRoot;
    /**
     * These four indexes point into the section list that fillFilterData builds, and each is
     * reassigned to the position where its section was added. Confirm and reset resolve sections
     * through getFilterConditionData, so an index that is out of range yields null and the section
     * is skipped.
     */
    private int visit_check_state_index = 0;//审核状态所在的筛选栏的索引
    private int visit_door_saler_index = 1;//上门销售所在的筛选栏的索引
    private int visit_together_saler_index = 2;//陪访销售所在的筛选栏的索引
    private int visit_address_index = 3;//客户地址所在的筛选栏的索引

    /**
     * onActivityResult acts only when both the request code and the matching result code agree, so
     * a cancelled dialog changes nothing.
     */
    public static final int CHOOSE_TIME_LEVEL_REQUEST_CODE = 10111; //时间对应的请求码
    public static final int CHOOSE_TIME_LEVEL_RESPONSE_CODE = 10112; //时间对应的响应结果码
    public static final int CHOOSE_STATUS_LEVEL_REQUEST_CODE = 10113; //审核状态对应的请求码
    public static final int CHOOSE_STATUS_LEVEL_RESPONSE_CODE = 10114; //审核状态对应的响应结果码

    /**
     * The address chosen in the plan tab's panel. The address listener in fillFilterData assigns
     * city, area and street, and confirm sends only their ids. Reset nulls all four so hasFilter
     * no longer counts an address.
     */
    private RegionBean province, city, area, street;
    /**
     * Holds a date from forCheckVisitPlan when applyTimeMap was still empty. The plan child's
     * request-completed listener replays it once and then sets it back to null.
     */
    private String checkVisitPlanDateHolder = null;//审核计划使用的参数
    /**
     * 0 is visits, 1 is plans and 2 is clock-in. It selects which child's FollowFilterBean is used
     * and which child receives the conditions.
     */
    private int currentTabIndex = 0;//当前 tab
    /**
     * An optional overlay handed in by the host. It is shown with the filter panel and hidden when
     * the panel closes.
     */
    private View mainTabMask;
    /**
     * These are the current top-bar labels per tab. A picker result overwrites the matching one,
     * so setSearchCondition shows the last choice again when the user returns to that tab.
     */
    private String
            filterStr0 = "上门时间",
            filterStr1 = "审核状态",
            filterStr2 = "计划时间",
            filterStr3 = "计划状态",
            filterStr4 = "打卡日期";

    public FollowUpFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_myfollowups, container, false);
        // getArguments() must not be null here or this line throws. initViews runs before initData
        // because initData and setSearchCondition use the layouts and text views it finds.
        defaultIndex = getArguments().getInt("index", 0);
        initViews(view);
        initData();
        initListener();
        return view;
    }

    private void initViews(View view) {
        title = view.findViewById(R.id.title);
        title.setText("我的跟进");
        search = view.findViewById(R.id.sou);
        visitLayout = view.findViewById(R.id.visit_layout);
        visitApplyLayout = view.findViewById(R.id.visit_apply_layout);
        clockLayout = view.findViewById(R.id.clock_layout);

        search_by_check_status_ll = view.findViewById(R.id.search_by_check_status_ll);
        search_by_time_ll = view.findViewById(R.id.search_by_time_ll);

        search_by_time_tv = view.findViewById(R.id.search_by_time_tv);
        search_by_check_status_tv = view.findViewById(R.id.search_by_check_status_tv);
        // Delegates to the search icon's click listener, which initListener sets later. Both
        // buttons therefore open SearchMyVisitActivity with the flag that is current at click
        // time.
        view.findViewById(R.id.search_btn).setOnClickListener(v -> search.performClick());//搜索按钮 搜索键

        filterBtn = view.findViewById(R.id.filter);
        filterBtn.setOnClickListener(v -> showFilter());

        //FilterView
        filterBtn = view.findViewById(R.id.filter);
        initFilterView(view);
    }

    private void initFilterView(View view) {
        filterRoot = view.findViewById(R.id.filter_root);
        // Tapping the panel's root closes it. Confirm, back press and the mask listener all close
        // the panel through performClick on this view, so the mask and the filter button state are
        // updated in one place.
        filterRoot.setOnClickListener(v -> {
            if (mainTabMask != null) {
                mainTabMask.setVisibility(View.GONE);
            }
            filterRoot.setVisibility(View.GONE);
            filterBtn.setSelected(hasFilter());
        });
        filterView = filterRoot.findViewById(R.id.filter_view);
        //重置
        filterRoot.findViewById(R.id.reset).setOnClickListener(v -> {
            filterBtn.setSelected(false);
            List<FilterConditionData> temp = filterView.getFilterData();
            if (temp == null) {
                return;
            }
            FollowFilterBean dataBean = getFilterData(currentTabIndex);
            if (dataBean == null) {
                return;
            }

            if (currentTabIndex == 0) {//我的拜访调用各自的api参数，所以调用子界面的方法设为默认数据
                for (int i = 0; i < dataBean.checkStateList.size(); i++) {
                    // The chained assignment marks only index 0 as both default and selected. With
                    // three options, item 0 becomes true/true and items 1 and 2 become
                    // false/false.
                    dataBean.checkStateList.get(i).isDefault = dataBean.checkStateList.get(i).isSelected = i == 0;
                }
                // -1 with empty times tells the visit child to drop its status and time
                // conditions.
                myVisitFragment.setStateAndVisitTime(-1, "", "");
            } else if (1 == currentTabIndex) {//拜访计划
                for (int i = 0; i < dataBean.checkStateList.size(); i++) {
                    dataBean.checkStateList.get(i).isDefault = dataBean.checkStateList.get(i).isSelected = i == 0;
                }

                // Clearing the saler names and region fields matters because hasFilter checks them
                // for the plan tab. The section defaults are nulled so the panel shows hints on
                // the next rebuild.
                dataBean.doorSalerNameHolder = "";
                dataBean.togetherSalerNameHolder = "";
                FilterConditionData visit_door_saler = getFilterConditionData(temp, visit_door_saler_index);
                if (visit_door_saler != null) {
                    visit_door_saler.defaultValue0 = null;
                    visit_door_saler.defaultValue1 = null;
                }
                FilterConditionData visit_together_saler = getFilterConditionData(temp, visit_together_saler_index);
                if (visit_together_saler != null) {
                    visit_together_saler.defaultValue0 = null;
                    visit_together_saler.defaultValue1 = null;
                }
                FilterConditionData visit_address = getFilterConditionData(temp, visit_address_index);
                if (visit_address != null) {
                    visit_address.defaultValue0 = null;
                    visit_address.defaultValue1 = null;
                }
                province = null;
                city = null;
                area = null;
                street = null;
                myVisitApplyFragment.clearFilter();
            } else if (2 == currentTabIndex) {//打卡日期
                myVisitClockFragment.setClockTime("", "");
            }

            // Each Time maps to its panel section through time.index, which fillFilterData set.
            // The entry is invalidated, selectIndex is set to -1 so no quick option is preselected
            // next time, and every option in that section is unselected.
            for (Time time : dataBean.times) {
                time.paramValue0 = "";
                time.paramValue1 = "";
                time.selectIndex = -1;
                time.valid = false;
                FilterConditionData temp2 = getFilterConditionData(temp, time.index);
                if (temp2 != null) {
                    temp2.defaultValue0 = null;
                    temp2.defaultValue1 = null;
                    for (FilterConditionBean bean : temp2.data) {
                        bean.isSelected = false;
                        bean.isDefault = false;
                    }
                }
            }
            filterView.reset();
        });
        //确定
        filterRoot.findViewById(R.id.confirm).setOnClickListener(v -> {
            List<FilterConditionData> temp = filterView.getFilterData();
            if (temp == null) {
                return;
            }
            FollowFilterBean dataBean = getFilterData(currentTabIndex);
            if (dataBean == null) {
                return;
            }

            String startTime = "", endTime = "";
            // -1 means no status filter. It stays -1 when no option is selected or the selected
            // value is not an integer.
            int check_status = -1;
            if (currentTabIndex == 0) {//我的拜访
                FilterConditionData visit_check_state = getFilterConditionData(temp, visit_check_state_index);
                if (visit_check_state != null) {
                    List<FilterConditionBean> list = visit_check_state.data;
                    for (int i = 0; i < list.size(); i++) {
                        FilterConditionBean temp1 = list.get(i);
                        // Relies on the status section having been built from checkStateList in
                        // the same order, so position i refers to the same option in both lists.
                        dataBean.checkStateList.get(i).isDefault = temp1.isSelected;

                        if (temp1.isSelected) {
                            try {
                                // The section is single-choice, so at most one value is expected.
                                // If several were selected, the last parsed one would win.
                                check_status = Integer.parseInt(temp1.value);//审核状态
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                String time, time1;
                for (Time time0 : dataBean.times) {
                    FilterConditionData temp2 = getFilterConditionData(temp, time0.index);
                    if (temp2 != null) {
                        time = temp2.getTimeChoice();
                        time0.selectIndex = temp2.getTimeItemSelectedIndex();

                        // A usable choice has the form "start,end" and its entry must not be
                        // hidden. For "A,B", paramValue0 becomes "A" and paramValue1 becomes "B".
                        // Anything else marks the entry invalid. If several entries are valid, the
                        // last one's range is the one sent to the child.
                        if (!time0.hide && time != null && time.contains(",")) {
                            time1 = time;
                            String[] tempTime = time1.split(",");
                            time0.paramValue0 = tempTime[0];//开始时间
                            time0.paramValue1 = tempTime[1];//结束时间
                            time0.valid = true;
                            startTime = time0.paramValue0;
                            endTime = time0.paramValue1;
                        } else {
                            time0.valid = false;
                        }
                    }
                }
                myVisitFragment.setStateAndVisitTime(check_status, startTime, endTime);
            } else if (1 == currentTabIndex) {//拜访计划
                FilterConditionData visit_check_state = getFilterConditionData(temp, visit_check_state_index);
                if (visit_check_state != null) {
                    List<FilterConditionBean> list = visit_check_state.data;
                    for (int i = 0; i < list.size(); i++) {
                        FilterConditionBean temp1 = list.get(i);
                        dataBean.checkStateList.get(i).isDefault = temp1.isSelected;

                        if (temp1.isSelected) {
                            try {
                                check_status = Integer.parseInt(temp1.value);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                String time, startTimeTemp;
                for (Time time0 : dataBean.times) {
                    FilterConditionData temp2 = getFilterConditionData(temp, time0.index);
                    if (temp2 != null) {
                        time = temp2.getTimeChoice();
                        time0.selectIndex = temp2.getTimeItemSelectedIndex();

                        if (!time0.hide && time != null && time.contains(",")) {
                            startTimeTemp = time;
                            String[] tempTime = startTimeTemp.split(",");
                            time0.paramValue0 = tempTime[0];//开始时间
                            time0.paramValue1 = tempTime[1];//结束时间
                            time0.valid = true;
                            startTime = time0.paramValue0;
                            endTime = time0.paramValue1;
                        } else {
                            time0.valid = false;
                        }
                    }
                }

                String value_door;
                dataBean.doorSalerNameHolder = "";
                FilterConditionData visit_door_saler = getFilterConditionData(temp, visit_door_saler_index);
                // The section's ext must be a non-empty list of DataSourceBean. Checked entries
                // are joined with commas, so checked values 5 and 9 give "5,9" with the names
                // joined the same way. With none checked, both strings stay "" and the suffix
                // check skips trimming.
                if (visit_door_saler != null && visit_door_saler.ext != null && visit_door_saler.ext.size() > 0 && visit_door_saler.ext.get(0) instanceof DataSourceBean) {
                    value_door = "";
                    List<DataSourceBean> key = (List) visit_door_saler.ext;
                    for (DataSourceBean temp0 : key) {
                        if (temp0.checked) {
                            value_door += temp0.value + ",";
                            dataBean.doorSalerNameHolder += temp0.name + ",";
                        }
                    }
                    if (value_door.endsWith(",")) {
                        value_door = value_door.substring(0, value_door.length() - 1);
                        dataBean.doorSalerNameHolder = dataBean.doorSalerNameHolder.substring(0, dataBean.doorSalerNameHolder.length() - 1);
                    }
                } else {
                    value_door = "";
                }

                String value_together;
                dataBean.togetherSalerNameHolder = "";
                FilterConditionData visit_together_saler = getFilterConditionData(temp, visit_together_saler_index);
                if (visit_together_saler != null && visit_together_saler.ext != null && visit_together_saler.ext.size() > 0 && visit_together_saler.ext.get(0) instanceof DataSourceBean) {
                    value_together = "";
                    List<DataSourceBean> key = (List) visit_together_saler.ext;
                    for (DataSourceBean temp0 : key) {
                        if (temp0.checked) {
                            value_together += temp0.value + ",";
                            dataBean.togetherSalerNameHolder += temp0.name + ",";
                        }
                    }
                    if (value_together.endsWith(",")) {
                        value_together = value_together.substring(0, value_together.length() - 1);
                        dataBean.togetherSalerNameHolder = dataBean.togetherSalerNameHolder.substring(0, dataBean.togetherSalerNameHolder.length() - 1);
                    }
                } else {
                    value_together = "";
                }

                // The province is not sent. A missing level becomes "".
                String value_city = city == null ? "" : city.id;
                String value_area = area == null ? "" : area.id;
                String value_street = street == null ? "" : street.id;
                myVisitApplyFragment.setFilterCondition(check_status, startTime, endTime, value_door, value_together, value_city, value_area, value_street);
            } else if (2 == currentTabIndex) {//打卡日期
                String time, startTimeTemp;
                for (Time time0 : dataBean.times) {
                    FilterConditionData temp2 = getFilterConditionData(temp, time0.index);
                    if (temp2 != null) {
                        time = temp2.getTimeChoice();
                        time0.selectIndex = temp2.getTimeItemSelectedIndex();

                        if (!time0.hide && time != null && time.contains(",")) {
                            startTimeTemp = time;
                            String[] tempTime = startTimeTemp.split(",");
                            time0.paramValue0 = tempTime[0];//开始时间
                            time0.paramValue1 = tempTime[1];//结束时间
                            time0.valid = true;
                            startTime = time0.paramValue0;
                            endTime = time0.paramValue1;
                        } else {
                            time0.valid = false;
                        }
                    }
                }
                myVisitClockFragment.setClockTime(startTime, endTime);
            }
            // Closing through the root also refreshes the filter button from the values just
            // written.
            filterRoot.performClick();
        });
    }

    //设置筛选过滤器，客户
    public void setFilterSpinnerData(List<DataSourceBean> list) {
        if (filterView != null)
            filterView.updateSpinnerView(list);
    }

    /**
     * The address listener passes needConfirm true for area and street choices, and false for a
     * city choice and for clears.
     */
    private void setFilterSpinnerDataAddress(String addressName, boolean needConfirm) {
        if (filterView != null)
            filterView.updateSpinnerViewText(addressName, needConfirm);
    }

    //获取对应的源
    private FilterConditionData getFilterConditionData(List<FilterConditionData> temp, int index) {
        if (temp == null) {
            return null;
        }
        return index >= 0 && index < temp.size() ? temp.get(index) : null;
    }

    //检查是否有筛选条件（筛选按钮选中状态）
    private boolean hasFilter() {
        FollowFilterBean bean = getFilterData(currentTabIndex);
        if (bean == null) {
            return false;
        }
        if (currentTabIndex == 0) {
            for (int k = 0; k < bean.checkStateList.size(); k++) {
                if (bean.checkStateList.get(k).isSelected && k > 0) {
                    return true;
                }
            }
        } else if (1 == currentTabIndex) {
            for (int k = 0; k < bean.checkStateList.size(); k++) {
                if (bean.checkStateList.get(k).isSelected && k > 0) {
                    return true;
                }
            }
            //检索客户地址、上门销售和陪访销售是否已选择
            if (province != null || city != null || area != null || street != null || !TextUtils.isEmpty(bean.doorSalerNameHolder) || !TextUtils.isEmpty(bean.togetherSalerNameHolder)) {
                return true;
            }
        }
        for (Time time : bean.times) {
            if (!time.valid) {
                continue;
            }
            String temp = time.paramValue0;
            if (temp != null && temp.length() > 0) {
                return true;
            }
        }
        return false;
    }


    //填充筛选数据
    private void fillFilterData(FollowFilterBean dataBean) {
        List<FilterConditionData> list = new ArrayList<>();
        if (dataBean.checkStateList != null && dataBean.checkStateList.size() > 0) {//审核状态
            FilterConditionData data = new FilterConditionData(2);
            // The same section is titled as review status on tab 0 and as plan status otherwise.
            data.title = currentTabIndex == 0 ? "审核状态" : "计划状态";
            data.multiChoice = false;
            data.column = 3;
            for (int j = 0; j < dataBean.checkStateList.size(); j++) {
                data.data.add(dataBean.checkStateList.get(j));
            }
            list.add(data);
            // Because the status section is always added first, this index is 0 whenever the
            // section exists.
            visit_check_state_index = list.size() - 1;
        }
        for (int i = 0; i < dataBean.times.size(); i++) {
            Time t = dataBean.times.get(i);

            FilterConditionData data0 = new FilterConditionData(3);//时间类型 填充参数
            data0.column = 3;
            data0.title = t.timeTitle;
            data0.defaultValue0 = new FilterConditionBean("", "", false);
            data0.defaultValue1 = new FilterConditionBean("", "", false);

            // -1 selects none of the quick options. A valid entry restores its previous option
            // index and shows its start and end as the section defaults.
            int timeIndex = -1;
            if (t.valid) {//为有效
                timeIndex = t.selectIndex;
                data0.defaultValue0.name = t.paramValue0;
                data0.defaultValue1.name = t.paramValue1;
            }

            data0.isTimeFuture = t.isFuture;
            data0.is2yearTime = t.is2yearTime;
            // Future-facing entries pass 0, 3, 7 and past-facing ones pass 0, -3, -7, in the same
            // order as the three quick options added below.
            if (data0.isTimeFuture) {
                data0.updateDays(0, 3, 7);
            } else {
                data0.updateDays(0, -3, -7);
            }

            String timeStr1, timeStr2, timeStr3;
            timeStr1 = "今天";
            timeStr2 = t.isFuture ? "未来3天" : "近3天";
            timeStr3 = t.isFuture ? "未来7天" : "近7天";
            boolean isFutureTime = t.isFuture;
            // Option values "0", "1" and "2" line up with timeIndex. For example, a saved
            // selectIndex of 1 preselects the 3-day option.
            if (isFutureTime) {//未来
                data0.data.add(new FilterConditionBean(timeStr1, "0", timeIndex == 0));
                data0.data.add(new FilterConditionBean(timeStr2, "1", 1 == timeIndex));
                data0.data.add(new FilterConditionBean(timeStr3, "2", 2 == timeIndex));
            } else {
                data0.data.add(new FilterConditionBean(timeStr1, "0", timeIndex == 0));
                data0.data.add(new FilterConditionBean(timeStr2, "1", 1 == timeIndex));
                data0.data.add(new FilterConditionBean(timeStr3, "2", 2 == timeIndex));
            }

            list.add(data0);
            // Writes the section position back into the Time so that confirm and reset can look
            // the section up.
            dataBean.times.get(i).index = list.size() - 1;
        }

        // Saler and address sections appear only on the plan tab and only when the bean's list is
        // non-empty. Otherwise their indexes keep the values they had before.
        if (1 == currentTabIndex) {//拜访计划
            if (dataBean.doorSaler != null && dataBean.doorSaler.size() > 0) {//上门销售
                FilterConditionData data = new FilterConditionData(1);
                data.title = "上门销售";
                data.hint = "请选择";
                data.multiChoice = false;
                // Shows the names chosen at the last confirm as the section's text.
                if (!TextUtils.isEmpty(dataBean.doorSalerNameHolder)) {
                    data.defaultValue0 = new FilterConditionBean(dataBean.doorSalerNameHolder, "", false);
                }
                data.ext = dataBean.doorSaler;
                list.add(data);
                visit_door_saler_index = list.size() - 1;
            }

            if (dataBean.togetherSaler != null && dataBean.togetherSaler.size() > 0) {//陪访销售
                FilterConditionData data = new FilterConditionData(1);
                data.title = "陪访销售";
                data.hint = "请选择";
                data.multiChoice = false;
                if (!TextUtils.isEmpty(dataBean.togetherSalerNameHolder)) {
                    data.defaultValue0 = new FilterConditionBean(dataBean.togetherSalerNameHolder, "", false);
                }
                data.ext = dataBean.togetherSaler;
                list.add(data);
                visit_together_saler_index = list.size() - 1;
            }

            if (dataBean.addressList != null && dataBean.addressList.size() > 0) {//客户地址
                FilterConditionData data = new FilterConditionData(1);
                data.title = "客户地址";
                data.hint = "请选择";
                // The label concatenates names without separators and adds each lower level only
                // if the level above is set. For example, city X with area Y and no street gives
                // "XY".
                String addressName = "";
                if (city != null) {
                    addressName = city.name;
                    if (area != null) {
                        addressName += area.name;
                        if (street != null) {
                            addressName += street.name;
                        }
                    }
                }
                if (!TextUtils.isEmpty(addressName)) {
                    data.defaultValue0 = new FilterConditionBean(addressName, "", false);
                }
                data.ext = dataBean.addressList;
                // Keeps the region fields in step with the user's moves through the levels and
                // updates the section text each time.
                data.addressChooseListener = new FilterConditionData.AddressChooseListener() {
                    @Override
                    public void onChooseProvince(RegionBean r) {

                    }

                    @Override
                    public void onChooseCity(RegionBean r) {
                        city = r;
                        setFilterSpinnerDataAddress(r.name, false);
                    }

                    @Override
                    public void onChooseArea(RegionBean r) {
                        area = r;
                        setFilterSpinnerDataAddress(r.name, true);
                    }

                    @Override
                    public void onChooseStreet(RegionBean r) {
                        street = r;
                        setFilterSpinnerDataAddress(r.name, true);
                    }

                    @Override
                    public void clearProvince() {
                        street = null;
                        area = null;
                        city = null;
                        setFilterSpinnerDataAddress("", false);
                    }

                    @Override
                    public void clearCity() {
                        street = null;
                        area = null;
                        String addressName = city != null ? city.name : "";
                        setFilterSpinnerDataAddress(addressName, false);
                    }

                    @Override
                    public void clearArea() {
                        street = null;
                        String addressName = city != null ? city.name : "";
                        addressName += area != null ? area.name : "";
                        setFilterSpinnerDataAddress(addressName, false);
                    }

                    @Override
                    public void clearStreet() {
                    }
                };
                list.add(data);
                visit_address_index = list.size() - 1;
            }
        }
        filterView.setFilterData(list);
        filterView.setEditMode(false);
    }

    /**
     * The mask's tag is expected to hold a list of click listeners. A listener that closes the
     * panel is appended, and it only does so once the view exists. A tag of any other type is
     * ignored.
     */
    public void setMainTabMaskView(View mainTabMask) {
        this.mainTabMask = mainTabMask;
        if (mainTabMask != null) {
            Object tag = mainTabMask.getTag();
            if (tag instanceof List) {
                List<View.OnClickListener> listeners = (List<View.OnClickListener>) tag;
                listeners.add(v -> {
                    if (filterRoot != null) {
                        filterRoot.performClick();
                    }
                });
            }
        }
    }

    //返回键是否已处理
    public boolean onBackPressed() {
        // Returns true only when it closed an open panel, so the caller should stop handling the
        // back press in that case.
        if (filterRoot != null && filterRoot.getVisibility() == View.VISIBLE) {
            filterRoot.performClick();
            return true;
        }
        return false;
    }

    //显示筛选栏
    private void showFilter() {
        // Rebuilds the panel from the current tab's bean before showing it. With a null bean, the
        // sections from the last build stay as they were.
        FollowFilterBean dataBean = getFilterData(currentTabIndex);
        if (dataBean != null) {
            fillFilterData(dataBean);
        }

        filterRoot.setVisibility(View.VISIBLE);
        if (mainTabMask != null) {
            mainTabMask.setVisibility(View.VISIBLE);
        }
    }

    private void initListener() {
        //顶部查询
        search.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), SearchMyVisitActivity.class);
            intent.putExtra("flag", flag);
            startActivity(intent);
        });

        // Each tab click sets the index and flag first, because changeFragment calls hasFilter
        // with currentTabIndex. The clicked child is passed first so it is shown and the other two
        // are hidden.
        visitLayout.setOnClickListener(v -> {//我的拜访
            currentTabIndex = 0;
            flag = VisitEnum.VISIT.getVisitValue();
            visitLayout.setSelected(true);
            visitApplyLayout.setSelected(false);
            clockLayout.setSelected(false);
            setSearchCondition(flag);
            changeFragment(myVisitFragment, myVisitApplyFragment, myVisitClockFragment);
        });

        visitApplyLayout.setOnClickListener(v -> {//计划
            currentTabIndex = 1;
            flag = VisitEnum.VISIT_APPLY.getVisitValue();
            visitApplyLayout.setSelected(true);
            visitLayout.setSelected(false);
            clockLayout.setSelected(false);
            setSearchCondition(flag);
            changeFragment(myVisitApplyFragment, myVisitClockFragment, myVisitFragment);
        });

        clockLayout.setOnClickListener(v -> {//日期
            currentTabIndex = 2;
            flag = VisitEnum.CLOCK.getVisitValue();
            clockLayout.setSelected(true);
            visitLayout.setSelected(false);
            visitApplyLayout.setSelected(false);
            setSearchCondition(flag);
            changeFragment(myVisitClockFragment, myVisitFragment, myVisitApplyFragment);
        });


        // The picker gets the current tab's map as parallel key and value lists. Its result
        // returns under CHOOSE_TIME_LEVEL_REQUEST_CODE.
        search_by_time_ll.setOnClickListener(v -> {//时间筛选
            Intent intent = new Intent(getActivity(), DialogActivity.class);
            Bundle bundle = new Bundle();
            List<String> keys = new ArrayList<>();
            List<String> values = new ArrayList<>();
            if (flag == VisitEnum.VISIT.getVisitValue()) {
                if (timeMap != null && timeMap.size() > 0) {
                    for (Entry<String, String> entry : timeMap.entrySet()) {
                        keys.add(entry.getKey());
                        values.add(entry.getValue());
                    }
                } else {
                    Toast.makeText(getActivity(), "暂无上门时间信息", Toast.LENGTH_SHORT).show();
                    return;
                }
            } else if (flag == VisitEnum.VISIT_APPLY.getVisitValue()) {
                if (applyTimeMap != null && applyTimeMap.size() > 0) {
                    for (Entry<String, String> entry : applyTimeMap.entrySet()) {
                        keys.add(entry.getKey());
                        values.add(entry.getValue());
                    }
                } else {
                    Toast.makeText(getActivity(), "暂无申请时间信息", Toast.LENGTH_SHORT).show();
                    return;
                }
            } else if (flag == VisitEnum.CLOCK.getVisitValue()) {
                if (clockTimeMap != null && clockTimeMap.size() > 0) {
                    for (Entry<String, String> entry : clockTimeMap.entrySet()) {
                        keys.add(entry.getKey());
                        values.add(entry.getValue());
                    }
                } else {
                    Toast.makeText(getActivity(), "暂无打卡日期信息", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            // The lists are ArrayLists, so the cast to Serializable holds.
            bundle.putSerializable("keys", (Serializable) keys);
            bundle.putSerializable("values", (Serializable) values);
            bundle.putInt("lable", 21);
            intent.putExtra("bundle", bundle);
            startActivityForResult(intent, CHOOSE_TIME_LEVEL_REQUEST_CODE);
        });

        search_by_check_status_ll.setOnClickListener(v -> {//审核状态
            Intent intent = new Intent(getActivity(), DialogActivity.class);
            Bundle bundle = new Bundle();
            List<String> keys = new ArrayList<>();
            List<String> values = new ArrayList<>();
            // On the clock tab no branch matches, but setSearchCondition hides this row on that
            // tab.
            if (flag == VisitEnum.VISIT.getVisitValue()) {
                if (statusMap != null && statusMap.size() > 0) {
                    for (Entry<String, String> entry : statusMap.entrySet()) {
                        keys.add(entry.getKey());
                        values.add(entry.getValue());
                    }
                } else {
                    Toast.makeText(getActivity(), "暂无审核状态信息", Toast.LENGTH_SHORT).show();
                    return;
                }
            } else if (flag == VisitEnum.VISIT_APPLY.getVisitValue()) {
                if (apply_assist_list != null && apply_assist_list.size() > 0) {
                    for (Entry<String, String> entry : apply_assist_list.entrySet()) {
                        keys.add(entry.getKey());
                        values.add(entry.getValue());
                    }
                } else {
                    Toast.makeText(getActivity(), "暂无计划状态信息", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            bundle.putSerializable("keys", (Serializable) keys);
            bundle.putSerializable("values", (Serializable) values);
            bundle.putInt("lable", 22);
            intent.putExtra("bundle", bundle);
            startActivityForResult(intent, CHOOSE_STATUS_LEVEL_REQUEST_CODE);
        });
    }

    //审核拜访计划申请 切换拜访计划界面 并且选中 0 类型时间
    public void forCheckVisitPlan(String date) {
        visitApplyLayout.performClick();
        if (applyTimeMap != null && applyTimeMap.size() > 0) {
            FollowFilterBean dataBean = getFilterData(1);
            if (dataBean != null && dataBean.times.size() > 0) {
                Time edt = dataBean.times.get(0);
                edt.valid = true;
                edt.paramValue0 = date;
                edt.paramValue1 = date;
                myVisitApplyFragment.setTime(date);
                filterBtn.setSelected(true);
            }
        } else {
            checkVisitPlanDateHolder = date;
        }
    }

    /**
     * 以当前天为参照，对于待查日期生成对应的参数
     *
     * @param orderDate yyyy-MM-dd
     * @param isFuture  是否向未来方向查找
     * @return 今天返回"1"，7天内返回对应天数的参数，否则返回"0"
     */

    private String timeOffset(String orderDate, boolean isFuture) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Calendar ca = Calendar.getInstance();
        for (int i = 0; i <= 7; i++) {
            if (sdf.format(ca.getTime()).equals(orderDate)) {
                if (0 == i) {
                    return "1";//今天
                } else if (1 == i) {
                    return isFuture ? "2" : "-1";//昨天或明天
                } else if (i <= 3) {
                    return isFuture ? "3" : "-3";//近3天或未来3天
                } else if (i <= 7) {
                    return isFuture ? "7" : "-7";//近7天或未来7天
                }
                break;
            }
            ca.add(Calendar.DAY_OF_YEAR, isFuture ? 1 : -1);
        }
        return "0";
    }

    /**
     * The first fragment is shown, and is added under its class name if needed so that initData
     * can find it again after recreation. The other two are hidden only if already added. The
     * commit is asynchronous, and the filter button is refreshed for whatever currentTabIndex
     * holds.
     */
    public void changeFragment(Fragment fragment1, Fragment fragment2, Fragment fragment3) {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fragment1.isAdded()) {
            ft.show(fragment1);
        } else {
            ft.add(R.id.liner, fragment1, fragment1.getClass().getName());
        }
        if (fragment2.isAdded()) {
            ft.hide(fragment2);
        }
        if (fragment3.isAdded()) {
            ft.hide(fragment3);
        }
        ft.commit();
        filterBtn.setSelected(hasFilter());
    }

    /**
     * Requires initData to have created the three children first. Any index other than 0, 1 or 2
     * returns null.
     */
    private FollowFilterBean getFilterData(int tabIndex) {
        FollowFilterBean dataBean = null;
        if (tabIndex == 0) {
            dataBean = myVisitFragment.getFilterBean();
        } else if (1 == tabIndex) {
            dataBean = myVisitApplyFragment.getFilterBean();
        } else if (2 == tabIndex) {
            dataBean = myVisitClockFragment.getFilterBean();
        }
        return dataBean;
    }

    /**
     * The per-tab filter model that each child owns and this class reads and edits. checkStateList
     * and times feed the panel sections, and the plan-only lists back the saler and address
     * sections. valid and msg are not read in this class.
     */
    public static class FollowFilterBean {
        public List<FilterConditionBean> checkStateList = new ArrayList<>();
        public final List<Time> times = new ArrayList<>();
        public boolean valid = true;//是否有效
        public String msg;

        //拜访计划
        public String doorSalerNameHolder = "";//上门销售 姓名
        public String togetherSalerNameHolder = "";//陪访销售 姓名
        public List<DataSourceBean> doorSaler = new ArrayList<>();//上门销售
        public List<DataSourceBean> togetherSaler = new ArrayList<>();//陪访销售
        public List<RegionBean> addressList = new ArrayList<>();//客户地址
    }

    /**
     * Reuses the child lists the child manager still holds, or creates them, on each view creation,
     * but shows only the starting tab's child. The others are added by changeFragment the first
     * time they are shown. The default branch leaves flag and currentTabIndex at their field values.
     */
    private void initData() {
        FragmentManager fm = getChildFragmentManager();
        // The tags match those used by changeFragment's add, so after recreation the existing
        // children are reused instead of duplicated.
        Fragment restored = fm.findFragmentByTag(MyVisitFragment.class.getName());
        myVisitFragment = restored instanceof MyVisitFragment ? (MyVisitFragment) restored : new MyVisitFragment();
        restored = fm.findFragmentByTag(MyVisitApplyFragment.class.getName());
        myVisitApplyFragment = restored instanceof MyVisitApplyFragment ? (MyVisitApplyFragment) restored : new MyVisitApplyFragment();
        // The listener is set on every view creation, including on a reused child.
        myVisitApplyFragment.setOnApplyRequestCompletedListener(() -> {
            if (checkVisitPlanDateHolder != null && checkVisitPlanDateHolder.length() >= 0) {
                forCheckVisitPlan(checkVisitPlanDateHolder);
            }
            checkVisitPlanDateHolder = null;
        });
        restored = fm.findFragmentByTag(MyVisitClockFragment.class.getName());
        myVisitClockFragment = restored instanceof MyVisitClockFragment ? (MyVisitClockFragment) restored : new MyVisitClockFragment();
        if (defaultIndex == 2) {//切换界面到打卡界面
            currentTabIndex = 2;
            flag = VisitEnum.CLOCK.getVisitValue();
            changeFragment(myVisitClockFragment, myVisitFragment, myVisitApplyFragment);
            clockLayout.setSelected(true);
        } else if (defaultIndex == 1) {
            currentTabIndex = 1;
            flag = VisitEnum.VISIT_APPLY.getVisitValue();
            changeFragment(myVisitApplyFragment, myVisitFragment, myVisitClockFragment);
            visitApplyLayout.setSelected(true);
        } else {
            changeFragment(myVisitFragment, myVisitApplyFragment, myVisitClockFragment);
            visitLayout.setSelected(true);
        }
        // Called after the branch so the top-bar labels match the starting tab.
        setSearchCondition(flag);
    }

    //刷新界面数据
    public void refresh() {
        if (currentTabIndex == 0) {
            myVisitFragment.refresh();
        } else if (currentTabIndex == 1) {
            myVisitApplyFragment.refresh();
        } else if (currentTabIndex == 2) {
            myVisitClockFragment.refresh();
        }
    }

    /**
     * The clock tab hides the status row. The labels come from the filterStr fields, so each tab
     * shows its last picked value.
     */
    private void setSearchCondition(int flag) {
        if (flag == VisitEnum.VISIT.getVisitValue()) {
            search_by_time_ll.setVisibility(View.VISIBLE);
            search_by_time_tv.setText(filterStr0);
            search_by_check_status_ll.setVisibility(View.VISIBLE);
            search_by_check_status_tv.setText(filterStr1);
        } else if (flag == VisitEnum.VISIT_APPLY.getVisitValue()) {
            search_by_time_ll.setVisibility(View.VISIBLE);
            search_by_time_tv.setText(filterStr2);
            search_by_check_status_ll.setVisibility(View.VISIBLE);
            search_by_check_status_tv.setText(filterStr3);
        } else if (flag == VisitEnum.CLOCK.getVisitValue()) {
            search_by_time_ll.setVisibility(View.VISIBLE);
            search_by_time_tv.setText(filterStr4);
            search_by_check_status_ll.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CHOOSE_TIME_LEVEL_REQUEST_CODE && resultCode == CHOOSE_TIME_LEVEL_RESPONSE_CODE) {
            String level_id = data.getStringExtra("time_code");
            // The visit child receives the code as a string, the plan child as an int.
            visitTime = Integer.valueOf(level_id);
            String timeTip = data.getStringExtra("time_name");
            search_by_time_tv.setText(timeTip);
            if (flag == VisitEnum.VISIT.getVisitValue()) {
                filterStr0 = timeTip;
                myVisitFragment.setVisitTime(visitTime + "");
            } else if (flag == VisitEnum.VISIT_APPLY.getVisitValue()) {
                filterStr2 = timeTip;
                myVisitApplyFragment.setApplyTime(visitTime);
            } else if (flag == VisitEnum.CLOCK.getVisitValue()) {
                filterStr4 = timeTip;
            }
        } else if (requestCode == CHOOSE_STATUS_LEVEL_REQUEST_CODE && resultCode == CHOOSE_STATUS_LEVEL_RESPONSE_CODE) {
            String level_id = data.getStringExtra("status_code");
            // Only the visit and plan tabs forward the status to a child.
            checkStatus = Integer.valueOf(level_id);
            String statusTip = data.getStringExtra("status_name");
            search_by_check_status_tv.setText(statusTip);
            if (flag == VisitEnum.VISIT.getVisitValue()) {
                filterStr1 = statusTip;
                myVisitFragment.setCheckStatus(checkStatus);
            } else if (flag == VisitEnum.VISIT_APPLY.getVisitValue()) {
                filterStr3 = statusTip;
                myVisitApplyFragment.setCheckStatus(checkStatus);
            }
        }
    }

    /**
     * "2" reloads the visit child and "1" reloads the plan child, each only while that child is
     * not hidden.
     */
    private void reloadData(String type) {
        if ("2".equals(type)) {
            if (myVisitFragment != null && !myVisitFragment.isHidden()) {
                myVisitFragment.reloadData();
            }
        }
        if ("1".equals(type)) {
            if (myVisitApplyFragment != null && !myVisitApplyFragment.isHidden()) {
                myVisitApplyFragment.reloadData();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any queued requests tagged "getnextregion" on the shared queue, so Volley
        // delivers no response for them after destruction.
        HelperVolley.getInstance().getRequestQueue().cancelAll("getnextregion");
    }
}
