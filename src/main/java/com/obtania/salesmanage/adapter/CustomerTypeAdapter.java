/*
 * Lists customer status options, showing each StatusTextBean's name as the title and its text as
 * the description. Row views are recycled, and each keeps its two TextViews in a holder stored as
 * the view's tag.
 */
package com.obtania.salesmanage.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obtania.salesmanage.R;
import com.obtania.salesmanage.model.AddClientModle;

import java.util.List;

public class CustomerTypeAdapter extends BaseAdapter {
    /**
     * The list reference is fixed at construction and getCount does not check it for null. Changes
     * to the list's contents only show after notifyDataSetChanged.
     */
    private final List<AddClientModle.DataBean.StatusTextBean> statusTextBeanList;
    private final Context context;

    public CustomerTypeAdapter(List<AddClientModle.DataBean.StatusTextBean> statusTextBeanList, Context context) {
        this.statusTextBeanList = statusTextBeanList;
        this.context = context;
    }

    @Override
    public int getCount() {
        return statusTextBeanList.size();
    }

    @Override
    public Object getItem(int i) {
        return statusTextBeanList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        CustomerType type;
        if (view == null) {
            type = new CustomerType();
            view = LayoutInflater.from(context).inflate(R.layout.customer_type_item, null);
            type.title = view.findViewById(R.id.title);
            type.description = view.findViewById(R.id.description);
            // The holder is kept in the tag so recycled rows skip findViewById.
            view.setTag(type);
        } else {
            type = (CustomerType) view.getTag();
        }
        // Bean values are set directly; a null name or text shows as an empty line.
        AddClientModle.DataBean.StatusTextBean statusTextBean = statusTextBeanList.get(i);
        type.title.setText(statusTextBean.getName());
        type.description.setText(statusTextBean.getText());
        return view;
    }

    private class CustomerType {
        TextView title, description;
    }
}
