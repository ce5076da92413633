/*
 * Shows a list of Contact rows, each with a name and a single phone number, for choosing one
 * contact. Row views are recycled, and each keeps its TextViews in a holder stored as the view's
 * tag. The phone column prefers the mobile number, falls back to the landline, and otherwise shows
 * a placeholder.
 */
package com.obtania.salesmanage.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obtania.salesmanage.R;
import com.obtania.salesmanage.model.Contact;

import java.util.List;

//选择一个电话的
public class ChooseContactBySingleAdapter extends BaseAdapter {
    private Context context;
    private List<Contact> list;

    public List<Contact> getList() {
        return list;
    }

    public void setList(List<Contact> list) {
        this.list = list;
    }
    /**
     * Same effect as setList. Neither method calls notifyDataSetChanged, so the caller must
     * refresh the list afterwards.
     */
    public void setNewDate(List<Contact> list){
        this.list = list;
    }
    public ChooseContactBySingleAdapter(Context context, List list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        // A null list is shown as an empty list rather than failing.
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
            convertView = View.inflate(context, R.layout.customers_phone_list_sigle_item, null);
            myHodler.customer_name = convertView.findViewById(R.id.customer_name);
            myHodler.customer_phone = convertView.findViewById(R.id.customer_phone);

            // Storing the holder in the tag lets recycled views skip the findViewById lookups.
            convertView.setTag(myHodler);
        } else {
            myHodler = (MyHodler) convertView.getTag();
        }
        Contact p = list.get(position);
        // A null or empty name shows the placeholder text.
        myHodler.customer_name.setText(TextUtils.isEmpty(p.getContactname()) ? "未填写" : p.getContactname());
        // A mobile number wins when present. Otherwise tel is shown, and the placeholder is shown
        // only when both are empty.
        if (!TextUtils.isEmpty(p.getMobile())) {
            myHodler.customer_phone.setText(p.getMobile());
        } else {
            myHodler.customer_phone.setText(!TextUtils.isEmpty(p.getTel()) ? p.getTel() : "未填写");

        }
        return convertView;
    }

    class MyHodler {
        TextView customer_name;
        TextView customer_phone;
    }

}
