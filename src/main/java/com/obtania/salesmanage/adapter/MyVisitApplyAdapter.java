/*
 * Adapter for a ListView of visit applications. Each card shows the customer, address, applicant,
 * planned time, description and an optional assistant row, plus claim or cancel-claim, clock-in
 * and path buttons. Those three buttons only forward the tapped item to the GetPlan2Assistant
 * listener, so it must be set first or taps do nothing. Pass and refuse buttons appear only when
 * btn_confirm is 1; after a confirmation dialog they send the review with status 2 or 3, and on
 * success the row is updated in place and the list redraws.
 */
package com.obtania.salesmanage.adapter;

import android.content.Context;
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

import com.obtania.salesmanage.R;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.model.VisitApplyListResultModel.VisitApply;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.SharePreferencesUtil;

import java.util.List;

public class MyVisitApplyAdapter extends BaseAdapter {
    private List<VisitApply> list;
    private Context context;
    /**
     * Filled in by toConfirm; myJsonRequest holds only the latest review request.
     */
    private HelperVolley helperVolley;
    private MyJsonObjectRequest myJsonRequest;

    public List<VisitApply> getList() {
        return list;
    }

    public void setList(List<VisitApply> list) {
        this.list = list;
    }

    public void setNewDate(List<VisitApply> list) {// 刷新数据
        this.list = list;
    }

    /**
     * The raw List must contain VisitApply items, since getView assigns list.get results to that
     * type.
     */
    public MyVisitApplyAdapter(Context context, List fightrecord2List) {
        this.context = context;
        this.list = fightrecord2List;
    }

    @Override
    public int getCount() {
        return null == list ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    /**
     * 设置圆角
     */
    private void addOutlineProvider(View view) {
        // 10dp in pixels, truncated by the int cast, e.g. density 2.625 gives 26.
        final int dimens = (int) (10 * view.getContext().getResources().getDisplayMetrics().density);
        ViewOutlineProvider viewOutlineProvider = new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(1, 0, view.getWidth() - 1, view.getHeight() - 1, dimens);
            }
        };
        View root = view.findViewById(R.id.root);
        root.setOutlineProvider(viewOutlineProvider);
        root.setClipToOutline(true);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Inflation, rounding and view lookups run once per new view; recycled views reuse the
        // holder from the tag.
        if (convertView == null) {
            MyHolder holder = new MyHolder();
            convertView = View.inflate(context, R.layout.item_visit_apply, null);
            addOutlineProvider(convertView);
            holder.name = convertView.findViewById(R.id.name);
            holder.check_status_tv = convertView.findViewById(R.id.check_status_tv);
            holder.sale_name_hit = convertView.findViewById(R.id.sale_name_hit);
            holder.sale_name_tv = convertView.findViewById(R.id.sale_name_tv);
            holder.sale_friend_name_hint = convertView.findViewById(R.id.sale_friend_name_hint);
            holder.sale_friend_name_tv = convertView.findViewById(R.id.sale_friend_name_tv);
            holder.visit_time_hit = convertView.findViewById(R.id.visit_time_hit);
            holder.visit_time_tv = convertView.findViewById(R.id.visit_time_tv);
            holder.addr = convertView.findViewById(R.id.addr);
            holder.together = convertView.findViewById(R.id.together);
            holder.get = convertView.findViewById(R.id.get);
            holder.clock_in = convertView.findViewById(R.id.clock_in);
            holder.check_path = convertView.findViewById(R.id.check_path);
            holder.delete_visit_ll = convertView.findViewById(R.id.delete_visit_ll);
            holder.update_visit_ll = convertView.findViewById(R.id.update_visit_ll);
            holder.together_root = convertView.findViewById(R.id.together_root);

            convertView.setTag(holder);
        }
        MyHolder holder = (MyHolder) convertView.getTag();
        final VisitApply visitCustomerModel = list.get(position);
        holder.name.setText(TextUtils.isEmpty(visitCustomerModel.getCustomer_name()) ?
                "未填写" : visitCustomerModel.getCustomer_name());
        // The address gets no placeholder, so an empty value leaves the field blank.
        holder.addr.setText(visitCustomerModel.getCn_addr());
        holder.sale_name_hit.setText("上门销售：");
        holder.sale_name_tv.setText(TextUtils.isEmpty(visitCustomerModel.getApply_username()) ?
                "未填写" : visitCustomerModel.getApply_username());

