/*
 * Builds a scrollable filter panel from a list of FilterConditionData entries, each rendering its
 * own block as a dropdown-style trigger, a grid of choice chips, a date range with preset buttons,
 * or a caller-supplied view. FilterView owns the vertical container and forwards reset, edit-mode
 * and data changes to every entry, while each entry keeps its built view in root and finds its
 * widgets by fixed child positions. Selections are written into the FilterConditionBean objects
 * and into view selected state and Long tags. Spinner taps record a pending trigger on the
 * FilterView, and updateSpinnerView later writes the chosen result into it and clears that record.
 */
package com.obtania.salesmanage.ui.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.view.TimePickerView;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayout;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.model.AddClientModle;
import com.obtania.salesmanage.model.NewMapSearchBean;
import com.obtania.salesmanage.ui.activity.DialogActivity;
import com.obtania.salesmanage.ui.view.regionselectview.OnRegionDataSetListener;
import com.obtania.salesmanage.ui.view.regionselectview.RegionBean;
import com.obtania.salesmanage.ui.view.regionselectview.RegionLevel;
import com.obtania.salesmanage.ui.view.regionselectview.RegionSelectDialog2;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A ScrollView can hold only one direct child, so every condition block goes into one vertical
 * LinearLayout instead of into the ScrollView itself.
 */
public class FilterView extends ScrollView {
    /**
     * Offsets of 10000 or more in the day table mean one single day, placed (offset - 10000) days
     * from today, e.g. 10001 sets both ends to tomorrow; this only applies when isTimeFuture is
     * set.
     */
    public static final int JUST_ONE_DAY_FLAG = 10000;

    /**
     * Decides which fill and reset routine createView and reset use for a condition; a type
     * outside 1 to 4 gets an empty layout.
     */
    public static final int TYPE_SPINNER = 1;
    public static final int TYPE_CHOICE = 2;
    public static final int TYPE_TIME = 3;
    public static final int TYPE_CUSTOMIZE = 4;

    /**
     * Pending spinner state: set when a trigger is tapped, then consumed and nulled by
     * updateSpinnerView, so only the most recently tapped trigger receives a result.
     */
    private TextView spinnerTriggerView;
    private FilterConditionBean spinnerTriggerBean;
    private List<NewMapSearchBean.DataSourceBean> spinnerTriggerDataSource;

    /**
     * The LinearLayout that holds one child view per condition, in list order.
     */
    private final ViewGroup innerContainer;

    public FilterView(Context context) {
        this(context, null);
    }

