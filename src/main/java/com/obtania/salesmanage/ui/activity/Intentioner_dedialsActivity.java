/*
 * Shows one customer's detail screen: it reads a customer id from the launching intent, loads a
 * NewCustomerDetailBean through the shared Volley queue, and renders a header, a summary block and
 * seven tabs that take turns filling a single RecyclerView. Tab clicks point the adapter at one of
 * the bean's lists, and the sales-record tab appends further pages when scrolled to its end.
 * Bottom buttons and a bottom-sheet menu start other activities or send throw, protect, transfer
 * and visit-plan requests. Reloads come from loadData, which resets the paging state (saleLogPage,
 * hasMore) that loadMoreSaleLog advances; onResume and onActivityResult both route back into it.
 */
package com.obtania.salesmanage.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bigkoo.pickerview.view.TimePickerView;
import com.obtania.salesmanage.BaseActivity;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.base.BaseRecyclerAdapter;
import com.obtania.salesmanage.base.ViewHolder;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.model.NewCustomerDetailBean;
import com.obtania.salesmanage.ui.view.BaseBottomSheetMenu;
import com.obtania.salesmanage.ui.view.BottomSheetMenu;
import com.obtania.salesmanage.ui.view.KeyValueView;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.LinkTouchMovementMethod;
import com.obtania.salesmanage.utils.SharePreferencesUtil;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The screen is driven by one piece of shared state, customerDetailBean, which stays null until
 * the first successful load; most handlers return early while it is null.
 */
public class Intentioner_dedialsActivity extends BaseActivity {

    /**
     * Every request is tagged with one of these constants, or with the literal "addVisitPlanTime",
     * so onDestroy can cancel each kind still in the queue by its tag.
     */
    private static final String TAG_REQUEST = "NewCustomerDetailBean";
    private static final String TAG_REQUEST_THROW_PROTECT = "throwOrProtect";
    private static final String TAG_REQUEST_TRANSFER = "transfer";
    private static final String TAG_REQUEST_SALE_LOG = "saleLog";

