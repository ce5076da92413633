/*
 * Shows VsitLog visit records as list rows, reusing row views through a holder kept in the view
 * tag. Each row gives the visiting salesperson, an optional accompanying salesperson, the visit
 * type and two date strings.
 */
package com.obtania.salesmanage.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obtania.salesmanage.R;
import com.obtania.salesmanage.model.VsitLog;

import java.util.List;

public class Vistlistadapter extends BaseAdapter {
    List<VsitLog> list;
    Context context;
    public Vistlistadapter(List<VsitLog> list, Context context) {
       this.list=list;
       this.context=context;
    }

    /**
     * Only swaps the reference; the caller must call notifyDataSetChanged to redraw, and the list
     * must be non-null because getCount reads its size.
     */
    public void setNewdata(List<VsitLog> list) {
         this.list=list;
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

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MyHodler hodler;
        if (convertView==null){
            hodler=new MyHodler();
            convertView=View.inflate(context, R.layout.visit_recorditems,null);
            hodler.smxs=convertView.findViewById(R.id.smxs);
            hodler.pfxs=convertView.findViewById(R.id.pfxs);
            hodler.bflx=convertView.findViewById(R.id.bflex);
            hodler.date1=convertView.findViewById(R.id.date1);
            hodler.date2=convertView.findViewById(R.id.date2);
            convertView.setTag(hodler);

        }else{
            hodler=(MyHodler)convertView.getTag();
        }

        VsitLog bean=list.get(position);
        hodler.smxs.setText("上门销售："+bean.getUsername());
        // An empty companion name clears the text, so a recycled row does not keep the previous
        // record's companion line.
        if (bean.getAssistname().equals("")){
            hodler.pfxs.setText("");
        }else{
            hodler.pfxs.setText("陪访销售："+bean.getAssistname());
        }
        hodler.bflx.setText("拜访类型："+bean.getType());
        hodler.date1.setText(bean.getVisittime());
        hodler.date2.setText(bean.getAddtime());

        return convertView;
    }
    class MyHodler{
        TextView smxs;
        TextView pfxs;
        TextView bflx;
        TextView date1;
        TextView date2;
    }
}
