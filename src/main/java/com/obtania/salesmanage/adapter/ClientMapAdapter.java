/*
 * Renders a list of Customers with contact details, account manager, next visit time and distance
 * from a center point. The center coordinates come from the constructor or from setLat and setLng.
 * A list of customer ids (calledCustomers) picks which rows get a highlighted background.
 * selfNotify replaces the id list and dateNotify replaces the data, and each then triggers a
 * redraw. Distance uses the Baidu map DistanceUtil and is shown in meters below 1000 and in
 * kilometers above.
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

public class ClientMapAdapter extends BaseAdapter {
    private final Context context;
    private List<Customers> customersList;
    /**
     * Center point used for the distance text. A null value, or a latitude of exactly 0, makes
     * every row show "distance unknown".
     */
    private Double lat, lng;
    /**
     * Customer ids whose rows get the highlight color, matched with contains against each
     * customer's cid.
     */
    private List<String> calledCustomers;

    public ClientMapAdapter(Context context, List<Customers> list, Double centerlat, Double centerlng, List<String>
            calledCustomers) {
        this.context = context;
        this.customersList = list;
        this.lat = centerlat;
        this.lng = centerlng;
        this.calledCustomers = calledCustomers;
    }

    @Override
    public int getCount() {
        // There is no null check here, so customersList must be non-null whenever the list view
        // asks for rows.
        return customersList.size();
    }

    @Override
    public Object getItem(int i) {
        return customersList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final ViewHolder viewHolder;
        if (view == null) {
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.item_cus_list, null);
            viewHolder.holeLayout = view.findViewById(R.id.detail_message_layout);
            viewHolder.companyname = view.findViewById(R.id.name);
            viewHolder.distance = view.findViewById(R.id.distance);
            viewHolder.addresstv = view.findViewById(R.id.address);
            viewHolder.tel = view.findViewById(R.id.tel);
            viewHolder.mobel = view.findViewById(R.id.mobile);
            viewHolder.xialaLayout = view.findViewById(R.id.xiala_la);
            viewHolder.imag = view.findViewById(R.id.ima);
            viewHolder.contactname = view.findViewById(R.id.contact_name);
            viewHolder.rellayout = view.findViewById(R.id.rel_layout);
            viewHolder.gonghai = view.findViewById(R.id.layout);
            viewHolder.gaoyixiang = view.findViewById(R.id.image_logo);
            viewHolder.typetv = view.findViewById(R.id.type_tv);
            viewHolder.manager = view.findViewById(R.id.manager_name);
            viewHolder.nextTime = view.findViewById(R.id.next_time);
            // The holder is kept in the tag so recycled rows reuse the looked-up views.
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        final Customers customers = customersList.get(i);
        // Both branches set a background, so a recycled view never keeps the previous customer's
        // highlight.
        if (calledCustomers.contains(customers.getCid())) {
            viewHolder.holeLayout.setBackgroundResource(R.color.search_bg);
        } else {
            viewHolder.holeLayout.setBackgroundResource(R.color.white);
        }
        if (!TextUtils.isEmpty(customers.getName())) {
            viewHolder.companyname.setText(customers.getName());
        } else {
            viewHolder.companyname.setText("未填写");
        }
        // A can_view_detail value of exactly 1 draws the name in black; any other value draws it
        // in light gray.
        if (customers.getCan_view_detail() == 1) {
            viewHolder.companyname.setTextColor(context.getResources().getColor(R.color.black));
        } else {
            viewHolder.companyname.setTextColor(context.getResources().getColor(R.color.light_gray2));
        }
        if (!TextUtils.isEmpty(customers.getAddr())) {
            viewHolder.addresstv.setText(customers.getAddr());
        } else {
            viewHolder.addresstv.setText("未填写");

        }
        if (!TextUtils.isEmpty(customers.getTel())) {
            viewHolder.tel.setText(customers.getTel());
        } else {
            viewHolder.tel.setText("未填写");
        }
        if (!TextUtils.isEmpty(customers.getMobile())) {
            viewHolder.mobel.setText(customers.getMobile());
        } else {
            viewHolder.mobel.setText("未填写");

        }
        if (!TextUtils.isEmpty(customers.getContactname())) {
            viewHolder.contactname.setText(customers.getContactname());
        } else {
            viewHolder.contactname.setText("未填写");

        }
        // Only latitude is compared with 0; a zero longitude with a nonzero latitude still
        // computes a distance.
        if (lat == null || lng == null || lat == 0) {
            viewHolder.distance.setText("距离未知");
        } else {
            LatLng center = new LatLng(lat, lng);
            // Double.parseDouble throws on a null or non-numeric string, so whenever the center is
            // known every customer needs numeric lat and lng strings.
            LatLng pt1 = new LatLng(Double.parseDouble(customers.getLat()), Double.parseDouble(customers.getLng()));
            String distance = "距您" + distance(center, pt1);
            viewHolder.distance.setText(distance);
        }
        // These two sections are always hidden in this list, and the manager line is always shown.
        viewHolder.gonghai.setVisibility(View.GONE);
        viewHolder.gaoyixiang.setVisibility(View.GONE);
        ((LinearLayout) viewHolder.manager.getParent()).setVisibility(View.VISIBLE);
        viewHolder.manager.setText("客户经理：" + customers.getManager_name());

        // The text is cleared when there is no time, so a recycled row does not show another
        // customer's visit.
        if (!TextUtils.isEmpty(customers.getLatest_time())){
            viewHolder.nextTime.setText("下次上门：" + customers.getLatest_time());
        }else{
            viewHolder.nextTime.setText("");
        }
        return view;
    }

    /**
     * Neither setter refreshes the list. The new center only appears once rows are rebound, for
     * example after selfNotify or dateNotify.
     */
    public void setLng(Double lng) {
        this.lng = lng;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    /**
     * DistanceUtil returns meters. For example, 523.456 becomes "523.46米", and 2345.6 is divided
     * to 2.3456 and becomes "2.35公里". The "#.00" pattern drops the leading zero, so 0.5 m shows as
     * ".50米".
     */
    private String distance(LatLng a, LatLng b) {
        double distance = DistanceUtil.getDistance(a, b);

        if (distance < 1000) {
            return new DecimalFormat("#.00").format(distance) + "米";
        } else {
            return new DecimalFormat("#.00").format(distance / 1000) + "公里";
        }
    }

    private class ViewHolder {
        private TextView companyname, distance, addresstv, tel, mobel, contactname, typetv, manager, nextTime;
        private LinearLayout xialaLayout, holeLayout, gonghai;
        private ImageView imag, gaoyixiang;
        private RelativeLayout rellayout;
    }

    /**
     * Replaces the highlighted-id list and redraws the rows so their backgrounds follow it.
     */
    public void selfNotify(List<String> callCustomers) {
        this.calledCustomers = callCustomers;
        this.notifyDataSetChanged();
    }

    /**
     * Swaps in a new customer list and redraws the rows. The distance center stays unchanged.
     */
    public void dateNotify(List<Customers> datasource) {
        this.customersList = datasource;
        this.notifyDataSetChanged();
    }
}