    /**
     * Customer id, which must be non-empty after onCreate; it is put into every request URL and
     * passed as the "cid" extra to each launched activity.
     */
    private String cid;
    private TextView titleStyle0;
    private ViewGroup tagsRoot;
    private RecyclerView recyclerView;
    private Adapter adapter;
    private NewCustomerDetailBean customerDetailBean;
    private Dialog dialog;
    private View bottomBtnAddContactLog;
    private View bottomBtnDaka;
    private View bottomBtnAddInvite;
    private View bottomBtnNearCustomer;
    /**
     * Built lazily by menuTransfer and kept for the life of the activity; its items are replaced
     * with the current transferList each time it opens.
     */
    private BaseBottomSheetMenu<NewCustomerDetailBean.KV> transferDialog;
    /**
     * Index into transferList of the chosen transfer target; -1 means none. It is never reset, so
     * a selection survives closing and reopening the menu.
     */
    private int transferIndex = -1;
    private BottomSheetMenu<String> moreMenuDialog;
    private TimePickerView timePicker;
    /**
     * Last picked visit time, handed to the picker as its starting value; 0 after the picker's
     * cancel callback runs.
     */
    private long tempMeetTimestamp = 0;
    /**
     * Page number of the last sale-log page held; the detail load counts as page 1, so the first
     * loadMoreSaleLog asks for page 2.
     */
    private int saleLogPage = 1;
    /**
     * True only while tab 3 (sales records) is shown; the scroll listener pages only in that
     * state.
     */
    private boolean isSaleTag = false;
    /**
     * Only set to false once a short page arrives, so after that paging stops until the detail is
     * loaded again.
     */
    private boolean hasMore = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        sameSystemBar = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intentioner_dedials);

        Intent intent = getIntent();
        // A VIEW intent carries the id in the "salecid" query parameter of its data URI; any other
        // intent carries it as the "cid" extra. A VIEW intent without data leaves cid null.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            if (null != uri) {
                cid = uri.getQueryParameter("salecid");
            }
        } else {
            cid = intent.getStringExtra("cid");
        }

        // Without an id no request can be built, so the screen closes; the return keeps the views
        // and listeners below from being set up.
        if (cid == null || cid.length() <= 0) {
            showToast("操作失败，请稍后再试");
            finish();
            return;
        }

        // One Listener instance serves all these buttons and dispatches on the view id.
        Listener listener = new Listener();
        findViewById(R.id.back).setOnClickListener(listener);
        bottomBtnAddContactLog = findViewById(R.id.add_contact);
        bottomBtnAddContactLog.setOnClickListener(listener);
        bottomBtnDaka = findViewById(R.id.daka);
        bottomBtnDaka.setOnClickListener(listener);
        bottomBtnAddInvite = findViewById(R.id.add_invite);
        bottomBtnAddInvite.setOnClickListener(listener);
        bottomBtnNearCustomer = findViewById(R.id.near_customer);
        bottomBtnNearCustomer.setOnClickListener(listener);
        findViewById(R.id.more_menu).setOnClickListener(listener);

        recyclerView = findViewById(R.id.content_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        adapter = new Adapter();
        recyclerView.setAdapter(adapter);
        // Paging fires only when scrolling comes to rest on the sales tab while hasMore is true
        // and the last item is visible; for example, with 15 items and last visible position 14,
        // loadMoreSaleLog runs.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (isSaleTag && hasMore) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                        int itemCount = layoutManager.getItemCount();
                        // With no items, itemCount - 1 is -1, which equals the NO_POSITION value
                        // findLastVisibleItemPosition returns when nothing is laid out; returning
                        // here stops that match from starting a request.
                        if (itemCount <= 0) {
                            return;
                        }

                        if (layoutManager.findLastVisibleItemPosition() == itemCount - 1) {
                            loadMoreSaleLog();
                        }
                    }
                }
            }
        });
        // initTags has to run before loadData, because setData clicks the first tab view that
        // initTags adds.
        initTags();
        loadData();
    }

    @Override
    protected void onDestroy() {
        // Dialogs still showing when the activity is destroyed would leak their windows, so each
        // is dismissed and its field cleared.
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = null;

        if (transferDialog != null) {
            transferDialog.dismiss();
        }
        transferDialog = null;

        if (moreMenuDialog != null) {
            moreMenuDialog.dismiss();
        }
        moreMenuDialog = null;
        cacelWaitingDialog();
        dismissTimePicker();
        // Cancelling by tag keeps responses from arriving after destruction and calling back into
        // this activity's views.
        HelperVolley.getInstance().getRequestQueue().cancelAll("addVisitPlanTime");
        HelperVolley.getInstance().getRequestQueue().cancelAll(TAG_REQUEST);
        HelperVolley.getInstance().getRequestQueue().cancelAll(TAG_REQUEST_THROW_PROTECT);
        HelperVolley.getInstance().getRequestQueue().cancelAll(TAG_REQUEST_TRANSFER);
        HelperVolley.getInstance().getRequestQueue().cancelAll(TAG_REQUEST_SALE_LOG);
        super.onDestroy();
    }

    /**
     * Static flag that any code can set to true to force a reload on the next onResume; loadData
     * clears it too, so a reload started by other means is not repeated.
     */
    public static boolean needUpdate = false;

    @Override
    protected void onResume() {
        super.onResume();
        if (needUpdate) {
            needUpdate = false;
            loadData();
        }
    }

    /**
     * Builds seven tab TextViews; each view's tag is its index, which chooseTag maps to one of the
     * bean's lists.
     */
    private void initTags() {
        tagsRoot = findViewById(R.id.tags_root);
        titleStyle0 = findViewById(R.id.title_style_0);
        String[] tags = ("客户详情,联系人,客户动态,销售记录,Tradeadmin客户,其他平台信息,系统信息").split(",");
        int padding = dp2pxBase(10);
        for (int i = 0; i < tags.length; i++) {
            TextView textView = new TextView(this);
            textView.setTag(i);
            textView.setText(tags[i]);
            textView.setGravity(Gravity.CENTER_VERTICAL);
            // chooseTag marks the current tab with setActivated, so the selected look comes from
            // this color state list and the background resource.
            textView.setTextColor(getResources().getColorStateList(R.color.color_tags));
            textView.setPadding(padding, 0, padding, 0);
            textView.setBackgroundResource(R.drawable.drawable_bg_btn_trans);
            textView.setOnClickListener(v -> chooseTag(v.getTag()));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            tagsRoot.addView(textView, params);
        }
    }

    /**
     * View tags arrive as Object; anything that is not an Integer is ignored.
     */
    private void chooseTag(Object tag) {
        if (tag instanceof Integer) {
            chooseTag(((Integer) tag).intValue());
        }
    }

    /**
     * Does nothing until the detail has loaded. Each case hands the adapter the bean's own list
     * object, so rows that loadMoreSaleLog adds to record are there the next time tab 3 is chosen.
     */
    private void chooseTag(int i) {
        if (customerDetailBean == null) {
            return;
        }
        // Cleared first so that only case 3 leaves paging enabled.
        isSaleTag = false;
        for (int j = 0, s = tagsRoot.getChildCount(); j < s; j++) {
            tagsRoot.getChildAt(j).setActivated(i == j);
        }
        titleStyle0.setVisibility(View.VISIBLE);
        adapter.clearData();
        // This empty list is used only when i falls outside 0 to 6, which leaves the content area
        // blank.
        List<ContentBean> list = new ArrayList<>();
        switch (i) {
            case 0:
                list = customerDetailBean.basicInfo;
                titleStyle0.setText("基本信息");
                break;
            case 1:
                list = customerDetailBean.contacts;
                // The count is turned into a String by concatenation, and getSpannableString
                // colors it.
                titleStyle0.setText(getSpannableString("共有", customerDetailBean.contactsCount + "", "位联系人"));
                break;
            case 2:
                list = customerDetailBean.dynamic;
                titleStyle0.setText(getSpannableString("全部客户动态", customerDetailBean.dynamicCount + "", "条"));
                break;
            case 3:
                list = customerDetailBean.record;
                isSaleTag = true;
                titleStyle0.setText(getSpannableString("全部销售记录", customerDetailBean.recordCount + "", "条"));
                break;
            case 4:
                list = customerDetailBean.trade;
                titleStyle0.setText(getSpannableString("共", customerDetailBean.tradeCount + "", "个客户"));
                break;
            case 5:
                list = customerDetailBean.platformInfo;
                // The platform tab shows no title bar.
                titleStyle0.setVisibility(View.GONE);
                break;
            case 6:
                list = customerDetailBean.system;
                titleStyle0.setText("系统信息");
                break;
        }
        adapter.setData(list);
        adapter.notifyDataSetChanged();
        // A newly chosen tab always starts at its first row, not at the previous tab's scroll
        // position.
        recyclerView.scrollToPosition(0);
    }

    /**
     * Colors only the middle part red: for left "共有" (length 2) and num "5", the span covers [2,
     * 3).
     */
    private SpannableString getSpannableString(String left, String num, String right) {
        SpannableString spannableString = new SpannableString(left + num + right);
        spannableString.setSpan(new ForegroundColorSpan(0xFFFF0000), left.length(), left.length() + num.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * On success it stores the new bean, resets paging and renders it. On failure it shows a
     * dialog that cannot be dismissed by touch or back; "retry" calls loadData again and the other
     * button closes the screen.
     */
    private void loadData() {
        needUpdate = false;
        showLoadingDialog();
        HelperVolley.getInstance().getRequestQueue().add(NewCustomerDetailBean.request(TAG_REQUEST, cid, new NewCustomerDetailBean.Callback() {
            @Override
            public void onSuccess(NewCustomerDetailBean newCustomerDetailBean) {
                cacelWaitingDialog();
                customerDetailBean = newCustomerDetailBean;
                // A fresh record list starts over at page 1, so the next paging request asks for
                // page 2 again.
                saleLogPage = 1;
                hasMore = true;
                setData(newCustomerDetailBean);
            }

            @Override
            public void onError(String errorMessage) {
                cacelWaitingDialog();
                AlertDialog d = new AlertDialog.Builder(Intentioner_dedialsActivity.this)
                        .setTitle("提示")
                        .setMessage(errorMessage == null || errorMessage.length() <= 0 ? "数据请求失败，请重试" : errorMessage)
                        .setPositiveButton("重试", (dialog, which) -> {
                            loadData();
                        })
                        .setNegativeButton("退出", (dialog, which) -> {
                            finish();
                        })
                        .setCancelable(false)
                        .create();
                d.setCanceledOnTouchOutside(false);
                d.show();
            }
        }));
    }

    /**
     * A null bean shows a toast and leaves the current screen as it is. The summary block is
     * emptied before it is rebuilt, so a reload does not repeat rows. Each bottom button is hidden
     * when its flag is 0 and shown for any other value.
     */
    private void setData(NewCustomerDetailBean data) {
        if (data == null) {
            showToast("操作失败，请稍后再试");
            return;
        }
        TextView companyName = findViewById(R.id.company_name);
        companyName.setText(data.companyName);
        NewCustomerDetailBean.updateCompanyStatusColor((TextView) findViewById(R.id.company_status), data.status);
        ViewGroup summaryRoot = findViewById(R.id.summary_root);
        summaryRoot.removeAllViews();
        List<NewCustomerDetailBean.KV> cardInfo = data.cardInfo;
        if (cardInfo != null) {
            for (NewCustomerDetailBean.KV kv : cardInfo) {
                summaryRoot.addView(createSummaryView(kv.k + ": ", kv.v));
            }
        }
        // customerDetailBean is set before setData runs, so this click reaches chooseTag(0) and
        // fills the first tab instead of returning early.
        tagsRoot.getChildAt(0).performClick();
        bottomBtnAddContactLog.setVisibility(data.can_add_contact_log == 0 ? View.GONE : View.VISIBLE);
        bottomBtnDaka.setVisibility(data.can_daka == 0 ? View.GONE : View.VISIBLE);
        bottomBtnAddInvite.setVisibility(data.can_add_visit == 0 ? View.GONE : View.VISIBLE);
        bottomBtnNearCustomer.setVisibility(data.can_near_customer == 0 ? View.GONE : View.VISIBLE);
    }

    private View createSummaryView(String key, String value) {
        TextView textView = new TextView(this);
        textView.setText(key);
        textView.append("   ");
        SpannableString spannableString = new SpannableString(value);
        spannableString.setSpan(new ForegroundColorSpan(0xFF333333), 0, value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.append(spannableString);
        textView.setTextSize(13);
        textView.setMaxLines(1);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setTextColor(0xFF666666);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setLayoutParams(new LinearLayout.LayoutParams(-1, dp2pxBase(26)));
        return textView;
    }

    /**
     * flag is 1 from menuThrow and 2 from menuProtect. Result 0 shows success; any other result
     * shows the server message, or "error" when it has none. The detail is not reloaded afterward.
     */
    private void requestThrowOrProtect(int flag) {
        showLoadingDialog();
        String url = Constants.BASE_URL + "abandonfollowup&cid=" + cid + "&flag=" + flag + "&token=" + SharePreferencesUtil.getInstance().getStringValue(Constants.USERTOKEN);
        MyJsonObjectRequest objectRequest = new MyJsonObjectRequest(url, response -> {
            cacelWaitingDialog();
            try {
                int result = response.optInt("result", -1);
                if (result == 0) {
                    showToast("操作成功");
                } else {
                    showToast(response.optString("message", "error"));
                }
            } catch (Exception exception) {
                exception.printStackTrace();
                showToast("操作失败，请稍后再试：" + exception.getMessage());
            }
        }, error -> {
            cacelWaitingDialog();
            showToast("操作失败，请稍后再试");
        });
        // Volley caching is switched off so each repeat of the action reaches the server instead
        // of being answered from the cache.
        objectRequest.setShouldCache(false);
        objectRequest.setTag(TAG_REQUEST_THROW_PROTECT);
        HelperVolley.getInstance().getRequestQueue().add(objectRequest);
    }

    /**
     * Only one confirmation dialog is held in the field, so any open one is dismissed first. The
     * lambda parameter named dialog hides the field, so the dismiss listener needs the qualified
     * this to set the field to null.
     */
    private void menuThrow() {
        if (dialog != null) dialog.dismiss();
        dialog = new AlertDialog.Builder(this).setTitle("提示").setMessage("客户将直接进入公海，是否确定放弃跟进？")
                .setOnDismissListener(dialog -> Intentioner_dedialsActivity.this.dialog = null)
                .setPositiveButton("扔回公海", (dialog, which) -> requestThrowOrProtect(1))
                .setNegativeButton(R.string.cancle, null).create();
        dialog.show();
    }

    private void menuProtect() {
        if (dialog != null) dialog.dismiss();
        dialog = new AlertDialog.Builder(this).setTitle("提示").setMessage("客户将进入三天保护区，是否确定放弃跟进？")
                .setOnDismissListener(dialog -> Intentioner_dedialsActivity.this.dialog = null)
                .setPositiveButton("放弃跟进", (dialog, which) -> requestThrowOrProtect(2))
                .setNegativeButton(R.string.cancle, null).create();
        dialog.show();
    }

    /**
     * Needs a loaded bean with clientBean; the edit screen uses request code 1005, and
     * onActivityResult reloads when it returns RESULT_OK.
     */
    private void menuUpdate() {
        if (customerDetailBean == null || customerDetailBean.clientBean == null) {
            showToast(R.string.op_failed);
            return;
        }
        Intent intent = new Intent(this, AddClientActivity.class);
        intent.putExtra("cid", cid);
        startActivityForResult(intent, 1005);
    }

    private void menuAddContact() {
        Intent intent = new Intent(this, AddContactActivity.class);
        intent.putExtra("cid", cid);
        startActivityForResult(intent, 1003);
    }

    /**
     * Tapping a row only records transferIndex and redraws the rows; the request is sent from the
     * confirm button, using the KV value at that index as the target.
     */
    private void menuTransfer() {
        if (customerDetailBean == null) {
            return;
        }
        // The menu is built once per activity, and it is given the current transferList on every
        // opening.
        if (transferDialog == null) {
            transferDialog = new BaseBottomSheetMenu<NewCustomerDetailBean.KV>(this) {
                @Override
                protected int getMenuRootLayout() {
                    return R.layout.layout_list_dialog_transfer;
                }

                @Override
                protected int getMenuItemLayout(int type) {
                    return R.layout.layout_list_item_transfer;
                }

                @Override
                protected void onBindMenuItemData(ViewHolder viewHolder, int position, NewCustomerDetailBean.KV item) {
                    TextView textView = viewHolder.getTextView(R.id.menu_item_text);
                    textView.setText(item.k);
                    // The row at transferIndex is drawn activated, which marks the current choice.
                    textView.setActivated(position == transferIndex);
                }
            };
            transferDialog.setOnMenuItemClickListener(new BaseBottomSheetMenu.OnMenuItemClickListener<NewCustomerDetailBean.KV>() {
                @Override
                public boolean onMenuItemClick(int position, NewCustomerDetailBean.KV item) {
                    transferIndex = position;
                    // Rebinding every row clears the activated state from the row chosen before.
                    transferDialog.notifyDataSetChanged();
                    return false;
                }

                @Override
                public void onConfirmClick(View view) {
                    // Ignores confirm when nothing is chosen (-1) and when the index is past the
                    // end of a list that shrank after a reload.
                    if (transferIndex < 0 || transferIndex >= customerDetailBean.transferList.size()) {
                        return;
                    }
                    requestTransfer(customerDetailBean.transferList.get(transferIndex).v);
                }

                @Override
                public void onCancelClick(View view) {

                }
            });
            transferDialog.setTitle("选择转出对象");
            transferDialog.configView(true, true, true);
        }
        transferDialog.setMenuItem(customerDetailBean.transferList);
        transferDialog.show();
    }

    /**
     * Built the same way as requestThrowOrProtect: toUid is the v of the chosen KV, and result 0
     * means success.
     */
    private void requestTransfer(String toUid) {
        showLoadingDialog();
        String url = Constants.BASE_URL + "customertransfer&cid=" + cid + "&touid=" + toUid + "&token=" + SharePreferencesUtil.getInstance().getStringValue(Constants.USERTOKEN);
        MyJsonObjectRequest objectRequest = new MyJsonObjectRequest(url, response -> {
            cacelWaitingDialog();
            try {
                int result = response.optInt("result", -1);
                if (result == 0) {
                    showToast("操作成功");
                } else {
                    showToast(response.optString("message", "error"));
                }
            } catch (Exception exception) {
                exception.printStackTrace();
                showToast("操作失败，请稍后再试：" + exception.getMessage());
            }
        }, error -> {
            cacelWaitingDialog();
            showToast("操作失败，请稍后再试");
        });
        objectRequest.setShouldCache(false);
        objectRequest.setTag(TAG_REQUEST_TRANSFER);
        HelperVolley.getInstance().getRequestQueue().add(objectRequest);
    }

    /**
     * 添加拜访计划
     */
    private void menuAddVisit() {
        showNewChooseTimeDialog(cid);
    }
    /*==============================拜访计划相关开始 ==============================*/

    public void dismissTimePicker() {
        if (timePicker != null) {
            timePicker.dismiss();
        }
    }

    /**
     * Skipped once the activity is finishing or destroyed. Any open picker is closed before a new
     * one replaces it. The cancel callback sets tempMeetTimestamp back to 0; onPick stores the
     * chosen time so the next picker starts from it, then sends the plan and closes the picker.
     */
    private void showNewChooseTimeDialog(String cid) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (timePicker != null) {
            timePicker.dismiss();
        }
        timePicker = AddContactrecordActivity.showNewChooseTimeDialog(this, "选择计划拜访时间", tempMeetTimestamp, () -> {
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
                timePicker.returnData();
            }

            @Override
            public void onPick(boolean isStart, long timestamp) {
                tempMeetTimestamp = timestamp;
                // The pattern has literal zeros for minutes and seconds, so a pick at 14:37:12 is
                // sent with the time part "14:00:00".
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:00:00", Locale.getDefault());
                String date = sdf.format(timestamp);
                addVisitPlanTime(cid, date);
                if (timePicker != null) {
                    timePicker.dismiss();
                }
            }
        });
        timePicker.show();
    }

    /**
     * The date string holds a space and colons, so it is URI-encoded before it goes into the
     * query. Inside the lambda, this is the activity, so result 0 shows the base dialog layout,
     * whose confirm button closes it.
     */
    private void addVisitPlanTime(String cid, String visitDate) {
        showLoadingDialog("");
        final SharePreferencesUtil sharePreferencesUtil = SharePreferencesUtil.getInstance();
        String url = Constants.APPLY_VISIT + "&cid=" + cid + "&form_data[visit_date]=" + Uri.encode(visitDate) + "&token=" + sharePreferencesUtil.getStringValue(Constants.USERTOKEN);
        MyJsonObjectRequest objectRequest = new MyJsonObjectRequest(url, null, response -> {
            cacelWaitingDialog();
            String errorMessage = "Error";
            try {
                int result = response.optInt("result", -1);
                if (result == 0) {
                    if (this instanceof Activity) {
                        View view = LayoutInflater.from(this).inflate(R.layout.layout_base_dialog, null);
                        AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.baseDialogStyle).setView(view).create();
                        view.findViewById(R.id.confirm).setOnClickListener(v -> alertDialog.dismiss());
                        alertDialog.show();
                    } else {
                        Toast.makeText(this, "拜访计划添加成功", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    errorMessage = response.optString("message", "Error");
                    Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Shows the exception's message, or the fallback text when the message is null.
                Toast.makeText(this, e.getMessage() == null ? errorMessage : e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            cacelWaitingDialog();
            Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
        });
        objectRequest.setShouldCache(false);
        objectRequest.setTag("addVisitPlanTime");
        HelperVolley.getInstance().getRequestQueue().add(objectRequest);
    }
    /*==============================拜访计划相关结束==============================*/

    private void loadMoreSaleLog() {
        showLoadingDialog();
        String url = Constants.BASE_URL + "getsalelog&cid=" + cid + "&page=" + (saleLogPage + 1) + "&token=" + SharePreferencesUtil.getInstance().getStringValue(Constants.USERTOKEN);
        MyJsonObjectRequest objectRequest = new MyJsonObjectRequest(url, response -> {
            cacelWaitingDialog();
            try {
                int result = response.optInt("result", -1);
                if (result == 0) {
                    JSONArray array = response.optJSONArray("data");
                    if (array != null) {
                        if (array.length() >= 10) {
                            saleLogPage++;
                        } else {
                            hasMore = false;
                            showToast("没有更多了");
                        }
                        List<ContentBean> addList = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = array.optJSONObject(i);
                            // Type 30 is the sales-record row that onBindData and getLayoutId
                            // handle; a missing field is shown as "-".
                            ContentBean contentBean = new ContentBean(30);
                            contentBean.who = obj.optString("uidname", "-");
                            contentBean.record = obj.optString("callinfo", "-");
                            contentBean.time = obj.optString("calltime", "-");
                            addList.add(contentBean);
                        }
                        if (customerDetailBean != null && customerDetailBean.record != null) {
                            // keep the trailing item at the end of the list
                            ContentBean footer = customerDetailBean.record.remove(customerDetailBean.record.size() - 1);
                            customerDetailBean.record.addAll(addList);
                            // recordCount is not changed here, so the title keeps the total from
                            // the detail load.
                            titleStyle0.setText(getSpannableString("全部销售记录", customerDetailBean.recordCount + "", "条"));
                            customerDetailBean.record.add(footer);
                            adapter.clearData();
                            // The adapter is pointed at the whole updated record list and redrawn.
                            adapter.setData(customerDetailBean.record);
                            adapter.notifyDataSetChanged();
                        }
                    }
                } else {
                    showToast(response.optString("message", "error"));
                }
            } catch (Exception exception) {
                exception.printStackTrace();
                showToast("操作失败，请稍后再试：" + exception.getMessage());
            }
        }, error -> {
            cacelWaitingDialog();
            showToast("操作失败，请稍后再试");
        });
        objectRequest.setShouldCache(false);
        objectRequest.setTag(TAG_REQUEST_SALE_LOG);
        HelperVolley.getInstance().getRequestQueue().add(objectRequest);
    }

    /**
     * The menu and its item list are built only when the menu is first opened, from the permission
     * flags of the bean loaded at that moment; if no bean was loaded yet, the list is empty. Later
     * openings reuse them.
     */
    private void showMoreMenu() {
        if (moreMenuDialog == null) {
            moreMenuDialog = new BottomSheetMenu<String>(this);
            moreMenuDialog.setOnMenuItemClickListener(new BaseBottomSheetMenu.OnMenuItemClickListener<String>() {
                @Override
                public boolean onMenuItemClick(int position, String item) {
                    // Dispatch compares the label text, so each case must match exactly a string
                    // added to menuItems below.
                    switch (item) {
                        case "扔回公海":
                            menuThrow();
                            break;
                        case "更新客户":
                            menuUpdate();
                            break;
                        case "添加联系人":
                            menuAddContact();
                            break;
                        case "转出":
                            menuTransfer();
                            break;
                        case "进入三天保护":
                            menuProtect();
                            break;
                        case "+拜访计划":
                            menuAddVisit();
                            break;
                    }
                    return true;
                }

                @Override
                public void onConfirmClick(View view) {

                }

                @Override
                public void onCancelClick(View view) {

                }
            });
            // Items appear in this order, each only when its flag is not 0.
            List<String> menuItems = new ArrayList<>();
            if (customerDetailBean != null) {
                if (customerDetailBean.can_throw != 0) {
                    menuItems.add("扔回公海");
                }
                if (customerDetailBean.can_protect != 0) {
                    menuItems.add("进入三天保护");
                }
                if (customerDetailBean.can_update != 0) {
                    menuItems.add("更新客户");
                }
                if (customerDetailBean.can_add_contacter != 0) {
                    menuItems.add("添加联系人");
                }
                if (customerDetailBean.can_transfer != 0) {
                    menuItems.add("转出");
                }
                if (customerDetailBean.can_request__apply != 0) {
                    menuItems.add("+拜访计划");
                }
            }
            moreMenuDialog.setMenuItem(menuItems);
        }
        moreMenuDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // These are the request codes of the screens started here (1000 add record, 1001 contact
        // record, 1002 daka, 1003 add contact, 1005 update client). RESULT_OK from any of them
        // reloads the detail; any other code goes to the base class.
        if (1000 == requestCode || 1001 == requestCode || 1002 == requestCode || 1003 == requestCode || 1005 == requestCode) {
            if (RESULT_OK == resultCode) {
                loadData();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Each row's view type is its ContentBean.type. getLayoutId maps the type to a layout and
     * onBindData fills it; types not listed in getLayoutId, such as 0, 10, 40 and 50, use the
     * key-value layout.
     */
    private class Adapter extends BaseRecyclerAdapter<ContentBean, List<ContentBean>> {
        @Override
        protected List<ContentBean> getList() {
            return new ArrayList<>();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ViewHolder viewHolder = super.onCreateViewHolder(parent, viewType);
            // Type 70 values get LinkTouchMovementMethod once, when the holder is created, so the
            // spans in linkString can react to touches.
            if (70 == viewType) {
                viewHolder.getTextView(R.id.value).setMovementMethod(new LinkTouchMovementMethod());
            }
            return viewHolder;
        }

        @Override
        protected int getViewType(int position, ContentBean data) {
            return data.type;
        }

        @Override
        protected void onBindData(ViewHolder viewHolder, int position, ContentBean data) {
            int type = getViewType(position, data);
            switch (type) {
                // These types share the KeyValueView layout and differ only in the data they
                // carry; type 10 also opens a contact on click.
                case 0:
                case 10:
                case 40:
                case 50:
                    KeyValueView keyValueView = viewHolder.getView(R.id.kv_view);
                    keyValueView.setKeyValue(data.key, data.value);
                    break;
                case 20:
                    viewHolder.setText(R.id.log, data.log);
                    viewHolder.setText(R.id.time, data.time);
                    // Hides the divider of the second-to-last row; with 12 items, the row at
                    // position 10 has no divider, and so does not show a line right before the
                    // last row.
                    viewHolder.getView(R.id.divider).setVisibility(position == getItemCount() - 2 ? View.INVISIBLE : View.VISIBLE);
                    break;
                case 30:
                    TextView textView2 = viewHolder.getTextView(R.id.log);
                    SpannableString spannableString = new SpannableString(data.who);
                    spannableString.setSpan(new ForegroundColorSpan(0xFF4694DB), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    textView2.setText(spannableString);
                    textView2.append(" ");
                    textView2.append(data.record);
                    viewHolder.setText(R.id.time, data.time);
                    viewHolder.getView(R.id.divider).setVisibility(position == getItemCount() - 2 ? View.INVISIBLE : View.VISIBLE);
                    break;
                // Type 41 is a layout-only divider with nothing to bind.
                case 41:
                    break;
                case 52:
                    viewHolder.setText(R.id.key, data.key);
                    viewHolder.setText(R.id.value, data.value);
                    break;
                case 60:
                    viewHolder.setText(R.id.platform_title, data.key);
                    break;
                case 70:
                    viewHolder.setText(R.id.key, data.key);
                    viewHolder.setText(R.id.value, data.linkString);
                    break;
                case 51:
                    viewHolder.setText(R.id.key, data.key);
                    // The value view is enabled only for a non-empty value that is not the literal
                    // text "null"; onItemClick uses the same test before opening photos.
                    viewHolder.getTextView(R.id.value).setEnabled(data.value != null && data.value.length() > 0 && !"null".equals(data.value));
                    break;
            }
        }

        /**
         * Types 1, 2, 3 and 11 are decoration or divider layouts that onBindData leaves unfilled.
         */
        @Override
        protected int getLayoutId(int viewType) {
            switch (viewType) {
                case 1:
                    return R.layout.layout_list_item_bottom_decoration;
                case 2:
                    return R.layout.layout_list_item_top_decoration;
                case 3:
                    return R.layout.layout_list_item_top_decoration_2;
                case 20:
                case 30:
                    return R.layout.layout_list_item_new_customer_dynamic;
                case 11:
                case 41:
                    return R.layout.layout_list_item_new_customer_contact_divider;
                case 70:
                    return R.layout.layout_list_item_new_customer_link;
                case 60:
                    return R.layout.layout_list_item_new_customer_platform_title;
                case 51:
                    return R.layout.layout_list_item_new_customer_system_clickable;
                case 52:
                    return R.layout.layout_list_item_new_customer_system_two_line_key;
                default:
                    return R.layout.layout_list_item_new_customer_kv;
            }
        }

        /**
         * Type 51 reads value as a JSON array, turns each element into a string and passes the
         * list to PhotoSeeActivity as the Serializable "urls" extra; a parse failure shows a
         * toast. Type 10 opens the contact screen with the row id as "cpid".
         */
        @Override
        protected void onItemClick(int position, ContentBean data, ViewHolder itemHolder) {
            int type = getViewType(position, data);
            if (51 == type) {
                if (data.value != null && data.value.length() > 0 && !"null".equals(data.value)) {
                    Intent intent = new Intent(Intentioner_dedialsActivity.this, PhotoSeeActivity.class);
                    try {
                        JSONArray array = new JSONArray(data.value);
                        List<String> photos = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            photos.add(array.optString(i));
                        }
                        intent.putExtra("urls", ((Serializable) photos));

                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        showToast(R.string.op_failed);
                    }
                }
            } else if (10 == type) {
                Intent intent = new Intent(Intentioner_dedialsActivity.this, LinkmaninfoActivity.class);
                intent.putExtra("cpid", data.id);
                intent.putExtra("cid", cid);
                startActivity(intent);
            }
        }
    }

    /**
     * One row of the content list. type is fixed at construction and picks both the layout and the
     * binding, and each type reads only its own subset of the fields below.
     */
    public static class ContentBean implements Serializable {

        public final int type;

        public ContentBean(int type) {
            this.type = type;
        }

        /**
         * 简单 keyValue使用
         */
        public String key;
        public String value;
        /**
         * Read only by type 70 rows, where it may hold spans for LinkTouchMovementMethod to
         * handle.
         */
        public CharSequence linkString;

        /**
         * 动态日志
         */
        public String log;

        /**
         * 销售记录；time 为动态和销售记录共用
         */
        public String who;
        public String record;
        public String time;

        /**
         * Read by type 10 rows as the contact id that onItemClick passes on.
         */
        public String id;
    }

    /**
     * Routes the header and bottom-bar clicks; the screens it starts for a result use request
     * codes that onActivityResult answers with a reload.
     */
    private class Listener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.back:
                    finish();
                    break;
                case R.id.add_contact:
                    startActivityForResult(new Intent(Intentioner_dedialsActivity.this, AddContactrecordActivity.class).putExtra("cid", cid), 1001);
                    break;
                case R.id.daka:
                    if (customerDetailBean == null) {
                        return;
                    }
                    // Check-in needs both the customer id and an address from the loaded bean, and
                    // passes the company name and address along.
                    if (TextUtils.isEmpty(cid) || TextUtils.isEmpty(customerDetailBean.addr)) {
                        showToast("用户ID或地址未获取到，请刷新重试！");
                        return;
                    }

                    startActivityForResult(new Intent(Intentioner_dedialsActivity.this, DakaActivity.class)
                            .putExtra("cid", cid)
                            .putExtra("name", customerDetailBean.companyName)
                            .putExtra("addr", customerDetailBean.addr), 1002);
                    break;
                case R.id.add_invite:
                    startActivityForResult(new Intent(Intentioner_dedialsActivity.this, AddRecordActivity.class).putExtra("cid", cid), 1000);
                    break;
                case R.id.near_customer:
                    // The loading dialog is shown and removed 500 ms later whether or not a bean
                    // is loaded; the nearby screen opens only when the bean exists and gets its
                    // coordinates, name, address and id.
                    showLoadingDialog();
                    recyclerView.postDelayed(() -> cacelWaitingDialog(), 500);
                    if (customerDetailBean != null) {
                        NearByActivity.start(Intentioner_dedialsActivity.this, customerDetailBean.lat, customerDetailBean.lng, customerDetailBean.companyName, customerDetailBean.cn_addr, cid);
                    }
                    break;
                case R.id.more_menu:
                    showMoreMenu();
                    break;
            }
        }
    }

}
