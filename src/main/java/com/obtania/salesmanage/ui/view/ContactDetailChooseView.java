/*
 * Builds a two-level single-choice filter panel: a vertical layout of two title-and-wrapping-grid
 * pairs, all hidden until createView gets a list whose first element is a ContactStatusBean. The
 * first grid is filled from that list. Picking an option with subText fills and reveals the second
 * grid from that subText. Picking a first-grid option without subText, or unpicking one with it,
 * hides the second grid again. getSelected reports the tag of the picked option in each grid as
 * "k0" and "k1", but only while the valid flag set by createView is true; reset clears that flag.
 */
package com.obtania.salesmanage.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayout;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.ui.activity.AddContactrecordActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Description: 过滤器选择视图
 * <p>
 */
public class ContactDetailChooseView extends LinearLayout implements FilterView.FilterConditionData.ViewCreator {

    /**
     * First-level option grid, filled by createView through fillFlowLayout.
     */
    private FlexboxLayout root0;
    private TextView title0;
    /**
     * Second-level grid, rebuilt from a bean's subText each time a first-level option with subText
     * is picked.
     */
    private FlexboxLayout root1;
    private TextView title1;
    /**
     * True only after createView found ContactStatusBean data; getSelected returns an empty map
     * while it is false, and reset sets it back to false.
     */
    private boolean valid = false;
    /**
     * Screen density cached by dp2pxBase on first use; 0 means it has not been read yet.
     */
    private float density = 0;

    public void setData() {
    }

    public ContactDetailChooseView(Context context) {
        this(context, null);
    }

