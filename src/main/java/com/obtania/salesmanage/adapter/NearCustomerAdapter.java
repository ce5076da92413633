/*
 * Shows a list of nearby customers, each row with name, contact fields, distance from the user's
 * position and a status badge. getView fills a recycled or newly inflated row from the Customers
 * at that position and shades rows whose id appears in calledList. The user's coordinates come
 * from the constructor or from setLat and setLng, and distance formats the metre value from the
 * Baidu map SDK's DistanceUtil. dateNotify and selfNotify swap the customer list or the called
 * list and redraw.
 */
package com.obtania.salesmanage.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.model.Customers;

import java.text.DecimalFormat;
import java.util.List;

public class NearCustomerAdapter extends BaseAdapter {
    private final Context context;
    private List<Customers> customersList;
    private Double lat;
    private Double lng;
    /**
     * Ids of customers whose rows get the search_bg background; each customer's cid is matched
     * against it with List.contains.
     */
    private List<String> calledList;

    public NearCustomerAdapter(Context context, List<Customers> customersList, Double lat, Double lng, List<String> calledList) {
        this.context = context;
        this.customersList = customersList;
        this.lat = lat;
        this.lng = lng;
        this.calledList = calledList;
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

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view;
        // The holder caches every child lookup once per inflated row, and later binds reuse it
        // through the view tag.
        if (convertView == null) {
            holder = new ViewHolder();
            //获取布局对象
            view = LayoutInflater.from(context).inflate(R.layout.item_cus_list, null);

            holder.holeLayout = view.findViewById(R.id.detail_message_layout);
            holder.companyname = view.findViewById(R.id.name);
            holder.distance = view.findViewById(R.id.distance);
            holder.addresstv = view.findViewById(R.id.address);
            holder.tel = view.findViewById(R.id.tel);
            holder.mobel = view.findViewById(R.id.mobile);
            holder.xialaLayout = view.findViewById(R.id.xiala_la);
            holder.imag = view.findViewById(R.id.ima);
            holder.contactname = view.findViewById(R.id.contact_name);
            holder.rellayout = view.findViewById(R.id.rel_layout);
            holder.gonghai = view.findViewById(R.id.layout);
            holder.gaoyixiang = view.findViewById(R.id.image_logo);
            holder.typetv = view.findViewById(R.id.type_tv);

            //为转换视图设置tag
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        Customers customers = customersList.get(position);
        // Both branches set a background, because a recycled row would otherwise keep the shading
        // of the customer it showed before.
        if (calledList.contains(customers.getCid())) {
            holder.holeLayout.setBackgroundResource(R.color.search_bg);
        } else {
            holder.holeLayout.setBackgroundResource(R.color.white);
        }
        // Each text field falls back to the same placeholder text when its value is null or empty,
        // so recycled rows never show a previous customer's text.
        if (!TextUtils.isEmpty(customers.getName())) {
            holder.companyname.setText(customers.getName());
        } else {
            holder.companyname.setText("未填写");
        }
        if (!TextUtils.isEmpty(customers.getAddr())) {
            holder.addresstv.setText(customers.getAddr());
        } else {
            holder.addresstv.setText("未填写");
        }
        if (!TextUtils.isEmpty(customers.getTel())) {
            holder.tel.setText(customers.getTel());
        } else {
            holder.tel.setText("未填写");
        }
        if (!TextUtils.isEmpty(customers.getMobile())) {
            holder.mobel.setText(customers.getMobile());
        } else {
            holder.mobel.setText("未填写");
        }
        if (!TextUtils.isEmpty(customers.getContactname())) {
            holder.contactname.setText(customers.getContactname());
        } else {
            holder.contactname.setText("未填写");
        }
        // Distance is shown only when both of the user's coordinates are set; the customer's
        // coordinates are held as strings and parsed with Double.parseDouble.
        if (lat != null && lng != null) {
            holder.distance.setText("距您" + distance(new LatLng(lat, lng), new LatLng(Double.parseDouble(customers.getLat()), Double.parseDouble(customers.getLng()))));
        } else {
            holder.distance.setText("距离未知");
        }
        // Status 2 shows the image_logo badge and hides the text badge; statuses 1, 4, 5 and 6
        // each get their own background, colour and label, and every other value falls back to the
        // yellow border style. Visibility is set in both branches so a recycled row shows only one
        // badge.
        if (2 == customers.getCheckstatus()) {
            holder.gaoyixiang.setVisibility(View.VISIBLE);
            holder.gonghai.setVisibility(View.GONE);
        } else {
            if (1 == customers.getCheckstatus()) {
                holder.gonghai.setBackground(context.getResources().getDrawable(R.drawable.apply_order_shape));
                holder.typetv.setTextColor(context.getResources().getColor(R.color.apply_order));
                holder.typetv.setText("待联系");
            } else if (4 == customers.getCheckstatus()) {
                holder.gonghai.setBackground(context.getResources().getDrawable(R.drawable.apply_order_shape));
                holder.typetv.setTextColor(context.getResources().getColor(R.color.apply_order));
                holder.typetv.setText("申请成单");
            } else if (5 == customers.getCheckstatus()) {
                holder.gonghai.setBackground(context.getResources().getDrawable(R.drawable.already_order_shape));
                holder.typetv.setTextColor(context.getResources().getColor(R.color.already_order));
                holder.typetv.setText("已成单");
            } else if (6 == customers.getCheckstatus()) {
                holder.gonghai.setBackground(context.getResources().getDrawable(R.drawable.rejected_order_shape));
                holder.typetv.setTextColor(context.getResources().getColor(R.color.rejected_order));
                holder.typetv.setText("成单驳回");
            } else {
                holder.gonghai.setBackground(context.getResources().getDrawable(R.drawable.border_yellow_shape));
                holder.typetv.setTextColor(context.getResources().getColor(R.color.gonghai));
                holder.typetv.setText("公海数据");
            }
            holder.gonghai.setVisibility(View.VISIBLE);
            holder.gaoyixiang.setVisibility(View.GONE);
        }
        return view;
    }

    public void setLng(Double lng) {
        this.lng = lng;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    /**
     * Below 1000 m the value is printed in metres; otherwise it is divided by 1000 and printed in
     * kilometres, both with two decimals from the pattern #.00, so 1500 m becomes 1.50 followed by
     * the kilometre unit.
     */
    private String distance(LatLng latLng, LatLng latLng1) {
        Double dis = DistanceUtil.getDistance(latLng, latLng1);
        if (dis < 1000.00) {
            return new DecimalFormat("#.00").format(dis) + "米";
        } else {
            return new DecimalFormat("#.00").format(dis / 1000.00) + "公里";
        }
    }

    /**
     * Replaces the called-id list and redraws; in getView only the row background depends on it.
     */
    public void selfNotify(List<String> calledAteList) {
        this.calledList = calledAteList;
        notifyDataSetChanged();
    }

    /**
     * Replaces the customer list and redraws; getCount reads its size directly, so the list passed
     * here must not be null.
     */
    public void dateNotify(List<Customers> customersList) {
        this.customersList = customersList;
        notifyDataSetChanged();
    }

    private class ViewHolder {
        TextView companyname;
        TextView distance;
        TextView addresstv;
        TextView tel;
        TextView mobel;
        TextView contactname;
        ImageView imag;
        LinearLayout xialaLayout;
        RelativeLayout rellayout;
        LinearLayout gonghai;
        ImageView gaoyixiang;
        TextView typetv;
        LinearLayout holeLayout;
    }
}
