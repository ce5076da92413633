/*
 * Shows one customer's details loaded from the server, with a two-tab list below it that switches
 * between visit logs and other contacts, plus action views for adding a contact, a visit record or
 * a clock-in. onCreate reads the cid, crmid and customermanager extras, binds the views, wires the
 * listeners and creates both adapters over empty lists. initData then sends a request whose
 * response fills the text views, stores namestr, mobilestr, telstr and dakadizhi for later clicks,
 * and refills the two lists in place. Child screens started with REQUESTCODE_TIANJIABAIFANG report
 * back through onActivityResult, which reruns initData to refresh the screen. Long-pressing a
 * visit log calls deleteVisitLog, which removes the row locally only after the server confirms.
 */
package com.obtania.salesmanage.ui.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.obtania.salesmanage.BaseActivity;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.adapter.LinkManAdapter;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.model.Client;
import com.obtania.salesmanage.model.LinkMan;
import com.obtania.salesmanage.model.VisitMemCusLog;
import com.obtania.salesmanage.ui.view.Bottomdialog;
import com.obtania.salesmanage.ui.view.CustomToast;
import com.obtania.salesmanage.ui.view.MyListView;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.JsonParser;
import com.obtania.salesmanage.utils.NomalUtils;
import com.obtania.salesmanage.utils.PermissionUtilM;
import com.obtania.salesmanage.utils.SharePreferencesUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemCusManagerDetailActivity extends BaseActivity {

    /**
     * Result code that onBackPressed and onKeyDown set, together with an isAdd extra, when this
     * screen returns to its caller.
     */
    public static final int ADD_GAIYIXIANG_RESULT_CODE = 0xC9;//201
    /**
     * Message code that myHandler handles by scrolling the page back to the top.
     */
    private static final int HANDLER_SCROLLVIEW = 1;
    /**
     * Request code for the child screens started for a result from here; onActivityResult checks
     * it before refreshing.
     */
    private static final int REQUESTCODE_TIANJIABAIFANG = 0x3E9;//1001
    /**
     * Result code a child screen reports to ask for a refresh; onActivityResult reloads on it
     * whatever the request code was.
     */
    private static final int RESUElTCODE_TIANJIABAIFANG = 0x3EA;//1002
    private boolean ishighintion = false;
    private LinearLayout linermoreinfo;
    private ImageView jiahao;
    private String url;
    private RelativeLayout becomegao;
    private Button LButton, RButton;
    private ImageView backButton;
    private LinkManAdapter linkManAdapter;
    /**
     * Customer address from the last successful load; it stays null until initData's response
     * arrives, and the clock-in click refuses to continue while it is empty.
     */
    private String dakadizhi = null;
    private TextView title, name, contacter, belongto, genjingxs, khsj, khdh,
            khcz, qq, gswz, szcs, szjd, tjr, tjsj, yhzt, wlkhzt, gsbsc,
            zhlxsj, sjly;
    private TextView openandclose;
    private ImageView topHaveNewDownloadIcon, xiala;
    private RelativeLayout activityIntentionerDedials;
    private MyListView lisView;
    private List<VisitMemCusLog> visitLogList;
    private List<LinkMan> linkManList;
    private VisitLogAdapter visitLogAdapter;
    private SharePreferencesUtil sp;
    private HelperVolley helpervolly;
    /**
     * cid starts as the intent extra and is replaced by the server's cid on each successful load,
     * so later requests and child screens use the server value.
     */
    private String cid, crmid, customermanager;
    private ScrollView scrollView;
    private ImageView xinxin1, xinxin2, xinxin3, xinxin4, xinxin5;

    /**
     * Holds the customer-detail request built by initData; becomerequest is only declared here.
     */
    private MyJsonObjectRequest request, becomerequest;
    private Bottomdialog bottomdialog;
    /**
     * Constant false that goes out as the isAdd extra whenever this screen sets
     * ADD_GAIYIXIANG_RESULT_CODE.
     */
    private final boolean isAdd = false;
    private NomalUtils utils;
    private String tacid;
    /**
     * Screen width in pixels, read once in onCreate.
     */
    private int windowswidth;
    private TextView pfjl, othercontacts, websit, khyx, gsdz;
    private LinearLayout gsdz_ll;
    private View add_daka, add_lianxi, add_baifanf;
    /**
     * Set by initData from the customer record; mobilestr and telstr stay null when the matching
     * field is the placeholder "未填写", and the dial views are hidden in that case.
     */
    private String namestr, telstr, mobilestr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the extras and helpers must exist before initData builds its URL from cid
        // and the token, and initAdapter must create the lists and adapters that initData's
        // response clears and refills.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_memcus_manager_detail);
        windowswidth = getWindowManager().getDefaultDisplay().getWidth();
        sp = SharePreferencesUtil.getInstance();
        helpervolly = HelperVolley.getInstance();
        cid = getIntent().getStringExtra("cid");
        crmid = getIntent().getStringExtra("crmid");
        customermanager = getIntent().getStringExtra("customermanager");
        utils = new NomalUtils();
        initViews();
        this.initListener();
        this.initAdapter();
        this.initData();
        // Asks for CALL_PHONE right away so that the phone views can dial directly later.
        toPermission();
    }
    /**
     * Requests CALL_PHONE with request code 1 only when it is not already granted; when it is
     * granted, the empty branch does nothing.
     */
    private void toPermission() {
        String[] permissions = {Manifest.permission.CALL_PHONE};
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {// 有权限
        } else {// 无权限
            PermissionUtilM.requestPermissions(this, 1, permissions);
        }
    }

    /**
     * Binds every view, sets the title and opens on the visit-log tab: pfjl is selected and blue
     * (#428FDC), othercontacts is unselected and dark grey. Both tabs share clickListener. One
     * Bottomdialog is created here and reused for every contact tap.
     */
    private void initViews() {
        LButton = this.findViewById(R.id.LButton);
        title = this.findViewById(R.id.title);
        RButton = this.findViewById(R.id.RButton);
        topHaveNewDownloadIcon = (ImageView) this
                .findViewById(R.id.top_haveNewDownloadIcon);
        name = this.findViewById(R.id.name);
        contacter = this.findViewById(R.id.contacter);
        belongto = this.findViewById(R.id.belongto);
        genjingxs = this.findViewById(R.id.genjingxs);
        khsj = this.findViewById(R.id.khsj);
        khdh = this.findViewById(R.id.khdh);
        khcz = this.findViewById(R.id.khcz);
        qq = this.findViewById(R.id.qq);
        gswz = this.findViewById(R.id.gswz);
        szcs = this.findViewById(R.id.szcs);
        szjd = this.findViewById(R.id.szjd);
        sjly = this.findViewById(R.id.sjly);
        tjr = this.findViewById(R.id.tjr);
        tjsj = this.findViewById(R.id.tjsj);
        yhzt = this.findViewById(R.id.yhzt);
        wlkhzt = this.findViewById(R.id.wlkhzt);
        gsbsc = this.findViewById(R.id.gsbsc);
        zhlxsj = this.findViewById(R.id.zhlxsj);
        openandclose = this.findViewById(R.id.openandclose);
        xiala = this.findViewById(R.id.xiala);
        lisView = this.findViewById(R.id.lisview);
        activityIntentionerDedials = (RelativeLayout) this
                .findViewById(R.id.activity_intentioner_dedials);
        linermoreinfo = this.findViewById(R.id.linermoreinfo);
        gsdz_ll = this.findViewById(R.id.gsdz_ll);
        pfjl = this.findViewById(R.id.pfjl);
        othercontacts = this.findViewById(R.id.othercontacts);

        xinxin1 = findViewById(R.id.xinxin1);
        xinxin2 = findViewById(R.id.xinxin2);
        xinxin3 = findViewById(R.id.xinxin3);
        xinxin4 = findViewById(R.id.xinxin4);
        xinxin5 = findViewById(R.id.xinxin5);
        backButton = findViewById(R.id.fahui);
        scrollView = findViewById(R.id.scrollView);
        jiahao = findViewById(R.id.jiahao);
        becomegao = findViewById(R.id.becomegao);
        websit = findViewById(R.id.websit);
        khyx = findViewById(R.id.khyx);
        gsdz = findViewById(R.id.gsdz);
        setTitle("客户详情");
        this.pfjl.setVisibility(View.VISIBLE);
        this.pfjl.setSelected(true);
        this.pfjl.setTextColor(Color.parseColor("#428FDC"));
        this.pfjl.setOnClickListener(clickListener);
        this.othercontacts.setSelected(false);
        this.othercontacts.setTextColor(Color.parseColor("#353535"));
        this.othercontacts.setOnClickListener(clickListener);
        backButton.setVisibility(View.VISIBLE);
        bottomdialog = new Bottomdialog(this);
        add_daka = findViewById(R.id.daka);
        add_baifanf = findViewById(R.id.addbaifangrecord);
        add_lianxi = findViewById(R.id.aadcontactrecord);
    }

    /**
     * Wires the expand toggle, list taps, back, the two dial views and the three add actions.
     */
    private void initListener() {
        // Toggles the extra-info panel. The arrow turns to 180 when it opens and to 360, which
        // looks the same as 0, when it closes, and the label switches between the two texts.
        openandclose.setOnClickListener(view -> {
            if (linermoreinfo.getVisibility() == View.VISIBLE) {
                xiala.setRotation(360);
                linermoreinfo.setVisibility(View.INVISIBLE);
                // The panel ends up GONE rather than INVISIBLE, so it takes no space in the layout
                // once collapsed.
                linermoreinfo.setVisibility(View.GONE);
                openandclose.setText("客户全部资料");
            } else {
                xiala.setRotation(180);
                linermoreinfo.setVisibility(View.VISIBLE);
                openandclose.setText("收起");
            }
        });
        // One list view hosts either adapter, so a tap is routed by checking which adapter is set
        // now, and i indexes the matching backing list.
        lisView.setOnItemClickListener((adapterView, view, i, l) -> {
            if (lisView.getAdapter() instanceof LinkManAdapter) {
                // A contact with both mobile and landline empty opens the contact info screen by
                // its id; if either number is present, the bottom dialog opens with that contact
                // and the customer cid instead.
                if (linkManList.get(i).getMobile().equals("")
                        && linkManList.get(i).getTel().equals("")) {
                    Intent intent = new Intent(MemCusManagerDetailActivity.this,
                            LinkmaninfoActivity.class);
                    intent.putExtra("cpid", linkManList.get(i).getId());
                    startActivity(intent);
                    return;
                } else {
                    bottomdialog.setData(linkManList.get(i));
                    bottomdialog.setCid(cid);
                    bottomdialog.show();
                }
            } else if (lisView.getAdapter() instanceof VisitLogAdapter) {
                // Opens the visit-record screen for an existing log by passing both its cid and
                // id, and waits for a result so any edit triggers a refresh.
                VisitMemCusLog vLog = visitLogList.get(i);
                Intent intent = new Intent(MemCusManagerDetailActivity.this, AddVisitRecordActivity.class);
                intent.putExtra("cid", vLog.getCid());
                intent.putExtra("id", vLog.getId());
                startActivityForResult(intent, REQUESTCODE_TIANJIABAIFANG);
            }
        });
        backButton.setOnClickListener(view -> {
            onBackPressed();
        });
        // Landline tap. Without permission it only requests it and returns, so the user has to tap
        // again. Roles 1 and 3 dial directly; other roles first open the contact-record form
        // prefilled with the number and an empty cp_id, then start the call on top of it.
        khdh.setOnClickListener(view -> {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                toPermission();
                return;
            }
            // The view is hidden when the landline is the placeholder, and telstr is only set when
            // it is not, so this check keeps the dial from using an unset number.
            if (khdh.getVisibility() == View.VISIBLE) {
                if (sp.getUserRole() == 1 || sp.getUserRole() == 3) {
                    Intent serverPhoneIntent = new Intent(Intent.ACTION_CALL,//调用手机通话
                            Uri.parse("tel:" + telstr));//URI中携带手机号参数
                    serverPhoneIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(serverPhoneIntent);
                    return;
                } else {
                    Intent intent = new Intent(MemCusManagerDetailActivity.this,
                            AddContactrecordActivity.class);
                    intent.putExtra("cp_id", "");
                    intent.putExtra("cid", cid);
                    intent.putExtra("phoneNumber", telstr);
                    startActivity(intent);
                    Intent serverPhoneIntent = new Intent(Intent.ACTION_CALL,//调用手机通话
                            Uri.parse("tel:" + telstr));//URI中携带手机号参数
                    serverPhoneIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(serverPhoneIntent);
                }
            }
        });
        // Same flow as the landline tap, but it dials mobilestr, which initData sets only when the
        // mobile number is not the placeholder.
        khsj.setOnClickListener(view -> {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                toPermission();
                return;
            }
            if (khsj.getVisibility() == View.VISIBLE) {
                if (sp.getUserRole() == 1 || sp.getUserRole() == 3) {
                    Intent serverPhoneIntent = new Intent(Intent.ACTION_CALL,//调用手机通话
                            Uri.parse("tel:" + mobilestr));//URI中携带手机号参数
                    serverPhoneIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(serverPhoneIntent);
                    return;
                } else {
                    Intent intent = new Intent(MemCusManagerDetailActivity.this,
                            AddContactrecordActivity.class);
                    intent.putExtra("cp_id", "");
                    intent.putExtra("cid", cid);
                    intent.putExtra("phoneNumber", mobilestr);
                    startActivity(intent);
                    Intent serverPhoneIntent = new Intent(Intent.ACTION_CALL,//调用手机通话
                            Uri.parse("tel:" + mobilestr));//URI中携带手机号参数
                    serverPhoneIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(serverPhoneIntent);
                }
            }
        });
        // Opens the add-contact screen with the "managerrole" flag, for a result so that a new
        // contact refreshes the list.
        add_lianxi.setOnClickListener(view -> {
            Intent intent = new Intent(this,
                    AddContactActivity.class);
            intent.putExtra("cid", cid);
            intent.putExtra("flag", "managerrole");
            startActivityForResult(intent, REQUESTCODE_TIANJIABAIFANG);
        });
        add_daka.setOnClickListener(view -> {
            // Clock-in needs both the cid and the address from the last load. Before initData's
            // response, or after a failed load, dakadizhi is null and the toast asks the user to
            // refresh.
            if (TextUtils.isEmpty(cid) || TextUtils.isEmpty(dakadizhi)) {
                showToast("用户ID或地址未获取到，请刷新重试！");
                return;
            }
            Intent daKaIntent = new Intent(this, DakaActivity.class);
            daKaIntent.putExtra("cid", cid);
            daKaIntent.putExtra("name", namestr);
            daKaIntent.putExtra("addr", dakadizhi);
            startActivityForResult(daKaIntent, REQUESTCODE_TIANJIABAIFANG);
        });
        add_baifanf.setOnClickListener(view -> {
            // Starts a new visit record with only the cid; unlike the list tap, no id is passed.
            Intent intent = new Intent(this, AddVisitRecordActivity.class);
            intent.putExtra("cid", cid);
            startActivityForResult(intent, REQUESTCODE_TIANJIABAIFANG);
        });
    }

    /**
     * Enables or disables an action group and tints its direct children only. When enabled,
     * ImageViews get colour 0 (fully transparent over the icon, so the icon looks unchanged) and
     * TextViews turn blue 0xFF4090DA. When disabled, both get -1, which as an ARGB int is opaque
     * white. A view that is not a ViewGroup is left untouched.
     */
    private void updateBtn(View btn, boolean editable) {
        if (btn instanceof ViewGroup) {
            ((ViewGroup) btn).setEnabled(editable);
            int childCount = ((ViewGroup) btn).getChildCount();
            for (int i = 0; i < childCount; i++) {
                if (((ViewGroup) btn).getChildAt(i) instanceof ImageView) {
                    ((ImageView) ((ViewGroup) btn).getChildAt(i)).setColorFilter(editable ? 0 : -1);
                } else if (((ViewGroup) btn).getChildAt(i) instanceof TextView) {
                    ((TextView) ((ViewGroup) btn).getChildAt(i)).setTextColor(editable ? 0xFF4090DA : -1);
                }
            }
        }
    }

    /**
     * The lists made here are the same instances the adapters hold, and initData clears and
     * refills them in place, so the adapters never need to be rebuilt.
     */
    private void initAdapter() {
        visitLogList = new ArrayList<VisitMemCusLog>();
        linkManList = new ArrayList<LinkMan>();
        visitLogAdapter = new VisitLogAdapter(visitLogList, this);
        linkManAdapter = new LinkManAdapter(this, linkManList);
        lisView.setAdapter(visitLogAdapter);
        pfjl.setSelected(true);
        pfjl.setTextColor(Color.parseColor("#428FDC"));
        // A long press only offers deletion while the visit-log tab is shown and the log's status
        // parses to 2. Returning false lets the press fall through to normal handling.
        lisView.setOnItemLongClickListener((adapterView, view, i, l) -> {
            if (!enableLongClick || 2 != Integer.valueOf(visitLogList.get(i).getVisit_status())) {
                return false;
            }
            new AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage("确定要删除该条上门记录吗？")
                    .setNegativeButton("取消", (dialogInterface, i1) -> {
                    })
                    .setPositiveButton("确定", (dialogInterface, i1) -> deleteVisitLog(i))
                    .create().show();
            return true;
        });
    }

    /**
     * Sends the delete request for the log at pos. Result 0 together with a data key removes that
     * row locally and shows the server message. Any other result shows the server message as an
     * error. Result 0 without data, or a parse exception, falls through to the generic failure
     * toast.
     */
    private void deleteVisitLog(final int pos) {
        showLoadingDialog();
        String url = Constants.MEM_CUSTOMER_PAGE_DELETE_VISIT_LOG + "&token=" + sp.getStringValue(Constants.USERTOKEN)
                + "&id=" + visitLogList.get(pos).getId();
        MyJsonObjectRequest request = new MyJsonObjectRequest(url, response -> {
            // Skips all UI work once the activity is finishing or destroyed, since its views and
            // dialogs must not be touched then.
            if (isDestroyed() || isFinishing()) return;
            cacelWaitingDialog();
            try {
                if (response.getInt("result") != 0) {
                    CustomToast.showToast(MemCusManagerDetailActivity.this, R.drawable.baicha,
                            response.getString("message"));
                    return;
                }
                if (response.has("data")) {
                    // pos is used both to build the URL and to remove the row, so it must still
                    // point at the same log when the response arrives.
                    visitLogList.remove(pos);
                    visitLogAdapter.notifyDataSetChanged();
                    CustomToast.showToast(MemCusManagerDetailActivity.this, R.drawable.baigou,
                            response.getString("message"));
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            CustomToast.showToast(MemCusManagerDetailActivity.this, R.drawable.baicha,
                    "操作失败，请稍后再试");
        }, error -> {
            // On a network error the toast is shown before the loading dialog is dismissed; on a
            // response the order is reversed.
            if (isDestroyed() || isFinishing()) return;
            CustomToast.showToast(MemCusManagerDetailActivity.this, R.drawable.baicha,
                    "操作失败，请稍后再试");
            cacelWaitingDialog();
        });
        // Caching is turned off so that Volley always contacts the server for this action.
        request.setShouldCache(false);
        helpervolly.getRequestQueue().add(request);
    }

    /**
     * Loads the customer detail for the current cid and redraws the whole screen; the add screens,
     * the edits and the delete flow all rely on it as the refresh path.
     */
    private void initData() {
        showLoadingDialog();
        String url = Constants.CUSTOMER_SHOW_BY_MANAGER_3 + "&token="
                + sp.getStringValue(Constants.USERTOKEN) + "&cid=" + cid;
        request = new MyJsonObjectRequest(url, response -> {
            if (isDestroyed() || isFinishing()) return;
            cacelWaitingDialog();
            try {
                // optInt returns 0 when "result" is missing or not a number, so such a response
                // takes the success branch; any other value shows the server message.
                String result = response.optInt("result") + "";
                if (("0").equals(result)) {
                    if (response.has("data")) {
                        JSONObject responseObject = response.optJSONObject("data");
                        if (responseObject.has("customer")) {
                            JSONObject customerObject = responseObject
                                    .getJSONObject("customer");
                            Client client = JsonParser.getInstance().convertJsonToObj(
                                    customerObject.toString(), Client.class);

                            name.setText(client.getName());
                            namestr = client.getName();
                            // From here on, clicks and later reloads use the cid the server
                            // returned.
                            cid = client.getCid();
                            if (!TextUtils.isEmpty(client.getDomain())) {
                                websit.setText("域名：" + client.getDomain());
                            } else {
                                websit.setVisibility(View.GONE);
                            }

                            contacter.setText("联系人：" + client.getContactname());
                            belongto.setText("所属销售：" + client.getUsername());
                            genjingxs.setText("物流销售：" + client.getMember_manager_uid_name());
                            // Fields equal to the placeholder "未填写" are hidden instead of shown.
                            // The logistics-sales line is hidden based on the follow name, not on
                            // the value it displays.
                            if (client.getFollowname().equals("未填写")) {
                                genjingxs.setVisibility(View.GONE);
                            }
                            if (client.getMobile().equals("未填写")) {
                                khsj.setVisibility(View.GONE);
                            } else {
                                // The label stays plain and only the number is coloured #43709C.
                                // With an 11-digit number, the span covers 0 to 11 inside
                                // telString, which lands at 5 to 16 in the builder after the
                                // five-character label.
                                SpannableStringBuilder telBuilder = new SpannableStringBuilder();
                                telBuilder.append("客户手机：");
                                mobilestr = client.getMobile();
                                SpannableString telString = new SpannableString(
                                        mobilestr);
                                telString.setSpan(new ForegroundColorSpan(
                                                Color.parseColor("#43709C")), 0, mobilestr.length(),
                                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                telBuilder.append(telString);
                                khsj.setText(telBuilder);
                            }
                            if (client.getTel().equals("未填写")) {
                                khdh.setVisibility(View.GONE);
                            } else {
                                SpannableStringBuilder telBuilder = new SpannableStringBuilder();
                                telBuilder.append("客户电话：");
                                telstr = client.getTel();
                                SpannableString telString = new SpannableString(
                                        telstr);
                                telString.setSpan(new ForegroundColorSpan(
                                                Color.parseColor("#43709C")), 0, telstr.length(),
                                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                telBuilder.append(telString);
                                khdh.setText(telBuilder);
                            }
                            khcz.setText("客户传真：" + client.getFax());
                            if (client.getFax().equals("未填写")) {
                                khcz.setVisibility(View.GONE);
                            }
                            qq.setText("QQ：" + client.getQq());
                            if (client.getQq().equals("未填写")) {
                                qq.setVisibility(View.GONE);
                            }
                            khyx.setText("客户邮箱：" + client.getEmail());
                            if (client.getEmail().equals("未填写")) {
                                khyx.setVisibility(View.GONE);
                            }
                            gswz.setText("公司网址：" + client.getWebsite());
                            if (client.getWebsite().equals("未填写")) {
                                gswz.setVisibility(View.GONE);
                            }
                            // The address is kept even when it is the placeholder; only its row is
                            // hidden.
                            dakadizhi = client.getAddr();
                            gsdz.setText(client.getAddr());
                            if (client.getAddr().equals("未填写")) {
                                gsdz_ll.setVisibility(View.GONE);
                            }
                            szcs.setText("所在城市：" + client.getCustcity());
                            if (client.getCustcity().equals("未填写")) {
                                szcs.setVisibility(View.GONE);
                            }
                            szjd.setText("所在街道：" + client.getArea());
                            if ("未填写".equals(client.getArea())) {
                                szjd.setVisibility(View.GONE);
                            }
                            sjly.setText("数据来源：" + client.getSdomain());
                            if (client.getSdomain().equals("未填写")) {
                                sjly.setVisibility(View.GONE);
                            }
                            tjr.setText("添加人：" + client.getAddname());
                            if (client.getAddname().equals("未填写")) {
                                tjr.setVisibility(View.GONE);
                            }
                            tjsj.setText("添加时间：" + client.getAddtime());
                            if (client.getAddtime().equals("未填写")) {
                                tjsj.setVisibility(View.GONE);
                            }
                            yhzt.setText("客户状态：" + client.getStatus());
                            if (client.getStatus().equals("未填写")) {
                                yhzt.setVisibility(View.GONE);
                            }
                            wlkhzt.setText("物流客户状态：" + client.getScm_status_name());
                            gsbsc.setText("归属区域：" + client.getCityname());
                            zhlxsj.setText("最近联系时间：" + client.getLastcalltime());
                            // The three action groups are enabled or greyed according to the
                            // permission flags in the customer record.
                            updateBtn(add_baifanf, client.getCan_add_visit());
                            updateBtn(add_lianxi, client.getCan_add_contact());
                            updateBtn(add_daka, client.getCan_add_clock());
                        }
                        // The list is cleared before the check, so a response without
                        // visit_logs_list leaves the tab empty rather than showing stale rows.
                        visitLogList.clear();
                        if (responseObject.has("visit_logs_list")) {

                            JSONArray bairecordarray = responseObject
                                    .getJSONArray("visit_logs_list");
                            for (int j = 0; j < bairecordarray.length(); j++) {
                                JSONObject bsonObject = bairecordarray
                                        .getJSONObject(j);
                                VisitMemCusLog visitLog = JsonParser.getInstance()
                                        .convertJsonToObj(bsonObject.toString(),
                                                VisitMemCusLog.class);
                                visitLogList.add(visitLog);
                            }
                        }
                        // 拜访记录集合不为空
                        if (visitLogList != null) {
                            // Hands the adapter the same list instance it already holds, then
                            // redraws it.
                            visitLogAdapter.setNewData(visitLogList);
                            visitLogAdapter.notifyDataSetChanged();
                        }
                        linkManList.clear();
                        // A JSON null field reads back as the string "null" through getString, so
                        // this comparison skips a contact_list that is null instead of failing in
                        // getJSONArray.
                        if (responseObject.has("contact_list")
                                && !responseObject.getString("contact_list")
                                .equals("null")) {
                            JSONArray contactArray = responseObject
                                    .getJSONArray("contact_list");
                            for (int j = 0; j < contactArray.length(); j++) {
                                JSONObject contactobject = contactArray
                                        .getJSONObject(j);
                                LinkMan link = JsonParser.getInstance()
                                        .convertJsonToObj(contactobject.toString(),
                                                LinkMan.class);
                                linkManList.add(link);
                            }
                        }
                        // 联系人记录集合不为空
                        if (linkManList != null) {
                            linkManAdapter.setNewdata(linkManList);
                            linkManAdapter.notifyDataSetChanged();
                        }
                        // 防止跳转到listView的条目
                        lisView.setFocusable(false);
                        // The name view becomes focusable in touch mode and takes focus, so the
                        // scroll view stays at the top of the page instead of jumping down to the
                        // list.
                        name.setFocusable(true);
                        name.setFocusableInTouchMode(true);
                        name.requestFocus();
                    }
                } else {
                    Toast.makeText(MemCusManagerDetailActivity.this,
                            response.optString("message"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> {
            // A network failure dismisses the dialog and shows the generic network-broken message.
            if (isDestroyed() || isFinishing()) return;
            cacelWaitingDialog();
            showToast(R.string.netbroken);
        });
        request.setShouldCache(false);
        helpervolly.getRequestQueue().add(request);
    }

    /**
     * Shared flag for the single long-click listener: true while the visit-log tab is active,
     * false on the contacts tab, so contacts can't be deleted through it.
     */
    private boolean enableLongClick = true;
    /**
     * Tab switch. It swaps the adapter on the one list view and sets the selected and colour
     * states of both tabs; the visit-log branch also checks that its adapter exists.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.pfjl: // 拜访记录
                    enableLongClick = true;
                    if (visitLogAdapter != null) {
                        lisView.setAdapter(visitLogAdapter);
                        pfjl.setSelected(true);
                        pfjl.setTextColor(Color.parseColor("#428FDC"));
                        othercontacts.setSelected(false);
                        othercontacts.setTextColor(Color.parseColor("#353535"));
                    }
                    break;
                case R.id.othercontacts: // 其他联系人
                    enableLongClick = false;
                    lisView.setAdapter(linkManAdapter);
                    pfjl.setSelected(false);
                    pfjl.setTextColor(Color.parseColor("#353535"));
                    othercontacts.setSelected(true);
                    othercontacts.setTextColor(Color.parseColor("#428FDC"));
                    break;
            }
        }
    };

    /**
     * Scrolls the page to the top when it receives HANDLER_SCROLLVIEW; other messages only reach
     * the default handling.
     */
    Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == HANDLER_SCROLLVIEW) {
                scrollView.smoothScrollTo(0, 0);
            }
            super.handleMessage(msg);
        }

    };

    @Override
    public void onBackPressed() {
        // When this is the only activity on the base class's stack, the main sales screen is
        // opened in its place so that back doesn't leave the app; otherwise the result code and
        // isAdd go back to the caller.
        if (sActivityStack.size() == 1) {
            Intent intent = new Intent(this, MainActivityForSales.class);
            startActivity(intent);
            finish();
        } else {
            Intent intent = new Intent();
            intent.putExtra("isAdd", isAdd);
            setResult(ADD_GAIYIXIANG_RESULT_CODE, intent);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result 1002 reloads the screen whatever the request code was, then returns before the
        // other checks.
        if (RESUElTCODE_TIANJIABAIFANG == resultCode) {
            // 刷新界面
            this.initData();
            return;
        }
        if (requestCode == REQUESTCODE_TIANJIABAIFANG
                && RESUElTCODE_TIANJIABAIFANG == resultCode) {
            // 刷新界面
            this.initData();
        }
        // Result code 0x1F41 also reloads the screen, but only for screens started with
        // REQUESTCODE_TIANJIABAIFANG.
        if (requestCode == REQUESTCODE_TIANJIABAIFANG && 0x1F41 == resultCode) {
            this.initData();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key sets the result and finishes here, and the event is then still passed on to
        // the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();
            intent.putExtra("isAdd", isAdd);
            setResult(ADD_GAIYIXIANG_RESULT_CODE, intent);
            this.finish();
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Adapter for the visit-log tab. It reads whatever list it currently holds; setNewData swaps
     * that list without notifying, so the caller has to call notifyDataSetChanged afterwards.
     */
    class VisitLogAdapter extends BaseAdapter {

        List<VisitMemCusLog> list;
        Context context;

        public VisitLogAdapter(List<VisitMemCusLog> list, Context context) {
            this.list = list;
            this.context = context;
        }

        public void setNewData(List<VisitMemCusLog> list) {
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // View-holder pattern: a recycled row reuses the views cached in its tag, and a new
            // row is inflated and gets its holder attached before the shared read below.
            Holder holder = null;
            if (convertView == null) {
                holder = new Holder();
                convertView = View.inflate(context, R.layout.memcus_visit_log_item, null);
                holder.manager = convertView.findViewById(R.id.service_manager);
                holder.serviceType = convertView.findViewById(R.id.service_type);
                holder.serviceDate = convertView.findViewById(R.id.service_date);
                holder.status = convertView.findViewById(R.id.status);
                convertView.setTag(holder);
            }
            holder = (Holder) convertView.getTag();
            VisitMemCusLog log = list.get(position);
            holder.manager.setText(log.getUsername());
            holder.serviceType.setText(log.getType_name());
            holder.serviceDate.setText(log.getVisit_time());
            holder.status.setText(log.getVisit_status_msg());
            // The status must be a numeric string for Integer.valueOf. 1 gets the "yes"
            // background, 2 the "no" background, both with white text; any other value gets the
            // neutral background and its own text colour.
            int state = Integer.valueOf(log.getVisit_status());
            if (1 == state) {
                holder.status.setBackground(context.getResources().getDrawable(R.drawable.visit_log_status_yes_bg));
                holder.status.setTextColor(context.getResources().getColor(R.color.white));
            } else if (2 == state) {
                holder.status.setBackground(context.getResources().getDrawable(R.drawable.visit_log_status_no_bg));
                holder.status.setTextColor(context.getResources().getColor(R.color.white));
            } else {
                holder.status.setBackground(context.getResources().getDrawable(R.drawable.visit_log_status_bg));
                holder.status.setTextColor(context.getResources().getColor(R.color.visit_log_status_text));
            }
            return convertView;
        }

        /**
         * Caches the four text views of one row so that rebinding skips findViewById.
         */
        class Holder {
            TextView manager;
            TextView serviceType;
            TextView serviceDate;
            TextView status;
        }
    }

}
