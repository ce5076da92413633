/*
 * Lists report summaries as one row per RibaoModel.Report, caching the row views in a ViewHolder
 * stored in each row's tag. Each row shows the reporter, department and date, a draft or submitted
 * badge chosen from report_status, and two call counts whose numbers are coloured by spans.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtania.salesmanage.R;
import com.obtania.salesmanage.model.RibaoModel;

import java.util.List;

public class RibaoAdpter extends BaseAdapter {
    Context context;
    List<RibaoModel.Report> list;

    public RibaoAdpter(Context context, List<RibaoModel.Report> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
       // A null list counts as empty, so the adapter can be attached before data arrives; getItem
       // and getView still need a non-null list.
       return list==null?0:list.size();
    }


    public List<RibaoModel.Report> getList() {
        return list;
    }

    /**
     * Swaps the data without notifying the list view; the caller has to trigger the redraw.
     */
    public void setList(List<RibaoModel.Report> list) {
        this.list = list;
    }

    @Override
    public Object getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if(view==null){
            view=View.inflate(context,R.layout.ribaoadpter_items,null);
            view.setTag(new ViewHolder(view));
        }
        ViewHolder viewHolder= (ViewHolder) view.getTag();

        viewHolder.reporter.setText("报告人："+"\u3000"+list.get(i).getUser_name());
        viewHolder.bumen.setText(list.get(i).getUser_department());
        viewHolder.riqi.setText("报告日期："+list.get(i).getReport_date());
        // Status "1" shows the draft image and label, and any other value shows the submitted one;
        // the status must not be null.
        if(list.get(i).getReport_status().equals("1")){
            viewHolder.tupian.setImageResource(R.drawable.caogaofra);
            viewHolder.type.setText("草稿");
        }else{
            viewHolder.tupian.setImageResource(R.drawable.tijiaofra);
            viewHolder.type.setText("已提交");
        }

        // A label followed by the count, coloured over the count's full length; for example, a
        // count of "12" gets a span from 0 to 2 within its own SpannableString before it is
        // appended. The count must not be null.
        SpannableStringBuilder builder=new SpannableStringBuilder("系统内电话量：");
        SpannableString spannableString=new SpannableString(list.get(i).getCall_in_system());
        ForegroundColorSpan colorSpan=new ForegroundColorSpan(Color.parseColor("#f0740f"));
        spannableString.setSpan(colorSpan,0,list.get(i).getCall_in_system().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(spannableString);
        viewHolder.intext.setText(builder);


        SpannableStringBuilder builder2=new SpannableStringBuilder("系统外电话量：");
        SpannableString spannableString1=new SpannableString(list.get(i).getCall_out_system());
        ForegroundColorSpan colorSpan1=new ForegroundColorSpan(Color.parseColor("#f0740f"));
        spannableString1.setSpan(colorSpan1,0,list.get(i).getCall_out_system().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder2.append(spannableString1);
        viewHolder.outtext.setText(builder2);

        return view;
    }



    /**
     * Looks up each row view once per inflated row, so getView only sets text and images.
     */
    public class ViewHolder {

        public final View root;
        public final TextView reporter;
        public final TextView riqi;
        public final TextView bumen;
        public final TextView intext;
        public final TextView outtext;
        public final RelativeLayout re1;
        public final ImageView tupian;
        public final TextView type;

        public ViewHolder(View root) {
            reporter=root.findViewById(R.id.reporter);
            bumen=root.findViewById(R.id.bumen);
            riqi=root.findViewById(R.id.riqi);
            tupian=root.findViewById(R.id.tupian);
            re1=root.findViewById(R.id.re1);
            intext=root.findViewById(R.id.intext);
            outtext=root.findViewById(R.id.outtext);
            type=root.findViewById(R.id.type);
           this.root=root;
        }
    }
}
