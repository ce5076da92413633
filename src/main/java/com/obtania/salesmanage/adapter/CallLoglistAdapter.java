/*
 * Binds call log entries into the visit_recorditems row. The user name, status and intention
 * status each go behind a fixed label, and call time and call info fill the date1 and date2 views.
 * getCount, getItem and getView read the current list directly.
 */
package com.obtania.salesmanage.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obtania.salesmanage.R;
import com.obtania.salesmanage.model.CallLog;

import java.util.List;

/**
 * Call log rows of the old customer screen, in the five-line row of Vistlistadapter. setnewdata
 * only swaps the list, so notifyDataSetChanged must follow.
 */
public class CallLoglistAdapter extends BaseAdapter {
    private List<CallLog> list;
    private final Context context;

    public CallLoglistAdapter(List<CallLog> list, Context context) {
        this.list = list;
        this.context = context;
    }

    /**
     * Without a following notifyDataSetChanged the ListView keeps rows drawn from the old list
     * while getCount already reports the new size.
     */
    public void setnewdata(List<CallLog> list) {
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
            // Rows are inflated once and reused, and all five texts are set on every bind, so
            // nothing from an earlier entry remains.
            convertView = View.inflate(context, R.layout.visit_recorditems, null);
        }
        CallLog log = list.get(position);
        ((TextView) convertView.findViewById(R.id.smxs)).setText("联系销售：" + log.getUsername());
        ((TextView) convertView.findViewById(R.id.pfxs)).setText("通话情况：" + log.getStatus());
        ((TextView) convertView.findViewById(R.id.bflex)).setText("意向状态：" + log.getIntentionstatus());
        ((TextView) convertView.findViewById(R.id.date1)).setText(log.getCalltime());
        ((TextView) convertView.findViewById(R.id.date2)).setText(log.getCallinfo());
        return convertView;
    }
}
