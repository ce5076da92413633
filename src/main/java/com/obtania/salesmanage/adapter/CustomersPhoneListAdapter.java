/*
 * Fills the nested phone list inside each company row of CustomersPhoneAdapter, with one
 * CustomerPhone per row showing a contact name and number. Row views are recycled, and each keeps
 * its TextViews in a holder stored as the view's tag.
 */
package com.obtania.salesmanage.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obtania.salesmanage.R;
import com.obtania.salesmanage.model.CustomerPhone;

import java.util.List;

public class CustomersPhoneListAdapter extends BaseAdapter {
    private Context context;
    private List<CustomerPhone> list;

    public List<CustomerPhone> getList() {
        return list;
    }

    public void setList(List<CustomerPhone> list) {
        this.list = list;
    }

    /**
     * Same as setList; neither calls notifyDataSetChanged.
     */
    public void setnewDate(List<CustomerPhone> list) {
        this.list = list;
    }

    public CustomersPhoneListAdapter(Context context, List list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        // A null phone list is shown as empty instead of failing.
        if (list == null) {
            return 0;
        }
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
        MyHodler myHodler;
        if (convertView == null) {
            myHodler = new MyHodler();
            convertView = View.inflate(context, R.layout.customers_phone_list_item, null);
            myHodler.customer_name = convertView.findViewById(R.id.customer_name);
            myHodler.customer_phone = convertView.findViewById(R.id.customer_phone);

            // The holder is kept in the tag so recycled rows skip findViewById.
            convertView.setTag(myHodler);
        } else {
            myHodler = (MyHodler) convertView.getTag();
        }
        CustomerPhone p = list.get(position);
        // A null or empty name or phone is each replaced with the placeholder text on its own.
        myHodler.customer_name.setText(TextUtils.isEmpty(p.getContactname()) ? "未填写" : p.getContactname());
        myHodler.customer_phone.setText(!TextUtils.isEmpty(p.getPhone()) ? p.getPhone() : "未填写");
        return convertView;
    }

    class MyHodler {
        TextView customer_name;
        TextView customer_phone;
    }

}
