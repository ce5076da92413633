/*
 * Shows a strip of seven day cells starting today, with a phone-plan / visit-plan tab switch and a
 * list of the selected day's plans. setWeekData builds the cells and sets startTime/endTime to
 * cover the whole week. setPlanOnWeekDay then tags each cell with a PlanDayBean, marks days that
 * have plans, and programmatically clicks a cell. A cell click narrows startTime/endTime to that
 * day and redraws the summary through showPlanStr. Which tab is active, phone_plan_t or
 * visit_plan_t, decides whether phonePlan or visitPlan is listed. It also decides whether the
 * "check all" button and the summary-click callback do anything.
 */
package com.obtania.salesmanage.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtania.salesmanage.R;
import com.obtania.salesmanage.ui.fragment.MainFragmentNew;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PlanCalendarView extends LinearLayout {

    /**
     * Cached display density, read on first use, because getResources() is not worth querying for
     * every conversion.
     */
    private float density = 0f;

    protected int dp2px(int dp) {
        if (0f == density) {
            density = getResources().getDisplayMetrics().density;
        }
        // Rounds to the nearest pixel. At density 1.5, 10 dp gives 10*1.5+0.5 = 15.5, which
        // truncates to 15 px.
        return (int) (dp * density + 0.5f);
    }

    private ViewGroup week_root;
    private TextView monthView;
    private View phone_plan_t, visit_plan_t;
    private ViewGroup plan_summary_root;

    public PlanCalendarView(Context context) {
        this(context, null);
    }

    public PlanCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
        int padding = dp2px(10);
        // 10 dp horizontal padding and half of that (5 dp) at top and bottom.
        setPadding(padding, padding / 2, padding, padding / 2);
        LayoutInflater.from(context).inflate(R.layout.layout_view_plan_calendar, this);
        init(context);
    }

    private View checkAllView;
    private TextView emptySummaryView;

    private void init(Context context) {
        week_root = findViewById(R.id.week_root);
        monthView = findViewById(R.id.month);
        phone_plan_t = findViewById(R.id.phone_plan_t);
        visit_plan_t = findViewById(R.id.visit_plan_t);
        // The phone tab starts active, so the summary lists phone plans until the visit tab is
        // tapped.
        phone_plan_t.setActivated(true);
        Listener listener = new Listener();
        phone_plan_t.setOnClickListener(listener);
        visit_plan_t.setOnClickListener(listener);
        plan_summary_root = findViewById(R.id.plan_summary_root);
        emptySummaryView = findViewById(R.id.empty_summary_view);
        checkAllView = findViewById(R.id.check_all_phone_plan);
        setWeekData();
    }

    /**
     * The check-all callback receives the current startTime/endTime range. That is the whole week
     * until a day cell with a plan tag is clicked, and that single day afterwards. The summary
     * click only reports the day of the shown PlanDayBean, and only when the visit tab is active
     * and that day has visit plans.
     */
    public void setCheckAllClickListener(MainFragmentNew.CheckAllPhonePlanListener listener) {
        checkAllView.setOnClickListener(v -> {
            if (null != listener) {
                listener.onClick(startTime, endTime);
            }
        });
        plan_summary_root.setOnClickListener(view -> {
            if (null != listener) {
                if (null != currentPlanDayBean && currentPlanDayBean.visitPlan.size() > 0 && visit_plan_t.isActivated()) {
                    listener.onClickVisitPlan(currentPlanDayBean.day);
                }
            }
        });
    }

    private String startTime;
    private String endTime;

    /**
     * Builds one weighted cell per day for seven consecutive days from today. Each cell shows the
     * weekday character and the day of month, so a start on the 29th of a 30-day month reads 29,
     * 30, 1, 2, 3, 4, 5.
     */
    private void setWeekData() {
        week_root.removeAllViews();
        Calendar calendar = Calendar.getInstance();
        Date today = new Date(calendar.getTimeInMillis());
        startTime = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(today);
        monthView.setText(new SimpleDateFormat("yyyy年M月", Locale.getDefault()).format(today));
        int margin = dp2px(5);
        for (int i = 0; i < 7; i++) {
            View weekDayView = createWeekDayView(getContext(), getWeekDayStr(calendar.get(Calendar.DAY_OF_WEEK)), "" + calendar.get(Calendar.DAY_OF_MONTH));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
            params.weight = 1;
            params.setMargins(margin, 0, margin, 0);
            week_root.addView(weekDayView, params);
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        // The loop leaves the calendar one day past the last cell, so it steps back a day to get
        // endTime, the sixth day after today.
        calendar.add(Calendar.DAY_OF_YEAR, -1);
        endTime = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(calendar.getTimeInMillis()));
    }

    private PlanDayBean currentPlanDayBean;

    /**
     * Redraws the summary for the given day and remembers it, so the tab listener can redraw the
     * same day. A null day clears the list and shows the empty text.
     */
    private void showPlanStr(PlanDayBean planDayBean) {
        this.currentPlanDayBean = planDayBean;
        plan_summary_root.removeAllViews();
        if (null != planDayBean) {
            List<PlanBean> planList;
            if (phone_plan_t.isActivated()) {
                planList = planDayBean.phonePlan;
            } else {
                planList = planDayBean.visitPlan;
            }
            for (PlanBean bean : planList) {
                View summaryView = createPlanSummaryView(getContext(), bean);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp2px(26));
                plan_summary_root.addView(summaryView, params);
            }
        }
        if (phone_plan_t.isActivated()) {
            boolean hasPlan = null != planDayBean && planDayBean.phonePlan.size() > 0;
            // The check-all button appears only on the phone tab and only when that day has phone
            // plans. On the visit tab it is always hidden.
            checkAllView.setVisibility(hasPlan ? VISIBLE : GONE);
            emptySummaryView.setVisibility(hasPlan ? GONE : VISIBLE);
        } else {
            boolean hasPlan = null != planDayBean && planDayBean.visitPlan.size() > 0;
            checkAllView.setVisibility(GONE);
            emptySummaryView.setVisibility(hasPlan ? GONE : VISIBLE);
        }
        emptySummaryView.setText(phone_plan_t.isActivated() ? "无电话沟通计划" : "无上门拜访计划");
    }

    /**
     * One single-line row per plan, ellipsized at the end; showPlanStr gives each row a height of
     * 26 dp.
     */
    private View createPlanSummaryView(Context context, PlanBean planBean) {
        TextView view = new TextView(context);
        view.setText(planBean.msg);
        view.setTextColor(0xff333333);
        view.setMaxLines(1);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    /**
     * Entries are matched to day cells by index, so entry 0 is today's cell. Entries beyond the
     * seven cells are ignored, and cells past the end of a shorter list keep their old tag. A null
     * or empty list leaves the view unchanged.
     */
    public void setPlanOnWeekDay(List<PlanDayBean> planList) {
        if (null != planList && planList.size() > 0) {
            int selectedIndex = -1;
            int childCount = week_root.getChildCount();
            for (int i = 0; i < childCount && i < planList.size(); i++) {
                PlanDayBean planDay = planList.get(i);
                boolean hasPlan = planDay != null && planDay.hasPlan();
                ViewGroup weekDayView = (ViewGroup) week_root.getChildAt(i);
                weekDayView.setTag(planDay);
                // Child 1 is the day-number TextView added second in createWeekDayView; the blue
                // dot is drawn below the number when the day has any phone or visit plan.
                TextView textView = (TextView) weekDayView.getChildAt(1);
                textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, hasPlan ? R.drawable.drawable_blue_dot : 0);
                if (weekDayView.isActivated()) {
                    selectedIndex = i;
                }
            }
            // The previously activated cell stays selected after new data arrives. With none
            // activated, today's cell is used. The performClick then runs the cell listener, which
            // selects it and shows its plans.
            if (-1 == selectedIndex) {
                selectedIndex = 0;
            }
            week_root.getChildAt(selectedIndex).performClick();
        }
    }

    /**
     * Maps a Calendar.DAY_OF_WEEK constant to its single Chinese weekday character, or to an empty
     * string for any other value.
     */
    private String getWeekDayStr(int weekDay) {
        String weekDayStr;
        switch (weekDay) {
            case Calendar.SUNDAY:
                weekDayStr = "日";
                break;
            case Calendar.MONDAY:
                weekDayStr = "一";
                break;
            case Calendar.TUESDAY:
                weekDayStr = "二";
                break;
            case Calendar.WEDNESDAY:
                weekDayStr = "三";
                break;
            case Calendar.THURSDAY:
                weekDayStr = "四";
                break;
            case Calendar.FRIDAY:
                weekDayStr = "五";
                break;
            case Calendar.SATURDAY:
                weekDayStr = "六";
                break;
            default:
                weekDayStr = "";
                break;
        }
        return weekDayStr;
    }

    /**
     * The cell is a vertical pair of 30 dp TextViews whose colours and background follow the
     * activated state of the parent cell. setPlanOnWeekDay depends on the day number being the
     * second child.
     */
    private View createWeekDayView(Context context, String week, String day) {
        LinearLayout weekDayLayout = new LinearLayout(context);
        weekDayLayout.setOrientation(LinearLayout.VERTICAL);
        TextView weekView = new TextView(context);
        weekView.setText(week);
        weekView.setTextColor(getResources().getColorStateList(R.color.color_tags));
        weekView.setGravity(Gravity.CENTER);
        weekDayLayout.addView(weekView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp2px(30)));
        TextView dayView = new TextView(context);
        dayView.setText(day);
        dayView.setTextColor(getResources().getColorStateList(R.color.color_tags));
        dayView.setGravity(Gravity.CENTER_HORIZONTAL);
        dayView.setBackgroundResource(R.drawable.drawable_bg_trans_blue);
        dayView.setPadding(0, 0, 0, dp2px(5));
        weekDayLayout.addView(dayView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp2px(30)));
        weekDayLayout.setOnClickListener(v -> {
            chooseDay(v);
            Object tag = v.getTag();
            // A cell with no PlanDayBean tag, before data arrives or for a null entry, becomes
            // selected but leaves the range and summary unchanged.
            if (tag instanceof PlanDayBean) {
                PlanDayBean planDay = (PlanDayBean) tag;
                startTime = planDay.day;
                endTime = planDay.day;
                showPlanStr(planDay);
            }
        });
        return weekDayLayout;
    }

    /**
     * Clears every cell, then activates the chosen one, so exactly one cell is activated after a
     * click.
     */
    private void chooseDay(View choosed) {
        int childCount = week_root.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View weekDayView = week_root.getChildAt(i);
            weekDayView.setActivated(false);
        }
        choosed.setActivated(true);
    }

    private class Listener implements OnClickListener {

        @Override
        public void onClick(View v) {
            // Keeps exactly one tab activated and redraws the current day's summary for the new
            // tab.
            switch (v.getId()) {
                case R.id.phone_plan_t:
                    phone_plan_t.setActivated(true);
                    visit_plan_t.setActivated(false);
                    showPlanStr(currentPlanDayBean);
                    break;
                case R.id.visit_plan_t:
                    phone_plan_t.setActivated(false);
                    visit_plan_t.setActivated(true);
                    showPlanStr(currentPlanDayBean);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Holds one day's plans. day is passed unchanged as both startTime and endTime when its cell
     * is clicked, and the two lists are never null.
     */
    public static class PlanDayBean implements Serializable {
        public String day;
        public final List<PlanBean> phonePlan = new ArrayList<>();
        public final List<PlanBean> visitPlan = new ArrayList<>();

        public boolean hasPlan() {
            return phonePlan.size() > 0 || visitPlan.size() > 0;
        }
    }

    public static class PlanBean implements Serializable {
        public String msg;
    }
}
