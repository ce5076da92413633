/*
 * Binds contacts into rows of a name view and a phone view, inflating a row only when none is
 * recycled and setting both texts on each bind. The list passed in, or later given to setNewdata,
 * is read directly by getCount, getItem and getView.
 */
package com.obtania.salesmanage.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obtania.salesmanage.R;
import com.obtania.salesmanage.model.LinkMan;

import java.util.List;

/**
 * Customer contacts: name and phone (mobile first, then tel). setNewdata only swaps the list, so
 * notifyDataSetChanged must follow.
 */
public class LinkManAdapter extends BaseAdapter {
    private final Context context;
    private List<LinkMan> list;

    public LinkManAdapter(Context context, List<LinkMan> list) {
        this.context = context;
        this.list = list;
    }

    public void setNewdata(List<LinkMan> list) {
        this.list = list;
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
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.customers_phone_list_sigle_item, null);
        }
        LinkMan man = list.get(position);
        ((TextView) convertView.findViewById(R.id.customer_name)).setText(TextUtils.isEmpty(man.getContactname()) ? "未填写" : man.getContactname());
        // Mobile wins when non-empty; otherwise tel is used even if empty, and the next line turns
        // an empty or null result into 未填写. Example: mobile "" and tel "0101" shows 0101, and both
        // null shows 未填写.
        String phone = !TextUtils.isEmpty(man.getMobile()) ? man.getMobile() : man.getTel();
        ((TextView) convertView.findViewById(R.id.customer_phone)).setText(TextUtils.isEmpty(phone) ? "未填写" : phone);
        return convertView;
    }
}
