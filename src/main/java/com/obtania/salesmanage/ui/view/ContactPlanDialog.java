/*
 * Runs a bottom sheet for planning contacts. getPlanContact fetches a customer's contacts over
 * Volley, fills the checkable list through setData and shows the sheet. onConfirm sends the
 * checked ids with today's or tomorrow's date. Both requests report progress through the
 * RequestCallback, with onStart before sending and onFinally on any answer, and use its activity
 * to host error dialogs. setRequestCallback must therefore be called first for toasts, error
 * dialogs, retries or the closing after a successful save to happen. dismiss clears the callback
 * and cancels both tagged requests.
 */
package com.obtania.salesmanage.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.base.BaseRecyclerAdapter;
import com.obtania.salesmanage.base.RecyclerViewDivider;
import com.obtania.salesmanage.base.ViewHolder;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.SharePreferencesUtil;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Description: 底部弹框
 * <p>
 */

public class ContactPlanDialog extends BottomSheetDialog {
    private RecyclerView listView;
    private Adapter adapter;
    private TextView msg;
    private RadioButton contact_by_today;
    private RadioButton contact_by_tomorrow;
    /**
     * Set by setRequestCallback and cleared by dismiss; every toast, progress call and error
     * dialog is skipped while it is null.
     */
    private RequestCallback mRequestCallback;

    public ContactPlanDialog(Context context) {
        this(context, 0);
    }

