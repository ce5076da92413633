/*
 * Shows one customer's detail page. It takes the customer id (cid) from a VIEW deep link's salecid
 * query parameter or from intent extras, binds the views, then loads the customer with Volley to
 * fill the header, the detail rows, the star rating and one list that switches between visits,
 * other contacts and call logs. onCreate calls initview, initdata, initlistener and toPermission
 * in that order, and later reloads repeat initview and/or initdata. Fields filled by the response
 * (telstr, mobilestr, namestr, saleName, dakadizhi, linkmanlist) are read later by the click
 * handlers. Dialing a number can open the add-contact-record screen, and back navigation returns
 * isAdd.
 */
package com.obtania.salesmanage.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.obtania.salesmanage.BaseActivity;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.adapter.CallLoglistAdapter;
import com.obtania.salesmanage.adapter.LinkManAdapter;
import com.obtania.salesmanage.adapter.Vistlistadapter;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.model.CallLog;
import com.obtania.salesmanage.model.Client;
import com.obtania.salesmanage.model.ClientResults;
import com.obtania.salesmanage.model.ClientResultsdata;
import com.obtania.salesmanage.model.LinkMan;
import com.obtania.salesmanage.model.VsitLog;
import com.obtania.salesmanage.ui.view.Bottomdialog;
import com.obtania.salesmanage.utils.AppUtil;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.JsonParser;
import com.obtania.salesmanage.utils.NomalUtils;
import com.obtania.salesmanage.utils.PermissionUtilM;
import com.obtania.salesmanage.utils.SharePreferencesUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;

public class Intentioner_dedialsActivity_backup extends BaseActivity {
    private Button LButton,RButton;
    private TextView title;
    private TextView name,contacter,belongto,genjingxs;
    /**
     * Detail-row views; initdata fills each one with a label plus the response value and hides
     * most of them when the value equals the "未填写" placeholder, while khdj, gsbsc and zhlxsj are
     * always shown.
     */
    private TextView gsdz, gswz,qq, khdh, khcz,khsj, khxj, khdj,sjly, tjr,tjsj, szjd, szcs,khyx, yxzt,gjzt, yhzt, gsbsc,zhlxsj;
    /**
     * Tab headers over the shared ListView: pfjl shows visits, othercontacts shows linked contacts
     * and lxjl shows call logs; the chosen tab is marked selected and colored #428FDC, the others
     * #353535.
     */
    private TextView pfjl,lxjl,othercontacts;
    /**
     * The five star ImageViews in display order, so initdata can light the first N for a star
     * count of N.
     */
    ArrayList<ImageView> xinxinlist;
    private ImageView fahui;
    private RelativeLayout activityIntentionerDedials;
    String url;
    List<LinkMan> linkmanlist;
    List<CallLog>calloglist;
    List<VsitLog>vistloglist;
    private ListView lisview;
    Vistlistadapter vistlistadapter;
    LinkManAdapter linkManAdapter;
    CallLoglistAdapter callLoglistAdapter;
    private ScrollView scrollView;
    /**
     * Display width read once in onCreate and passed to the list-height helper every time the list
     * contents or adapter change.
     */
    int windowswidth;
    private LinearLayout gsdz_ll;
    private LinearLayout linermoreinfo;
    private TextView openandclose;
    private ImageView xiala;
    NomalUtils utils;
    SharePreferencesUtil sharePreferencesUtil;
    HelperVolley helpervolly;
    private ImageView xinxin1,xinxin2,xinxin3,xinxin4,xinxin5;
    /**
     * Set true for a deep-link launch and after a successful requestBecomegao; otherwise copied
     * from the ishighintion extra.
     */
    private boolean ishighintion=false;
    private RelativeLayout becomegao;
    private LinearLayout newbecomegao,newbecomeContact;
    private ImageView topHaveNewDownloadIcon;
    private ImageView jiahao;
    /**
     * Message what-code that myhandler turns into a smooth scroll to the top of the page.
     */
    private static final int  HANDLER_SCROLLVIEW=1;
    private LinearLayout visit_apply_ll;

    /**
     * Result code set on back exits, together with the isAdd extra.
     */
    public static final int ADD_GAIYIXIANG_RESULT_CODE=0xC9;
    /**
     * Becomes true only after requestBecomegao succeeds, and is passed back to the caller as the
     * isAdd extra.
     */
    private boolean isAdd =false;

