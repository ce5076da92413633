/*
 * Lists manager-side talk-meeting customers with company, service staff, manager and push time,
 * plus a status text and a give-up text. Both texts forward clicks to a BaoMing listener along
 * with the row's customer. The listener field is read at click time, so it can be set after rows
 * are bound. Row views are inflated once and reused through a ViewHolder stored in the tag.
 */
package com.obtania.salesmanage.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtania.salesmanage.R;
import com.obtania.salesmanage.model.TalkMeetManagerCustomer;

import java.util.List;

public class SignTalkMeetManagerAdapter extends BaseAdapter {

    private  List<TalkMeetManagerCustomer.Customer> customersList;
    private final Context context;

    class ViewHolder {
        TextView company;
        TextView customer;
        TextView manager;
        TextView time;
        TextView giveuptv;
        TextView baomingtv;
        RelativeLayout baoming;
    }

    public SignTalkMeetManagerAdapter(Context context, List<TalkMeetManagerCustomer.Customer> customersList) {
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
        return position;
    }

    private BaoMing baoMing;

    public BaoMing getBaoMing() {
        return baoMing;
    }

    public void setBaoMing(BaoMing baoMing) {
        this.baoMing = baoMing;
    }

    /**
     * baoming comes from the status text and giveUp from the give-up text; each receives the
     * customer bound to that row when it was last drawn.
     */
    public interface BaoMing{
        void baoming(TalkMeetManagerCustomer.Customer customer);
        void giveUp(TalkMeetManagerCustomer.Customer customer);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        // A null convertView means a fresh row is inflated and its views cached; otherwise the
        // holder saved in the tag is reused.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_talk_meet_customer_manager, null);

            viewHolder.company = convertView.findViewById(R.id.company_name_tv);
            viewHolder.customer = convertView.findViewById(R.id.customer_name_tv);
            viewHolder.manager = convertView.findViewById(R.id.manager_name_tv);
            viewHolder.time = convertView.findViewById(R.id.shangji_time_tv);
            viewHolder.baomingtv = convertView.findViewById(R.id.baoming_tv);
            viewHolder.giveuptv = convertView.findViewById(R.id.give_up_tv);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

         // Each label is a fixed prefix joined with the raw value; a null value appears as the
         // text "null", because string concatenation converts it that way.
         TalkMeetManagerCustomer.Customer customer = customersList.get(position);
        viewHolder.company.setText(customer.getCompany_name());
        viewHolder.customer.setText("客服："+customer.getServuid_name());
        viewHolder.manager.setText("客户经理："+customer.getManagerid_name());
        viewHolder.time.setText("商机推送时间："+customer.getInquiry_time());

        // Give-up is visible only for status "0". Status "1" shows status_name followed by
        // sing_name in parentheses, so "A" and "B" give "A(B)". Statuses "1" and "100" share the
        // grey text color, while "0" and "2" share the blue one.
        if (customer.getStatus().equals("0")) {
            viewHolder.baomingtv.setTextColor(Color.parseColor("#438edb"));
            viewHolder.baomingtv.setText(customer.getStatus_name());
            viewHolder.giveuptv.setVisibility(View.VISIBLE);
        } else if (customer.getStatus().equals("1")) {
            viewHolder.giveuptv.setVisibility(View.GONE);
            viewHolder.baomingtv.setTextColor(Color.parseColor("#999999"));
            viewHolder.baomingtv.setText(customer.getStatus_name()+"("+customer.getSing_name()+")");
        } else if (customer.getStatus().equals("2")) {
            viewHolder.baomingtv.setTextColor(Color.parseColor("#438edb"));
            viewHolder.baomingtv.setText(customer.getStatus_name());
            viewHolder.giveuptv.setVisibility(View.GONE);
        }else if (customer.getStatus().equals("100")){
            viewHolder.baomingtv.setTextColor(Color.parseColor("#999999"));
            viewHolder.baomingtv.setText(customer.getStatus_name());
            viewHolder.giveuptv.setVisibility(View.GONE);
        }

        // Both listeners are set on each bind, so a recycled row reports its current customer. The
        // null check makes clicks do nothing until setBaoMing is called.
        viewHolder.baomingtv.setOnClickListener((v)->{
            if (baoMing!=null)
                baoMing.baoming(customer);
        });

        viewHolder.giveuptv.setOnClickListener((v)->{
            if (baoMing!=null)
                baoMing.giveUp(customer);
        });
        return convertView;
    }

    public List<TalkMeetManagerCustomer.Customer> getCustomersList() {
        return customersList;
    }

    /**
     * Swaps the list reference without notifying observers; call notifyDataSetChanged afterwards
     * so getCount and getView use the new list.
     */
    public void setCustomersList(List<TalkMeetManagerCustomer.Customer> customersList) {
        this.customersList = customersList;
    }
}
