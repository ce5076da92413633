/*
 * Binds a list of visit check-in records, one row per customer visit, and each row holds a nested
 * ListView of that visit's individual punches. getView fills the customer, time and address fields
 * and gives the nested list a fresh MyVisitClockDetailListAdapter. It then sets the nested list's
 * height through getTotalHeightOfListView so the list lays out fully inside its row. Whether a
 * visit is expanded or collapsed is kept in each Punchlist's isShowAll flag, so the state survives
 * view recycling. The toggle row flips that flag and measures the list again.
 */
package com.obtania.salesmanage.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Outline;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obtania.salesmanage.R;
import com.obtania.salesmanage.model.MyVisitClockListModel;
import com.obtania.salesmanage.ui.view.TextViewMeasure;

import java.util.List;

public class MyVisitClockListAdapter extends BaseAdapter {
    Context context;
    /**
     * Backs getCount, getItem and getView directly; setList only swaps the reference, so callers
     * must call notifyDataSetChanged afterwards to redraw.
     */
    List<MyVisitClockListModel.Punchlist> list;
    int width;

    public MyVisitClockListAdapter(Context context, List<MyVisitClockListModel.Punchlist> list, int width) {
        this.context = context;
        this.list = list;
        this.width = width;
    }

    public void setList(List<MyVisitClockListModel.Punchlist> list) {
        this.list = list;
    }

