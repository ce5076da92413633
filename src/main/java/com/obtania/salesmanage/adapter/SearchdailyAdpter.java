/*
 * Shows report entries as rows with the reporter, department, date, a draft-or-submitted icon and
 * label, and two call counts. In each count only the numeric part is colored, using a span. The
 * list can be replaced through setList, and getCount treats a null list as empty. Rows are
 * recycled through a ViewHolder that looks up its views in its constructor and is stored as the
 * row tag.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtania.salesmanage.R;
import com.obtania.salesmanage.model.RibaoModel;

import java.util.List;

public class SearchdailyAdpter extends BaseAdapter {
    Context context;
    List<RibaoModel.Report> list;

    public SearchdailyAdpter(Context context, List<RibaoModel.Report> list) {
        this.context = context;
        this.list = list;


    }

    @Override
    public int getCount() {
        // A null list reports zero rows, so the list view asks for no items until data is
        // supplied.
        if (list == null) return 0;
        return list.size();
    }

    public List<RibaoModel.Report> getList() {
        return list;
    }

    /**
     * Only swaps the reference; it does not notify observers, so the caller must call
     * notifyDataSetChanged to refresh the list.
     */
    public void setList(List<RibaoModel.Report> list) {

        this.list = list;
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
        // The holder is built once per inflated row and read back from the tag on every call,
        // including the first.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.ribaoadpter_items, null);
            convertView.setTag(new ViewHolder(convertView));
        }
        ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        // Reset on every bind, so whatever a reused row showed for hui and re is overwritten.
        viewHolder.hui.setVisibility(View.GONE);
        viewHolder.re.setBackgroundResource(R.drawable.gray_shpe);

        viewHolder.reporter.setText("报告人：　" + list.get(position).getUser_name());
        viewHolder.bumen.setText(list.get(position).getUser_department());
        viewHolder.riqi.setText("报告日期：" + list.get(position).getReport_date());
        // This is an exact string comparison: "1" selects the draft icon and label, and any other
        // string, such as "2" or " 1", selects the submitted ones.
        if (list.get(position).getReport_status().equals("1")) {
            viewHolder.tupian.setImageResource(R.drawable.caogaofra);
            viewHolder.type.setText("草稿");
        } else {
            viewHolder.tupian.setImageResource(R.drawable.tijiaofra);
            viewHolder.type.setText("已提交");
        }
        // The label and value are joined, and only the value carries the span. The span runs from
        // 0 to the value's length on its own SpannableString, so after append it covers just the
        // value. For example, "12" colors those two characters. SPAN_EXCLUSIVE_EXCLUSIVE keeps the
        // span from growing over text inserted at its edges.
        SpannableStringBuilder in = new SpannableStringBuilder("系统内电话量：");
        ForegroundColorSpan inspan = new ForegroundColorSpan(Color.parseColor("#f0740f"));
        SpannableString inss = new SpannableString(list.get(position).getCall_in_system());

        inss.setSpan(inspan, 0, list.get(position).getCall_in_system().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        in.append(inss);
        viewHolder.intext.setText(in);


        // Builds the out-of-system count with the same label-plus-colored-value scheme, using its
        // own span object.
        SpannableStringBuilder out = new SpannableStringBuilder("系统外电话量：");
        ForegroundColorSpan outspan = new ForegroundColorSpan(Color.parseColor("#f0740f"));
        SpannableString outss = new SpannableString(list.get(position).getCall_out_system());

        outss.setSpan(outspan, 0, list.get(position).getCall_out_system().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        out.append(outss);

        viewHolder.outtext.setText(out);

        return convertView;
    }


    /**
     * Looks up every child view once per inflated row; root keeps the row view itself, and the
     * final fields tie a holder to the single row it was built from.
     */
    public class ViewHolder {
        public final View root;
        public final TextView reporter;
        public final TextView bumen;
        public final TextView riqi;
        public final ImageView tupian;
        public final RelativeLayout re1;
        public final TextView intext;
        public final TextView outtext;
        public final TextView type;
        public final View hui;
        public final RelativeLayout re;

        public ViewHolder(View root) {
            reporter = root.findViewById(R.id.reporter);
            bumen = root.findViewById(R.id.bumen);
            riqi = root.findViewById(R.id.riqi);
            tupian = root.findViewById(R.id.tupian);
            re1 = root.findViewById(R.id.re1);
            intext = root.findViewById(R.id.intext);
            outtext = root.findViewById(R.id.outtext);
            type = root.findViewById(R.id.type);
            hui = root.findViewById(R.id.hui);
            re = root.findViewById(R.id.re);

            this.root = root;
        }
    }
}
