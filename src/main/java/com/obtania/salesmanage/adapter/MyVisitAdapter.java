/*
 * Adapter for a ListView that draws one rounded card per visit record. Each card shows the
 * customer, the visiting salesperson, the assistant, the follower and the visit time, plus a
 * status label coloured by its status code. Four action buttons appear according to a per-record
 * permission map: three open other screens with the record's ids, and delete asks for
 * confirmation, sends a server request, then drops the row locally on success. The list is held by
 * reference, and setList and setNewDate only swap that reference, so the caller must call
 * notifyDataSetChanged afterwards for the rows to redraw.
 */
package com.obtania.salesmanage.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Outline;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.Request;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.model.VisitCustomerModel;
import com.obtania.salesmanage.ui.activity.AddRecordActivity;
import com.obtania.salesmanage.ui.activity.UpdateVisitActivity;
import com.obtania.salesmanage.ui.activity.UpdateVisitFriendActivity;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.SharePreferencesUtil;

import java.util.HashMap;
import java.util.List;

public class MyVisitAdapter extends BaseAdapter {
    private List<VisitCustomerModel> list;
    private Context context;

    public List<VisitCustomerModel> getList() {
        return list;
    }

    public void setList(List<VisitCustomerModel> list) {
        this.list = list;
    }

    public void setNewDate(List<VisitCustomerModel> list) {// 刷新数据
        this.list = list;
    }

    /**
     * The raw List is stored unchecked, so its elements must be VisitCustomerModel or getView
     * fails on its assignment from list.get.
     */
    public MyVisitAdapter(Context context, List fightrecord2List) {
        this.context = context;
        this.list = fightrecord2List;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, so the adapter can be attached before any data has
        // arrived.
        return null == list ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        // No bounds check; the ListView only asks for positions from 0 to getCount() - 1.
        return list.get(position);
    }