    public List<MyVisitClockListModel.Punchlist> getList() {
        return list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    /**
     * Gives the row's R.id.root view a rounded-rectangle outline with a 10 dp corner radius and
     * clips its drawing to it; at density 3.0 the radius is 30 px. The rectangle is inset 1 px on
     * the left and pulled in 1 px at the right and bottom. It runs only for newly inflated rows,
     * since recycled rows keep their provider.
     */
    private void addOutlineProvider(View view) {
        final int radiu = (int) (view.getContext().getResources()
                .getDisplayMetrics().density * 10);
        ViewOutlineProvider vop = new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(1, 0, view.getWidth() - 1,
                        view.getHeight() - 1, radiu);

            }
        };
        View root = view.findViewById(R.id.root);
        root.setOutlineProvider(vop);
        root.setClipToOutline(true);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_myvisitclock, null);
            addOutlineProvider(convertView);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Every bind overwrites all fields and the nested adapter, because a recycled convertView
        // still shows the data of the position it last displayed.
        MyVisitClockListModel.Punchlist res = list.get(position);
        holder.customer.setText(res.getCustomer_name());
        holder.clock_time.setText(res.getCall_time());
        holder.address_tv.setText(res.getAddr());
        List<MyVisitClockListModel.Punch> clock_list = res.getCall_log_list();
        // A new detail adapter is built on each bind, and the height is set only after it is
        // attached, because getTotalHeightOfListView measures rows through whatever adapter the
        // ListView currently holds.
        holder.clock_list.setAdapter(new MyVisitClockDetailListAdapter(context, clock_list));
        // With no punches or two or fewer punches every row is shown and the expand toggle is
        // hidden. Otherwise only two rows are shown until the toggle is tapped.
        if (clock_list == null || clock_list.size() <= 2) {
            holder.show_address_ll.setVisibility(View.GONE);
            getTotalHeightOfListView(holder.clock_list, true);
        } else {
            holder.show_address_ll.setVisibility(View.VISIBLE);
            getTotalHeightOfListView(holder.clock_list, res.isShowAll);
        }
        // An arrow turned 180 degrees marks the expanded state; it is set from the model on every
        // bind so a recycled row doesn't keep another record's rotation.
        holder.show_address_iv.setRotation(res.isShowAll ? 180.0f : 0.0f);
        // The listener is replaced on each bind so it captures this position's res and holder; a
        // tap writes isShowAll back to the model, then measures the nested list again for all rows
        // or for two.
        holder.show_address_ll.setOnClickListener(v -> {
            if (!res.isShowAll) {
                res.setShowAll(true);
                getTotalHeightOfListView(holder.clock_list, true);
                holder.show_address_iv.setRotation(180.0f);
            } else {
                res.setShowAll(false);
                getTotalHeightOfListView(holder.clock_list, false);
                holder.show_address_iv.setRotation(0.0f);
            }

        });
        return convertView;
    }

    /**
     * Sets the ListView's height to the sum of its measured rows plus dividers. When isShowAllLine
     * is false, exactly two rows are measured, so the adapter must have at least two items.
     * Dividers are counted only between the measured rows. Example: 3 rows of 40px, divider
     * 2px, collapsed: 2*40 + 2*(2-1) = 82px.
     */
    public void getTotalHeightOfListView(ListView listView, boolean isShowAllLine) {
        ListAdapter mAdapter = listView.getAdapter();
        if (mAdapter == null) {
            return;
        }
        int totalHeight = 0;
        int countNum = 0;
        if (isShowAllLine) {
            countNum = mAdapter.getCount();
        } else {
            countNum = 2;
        }

        for (int i = 0; i < countNum; i++) {
            // Each row is inflated fresh with a null convertView and measured with UNSPECIFIED
            // specs on both axes, so its measured height is the row's own preferred height with no
            // parent constraint.
            View mView = mAdapter.getView(i, null, listView);
            mView.measure(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += mView.getMeasuredHeight();

        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Math.max keeps the divider count at zero for an empty adapter, where countNum - 1 would
        // be -1; a visit with no punches therefore gets a list height of 0.
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(countNum - 1, 0));

        listView.setLayoutParams(params);
        listView.requestLayout();
        listView.setLayoutParams(params);
    }

    public class ViewHolder {
        public final TextView customer;
        public final TextView address_tv;
        public final ListView clock_list;
        public final TextView clock_time;
        public final View root;
        private final LinearLayout show_address_ll;
        private final ImageView show_address_iv;

        public ViewHolder(View root) {
            customer = root.findViewById(R.id.customer);
            address_tv = root.findViewById(R.id.address_tv);
            clock_list = root.findViewById(R.id.clock_list);
            clock_time = root.findViewById(R.id.clock_time);
            show_address_ll = root.findViewById(R.id.show_address_ll);
            show_address_iv = root.findViewById(R.id.show_address_iv);
            this.root = root;
        }
    }

    /**
     * Binds the punches of one visit; getCount treats a null list as empty, so the outer getView
     * can attach it to visits that have no punches.
     */
    public class MyVisitClockDetailListAdapter extends BaseAdapter {
        Context context;
        List<MyVisitClockListModel.Punch> list;

        public MyVisitClockDetailListAdapter(Context context, List<MyVisitClockListModel.Punch> list) {
            this.context = context;
            this.list = list;
        }

        public void setList(List<MyVisitClockListModel.Punch> list) {
            this.list = list;
        }

        public List<MyVisitClockListModel.Punch> getList() {
            return list;
        }

        @Override
        public int getCount() {
            return list == null ? 0 : list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.item_myvisitclocklist, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            MyVisitClockListModel.Punch res = list.get(position);
            // Labels are numbered from one, so position 0 shows punch 1.
            holder.clock_time_hint.setText("【打卡" + (position + 1) + "】");
            holder.clock_time.setText(res.getCall_time());
            String address = res.getAddr();
            // A null or empty address falls back to a fixed placeholder text.
            holder.location_address_tv.setText(TextUtils.isEmpty(address) ? "未找到定位地址" : address);
            // A call_distance of exactly "1" colours the address theme_red; any other value,
            // including null, restores default_color, which a recycled row needs after it has been
            // shown red.
            if ("1".equals(res.getCall_distance())) {
                holder.location_address_tv.setTextColor(context.getResources().getColor(R.color.theme_red));
            } else {
                holder.location_address_tv.setTextColor(holder.default_color);
            }
            return convertView;
        }

        public class ViewHolder {
            public final TextView clock_time_hint;
            public final TextView clock_time;
            public final TextViewMeasure location_address_tv;
            public final ColorStateList default_color;
            public final View root;

            public ViewHolder(View root) {
                clock_time_hint = root.findViewById(R.id.clock_time_hint);
                clock_time = root.findViewById(R.id.clock_time);
                location_address_tv = root.findViewById(R.id.location_address_tv);
                // Read right after inflation, before getView changes any colour, so it holds the
                // layout's original text colour set to restore in getView.
                default_color = location_address_tv.getTextColors();
                this.root = root;
            }
        }
    }
}