    /**
     * Created with the no-argument constructor while the activity is being constructed, so it runs
     * on the main thread; a HANDLER_SCROLLVIEW message scrolls the ScrollView to (0,0), and other
     * messages only get the default handling.
     */
    Handler myhandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what==HANDLER_SCROLLVIEW){
                scrollView.smoothScrollTo(0,0);
            }
            super.handleMessage(msg);
        }
    };
    /**
     * request carries the detail load; becomerequest is reused by both requestBecomegao and
     * requestBecomeContact.
     */
    MyJsonObjectRequest request, becomerequest;
    /**
     * Customer id added to every request URL and passed to child screens; when neither the deep
     * link nor the extras supply it, initdata stops before sending any request.
     */
    private String cid;

    private String companyName;

    private TextView check_status_tv;

    /**
     * Filled from the customer's contact name and sent to the visit-apply screen under the
     * saleName key.
     */
    private String saleName;

    Bottomdialog bottomdialog;
    /**
     * From the isSingle extra; when true, initview hides the add-contact button, the visit-apply
     * entry and the check-status text, and initdata hides the add-contact button again after its
     * status rules.
     */
    private boolean isSingle = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intentioner_dedials_backup);
        // Read once here and reused by every later list-height recalculation.
        windowswidth= this.getWindowManager().getDefaultDisplay().getWidth();
        sharePreferencesUtil=SharePreferencesUtil.getInstance();
        helpervolly= HelperVolley.getInstance();
        String action = getIntent().getAction();
         isSingle = getIntent().getBooleanExtra("isSingle", false);
        // A VIEW intent takes the id from the salecid query parameter and forces ishighintion to
        // true; if it has no data URI, cid stays unset. Any other action reads the cid and
        // ishighintion extras instead.
        if ("android.intent.action.VIEW".equals(action)) {
             Uri data = getIntent().getData();
             if (data!=null){
                 ishighintion=true;
                 cid = data.getQueryParameter("salecid");
             }

        } else {
            ishighintion=getIntent().getBooleanExtra("ishighintion",false);
            cid=getIntent().getStringExtra("cid");
        }
        utils=new NomalUtils();
        // Order matters: initview binds the views and creates bottomdialog before initdata fills
        // them and before initlistener attaches handlers to fields such as add_daka and
        // add_lianxi.
        initview();
        initdata();
        initlistener();
        // Asks for CALL_PHONE at startup; the answer arrives later in onRequestPermissionsResult
        // with request code 1, and each dial tap checks the permission again.
        toPermission();
    }

    /**
     * Returns true only when CALL_PHONE is already granted; otherwise it starts a request with
     * code 1 and returns false at once, so a caller cannot wait for the user's answer.
     */
    private boolean toPermission() {
        String[] permissions = {Manifest.permission.CALL_PHONE};
        //验证是否许可权限
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            PermissionUtilM.requestPermissions(this, 1, permissions);
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String action = intent.getAction();

        if ("android.intent.action.VIEW".equals(action)) {
            Uri data = intent.getData();
            if (data!=null){
                ishighintion=true;
                cid = data.getQueryParameter("salecid");
            }
        } else {
            ishighintion=intent.getBooleanExtra("ishighintion",false);
            cid=intent.getStringExtra("cid");
        }

        initview();
        initdata();
    }

    /**
     * Looks up every view, resets the tabs so visits is selected, rebuilds the star list and a new
     * Bottomdialog, and applies the isSingle hiding; it can run again on reload because the
     * lookups return the existing views.
     */
    private void initview() {
        LButton=findViewById(R.id.LButton);
        title=findViewById(R.id.title);
        RButton=findViewById(R.id.RButton);
        topHaveNewDownloadIcon=findViewById(R.id.top_haveNewDownloadIcon);
        name=findViewById(R.id.name);contacter=findViewById(R.id.contacter);
        belongto=findViewById(R.id.belongto);genjingxs=findViewById(R.id.genjingxs);
        pfjl=findViewById(R.id.pfjl);
        othercontacts=findViewById(R.id.othercontacts);pfjl=findViewById(R.id.pfjl);
        linermoreinfo=findViewById(R.id.linermoreinfo);gsdz_ll=findViewById(R.id.gsdz_ll);
        khyx=findViewById(R.id.khyx);activityIntentionerDedials=findViewById(R.id.activity_intentioner_dedials);
        lisview=findViewById(R.id.lisview);xiala=findViewById(R.id.xiala);
        openandclose=findViewById(R.id.openandclose);zhlxsj=findViewById(R.id.zhlxsj);
        gsbsc=findViewById(R.id.gsbsc);yxzt=findViewById(R.id.yxzt);gjzt=findViewById(R.id.gjzt);yhzt=findViewById(R.id.yhzt);
        tjsj=findViewById(R.id.tjsj);tjr=findViewById(R.id.tjr);sjly=findViewById(R.id.sjly);khdj=findViewById(R.id.khdj);
        khxj=findViewById(R.id.khxj);szjd=findViewById(R.id.szjd);szcs=findViewById(R.id.szcs);
        gsdz=findViewById(R.id.gsdz);gswz=findViewById(R.id.gswz);qq=findViewById(R.id.qq);khdh=findViewById(R.id.khdh);
        khcz=findViewById(R.id.khcz);khsj=findViewById(R.id.khsj);
        othercontacts=findViewById(R.id.othercontacts);lxjl=findViewById(R.id.lxjl);
        xinxin1=findViewById(R.id.xinxin1);xinxin2=findViewById(R.id.xinxin2);xinxin3=findViewById(R.id.xinxin3);
        xinxin4=findViewById(R.id.xinxin4);xinxin5=findViewById(R.id.xinxin5);fahui=findViewById(R.id.fahui);
        scrollView=findViewById(R.id.scrollView);jiahao=findViewById(R.id.jiahao);
        becomegao=findViewById(R.id.becomegao);newbecomegao = findViewById(R.id.intention_add_intention);
        newbecomeContact = findViewById(R.id.intention_add_contact);

        pfjl.setVisibility(View.VISIBLE);pfjl.setSelected(true);pfjl.setTextColor(Color.parseColor("#428FDC"));pfjl.setOnClickListener(clickListener);
        othercontacts.setSelected(false);othercontacts.setTextColor(Color.parseColor("#353535"));;othercontacts.setOnClickListener(clickListener);
        lxjl.setSelected(false);lxjl.setTextColor(Color.parseColor("#353535"));lxjl.setOnClickListener(clickListener);
        fahui.setVisibility(View.VISIBLE);
        xinxinlist=new ArrayList<ImageView>();
        xinxinlist.add(xinxin1);
        xinxinlist.add(xinxin2);
        xinxinlist.add(xinxin3);
        xinxinlist.add(xinxin4);
        xinxinlist.add(xinxin5);
        // Each initview call replaces the dialog; the item-click handler reads this field at tap
        // time, so it always uses the newest one.
        bottomdialog = new Bottomdialog(this);
        add_daka = findViewById(R.id.daka);
        add_baifanf = findViewById(R.id.addbaifangrecord);
        add_lianxi = findViewById(R.id.aadcontactrecord);
        check_status_tv = findViewById(R.id.check_status_tv);
        visit_apply_ll = findViewById(R.id.visit_apply_ll);
        if (isSingle){
            add_lianxi.setVisibility(View.GONE);
            visit_apply_ll.setVisibility(View.GONE);
            check_status_tv.setVisibility(View.GONE);
        }

    }

    /**
     * 控制按钮 是否能点击
     *
     * @param view
     * @param click
     */
    private void updateBtn(View view, boolean click){
        // Handles only a ViewGroup: it enables or disables the group and tints its direct
        // children, leaving nested children alone. Enabled clears the image filter (color 0) and
        // sets text to 0xff4090DA; disabled tints images and text opaque white (0xffffffff).
        if(view instanceof  ViewGroup){
            ViewGroup ll = (ViewGroup) view;
            ll.setEnabled(click);
            int count = ll.getChildCount();
            // Only ImageView and TextView children are recolored; other child types keep their
            // look.
            for(int i = 0; i<count ;i++){
                View view1 = ll.getChildAt(i);
                if(view1 instanceof  ImageView){
                    ((ImageView) view1).setColorFilter(click?0: 0xffffffff);
                }else if(view1 instanceof  TextView){
                    ((TextView) view1).setTextColor(click?0xff4090DA: 0xffffffff);
                }
            }
        }


    }

    /*
      * OnClick 事件
      */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each tab puts its adapter on the shared ListView and moves the selected color; the
            // visits tab switches only when vistlistadapter exists, which initadapter provides on
            // every initdata.
            int id = v.getId();
                        switch (id) {
                            case R.id.lxjl:
                                lisview.setAdapter(callLoglistAdapter);
                                pfjl.setSelected(false);pfjl.setTextColor(Color.parseColor("#353535"));
                                othercontacts.setSelected(false);othercontacts.setTextColor(Color.parseColor("#353535"));
                                lxjl.setSelected(true);lxjl.setTextColor(Color.parseColor("#428FDC"));
                                break;
                            case R.id.othercontacts:
                                lisview.setAdapter(linkManAdapter);
                                pfjl.setSelected(false);pfjl.setTextColor(Color.parseColor("#353535"));
                                othercontacts.setSelected(true);othercontacts.setTextColor(Color.parseColor("#428FDC"));
                                lxjl.setSelected(false);lxjl.setTextColor(Color.parseColor("#353535"));
                                break;
                            case R.id.pfjl:
                                if (vistlistadapter != null) {
                                    lisview.setAdapter(vistlistadapter);
                                    pfjl.setSelected(true);
                                    pfjl.setTextColor(Color.parseColor("#428FDC"));
                                    othercontacts.setSelected(false);
                                    othercontacts.setTextColor(Color.parseColor("#353535"));
                                    lxjl.setSelected(false);
                                    lxjl.setTextColor(Color.parseColor("#353535"));
                                    break;
                                }
                        }
            // Runs after every click, including ids not matched above, so the list height follows
            // whichever adapter is now set.
            utils.setListViewHeightBasedOnChildren(lisview,Intentioner_dedialsActivity_backup.this,windowswidth);
        }
    };

    private void initlistener() {
        // Toggles the full-details block: opening rotates the arrow to 180 and shows "收起"; closing
        // rotates it to 360, which looks the same as 0, and restores "客户全部资料".
        openandclose.setOnClickListener(view -> {
            if(linermoreinfo.getVisibility()==View.VISIBLE){
                xiala.setRotation(360);
                linermoreinfo.setVisibility(View.GONE);
                openandclose.setText("客户全部资料");
            }else {
                xiala.setRotation(180);
                linermoreinfo.setVisibility(View.VISIBLE);
                openandclose.setText("收起");
            }
        });
        /**
         * listview的点击事件
         */
        lisview.setOnItemClickListener((parent, view, position, id) -> {
            // Only the contacts tab reacts; position indexes the linkmanlist field, which initdata
            // sets to the same list it passes to linkManAdapter.setNewdata.
            if (lisview.getAdapter() instanceof LinkManAdapter) {
                // A contact whose mobile and tel are both empty strings opens LinkmaninfoActivity
                // with its id as cpid; otherwise the bottom dialog is shown with that contact and
                // the current cid.
                if(linkmanlist.get(position).getMobile().equals("")&&linkmanlist.get(position).getTel().equals("")){
                    Intent i=new Intent(this,LinkmaninfoActivity.class);
                    i.putExtra("cpid",linkmanlist.get(position).getId());
                    startActivity(i);
                }else {
                    bottomdialog.setData(linkmanlist.get(position));
                    bottomdialog.setCid(cid);
                    bottomdialog.show();
                }
            }
        });
        //监听back键
        fahui.setOnClickListener(v -> onBackPressed());
        newbecomegao.setOnClickListener(v -> requestBecomegao());
        newbecomeContact.setOnClickListener(v -> requestBecomeContact());
        //电话
        khdh.setOnClickListener(v -> {
            // A missing CALL_PHONE grant starts a new request through toPermission, shows the
            // toast and ends the tap without dialing.
            if (khdh.getVisibility() == View.VISIBLE) {
                if (!toPermission()) {
                    Toast.makeText(this, "请在设置中开启该应用拨打电话的权限", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (linkmanlist == null) {
                    return;
                }
                // Scans every contact for a tel equal to telstr without breaking, so with
                // duplicates the last match wins and with no match needLinkMan stays the empty
                // LinkMan created above. Example: A(tel 123), B(tel 456), C(tel 123) with telstr
                // 123 leave C.
                Iterator<LinkMan> iter = linkmanlist.iterator();
                //TODO 空警告,注意！！！
                needLinkMan=new LinkMan();
                while (iter.hasNext()) {
                    LinkMan linkMan = iter.next();
                    if (linkMan.getTel().equals(telstr)) {
                        needLinkMan=linkMan;
                    }
                }
                // toAddRecord runs before the dial intent is started; telstr is only set by a load
                // whose tel was not the placeholder.
                toAddRecord();
                Intent intent =new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+ telstr));
                startActivity(intent);
            }
        });

        //手机
        khsj.setOnClickListener(v -> {
            if (!toPermission()) {
                Toast.makeText(this, "请在设置中开启该应用拨打电话的权限", Toast.LENGTH_SHORT).show();
                return;
            }
            if (khsj.getVisibility()==View.VISIBLE){
                if (linkmanlist == null) {
                    return;
                }
                // Same matching as the landline handler, but on getMobile against mobilestr.
                Iterator<LinkMan> iter = linkmanlist.iterator();
                //TODO 空警告,注意！！！
                needLinkMan = new LinkMan();
                while(iter.hasNext()){
                    LinkMan linkMan=iter.next();
                    if(linkMan.getMobile().equals(mobilestr)){
                        needLinkMan=linkMan;
                    }
                }
                toAddRecord();
                Intent intent =new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+mobilestr));
                startActivity(intent);
            }

        });

        // Sends the customer name from namestr as companyName and the contact name from saleName;
        // both stay null until the first load has finished.
        visit_apply_ll.setOnClickListener(v -> {
            Intent intent=new Intent(Intentioner_dedialsActivity_backup.this, AddVisitApplyActivity.class);
            intent.putExtra("cid",cid);
            intent.putExtra("companyName",namestr);
            intent.putExtra("saleName",saleName);
            startActivity(intent);
        });
        // Add-contact, clock-in and add-visit all use REQUESTCODE_TIANJIABAIFANG, so
        // onActivityResult reloads after any of them returns RESUElTCODE_TIANJIABAIFANG.
        add_lianxi.setOnClickListener(v -> {
            Intent intent=new Intent(Intentioner_dedialsActivity_backup.this, AddContactrecordActivity.class);
            intent.putExtra("cid",cid);
            startActivityForResult(intent, REQUESTCODE_TIANJIABAIFANG);
        });

        add_daka.setOnClickListener(v -> {
            // Blocks the clock-in screen until cid is known and a load has filled dakadizhi with
            // the address.
            if(TextUtils.isEmpty(cid) || TextUtils.isEmpty(dakadizhi)){
                showToast("用户ID或地址未获取到，请刷新重试！");
                return;
            }
            Intent intent=new Intent(Intentioner_dedialsActivity_backup.this, DakaActivity.class);
            intent.putExtra("cid", cid);
            intent.putExtra("name",  namestr);
            intent.putExtra("addr", dakadizhi);
            startActivityForResult(intent, REQUESTCODE_TIANJIABAIFANG);
        });
        add_baifanf.setOnClickListener(v -> {
            Intent intent=new Intent(Intentioner_dedialsActivity_backup.this, AddRecordActivity.class);
            intent.putExtra("cid",cid);
            startActivityForResult(intent, REQUESTCODE_TIANJIABAIFANG);
        });
    }

    /**
     * Sends cid and the stored user token to ADDGAOCUSTOMER_URL. Result 0 sets the global
     * intention and contact refresh flags, sets isAdd for the back result, and rebinds and reloads
     * the page. Any other result shows the server message and dismisses the waiting dialog. A
     * malformed reply only prints the stack trace, and a network error shows the netbroken toast.
     */
    private void requestBecomegao() {
        becomerequest = new MyJsonObjectRequest(Constants.ADDGAOCUSTOMER_URL
                + "&token="+ sharePreferencesUtil.getStringValue(Constants.USERTOKEN)
                +"&cid="+cid, response -> {
            try {
                if (response.getInt("result")==0){
                    showToast("添加成功");
                    Constants.GOTO_REFRESH_INTENTION=true;
                    Constants.GOTO_REFRESH_CONTACT = true;
                    ishighintion=true;
                    initview();
                    initdata();
                    isAdd=true;
                }else {
                    showToast(response.getString("message"));
                    cacelWaitingDialog();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> showToast(R.string.netbroken));
        // Caching is off, so a repeated request is not answered from Volley's cache.
        becomerequest.setShouldCache(false);
        helpervolly.getRequestQueue().add(becomerequest);
    }
    /**
     * Same request pattern as requestBecomegao, but against ADDCONTACTCUSTOMER_URL; on success it
     * sets only the contact refresh flag and reloads the data, leaving isAdd and ishighintion
     * unchanged.
     */
    private void requestBecomeContact(){
        becomerequest=new MyJsonObjectRequest(Constants.ADDCONTACTCUSTOMER_URL+"&token="+sharePreferencesUtil.getStringValue(Constants.USERTOKEN)+"&cid="+cid,
                response -> {
                    try {
                        if (response.getInt("result")==0){
                            showToast("添加成功");
                            Constants.GOTO_REFRESH_CONTACT=true;
                            initdata();
                        }else {
                            showToast(response.getString("message"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }, error -> showToast(R.string.netbroken));
        becomerequest.setShouldCache(false);
        helpervolly.getRequestQueue().add(becomerequest);
    }

    /**
     * Creates three empty lists with their adapters and puts the visits adapter on the shared list
     * with its tab marked, so every load starts from empty lists.
     */
    private void initadapter() {
        vistloglist=new ArrayList<>();
        linkmanlist=new ArrayList<>();
        calloglist=new ArrayList<>();
        vistlistadapter=new Vistlistadapter(vistloglist,this);
        linkManAdapter=new LinkManAdapter(this,linkmanlist);
        callLoglistAdapter=new CallLoglistAdapter(calloglist,this);
        lisview.setAdapter(vistlistadapter);
        pfjl.setSelected(true);
        pfjl.setTextColor(Color.parseColor("#428FDC"));
    }
    private String mobilestr;
    /**
     * Customer name from the last load, sent to the visit-apply and clock-in screens.
     */
    String namestr;
    /**
     * Contact matched to the number being dialed; toAddRecord reads its id and contact name.
     */
    private LinkMan needLinkMan;
    /**
     * Clears the lists first, then returns when cid is empty, so no loading dialog appears;
     * otherwise it shows the loading dialog and queues the CUSTOMERSHOW_URL request with the token
     * and cid.
     */
    private void initdata() {
        initadapter();
        if(TextUtils.isEmpty(cid))
            return;
        showLoadingDialog();
        String showUrl = Constants.CUSTOMERSHOW_URL + "&token=" + sharePreferencesUtil.getStringValue(Constants.USERTOKEN) +"&cid=" +cid;
        request = new MyJsonObjectRequest(showUrl,
                response -> {
                    // Drops replies that arrive after the activity is finishing or destroyed,
                    // before any view or dialog is touched.
                    if (isDestroyed() || isFinishing()) {
                        return;
                    }
                    // The waiting dialog is dismissed before the result code is checked, so a
                    // non-zero result leaves the page unchanged and shows no message.
                    cacelWaitingDialog();
                    JsonParser jsonParser = JsonParser.getInstance();
                    ClientResults clientResults = jsonParser.convertJsonToObj(response.toString(), ClientResults.class);
                    if (clientResults.getResult()==0){
                        Client clientdata=clientResults.getData().getCustomer();
                        // Stops when the response has no customer; the filling below needs a
                        // non-null record.
                        if (clientdata==null) {
                            return;
                        }
                        // An empty or "0" check status gets the six-character "（公海数据）" suffix
                        // colored #FECE5F. Example: the name "ABC" gives a nine-character string,
                        // and the span covers indices 3 to 9.
                        if (clientdata==null||
                                TextUtils.isEmpty(clientdata.getCheckstatus())||
                                "0".equals(clientdata.getCheckstatus()))
                        {
                                String textView = clientdata.getName()+ "（公海数据）";
                                SpannableString spannableString = new SpannableString(textView);
                                // 设置指定位置文字的颜色 第一个参数：颜色  第二个参数：起始位置 第三个参数：截止位置 第四个参数：SparnnableString.SPAN_EXCLUSIVE_EXCLUSIVE（包头包尾不包括在里面）
                                spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#FECE5F")), textView.length() - 6, textView.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                name.setText(spannableString);
                        }else{
                            name.setText(clientdata.getName());
                        }
                        // saleName and namestr are later read by the visit-apply and clock-in
                        // handlers.
                        saleName = clientdata.getContactname();
                        namestr=clientdata.getName();
                        contacter.setText("联系人：" + clientdata.getContactname());
                        belongto.setText("所属销售：" + clientdata.getUsername());

                        // Enables or greys out the visit, contact and clock-in buttons from the
                        // server's can_add flags; whether they are visible is decided separately
                        // below.
                        updateBtn(add_baifanf, clientdata.getCan_add_visit());
                        updateBtn(add_lianxi, clientdata.getCan_add_contact());
                        updateBtn(add_daka, clientdata.getCan_add_clock());

                        // When customer_role is present, each e_ flag equal to 1 shows its button
                        // and any other value hides it; an e_apply of -1 also shows the
                        // check-status text. Without customer_role, the visibility set earlier
                        // stays.
                        ClientResultsdata.ClientRole clientRole = clientResults.getData().getCustomer_role();
                        if(clientRole != null){
                            //审批
                            if(clientRole.e_apply == 1){
                                visit_apply_ll.setVisibility(View.VISIBLE);
                            }else {
                                visit_apply_ll.setVisibility(View.GONE);
                            }
                            //打卡
                            if(clientRole.e_clock_in == 1){
                                add_daka.setVisibility(View.VISIBLE);
                            }else {
                                add_daka.setVisibility(View.GONE);
                            }

                            //联系
                            if(clientRole.e_contact == 1){
                                add_lianxi.setVisibility(View.VISIBLE);
                            }else {
                                add_lianxi.setVisibility(View.GONE);
                            }

                            //拜访
                            if(clientRole.e_visit == 1){
                                add_baifanf.setVisibility(View.VISIBLE);
                            }else {
                                add_baifanf.setVisibility(View.GONE);
                            }
                            if(clientRole.e_apply == -1){
                                check_status_tv.setVisibility(View.VISIBLE);
                            }else {
                                check_status_tv.setVisibility(View.GONE);
                            }
                        }

                        // Check status then picks the title and buttons, and because this runs
                        // after the role block, its add_lianxi choice overrides e_contact. Status
                        // 0 shows both conversion buttons, 1 only newbecomegao, 2 neither; 4, 5
                        // and 6 also hide add-contact and change the title; 9 hides all three; any
                        // other value keeps add-contact only.
                        if ("0".equals(clientdata.getCheckstatus())) {//线索
                            setTitle("客户详情");
                            newbecomegao.setVisibility(View.VISIBLE);
                            newbecomeContact.setVisibility(View.VISIBLE);
                            add_lianxi.setVisibility(View.VISIBLE);
                        } else if ("1".equals(clientdata.getCheckstatus())) {//意向
                            setTitle("客户详情");
                            newbecomegao.setVisibility(View.VISIBLE);
                            newbecomeContact.setVisibility(View.GONE);
                            add_lianxi.setVisibility(View.VISIBLE);
                        } else if ("2".equals(clientdata.getCheckstatus())) {//客户线索进入待审核
                            setTitle("客户详情");
                            newbecomegao.setVisibility(View.GONE);
                            newbecomeContact.setVisibility(View.GONE);
                            add_lianxi.setVisibility(View.VISIBLE);
                        } else if ("4".equals(clientdata.getCheckstatus())) {//客户线索进入转客户审批中
                            setTitle("客户详情（申请成单中）");
                            add_lianxi.setVisibility(View.GONE);
                            newbecomegao.setVisibility(View.GONE);
                            newbecomeContact.setVisibility(View.GONE);
                        }else if("5".equals(clientdata.getCheckstatus())){//客户线索审核通过
                            setTitle("客户详情（已成单）");
                            add_lianxi.setVisibility(View.GONE);
                            newbecomegao.setVisibility(View.GONE);
                            newbecomeContact.setVisibility(View.GONE);
                        }else if("6".equals(clientdata.getCheckstatus())){//客户线索审核驳回
                            setTitle("客户详情（成单驳回）");
                            add_lianxi.setVisibility(View.GONE);
                            newbecomegao.setVisibility(View.GONE);
                            newbecomeContact.setVisibility(View.GONE);
                        }else if("9".equals(clientdata.getCheckstatus())){
                            setTitle("客户详情");
                            newbecomegao.setVisibility(View.GONE);
                            newbecomeContact.setVisibility(View.GONE);
                            add_lianxi.setVisibility(View.GONE);
                        } else {
                            setTitle("客户详情");
                            add_lianxi.setVisibility(View.VISIBLE);
                            newbecomegao.setVisibility(View.GONE);
                            newbecomeContact.setVisibility(View.GONE);
                        }
                        // isSingle overrides the status rules for the add-contact button.
                        if(isSingle){
                            add_lianxi.setVisibility(View.GONE);
                        }
                        genjingxs.setText("跟进销售："+clientdata.getFollowname());
                        // The text is set first, and the row is hidden when the server sends the
                        // "未填写" placeholder; the rows below follow the same pattern.
                        if(clientdata.getFollowname().equals("未填写"))
                        {
                            genjingxs.setVisibility(View.GONE);
                        }

                        // A real mobile number is stored in mobilestr for dialing and shown after
                        // the label in #43709C; the placeholder hides the row and leaves mobilestr
                        // unchanged.
                        if(clientdata.getMobile().equals("未填写"))
                        {
                            khsj.setVisibility(View.GONE);
                        }else {
                            SpannableStringBuilder colorTextSpannable = new SpannableStringBuilder();
                            colorTextSpannable.append("客户手机：");
                            String cotentStr = clientdata.getMobile();
                            mobilestr=cotentStr;
                            SpannableString mobile=new SpannableString(cotentStr);
                            mobile.setSpan(new ForegroundColorSpan(Color.parseColor("#43709C")), 0, cotentStr.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                            colorTextSpannable.append(mobile);
                            khsj.setText(colorTextSpannable);
                        }


                        // Same handling for the landline: telstr is set only for a real number.
                        if(clientdata.getTel().equals("未填写"))
                        {
                            khdh.setVisibility(View.GONE);
                        }else {
                            SpannableStringBuilder colorTextSpannable = new SpannableStringBuilder();
                            colorTextSpannable.append("客户电话：");
                            String cotentStr = clientdata.getTel();
                            telstr=cotentStr;
                            SpannableString mobile=new SpannableString(cotentStr);
                            mobile.setSpan(new ForegroundColorSpan(Color.parseColor("#43709C")), 0, cotentStr.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                            colorTextSpannable.append(mobile);
                            khdh.setText(colorTextSpannable);
                        }

                        khcz.setText("客户传真："+clientdata.getFax());
                        if(clientdata.getFax().equals("未填写"))
                        {
                            khcz.setVisibility(View.GONE);
                        }
                        qq.setText("QQ："+clientdata.getQq());
                        if(clientdata.getQq().equals("未填写"))
                        {
                            qq.setVisibility(View.GONE);
                        }
                        khyx.setText("客户邮箱："+clientdata.getEmail());
                        if(clientdata.getEmail().equals("未填写"))
                        {
                            khyx.setVisibility(View.GONE);
                        }
                        gswz.setText("公司网址："+clientdata.getWebsite());
                        if(clientdata.getWebsite().equals("未填写"))
                        {
                            gswz.setVisibility(View.GONE);
                        }
                        // The raw address, placeholder included, goes into dakadizhi for the
                        // clock-in screen; only the address row is hidden for the placeholder.
                        dakadizhi = clientdata.getAddr();
                        gsdz.setText(clientdata.getAddr());
                        if(clientdata.getAddr().equals("未填写"))
                        {
                            gsdz_ll.setVisibility(View.GONE);
                        }
                        szcs.setText("所在城市："+clientdata.getCustcity());
                        if(clientdata.getCustcity().equals("未填写"))
                        {
                            szcs.setVisibility(View.GONE);
                        }
                        szjd.setText("所在街道："+clientdata.getArea());
                        // The constant is compared first, so a null area does not throw here.
                        if("未填写".equals(clientdata.getArea())){
                            szjd.setVisibility(View.GONE);
                        }

                        // Lights the first getStar() stars; for "3", stars 1 to 3 get the xingji
                        // image.
                        for(int i = 0; i< Integer.valueOf(clientdata.getStar()); i++)
                        {
                            xinxinlist.get(i).setImageResource(R.drawable.xingji);
                        }
                        // The level text is parsed as HTML, so any markup in the level value is
                        // rendered.
                        khdj.setText(Html.fromHtml("客户等级："+clientdata.getLevel()));
                        sjly.setText("数据来源："+clientdata.getSdomain());
                        if(clientdata.getSdomain().equals("未填写"))
                        {
                            sjly.setVisibility(View.GONE);
                        }
                        tjr.setText("添加人："+clientdata.getAddname());
                        if(clientdata.getAddname().equals("未填写"))
                        {
                            tjr.setVisibility(View.GONE);
                        }

                        tjsj.setText("添加时间："+clientdata.getAddtime());
                        if(clientdata.getAddtime().equals("未填写"))
                        {
                            tjsj.setVisibility(View.GONE);
                        }
                        yhzt.setText("用户状态："+clientdata.getStatus());
                        if(clientdata.getStatus().equals("未填写"))
                        {
                            yhzt.setVisibility(View.GONE);
                        }
                        gjzt.setText("跟进状态："+clientdata.getFollowstatus());
                        if(clientdata.getFollowstatus().equals("未填写"))
                        {
                            gjzt.setVisibility(View.GONE);
                        }
                        yxzt.setText("意向状态："+clientdata.getIntentionstatus());
                        if(clientdata.getIntentionstatus().equals("未填写"))
                        {
                            yxzt.setVisibility(View.GONE);
                        }
                        gsbsc.setText("归属区域："+clientdata.getCityname());
                        zhlxsj.setText("最近联系时间："+ clientdata.getLastcalltime());
                        // The response lists replace the empty ones from initadapter and are
                        // handed to the adapters. A missing list leaves its adapter empty but sets
                        // the field to null, so the dial handlers return early while linkmanlist
                        // is null.
                        linkmanlist=clientResults.getData().getContact_list();
                        calloglist=clientResults.getData().getCall_logs_list();
                        vistloglist=clientResults.getData().getVisit_logs_list();
                        if(linkmanlist!=null){
                            linkManAdapter.setNewdata(linkmanlist);
                        }
                        if(calloglist!=null){
                            callLoglistAdapter.setnewdata(calloglist);
                        }
                        if(vistloglist!=null){
                            vistlistadapter.setNewdata(vistloglist);
                        }
                        // After the refresh, the list height is recomputed and focus moves from
                        // the list to the name view at the top.
                        vistlistadapter.notifyDataSetChanged();
                        utils.setListViewHeightBasedOnChildren(lisview,Intentioner_dedialsActivity_backup.this,windowswidth);
                        lisview.setFocusable(false);
                        name.setFocusable(true);
                        name.setFocusableInTouchMode(true);
                        name.requestFocus();
                    }
                },
                error -> {
                    // Network failure: the same lifecycle guard, then the dialog is dismissed and
                    // the netbroken message is shown.
                    if (isDestroyed() || isFinishing()) {
                        return;
                    }
                    cacelWaitingDialog();
                    showToast(R.string.netbroken);
                });
        request.setShouldCache(false);
        helpervolly.getRequestQueue().add(request);
    }

    @Override
    public void onBackPressed() {
        // When the inherited activity stack holds only this activity, for example after a
        // deep-link launch, the main sales screen is started before finishing so the app does not
        // just close.
        if (sActivityStack.size() == 1) {
            startActivity(new Intent(this, MainActivityForSales.class));
        }
        // isAdd is returned under ADD_GAIYIXIANG_RESULT_CODE rather than a standard result code.
        Intent intent =new Intent();
        intent.putExtra("isAdd",isAdd);
        setResult(ADD_GAIYIXIANG_RESULT_CODE,intent);
        finish();
    }

    /**
     * Request code shared by the three record screens started for a result;
     * RESUElTCODE_TIANJIABAIFANG is the result code they must return to trigger a reload.
     */
    private static final int REQUESTCODE_TIANJIABAIFANG = 0x3e9;

    private static final int RESUElTCODE_TIANJIABAIFANG = 0x3ea;

    /**
     * add_lianxi, add_baifanf and add_daka are bound in initview as plain Views, so updateBtn
     * recolors them only when their layout makes them ViewGroups.
     */
    View add_lianxi;

    View add_baifanf;

    View add_daka;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both codes must match; any other outcome, including a cancel, leaves the page as it is.
        if (requestCode==REQUESTCODE_TIANJIABAIFANG&&RESUElTCODE_TIANJIABAIFANG==resultCode){
            initview();
            initdata();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key sets the same isAdd result and finishes, without the main-screen launch
        // that onBackPressed adds; the event is still passed to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent =new Intent();
            intent.putExtra("isAdd",isAdd);
            setResult(ADD_GAIYIXIANG_RESULT_CODE,intent);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1:
                // Reads the first grant result and treats an empty array, as from a cancelled
                // request, as denied; dial taps check the permission again on their own.
                int result = grantResults.length > 0 ? grantResults[0] : PackageManager.PERMISSION_DENIED;  //在应用安装时，系统自动授予的权限返回为 0（PERMISSION_GRANTED）；否则返回 -1（PERMISSION_DENIED）
                break;
        }

    }

    /**
     * Set when a call goes off-hook and cleared once toAddRecord opens the record screen, so the
     * idle branch acts only after an off-hook state.
     */
    private boolean hasOffHook = false;
    /**
     * Logs each state change; OFFHOOK marks a call in progress, and a later IDLE calls
     * toAddRecord.
     */
    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
            super.onCallStateChanged(state, phoneNumber);
            Log.e("tel","电话状态："+state);
            switch(state)
            {
                case TelephonyManager.CALL_STATE_OFFHOOK://通话中
                {
                    hasOffHook = true;
                    break;
                }
                case TelephonyManager.CALL_STATE_IDLE://挂断
                {
                    if (hasOffHook){
                        toAddRecord();
                    }
                    break;
                }
            }


        }
    };
    /**
     * Opens AddContactrecordActivity with needLinkMan's id and contact name plus cid, unless that
     * screen is already on top or the stored user role is 1 or 3; hasOffHook is cleared only when
     * the screen opens. needLinkMan must be set first, as the dial handlers do.
     */
    private void toAddRecord() {
        boolean topActivity = AppUtil.isTopActivity(AddContactrecordActivity.class, this);
        Log.e("tel","电话状态："+topActivity);
        if(!topActivity&&sharePreferencesUtil.getUserRole()!=1&&sharePreferencesUtil.getUserRole()!=3){
            Intent i=new Intent(this,AddContactrecordActivity.class);
            i.putExtra("cp_id",needLinkMan.getId());
            i.putExtra("cid",cid);
            String contactname=needLinkMan.getContactname();
            i.putExtra("contactName",contactname);
            startActivity(i);
            hasOffHook = false;
        }
    }

    /**
     * Landline from the last load that had a real number; read by the landline dial handler.
     */
    private String telstr;
    /**
     * Clock-in address from the last load; it stays null until then, and the clock-in handler
     * refuses to continue while it is empty.
     */
    String dakadizhi = null;
    @Override
    protected void onResume() {
        super.onResume();
        // Reloads whenever the global GOTO_REFRESH_APPLY flag is set; the flag is not cleared
        // here, so every resume reloads while it stays true.
        if(Constants.GOTO_REFRESH_APPLY){
            initdata();
        }


    }
}
