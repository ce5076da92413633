/*
 * Binds a list of TComponyHistory records to rows of the item_search_list layout in a ListView.
 * getView inflates a row only when no recycled view is offered, and keeps the child views in a
 * ViewHolder stored as the view's tag. Each bind then fills the row from the record at that
 * position: the name, a label chosen by GPSID, the address with a fallback text, and either the
 * logo image or a colored badge chosen by CHECKSTATUS.
 */
package com.obtania.salesmanage.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtania.salesmanage.R;
import com.obtania.salesmanage.TComponyHistory;

import java.util.List;

public class HistoryCustomerAdapter extends BaseAdapter {

    /**
     * Held by reference and not null-checked; getCount calls size() on it directly, so the
     * constructor must receive a non-null list.
     */
    private final List<TComponyHistory> customersList;
    private final Context context;

    public HistoryCustomerAdapter(Context context,List<TComponyHistory> customersList) {
        this.context = context;
        this.customersList = customersList;
    }

    @Override
    public int getCount() {
        return customersList.size();
    }

    @Override
    public Object getItem(int position) {
        return customersList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id only matches the same record while the list
        // keeps its order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view;
        if (convertView == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(this.context).inflate(R.layout.item_search_list,null);
            holder.companyname = view.findViewById(R.id.company_tv);
            holder.logoimage = view.findViewById(R.id.image_logo);
            holder.gonghailayout = view.findViewById(R.id.layout);
            holder.recodertv = view.findViewById(R.id.is_recoder);
            holder.addresstv = view.findViewById(R.id.address_tv);
            holder.typetv = view.findViewById(R.id.type_tv);
            view.setTag(holder);
        } else {
           holder = (ViewHolder) convertView.getTag();
           view = convertView;
        }
        TComponyHistory history = customersList.get(position);
        holder.companyname.setText(history.getNAME());
        // A GPSID of exactly 0 selects the first label in light gray; any other value, negatives
        // included, selects the second label in the choose color.
        if (0 == history.getGPSID()){
            holder.recodertv.setText("未收录");
            holder.recodertv.setTextColor(context.getResources().getColor(R.color.light_gray));
        } else {
            holder.recodertv.setText("已收录");
            holder.recodertv.setTextColor(context.getResources().getColor(R.color.choose));
        }
        //设置地址
        if (!TextUtils.isEmpty(history.getADDR())){
            holder.addresstv.setText(history.getADDR());
        } else {
            // TextUtils.isEmpty treats both null and "" as missing, so either one shows the fixed
            // fallback text.
            holder.addresstv.setText("未填写");
        }

        // Both branches set the visibility of the logo and of the badge layout, because a recycled
        // row keeps whatever the previous record left. A status of 2 shows only the logo.
        if (2 == history.getCHECKSTATUS()){
            holder.logoimage.setVisibility(View.VISIBLE);
            holder.gonghailayout.setVisibility(View.GONE);
        } else {
            // Statuses 4, 5 and 6 each get their own drawable, text color and label. Any other
            // value, for example 0 or 3, falls to the last branch with the yellow border style.
            if (4 == history.getCHECKSTATUS()){
                holder.gonghailayout.setBackground(context.getResources().getDrawable(R.drawable.apply_order_shape));
                holder.typetv.setTextColor(context.getResources().getColor(R.color.apply_order));
                holder.typetv.setText("申请成单");
            } else if (5 == history.getCHECKSTATUS()){
                holder.gonghailayout.setBackground(context.getResources().getDrawable(R.drawable.already_order_shape));
                holder.typetv.setTextColor(context.getResources().getColor(R.color.already_order));
                holder.typetv.setText("已成单");
            } else if (6 == history.getCHECKSTATUS()){
                holder.gonghailayout.setBackground(context.getResources().getDrawable(R.drawable.rejected_order_shape));
                holder.typetv.setTextColor(context.getResources().getColor(R.color.rejected_order));
                holder.typetv.setText("成单驳回");
            } else {
                holder.gonghailayout.setBackground(context.getResources().getDrawable(R.drawable.border_yellow_shape));
                holder.typetv.setTextColor(context.getResources().getColor(R.color.gonghai));
                holder.typetv.setText("公海数据");
            }
            holder.gonghailayout.setVisibility(View.VISIBLE);
            holder.logoimage.setVisibility(View.GONE);
        }

        return view;
    }

     /**
      * Caches the six child views found once per inflated row, so later binds skip findViewById.
      */
     class ViewHolder {
        TextView companyname;
        ImageView logoimage;
        LinearLayout gonghailayout;
        TextView typetv;
        TextView recodertv;
        TextView addresstv;
    }
}
