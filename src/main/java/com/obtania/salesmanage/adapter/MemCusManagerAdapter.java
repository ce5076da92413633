/*
 * Shows WaitVisitCustomer records in rows of mem_cus_manager_item and wires an action to each row.
 * The flag string given to the constructor picks the controls a row shows: "1" adds a last-visit
 * line, "2" swaps the status, clock-in and add-record controls for a follow button, and other
 * values keep status, clock-in and add-record. The clock-in and add-record buttons start
 * DakaActivity and AddVisitRecordActivity with the customer's cid, and each is enabled from that
 * customer's own permission flag. The follow button sends a Volley request through toFollow; on a
 * zero result it drops that customer from the list and redraws.
 */
package com.obtania.salesmanage.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obtania.salesmanage.R;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.model.WaitVisitCustomer;
import com.obtania.salesmanage.ui.activity.AddVisitRecordActivity;
import com.obtania.salesmanage.ui.activity.DakaActivity;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.SharePreferencesUtil;

import java.util.List;

/**
 * 客户管理adapter
 */
public class MemCusManagerAdapter extends BaseAdapter implements View.OnClickListener {
    //上下文
    private Context context;
    //数据
    private List<WaitVisitCustomer> list;
    //跳转类型
    private String flag;
    //角色
    private int role;
    //监听接口
    private final Callback mCallback;

    /**
     * Both are reassigned on every toFollow call, so they refer only to the most recent request
     * and the shared queue.
     */
    private MyJsonObjectRequest myJsonRequest;
    private HelperVolley helperVolley;

    public List<WaitVisitCustomer> getList() {
        return list;
    }

    /**
     * This setter and setNewDate below only swap the reference and do not call
     * notifyDataSetChanged, so the caller must call it for the ListView to redraw.
     */
    public void setList(List<WaitVisitCustomer> list) {
        this.list = list;
    }

    public void setNewDate(List<WaitVisitCustomer> list){
        this.list = list;
    }


