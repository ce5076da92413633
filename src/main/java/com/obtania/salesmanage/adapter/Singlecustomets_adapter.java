/*
 * Binds a list of customer records to expandable card rows and wires each row's actions. getView
 * fills a row through its ViewHolder and substitutes fallback texts for empty fields. It reads and
 * flips each record's ifclose flag, so the expanded or collapsed state lives in the model and
 * survives view recycling. Row buttons open the follow-up and transfer screens, and the address
 * opens a route map. The plan button shows a date-time picker, and the time picked there is sent
 * to the server as a visit plan. The picker instance and the last picked time are adapter fields
 * shared by showNewChooseTimeDialog, its callbacks and dismissTimePicker.
 */
package com.obtania.salesmanage.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Outline;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.pickerview.view.TimePickerView;
import com.obtania.salesmanage.BaseFragment;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.model.SingleCustomerModle;
import com.obtania.salesmanage.ui.activity.AddContactrecordActivity;
import com.obtania.salesmanage.ui.activity.AddRecordActivity;
import com.obtania.salesmanage.ui.activity.Turnsoutpeople_Activity;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.PlanPathUtils;
import com.obtania.salesmanage.utils.SharePreferencesUtil;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class Singlecustomets_adapter extends BaseAdapter {
    Context context;
    /**
     * The list is held by reference, not copied. After setList, or after changing the list, the
     * caller has to call notifyDataSetChanged before the rows update.
     */
    List<SingleCustomerModle.DataBean.CustomersListBean> list;
    /**
     * Used to start the transfer screen for a result, to show and hide the loading dialog and to
     * reach the hosting activity. The map and picker paths check it for null first.
     */
    BaseFragment fragment;
    /**
     * The picker currently built, if any. It is kept so a new picker can replace it and so
     * dismissTimePicker can close it from outside.
     */
    private TimePickerView timePicker;
    /**
     * The last picked plan time in milliseconds, passed as the picker's starting value on the next
     * open. It is reset to 0 when the picker is cancelled.
     */
    private long tempMeetTimestamp = 0;//临时选中的时间戳
    
    public List<SingleCustomerModle.DataBean.CustomersListBean> getList() {
        return list;
    }
    
    public void setList(List<SingleCustomerModle.DataBean.CustomersListBean> list) {
        this.list = list;
    }
    
    public Singlecustomets_adapter(Context context, List<SingleCustomerModle.DataBean.CustomersListBean> list, BaseFragment fragment) {
        this.context = context;
        this.list = list;
        this.fragment = fragment;
    }
    
    @Override
    public int getCount() {
        return list.size();
    }
    
    @Override
    public Object getItem(int i) {
        return list.get(i);
    }
    
    @Override
    public long getItemId(int i) {
        // The row id is simply the position, so ids do not stay stable when the list changes.
        return i;
    }
    
    private void addOutlineProvider(View itemView) {
        // Converts a 10dp corner radius to pixels; for example, a density of 3.0 gives 30 px.
        final int radius = (int) (itemView.getContext().getResources().getDisplayMetrics().density * 10);
        ViewOutlineProvider viewOutlineProvider = new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // The outline is inset one pixel on the left, right and bottom edges. Clipping to
                // it rounds the corners of the view with id root.
                outline.setRoundRect(1, 0, view.getWidth() - 1, view.getHeight() - 1, radius);
            }
        };
        View size = itemView.findViewById(R.id.root);
        size.setOutlineProvider(viewOutlineProvider);
        size.setClipToOutline(true);
    }
    
    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        // Only freshly inflated rows get the outline and a new ViewHolder; recycled rows reuse the
        // holder stored in the tag.
        if (view == null) {
            view = View.inflate(context, R.layout.singlecustomer_items, null);
            addOutlineProvider(view);
            view.setTag(new ViewHolder(view));
        }
        //进行视图优化
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        //实体类
        final SingleCustomerModle.DataBean.CustomersListBean customersListBean = list.get(position);
        
        //初始化基本数据
        viewHolder.name.setText(TextUtils.isEmpty(customersListBean.getName()) ? "未填写" : customersListBean.getName());
        if (!TextUtils.isEmpty(customersListBean.getTips())) {
            viewHolder.tips.setVisibility(View.VISIBLE);
            viewHolder.tipstext.setText(customersListBean.getTips());
        } else {
            viewHolder.tips.setVisibility(View.GONE);
        }
        // These four checks are mutually exclusive and together cover every combination, so the
        // status line is always rewritten and a recycled row never keeps the previous customer's
        // status. For example, status "A" with an empty user gives "A", and both present gives
        // "A—user".
        if (!TextUtils.isEmpty(customersListBean.getCheckstatusname()) && !TextUtils.isEmpty(customersListBean.getUsername())) {
            viewHolder.zhuangtaitext.setText(customersListBean.getCheckstatusname() + "—" + customersListBean.getUsername());
        }
        if (!TextUtils.isEmpty(customersListBean.getCheckstatusname()) && TextUtils.isEmpty(customersListBean.getUsername())) {
            viewHolder.zhuangtaitext.setText(customersListBean.getCheckstatusname());
        }
        if (TextUtils.isEmpty(customersListBean.getCheckstatusname()) && !TextUtils.isEmpty(customersListBean.getUsername())) {
            viewHolder.zhuangtaitext.setText(customersListBean.getUsername());
        }
        
        if (TextUtils.isEmpty(customersListBean.getCheckstatusname()) && TextUtils.isEmpty(customersListBean.getUsername())) {
            viewHolder.zhuangtaitext.setText("暂无状态信息");
        }
        viewHolder.lianxiren.setText(TextUtils.isEmpty(customersListBean.getContactname()) ? "未填写" : customersListBean.getContactname());
        viewHolder.dianhua.setText(TextUtils.isEmpty(customersListBean.getMobile()) ? "未填写" : customersListBean.getMobile());
        viewHolder.dizhi.setText(TextUtils.isEmpty(customersListBean.getAddr()) ? "未填写" : customersListBean.getAddr());
        // When there is an address, addClickSpan appends a coloured link text after it and makes
        // the whole text view clickable.
        if (!TextUtils.isEmpty(customersListBean.getAddr())) {
            addClickSpan(viewHolder.dizhi, customersListBean);
        } else {
            //复用的视图可能还留着上一条的点击事件
            viewHolder.dizhi.setOnClickListener(null);
        }
        // The tip tag appears only when is_expire is exactly the string "1"; null or any other
        // value hides it.
        viewHolder.tipTag.setVisibility("1".equals(customersListBean.getIs_expire()) ? View.VISIBLE : View.GONE);
        if (!TextUtils.isEmpty(customersListBean.getAttend_str())) {
            viewHolder.meeting.setVisibility(View.VISIBLE);
            // The deal text is wrapped in a red font tag and parsed as HTML, so the attend text
            // and the deal text show in different colours.
            String meetingStr = customersListBean.getAttend_str() + "<font color='#ff0505'>" + customersListBean.getDeal_str() + "</font>";
            viewHolder.meeting.setText(Html.fromHtml(meetingStr));
        } else {
            viewHolder.meeting.setVisibility(View.GONE);
        }
        viewHolder.laiyuan.setText(customersListBean.getLevel());
        viewHolder.zuijing.setText(customersListBean.getLast_call_info());
        if (!TextUtils.isEmpty(customersListBean.getCityname())) {
            viewHolder.chenshi.setVisibility(View.VISIBLE);
            viewHolder.chenshi.setText("归属区域：" + customersListBean.getCityname());
        } else {
            viewHolder.chenshi.setVisibility(View.GONE);
        }
        
        //收缩的判断
        viewHolder.moreinfo.setOnClickListener(v -> {
            // The flag is flipped on the bean rather than on the view, and notifyDataSetChanged
            // then redraws every row from model state. A value of 1 means collapsed; any other
            // value, such as 0, means expanded.
            if (customersListBean.getIfclose() == 1) {
                customersListBean.setIfclose(0);
            } else {
                customersListBean.setIfclose(1);
            }
            this.notifyDataSetChanged();
        });
        
        //添加拜访是否可用
        boolean can_add_visit = customersListBean.getCan_add_visit();
        // A colour filter of 0 leaves the icon's pixels unchanged, while 0xFFFFFFFF paints it
        // opaque white. When visits are not allowed, the icon and both texts turn white and both
        // the follow-up and plan buttons are disabled.
        viewHolder.tianjia1.setColorFilter(can_add_visit ? 0 : 0xFFFFFFFF);
        viewHolder.tianjia2.setTextColor(can_add_visit ? 0xFF4090DA : 0xFFFFFFFF);
        viewHolder.tianjia.setEnabled(can_add_visit);
        viewHolder.add_plan.setEnabled(can_add_visit);
        viewHolder.add_plan.setTextColor(can_add_visit ? 0xFF4090DA : 0xFFFFFFFF);
        
        //添加跟进记录
        viewHolder.tianjia.setOnClickListener(v -> {
            Intent intent = new Intent(context, AddRecordActivity.class);
            intent.putExtra("cid", customersListBean.getCid());
            context.startActivity(intent);
        });
        //转出
        viewHolder.zhuanchu.setOnClickListener(v -> {
            Intent intent = new Intent(context, Turnsoutpeople_Activity.class);
            intent.putExtra("cid", customersListBean.getCid());
            // Started from the fragment, so the result comes back to the fragment's
            // onActivityResult with request code 1003.
            fragment.startActivityForResult(intent, 1003);
        });
        
        //添加拜访计划
        viewHolder.add_plan.setOnClickListener(v -> showNewChooseTimeDialog(customersListBean.getCid()));
        
        //收缩的判断
        viewHolder.infos.setVisibility(1 == customersListBean.getIfclose() ? View.GONE : View.VISIBLE);
        // The arrow mirrors the detail block set just above: 0 degrees when collapsed (ifclose 1),
        // 180 degrees when expanded.
        viewHolder.moreinfo.setRotation(1 == customersListBean.getIfclose() ? 0 : 180);
        // The transfer button shows for any non-zero transfer_allowed value.
        viewHolder.zhuanchu.setVisibility(customersListBean.getTransfer_allowed() != 0 ? View.VISIBLE : View.GONE);
        
        return view;
    }
    
    /**
     * 给地址添加点击快捷方式
     */
    private void addClickSpan(TextView textView, SingleCustomerModle.DataBean.CustomersListBean customersListBean) {
        // The leading space separates the link text from the address it is appended to.
        SpannableString spannableString = new SpannableString(" 查看路线");
        //颜色
        int color = 0xFF4090DA;
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(color);
        spannableString.setSpan(foregroundColorSpan, 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The route opens only while the fragment's activity exists and is neither finishing nor
        // destroyed. It is given the address, latitude and longitude.
        textView.setOnClickListener(v -> {
            //查看路线
            Activity activity = fragment != null ? fragment.getActivity() : null;
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                //地址 纬度 经度
                new PlanPathUtils().showMap(activity, customersListBean.getAddr(), customersListBean.getLat(), customersListBean.getLng());
            }
        });
        // Appending does not repeat across rebinds, because getView resets the address text with
        // setText before calling this method, so the suffix never piles up.
        textView.append(spannableString);
    }
    
    /**
     * 仅关闭掉时间选框
     */
    public void dismissTimePicker() {
        // Leaves the field set, so a later showNewChooseTimeDialog still finds the old picker and
        // dismisses it again before building a new one.
        if (timePicker != null) {
            timePicker.dismiss();
        }
    }
    
    /**
     * 选择拜访时间(日期+时间)
     */
    private void showNewChooseTimeDialog(final String cid) {
        Activity activity = fragment != null ? fragment.getActivity() : null;
        // No picker is built without a live activity to host it.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        // Closes any picker still open, so only one is shown at a time.
        if (timePicker != null) {
            timePicker.dismiss();
        }
        // The cancel callback closes the picker and clears tempMeetTimestamp, so the next open
        // starts without a preset time.
        timePicker = AddContactrecordActivity.showNewChooseTimeDialog(activity, "选择计划拜访时间", tempMeetTimestamp, () -> {
            if (timePicker != null) {
                timePicker.dismiss();
            }
            tempMeetTimestamp = 0;
        }, new AddContactrecordActivity.OnTimePick() {
            @Override
            public void onClickConfirm() {
                if (timePicker == null) {
                    return;
                }
                // Confirm calls returnData on the current picker to hand back its selected time.
                timePicker.returnData();
            }
            
            @Override
            public void onPick(boolean isPickOver, long millisecond) {
                // Remembered so that reopening the picker starts at this time, unless a later
                // cancel clears it.
                tempMeetTimestamp = millisecond;
                // Minutes and seconds are literal zeros in the pattern, so the time is cut to the
                // hour. A pick at 14:37:20 is sent as its date followed by 14:00:00.
                SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyy-MM-dd HH:00:00", Locale.getDefault());
                String date = simpleFormat.format(millisecond);
                addVisitPlanTime(cid, date);
                if (timePicker != null) {
                    timePicker.dismiss();
                }
            }
        });
        timePicker.show();
    }
    
    /**
     * 添加拜访计划
     *
     * @param cid  客户id
     * @param time 计划时间
     */
    private void addVisitPlanTime(String cid, String time) {
        // The loading dialog opened here is closed in both the success callback and the error
        // callback.
        if (fragment != null) {
            fragment.showLoadingDialog("");
        }
        SharePreferencesUtil sp = SharePreferencesUtil.getInstance();
        // Parameters are joined with '&', so APPLY_VISIT is expected to already carry a query
        // part. The time is Uri-encoded because it contains a space and colons.
        String url = Constants.APPLY_VISIT + "&cid=" + cid + "&form_data[visit_date]=" + Uri.encode(time) + "&token=" + sp.getStringValue(Constants.USERTOKEN);
        MyJsonObjectRequest request = new MyJsonObjectRequest(url, null, response -> {
            if (fragment != null) {
                fragment.cacelWaitingDialog();
            }
            String log = "Error";
            try {
                // A missing result field reads as -1 and counts as failure; only 0 is success.
                int result = response.optInt("result", -1);
                if (result == 0) {
                    //添加成功
                    if (!(context instanceof Activity)) {
                        Toast.makeText(context, "拜访计划添加成功", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    @SuppressLint("InflateParams") View dialogView = LayoutInflater.from(context).inflate(R.layout.layout_base_dialog, null);
                    // The success dialog uses the shared base layout; its confirm view only
                    // dismisses it.
                    AlertDialog alertDialog = new AlertDialog.Builder(context, R.style.baseDialogStyle).setView(dialogView).create();
                    
                    View confirm = dialogView.findViewById(R.id.confirm);
                    
                    confirm.setOnClickListener(view -> alertDialog.dismiss());
                    
                    alertDialog.show();
                    return;
                }
                // On failure the server's message is shown, or "Error" if there is none. If the
                // block throws, the exception's message is shown instead, and the null check below
                // covers a null message.
                log = response.optString("message", "Error");
            } catch (Exception e) {
                e.printStackTrace();
                log = e.getMessage();
            }
            Toast.makeText(context, log != null ? log : "Error", Toast.LENGTH_SHORT).show();
        }, error -> {
            if (fragment != null) {
                fragment.cacelWaitingDialog();
            }
            // Network errors show only a generic toast.
            Toast.makeText(context, "Error", Toast.LENGTH_SHORT).show();
        });
        //不缓存请求结果
        request.setShouldCache(false);
        // The tag lets the request be cancelled through the queue by this name.
        request.setTag("addVisitPlanTime");
        HelperVolley.getInstance().getRequestQueue().add(request);
    }
    
    /**
     * Looks up every child view once per inflated row and keeps it, so binding avoids repeated
     * findViewById calls; root is the row itself.
     */
    public class ViewHolder {
        public final View root;
        public final TextView name;
        public final TextView baohuqutext;
        public final TextView tipstext;
        public final RelativeLayout tips;
        public final ImageView zhuangtaiimage;
        public final TextView zhuangtaitext;
        public final RelativeLayout zhuangtai;
        public final ImageView lianxirenimage;
        public final TextView lianxiren;
        public final ImageView dinahuaimage;
        public final TextView dianhua;
        public final ImageView dizhiimage;
        public final TextView dizhi;
        public final TextView laiyuan;
        public final TextView zuijing;
        public final TextView chenshi;
        public final LinearLayout infos;
        public final ImageView moreinfo;
        public final LinearLayout tianjia;
        public final ImageView tianjia1;
        public final TextView tianjia2;
        public final TextView zhuanchu;
        public final TextView add_plan;
        TextView meeting;
        public final View tipTag;
        
        public ViewHolder(View view) {
            name = view.findViewById(R.id.name);
            baohuqutext = view.findViewById(R.id.baohuqutext);
            tipstext = view.findViewById(R.id.tipstext);
            tips = view.findViewById(R.id.tips);
            zhuangtaiimage = view.findViewById(R.id.zhuangtaiimage);
            zhuangtaitext = view.findViewById(R.id.zhuangtaitext);
            zhuangtai = view.findViewById(R.id.zhuangtai);
            lianxirenimage = view.findViewById(R.id.lianxirenimage);
            lianxiren = view.findViewById(R.id.lianxiren);
            dinahuaimage = view.findViewById(R.id.dinahuaimage);
            dianhua = view.findViewById(R.id.dianhua);
            dizhiimage = view.findViewById(R.id.dizhiimage);
            dizhi = view.findViewById(R.id.dizhi);
            laiyuan = view.findViewById(R.id.laiyuan);
            zuijing = view.findViewById(R.id.zuijing);
            chenshi = view.findViewById(R.id.chenshi);
            infos = view.findViewById(R.id.infos);
            moreinfo = view.findViewById(R.id.moreinfo);
            tianjia = view.findViewById(R.id.tianjia);
            tianjia1 = view.findViewById(R.id.tianjia_1);
            tianjia2 = view.findViewById(R.id.tianjia_2);
            zhuanchu = view.findViewById(R.id.zhuanchu);
            add_plan = view.findViewById(R.id.add_plan);
            meeting = view.findViewById(R.id.meeting_tv);
            tipTag = view.findViewById(R.id.tip_tag);
            this.root = view;
        }
    }
}
