/*
 * Lists talk-meeting customers one per row. Each row shows the name, an optional tips banner, the
 * contact, phone and address, an optional meeting line rendered from HTML, and a status text.
 * Clicks on the status text, and on the open text when it is enabled, go to a BaoMing listener set
 * through setBaoMing, which receives that row's customer. Rows are recycled through a ViewHolder
 * in the view tag. The list can be replaced with setCustomersList, which only swaps the reference.
 */
package com.obtania.salesmanage.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtania.salesmanage.R;
import com.obtania.salesmanage.model.TalkMeetCustomer;

import java.util.List;

public class SignTalkMeetAdapter extends BaseAdapter {

    private  List<TalkMeetCustomer.Customers> customersList;
    private final Context context;

    class ViewHolder {
        TextView name;
        RelativeLayout tips;
        TextView tipstext;
        TextView lianxirne;
        TextView phone;
        TextView dizhi;
        TextView baomingtv;
        TextView meeting;
        TextView open;
        RelativeLayout baoming;

    }

    public SignTalkMeetAdapter(Context context, List<TalkMeetCustomer.Customers> customersList) {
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

    /**
     * The lambdas in getView read this field when a click happens, not when the row is bound, so a
     * listener set after rows exist still takes effect.
     */
    private BaoMing baoMing;

    public BaoMing getBaoMing() {
        return baoMing;
    }

    public void setBaoMing(BaoMing baoMing) {
        this.baoMing = baoMing;
    }

    /**
     * baoming is fired from the status text. open is fired from the open text, but only when the
     * row's open_click is "1".
     */
    public interface BaoMing {
        void baoming(TalkMeetCustomer.Customers customer);
        void open(TalkMeetCustomer.Customers customer);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        // With no row to reuse, a new one is inflated and its views are cached; otherwise the
        // cached holder comes back from the tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_talk_meet_customer, null);

            viewHolder.name = convertView.findViewById(R.id.name);
            viewHolder.tips = convertView.findViewById(R.id.tips);
            viewHolder.tipstext = convertView.findViewById(R.id.tipstext);
            viewHolder.lianxirne = convertView.findViewById(R.id.lianxiren);
            viewHolder.phone = convertView.findViewById(R.id.dianhua);
            viewHolder.dizhi = convertView.findViewById(R.id.dizhi);
            viewHolder.baomingtv = convertView.findViewById(R.id.baoming_tv);
            viewHolder.meeting = convertView.findViewById(R.id.meeting_tv);
            viewHolder.open = convertView.findViewById(R.id.open_tv);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        TalkMeetCustomer.Customers customer = customersList.get(position);
        // Name, contact, mobile and address each show placeholder text when equal to "". Because
        // equals is called on the value itself, each value must be non-null.
        viewHolder.name.setText(customer.getName().equals("")?"未填写":customer.getName());
        // Both branches set visibility, so a recycled row cannot keep another customer's tips
        // banner.
        if (customer.getTips().equals("")){
            viewHolder.tips.setVisibility(View.GONE);
        }else {
            viewHolder.tips.setVisibility(View.VISIBLE);
            viewHolder.tipstext.setText(customer.getTips());
        }
        viewHolder.lianxirne.setText(customer.getContactname().equals("")?"未填写":customer.getContactname());
        viewHolder.phone.setText(customer.getMobile().equals("")?"未填写":customer.getMobile());
        viewHolder.dizhi.setText(customer.getAddr().equals("")?"未填写":customer.getAddr());

        // The meeting line appears only when attend_str is non-empty. deal_str goes inside a font
        // tag, so Html.fromHtml renders it in that color. For example, attend_str "X" and deal_str
        // "Y" display as X followed by a colored Y.
        if (!TextUtils.isEmpty(customer.getAttend_str())) {
            viewHolder.meeting.setVisibility(View.VISIBLE);
            String text = customer.getAttend_str() + "<font color='#ff0505'>" + customer.getDeal_str() + "</font>";

            viewHolder.meeting.setText(Html.fromHtml(text));
        } else {
            viewHolder.meeting.setVisibility(View.GONE);
        }

        // Status "0" hides open and shows status_name. Status "1" hides open and appends sign_name
        // in parentheses, so status_name "A" and sign_name "B" give "A(B)". Status "2" shows
        // status_name and makes open visible.
        if (customer.getStatus().equals("0")) {
            viewHolder.open.setVisibility(View.GONE);
            viewHolder.baomingtv.setTextColor(Color.parseColor("#438edb"));
            viewHolder.baomingtv.setText(customer.getStatus_name());
        } else if (customer.getStatus().equals("1")) {
            viewHolder.open.setVisibility(View.GONE);
            viewHolder.baomingtv.setTextColor(Color.parseColor("#999999"));
            viewHolder.baomingtv.setText(customer.getStatus_name() + "(" + customer.getSign_name() + ")");
        } else if (customer.getStatus().equals("2")) {
            viewHolder.baomingtv.setTextColor(Color.parseColor("#438edb"));
            viewHolder.baomingtv.setText(customer.getStatus_name());
            viewHolder.open.setVisibility(View.VISIBLE);
        }
        // The isEmpty check sends a null or empty open_click to the else branch. There, an empty
        // listener replaces any listener left from a recycled row, so taps on open do nothing and
        // the text uses the grey color.
        if (!TextUtils.isEmpty(customer.getOpen_click()) && customer.getOpen_click().equals("1")) {
            viewHolder.open.setOnClickListener(v -> {
                if (baoMing != null) {
                    baoMing.open(customer);
                }
            });
            viewHolder.open.setTextColor(Color.parseColor("#438edb"));
        }else {
            viewHolder.open.setOnClickListener(v -> {

            });
            viewHolder.open.setTextColor(Color.parseColor("#666666"));
        }


        // The listener is set again on every bind, so a tap reports the customer now at this
        // position, not the one a reused row held before.
        viewHolder.baomingtv.setOnClickListener(v -> {
            if (baoMing != null) {
                baoMing.baoming(customer);
            }
        });


        return convertView;
    }

    public List<TalkMeetCustomer.Customers> getCustomersList() {
        return customersList;
    }

    /**
     * Replaces the reference only; the caller must call notifyDataSetChanged for the rows to
     * reflect the new list.
     */
    public void setCustomersList(List<TalkMeetCustomer.Customers> customersList) {
        this.customersList = customersList;
    }
}
