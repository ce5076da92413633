/*
 * Shows call status entries as one text line each, the entry's name, in the item_bottom_text
 * layout. getList returns the same list object the caller passed in, so a clicked position maps
 * straight back to its entry. Changing that list needs a notifyDataSetChanged afterwards.
 */
package com.obtania.salesmanage.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obtania.salesmanage.R;
import com.obtania.salesmanage.model.AddContactMdel;

import java.util.List;

/**
 * One line per call status (or stage) name, for the bottom choice dialogs. Callers read the picked
 * entry back through getList().
 */
public class AddcreAapter extends BaseAdapter {
    private final Context context;
    private final List<AddContactMdel.Callstatuslist> list;

    public AddcreAapter(Context context, List<AddContactMdel.Callstatuslist> list) {
        this.context = context;
        this.list = list;
    }

    public List<AddContactMdel.Callstatuslist> getList() {
        return list;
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
        // The position doubles as the id, since entries carry no stable id here.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps its inflated view and only has its text replaced.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_bottom_text, null);
        }
        ((TextView) convertView.findViewById(R.id.text)).setText(list.get(position).getName());
        return convertView;
    }
}