    public ContactDetailChooseView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ContactDetailChooseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Fixes the child order as title0, root0, title1, root1. Titles get a fixed 38dp height and
     * grids wrap their content; all four start hidden.
     */
    private void init(Context context) {
        setOrientation(LinearLayout.VERTICAL);
        title0 = createTitle(context, "沟通情况");
        title1 = createTitle(context, "具体反馈");
        root0 = createFlexboxLayout(context);
        root1 = createFlexboxLayout(context);
        addView(title0, new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp2pxBase(38)));
        addView(root0, new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(title1, new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp2pxBase(38)));
        addView(root1, new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * 创建标题
     *
     * @param title 标题
     * @return 布局
     */
    private TextView createTitle(Context context, String title) {
        // Titles are disabled, bold through fake-bold paint and start GONE; createView and the
        // option click handler switch each title together with the grid beneath it.
        TextView ret = new TextView(context);
        ret.setText(title);
        ret.setTextSize(16);
        ret.setTextColor(0xFF333333);
        ret.setGravity(Gravity.CENTER_VERTICAL);
        ret.getPaint().setFakeBoldText(true);
        ret.setEnabled(false);
        ret.setVisibility(GONE);
        return ret;
    }

    /**
     * 流式视图
     *
     * @return 布局
     */
    private FlexboxLayout createFlexboxLayout(Context context) {
        // Row direction with wrapping lets fillFlowLayout place options three per line by fixed
        // width; the grid starts GONE until createView or a click shows it.
        FlexboxLayout ret = new FlexboxLayout(context);
        ret.setFlexDirection(FlexDirection.ROW);
        ret.setFlexWrap(FlexWrap.WRAP);
        ret.setVisibility(GONE);
        return ret;
    }

    @Override
    public View createView(FilterView.FilterConditionData data) {
        // Only the first element's type is checked. Null, empty or other data takes the branch
        // below, which hides both levels and marks the view invalid; the same instance is returned
        // either way.
        if (data.ext != null && data.ext.size() > 0 && data.ext.get(0) instanceof AddContactrecordActivity.ContactStatusBean) {
            title0.setVisibility(VISIBLE);
            root0.setVisibility(VISIBLE);
            // Passing false gives fixed three-per-row widths.
            fillFlowLayout(root0, (List) data.ext, false);
            valid = true;
            return this;
        }

        valid = false;
        title0.setVisibility(GONE);
        root0.setVisibility(GONE);
        title1.setVisibility(GONE);
        root1.setVisibility(GONE);
        return this;
    }

    @Override
    public void reset() {
        // root0 keeps its options but loses their selection, the second level is hidden, and
        // getSelected reports nothing until createView runs again.
        valid = false;
        clearSelect(root0);
        title1.setVisibility(GONE);
        root1.setVisibility(GONE);
    }

    @Override
    public Map<String, String> getSelected() {
        // Example: with option tag "a" picked in root0 and "b" in root1 the result is {k0=a,
        // k1=b}; a grid with nothing picked yields an empty string and adds no key.
        Map<String, String> ret = new HashMap<>();
        if (valid) {
            String select = getSelect(root0);
            if (null != select && select.length() > 0) {
                ret.put("k0", select);
            }

            select = getSelect(root1);
            if (null != select && select.length() > 0) {
                ret.put("k1", select);
            }
        }
        return ret;
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    /**
     * 获取子布局的选择状态
     */
    private String getSelect(ViewGroup flow) {
        // Returns the tag of the first selected TextView child, or an empty string when none is;
        // the click handler keeps at most one child selected per grid.
        int count = flow.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = flow.getChildAt(i);
            if (child.isSelected() && child instanceof TextView) {
                return (String) child.getTag();
            }
        }
        return "";
    }

    private void fillFlowLayout(ViewGroup flow, List<AddContactrecordActivity.ContactStatusBean> data, boolean fullLine) {
        // Rebuilding from scratch drops earlier options and their selection, which is how root1
        // changes when another first-level option with subText is picked.
        flow.removeAllViews();

        int width = getResources().getDisplayMetrics().widthPixels - dp2pxBase(40);
        int space = dp2pxBase(5);
        // Three options share the screen width minus 40dp, less four 5dp gaps. Example at density
        // 3 on a 1080px screen: width 960, space 15, widthPerView (960 - 60) / 3 = 300, and a full
        // row takes 900 + 60 = 960px.
        int widthPerView = ((width - space * 4) / 3);
        // Horizontal padding applied only to fullLine options.
        int n0 = dp2pxBase(2);
        int select0 = -1;
        int select1 = -1;
        for (int i = 0; i < data.size(); i++) {
            AddContactrecordActivity.ContactStatusBean data_i = data.get(i);
            // These are indices into data. A selected item with subText and one without subText
            // are remembered separately, and both are restored in this flow. The last selected
            // item of each kind wins.
            if (data_i.selected) {
                if (data_i.subText != null) {
                    select0 = i;
                } else {
                    select1 = i;
                }
            }

            FlexboxLayout.LayoutParams params = new FlexboxLayout.LayoutParams(fullLine ? ViewGroup.LayoutParams.WRAP_CONTENT : widthPerView, dp2pxBase(28));
            // 组合每一行的边距
            int mode = i % 3;
            if (mode == 0) {
                params.setMargins(0, space, space, space);
            } else if (2 == mode) {
                params.setMargins(space, space, 0, space);
            } else {
                params.setMargins(space, space, space, space);
            }

            View v = createChoiceView(flow, data_i);
            if (fullLine) {
                v.setPadding(n0, 0, n0, 0);
            }
            flow.addView(v, params);
        }

        // 还原选择
        if (select0 >= 0 && select0 < flow.getChildCount()) {
            flow.getChildAt(select0).performClick();
        }
        if (select1 >= 0 && select1 < flow.getChildCount()) {
            flow.getChildAt(select1).performClick();
        }
    }

    /**
     * 创建选项视图
     *
     * @param parent parent
     * @return view
     */
    private View createChoiceView(final ViewGroup parent, AddContactrecordActivity.ContactStatusBean status) {
        // The tag is the bean's k, which getSelect returns as the chosen value; one line with an
        // end ellipsis keeps long text inside the fixed column width.
        Context context = parent.getContext();
        TextView ret = new TextView(context);
        ret.setText(status.text);
        ret.setTag(status.k);
        ret.setTextSize(12);
        ret.setTextColor(context.getResources().getColorStateList(R.color.color_filter_choice));
        ret.setBackgroundResource(R.drawable.drawable_bg_filter_choice);
        ret.setGravity(Gravity.CENTER);
        ret.setMaxLines(1);
        ret.setEllipsize(TextUtils.TruncateAt.END);
        ret.setSelected(false);

        // Clearing the parent first keeps at most one selected option per row, and clicking the
        // selected one deselects it. Selecting an option with subText refills root1 from subText.
        // Deselecting it, or selecting a first-row option without subText, clears and hides root1.
        ret.setOnClickListener(view -> {
            // Any exception in the handler is printed and swallowed, so it does not propagate out
            // of the click dispatch.
            try {
                // Read before clearSelect, because clearing the parent also resets this view.
                boolean selected = view.isSelected();
                clearSelect(parent);

                view.setSelected(!selected);
                if (selected) {
                    if (status.subText != null) {
                        clearSelect(root1);
                        root1.setVisibility(GONE);
                        title1.setVisibility(GONE);
                    }
                } else {
                    if (status.subText != null) {
                        // Refilling root1 also restores any selected flags inside subText by
                        // clicking them.
                        fillFlowLayout(root1, status.subText, false);
                        root1.setVisibility(VISIBLE);
                        title1.setVisibility(VISIBLE);
                    } else if (parent == root0) {
                        clearSelect(root1);
                        root1.setVisibility(GONE);
                        title1.setVisibility(GONE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        return ret;
    }

    private void clearSelect(ViewGroup parent) {
        int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            parent.getChildAt(i).setSelected(false);
        }
    }

    /**
     * Converts dp to pixels rounding to nearest, e.g. 38dp at density 2.75 gives (int) (104.5 +
     * 0.5) = 105.
     */
    protected int dp2pxBase(int dp) {
        if (0 == density) {
            density = getResources().getDisplayMetrics().density;
        }
        return (int) (density * dp + 0.5f);
    }
}