    public ContactPlanDialog(Context context, int theme) {
        super(context, theme);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.layout_dialog_contact_plan, null);
        setContentView(view);
        try {
            // The parent created by setContentView gets a transparent background so only the
            // inflated layout's own background shows; a cast or null failure is printed and
            // ignored.
            ViewGroup root = (ViewGroup) view.getParent();
            root.setBackgroundColor(Color.TRANSPARENT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        init(context, view);
    }

    /**
     * Looks up the two date radios, the message label and the list that setData later sizes and
     * fills.
     */
    private void init(Context context, View view) {
        contact_by_today = view.findViewById(R.id.contact_by_today);
        contact_by_tomorrow = view.findViewById(R.id.contact_by_tomorrow);
        msg = view.findViewById(R.id.msg);

        listView = view.findViewById(R.id.list);
        listView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        listView.addItemDecoration(new RecyclerViewDivider(1, 0xFFF0F0F0));
        adapter = new Adapter();
        listView.setAdapter(adapter);

        // Cancel goes through the overridden dismiss, so pending requests are cancelled too.
        view.findViewById(R.id.cancel).setOnClickListener(v -> dismiss());
        view.findViewById(R.id.confirm).setOnClickListener(v -> onConfirm());
    }

    public void setRequestCallback(RequestCallback rc) {
        mRequestCallback = rc;
    }

    /**
     * 提交数据
     */
    private void onConfirm() {
        // null means no contact is checked, and no request is sent without at least one id.
        String ids = adapter.getContactIds();
        if (ids == null) {
            if (mRequestCallback != null) {
                mRequestCallback.toast("请选择联系人");
            }
            return;
        }

        // The two radios are the only source of a date; tomorrow is today plus one day through
        // Calendar.add, which rolls over month and year ends, and neither checked leaves time
        // null.
        String time = null;
        if (contact_by_today.isChecked() || contact_by_tomorrow.isChecked()) {
            Calendar calendar = Calendar.getInstance();
            if (contact_by_tomorrow.isChecked()) {
                calendar.add(Calendar.DAY_OF_YEAR, 1);
            }
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            time = sdf.format(calendar.getTime());
        }

        if (null == time) {
            if (mRequestCallback != null) {
                mRequestCallback.toast("请选择联系时间");
            }
            return;
        }

        // onStart is called only after both checks pass, and each listener below ends it with
        // onFinally.
        if (mRequestCallback != null) {
            mRequestCallback.onStart();
        }

        SharePreferencesUtil sharePreferencesUtil = SharePreferencesUtil.getInstance();
        // Ids arrive comma-joined from getContactIds, e.g. cp_ids=12,15, and the yyyy-MM-dd date
        // goes in as plan_time.
        String url = Constants.BASE_URL + "addplansave&token=" + sharePreferencesUtil.getStringValue(Constants.USERTOKEN)
                + "&cp_ids=" + ids + "&plan_time=" + time;
        MyJsonObjectRequest jsonObjectRequest = new MyJsonObjectRequest(url, response -> {
            if (mRequestCallback != null) {
                mRequestCallback.onFinally();
            }

            try {
                String result = response.optString("result", "");
                // "0" is the success code; a missing result becomes an empty string and counts as
                // failure.
                if ("0".equals(result)) {
                    if (mRequestCallback != null) {
                        mRequestCallback.toast("添加成功");
                        // The sheet closes on success only when a callback is set, since this call
                        // sits inside that check.
                        dismiss();
                    }
                } else {
                    if (mRequestCallback != null) {
                        String message = response.optString("message", "Error");
                        // Uses the server message, or "Error" when it has none; this alert offers
                        // only a close button, no retry.
                        showSavePlanContactError(message);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (mRequestCallback != null) {
                    // A parsing failure shows the generic message instead.
                    showSavePlanContactError(null);
                }
            }

        }, error -> {
            // Network errors end progress and show the same close-only alert with the generic
            // message.
            if (mRequestCallback != null) {
                mRequestCallback.onFinally();
                showSavePlanContactError(null);
            }
        });
        // The tag lets dismiss cancel this request, and caching is off so every confirm reaches
        // the server.
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setTag("saveContactPlan_Dialog");
        HelperVolley.getInstance().getRequestQueue().add(jsonObjectRequest);
    }

    @Override
    public void dismiss() {
        // super runs first, then the callback is dropped so later responses can no longer toast or
        // open dialogs, and both tagged requests are cancelled.
        super.dismiss();
        mRequestCallback = null;
        HelperVolley.getInstance().getRequestQueue().cancelAll("getContactList_Dialog");
        HelperVolley.getInstance().getRequestQueue().cancelAll("saveContactPlan_Dialog");
    }

    public void setData(List<ContactBean> data, String message) {
        ViewGroup.LayoutParams lp = listView.getLayoutParams();
        // More than three contacts fix the height at 3.5 rows of 60dp, e.g. 60 * 3 * 3.5 = 630px
        // at density 3, leaving half a row visible; three or fewer wrap their content.
        lp.height = data.size() > 3 ? (int) (60 * listView.getContext().getResources().getDisplayMetrics().density * 3.5) : ViewGroup.LayoutParams.WRAP_CONTENT;
        listView.setLayoutParams(lp);
        adapter.setData(data);
        adapter.notifyDataSetChanged();
        msg.setText(message);
    }

    /**
     * 添加计划联系人
     *
     * @param cid cid
     */
    public void getPlanContact(String cid) {
        // onStart comes first, and onFinally follows in either listener while the callback is
        // still set.
        if (mRequestCallback != null) {
            mRequestCallback.onStart();
        }

        SharePreferencesUtil sharePreferencesUtil = SharePreferencesUtil.getInstance();
        String url = Constants.BASE_URL + "addplan&token=" + sharePreferencesUtil.getStringValue(Constants.USERTOKEN)
                + "&cid=" + cid;
        MyJsonObjectRequest jsonObjectRequest = new MyJsonObjectRequest(url, response -> {
            if (mRequestCallback != null) {
                mRequestCallback.onFinally();
            }

            try {
                String result = response.optString("result", "");
                // Any result other than "0" opens the retry dialog with the server message.
                if (!"0".equals(result)) {
                    if (mRequestCallback != null) {
                        String message = response.optString("message", "Error");
                        showGetPlanContactError(message, cid);
                    }
                    return;
                }

                // A missing data object makes the next line throw, which lands in the catch and
                // shows the generic retry dialog; a missing cp_list shows nothing and raises no
                // error.
                JSONObject data = response.optJSONObject("data");
                String msg = data.optString("res_msg", "");
                JSONArray list = data.optJSONArray("cp_list");
                if (null != list) {
                    List<ContactBean> contactList = new ArrayList<>();
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject item = list.optJSONObject(i);
                        ContactBean bean = new ContactBean();
                        bean.cp_id = item.optString("cp_id", "");
                        bean.contactName = item.optString("cp_name", "");
                        bean.contactNumber = item.optString("cp_mobile_show", "");
                        bean.contactLog = item.optString("recently_contacted", "");
                        contactList.add(bean);
                    }
                    // The sheet is shown only after a successful load; the list message comes from
                    // res_msg.
                    setData(contactList, msg);
                    show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (mRequestCallback != null) {
                    showGetPlanContactError(null, cid);
                }
            }

        }, error -> {
            if (mRequestCallback != null) {
                mRequestCallback.onFinally();
                showGetPlanContactError(null, cid);
            }
        });
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setTag("getContactList_Dialog");
        HelperVolley.getInstance().getRequestQueue().add(jsonObjectRequest);
    }

    /**
     * Does nothing without a callback or with a destroyed or finishing activity, since the alert
     * needs a live window to attach to.
     */
    private void showGetPlanContactError(String message, String cid) {
        if (mRequestCallback == null) {
            return;
        }

        Activity activity = mRequestCallback.getActivity();
        if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
            return;
        }

        //展示错误信息，提示重试
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("提示")
                .setMessage(message == null ? ("数据请求错误，请重试") : message)
                .setCancelable(true)
                .setPositiveButton("重试", (dialog1, which) -> {
                    // Retry reruns the whole fetch with the same cid, calling onStart again.
                    getPlanContact(cid);
                })
                .setNegativeButton("取消", (dialogInterface, which) -> {

                })
                .create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private void showSavePlanContactError(String message) {
        if (mRequestCallback == null) {
            return;
        }

        Activity activity = mRequestCallback.getActivity();
        if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
            return;
        }

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("提示")
                .setMessage(message == null ? ("数据请求错误，请重试") : message)
                .setCancelable(true)
                .setPositiveButton("关闭", (dialog1, which) -> {

                })
                .create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Rows are ContactBean items whose checked flag is toggled by taps and read back by
     * getContactIds.
     */
    private class Adapter extends BaseRecyclerAdapter<ContactBean, List<ContactBean>> {

        @Override
        protected List<ContactBean> getList() {
            return new ArrayList<>();
        }

        @Override
        protected void onBindData(ViewHolder viewHolder, int i, ContactBean bean) {
            TextView name = viewHolder.getTextView(R.id.contact_name);
            // Row text is the number in bold, two spaces, then the name; the check icon shows
            // checked through its activated state.
            SpannableString tmp = new SpannableString(bean.contactNumber);
            tmp.setSpan(new StyleSpan(Typeface.BOLD), 0, tmp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            name.setText(tmp);
            name.append("  ");
            name.append(bean.contactName);
            viewHolder.setText(R.id.log, bean.contactLog);
            viewHolder.getImageView(R.id.checked).setActivated(bean.checked);
        }

        @Override
        protected int getLayoutId(int i) {
            return R.layout.layout_item_contact_add_visit;
        }

        @Override
        protected void onItemClick(int position, ContactBean bean, ViewHolder viewHolder) {
            bean.checked = !bean.checked;
            // A full refresh after each tap rebinds the icon's activated state.
            notifyDataSetChanged();
        }

        public String getContactIds() {
            StringBuilder builder = new StringBuilder();
            for (ContactBean bean : getData()) {
                if (bean.checked) {
                    builder.append(bean.cp_id);
                    builder.append(",");
                }
            }
            // Example: checked ids 12 and 15 build "12,15," and the trailing comma is cut to give
            // "12,15"; nothing checked returns null.
            return builder.length() > 0 ? builder.substring(0, builder.length() - 1) : null;
        }
    }

    /**
     * Filled from cp_id, cp_name, cp_mobile_show and recently_contacted of each cp_list entry;
     * checked is local selection state and starts false.
     */
    public static class ContactBean implements Serializable {
        public String cp_id;
        public String contactNumber;
        public String contactName;
        public String contactLog;
        public boolean checked;
    }

    /**
     * Host hooks for progress start and end and short messages; getActivity must return a live
     * activity for error dialogs to appear.
     */
    public interface RequestCallback {
        void onStart();

        void onFinally();

        void toast(String msg);

        void onSaveError(String message);

        void onGetError(String message, String cid);

        Activity getActivity();
    }
}