    public FilterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FilterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // Top padding is 12dp and bottom padding 50dp, converted with the screen density and
        // truncated to whole pixels.
        setPadding(0, (int) (12 * context.getResources().getDisplayMetrics().density), 0, (int) (50 * context.getResources().getDisplayMetrics().density));
        addView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        innerContainer = root;
    }

    /**
     * Restores each condition to its defaults; does nothing before setFilterData has been given a
     * list.
     */
    public void reset() {
        List<FilterConditionData> data;
        if ((data = filterData) == null) {
            return;
        }
        for (FilterConditionData one : data) {
            one.reset();
        }
    }

    public List<FilterConditionData> getChoice() {
        List<FilterConditionData> selected = new ArrayList<>();
        List<FilterConditionData> data;
        if ((data = filterData) == null) {
            return selected;
        }
        for (FilterConditionData dataOne : data) {
        }
        return selected;
    }

    /**
     * Enables or disables the title row of every built condition; an enabled title responds to
     * taps, which delete that condition's block (see fillTitleView).
     */
    public void setEditMode(boolean isEdit) {
        List<FilterConditionData> data;
        if ((data = filterData) == null) {
            return;
        }
        for (FilterConditionData dataOne : data) {
            dataOne.enterEditMode(isEdit);
        }
    }

    public List<FilterConditionData> getFilterData() {
        return filterData;
    }

    /**
     * Set only by setFilterData and returned as is by getFilterData, so callers share the same
     * list and beans.
     */
    private List<FilterConditionData> filterData;

    /**
     * Rebuilds the whole panel: old views are removed, and each old entry's root is emptied and
     * nulled so createView builds a fresh view instead of returning one still attached to the
     * previous layout.
     */
    public void setFilterData(List<FilterConditionData> data) {
        innerContainer.removeAllViews();

        List<FilterConditionData> oldFilterData = filterData;
        if (oldFilterData != null) {
            for (FilterConditionData one : oldFilterData) {
                if (one.root != null) {
                    one.root.removeAllViews();
                    one.root = null;
                }
            }
        }

        // A null list leaves the panel empty, and reset, getChoice and setEditMode then return
        // early.
        filterData = data;
        if (data == null) {
            return;
        }

        // Each block gets a 10dp bottom gap, e.g. 30px at density 3.
        int margin = (int) (10 * getContext().getResources().getDisplayMetrics().density);
        for (FilterConditionData one : data) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 0, 0, margin);
            innerContainer.addView(one.createView(getContext()), lp);
        }
    }

    /**
     * Changes the pending trigger's text without consuming it, so it can be called several times
     * before updateSpinnerView.
     */
    public void updateSpinnerViewText(String spinnerText, boolean isAppend) {
        if (spinnerTriggerView != null) {
            if (isAppend) {
                spinnerTriggerView.append(spinnerText);
            }else {
                spinnerTriggerView.setText(spinnerText);
            }
        }
    }

    /**
     * Applies a single-choice result: a non-empty title becomes the trigger text and the name and
     * value of the pending bean. An empty or null title means nothing was chosen, and only the
     * pending state is cleared.
     */
    public void updateSpinnerView(String title, String value) {
        if (title != null && title.length() > 0) {
            if (spinnerTriggerView != null) {
                spinnerTriggerView.setText(title);
            }
            spinnerTriggerView = null;

            if (spinnerTriggerBean != null) {
                spinnerTriggerBean.name = title;
                spinnerTriggerBean.value = value;
            }
            spinnerTriggerBean = null;
        }else {
            // Clearing the pending state here keeps a later result from landing on a trigger that
            // was tapped earlier.
            spinnerTriggerView = null;
            spinnerTriggerBean = null;
        }
    }

    /**
     * Applies a multi-choice result by showing the chosen names joined by ", ", e.g. names A and B
     * give "A, B", and a null or empty list leaves the text blank.
     */
    public void updateSpinnerView(List<NewMapSearchBean.DataSourceBean> checkedDataList) {
        if (spinnerTriggerView != null) {
            spinnerTriggerView.setText("");
            if (checkedDataList != null) {
                for (int i = 0; i < checkedDataList.size(); i++) {
                    NewMapSearchBean.DataSourceBean bean = checkedDataList.get(i);
                    spinnerTriggerView.append(bean.name);
                    if (i < checkedDataList.size() - 1) {
                        spinnerTriggerView.append(", ");
                    }
                }
            }
        }
        spinnerTriggerView = null;
        spinnerTriggerBean = null;

        // Syncs the checked flags of the list the dialog was opened with: an item is checked only
        // when some chosen entry has an equal value, e.g. source values 1,2,3 with chosen values 1
        // and 3 end up checked, unchecked, checked.
        if (spinnerTriggerDataSource != null) {
            for (NewMapSearchBean.DataSourceBean one : spinnerTriggerDataSource) {
                one.checked = false;
                if (checkedDataList != null) {
                    for (NewMapSearchBean.DataSourceBean temp : checkedDataList) {
                        if (temp.value.equals(one.value)) {
                            one.checked = true;
                            break;
                        }
                    }
                }
            }
        }
        spinnerTriggerDataSource = null;
    }

    /**
     * One option of a condition: name is the label shown, value is what it stands for, and
     * isSelected tracks the current choice.
     */
    public static class FilterConditionBean implements Serializable {
        public String name;
        public String value;
        public boolean isSelected;
        public boolean isDefault;

        /**
         * A default option starts selected, and the reset routines return isSelected to isDefault.
         */
        public FilterConditionBean(String name, String value, boolean isDefault) {
            this.name = name;
            this.value = value;
            this.isDefault = isDefault;
            this.isSelected = isDefault;
        }
    }

    /**
     * Describes one filter condition and, once createView has run, owns its view in root; it is
     * Serializable, and regionSelectDialog is transient so the dialog is not written with it.
     */
    public static class FilterConditionData implements Serializable {

        /**
         * Supplies the whole block for a TYPE_CUSTOMIZE condition; createView gets the owning
         * condition and reset is called from the condition's reset.
         */
        public interface ViewCreator {
            boolean isValid();

            Map<String, String> getSelected();

            View createView(FilterConditionData filterConditionData);

            void reset();
        }

        /**
         * Default texts: defaultValue0 is the start date for a time condition or the initial
         * trigger text for a spinner, and defaultValue1 is the end date; dates use the yyyy-MM-dd
         * pattern.
         */
        public FilterConditionBean defaultValue0;
        public FilterConditionBean defaultValue1;

        /**
         * Fixed at construction, so a built view and its reset routine always match.
         */
        public final int type;
        /**
         * Read when the view is built; use setHide to also change a view that already exists.
         */
        public boolean hide = false;
        public ViewCreator viewCreator;

        public String title;
        public String hint;
        public String tag;

        /**
         * In a choice grid, true lets chips toggle on their own, false keeps at most one selected;
         * for a spinner it is sent along to the dialog Activity.
         */
        public boolean multiChoice = false;

        /**
         * Number of chips per row in a choice grid; chip width is derived from it in
         * fillChoiceView.
         */
        public int column = 2;

        /**
         * The options of this condition; for a time condition option i is paired with days[i] and
         * takes the left, centre or right slot for i of 0, 1 or 2.
         */
        public final List<FilterConditionBean> data = new ArrayList<>();

        /**
         * isTimeFuture makes presets and the picker run forward from today; is2yearTime, used only
         * in future mode, also lets the picker go one year back.
         */
        public boolean isTimeFuture = false;
        public boolean is2yearTime = false;
        /**
         * Day offsets from today for time presets 0, 1 and 2: by default the last 3, 7 and 30
         * days.
         */
        private final int[] days = new int[]{-3, -7, -30};

        /**
         * Source list for a spinner; the class of its first element decides which chooser opens:
         * CityBean, DataSourceBean or RegionBean.
         */
        public List<? extends Object> ext = null;

        public FilterConditionData(int type) {
            this.type = type;
        }

        /**
         * Overwrites the leading offsets only, up to three; e.g. updateDays(-1) gives {-1, -7,
         * -30} and extra arguments are ignored. Call it before createView so default presets use
         * the new values.
         */
        public void updateDays(int... pars) {
            for (int i = 0; i < days.length && i < pars.length; i++) {
                days[i] = pars[i];
            }
        }

        /**
         * The built view, or null before createView, after setFilterData rebuilds, or after the
         * block is deleted from its title; most methods here return early or give empty results
         * while it is null.
         */
        private ViewGroup root;

        /**
         * Builds the view once and returns the same one on later calls until root is cleared.
         */
        public View createView(Context context) {
            if (root != null) {
                return root;
            }

            // root is assigned before the fill routines run because updateTimeView reads it while
            // default presets are applied.
            LinearLayout layout = new LinearLayout(context);
            root = layout;
            layout.setVisibility(hide ? View.GONE : View.VISIBLE);
            layout.setOrientation(LinearLayout.VERTICAL);
            ViewGroup root = this.root;
            switch (type) {
                case TYPE_SPINNER:
                    fillSpinnerView(root);
                    break;
                case TYPE_CHOICE:
                    fillChoiceView(root);
                    break;
                case TYPE_TIME:
                    fillTimeView(root);
                    break;
                case TYPE_CUSTOMIZE:
                    //当type为4时会进这个逻辑用来显示自定义的view的内容
                    if (viewCreator != null) {
                        // A null viewCreator leaves the block with no content, only the empty
                        // layout.
                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        root.addView(viewCreator.createView(this), lp);
                    }
                    break;
            }

            return root;
        }

        /**
         * Stores the flag for a later build and applies it at once to a view that already exists.
         */
        public void setHide(boolean hide) {
            this.hide = hide;
            if (root != null) {
                root.setVisibility(hide ? View.GONE : View.VISIBLE);
            }
        }

        /**
         * Child 0 is the title row for the spinner, choice and time layouts; for a custom block it
         * is whatever view the ViewCreator returned.
         */
        public void enterEditMode(boolean isEdit) {
            if (root == null) {
                return;
            }
            View first = root.getChildAt(0);
            if (first != null) {
                first.setEnabled(isEdit);
            }
        }

        /**
         * Each reset routine relies on the child order its fill routine created, so the two must
         * be changed together.
         */
        public void reset() {
            if (root == null) {
                return;
            }
            ViewGroup root = this.root;
            switch (type) {
                case TYPE_SPINNER:
                    resetSpinnerView(root);
                    break;
                case TYPE_CHOICE:
                    resetChoiceView(root);
                    break;
                case TYPE_TIME:
                    resetTimeView(root);
                    break;
                case TYPE_CUSTOMIZE:
                    if (viewCreator != null) {
                        viewCreator.reset();
                    }
                    break;
            }
        }

        public List<FilterConditionBean> getChoice() {
            return new ArrayList<>();
        }

        /**
         * Lays out title (child 0), the start–end range row (child 1) and the preset row (child
         * 2); updateTimeView, resetTimeView, getTimeChoice and getTimeItemSelectedIndex all read
         * these positions.
         */
        private void fillTimeView(ViewGroup root) {
            Context context = root.getContext();
            fillTitleView(root, title);

            // Row children are start (0), the dash (1) and end (2); the code that reads the dates
            // takes children 0 and 2.
            FrameLayout rangeLayout = new FrameLayout(context);
            FrameLayout optionLayout = new FrameLayout(context);

            //开始日期选择器
            TextView start = new TextView(context);
            start.setHint("开始日期");
            // The text is what getTimeChoice returns, while the Long tag in milliseconds is what
            // the picker and the start/end ordering checks use; a default that fails to parse
            // keeps its text but gets no tag.
            start.setText(defaultValue0 == null ? "" : defaultValue0.name);
            @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            if (defaultValue0 != null && defaultValue0.name != null && defaultValue0.name.length() > 0) {
                try {
                    start.setTag(sdf.parse(defaultValue0.name).getTime());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            start.setTextColor(0xff666666);
            start.setTextSize(12);
            start.setGravity(Gravity.CENTER);
            start.setBackgroundResource(R.drawable.drawable_bg_filter_spinner_trigger);
            rangeLayout.addView(start, new FrameLayout.LayoutParams(dp2px(context, 130), ViewGroup.LayoutParams.MATCH_PARENT));

            View middle = new View(context);
            middle.setBackgroundColor(0xff969696);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp2px(context, 20), dp2px(context, 1));
            lp.gravity = Gravity.CENTER;
            rangeLayout.addView(middle, lp);

            //结束日期选择器
            TextView end = new TextView(context);
            end.setHint("结束日期");
            end.setTextColor(0xff666666);
            end.setText(defaultValue1 == null ? "" : defaultValue1.name);
            if (defaultValue1 != null && defaultValue1.name != null && defaultValue1.name.length() > 0) {
                try {
                    end.setTag(sdf.parse(defaultValue1.name).getTime());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            end.setTextSize(12);
            end.setGravity(Gravity.CENTER);
            end.setBackgroundResource(R.drawable.drawable_bg_filter_spinner_trigger);
            // The listeners read isTimeFuture when tapped, so changing the flag after building
            // still affects the picker.
            start.setOnClickListener(view -> {
                chooseTime(true, start, end, optionLayout, isTimeFuture);
            });
            end.setOnClickListener(view -> {
                chooseTime(false, start, end, optionLayout, isTimeFuture);
            });
            lp = new FrameLayout.LayoutParams(dp2px(context, 130), ViewGroup.LayoutParams.MATCH_PARENT);
            lp.gravity = Gravity.RIGHT;
            rangeLayout.addView(end, lp);
            // The range row is added before the preset loop so that, when a default preset calls
            // updateTimeView, the row is already at child 1.
            FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp2px(context, 40));
            frameLayoutParams.setMargins(0, dp2px(context, 8), 0, 0);
            root.addView(rangeLayout, frameLayoutParams);

            //选项卡
            for (int i = 0; i < data.size(); i++) {
                // The tag holds the option index so the shared click handler knows which days
                // entry to use.
                TextView one = new TextView(context);
                one.setTag(i);
                one.setText(data.get(i).name);
                one.setTextSize(12);
                one.setTextColor(context.getResources().getColorStateList(R.color.color_filter_choice));
                one.setBackgroundResource(R.drawable.drawable_bg_filter_time_item);
                one.setGravity(Gravity.CENTER);
                one.setMaxLines(1);
                one.setEllipsize(TextUtils.TruncateAt.END);
                one.setSelected(data.get(i).isDefault);
                // Tapping the selected preset restores the whole block to its defaults; tapping
                // another clears every preset, selects this one and fills the range from its
                // offset, e.g. index 1 gives the last 7 days.
                one.setOnClickListener(view -> {
                    try {
                        boolean isSelected = view.isSelected();
                        if (isSelected) {
                            resetTimeView(this.root);
                        } else {
                            int position = (int) view.getTag();
                            clearSelect(optionLayout);
                            view.setSelected(true);
                            data.get(position).isSelected = true;
                            updateTimeView(days[position]);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                // A default preset overwrites the default date texts, so with both set the
                // preset's range is what shows.
                if (data.get(i).isDefault) {
                    updateTimeView(days[i]);
                }
                FrameLayout.LayoutParams FrameLayoutParams = new FrameLayout.LayoutParams(dp2px(context, 90), ViewGroup.LayoutParams.MATCH_PARENT);
                // The row is a FrameLayout, so the three 90dp presets are placed by gravity: index
                // 0 stays left, 1 centred, 2 right.
                if (1 == i){
                    FrameLayoutParams.gravity = Gravity.CENTER;
                }else if (2 == i){
                    FrameLayoutParams.gravity = Gravity.RIGHT;
                }
                optionLayout.addView(one, FrameLayoutParams);
            }
            frameLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp2px(context, 40));
            frameLayoutParams.setMargins(0, dp2px(context, 8), 0, 0);
            root.addView(optionLayout, frameLayoutParams);
        }

        /**
         * Fills the range row from a day offset relative to now; the tags keep the current time of
         * day, not midnight.
         */
        private void updateTimeView(int daysDelta) {
            if (root == null) {
                return;
            }
            ViewGroup timeLayout = (ViewGroup) root.getChildAt(1);
            TextView start = (TextView) timeLayout.getChildAt(0);
            TextView end = (TextView) timeLayout.getChildAt(2);

            @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Calendar calendar = Calendar.getInstance();
            // Future mode counts forward from today, e.g. offset 7 gives today to a week ahead,
            // and an offset of 10000 or more gives one day for both ends.
            if (isTimeFuture) {
                if (daysDelta >= JUST_ONE_DAY_FLAG) {
                    calendar.add(Calendar.DAY_OF_YEAR, daysDelta - JUST_ONE_DAY_FLAG);
                    long timestamp = calendar.getTimeInMillis();
                    String dateStr = sdf.format(new Date(timestamp));
                    start.setText(dateStr);
                    start.setTag(timestamp);
                    end.setText(dateStr);
                    end.setTag(timestamp);
                } else {
                    start.setText(sdf.format(new Date(calendar.getTimeInMillis())));
                    start.setTag(calendar.getTimeInMillis());
                    calendar.add(Calendar.DAY_OF_YEAR, daysDelta);
                    end.setText(sdf.format(new Date(calendar.getTimeInMillis())));
                    end.setTag(calendar.getTimeInMillis());
                }
            } else {
                // Past mode ends today and counts back, e.g. offset -30 gives thirty days ago to
                // today.
                end.setText(sdf.format(new Date(calendar.getTimeInMillis())));
                end.setTag(calendar.getTimeInMillis());
                calendar.add(Calendar.DAY_OF_YEAR, daysDelta);
                start.setText(sdf.format(new Date(calendar.getTimeInMillis())));
                start.setTag(calendar.getTimeInMillis());
            }
        }

        /**
         * Restores default date texts and tags, then reselects default presets and reapplies their
         * ranges, so a default preset wins over the default dates.
         */
        private void resetTimeView(ViewGroup root) {
            ViewGroup timeLayout = (ViewGroup) root.getChildAt(1);
            TextView start = (TextView) timeLayout.getChildAt(0);
            start.setText(defaultValue0 == null ? "" : defaultValue0.name);
            start.setTag(parseDefaultMillis(defaultValue0));
            TextView end = (TextView) timeLayout.getChildAt(2);
            end.setText(defaultValue1 == null ? "" : defaultValue1.name);
            end.setTag(parseDefaultMillis(defaultValue1));

            ViewGroup optionLayout = (ViewGroup) root.getChildAt(2);
            clearSelect(optionLayout);
            for (int i = 0; i < data.size(); i++) {
                FilterConditionBean fc = data.get(i);
                optionLayout.getChildAt(i).setSelected(fc.isDefault);
                fc.isSelected = fc.isDefault;
                if (fc.isDefault) {
                    updateTimeView(days[i]);
                }
            }
        }

        /**
         * Returns null for a missing, empty or unparseable default, which leaves the tag without a
         * time so the picker falls back to today-based dates.
         */
        private Long parseDefaultMillis(FilterConditionBean bean) {
            if (bean == null || bean.name == null || bean.name.length() <= 0) {
                return null;
            }
            try {
                return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(bean.name).getTime();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * timePicker is the only open picker for this condition; tempMeetTimestamp carries the
         * date picked in the select callback to the confirm handler.
         */
        private TimePickerView timePicker;
        private long tempMeetTimestamp = 0;

        /**
         * Opens a year-month-day picker for one end of the range and writes the confirmed date to
         * that end, moving the other end if needed so start never lies after end.
         */
        private void chooseTime(boolean isStart, TextView start, TextView end, ViewGroup optionLayout, boolean isTimeFuture) {
            // Starts the picker on the date already stored in the tapped field's tag when there is
            // one.
            long chosenTime = 0;
            Object tagObj = isStart ? start.getTag() : end.getTag();
            if (tagObj instanceof Long) {
                chosenTime = (long) tagObj;
            }

            Calendar chosenDate = Calendar.getInstance();
            if (chosenTime > 0) {
                chosenDate.setTimeInMillis(chosenTime);
            } else if (isTimeFuture) {
                // With no stored date, future mode opens the end field two days ahead and past
                // mode opens the start field two days back; the other field opens on today.
                if (!isStart) {
                    chosenDate.add(Calendar.DAY_OF_YEAR, 2);
                }
            } else {
                if (isStart) {
                    chosenDate.add(Calendar.DAY_OF_YEAR, -2);
                }
            }

            // Picker range: past mode allows one year back up to now; future mode allows now up to
            // one year ahead, or one year back to one year ahead when is2yearTime is set.
            Calendar startDate = Calendar.getInstance();
            Calendar endDate = Calendar.getInstance();
            if (isTimeFuture) {
                if (is2yearTime) {
                    startDate.add(Calendar.YEAR, -1);
                }
                endDate.add(Calendar.YEAR, 1);
            } else {
                startDate.add(Calendar.YEAR, -1);
            }

            // Any picker still showing is closed before a new one replaces the field.
            if (timePicker != null){
                timePicker.dismiss();
            }

            // The select callback only stores the picked time; the range row changes only when
            // confirm is pressed.
            timePicker = new TimePickerBuilder(start.getContext(), (date, v) -> {
                tempMeetTimestamp = date.getTime();
            }).setLayoutRes(R.layout.layout_ecer_app_dialog_time_picker, v -> {
                v.findViewById(R.id.cancel).setOnClickListener(v1 -> {
                    if (timePicker != null){
                        timePicker.dismiss();
                    }
                });
                v.findViewById(R.id.confirm).setOnClickListener(v1 -> {
                    if (timePicker == null) {
                        return;
                    }
                    // returnData makes the picker deliver its date to the select callback, so it
                    // must run before tempMeetTimestamp is read below.
                    timePicker.returnData();
                    // A date chosen by hand no longer matches a preset, so all presets are
                    // unselected.
                    clearSelect(optionLayout);
                    @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                    // Picking a start later than the stored end moves the end to the same date;
                    // likewise an end earlier than the start moves the start back.
                    if (isStart) {
                        start.setText(sdf.format(new Date(tempMeetTimestamp)));
                        start.setTag(tempMeetTimestamp);
                        Object endObj = end.getTag();
                        if (endObj instanceof Long) {
                            long endTime = (long) endObj;
                            if (tempMeetTimestamp > endTime) {
                                end.setText(sdf.format(new Date(tempMeetTimestamp)));
                                end.setTag(tempMeetTimestamp);
                            }
                        }
                    } else {
                        end.setText(sdf.format(new Date(tempMeetTimestamp)));
                        end.setTag(tempMeetTimestamp);
                        Object startObj = start.getTag();
                        if (startObj instanceof Long) {
                            long startTime = (long) startObj;
                            if (tempMeetTimestamp < startTime) {
                                start.setText(sdf.format(new Date(tempMeetTimestamp)));
                                start.setTag(tempMeetTimestamp);
                            }
                        }
                    }
                    if (timePicker != null) {
                        timePicker.dismiss();
                    }
                });
            }).setType(new boolean[]{true, true, true, false, false, false})
                    .setOutSideCancelable(true)
                    .isCyclic(false)
                    .setLineSpacingMultiplier(3.0f)
                    .setDate(chosenDate)
                    .setRangDate(startDate, endDate)
                    .setLabel("", "", "", "", "", "")
                    .isDialog(false)
                    .build();

            // The picker is built with isDialog(false) and is shown each time a date field is
            // tapped.
            timePicker.show();
        }

        /**
         * Returns "start,end" in yyyy-MM-dd form, or "" when the view is not built or either end
         * is blank.
         */
        public String getTimeChoice() {
            if (root == null) {
                return "";
            }
            ViewGroup ranges = (ViewGroup) root.getChildAt(1);
            TextView start = (TextView) ranges.getChildAt(0);
            TextView end = (TextView) ranges.getChildAt(2);
            CharSequence startStr = start.getText(), endStr = end.getText();
            if (startStr == null || startStr.length() <= 0 || endStr == null || endStr.length() <= 0) {
                return "";
            }
            return startStr + "," + endStr;

        }

        /**
         * Index of the first selected preset, or -1 when none is selected or the view is not
         * built.
         */
        public int getTimeItemSelectedIndex() {
            if (root == null) {
                return -1;
            }
            ViewGroup items = (ViewGroup) root.getChildAt(2);
            for (int i = 0; i < items.getChildCount(); i++) {
                View one = items.getChildAt(i);
                if (one.isSelected()) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Lays out title (child 0), tag line (child 1) and a wrapping grid of chips (child 2) that
         * resetChoiceView finds by that position.
         */
        private void fillChoiceView(ViewGroup root) {
            Context context = root.getContext();
            fillTitleView(root, title);
            fillTagView(root, tag);

            FlexboxLayout drawableLayout = new FlexboxLayout(context);
            drawableLayout.setFlexWrap(FlexWrap.WRAP);
            drawableLayout.setFlexDirection(FlexDirection.ROW);
            // Chip width = (screen width - 44dp - 2 * 5dp * column) / column; e.g. 1080px at
            // density 3 with two columns gives (1080 - 132 - 60) / 2 = 444px.
            int width = context.getResources().getDisplayMetrics().widthPixels - dp2px(context, 44);
            int margin = dp2px(context, 5);
            width = (width - margin * 2 * column) / column;
            for (int i = 0; i < data.size(); i++) {
                View one = createChoiceView(drawableLayout, data.get(i), i);
                FlexboxLayout.LayoutParams flp = new FlexboxLayout.LayoutParams(width, dp2px(context, 28));
                flp.setMargins(margin, margin, margin, margin);
                drawableLayout.addView(one, flp);
            }
            root.addView(drawableLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        /**
         * Selected state on the chips and isSelected in data both go back to isDefault.
         */
        private void resetChoiceView(ViewGroup root) {
            ViewGroup flexLayout = (ViewGroup) root.getChildAt(2);
            clearSelect(flexLayout);
            for (int i = 0; i < data.size(); i++) {
                FilterConditionBean bean = data.get(i);
                flexLayout.getChildAt(i).setSelected(bean.isDefault);
                bean.isSelected = bean.isDefault;
            }
        }

        /**
         * The region dialog is built lazily on the first region tap and dropped by
         * resetSpinnerView or a rebuild.
         */
        private transient RegionSelectDialog2 regionSelectDialog;

        /**
         * Lays out the title (child 0) and one tappable trigger (child 1); a tap opens the chooser
         * that matches the type of ext's first element.
         */
        private void fillSpinnerView(final ViewGroup root) {
            Context context = root.getContext();
            fillTitleView(root, title);
            // A rebuilt view builds its own dialog on its own Activity.
            regionSelectDialog = null;

            ViewGroup triggerLayout = root;
            // Shows defaultValue0's name until a result is written into it.
            TextView trigger = new TextView(context);
            trigger.setHint(hint);
            trigger.setText(defaultValue0 == null ? "" : defaultValue0.name);
            trigger.setTextColor(0xff333333);
            trigger.setGravity(Gravity.CENTER_VERTICAL);
            trigger.setMaxLines(1);
            trigger.setEllipsize(TextUtils.TruncateAt.END);
            trigger.setBackgroundResource(R.drawable.drawable_bg_filter_spinner_trigger);
            trigger.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.icon_filter_arrow_right, 0);
            int padding = dp2px(context, 10);
            trigger.setPadding(padding, 0, padding, 0);
            trigger.setOnClickListener(v -> {
                // A tap does nothing unless the context is an Activity and ext is a list, since
                // both the dialog Activity and the region dialog need an Activity.
                if (context instanceof Activity) {
                    if (ext instanceof List) {
                        // root -> innerContainer -> FilterView
                        if (root.getParent().getParent() instanceof FilterView) {
                            FilterView parent = (FilterView) root.getParent().getParent();
                            parent.spinnerTriggerView = trigger;
                            // Ensures data has a first bean so the pending bean is never null; an
                            // empty placeholder is added when data is empty, and resetSpinnerView
                            // clears it again.
                            if (data.size() <= 0){
                                data.add(new FilterConditionBean("", "" ,false));
                            }
                            parent.spinnerTriggerBean = data.get(0);
                        }
                        // The first element picks the chooser, so ext is expected to hold one
                        // element type throughout.
                        List<? extends Object> tempData = (List<? extends Object>) ext;
                        if (tempData.get(0) instanceof NewMapSearchBean.CityBean) {
                            // City entries are converted to CityListBean with the id and name
                            // copied, and sent as a Serializable list.
                            List<AddClientModle.DataBean.CityListBean> cityList = new ArrayList<>();
                            for (Object obj : tempData) {
                                NewMapSearchBean.CityBean model = (NewMapSearchBean.CityBean) obj;
                                AddClientModle.DataBean.CityListBean one = new AddClientModle.DataBean.CityListBean();
                                one.setCity_id(model.areaid);
                                one.setCity_name(model.name);
                                cityList.add(one);
                            }
                            Intent intent = new Intent(context, DialogActivity.class);
                            Bundle bundle = new Bundle();
                            // The bundle key and label values, and the request codes, are read by
                            // the receiving Activity and by the caller's onActivityResult; they
                            // must stay in step with that code.
                            bundle.putInt("lable", 6);
                            bundle.putSerializable("list", (Serializable) cityList);
                            bundle.putString("cityid", "");
                            intent.putExtra("bundle", bundle);
                            ((Activity) context).startActivityForResult(intent, 8001);
                        } else if (tempData.get(0) instanceof NewMapSearchBean.DataSourceBean) {
                            // Remembers ext so updateSpinnerView can set the checked flags on
                            // these same beans after a choice.
                            FilterView tempParent = (FilterView) root.getParent().getParent();
                            tempParent.spinnerTriggerDataSource = (List<NewMapSearchBean.DataSourceBean>) ext;
                            Intent intent = new Intent(context, DialogActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putInt("lable", 24);
                            intent.putExtra("bundle", bundle);
                            intent.putExtra("multichoose", multiChoice);
                            intent.putExtra("dataList", (Serializable) tempData);
                            ((Activity) context).startActivityForResult(intent, 9909);
                        }else if (tempData.get(0) instanceof RegionBean){
                            ((FilterView) root.getParent().getParent()).spinnerTriggerView = trigger;
                            //省市区的选择
                            if (regionSelectDialog == null){
                                // The dialog is built once per condition view, so its listeners
                                // stay bound to the tempData of the tap that first opened it.
                                // resetSpinnerView drops it so the next tap builds it again.
                                regionSelectDialog = new RegionSelectDialog2((Activity) context, RegionLevel.LEVEL_FOUR);
                                // Each clear callback from the dialog is forwarded to
                                // addressChooseListener when one is set.
                                regionSelectDialog.setClearListener(new RegionSelectDialog2.ClearListener() {
                                    @Override
                                    public void clearStreet() {
                                        if (addressChooseListener != null){
                                            addressChooseListener.clearStreet();
                                        }
                                    }

                                    @Override
                                    public void clearArea() {
                                        if (addressChooseListener != null){
                                            addressChooseListener.clearArea();
                                        }
                                    }

                                    @Override
                                    public void clearCity() {
                                        if (addressChooseListener != null){
                                            addressChooseListener.clearCity();
                                        }
                                    }

                                    @Override
                                    public void clearProvince() {
                                        if (addressChooseListener != null){
                                            addressChooseListener.clearProvince();
                                        }
                                    }
                                });
                                // Only the province list is supplied here, from tempData; each
                                // later selection is forwarded to addressChooseListener, and the
                                // callbacks return an empty list or empty string.
                                regionSelectDialog.setOnRegionDataSetListenr(new OnRegionDataSetListener() {
                                    @Override
                                    public List<RegionBean> setProvinceList() {
                                        return (List<RegionBean>) (List) tempData;
                                    }

                                    @Override
                                    public List<RegionBean> setOnProvinceSelected(RegionBean bean) {
                                        if (addressChooseListener != null){
                                            addressChooseListener.onChooseProvince(bean);
                                        }
                                        return Collections.emptyList();
                                    }

                                    @Override
                                    public List<RegionBean> setOnCitySelected(RegionBean bean) {
                                        if (addressChooseListener != null){
                                            addressChooseListener.onChooseCity(bean);
                                        }
                                        return Collections.emptyList();
                                    }

                                    @Override
                                    public String setOnZoneSelected(RegionBean bean) {
                                        if (addressChooseListener != null){
                                            addressChooseListener.onChooseArea(bean);
                                        }
                                        return "";
                                    }

                                    @Override
                                    public void setOnAreaSelected(RegionBean bean) {
                                        if (addressChooseListener != null){
                                            addressChooseListener.onChooseStreet(bean);
                                        }
                                    }
                                });
                            }
                            regionSelectDialog.showDialog();
                        }
                    }
                }
            });
            FrameLayout.LayoutParams llp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp2px(context, 42));
            int margin = dp2px(context, 5);
            llp.setMargins(0, margin, 0, margin);
            triggerLayout.addView(trigger, llp);
        }

        /**
         * Receives region picks and clears from the region dialog; it may be set or changed at any
         * time, because the callbacks read it when they fire.
         */
        public AddressChooseListener addressChooseListener = null;

        /**
         * Resets the trigger text to the default and clears data, which drops the stored choice
         * and any placeholder bean added on a tap.
         */
        private void resetSpinnerView(ViewGroup root) {
            TextView trigger = (TextView) root.getChildAt(1);
            trigger.setText(defaultValue0 == null ? "" : defaultValue0.name);
            data.clear();
            // DataSourceBean items are unchecked so the next multi-choice dialog opens with
            // nothing ticked.
            if (ext != null && ext.size() > 0 && ext.get(0) instanceof NewMapSearchBean.DataSourceBean) {
                for (Object o : ext) {
                    NewMapSearchBean.DataSourceBean bean = (NewMapSearchBean.DataSourceBean) o;
                    bean.checked = false;
                }
            }
            // The dialog is dismissed and dropped so the next tap builds a new one bound to the
            // current ext.
            if (regionSelectDialog != null){
                regionSelectDialog.dismiss();
            }
            regionSelectDialog = null;
        }

        /**
         * Converts dp to pixels, truncating, e.g. 5dp at density 2.75 gives 13px.
         */
        private int dp2px(Context context, int dp) {
            return (int) (context.getResources().getDisplayMetrics().density * dp);
        }

        /**
         * Adds the bold title row with a delete icon on the right; it starts disabled, so taps on
         * it only act after enterEditMode(true).
         */
        private void fillTitleView(ViewGroup root, String title) {
            Context context = root.getContext();

            TextView tag = new TextView(context);
            tag.setText(title);
            tag.setTextSize(16);
            tag.setTextColor(0xff333333);
            tag.setGravity(Gravity.CENTER_VERTICAL);
            //设置加粗体
            tag.getPaint().setFakeBoldText(true);
            tag.setEnabled(false);
            // Removes this block from its container and clears root, so later reset and edit-mode
            // calls skip it while the entry itself stays in filterData.
            tag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewParent parent = root.getParent();
                    if (parent instanceof ViewGroup) {
                        ((ViewGroup) parent).removeView(root);
                        FilterConditionData.this.root = null;
                    }
                }
            });
            tag.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.drawable_filter_delete, 0);
            root.addView(tag, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp2px(context, 30)));
        }

        /**
         * The tag line is always added, and hidden when empty, so the chip grid stays at child 2.
         */
        private void fillTagView(ViewGroup root, String tag) {
            Context context = root.getContext();
            TextView tagView = new TextView(context);
            tagView.setText(tag);
            tagView.setTextSize(12);
            //加粗体
            tagView.getPaint().setFakeBoldText(true);
            tagView.setTextColor(0xff333333);
            tagView.setGravity(Gravity.CENTER_VERTICAL);
            root.addView(tagView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp2px(context, 20)));
            if (tag == null || tag.length() <= 0) {
                tagView.setVisibility(View.GONE);
            }
        }

        /**
         * Makes one chip; its tag holds its index in data so the click handler can update the
         * matching bean.
         */
        private View createChoiceView(ViewGroup root, FilterConditionBean bean, int indexInGroup) {
            Context context = root.getContext();
            TextView one = new TextView(context);
            one.setTag(indexInGroup);
            one.setText(bean.name);
            one.setTextSize(12);
            one.setTextColor(context.getResources().getColorStateList(R.color.color_filter_choice));
            one.setBackgroundResource(R.drawable.drawable_bg_filter_choice);
            one.setGravity(Gravity.CENTER);
            one.setMaxLines(1);
            one.setEllipsize(TextUtils.TruncateAt.END);
            one.setSelected(bean.isDefault);
            one.setOnClickListener(v -> {
                try {
                    int index = (int) v.getTag();
                    // Multi-choice toggles only the tapped chip; single choice clears all chips
                    // first, so tapping the selected chip leaves none selected.
                    if (multiChoice) {
                        v.setSelected(!v.isSelected());
                        data.get(index).isSelected = v.isSelected();
                    } else {
                        boolean isSelected = v.isSelected();
                        clearSelect(root);
                        v.setSelected(!isSelected);
                        data.get(index).isSelected = !isSelected;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            return one;
        }

        /**
         * Unselects views and beans by matching position, stopping at the shorter of the child
         * count and the data size.
         */
        private void clearSelect(ViewGroup root) {
            int count = root.getChildCount();
            for (int i = 0; i < count && i < data.size(); i++) {
                root.getChildAt(i).setSelected(false);
                data.get(i).isSelected = false;
            }
        }

        /**
         * Extends ClearListener so one object receives both the region picks and the four clear
         * callbacks.
         */
        public interface AddressChooseListener extends RegionSelectDialog2.ClearListener{
            void onChooseProvince(RegionBean provinceBean);
            void onChooseCity(RegionBean cityBean);
            void onChooseArea(RegionBean areaBean);
            void onChooseStreet(RegionBean streetBean);
        }

    }
}
