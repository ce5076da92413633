/*
 * Binds a list of customer records to list rows, each showing name, tips, status with owner,
 * contact, phone, address, level, last call info and city, plus a collapsible detail section.
 * Expansion state lives in each record's ifclose flag, so a toggle edits the record and redraws
 * the list. Row buttons open the add-record screen, open the transfer screen for a result on the
 * host activity, or raise a bottom time picker. A pick from that picker is sent through the shared
 * Volley queue as a visit plan, and the one open picker is held in a field that the host can
 * dismiss through dismissTimePicker.
 */
package com.obtania.salesmanage.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.pickerview.view.TimePickerView;
import com.obtania.salesmanage.BaseActivity;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.model.SearchChengdanmodle;
import com.obtania.salesmanage.ui.activity.AddContactrecordActivity;
import com.obtania.salesmanage.ui.activity.AddRecordActivity;
import com.obtania.salesmanage.ui.activity.Turnsoutpeople_Activity;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.PlanPathUtils;
import com.obtania.salesmanage.utils.SharePreferencesUtil;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class SingleSearchcustomets_adapter extends BaseAdapter {
    Context context;
    /**
     * Backing data for every row; getCount and getView read it directly, so it must be non-null,
     * and replacing it through setList only takes effect on screen after the list is redrawn.
     */
    List<SearchChengdanmodle.DataBean.CustomersListBean> list;
    /**
     * Host screen used for the loading dialog, startActivityForResult and as the picker's and
     * map's parent; its finishing and destroyed checks guard every window shown from here.
     */
    BaseActivity activity;

    public List<SearchChengdanmodle.DataBean.CustomersListBean> getList() {
        return list;
    }

    public void setList(List<SearchChengdanmodle.DataBean.CustomersListBean> list) {
        this.list = list;

    }

    public SingleSearchcustomets_adapter(Context context, List<SearchChengdanmodle.DataBean.CustomersListBean> list, BaseActivity activity) {
        this.context = context;
        this.list = list;
        this.activity = activity;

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
        return i;
    }

    /**
     * Rows are inflated once and their child views cached in a ViewHolder tag. Every field and
     * listener is then reset on each bind, because a recycled row may still carry another
     * customer's state.
     */
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = View.inflate(context, R.layout.singlecustomer_items, null);
            view.setTag(new ViewHolder(view));
        }
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        SearchChengdanmodle.DataBean.CustomersListBean dataBean = list.get(i);
        // A null or empty name shows the same placeholder text that the contact, phone and address
        // fields use when empty.
        if (dataBean.getName() != null && !dataBean.getName().equals("")) {
            viewHolder.name.setText(dataBean.getName());
        } else {
            viewHolder.name.setText("未填写");
        }

        // An empty tips string hides the whole tips block instead of showing an empty label.
        if (dataBean.getTips().equals("")) {
            viewHolder.tips.setVisibility(View.GONE);
        } else {
            viewHolder.tips.setVisibility(View.VISIBLE);
            viewHolder.tipstext.setText(dataBean.getTips());
        }
        viewHolder.zhuangtaitext.setText(dataBean.getCheckstatusname() + "—" + dataBean.getUsername());
        viewHolder.lianxiren.setText(dataBean.getContactname().equals("") ? "未填写" : dataBean.getContactname());
        viewHolder.dianhua.setText(dataBean.getMobile().equals("") ? "未填写" : dataBean.getMobile());
        // The address text is set before addClickSpan appends the route link. Setting it afresh on
        // every bind keeps the link from piling up on recycled rows.
        boolean isEmpty = dataBean.getAddr().equals("");
        viewHolder.dizhi.setText(isEmpty ? "未填写" : dataBean.getAddr());
        if (!isEmpty) {
            addClickSpan(viewHolder.dizhi, dataBean);
        } else {
            // recycled rows must not keep the route click of another customer
            viewHolder.dizhi.setOnClickListener(null);
        }
        viewHolder.laiyuan.setText(dataBean.getLevel());
        viewHolder.zuijing.setText(dataBean.getLast_call_info());
        viewHolder.chenshi.setText("归属区域：" + dataBean.getCityname());
        // Flipping ifclose on the record rather than the view keeps the expanded or collapsed
        // state when rows are recycled; notifyDataSetChanged then rebinds the visible rows so the
        // block below takes effect.
        viewHolder.moreinfo.setOnClickListener(v -> {
            if (dataBean.getIfclose() == 1) {
                dataBean.setIfclose(0);
            } else {
                dataBean.setIfclose(1);
            }
            notifyDataSetChanged();
        });

        viewHolder.add_plan.setOnClickListener(v -> {
            showNewChooseTimeDialog(dataBean.getCid());
        });
        viewHolder.tianjia.setOnClickListener(v -> {
            Intent intent = new Intent(context, AddRecordActivity.class);
            intent.putExtra("cid", dataBean.getCid());
            context.startActivity(intent);
        });
        viewHolder.zhuanchu.setOnClickListener(v -> {
            Intent intent = new Intent(context, Turnsoutpeople_Activity.class);
            intent.putExtra("cid", dataBean.getCid());
            // The chosen person comes back to the host activity's onActivityResult under request
            // code 1003, not to this adapter.
            activity.startActivityForResult(intent, 1003);
        });

        // ifclose equal to 1 means collapsed, with the arrow at 0 degrees; any other value expands
        // the details and turns the arrow 180 degrees.
        if (dataBean.getIfclose() == 1) {
            viewHolder.infos.setVisibility(View.GONE);
            viewHolder.moreinfo.setRotation(0f);
        } else {
            viewHolder.infos.setVisibility(View.VISIBLE);
            viewHolder.moreinfo.setRotation(180f);
        }

        // Only a transfer_allowed value of 0 hides the transfer button; any other value shows it.
        if (dataBean.getTransfer_allowed() == 0) {
            viewHolder.zhuanchu.setVisibility(View.GONE);
        } else {
            viewHolder.zhuanchu.setVisibility(View.VISIBLE);
        }
        return view;
    }

    /**
     * Appends a coloured route label to the address text. The click listener sits on the whole
     * TextView, so a tap anywhere on the address opens the map with the record's address and
     * coordinates, and only while the host activity is still alive.
     */
    private void addClickSpan(TextView tv, SearchChengdanmodle.DataBean.CustomersListBean dataBean) {
        String planStr = " 查看路线";
        SpannableString spannableString = new SpannableString(planStr);
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#4090DA")), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setOnClickListener(view -> {
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                new PlanPathUtils().showMap(activity, dataBean.getAddr(), dataBean.getLat(), dataBean.getLng());
            }
        });
        tv.append(spannableString);
    }

    /**
     * Last picked time in milliseconds, passed back as the picker's starting value; the picker's
     * cancel callback resets it to 0, and it is shared across all rows.
     */
    private long tempMeetTimestamp = 0;
    /**
     * At most one picker is held here; a new one dismisses the old one before replacing it.
     */
    private TimePickerView timePicker;

    /**
     * Lets the host close a picker that is still open, for example when it is leaving the screen.
     */
    public void dismissTimePicker() {
        if (timePicker != null) {
            timePicker.dismiss();
        }
    }

    /**
     * 弹出底部时间选择框
     */
    private void showNewChooseTimeDialog(String cid) {
        // Without a live host activity no picker window is shown.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        if (timePicker != null) {
            timePicker.dismiss();
        }
        timePicker = AddContactrecordActivity.showNewChooseTimeDialog(activity, "选择计划拜访时间", tempMeetTimestamp, () -> {
            if (timePicker != null) {
                timePicker.dismiss();
            }
            tempMeetTimestamp = 0;
        }, new AddContactrecordActivity.OnTimePick() {
            @Override
            public void onClickConfirm() {
                // Confirm asks the picker to deliver its current selection through returnData; the
                // null check covers a picker already cleared.
                if (timePicker == null) {
                    return;
                }
                timePicker.returnData();
            }

            @Override
            public void onPick(boolean b, long l) {
                tempMeetTimestamp = l;
                // Minutes and seconds are forced to zero, so a pick of 14:37 is sent with the time
                // part 14:00:00, in the device's default locale.
                String dateText = new SimpleDateFormat("yyyy-MM-dd HH:00:00", Locale.getDefault()).format(l);
                addVisitPlanTime(cid, dateText);
                if (timePicker != null) {
                    timePicker.dismiss();
                }
            }
        });
        timePicker.show();
    }

    /**
     * Sends the visit plan as query parameters on a network request and reports the outcome with a
     * dialog or toast. The loading dialog opened here is closed in both the response and error
     * paths.
     */
    private void addVisitPlanTime(String cid, String visitDate) {
        if (activity != null) {
            activity.showLoadingDialog("");
        }
        // Uri.encode escapes the date text, turning the space into %20 and each colon into %3A;
        // cid and the parameter key go in as they are.
        String url = Constants.APPLY_VISIT + "&cid=" + cid + "&form_data[visit_date]=" + Uri.encode(visitDate);
        SharePreferencesUtil sharePreferencesUtil = SharePreferencesUtil.getInstance();
        // The session token is read from shared preferences on each call, so the value in effect
        // at send time is used.
        url += "&token=" + sharePreferencesUtil.getStringValue(Constants.USERTOKEN);
        MyJsonObjectRequest request = new MyJsonObjectRequest(url, null, response -> {
            if (activity != null) {
                activity.cacelWaitingDialog();
            }
            String message = "Error";
            try {
                // A missing result field is read as -1, so only an explicit 0 counts as success.
                int result = response.optInt("result", -1);
                if (result == 0) {
                    // A styled confirmation dialog needs an Activity context; any other context
                    // falls back to a short toast.
                    if (context instanceof Activity) {
                        View dialogRoot = LayoutInflater.from(context).inflate(R.layout.layout_base_dialog, null);
                        AlertDialog dialog = new AlertDialog.Builder(context, R.style.baseDialogStyle)
                                .setView(dialogRoot)
                                .create();
                        dialogRoot.findViewById(R.id.confirm).setOnClickListener(view -> dialog.dismiss());
                        dialog.show();
                    } else {
                        Toast.makeText(context, "拜访计划添加成功", Toast.LENGTH_SHORT).show();
                    }
                    // Returning here skips the error toast at the end of the handler.
                    return;
                } else {
                    message = response.optString("message", message);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // An exception message may be null; the toast below falls back to the text "Error"
                // in that case.
                message = e.getMessage();
            }
            Toast.makeText(context, message != null ? message : "Error", Toast.LENGTH_SHORT).show();
        }, error -> {
            if (activity != null) {
                activity.cacelWaitingDialog();
            }
            Toast.makeText(context, "Error", Toast.LENGTH_SHORT).show();
        });
        // Caching is turned off so each submission goes out to the server, not to a stored
        // response.
        request.setShouldCache(false);
        // The tag lets these requests be cancelled as a group through the Volley queue.
        request.setTag("addVisitPlanTime");
        HelperVolley.getInstance().getRequestQueue().add(request);
    }

    /**
     * Holds every child view looked up once per inflated row, so that binding a recycled row does
     * no further findViewById calls.
     */
    public class ViewHolder {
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
        public final TextView add_plan;
        public final TextView zhuanchu;

        public final View root;

        public ViewHolder(View rootView) {
            name = rootView.findViewById(R.id.name);
            baohuqutext = rootView.findViewById(R.id.baohuqutext);
            tipstext = rootView.findViewById(R.id.tipstext);
            tips = rootView.findViewById(R.id.tips);
            zhuangtaiimage = rootView.findViewById(R.id.zhuangtaiimage);
            zhuangtaitext = rootView.findViewById(R.id.zhuangtaitext);
            zhuangtai = rootView.findViewById(R.id.zhuangtai);
            lianxirenimage = rootView.findViewById(R.id.lianxirenimage);
            lianxiren = rootView.findViewById(R.id.lianxiren);
            dinahuaimage = rootView.findViewById(R.id.dinahuaimage);
            dianhua = rootView.findViewById(R.id.dianhua);
            dizhiimage = rootView.findViewById(R.id.dizhiimage);
            dizhi = rootView.findViewById(R.id.dizhi);
            laiyuan = rootView.findViewById(R.id.laiyuan);
            zuijing = rootView.findViewById(R.id.zuijing);
            chenshi = rootView.findViewById(R.id.chenshi);
            infos = rootView.findViewById(R.id.infos);
            moreinfo = rootView.findViewById(R.id.moreinfo);
            tianjia = rootView.findViewById(R.id.tianjia);
            add_plan = rootView.findViewById(R.id.add_plan);
            zhuanchu = rootView.findViewById(R.id.zhuanchu);

            root = rootView;
        }
    }
}
