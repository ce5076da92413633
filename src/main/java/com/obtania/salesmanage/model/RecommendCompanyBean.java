/*
 * Two static parsers turn a JSON response object into view data. convert yields one
 * recommended-company bean per entry of data.list, each with its tips as key/value pairs.
 * convertUserInfo yields seven PlanDayBean entries, one per day starting today, filling visit and
 * phone plans from data.plan_list keyed by date. Both return an empty list rather than null when
 * the result, data or the needed child object is missing.
 */
package com.obtania.salesmanage.model;

import com.obtania.salesmanage.ui.view.PlanCalendarView;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 推荐公司
 */
public class RecommendCompanyBean implements Serializable {
    public String cid;
    public String companyName;
    public String reason;//推荐理由
    public String level;//级别
    public boolean canAdd;//是否能添加
    /**
     * Final and created with the bean, so it is never null; convert fills it from tips_list, and
     * it stays empty when that array is absent.
     */
    public final List<KV> contents = new ArrayList<>();

    public static List<RecommendCompanyBean> convert(JSONObject result) {
        List<RecommendCompanyBean> recommendCompanyBeanList = new ArrayList<>();
        if (null == result) return recommendCompanyBeanList;
        JSONObject data = result.optJSONObject("data");
        if (null == data) return recommendCompanyBeanList;
        JSONArray list = data.optJSONArray("list");
        if (null == list) return recommendCompanyBeanList;
        for (int i = 0; i < list.length(); i++) {
            JSONObject listObjET = list.optJSONObject(i);
            RecommendCompanyBean bean = new RecommendCompanyBean();
            // Missing keys get defaults: cid becomes empty, while the text fields become "-".
            // canAdd is true only for the exact string "1", so the "-" default reads as false.
            bean.cid = listObjET.optString("cid", "");
            //公司
            bean.companyName = listObjET.optString("c_name", "-");
            //推荐理由
            bean.reason = listObjET.optString("recommended_msg", "-");
            //级别
            bean.level = listObjET.optString("tips_msg", "-");
            //是否能添加
            bean.canAdd = "1".equals(listObjET.optString("add_plan", "-"));
            // Tip entries use the keys "key" and "val", unlike the "k"/"val" keys in other
            // responses, and each missing value becomes "-".
            JSONArray list2 = listObjET.optJSONArray("tips_list");
            if (null != list2) {
                for (int j = 0; j < list2.length(); j++) {
                    JSONObject subObj = list2.optJSONObject(j);
                    bean.contents.add(new KV(subObj.optString("key", "-"), subObj.optString("val", "-")));
                }
            }
            recommendCompanyBeanList.add(bean);
        }
        return recommendCompanyBeanList;
    }

    /**
     * Walks seven calendar days from today. Each day is looked up in plan_list by its yyyy-MM-dd
     * string and collected into plan lists for that day.
     */
    public static List<PlanCalendarView.PlanDayBean> convertUserInfo(JSONObject result) {
        List<PlanCalendarView.PlanDayBean> listData = new ArrayList<>();
        if (null == result) return listData;
        JSONObject data = result.optJSONObject("data");
        if (null == data) return listData;
        JSONObject planList = data.optJSONObject("plan_list");
        if (null == planList) return listData;

        // A single Date and Calendar are reused for all seven days; the calendar starts at the
        // current time.
        Date curDate = new Date();
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        for (int i = 0; i < 7; i++) {
            // Formatting happens before the calendar moves ahead, so the first key is today.
            // Example: with today D the keys are D, D+1, … D+6.
            curDate.setTime(calendar.getTimeInMillis());
            String day = simpleDateFormat.format(curDate);
            calendar.add(Calendar.DAY_OF_YEAR, 1);
            JSONObject planObject = planList.optJSONObject(day);
            PlanCalendarView.PlanDayBean planDayBean = new PlanCalendarView.PlanDayBean();
            planDayBean.day = day;
            // A day with no entry is still added with empty plan lists, so the result always has
            // seven entries once plan_list exists.
            if (null == planObject) {
                listData.add(planDayBean);
            } else {
                // Each string in visit.name_list becomes one visit plan and each string in
                // contact.type_list one phone plan. Either object may be absent and leave its list
                // empty.
                JSONObject visit = planObject.optJSONObject("visit");
                if (null != visit) {
                    JSONArray nameList = visit.optJSONArray("name_list");
                    if (null != nameList) {
                        for (int j = 0; j < nameList.length(); j++) {
                            PlanCalendarView.PlanBean planBean = new PlanCalendarView.PlanBean();
                            planBean.msg = nameList.optString(j);
                            planDayBean.visitPlan.add(planBean);
                        }
                    }
                }
                JSONObject contact = planObject.optJSONObject("contact");
                if (null != contact) {
                    JSONArray typeList = contact.optJSONArray("type_list");
                    if (null != typeList) {
                        for (int j = 0; j < typeList.length(); j++) {
                            PlanCalendarView.PlanBean planBean = new PlanCalendarView.PlanBean();
                            planBean.msg = typeList.optString(j);
                            planDayBean.phonePlan.add(planBean);
                        }
                    }
                }
                listData.add(planDayBean);
            }
        }
        return listData;
    }

    /**
     * Plain key/value pair; both fields are public and can change after construction.
     */
    public static class KV implements Serializable {
        public String k;
        public String v;

        public KV(String k, String v) {
            this.k = k;
            this.v = v;
        }
    }
}
