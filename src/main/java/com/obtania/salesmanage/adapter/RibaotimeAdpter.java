/*
 * Shows each KeyandValue entry as a single text row from item_bottom_text, with only the name
 * displayed. getList hands back the same list, so a caller can turn a tapped position into its
 * entry.
 */
package com.obtania.salesmanage.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obtania.salesmanage.R;
import com.obtania.salesmanage.model.KeyandValue;

import java.util.List;

/**
 * Report-date choices for the bottom dialog: shows each entry's name; the caller reads the value.
 */
public class RibaotimeAdpter extends BaseAdapter {
    private final List<KeyandValue> list;
    private final Context context;

    public RibaotimeAdpter(List<KeyandValue> list, Context context) {
        this.list = list;
        this.context = context;
    }

    /**
     * Returns the held list itself, index for index with the rows, so list.get(position) of a
     * click gives that row's entry.
     */
    public List<KeyandValue> getList() {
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when no recycled one is passed in; the name is set on every call.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_bottom_text, null);
        }
        ((TextView) convertView.findViewById(R.id.text)).setText(list.get(position).getName());
        return convertView;
    }
}
