/*
 * Binds a list of Customers to search-result rows, one row per list element. Each row view is
 * inflated once and then reused through a ViewHolder kept in the view's tag. getView fills in the
 * name, a recorded label chosen from the GPS id, and the address or placeholder text. It then
 * shows either the logo image or a styled status badge, chosen by the check status. The list is
 * held by reference, so a caller that changes it must notify the adapter.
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
import com.obtania.salesmanage.model.Customers;

import java.util.List;

public class SearchCustomerAdapter extends BaseAdapter {


    private final List<Customers> customersList;
    private final Context context;

    /**
     * Caches the child views found once per inflated row, so a recycled row skips findViewById;
     * gonghailayout and typetv together make up the status badge.
     */
    private class ViewHolder  {

         TextView companyname;
         ImageView logoimage;
         LinearLayout gonghailayout;
         TextView recodertv,addresstv,typetv;

    }

    public SearchCustomerAdapter(Context context, List<Customers> customersList) {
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
        // The id is just the position, so it does not stay attached to a customer when the list
        // order changes.
        return position;
    }



    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        // A null convertView means there is no row to reuse, so one is inflated and its children
        // are looked up once; otherwise the holder saved by setTag is recovered.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_search_list, null);

            viewHolder.companyname = convertView.findViewById(R.id.company_tv);
            viewHolder.logoimage = convertView.findViewById(R.id.image_logo);
            viewHolder.gonghailayout = convertView.findViewById(R.id.layout);
            viewHolder.recodertv = convertView.findViewById(R.id.is_recoder);
            viewHolder.addresstv = convertView.findViewById(R.id.address_tv);
            viewHolder.typetv =  convertView.findViewById(R.id.type_tv);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Every visible field below is rewritten on each call, because a recycled row still shows
        // the previous customer's values.
        Customers customer = customersList.get(position);
        viewHolder.companyname.setText(customer.getName());

        // A gps_id of 0 selects the light_gray label; any other value, positive or negative,
        // selects the other label in the choose color.
        if (customer.getGps_id() == 0) {
            viewHolder.recodertv.setText("未收录");
            viewHolder.recodertv.setTextColor(context.getResources().getColor(R.color.light_gray));
        } else {
            viewHolder.recodertv.setText("已收录");
            viewHolder.recodertv.setTextColor(context.getResources().getColor(R.color.choose));
        }

        // TextUtils.isEmpty treats both null and "" as missing, so either one shows the
        // placeholder text.
        if (!TextUtils.isEmpty(customer.getAddr())) {
            viewHolder.addresstv.setText(customer.getAddr());
        } else {
            viewHolder.addresstv.setText("未填写");
        }

        // Check status 2 shows only the logo. Any other value shows the badge, whose background,
        // text color and label come from one of four styles: 4, 5 and 6 each have their own, and
        // every other value, such as 0 or 3, falls through to the border_yellow_shape style.
        if (2 == customer.getCheckstatus()) {
            viewHolder.logoimage.setVisibility(View.VISIBLE);
            viewHolder.gonghailayout.setVisibility(View.GONE);
        } else {
            if (4 == customer.getCheckstatus()) {
                viewHolder.gonghailayout.setBackground(context.getResources().getDrawable(R.drawable.apply_order_shape));
                viewHolder.typetv.setTextColor(context.getResources().getColor(R.color.apply_order));
                viewHolder.typetv.setText("申请成单");
            } else if (5 == customer.getCheckstatus()) {
                viewHolder.gonghailayout.setBackground(context.getResources().getDrawable(R.drawable.already_order_shape));
                viewHolder.typetv.setTextColor(context.getResources().getColor(R.color.already_order));
                viewHolder.typetv.setText("已成单");
            } else if (6 == customer.getCheckstatus()) {
                viewHolder.gonghailayout.setBackground(context.getResources().getDrawable(R.drawable.rejected_order_shape));
                viewHolder.typetv.setTextColor(context.getResources().getColor(R.color.rejected_order));
                viewHolder.typetv.setText("成单驳回");
            } else {
                viewHolder.gonghailayout.setBackground(context.getResources().getDrawable(R.drawable.border_yellow_shape));
                viewHolder.typetv.setTextColor(context.getResources().getColor(R.color.gonghai));
                viewHolder.typetv.setText("公海数据");
            }
            // Both visibilities are set in each branch, so a reused row never shows the logo and
            // the badge together.
            viewHolder.gonghailayout.setVisibility(View.VISIBLE);
            viewHolder.logoimage.setVisibility(View.GONE);
        }
        return convertView;
    }
}
