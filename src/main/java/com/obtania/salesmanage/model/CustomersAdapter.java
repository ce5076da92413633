/*
 * Binds a list of Customers to rounded card rows in an AdapterView, filling name, contact, phone,
 * address, tips and meeting text and showing action buttons from each customer's role flags. Row
 * buttons open DakaActivity, AddRecordActivity or AddContactrecordActivity with the customer's
 * cid, or open a time picker whose chosen hour is submitted through Volley as a visit plan. The
 * BaseActivity or BaseFragment given to the constructor supplies the Activity for the picker and
 * the route map, and shows the loading dialog around the request; with neither, those actions do
 * nothing. The picker and the last picked time are adapter fields shared by all rows.
 */
package com.obtania.salesmanage.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Outline;
import android.net.Uri;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.pickerview.view.TimePickerView;
import com.obtania.salesmanage.BaseActivity;
import com.obtania.salesmanage.BaseFragment;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.ui.activity.AddContactrecordActivity;
import com.obtania.salesmanage.ui.activity.AddRecordActivity;
import com.obtania.salesmanage.ui.activity.DakaActivity;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.PlanPathUtils;
import com.obtania.salesmanage.utils.SharePreferencesUtil;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class CustomersAdapter extends BaseAdapter {
    /**
     * Backing rows read by getCount, getItem and getView; a null list counts as zero rows.
     */
    private List<Customers> list;
    private Context context;
    /**
     * Each three-argument constructor sets one of these two hosts; the two-argument constructor
     * leaves both null.
     */
    private BaseActivity baseActivity;
    private BaseFragment baseFragment;

    public List<Customers> getList() {
        return list;
    }

    /**
     * Swaps the reference only; the caller must call notifyDataSetChanged before the AdapterView
     * shows the new rows.
     */
    public void setList(List<Customers> list) {
        this.list = list;
    }

    /**
     * Same effect as setList.
     */
    public void setnewDate(List<Customers> newList) {
        list = newList;

    }


    /**
     * Leaves both hosts null, so for these rows the visit-apply picker and the route map return
     * early. The raw List is stored unchecked, so its items must be Customers or the assignment in
     * getView throws a ClassCastException.
     */
    public CustomersAdapter(Context context, List list ) {
        this.context = context;
        this.list = list;

    }

    public CustomersAdapter(Context context, List list, BaseActivity baseActivity) {
        this.context = context;
        this.list = list;
        this.baseActivity = baseActivity;
    }

    public CustomersAdapter(Context context, List list, BaseFragment baseFragment) {
        this.context = context;
        this.list = list;
        this.baseFragment = baseFragment;
    }

    @Override
    public int getCount() {
        if (list == null) return 0;
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        // Expects a non-null list and a position below getCount().
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows the slot rather than the customer when
        // the list changes.
        return position;
    }

    /**
     * 为view添加圆角
     *
     * @param root rootView
     */
    private void addOutlineProvider(View root) {
        // 10 dp converted to pixels and truncated: a density of 1.5 gives 15, and a density of 3.0
        // gives 30.
        final int radius = (int) (10 * root.getContext().getResources().getDisplayMetrics().density);
        ViewOutlineProvider viewOutlineProvider = new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // Inset 1 px at the left, right and bottom and flush at the top, computed from the
                // view's current size whenever the outline is queried.
                outline.setRoundRect(1, 0, view.getWidth() - 1, view.getHeight() - 1, radius);
            }
        };
        // The rounded clip goes on the child with id root, not on the inflated row.
        View rootView = root.findViewById(R.id.root);
        rootView.setOutlineProvider(viewOutlineProvider);
        rootView.setClipToOutline(true);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only newly inflated rows get a holder and the outline; recycled rows keep both and are
        // reached through the tag.
        if (convertView == null) {
            MyHodler hodler = new MyHodler();
            convertView = View.inflate(context, R.layout.customers_adapter, null);
            addOutlineProvider(convertView);
            hodler.name = convertView.findViewById(R.id.name);
            hodler.clock_in_ll=convertView.findViewById(R.id.clock_in_ll);
            hodler.visit_apply_ll=convertView.findViewById(R.id.visit_apply_ll);
            hodler.add_visit_ll=convertView.findViewById(R.id.add_visit_ll);
            hodler.add_contact_ll=convertView.findViewById(R.id.add_contact_ll);
            hodler.tips=convertView.findViewById(R.id.tips);
            hodler.tipstext=convertView.findViewById(R.id.tipstext);
            hodler.lianxirne=convertView.findViewById(R.id.lianxiren);
            hodler.phone=convertView.findViewById(R.id.dianhua);
            hodler.dizhi=convertView.findViewById(R.id.dizhi);
            hodler.meeting = convertView.findViewById(R.id.meeting_tv);
            hodler.check_status_tv=convertView.findViewById(R.id.check_status_tv);
            convertView.setTag(hodler);
        }
        MyHodler hodler = (MyHodler) convertView.getTag();
        // Every visibility, text and listener below is set in both branches because convertView
        // may still show an earlier customer.
        final Customers customers = list.get(position);
        hodler.name.setText(customers.getName().equals("")?"未填写":customers.getName());
        // When a role exists, e_visit below overwrites this, so can_add_visit decides only when
        // the role is null.
        if (customers.getCan_add_visit()) {
            hodler.add_visit_ll.setVisibility(View.VISIBLE);
        } else {
            hodler.add_visit_ll.setVisibility(View.GONE);
        }
        if (customers.getCustomer_role() != null) {
            if (customers.getCustomer_role().e_apply == 1) {
                hodler.visit_apply_ll.setVisibility(View.VISIBLE);
            } else {
                hodler.visit_apply_ll.setVisibility(View.GONE);
            }
            if (customers.getCustomer_role().e_clock_in == 1) {
                hodler.clock_in_ll.setVisibility(View.VISIBLE);
            } else {
                hodler.clock_in_ll.setVisibility(View.GONE);
            }
            if (customers.getCustomer_role().e_contact==1){
                hodler.add_contact_ll.setVisibility(View.VISIBLE);
            }else {
                hodler.add_contact_ll.setVisibility(View.GONE);
            }
            if (customers.getCustomer_role().e_visit==1){
                hodler.add_visit_ll.setVisibility(View.VISIBLE);
            }else {
                hodler.add_visit_ll.setVisibility(View.GONE);
            }
            // An e_apply of -1 shows check_status_tv; the e_apply == 1 test above has already
            // hidden visit_apply_ll for that value.
            if (customers.getCustomer_role().e_apply==-1){
                hodler.check_status_tv.setVisibility(View.VISIBLE);
            }else {
                hodler.check_status_tv.setVisibility(View.GONE);
            }
        } else {
            // add_visit_ll is not reset here and keeps the can_add_visit result.
            hodler.visit_apply_ll.setVisibility(View.GONE);
            hodler.clock_in_ll.setVisibility(View.GONE);
            hodler.add_contact_ll.setVisibility(View.GONE);
            hodler.check_status_tv.setVisibility(View.GONE);
        }
        // Listeners are set on every bind so each lambda captures this position's customers rather
        // than the one a recycled row first showed.
        hodler.clock_in_ll.setOnClickListener(v -> {
            // DakaActivity receives cid, name and addr; an empty cid or addr stops with a toast
            // instead.
            if (TextUtils.isEmpty(customers.getCid()) || TextUtils.isEmpty(customers.getAddr())) {
                Toast.makeText(context, "用户ID或地址未获取到，请刷新重试！", Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent(context, DakaActivity.class);
            intent.putExtra("cid", customers.getCid());
            intent.putExtra("name", customers.getName());
            intent.putExtra("addr", customers.getAddr());
            context.startActivity(intent);
        });
        // Opens the shared picker; the picked hour is submitted for this cid.
        hodler.visit_apply_ll.setOnClickListener(v -> showNewChooseTimeDialog(customers.getCid()));
        hodler.add_visit_ll.setOnClickListener(v->{
            Intent intent=new Intent(context, AddRecordActivity.class);
            intent.putExtra("cid",customers.getCid());
            context.startActivity(intent);
        });
        hodler.add_contact_ll.setOnClickListener(v->{
            Intent intent=new Intent(context, AddContactrecordActivity.class);
            intent.putExtra("cid",customers.getCid());
            context.startActivity(intent);
        });
        // tipstext is written only when tips has text; otherwise its old text stays, hidden.
        if (customers.getTips().equals("")){
            hodler.tips.setVisibility(View.GONE);
        }else {
            hodler.tips.setVisibility(View.VISIBLE);
            hodler.tipstext.setText(customers.getTips());
        }
        hodler.lianxirne.setText(customers.getContactname().equals("")?"未填写":customers.getContactname());
        hodler.phone.setText(customers.getMobile().equals("")?"未填写":customers.getMobile());
        // The route link is added only for a non-empty address; otherwise the listener is cleared
        // so a recycled row cannot open an earlier customer's route.
        boolean dizhiNotEmpty = !customers.getAddr().equals("");
        hodler.dizhi.setText(dizhiNotEmpty ? customers.getAddr() : "未填写");
        if (dizhiNotEmpty) {
            addClickSpan(hodler.dizhi, customers);
        } else {
            hodler.dizhi.setOnClickListener(null);
        }
        if (!TextUtils.isEmpty(customers.getAttend_str())) {
            hodler.meeting.setVisibility(View.VISIBLE);
            // The deal text is wrapped in a font tag so Html.fromHtml colors it apart from the
            // attend text; both strings are parsed as HTML.
            String msg = customers.getAttend_str() + "<font color='#ff0505'>" + customers.getDeal_str() + "</font>";
            hodler.meeting.setText(Html.fromHtml(msg));
        } else {
            hodler.meeting.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Appends a colored suffix after the address that getView set; because getView calls setText
     * first, suffixes do not pile up on recycled rows. The span only colors the text; the click
     * listener covers the whole TextView.
     */
    private void addClickSpan(TextView textView, Customers customers) {
        SpannableString ss = new SpannableString(" 查看路线");

        ss.setSpan(new ForegroundColorSpan(0xff4090da), 0, ss.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setOnClickListener(v -> {
            Activity activity = null;
            if (baseActivity != null) {
                activity = baseActivity;
            } else if (baseFragment != null) {
                activity = baseFragment.getActivity();
            }
            // The host is resolved at click time, and the map is skipped when there is no host or
            // it is finishing or destroyed.
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            new PlanPathUtils().showMap(activity, customers.getAddr(), customers.getLat(), customers.getLng());
        });
        textView.append(ss);
    }

    /**
     * Row views looked up once at inflation and kept as the row's tag.
     */
    class MyHodler {
        TextView name;
        LinearLayout clock_in_ll,visit_apply_ll,add_visit_ll,add_contact_ll;
        RelativeLayout tips;
        TextView tipstext,lianxirne,phone,dizhi,meeting,check_status_tv;
    }
    /**
     * One picker for the whole adapter; opening it again dismisses the previous one first.
     */
    private TimePickerView timePicker;
    /**
     * Last picked time in milliseconds, passed to the picker as its start time; reset to 0 by the
     * picker's first callback.
     */
    private long tempMeetTimestamp = 0;
    /**
     * Lets the host close an open picker; does nothing if none was ever created.
     */
    public void dismissTimePicker() {
        if (timePicker != null) timePicker.dismiss();
    }

    /**
     * Same host check as the route link; without a live Activity no picker opens.
     */
    private void showNewChooseTimeDialog(String cid) {
        Activity activity = null;
        if (baseActivity != null) {
            activity = baseActivity;
        } else if (baseFragment != null) {
            activity = baseFragment.getActivity();
        }
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        if (timePicker != null) timePicker.dismiss();
        // Builds the picker with a title, the remembered start time and two callbacks; the first
        // closes it and clears the remembered time.
        timePicker = AddContactrecordActivity.showNewChooseTimeDialog(activity, "选择计划拜访时间", tempMeetTimestamp, () -> {
            if (timePicker != null) {
                timePicker.dismiss();
            }
            tempMeetTimestamp = 0;
        }, new AddContactrecordActivity.OnTimePick() {
            @Override
            public void onClickConfirm() {
                if (timePicker == null) return;
                // Asks the picker to hand back its current selection.
                timePicker.returnData();
            }

            @Override
            public void onPick(boolean bySelect, long time) {
                // Remembering the time makes the next open start at this pick.
                tempMeetTimestamp = time;
                // The pattern drops minutes and seconds: a pick at 14:37:12 is sent with 14:00:00
                // as its time part.
                String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:00:00", Locale.getDefault()).format(time);
                addVisitPlanTime(cid, timestamp);
                if (timePicker != null) {
                    timePicker.dismiss();
                }
            }
        });
        timePicker.show();
    }

    /**
     * 提交预约的时间及cid
     *
     * @param cid  客户id
     * @param time 选择的时间
     */
    private void addVisitPlanTime(String cid, String time) {
        // Both checks run, so whichever host exists shows its dialog; the same pair of checks
        // closes it in each callback.
        if (baseFragment != null) {
            baseFragment.showLoadingDialog("");
        }
        if (baseActivity != null) {
            baseActivity.showLoadingDialog("");
        }
        SharePreferencesUtil util = SharePreferencesUtil.getInstance();
        // Parameters are joined with '&' only, so APPLY_VISIT must already carry a query part;
        // only the time is percent-encoded, because it contains a space and colons.
        StringBuilder sb = new StringBuilder(Constants.APPLY_VISIT);
        sb.append("&cid=");
        sb.append(cid);
        sb.append("&form_data[visit_date]=");
        sb.append(Uri.encode(time));
        sb.append("&token=");
        sb.append(util.getStringValue(Constants.USERTOKEN));
        MyJsonObjectRequest request = new MyJsonObjectRequest(sb.toString(), null, response -> {
            String errInfo = "Error";
            if (baseFragment != null) {
                baseFragment.cacelWaitingDialog();
            }
            if (baseActivity != null) {
                baseActivity.cacelWaitingDialog();
            }
            try {
                // A missing or non-numeric result reads as -1 and falls through to the message
                // toast.
                int res = response.optInt("result", -1);
                if (res == 0) {
                    // The dialog is built only on an Activity context; any other context gets a
                    // success toast.
                    if (context instanceof Activity) {
                        View layout = LayoutInflater.from(context).inflate(R.layout.layout_base_dialog, null);
                        AlertDialog dialog = new AlertDialog.Builder(context, R.style.baseDialogStyle)
                                .setView(layout)
                                .create();
                        layout.findViewById(R.id.confirm).setOnClickListener(v -> dialog.dismiss());
                        dialog.show();
                    } else {
                        Toast.makeText(context, "拜访计划添加成功", Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                errInfo = response.optString("message", "Error");
            } catch (Exception e) {
                e.printStackTrace();
                // getMessage may return null, and the toast below replaces a null with Error.
                errInfo = e.getMessage();
            }
            Toast.makeText(context, errInfo == null ? "Error" : errInfo, Toast.LENGTH_SHORT).show();
        }, error -> {
            if (baseFragment != null) {
                baseFragment.cacelWaitingDialog();
            }
            if (baseActivity != null) {
                baseActivity.cacelWaitingDialog();
            }
            Toast.makeText(context, "Error", Toast.LENGTH_SHORT).show();
        });
        // Turns off Volley's response cache so each submission reaches the network.
        request.setShouldCache(false);
        // The tag lets the request queue cancel these requests with cancelAll.
        request.setTag("addVisitPlanTime");
        HelperVolley.getInstance().getRequestQueue().add(request);
    }
}
