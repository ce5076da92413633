/*
 * Shows Myclocklistmodle.Punchlist entries as rows of item_myclockadaper, each with the customer
 * name, the customer address, the user's own location and the clock time. getView builds a
 * ViewHolder once per inflated view and reuses it through the tag. The time is appended after a
 * fixed label and colored with a span. setList only swaps the reference, so callers must call
 * notifyDataSetChanged afterwards for the ListView to redraw.
 */
package com.obtania.salesmanage.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obtania.salesmanage.R;
import com.obtania.salesmanage.model.Myclocklistmodle;

import java.util.List;

public class MyClockListAdapter extends BaseAdapter {
    Context context;
    List<Myclocklistmodle.Punchlist> list;

    public MyClockListAdapter(Context context, List<Myclocklistmodle.Punchlist> list) {
        this.context = context;
        this.list = list;
    }

    public void setList(List<Myclocklistmodle.Punchlist> list) {
        this.list = list;
    }

    public List<Myclocklistmodle.Punchlist> getList() {
        return list;
    }

    @Override
    public int getCount() {
        // Calls size() directly, so a non-null list must be set before the ListView asks for a
        // count.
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

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_myclockadaper, null);
            convertView.setTag(new ViewHolder(convertView));
        }
        // The holder is read back from the tag in both paths, so a freshly inflated view and a
        // recycled one are bound the same way.
        ViewHolder holder = (ViewHolder) convertView.getTag();
        Myclocklistmodle.Punchlist punchlist = list.get(position);

        holder.custom.setText(punchlist.getCustomername());
        holder.cudaddr.setText(punchlist.getCustomeraddr());
        holder.myaddr.setText("我的定位：" + punchlist.getAddr());

        // The label keeps the default color, and only the appended time is colored #428ED9. The
        // span covers the whole time string; for example, a 19-character time gets a span from 0
        // to 19.
        SpannableStringBuilder str = new SpannableStringBuilder();
        str.append("打卡时间：");
        SpannableString calltime = new SpannableString(punchlist.getCalltime());
        calltime.setSpan(
                new ForegroundColorSpan(Color.parseColor("#428ED9")),
                0,
                punchlist.getCalltime().length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        str.append(calltime);
        holder.time.setText(str);

        return convertView;
    }

    /**
     * Looks up the four TextViews once in its constructor; root keeps the row view the holder was
     * built from.
     */
    public class ViewHolder {
        public final View root;

        public ViewHolder(View convertView) {
            root = convertView;
            custom = root.findViewById(R.id.custom);
            cudaddr = root.findViewById(R.id.cudaddr);
            myaddr = root.findViewById(R.id.myaddr);
            time = root.findViewById(R.id.time);
        }

        public final TextView custom;
        public final TextView cudaddr;
        public final TextView myaddr;
        public final TextView time;


    }
}
