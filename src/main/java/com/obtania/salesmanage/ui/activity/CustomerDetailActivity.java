/*
 * Shows one customer's full record, loaded from the server by the tacid extra, with a single list
 * view that switches between the customer's visit logs and their contacts. initdata sends one
 * request whose reply fills every label, hides fields whose value is the "未填写" placeholder,
 * refills the two shared lists and enables or disables the three add buttons from server flags.
 * Tapping a phone field checks CALL_PHONE, may open the contact-record screen depending on the
 * user role, then dials. Child screens are started with request code 1001, and a reply of 1002
 * (from any request) or 8001 reloads the page through initdata. Leaving by back returns result
 * code 201 with isAdd set to false, unless this is the only activity on the stack.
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
import android.text.Html;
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
import com.obtania.salesmanage.model.VisitLog;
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

public class CustomerDetailActivity extends BaseActivity {
    /**
     * Request code for every child screen started for a result here; onActivityResult compares it
     * to decide whether to reload.
     */
    private static final int REQUESTCODE_TIANJIABAIFANG = 1001;
    /**
     * Result code a child returns after saving; onActivityResult reloads on it whatever the
     * request code was.
     */
    private static final int RESUElTCODE_TIANJIABAIFANG = 1002;
    /**
     * Message code the handler answers by scrolling the page back to the top.
     */
    private static final int HANDLER_SCROLLVIEW = 1;
    private final boolean isAdd = false;
    ImageView xinxin1;
    ImageView xinxin2;
    ImageView xinxin3;
    ImageView xinxin4;
    ImageView xinxin5;
    /**
     * The five star images in display order, filled in onCreate; index i is star i+1, so initdata
     * can fill the first N for a rating of N.
     */
    ArrayList<ImageView> xinxinlist;
    TextView pfjl;
    TextView othercontacts;
    ImageView fahui;
    LinkManAdapter linkManAdapter;
    RelativeLayout activityIntentionerDedials;
    HelperVolley helpervolly;
    MyJsonObjectRequest request;
    MyListView lisview;
    List<LinkMan> linkmanlist;
    List<VisitLog> vistloglist;
    VistLogAdapter vistLogAdapter;
    LinearLayout linermoreinfo;
    ImageView xiala;
    RelativeLayout becomegao;
    SharePreferencesUtil sharePreferencesUtil;
    LinearLayout gsdz_ll;
    ImageView topHaveNewDownloadIcon;
    TextView title;
    boolean ishighintion = false;
    Button LButton;
    Button RButton;
    /**
     * Created in a field initializer with no looper argument, so it binds to the thread that
     * builds the activity, the main thread on Android, and its messages run on the UI thread.
     */
    Handler myhandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            if (msg.what == HANDLER_SCROLLVIEW) {
                // scrollView is only assigned in initview, so this message must not arrive before
                // onCreate has run.
                scrollView.smoothScrollTo(0, 0);
            }
            super.handleMessage(msg);
        }
    };
    TextView name;
    TextView contacter;
    TextView belongto;
    TextView genjingxs;
    TextView khsj;
    TextView khdh;
    TextView khcz;
    TextView qq;
    TextView gswz;
    TextView szcs;
    TextView szjd;
    TextView khxj;
    TextView khdj;
    TextView sjly;
    TextView zhlxsj;
    TextView tjr;
    TextView tjsj;
    TextView yhzt;
    TextView gjzt;
    TextView yxzt;
    TextView gsbsc;
    TextView openandclose;
    ScrollView scrollView;
    //客户签到地址
    String dakadizhi = null;
    /**
     * Taken from the launching intent; keys the detail query and is passed on when a new visit is
     * added.
     */
    String tacid;
    String crmid;
    private String customermanager;
    /**
     * Null until the first successful load; the contact, sign-in and contact-record screens all
     * receive it.
     */
    private String cid;
    /**
     * Set only when the mobile value is not the placeholder, which is also the only case where
     * khsj stays visible and can be tapped to dial it.
     */
    private String mobilestr;
    /**
     * Set only when the tel value is not the placeholder, matching the only case where khdh stays
     * visible.
     */
    private String telstr;
    ImageView jiahao;
    TextView websit;
    TextView khyx;
    TextView gsdz;
    String namestr;
    //添加按钮
    View add_lianxi, add_baifanf, add_daka;
    NomalUtils utils;
    /**
     * True while the visit-log tab is showing; the long-press listener reads it so the delete
     * dialog only appears for visit logs, not contacts.
     */
    private boolean enableLongClick = true;
    Bottomdialog bottomdialog;
    String url;
    MyJsonObjectRequest becomerequest;
    int windowswidth;
    /**
     * Shared by both tab labels: each tab swaps the adapter on the same list view, and the item
     * click listener later picks its action by checking which adapter is set.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            switch (view.getId()) {
                case R.id.pfjl:
                    enableLongClick = true;
                    // Selecting the visit tab re-enables long-press even when the adapter check
                    // fails and the view is left unchanged.
                    if (vistLogAdapter != null) {
                        lisview.setAdapter(vistLogAdapter);
                        pfjl.setSelected(true);
                        pfjl.setTextColor(Color.parseColor("#428FDC"));
                        othercontacts.setSelected(false);
                        othercontacts.setTextColor(Color.parseColor("#353535"));
                    }
                    break;
                case R.id.othercontacts:
                    // Contacts have no delete action, so long-press is turned off before the
                    // contact adapter is shown.
                    enableLongClick = false;
                    lisview.setAdapter(linkManAdapter);
                    pfjl.setSelected(false);
                    pfjl.setTextColor(Color.parseColor("#353535"));
                    othercontacts.setSelected(true);
                    othercontacts.setTextColor(Color.parseColor("#428FDC"));
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_detail);
        // Screen width in pixels, read once at creation.
        windowswidth = getWindowManager().getDefaultDisplay().getWidth();
        sharePreferencesUtil = SharePreferencesUtil.getInstance();
        helpervolly = HelperVolley.getInstance();
        Intent intent = getIntent();
        intent.getAction();
        tacid = intent.getStringExtra("tacid");
        crmid = intent.getStringExtra("crmid");
        customermanager = intent.getStringExtra("customermanager");
        utils = new NomalUtils();
        // Order matters: initview binds the views that initadapter and initlistener touch, and
        // initadapter creates the lists and adapters that the response in initdata refills.
        initview();
        initadapter();
        //查看客户详情的页面，请求网络，获取客户详情的评分
        initdata();
        initlistener();
        // Asks for the call permission up front so the first tap on a phone number is less likely
        // to be refused.
        toPermission();
    }

    /**
     * Returns true only if CALL_PHONE is already granted; otherwise it fires an asynchronous
     * request and returns false, so callers stop and show a toast, and the next tap checks again.
     */
    private boolean toPermission() {
        String[] permissions = new String[]{
                Manifest.permission.CALL_PHONE,
        };
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            PermissionUtilM.requestPermissions(this, 1, permissions);//第二个参数是requestCode
            return false;
        }
        return true;
    }


    /**
     * Binds every view field; it must run before anything else touches those fields.
     */
    private void initview() {
        LButton = findViewById(R.id.LButton);
        title = findViewById(R.id.title);
        RButton = findViewById(R.id.RButton);
        topHaveNewDownloadIcon = findViewById(R.id.top_haveNewDownloadIcon);
        name = findViewById(R.id.name);
        contacter = findViewById(R.id.contacter);
        belongto = findViewById(R.id.belongto);
        genjingxs = findViewById(R.id.genjingxs);
        khsj = findViewById(R.id.khsj);
        khdh = findViewById(R.id.khdh);
        khcz = findViewById(R.id.khcz);
        qq = findViewById(R.id.qq);
        gswz = findViewById(R.id.gswz);
        szcs = findViewById(R.id.szcs);
        szjd = findViewById(R.id.szjd);
        khxj = findViewById(R.id.khxj);
        khdj = findViewById(R.id.khdj);
        sjly = findViewById(R.id.sjly);
        tjr = findViewById(R.id.tjr);
        tjsj = findViewById(R.id.tjsj);
        yhzt = findViewById(R.id.yhzt);
        gjzt = findViewById(R.id.gjzt);
        yxzt = findViewById(R.id.yxzt);
        gsbsc = findViewById(R.id.gsbsc);
        zhlxsj = findViewById(R.id.zhlxsj);
        openandclose = findViewById(R.id.openandclose);
        xiala = findViewById(R.id.xiala);
        lisview = findViewById(R.id.lisview);
        activityIntentionerDedials = findViewById(R.id.activity_intentioner_dedials);
        linermoreinfo = findViewById(R.id.linermoreinfo);
        gsdz_ll = findViewById(R.id.gsdz_ll);
        pfjl = findViewById(R.id.pfjl);
        othercontacts = findViewById(R.id.othercontacts);
        xinxin1 = findViewById(R.id.xinxin1);
        xinxin2 = findViewById(R.id.xinxin2);
        xinxin3 = findViewById(R.id.xinxin3);
        xinxin4 = findViewById(R.id.xinxin4);
        xinxin5 = findViewById(R.id.xinxin5);
        fahui = findViewById(R.id.fahui);
        scrollView = findViewById(R.id.scrollView);
        jiahao = findViewById(R.id.jiahao);
        //升为高意向按钮
        becomegao = findViewById(R.id.becomegao);
        //域名，客户邮箱，公司地址
        websit = findViewById(R.id.websit);
        khyx = findViewById(R.id.khyx);
        gsdz = findViewById(R.id.gsdz);

        setTitle("客户详情");
        // Initial tab state matches the visit-log branch of the click listener: blue #428FDC for
        // the selected tab, grey #353535 for the other.
        pfjl.setVisibility(View.VISIBLE);
        pfjl.setSelected(true);
        pfjl.setTextColor(Color.parseColor("#428FDC"));
        pfjl.setOnClickListener(clickListener);
        othercontacts.setSelected(false);
        othercontacts.setTextColor(Color.parseColor("#353535"));
        othercontacts.setOnClickListener(clickListener);
        fahui.setVisibility(View.VISIBLE);
        xinxinlist = new ArrayList<>();
        xinxinlist.add(xinxin1);
        xinxinlist.add(xinxin2);
        xinxinlist.add(xinxin3);
        xinxinlist.add(xinxin4);
        xinxinlist.add(xinxin5);
        // One dialog instance is built here and reused; each contact tap feeds it new data with
        // setData before showing it.
        bottomdialog = new Bottomdialog(this);
        add_daka = findViewById(R.id.daka);
        add_baifanf = findViewById(R.id.addbaifangrecord);
        add_lianxi = findViewById(R.id.aadcontactrecord);


    }

    /**
     * Greys out or restores an add button: a ViewGroup is enabled or disabled as a whole and its
     * direct children are recoloured, while nested descendants and non-group views are left
     * unchanged.
     */
    private void updateBtn(View view, boolean can_add_record) {
        if (view instanceof ViewGroup) {
            ViewGroup container = (ViewGroup) view;
            // Only the container's enabled state changes; its children keep theirs, and a disabled
            // container does not perform its click listener.
            container.setEnabled(can_add_record);
            int childCount = container.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View childAt = container.getChildAt(i);
                if (childAt instanceof ImageView) {
                    ((ImageView) childAt).setColorFilter(can_add_record ? 0 : 0xFFFFFFFF);
                } else if (childAt instanceof TextView) {
                    ((TextView) childAt).setTextColor(can_add_record ? 0XFF4090DA : 0XFFFFFFFF);
                }
            }
        }
    }

    private void initlistener() {
        //客户资料
        openandclose.setOnClickListener(v -> {
            if (linermoreinfo.getVisibility() == View.VISIBLE) {
                xiala.setRotation(360);
                linermoreinfo.setVisibility(View.GONE);
                openandclose.setText("客户全部资料");
            } else {
                xiala.setRotation(180);
                linermoreinfo.setVisibility(View.VISIBLE);
                openandclose.setText("收起");
            }
        });
        // The current adapter decides what a tap means, so the position indexes linkmanlist on the
        // contact tab and vistloglist on the visit tab.
        lisview.setOnItemClickListener((parent, view, position, id) -> {
            if (lisview.getAdapter() instanceof LinkManAdapter) {
                // A contact with both numbers empty has nothing to dial, so its detail page opens
                // instead of the call dialog.
                if (linkmanlist.get(position).getMobile().equals("") && linkmanlist.get(position).getTel().equals("")) {
                    Intent intent = new Intent(CustomerDetailActivity.this, LinkmaninfoActivity.class);
                    intent.putExtra("cpid", linkmanlist.get(position).getId());
                    startActivity(intent);
                } else {
                    bottomdialog.setData(linkmanlist.get(position));
                    bottomdialog.show();
                }
            } else if (lisview.getAdapter() instanceof VistLogAdapter) {
                VisitLog visitLog = vistloglist.get(position);
                Intent intent = new Intent(CustomerDetailActivity.this, ShangMenLogActivity.class);
                intent.putExtra("id", visitLog.getId());
                intent.putExtra("tacid", visitLog.getTa_cid());
                intent.putExtra("crmid", crmid);
                intent.putExtra("companyname", namestr);
                // For an existing visit the manager name comes from the log itself, not from the
                // customermanager extra this activity received.
                intent.putExtra("customermanager", visitLog.getService_uid_name());
                startActivityForResult(intent, REQUESTCODE_TIANJIABAIFANG);
            }
        });
        fahui.setOnClickListener(v -> onBackPressed());
        // Tel path: the permission is checked first, then users whose role is neither 1 nor 3 also
        // get the contact-record screen prefilled with the number, and the call is launched last.
        khdh.setOnClickListener(v -> {
            if (khdh.getVisibility() == View.VISIBLE) {
                if (!toPermission()) {
                    Toast.makeText(this, "请在设置中开启该应用拨打电话的权限", Toast.LENGTH_SHORT).show();
                    return;
                }
                //客户电话点击跳转到添加联系记录页面
                if (sharePreferencesUtil.getUserRole() != 1 && sharePreferencesUtil.getUserRole() != 3) {
                    // Started before the call intent, so when the call screen comes to the front
                    // this record screen is waiting behind it.
                    Intent intentlx = new Intent(CustomerDetailActivity.this, AddContactrecordActivity.class);
                    intentlx.putExtra("cp_id", "");
                    intentlx.putExtra("cid", cid);
                    intentlx.putExtra("phoneNumber", telstr);
                    startActivity(intentlx);
                }
                //直接拨打该电话号码
                Intent callmobile = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + telstr));
                // FLAG_ACTIVITY_NEW_TASK launches the dialer in its own task.
                callmobile.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(callmobile);
            }
        });
        // Same flow as the tel field, but here the permission check runs before the visibility
        // check and the mobile number is used.
        khsj.setOnClickListener(v -> {
            if (!toPermission()) {
                Toast.makeText(this, "请在设置中开启该应用拨打电话的权限", Toast.LENGTH_SHORT).show();
                return;
            }
            //客户手机点击跳转到添加联系记录页面
            if (khsj.getVisibility() == View.VISIBLE) {
                if (sharePreferencesUtil.getUserRole() != 1 && sharePreferencesUtil.getUserRole() != 3) {
                    Intent intentlx = new Intent(CustomerDetailActivity.this, AddContactrecordActivity.class);
                    intentlx.putExtra("cp_id", "");
                    intentlx.putExtra("cid", cid);
                    intentlx.putExtra("phoneNumber", mobilestr);
                    startActivity(intentlx);
                }
                //直接拨打该手机号码
                Intent callmobile = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mobilestr));
                callmobile.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(callmobile);
            }
        });
        //添加联系人按钮
        add_lianxi.setOnClickListener(view -> {
            Intent logintent = new Intent(CustomerDetailActivity.this, AddContactActivity.class);
            logintent.putExtra("cid", cid);
            logintent.putExtra("flag", "managerrole");
            startActivityForResult(logintent, REQUESTCODE_TIANJIABAIFANG);

        });

        //签到
        add_daka.setOnClickListener(view -> {
            if (!TextUtils.isEmpty(cid) && !TextUtils.isEmpty(dakadizhi)) {
                Intent logintent = new Intent(CustomerDetailActivity.this, DakaActivity.class);
                logintent.putExtra("cid", cid);
                logintent.putExtra("name", namestr);
                logintent.putExtra("addr", dakadizhi);
                startActivityForResult(logintent, REQUESTCODE_TIANJIABAIFANG);
            } else {
                this.showToast("用户ID或地址未获取到，请刷新重试！");
            }
        });

        //添加访问记录按钮
        add_baifanf.setOnClickListener(view -> {
            Intent intent = new Intent(CustomerDetailActivity.this, ShangMenLogActivity.class);
            intent.putExtra("tacid", tacid);
            intent.putExtra("crmid", crmid);
            intent.putExtra("companyname", namestr);
            intent.putExtra("customermanager", customermanager);
            startActivityForResult(intent, REQUESTCODE_TIANJIABAIFANG);
        });
    }

    /**
     * The two lists are created empty and shared with their adapters; initdata clears and refills
     * these same objects, so the adapters never need a new list.
     */
    private void initadapter() {
        //上门记录和联系人适配器
        vistloglist = new ArrayList<>();
        linkmanlist = new ArrayList<>();
        vistLogAdapter = new VistLogAdapter(vistloglist, CustomerDetailActivity.this);
        linkManAdapter = new LinkManAdapter(CustomerDetailActivity.this, linkmanlist);
        // The visit-log tab is shown first, matching enableLongClick starting as true.
        lisview.setAdapter(vistLogAdapter);
        pfjl.setSelected(true);
        pfjl.setTextColor(Color.parseColor("#428FDC"));
        // Returning true consumes the long press; returning false on the contact tab lets normal
        // handling continue.
        lisview.setOnItemLongClickListener((parent, view, position, id) -> {
            if (enableLongClick) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("提示")//设置对话框的标题
                        .setMessage("确定要删除该条上门记录吗？")//设置对话框的内容
                        //设置对话框的按钮
                        .setNegativeButton("取消", (dialog, which) -> {
                        })
                        .setPositiveButton("确定", (dialog, which) -> {
                            // The position captured at long-press is used both to build the delete
                            // URL and to remove the row once the server confirms.
                            deleteVisitLog(position);
                        }).create().show();
                return true;
            }
            return false;
        });
    }

    /**
     * Deletes one visit log on the server and, on success, removes it from the local list instead
     * of reloading the whole page.
     */
    private void deleteVisitLog(int position) {
        showLoadingDialog();
        MyJsonObjectRequest request = new MyJsonObjectRequest(Constants.CUSTOMER_PAGE_DELETE_VISIT_LOG
                + "&token=" + sharePreferencesUtil.getStringValue(Constants.USERTOKEN) + "&id=" + vistloglist.get(position).getId(),
                response -> {
                    // The reply can arrive after the activity has been closed; it then returns
                    // before touching dialogs or views.
                    if (isDestroyed() || isFinishing()) return;
                    cacelWaitingDialog();
                    try {
                        // Result 0 with a data key removes the row and shows the server message; a
                        // nonzero result shows the server message; result 0 without data, or any
                        // parse error, falls through to the generic failure toast.
                        if (response.getInt("result") == 0) {
                            if (response.has("data")) {
                                // Removes by the long-pressed index, so the row removed is
                                // whatever sits at that position in the list at the time the reply
                                // arrives.
                                vistloglist.remove(position);
                                vistLogAdapter.notifyDataSetChanged();
                                CustomToast.showToast(this, R.drawable.baigou, response.getString("message"));
                                return;
                            }
                        } else {
                            CustomToast.showToast(this, R.drawable.baicha, response.getString("message"));
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    CustomToast.showToast(this, R.drawable.baicha, "操作失败，请稍后再试");
                }, error -> {
            if (isDestroyed() || isFinishing()) return;
            CustomToast.showToast(this, R.drawable.baicha, "操作失败，请稍后再试");
            cacelWaitingDialog();
        });
        // Volley will neither store nor serve a cached reply, so every delete reaches the server.
        request.setShouldCache(false);
        helpervolly.getRequestQueue().add(request);
    }

    /**
     * Loads the customer, visit logs and contacts in one request and fills the whole page; it runs
     * at creation and again whenever a child screen reports a save.
     */
    private void initdata() {
        // 获取客户详情、拜访记录及联系人
        showLoadingDialog();
        request = new MyJsonObjectRequest(Constants.CUSTOMER_SHOW_BY_MANAGER_2
                + "&token=" + sharePreferencesUtil.getStringValue(Constants.USERTOKEN)
                + "&ta_cid=" + tacid, response -> {
            if (isDestroyed() || isFinishing()) return;
            cacelWaitingDialog();
            try {
                // Expected reply: result 0, and a data object holding a customer object, a
                // visit_logs_list array and a contact_list array; each key is optional.
                if (response.getInt("result") == 0) {
                    if (response.has("data")) {
                        JSONObject info = response.getJSONObject("data");
                        if (info.has("customer")) {
                            JSONObject customerObj = info.getJSONObject("customer");
                            // The customer JSON is turned back into text and mapped onto Client by
                            // the shared parser.
                            Client ClientM = JsonParser.getInstance().convertJsonToObj(customerObj.toString(), Client.class);
                            name.setText(ClientM.getName());
                            namestr = ClientM.getName();
                            cid = ClientM.getCid();
                            // The domain is hidden when empty, whereas most other fields are
                            // hidden when they equal the "未填写" placeholder.
                            if (!TextUtils.isEmpty(ClientM.getDomain())) {
                                websit.setText("域名：" + ClientM.getDomain());
                            } else {
                                websit.setVisibility(View.GONE);
                            }
                            contacter.setText("联系人：" + ClientM.getContactname());
                            belongto.setText("所属销售：" + ClientM.getUsername());
                            genjingxs.setText("跟进销售：" + ClientM.getFollowname());
                            // Fields only ever go from visible to GONE in this method and are
                            // never set back to VISIBLE, so a field hidden by one load stays
                            // hidden after a later reload.
                            if (ClientM.getFollowname().equals("未填写")) {
                                genjingxs.setVisibility(View.GONE);
                            }
                            //客户手机
                            if (ClientM.getMobile().equals("未填写")) {
                                khsj.setVisibility(View.GONE);
                            } else {
                                // Only the number part is coloured #43709C; the label before it
                                // keeps the default text colour.
                                SpannableStringBuilder stringb = new SpannableStringBuilder();
                                stringb.append("客户手机：");
                                mobilestr = ClientM.getMobile();
                                SpannableString spanmobile = new SpannableString(mobilestr);
                                //设置蓝色
                                spanmobile.setSpan(new ForegroundColorSpan(Color.parseColor("#43709C")), 0, mobilestr.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                stringb.append(spanmobile);
                                khsj.setText(stringb);
                            }
                            //客户电话
                            if (ClientM.getTel().equals("未填写")) {
                                khdh.setVisibility(View.GONE);
                            } else {
                                SpannableStringBuilder stringb = new SpannableStringBuilder();
                                stringb.append("客户电话：");
                                telstr = ClientM.getTel();
                                SpannableString spantel = new SpannableString(telstr);
                                //设置蓝色
                                spantel.setSpan(new ForegroundColorSpan(Color.parseColor("#43709C")), 0, telstr.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                stringb.append(spantel);
                                khdh.setText(stringb);
                            }
                            khcz.setText("客户传真：" + ClientM.getFax());
                            if (ClientM.getFax().equals("未填写")) {
                                khcz.setVisibility(View.GONE);
                            }
                            qq.setText("QQ：" + ClientM.getQq());
                            if (ClientM.getQq().equals("未填写")) {
                                qq.setVisibility(View.GONE);
                            }
                            khyx.setText("客户邮箱：" + ClientM.getEmail());
                            if (ClientM.getEmail().equals("未填写")) {
                                khyx.setVisibility(View.GONE);
                            }
                            gswz.setText("公司网址：" + ClientM.getWebsite());
                            if (ClientM.getWebsite().equals("未填写")) {
                                gswz.setVisibility(View.GONE);
                            }
                            // The address is shown as sent, including the placeholder. The
                            // sign-in screen only receives it when it is filled in.
                            dakadizhi = "未填写".equals(ClientM.getAddr()) ? null : ClientM.getAddr();
                            gsdz.setText(ClientM.getAddr());
                            if (ClientM.getAddr().equals("未填写")) {
                                gsdz_ll.setVisibility(View.GONE);
                            }

                            szcs.setText("所在城市：" + ClientM.getCustcity());
                            if (ClientM.getCustcity().equals("未填写")) {
                                szcs.setVisibility(View.GONE);
                            }
                            szjd.setText("所在街道：" + ClientM.getArea());
                            if ("未填写".equals(ClientM.getArea())) {
                                szjd.setVisibility(View.GONE);
                            }
                            //客户星级
                            if (!TextUtils.isEmpty(ClientM.getStar())) {
                                for (int i = 0; i < Integer.valueOf(ClientM.getStar()); i++) {
                                    xinxinlist.get(i).setImageResource(R.drawable.xingji);
                                }
                            }
                            // The level text is passed through Html.fromHtml, so any markup the
                            // server sends in it is rendered as styled text instead of being shown
                            // literally.
                            khdj.setText(Html.fromHtml("客户等级：" + ClientM.getLevel()));
                            sjly.setText("数据来源：" + ClientM.getSdomain());
                            if (ClientM.getSdomain().equals("未填写")) {
                                sjly.setVisibility(View.GONE);
                            }
                            tjr.setText("添加人：" + ClientM.getAddname());
                            if (ClientM.getAddname().equals("未填写")) {
                                tjr.setVisibility(View.GONE);
                            }
                            tjsj.setText("添加时间：" + ClientM.getAddtime());
                            if (ClientM.getAddtime().equals("未填写")) {
                                tjsj.setVisibility(View.GONE);
                            }
                            yhzt.setText("用户状态：" + ClientM.getStatus());
                            if (ClientM.getStatus().equals("未填写")) {
                                yhzt.setVisibility(View.GONE);
                            }
                            gjzt.setText("跟进状态：" + ClientM.getFollowstatus());
                            if (ClientM.getFollowstatus().equals("未填写")) {
                                gjzt.setVisibility(View.GONE);
                            }
                            yxzt.setText("意向状态：" + ClientM.getIntentionstatus());
                            if (ClientM.getIntentionstatus().equals("未填写")) {
                                yxzt.setVisibility(View.GONE);
                            }
                            // Region and last-contact time are always shown, even when they hold
                            // the placeholder.
                            gsbsc.setText("归属区域：" + ClientM.getCityname());
                            zhlxsj.setText("最近联系时间：" + ClientM.getLastcalltime());
                            // The server's per-customer permissions decide whether each of the
                            // three add buttons is usable.
                            updateBtn(add_baifanf, ClientM.getCan_add_record());
                            updateBtn(add_lianxi, ClientM.getCan_add_contact());
                            updateBtn(add_daka, ClientM.getCan_add_clock());
                        }

                        /**
                         * 获取客户拜访记录
                         */
                        vistloglist.clear();
                        if (info.has("visit_logs_list")) {
                            JSONArray visit_logs_list = info.getJSONArray("visit_logs_list");
                            for (int i = 0; i < visit_logs_list.length(); i++) {
                                JSONObject visitObj = visit_logs_list.getJSONObject(i);
                                VisitLog visitLog = JsonParser.getInstance().convertJsonToObj(visitObj.toString(), VisitLog.class);
                                vistloglist.add(visitLog);
                            }
                        }
                        if (vistloglist != null) {
                            // setNewdata receives the same list object, so this only confirms the
                            // reference; notifyDataSetChanged is what redraws the rows.
                            vistLogAdapter.setNewdata(vistloglist);
                            vistLogAdapter.notifyDataSetChanged();
                        }

                        /*
                          获取客户的联系人集合
                         */
                        linkmanlist.clear();
                        // A JSON null for contact_list reads back as the string "null" through
                        // getString, which is why it is checked before getJSONArray is called.
                        if (info.has("contact_list") && !info.getString("contact_list").equals("null")) {
                            JSONArray contact_list = info.getJSONArray("contact_list");
                            for (int i = 0; i < contact_list.length(); i++) {
                                JSONObject cObj = contact_list.getJSONObject(i);
                                LinkMan linkman = JsonParser.getInstance().convertJsonToObj(cObj.toString(), LinkMan.class);
                                linkmanlist.add(linkman);
                            }
                        }
                        if (linkmanlist != null) {
                            linkManAdapter.setNewdata(linkmanlist);
                            linkManAdapter.notifyDataSetChanged();
                        }
                        // With the list not focusable and focus moved to the name, the refilled
                        // list does not pull focus, so the ScrollView is not scrolled down to it.
                        lisview.setFocusable(false);
                        //获取掉整个布局焦点
                        name.setFocusable(true);
                        name.setFocusableInTouchMode(true);
                        name.requestFocus();
                    }
                } else {
                    // A nonzero result shows the server message; a result of 0 without data only
                    // dismisses the loading dialog.
                    Toast.makeText(this, response.getString("message"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                // A parse error is only logged; the page keeps whatever it had already filled in
                // before the failure.
                e.printStackTrace();
            }
        }, error -> {
            if (isDestroyed() || isFinishing()) return;
            cacelWaitingDialog();
            // Network or server errors leave the current content in place and show the connection
            // message.
            showToast(R.string.netbroken);
        });
        request.setShouldCache(false);
        helpervolly.getRequestQueue().add(request);
    }

    /**
     * Inner adapter for the visit-log tab; setNewdata swaps the list reference without notifying,
     * so callers must call notifyDataSetChanged themselves.
     */
    class VistLogAdapter extends BaseAdapter {
        List<VisitLog> list;
        Context context;

        public VistLogAdapter(List<VisitLog> list, Context context) {
            this.list = list;
            this.context = context;
        }

        public void setNewdata(List<VisitLog> list) {
            this.list = list;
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
            // The row position doubles as the item id; the server id of a log is read from the
            // VisitLog itself.
            return i;
        }

        /**
         * View-holder pattern: a row is inflated and its views looked up once, the holder is
         * stored as the tag, and recycled rows reuse it.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            Hodler hodler;
            if (view == null) {
                hodler = new Hodler();
                view = View.inflate(context, R.layout.visit_log_items, null);
                hodler.manager = view.findViewById(R.id.service_manager);
                hodler.assit = view.findViewById(R.id.assit);
                hodler.servicetype = view.findViewById(R.id.service_type);
                hodler.servicecontent = view.findViewById(R.id.service_content);
                hodler.servicedate = view.findViewById(R.id.service_date);
                hodler.status = view.findViewById(R.id.status);
                view.setTag(hodler);
            } else {
                hodler = (Hodler) view.getTag();
            }
            final VisitLog visitLog = list.get(i);
            hodler.manager.setText(visitLog.getService_uid_name());
            hodler.assit.setText(visitLog.getAssist_uid_name());
            hodler.servicetype.setText(visitLog.getService_type_name());
            hodler.servicecontent.setText(visitLog.getService_content_name());
            hodler.servicedate.setText(visitLog.getService_time());
            // A status of "0" is a draft; any other value, including null, is shown as submitted.
            boolean draft = "0".equals(visitLog.getStatus());//草稿
            hodler.status.setText(draft ? "草稿" : "已提交");
            // The activated state lets the row layout's state-based styling set draft rows apart.
            hodler.status.setActivated(draft);
            return view;
        }

        class Hodler {
            TextView manager;
            TextView assit;
            TextView servicetype;
            TextView servicecontent;
            TextView servicedate;
            TextView status;
        }
    }

    /**
     * When this is the only activity in sActivityStack, backing out would leave nothing behind, so
     * the sales main screen is opened first; otherwise the caller gets code 201 with isAdd false.
     */
    @Override
    public void onBackPressed() {
        if (sActivityStack.size() == 1) {
            Intent home = new Intent(this, MainActivityForSales.class);
            startActivity(home);
            finish();
        } else {
            Intent intent = new Intent();
            intent.putExtra("isAdd", false);
            setResult(ADD_GAIYIXIANG_RESULT_CODE, intent);
            finish();
        }
    }

    /**
     * Result code returned to the caller on every exit by back, always with isAdd set to false.
     */
    public static final int ADD_GAIYIXIANG_RESULT_CODE = 201;

    /**
     * 1002 from any request reloads the page and returns early without calling super; 8001 reloads
     * only for request code 1001; every other result goes to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (RESUElTCODE_TIANJIABAIFANG == resultCode) {
            //拜访保存成功关闭拜访行动页面，从而刷新该页面的数据。
            initdata();
            return;
        }
        if (requestCode == REQUESTCODE_TIANJIABAIFANG && RESUElTCODE_TIANJIABAIFANG == resultCode) {
            initdata();
        }
        if (requestCode == REQUESTCODE_TIANJIABAIFANG && 8001 == resultCode) {
            initdata();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the back key on key down: it sets the same 201 result and finishes without the
     * single-activity check in onBackPressed, then still passes the event to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();
            intent.putExtra("isAdd", false);
            setResult(ADD_GAIYIXIANG_RESULT_CODE, intent);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
