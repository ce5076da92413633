/*
 * Shows a calendar marked with per-day plan counts, and lists the morning and afternoon plans for
 * the selected day, both fetched from the server. At creation, initDate requests counts for five
 * months centred on the current month and records that window in startMonth and endMonth.
 * Responses go into the static Constants.Plan_Map, which showPlanCounts turns into calendar
 * markers. Selecting a day, resuming or becoming visible fetches that day's plans through
 * getDayInfo into setPlanView. When the user pages to the month just inside either edge of the
 * window, onMonthChange widens the window by one month and fetches counts for only that new month.
 * The header shows year and month, plus the week of the month in week mode.
 */
package com.obtania.salesmanage.ui.fragment;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.haibin.calendarview.CalendarLayout;
import com.haibin.calendarview.CalendarView;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.model.DayPlanInfoModel;
import com.obtania.salesmanage.model.PlanInfoModel;
import com.obtania.salesmanage.ui.activity.MainActivityForCusManager;
import com.obtania.salesmanage.ui.activity.NewPlanActivity;
import com.obtania.salesmanage.utils.AppUtil;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.JsonParser;
import com.obtania.salesmanage.utils.LogUtil;
import com.obtania.salesmanage.utils.NomalUtils;
import com.obtania.salesmanage.utils.SharePreferencesUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlanFragment extends Fragment implements CalendarView.OnCalendarSelectListener, View.OnClickListener, CalendarView.OnViewChangeListener, CalendarView.OnMonthChangeListener {
    private final String TAG = "PlanFragment";
    private LinearLayout monthView;
    private ImageView leftImage;
    private ImageView rightImage;
    private TextView currentMonth;
    CalendarView mCalendarView;
    CalendarLayout mCalendarLayout;
    private LinearLayout planLayout;
    private LinearLayout planAmLayout;
    private LinearLayout planPmLayout;
    TextView newPlan;
    /**
     * Layout parameters shared by every plan entry view, with a 25dp top margin set in findViews.
     */
    LinearLayout.LayoutParams params;
    View fitView;

    SharePreferencesUtil sp = SharePreferencesUtil.getInstance();

    /**
     * Formats and parses month keys such as startMonth and endMonth. Parsing gives midnight on the
     * first of that month, which onMonthChange relies on for exact comparisons.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM", Locale.CHINA);

    /**
     * Shared calendar that onMonthChange mutates step by step. initDate uses its own local
     * calendar instead.
     */
    Calendar ca = Calendar.getInstance();

    /**
     * Inclusive first and last month, as "yyyy-MM", whose plan counts have been requested. Only
     * onMonthChange widens them after creation.
     */
    private String startMonth;
    private String endMonth;

    private TextView title_month_text;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_plan, container, false);
        findViews(view);
        initListener();
        initDate();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mCalendarView!=null) {
            mCalendarView.update();
            // Refetches the selected day's plans each time the fragment resumes, so plans changed
            // elsewhere show up. The date is joined as year-month-day, with month and day passed
            // through formatTimeUnit.
            getDayInfo(mCalendarView.getSelectedCalendar().getYear() + "-" + NomalUtils.formatTimeUnit(mCalendarView.getSelectedCalendar().getMonth()) + "-" + NomalUtils.formatTimeUnit(mCalendarView.getSelectedCalendar().getDay()));
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        LogUtil.i(TAG, "isVisibleToUser" + isVisibleToUser);
        // setUserVisibleHint can be called before onCreateView, when the calendar does not exist
        // yet, hence the null check.
        if (mCalendarView!=null) {
            mCalendarView.update();
            getDayInfo(mCalendarView.getSelectedCalendar().getYear() + "-" + NomalUtils.formatTimeUnit(mCalendarView.getSelectedCalendar().getMonth()) + "-" + NomalUtils.formatTimeUnit(mCalendarView.getSelectedCalendar().getDay()));
        }
    }

    private void findViews(View v) {
        TextView title = v.findViewById(R.id.title);
        title.setText(R.string.plan_title);

        monthView = v.findViewById(R.id.view_month);
        monthView.setVisibility(View.VISIBLE);
        monthView.setOnClickListener(this);

        leftImage = v.findViewById(R.id.plan_leftImage);
        leftImage.setOnClickListener(this);

        rightImage = v.findViewById(R.id.plan_rightImage);
        rightImage.setOnClickListener(this);

        currentMonth = v.findViewById(R.id.plan_monthText);

        mCalendarView = v.findViewById(R.id.calendarView);
        // The row height is given in dp and converted to pixels for the calendar.
        mCalendarView.setFixMode();
        mCalendarView.setCalendarItemHeight(NomalUtils.dip2px(getActivity(), 50.0F));
        mCalendarLayout = v.findViewById(R.id.calendarLayout);
        mCalendarView.setOnCalendarSelectListener(this);
        mCalendarView.setOnViewChangeListener(this);
        mCalendarView.setOnMonthChangeListener(this);


        planLayout = v.findViewById(R.id.plan_layout);
        planAmLayout = v.findViewById(R.id.plan_am_layout);
        planPmLayout = v.findViewById(R.id.plan_pm_layout);
        newPlan = v.findViewById(R.id.plan_new_btn);
        newPlan.setOnClickListener(this);

        params = new LinearLayout.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.WRAP_CONTENT);
        params.topMargin = AppUtil.dip2px(getActivity(), 25.0F);

        fitView = v.findViewById(R.id.fitLayout);
        title_month_text = v.findViewById(R.id.view_month_text);

    }


    /**
     * A result of 0 parses "data" into a DayPlanInfoModel and shows it. Any other result toasts
     * the server message. Any exception, such as a missing field or a parse failure, shows an
     * empty model instead, so both halves display the no-plan placeholder.
     */
    private void getDayInfo(String time) {
        String newurl = Constants.PLAN_INFO_URL
                + "&token=" + sp.getStringValue(Constants.USERTOKEN)
                + "&time=" + time;
        MyJsonObjectRequest myJsonRequest = new MyJsonObjectRequest(newurl, null,
                // 成功监听器
                response -> {

                    LogUtil.i(TAG, response.toString());
                    FragmentActivity activity = getActivity();
                    // Skips UI work once the activity is gone or closing, because the response can
                    // arrive after the user has left.
                    if (activity != null && !activity.isDestroyed() &&
                            !activity.isFinishing()) {//判断activity是否已销毁或者正在退出
                        try {
                            int result = response.getInt("result");
                            JsonParser jp = JsonParser.getInstance();
                            if (result == 0) {
                                DayPlanInfoModel list = jp.convertJsonToObj(response.getString("data"), DayPlanInfoModel.class);
                                setPlanView(list);
                            } else {
                                Toast.makeText(activity, response.getString("message"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            DayPlanInfoModel planInfo = new DayPlanInfoModel();
                            setPlanView(planInfo);
                            LogUtil.i(TAG, e.getMessage());
                        }
                    }


                },
                // 失败监听器
                error -> {
                    FragmentActivity activity = getActivity();
                    if (activity != null && !activity.isDestroyed() &&
                            !activity.isFinishing()) {//判断activity是否已销毁或者正在退出
                        Toast.makeText(getActivity(), getResources().getString(R.string.netbroken), Toast.LENGTH_SHORT).show();
                    }
                }
        );

        myJsonRequest.setShouldCache(false);
        HelperVolley.getInstance().getRequestQueue().add(myJsonRequest);
    }

    /**
     * Starting from the current month M, the calendar moves forward 2 to give endMonth, then back
     * 4 from there to give startMonth M-2. That is five months in total, and Calendar.add handles
     * year boundaries, so month 11 plus 2 becomes month 1 of the next year.
     */
    private void initDate() {
        Date today = new Date();
        Calendar ca = Calendar.getInstance();
        ca.setTime(today);
        ca.add(Calendar.MONTH, 2);
        endMonth = sdf.format(ca.getTime());
        ca.add(Calendar.MONTH, -4);
        startMonth = sdf.format(ca.getTime());
        initDate(startMonth, endMonth);
    }

    /**
     * The range is sent as the first day of the start month through day 31 of the end month.
     * Passing the same month twice fetches exactly that one month.
     */
    private void initDate(String start, String endMonth) {
        String newurl = Constants.PLAN_COUNT_URL
                + "&token=" + sp.getStringValue(Constants.USERTOKEN)
                + "&begin_time=" + start + "-01"
                + "&end_time=" + endMonth + "-31";
        MyJsonObjectRequest myJsonRequest = new MyJsonObjectRequest(newurl, null,
                // 成功监听器
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        LogUtil.i(TAG, response.toString());
                        try {
                            int result = response.getInt("result");

                            if (result == 0) {
                                JSONArray array = response.getJSONObject("data").getJSONArray("cpl_count");
                                if (array != null && array.length() > 0) {
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject object = array.getJSONObject(i);
                                        // Plan_Map is static and is never cleared here. Each fetch
                                        // adds or overwrites days by log_time, so the map builds
                                        // up counts for every month loaded so far.
                                        Constants.Plan_Map.put(object.getString("log_time")
                                                , object.getString("num"));
                                    }
                                }
                                // Redraws from the whole map even when this response had no
                                // entries.
                                showPlanCounts();
                            } else {
                                FragmentActivity activity = getActivity();
                                if (activity != null && !activity.isDestroyed() &&
                                        !activity.isFinishing()) {//判断activity是否已销毁或者正在退出
                                    Toast.makeText(activity, response.getString("message"), Toast.LENGTH_SHORT).show();
                                }
                            }
                        } catch (JSONException e) {
                            LogUtil.i(TAG, e.getMessage());
                        }

                    }

                },
                // 失败监听器
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        FragmentActivity activity = getActivity();
                        if (activity != null && !activity.isDestroyed() &&
                                !activity.isFinishing()) {//判断activity是否已销毁或者正在退出
                            Toast.makeText(activity, activity.getResources().getString(R.string.netbroken), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        myJsonRequest.setShouldCache(false);
        HelperVolley.getInstance().getRequestQueue().add(myJsonRequest);
    }


    /**
     * Marks each day of Constants.Plan_Map (log_time "yyyy-MM-dd") on the calendar with its plan count.
     */
    private void showPlanCounts() {
        // A fresh scheme map is built on every call, so setSchemeDate receives every accumulated
        // day each time.
        Map<String, com.haibin.calendarview.Calendar> schemes = new HashMap<>();
        for (Map.Entry<String, String> day : Constants.Plan_Map.entrySet()) {
            String[] ymd = day.getKey().split("-");
            com.haibin.calendarview.Calendar calendar = new com.haibin.calendarview.Calendar();
            calendar.setYear(Integer.parseInt(ymd[0]));
            calendar.setMonth(Integer.parseInt(ymd[1]));
            // Keeps only the first two characters of the third segment, so the day part must have
            // at least two characters, and anything after them is ignored.
            calendar.setDay(Integer.parseInt(ymd[2].substring(0, 2)));
            calendar.setScheme(day.getValue());
            // Keyed by calendar.toString(), so two log_time values for the same day collapse into
            // one marker.
            schemes.put(calendar.toString(), calendar);
        }
        mCalendarView.setSchemeDate(schemes);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.view_month:
                // The month button toggles the calendar between its expanded and shrunk states.
                if (mCalendarLayout.isExpand()) {
                    mCalendarLayout.shrink();
                    return;
                }
                mCalendarLayout.expand();
                break;

            case R.id.plan_leftImage:
                // Paging moves the calendar view, and a change of month then reaches
                // onMonthChange, which may widen the loaded window.
                mCalendarView.scrollToPre(true);
                break;
            case R.id.plan_rightImage:
                mCalendarView.scrollToNext(true);
                break;
            case R.id.plan_new_btn:
                ((MainActivityForCusManager) getActivity()).goVisitFragment();
                break;
        }
    }


    @Override
    public void onCalendarOutOfRange(com.haibin.calendarview.Calendar calendar) {

    }

    @Override
    public void onCalendarSelect(com.haibin.calendarview.Calendar calendar, boolean isClick) {
        LogUtil.i(TAG, "onCalendarSelect" + isClick + calendar.getDay());
        getDayInfo(calendar.getYear() + "-" + NomalUtils.formatTimeUnit(calendar.getMonth()) + "-" + NomalUtils.formatTimeUnit(calendar.getDay()));

        // Only a user tap in the expanded view collapses the calendar. Programmatic selections
        // leave it as it is.
        if (isClick && mCalendarLayout.isExpand()) {
            mCalendarLayout.shrink();
        }
        setCurrentData();
    }


    /**
     * 获取所选日期是当月的第几周
     */
    private int getWeekOfMonth(com.haibin.calendarview.Calendar calendar) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, calendar.getYear());
        // The library's months start at 1 and java.util.Calendar's start at 0, hence the minus
        // one. The week number follows the default locale's first day of the week.
        cal.set(Calendar.MONTH, calendar.getMonth() - 1);
        cal.set(Calendar.DAY_OF_MONTH, calendar.getDay());
        return cal.get(Calendar.WEEK_OF_MONTH);

    }

    /**
     * Adds the week suffix only while the layout is collapsed, giving text like "…年…月第3周".
     */
    private void setCurrentData() {
        LogUtil.i(TAG, "setCurrentData");
        com.haibin.calendarview.Calendar calendar = mCalendarView.getSelectedCalendar();
        String text = calendar.getYear() + "年" + calendar.getMonth() + "月";
        if (!mCalendarLayout.isExpand()) {
            text += "第" + getWeekOfMonth(calendar) + "周";
        }
        currentMonth.setText(text);
    }

    /**
     * Chooses the suffix from the flag rather than from the layout state. onViewChange passes
     * isMonthView, so month view shows no week number.
     */
    private void setCurrentData(boolean isChange) {
        LogUtil.i(TAG, "setCurrentData" + isChange);
        com.haibin.calendarview.Calendar calendar = mCalendarView.getSelectedCalendar();

        String text = calendar.getYear() + "年" + calendar.getMonth() + "月";
        if (!isChange) {
            text += "第" + getWeekOfMonth(calendar) + "周";
        }
        currentMonth.setText(text);
    }

    /**
     * Clears and rebuilds both halves on every call, so nothing stale remains. A null model counts
     * as empty. Each plan opens NewPlanActivity with its id, and an empty half gets a placeholder
     * that leads to creating a plan.
     */
    private void setPlanView(DayPlanInfoModel list) {
        if (list == null) {
            list = new DayPlanInfoModel();
        }
        planAmLayout.removeAllViews();
        planPmLayout.removeAllViews();

        List<PlanInfoModel> amList = list.getAm_list();//上午
        if (amList != null && amList.size() != 0) {
            for (int i = 0; i < amList.size(); i++) {
                // Each loop pass has its own final local, so every click listener opens its own
                // plan's id.
                PlanInfoModel info = amList.get(i);
                TextView text = new TextView(getActivity());
                text.setText(info.getName());
                text.setTextColor(getResources().getColor(R.color.title_bg));
                text.setTextSize(14);
                text.setOnClickListener(v -> {//查看该计划项
                    Intent i1 = new Intent(getActivity(), NewPlanActivity.class);
                    i1.putExtra("id", info.getId());
                    startActivity(i1);
                });
                planAmLayout.addView(text, params);
            }
        } else {
            TextView text = new TextView(getActivity());
            text.setText(R.string.noplan);
            text.setTextColor(getResources().getColor(R.color.title_bg));
            text.setTextSize(14);
            text.setOnClickListener(v -> {//新建计划项
                ((MainActivityForCusManager) getActivity()).goVisitFragment();
            });
            planAmLayout.addView(text, params);
        }

        List<PlanInfoModel> pmList = list.getPm_list();//下午
        if (pmList != null && pmList.size() != 0) {
            for (int i = 0; i < pmList.size(); i++) {
                PlanInfoModel info = pmList.get(i);
                TextView text = new TextView(getActivity());
                text.setText(info.getName());
                text.setTextColor(getResources().getColor(R.color.title_bg));
                text.setTextSize(14);
                text.setOnClickListener(v -> {//查看该计划项
                    Intent i1 = new Intent(getActivity(), NewPlanActivity.class);
                    i1.putExtra("id", info.getId());
                    startActivity(i1);
                });
                planPmLayout.addView(text, params);
            }
        } else {
            TextView text = new TextView(getActivity());
            text.setText(R.string.noplan);
            text.setTextColor(getResources().getColor(R.color.title_bg));
            text.setTextSize(14);
            text.setOnClickListener(v -> {//新建计划项
                ((MainActivityForCusManager) getActivity()).goVisitFragment();
            });
            planPmLayout.addView(text, params);
        }
    }

    @Override
    public void onViewChange(boolean isMonthView) {
        // Month view hides the day's plan list and shows the filler view instead. Week view does
        // the reverse, and the label text is swapped to match.
        if (isMonthView) {
            planLayout.setVisibility(View.GONE);
            fitView.setVisibility(View.VISIBLE);
            title_month_text.setText("周");
        } else {
            planLayout.setVisibility(View.VISIBLE);
            fitView.setVisibility(View.GONE);
            title_month_text.setText("月");
        }
        setCurrentData(isMonthView);
    }

    /**
     * Widens the loaded window when the shown month is one inside either edge. With a window from
     * M-2 to M+2, showing M-1 moves startMonth to M-3 and fetches only M-3. Showing M+1 moves
     * endMonth to M+3 and fetches only M+3.
     */
    @Override
    public void onMonthChange(int year, int month) {
        LogUtil.i(TAG, year + ".." + month);
        try {
            String currentMonth = year + "-" + NomalUtils.formatTimeUnit(month);
            Date current = sdf.parse(currentMonth);
            Date startParse = sdf.parse(startMonth);
            Date endParse = sdf.parse(endMonth);
            ca.setTime(startParse);
            ca.add(Calendar.MONTH, 1);

            if (ca.getTime().compareTo(current) == 0) {
                // The shared calendar sits at start+1 here, so minus 2 lands on the month before
                // the old start.
                ca.add(Calendar.MONTH, -2);
                startMonth = sdf.format(ca.getTime());
                initDate(startMonth, startMonth);
            } else {
                ca.setTime(endParse);
                ca.add(Calendar.MONTH, -1);
                if (ca.getTime().compareTo(current) == 0) {
                    // The shared calendar sits at end-1 here, so plus 2 lands on the month after
                    // the old end.
                    ca.add(Calendar.MONTH, 2);
                    endMonth = sdf.format(ca.getTime());
                    initDate(endMonth, endMonth);
                }
            }

        } catch (Exception e) {
            // Parse failures are only printed, and the window stays as it was.
            e.printStackTrace();
        }

    }

    private void initListener() {

    }
}
