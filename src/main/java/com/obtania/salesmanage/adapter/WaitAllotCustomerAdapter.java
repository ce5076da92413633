/*
 * Lists customers waiting for allotment, one WaitAllotCustomer per row, recycling row views
 * through a Holder kept in the view tag. Each row offers two actions. The map icon starts
 * AllotMapActivity with the whole record as the "model" extra. The allot area goes through the
 * adapter's own onClick to the Callback given to the constructor, with the row position stored as
 * that view's tag for the callback to read. setList and setnewDate both just replace the list
 * reference.
 */
package com.obtania.salesmanage.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtania.salesmanage.R;
import com.obtania.salesmanage.model.WaitAllotCustomer;
import com.obtania.salesmanage.ui.activity.AllotMapActivity;

import java.util.List;

public class WaitAllotCustomerAdapter extends BaseAdapter implements View.OnClickListener {

    Context context;
    List<WaitAllotCustomer> list;

    public List<WaitAllotCustomer> getList() {
        return list;
    }

    public void setList(List<WaitAllotCustomer> list) {
        this.list = list;

    }

    public void setnewDate(List<WaitAllotCustomer> list) {
        this.list=list;
    }

    private final Callback mCallback;


    public interface Callback {
        void click(View v);
    }

    /**
     * The raw List is accepted unchecked; its elements are cast to WaitAllotCustomer only when
     * getView reads them. A null callback makes allot clicks do nothing.
     */
    public WaitAllotCustomerAdapter(Context context, List list, Callback callback) {

        this.context = context;
        this.list = list;
        mCallback = callback;
    }

    @Override
    public int getCount() {

        // A null list counts as empty, so the ListView can be attached before data arrives;
        // getItem and getView still need a non-null list.
        if (list == null) {
            return 0;
        } else {
            return list.size();
        }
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
        Holder holder;
        if (convertView == null) {
            holder = new Holder();
            convertView = View.inflate(context, R.layout.wait_allot_customer_lv, null);
            holder.companyname = convertView.findViewById(R.id.company_name_tv);
            holder.officearae = convertView.findViewById(R.id.office_area_tv);
            holder.customertype = convertView.findViewById(R.id.customer_type_tv);
            holder.business = convertView.findViewById(R.id.business_tv);
            holder.callservice = convertView.findViewById(R.id.call_service_tv);
            holder.companyaddress = convertView.findViewById(R.id.company_address_tv);
            holder.allotmanager = convertView.findViewById(R.id.allot_manager);
            holder.map = convertView.findViewById(R.id.allot_map);


            holder.createtime = convertView.findViewById(R.id.create_time_tv);
            holder.manager = convertView.findViewById(R.id.customer_manager_tv);

            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        final WaitAllotCustomer waitAllotCustomer = list.get(position);
        holder.companyname.setText(waitAllotCustomer.getName());
        holder.officearae.setText(waitAllotCustomer.getOfficename());
        holder.customertype.setText(waitAllotCustomer.getCustomertypename());
        holder.business.setText(waitAllotCustomer.getSalername());
        holder.callservice.setText(waitAllotCustomer.getCsname());
        holder.companyaddress.setText(waitAllotCustomer.getAddr());
        // The position tag is rewritten on every bind, so a recycled row reports its current
        // position, not the one it was first made for.
        holder.allotmanager.setOnClickListener(this);
        holder.allotmanager.setTag(position);
        // A fresh listener per bind captures this row's record; passing the record to putExtra
        // needs WaitAllotCustomer to be Serializable or Parcelable.
        holder.map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(context, AllotMapActivity.class);
                intent.putExtra("model",waitAllotCustomer);
                context.startActivity(intent);

            }
        });

        if (!TextUtils.isEmpty(waitAllotCustomer.getCreatetime())){
            holder.createtime.setText(waitAllotCustomer.getCreatetime());
        }else{
            holder.createtime.setText("");
        }
        // A missing manager name shows the unassigned label instead of a blank.
        if (!TextUtils.isEmpty(waitAllotCustomer.getCmname())){
            holder.manager.setText(waitAllotCustomer.getCmname());
        }else{
            holder.manager.setText("未分配");
        }
        return convertView;
    }

    class Holder {
        TextView createtime,manager;
        TextView companyname;
        TextView officearae;
        TextView customertype;
        TextView business;
        TextView callservice;
        TextView companyaddress;
        LinearLayout allotmanager;
        ImageView map;
    }

    /**
     * Receives only allot-area clicks, since that is the only view given this adapter as its
     * listener.
     */
    @Override
    public void onClick(View view) {
        if (mCallback != null) {
            mCallback.click(view);
        }
    }
}