        // The sale_friend_name and visit_time views are reused here for planned time and
        // application text, so their labels are set on every bind.
        holder.sale_friend_name_hint.setText("计划上门时间：");
        holder.sale_friend_name_tv.setText(TextUtils.isEmpty(visitCustomerModel.getVisit_time()) ? "未填写" : visitCustomerModel.getVisit_time());
        holder.visit_time_hit.setText("申请拜访说明：");
        holder.visit_time_tv.setText(TextUtils.isEmpty(visitCustomerModel.getVisit_content()) ?
                "未填写" : visitCustomerModel.getVisit_content());

        String toghter = visitCustomerModel.getAssist_username();
        // The assistant row's visibility comes from hasAssistant, not from the name; the name is
        // set even when the row is hidden.
        boolean hasToghter = visitCustomerModel.hasAssistant();
        holder.together_root.setVisibility(hasToghter ? View.VISIBLE : View.GONE);
        holder.together.setText(toghter);
        // Claim takes precedence: if both flags are 1 the button reads 领取, and if neither is 1 it
        // is hidden.
        if (1 == visitCustomerModel.getBut_claim()) {
            holder.get.setVisibility(View.VISIBLE);
            holder.get.setText("领取");
        } else if (1 == visitCustomerModel.getBut_cancel()) {
            holder.get.setVisibility(View.VISIBLE);
            holder.get.setText("取消领取");
        } else {
            holder.get.setVisibility(View.GONE);
        }
        holder.clock_in.setVisibility(1 == visitCustomerModel.getE_clock_in() ? View.VISIBLE : View.GONE);
        // The label reflects only whether there is an assistant; colours are opaque ARGB, green
        // when claimed and grey when not.
        holder.check_status_tv.setText(hasToghter ? "已领取" : "未领取");
        holder.check_status_tv.setTextColor(hasToghter ? 0xff2cb020 : 0xffaaaaaa);