    /**
     * The list parameter is raw-typed, so its elements are first treated as WaitVisitCustomer when
     * a row is bound. A list of another type fails in getView, not here.
     */
    public MemCusManagerAdapter(Context context, List list, int role, String flag, Callback mCallback) {
        this.context = context;
        this.list = list;
        this.role = role;
        this.flag = flag;
        this.mCallback = mCallback;
    }
    @Override
    public int getCount() {
        // A null list, such as one left by setList(null), counts as empty, so the ListView draws
        // no rows.
        if (list == null){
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
        MyHolder holder;
        if (convertView == null){
            holder = new MyHolder();
            convertView = View.inflate(context, R.layout.mem_cus_manager_item,null);
            holder.companyName = convertView.findViewById(R.id.company_name_tv);
            holder.linkmanTv = convertView.findViewById(R.id.company_linkman_tv);
            holder.phoneTv = convertView.findViewById(R.id.company_phone_tv);
            holder.cityTv = convertView.findViewById(R.id.company_city_tv);
            holder.addressTv = convertView.findViewById(R.id.company_address_tv);
            holder.visit_time_rl = convertView.findViewById(R.id.visit_time_rl);
            holder.recentlyDate = convertView.findViewById(R.id.visit_time_tv);
            holder.status_rl = convertView.findViewById(R.id.status_rl);
            holder.clockInLayout = convertView.findViewById(R.id.daka_layout);
            holder.addRecordLayout = convertView.findViewById(R.id.add_record_layout);
            holder.add_follow_layout = convertView.findViewById(R.id.add_follow_layout);
            holder.status_tv = convertView.findViewById(R.id.status_tv);
            holder.other_layout = convertView.findViewById(R.id.other_layout);
            convertView.setTag(holder);
        }else{
            holder = (MyHolder) convertView.getTag();
        }
        final WaitVisitCustomer customer = list.get(position);
        // A can_view_detail of 0 greys the company name; any other value shows it in black.
        if (customer.getCan_view_detail() == 0){
            holder.companyName.setTextColor(context.getResources().getColor(R.color.color_9));
        } else {
            holder.companyName.setTextColor(context.getResources().getColor(R.color.black));
        }
        // Each text field falls back to the same placeholder when its value is null or empty.
        String s1 = TextUtils.isEmpty(customer.getName()) ? "暂无数据" : customer.getName();
        holder.companyName.setText(s1);
        String s2 = TextUtils.isEmpty(customer.getContactname()) ? "暂无数据" : customer.getContactname();
        holder.linkmanTv.setText(s2);
        // The phone line prefers mobile, then tel, then the placeholder. For example, an empty
        // mobile with tel set shows the tel.
        String s3 = TextUtils.isEmpty(customer.getMobile()) ? (TextUtils.isEmpty(customer.getTel()) ? "暂无数据" : customer.getTel()) : customer.getMobile();
        holder.phoneTv.setText(s3);
        String s4 = TextUtils.isEmpty(customer.getCityname()) ? "暂无数据" : customer.getCityname();
        holder.cityTv.setText(s4);
        String s5 = TextUtils.isEmpty(customer.getAddr()) ? "暂无数据" : customer.getAddr();
        holder.addressTv.setText(s5);
        // "1".equals tolerates a null flag, but the flag.equals calls below need flag to be
        // non-null.
        if ("1".equals(flag)){
            holder.visit_time_rl.setVisibility(View.VISIBLE);
            String s6 = TextUtils.isEmpty(customer.getLast_time()) ? "暂无数据" : customer.getLast_time();
            holder.recentlyDate.setText(s6);
        }else {
            holder.visit_time_rl.setVisibility(View.GONE);
        }
        // Every branch sets all four visibilities, because a recycled row keeps the previous row's
        // state.
        if (flag.equals("2")){
            holder.status_rl.setVisibility(View.GONE);
            holder.clockInLayout.setVisibility(View.GONE);
            holder.addRecordLayout.setVisibility(View.GONE);
            holder.add_follow_layout.setVisibility(View.VISIBLE);
        } else {
            holder.status_rl.setVisibility(View.VISIBLE);
            holder.status_tv.setText(customer.getScm_status_name());
            holder.clockInLayout.setVisibility(View.VISIBLE);
            holder.addRecordLayout.setVisibility(View.VISIBLE);
            holder.add_follow_layout.setVisibility(View.GONE);
        }
        // update enables or disables the layout and recolors its text. A disabled view does not
        // deliver clicks to its listener, so the intent below starts only when getCan_add_clock is
        // true. The listener is replaced on every bind, so it captures the customer now shown in
        // this row.
        update(holder.clockInLayout, customer.getCan_add_clock());
        holder.clockInLayout.setOnClickListener(v -> {
            Intent intent = new Intent(context, DakaActivity.class);
            intent.putExtra("cid",customer.getCid());
            intent.putExtra("name",customer.getName());
            intent.putExtra("addr",customer.getAddr());
            context.startActivity(intent);
        });
        update(holder.addRecordLayout, customer.getCan_add_visit());
        holder.addRecordLayout.setOnClickListener(v -> {
            Intent intent = new Intent(context, AddVisitRecordActivity.class);
            intent.putExtra("cid",customer.getCid());
            context.startActivity(intent);
        });
        // This check runs after the branch above and overrides it for flag "1": the other layout
        // is shown and the follow button is hidden. For any other flag, a scm_status of 1 hides
        // the other layout and every other value shows it.
        if (flag.equals("1")){
            holder.other_layout.setVisibility(View.VISIBLE);
            holder.add_follow_layout.setVisibility(View.GONE);
        } else if (customer.getScm_status() == 1){
            holder.other_layout.setVisibility(View.GONE);
        } else {
            holder.other_layout.setVisibility(View.VISIBLE);
        }
        // The index is looked up when the row is tapped. It is passed on to toFollow, which
        // removes that customer after a successful request.
        holder.add_follow_layout.setOnClickListener(v -> {
            toFollow(list.indexOf(customer),customer.getCid());
        });
        return convertView;
    }

    /**
     * 更新按钮文字颜色和可用状态
     * @param viewGroup ViewGroup
     * @param enable 是否有效
     */
    private void update(ViewGroup viewGroup, boolean enable){
        // Only direct children are scanned, so a TextView nested inside another group keeps its
        // color. As ARGB ints, enabled text gets 0xFF4090DA and disabled text gets opaque white.
        viewGroup.setEnabled(enable);
        for (int i = 0; i < viewGroup.getChildCount(); i++){
            View childView = viewGroup.getChildAt(i);
            if (childView instanceof  TextView) {
                ((TextView) childView).setTextColor(enable ? 0xFF4090DA : 0xFFFFFFFF);
            }
        }
    }

    /**
     * Static, so a holder carries no reference to the adapter. One holder is created per inflated
     * row and found again through the view tag.
     */
    private static class MyHolder{
        TextView companyName;
        TextView linkmanTv;
        TextView phoneTv;
        TextView cityTv;
        TextView addressTv;
        TextView status_tv;
        TextView recentlyDate;
        RelativeLayout visit_time_rl;
        RelativeLayout status_rl;
        LinearLayout clockInLayout;
        LinearLayout addRecordLayout;
        LinearLayout add_follow_layout;
        LinearLayout other_layout;
    }

    public interface Callback{
        void click(View view);
    }

    /**
     * Passes the clicked view on to the Callback given at construction; the adapter adds no
     * handling of its own.
     */
    @Override
    public void onClick(View view) {
        mCallback.click(view);
    }

    /**
     * 添加跟踪
     * @param position
     * @param cid
     */
    private void toFollow(int position, String cid){
        helperVolley = HelperVolley.getInstance();
        // The item is read before the request is sent, so the response removes that object even if
        // the list shifts in between. The position must be a valid index at call time.
        final WaitVisitCustomer item = list.get(position);
        // The cid and the token read from shared preferences are appended to the base url with &
        // separators.
        String requesturl = Constants.MEMBER_CUSTOMER_CLIENT_FOLLOWUP +"&cid="+cid+"&token="+ SharePreferencesUtil.getInstance().getStringValue(Constants.USERTOKEN);
        myJsonRequest = new MyJsonObjectRequest(requesturl,
                response -> {
                    try {
                        int result = response.optInt("result");
                        // optInt returns 0 when the key is missing, so a response without a result
                        // is handled like a success. Both branches show the server's message.
                        if (result == 0) {
                            Toast.makeText(context,response.optString("message"),Toast.LENGTH_SHORT).show();
                            list.remove(item);
                            notifyDataSetChanged();
                        } else {
                            Toast.makeText(context, response.optString("message"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                },  error -> Toast.makeText(context,R.string.netbroken,Toast.LENGTH_SHORT).show());
        //设置JSON是否缓存数据
        myJsonRequest.setShouldCache(false);
        // Adding the request to the queue sends it without blocking; the listeners above run
        // later, after getView has returned.
        helperVolley.getRequestQueue().add(myJsonRequest);
    }
}
