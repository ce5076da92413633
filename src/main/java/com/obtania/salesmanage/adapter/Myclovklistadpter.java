/*
 * Binds a list of punch records to list rows, one row per record, showing customer name, customer
 * address, the user's own location and the punch time. Each newly inflated row carries a
 * ViewHolder in its tag, so a recycled row only has its cached TextViews rebound. The list is held
 * by reference and can be replaced through setList.
 */
package com.obtania.salesmanage.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obtania.salesmanage.R;
import com.obtania.salesmanage.model.Myclocklistmodle;

import java.util.List;

public class Myclovklistadpter extends BaseAdapter {
    Context context;
    List<Myclocklistmodle.Punchlist> list;

    public Myclovklistadpter(Context context, List<Myclocklistmodle.Punchlist> list) {
        this.context = context;
        this.list = list;
    }

    /**
     * Only swaps the reference, so getCount and getView read the new list on their next call.
     */
    public void setList(List<Myclocklistmodle.Punchlist> list) {
        this.list = list;
    }

    public List<Myclocklistmodle.Punchlist> getList() {
        return list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so a record's id changes when items before it are inserted
        // or removed.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;

        // A null convertView means there is no recycled row to reuse; otherwise the holder stored
        // by setTag is read back instead of calling findViewById again.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_myclockadaper, null);
            holder   = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Myclocklistmodle.Punchlist punchlist = list.get(i);
        holder.custom.setText(punchlist.getCustomername());
            holder.cudaddr.setText(punchlist.getCustomeraddr());
            holder.myaddr.setText("我的定位："+punchlist.getAddr());
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append("打卡时间：");
        // The span covers the whole time string, from 0 to its length, so only the time is colored
        // and the label before it keeps the default color.
        SpannableString span = new SpannableString(punchlist.getCalltime());
        span.setSpan(new ForegroundColorSpan(Color.parseColor("#428ED9")), 0, punchlist.getCalltime().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(span);
            holder.time.setText(builder);
        return convertView;
    }

    public class ViewHolder {
        public final View root;
       public final TextView custom;
        public  final TextView cudaddr;
        public final TextView myaddr;
       public final TextView time;
        public ViewHolder(View root) {

            custom = (TextView) root.findViewById(R.id.custom);
            cudaddr= (TextView) root.findViewById(R.id.cudaddr);
            myaddr= (TextView) root.findViewById(R.id.myaddr);
            time= (TextView) root.findViewById(R.id.time);
            this.root = root;
        }
    }
}