        // Both review buttons share this one flag, so they are always shown or hidden together.
        if (visitCustomerModel.getBtn_confirm() == 1) {//有权限,显示通过和拒绝按钮
            holder.delete_visit_ll.setVisibility(View.VISIBLE);
            holder.update_visit_ll.setVisibility(View.VISIBLE);
        } else {
            holder.delete_visit_ll.setVisibility(View.GONE);
            holder.update_visit_ll.setVisibility(View.GONE);
        }
        //确认通过申请
        holder.delete_visit_ll.setOnClickListener(view ->
                showHitDialog("确认通过该申请吗？", visitCustomerModel.getId(), CheckType.PASS.value, position)
        );
        //确认拒绝申请
        holder.update_visit_ll.setOnClickListener(view ->
                showHitDialog("确认拒绝该申请吗？", visitCustomerModel.getId(), CheckType.REFUSE.value, position)
        );
        // Listeners are rebound each time so a recycled view acts on the current item.
        holder.get.setOnClickListener(view -> {
            getPlan2Assistant(visitCustomerModel);
        });
        holder.clock_in.setOnClickListener(view -> {
            clockIn(visitCustomerModel);
        });
        holder.check_path.setOnClickListener(view -> {
            onPlanPath(visitCustomerModel);
        });
        return convertView;
    }

    /**
     * A single listener receives all four actions; while it is null, taps on claim, clock-in and
     * path are ignored.
     */
    private GetPlan2Assistant mGetPlan2Assistant;

    public void setGetPlan2Assistant(GetPlan2Assistant getPlan2Assistant) {
        mGetPlan2Assistant = getPlan2Assistant;
    }

    /**
     * Uses the same claim-before-cancel order as getView, so the callback matches the label the
     * user saw.
     */
    private void getPlan2Assistant(VisitApply visitApply) {
        if (null != mGetPlan2Assistant) {
            if (1 == visitApply.getBut_claim()) {
                mGetPlan2Assistant.onGet(visitApply);
            } else if (1 == visitApply.getBut_cancel()) {
                mGetPlan2Assistant.onCancelGet(visitApply);
            }
        }
    }

    private void clockIn(VisitApply visitApply) {
        if (null != mGetPlan2Assistant) {
            mGetPlan2Assistant.onClockIn(visitApply);
        }
    }

    private void onPlanPath(VisitApply visitApply) {
        if (null != mGetPlan2Assistant) {
            mGetPlan2Assistant.onPlanPath(visitApply);
        }
    }

    /**
     * Implemented by the screen hosting the list; the adapter passes the tapped VisitApply to it
     * and makes no request of its own.
     */
    public interface GetPlan2Assistant {
        void onGet(VisitApply visitApply);

        void onCancelGet(VisitApply visitApply);

        void onClockIn(VisitApply visitApply);

        void onPlanPath(VisitApply visitApply);
    }

    /**
     * 申请审核
     */
    private void showHitDialog(String content, String visitApplyId, int checkType, int position) {
        // Cancel only closes the dialog; confirm sends the review for the given application id.
        new AlertDialog.Builder(context).setTitle("提示")
                .setMessage(content)
                .setPositiveButton(R.string.confirm, (dialog, which) ->
                        toConfirm(visitApplyId, checkType, position))
                .setNegativeButton(R.string.cancle, (dialog, which) -> {
                })
                .create().show();
    }

    /**
     * Each value is the status code sent to the server and also compared in toRefresh to pick the
     * status name.
     */
    public enum CheckType {
        PASS(2), REFUSE(3);
        public int value;

        CheckType(int value) {
            this.value = value;
        }
    }

    /**
     * 审核拜访申请
     */
    private void toConfirm(String visitApplyId, int checkType, int itemPosition) {
        SharePreferencesUtil sp = SharePreferencesUtil.getInstance();
        helperVolley = HelperVolley.getInstance();
        // Query parameters are appended with '&' and not encoded, so the base URL is expected to
        // carry a query part already.
        String url = Constants.VISIT_APPLY_CONFIRM_URL + "&va_id=" + visitApplyId
                + "&status=" + checkType + "&token=" + sp.getStringValue(Constants.USERTOKEN);
        myJsonRequest = new MyJsonObjectRequest(url,
                response -> {
                    // The server message is shown whether or not the review succeeded, but the row
                    // changes only when result is 0; a null context skips both.
                    if (context != null && response != null) {
                        Toast.makeText(context, response.optString("message"), Toast.LENGTH_SHORT).show();
                        if (response.optInt("result") == 0) {
                            toRefresh(itemPosition, checkType);
                        }
                    }
                }, error -> Toast.makeText(context, R.string.netbroken, Toast.LENGTH_SHORT).show());
        // Caching is off so every review reaches the server.
        myJsonRequest.setShouldCache(false);
        helperVolley.getRequestQueue().add(myJsonRequest);
    }

    /**
     * Updates the row at the position captured when it was bound, so the list must not have been
     * reordered in the meantime.
     */
    private void toRefresh(int itemPosition, int checkType) {
        // With btn_confirm at 0, the next getView hides both review buttons for this row.
        list.get(itemPosition).setBtn_confirm(0);
        // Stores "2" or "3" as the new status, e.g. REFUSE sets "3" and the name 审核拒绝.
        list.get(itemPosition).setApply_status(String.valueOf(checkType));
        String statusName = checkType == CheckType.PASS.value ? "审核通过" : "审核拒绝";
        list.get(itemPosition).setStatus_name(statusName);
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, not application ids.
        return position;
    }

    /**
     * Caches the child views of one card, including the assistant row container, for reuse across
     * binds.
     */
    class MyHolder {
        TextView name;
        TextView check_status_tv;
        TextView sale_name_hit;
        TextView sale_name_tv;
        TextView sale_friend_name_hint;
        TextView sale_friend_name_tv;
        TextView visit_time_hit;
        TextView visit_time_tv;
        TextView addr;
        TextView together;
        TextView get;
        TextView clock_in;
        TextView check_path;
        LinearLayout together_root;
        LinearLayout delete_visit_ll;
        LinearLayout update_visit_ll;
    }
}