    /**
     * 设置圆角
     */
    private void addOutlineProvider(View view){
        // Converts 10dp to pixels for the corner radius, e.g. density 3.0 gives 30 px, while 2.625
        // gives 26.25, which the int cast truncates to 26.
        final int dimens = (int)(10 * view.getContext().getResources().getDisplayMetrics().density);
        ViewOutlineProvider viewOutlineProvider = new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // The outline is inset one pixel on the left, right and bottom edges but not the
                // top, with the corners rounded by the radius computed above.
                outline.setRoundRect(1, 0 ,view.getWidth() - 1 , view.getHeight() -1 ,dimens);
            }
        };
        // The item layout must contain a view with id root; clipping to the outline makes its
        // children follow the rounded corners.
        View root = view.findViewById(R.id.root);
        root.setOutlineProvider(viewOutlineProvider);
        root.setClipToOutline(true);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Only a fresh view is inflated, rounded and looked up; a recycled view already carries
        // its holder in the tag, so that work runs once per view.
        if (convertView == null) {
            MyHolder holder = new MyHolder();
            convertView = View.inflate(context, R.layout.item_visit, null);
            addOutlineProvider(convertView);
            holder.name = convertView.findViewById(R.id.name);
            holder.check_status_tv = convertView.findViewById(R.id.check_status_tv);
            holder.sale_name_hit = convertView.findViewById(R.id.sale_name_hit);
            holder.sale_name_tv = convertView.findViewById(R.id.sale_name_tv);
            holder.sale_friend_name_hint = convertView.findViewById(R.id.sale_friend_name_hint);
            holder.sale_friend_name_tv = convertView.findViewById(R.id.sale_friend_name_tv);
            holder.sale_follow_name_hint = convertView.findViewById(R.id.sale_follow_name_hint);
            holder.sale_follow_name_tv = convertView.findViewById(R.id.sale_follow_name_tv);
            holder.visit_time_hit = convertView.findViewById(R.id.visit_time_hit);
            holder.visit_time_tv = convertView.findViewById(R.id.visit_time_tv);
            holder.delete_visit_ll = convertView.findViewById(R.id.delete_visit_ll);
            holder.update_visit_ll = convertView.findViewById(R.id.update_visit_ll);
            holder.add_visit_ll = convertView.findViewById(R.id.add_visit_ll);
            holder.edit_visit_friend_ll = convertView.findViewById(R.id.edit_visit_friend_ll);

            convertView.setTag(holder);
        }
        // Every field below is rewritten on each bind, because a recycled view may still show an
        // earlier record.
        MyHolder holder = (MyHolder) convertView.getTag();
        final VisitCustomerModel visitCustomerModel = list.get(position);
        // TextUtils.isEmpty treats both null and "" as empty, so either shows the placeholder text
        // instead of a blank.
        holder.name.setText(TextUtils.isEmpty(visitCustomerModel.getCustomer_name()) ? "未填写" : visitCustomerModel.getCustomer_name());
        if (!TextUtils.isEmpty(visitCustomerModel.getVisit_status_name())) {
            holder.check_status_tv.setVisibility(View.VISIBLE);
            holder.check_status_tv.setText(visitCustomerModel.getVisit_status_name());
        } else {
            holder.check_status_tv.setVisibility(View.GONE);
        }
        // Status "0", "1" and "2" pick half-transparent, green and red; getVisit_status must not
        // be null, since equals is called on it.
        if (visitCustomerModel.getVisit_status().equals("0")) {
            holder.check_status_tv.setTextColor(context.getResources().getColor(R.color.transparent_half_background));
        } else if (visitCustomerModel.getVisit_status().equals("1")) {
            holder.check_status_tv.setTextColor(context.getResources().getColor(R.color.green_black));//  绿色
        } else if (visitCustomerModel.getVisit_status().equals("2")) {
            holder.check_status_tv.setTextColor(context.getResources().getColor(R.color.theme_red));// 红色
        }
        holder.sale_name_hit.setText("上门销售：");
        holder.sale_name_tv.setText(TextUtils.isEmpty(visitCustomerModel.getUid_name()) ? "未填写" : visitCustomerModel.getUid_name());
        holder.sale_friend_name_hint.setText("陪访：");
        holder.sale_friend_name_tv.setText(TextUtils.isEmpty(visitCustomerModel.getAssist_name()) ? "未填写" : visitCustomerModel.getAssist_name());
        holder.sale_follow_name_hint.setText("跟访：");
        holder.sale_follow_name_tv.setText(TextUtils.isEmpty(visitCustomerModel.followvisit_name) ? "未填写" : visitCustomerModel.followvisit_name);
        holder.visit_time_hit.setText("上门时间：");
        holder.visit_time_tv.setText(TextUtils.isEmpty(visitCustomerModel.getVisittime()) ? "未填写" : visitCustomerModel.getVisittime());
        HashMap<String, Integer> btn_jurisdiction = visitCustomerModel.getBtn_jurisdiction();
        // Each map value is an Integer unboxed for the comparison, so the map and each of these
        // four keys must be present; 1 shows the button and any other value hides it.
        if (btn_jurisdiction.get("del_visit") == 1) {
            holder.delete_visit_ll.setVisibility(View.VISIBLE);
        } else {
            holder.delete_visit_ll.setVisibility(View.GONE);
        }
        if (btn_jurisdiction.get("edit_visit") == 1) {
            holder.update_visit_ll.setVisibility(View.VISIBLE);
        } else {
            holder.update_visit_ll.setVisibility(View.GONE);
        }
        if (btn_jurisdiction.get("edit_joint_work") == 1) {
            holder.edit_visit_friend_ll.setVisibility(View.VISIBLE);
        } else {
            holder.edit_visit_friend_ll.setVisibility(View.GONE);
        }
        if (btn_jurisdiction.get("add_visit") == 1) {
            holder.add_visit_ll.setVisibility(View.VISIBLE);
        } else {
            holder.add_visit_ll.setVisibility(View.GONE);
        }
        // Listeners are set again on every bind so that a recycled view acts on the record
        // captured here, not the one it showed before.
        holder.delete_visit_ll.setOnClickListener(view ->
                new AlertDialog.Builder(context).setTitle("提示")
                        .setMessage("确认删除该条记录吗?")
                        .setPositiveButton(R.string.confirm, (dialog, which) ->
                                toDeleteVisit(visitCustomerModel.getId(), position))
                        .setNegativeButton(R.string.cancle, (dialog, which) -> {
                        })
                        .create().show()
        );
        //跳到修改拜访页面
        holder.update_visit_ll.setOnClickListener(view -> {
            // The edit screen receives both the customer id (cid) and this visit's id (vid).
            Intent intent = new Intent(context, UpdateVisitActivity.class);
            intent.putExtra("cid", visitCustomerModel.getCid());
            intent.putExtra("vid", visitCustomerModel.getId());
            context.startActivity(intent);
        });
        //编辑陪访
        holder.edit_visit_friend_ll.setOnClickListener(view -> {
            Intent intent = new Intent(context, UpdateVisitFriendActivity.class);
            intent.putExtra("cid", visitCustomerModel.getCid());
            intent.putExtra("vid", visitCustomerModel.getId());
            context.startActivity(intent);
        });
        // 添加拜访记录
        holder.add_visit_ll.setOnClickListener(view -> {
            // Adding a record passes only the customer id, as no visit exists yet.
            Intent intent = new Intent(context, AddRecordActivity.class);
            intent.putExtra("cid", visitCustomerModel.getCid());
            context.startActivity(intent);
        });
        return convertView;
    }

    /**
     * 删除拜访记录
     *
     * @param vid 拜访id
     */
    private void toDeleteVisit(String vid, int position) {
        // Parameters are appended starting with '&', so the base URL is expected to already carry
        // a query part; id and token are not encoded.
        String url = Constants.DELETE_VISIT_URL + "&id=" + vid +
                "&token=" + SharePreferencesUtil.getInstance().getStringValue(Constants.USERTOKEN);

        // A POST whose parameters travel in the URL; the success lambda runs with the parsed JSON
        // response.
        MyJsonObjectRequest myRequest = new MyJsonObjectRequest(Request.Method.POST, url,
                response -> {
                    // result 0 means success. The row with this id is removed locally and
                    // the list redraws without reloading from the server.
                    if (0 == response.optInt("result"))  {
                        // The row is found by id, not by the clicked position, so the right row
                        // goes even if positions shifted while the request was in flight; only the
                        // first match is removed.
                        for (int i = 0; i < list.size(); i++) {
                            if (TextUtils.equals(vid, list.get(i).getId())) {
                                list.remove(i);
                                notifyDataSetChanged();
                                break;
                            }
                        }
                    } else {
                        // On any non-zero result the server's message is shown and the list stays
                        // unchanged.
                        Toast.makeText(context, response.optString("message"), Toast.LENGTH_SHORT).show();
                    }
                }, error ->
                Toast.makeText(context, R.string.netbroken, Toast.LENGTH_SHORT).show());
        // Caching is turned off so each delete reaches the server.
        myRequest.setShouldCache(false);
        HelperVolley.getInstance().getRequestQueue().add(myRequest);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just its position, so ids change whenever a row is removed.
        return position;
    }

    /**
     * Holds the looked-up child views of one card so getView need not search the layout again.
     */
    class MyHolder {
        TextView name;
        TextView check_status_tv;
        TextView sale_name_hit;
        TextView sale_name_tv;
        TextView sale_friend_name_hint;
        TextView sale_friend_name_tv;
        TextView sale_follow_name_hint;
        TextView sale_follow_name_tv;
        TextView visit_time_hit;
        TextView visit_time_tv;
        LinearLayout delete_visit_ll;
        LinearLayout update_visit_ll;
        LinearLayout add_visit_ll;
        LinearLayout edit_visit_friend_ll;
    }

}
