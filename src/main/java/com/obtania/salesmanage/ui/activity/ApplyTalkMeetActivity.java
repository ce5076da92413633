/*
 * Lists the customers of one negotiation meeting and lets the user sign each one up for it. The
 * list comes from getConpanys, which rebuilds the shared customersList that the adapter displays.
 * A sign-up runs as a chain: the adapter's baoming callback fetches the company's contacts,
 * DialogActivity returns the chosen contact, beforeBaoMingTalkMeet checks permission, and
 * baoMingTalkMeet submits the sign-up and reloads the list. The meeting keys tid and number come
 * from the launching intent, and companyId carries the selected company across the contact-picker
 * round trip.
 */
package com.obtania.salesmanage.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.salesmanage.BaseActivity;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.adapter.SignTalkMeetAdapter;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.model.Contact;
import com.obtania.salesmanage.model.TalkMeetCustomer;
import com.obtania.salesmanage.ui.dialog.EnrollDialog;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.JsonParser;
import com.obtania.salesmanage.utils.LogUtil;
import com.obtania.salesmanage.utils.SharePreferencesUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 报名洽谈会的展示列表 主管报名和区域报名
 */
public class ApplyTalkMeetActivity extends BaseActivity {
    private TextView title;
    private ImageView backIv;
    private PullToRefreshListView pulllist;
    private RelativeLayout search_layout;
    /**
     * Backing list handed to the adapter in initViews; it is only cleared and refilled in place,
     * so the adapter keeps showing the same instance after every reload.
     */
    private List<TalkMeetCustomer.Customers> customersList;
    private SignTalkMeetAdapter signTalkMeetAdapter;
    private TextView cancelTv;
    private EditText searchEt;
    private SignTalkMeetAdapter.BaoMing baoMing;
    private SharePreferencesUtil sp;
    private String tid = ""; //洽谈会id
    /**
     * Set in baoming just before the contact request and read back in onActivityResult, because
     * the picker result carries only the contact.
     */
    private String companyId = ""; //公司Id
    private String number = ""; //洽谈会通知的主键number
    /**
     * Holds the last submitted keyword so that a successful sign-up reloads the list with the same
     * filter.
     */
    private String searchkey = "";//搜索关键字
    /**
     * Result codes that DialogActivity may return for request 1000: one picks an existing contact,
     * the other asks to create a new one.
     */
    public final static int CHOOSE_CONTACT_RESULT_CODE = 6001; //选择联系人结果码
    public final static int CHOOSE_CONTACT_ADD_RESULT_CODE = 7001; //选择联系人新建联系人结果码
    public final static int ADD_NEW_CONTACTS_REQUESTCODE=8001;//添加新建联系人的请求码
    public final static int ADD_NEW_CONTACTS_RESULTCODE=8001;//添加新建联系人的返回结果码

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_talk_meet);
        sp = SharePreferencesUtil.getInstance();
        getIntents();
        findViews();
        initViews();
        //只有主管需要根据ID来请求客户
        if (3 != sp.getUserRole()) {
            getConpanys(tid,"");
        }

    }

    /**
     * Missing extras leave tid and number as empty strings, which are then sent as empty query
     * values.
     */
    private void getIntents() {
        Intent it = getIntent();
        if (it.hasExtra("tid")) {
            tid = it.getStringExtra("tid");
        }
        if (it.hasExtra("number")) {
            number = it.getStringExtra("number");
        }

    }

    private void findViews() {
        search_layout = findViewById(R.id.search);
        backIv = findViewById(R.id.fahui);
        title = findViewById(R.id.title);
        pulllist = findViewById(R.id.pulllist);
        searchEt = findViewById(R.id.edit);
        cancelTv = findViewById(R.id.cancel);
    }

    private void initViews() {
        search_layout.setVisibility(View.VISIBLE);
        backIv.setVisibility(View.VISIBLE);
        backIv.setOnClickListener((v) -> finish());
        title.setText("洽谈会报名");
        if (3 == sp.getUserRole()) {
            searchEt.setHint("请搜索报名客户");
        }
        customersList = new ArrayList<>();
        signTalkMeetAdapter = new SignTalkMeetAdapter(this, customersList);
        pulllist.setAdapter(signTalkMeetAdapter);
        pulllist.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

            }
        });
        // The pull-to-refresh list counts its header row in position, so one is subtracted to
        // index customersList; for example, the first customer arrives as position 1.
        pulllist.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(this, Intentioner_dedialsActivity.class);
            intent.putExtra("cid", customersList.get(position - 1).getCid());
            startActivity(intent);
        });
        // Pull gestures are turned off, so the list is only reloaded by a search, a successful
        // sign-up or a 9001 result from the 9000 screen.
        pulllist.setMode(PullToRefreshBase.Mode.DISABLED);
        // Cancel only clears the text; the list keeps showing the last search results until a new
        // search is made.
        cancelTv.setOnClickListener((v) -> searchEt.setText(""));
        // Only the IME search action is consumed (returns true); other editor actions return false
        // and keep their default behaviour.
        searchEt.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // Input is trimmed first, so "  abc " searches for "abc" and input of only spaces
                // counts as empty and shows a toast without sending a request.
                searchkey = searchEt.getText().toString().trim();
                if (TextUtils.isEmpty(searchkey)) {
                    Toast.makeText(this, "请输入搜索内容", Toast.LENGTH_SHORT).show();
                } else {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(this.getWindow().getDecorView().getWindowToken(), 0);
                    }
                    getConpanys(tid,searchkey);

                }
                return true;
            } else {
                return false;
            }
        });
        // Row callbacks the adapter invokes for a customer: baoming for the sign-up button and
        // open for the other action.
        baoMing = new SignTalkMeetAdapter.BaoMing() {
            @Override
            public void baoming(TalkMeetCustomer.Customers customer) {
                // Status "0" starts a sign-up by loading the company's contacts, status "2" opens
                // the sign-up details, and any other status does nothing.
                if (customer.getStatus().equals("0")) {
                    companyId = customer.getCid();
                    getContacts(companyId);
                }else if(customer.getStatus().equals("2")){
                    Intent intent=new Intent(ApplyTalkMeetActivity.this, ApplyTalkMeetDetailActivity.class);
                    intent.putExtra("number",number);
                    intent.putExtra("recid",customer.getCid());
                    // "1" makes the detail screen use the endpoint keyed by number and cid.
                    intent.putExtra("lable","1");
                    startActivity(intent);
                }
            }




            @Override
            public void open(TalkMeetCustomer.Customers customer) {
                Intent intent=new Intent(ApplyTalkMeetActivity.this,OpenMaiJIaActivity.class);
                intent.putExtra("number",number);
                intent.putExtra("cid",customer.getCid());
                // Request 9000; onActivityResult reloads the unfiltered list when this screen
                // finishes with result code 9001.
                startActivityForResult(intent,9000);
            }
        };

        signTalkMeetAdapter.setBaoMing(baoMing);
    }

    /**
     * 获取当前选中的公司的联系人列表
     *
     * @param companyid
     */
    private void getContacts(final String companyid) {
        // The contact list is fetched with the user's stored token and the company id as query
        // parameters.
        String url = Constants.CONTACT_LIST_URL + "&token=" + sp.getStringValue(Constants.USERTOKEN) + "&cid=" + companyid;
        MyJsonObjectRequest request = new MyJsonObjectRequest(url,
                null,
                response -> {
                    cacelWaitingDialog();
                    LogUtil.i(TAG, response.toString());
                    try {
                        if (response.getInt("result") == 0) {
                            JSONObject data = new JSONObject(response.get("data").toString());
                            List<Contact> contacts = new ArrayList<>();
                            // Master contacts are added first and flagged with
                            // setMaincontact(true), then ordinary contacts follow; a key that is
                            // absent or holds JSON null is skipped. With one master and two other
                            // contacts, the picker gets three entries with only the first flagged.
                            if (data.has("master_contact_list") && !data.get("master_contact_list").toString().equals("null")) {
                                JSONArray jsonArray = data.getJSONArray("master_contact_list");
                                int len = jsonArray.length();
                                for (int i = 0; i < len; i++) {
                                    Contact contact = JsonParser.getInstance().convertJsonToObj(jsonArray.getJSONObject(i).toString(), Contact.class);
                                    contact.setMaincontact(true);
                                    contacts.add(contact);
                                }
                            }
                            if (data.has("contact_list") && !data.get("contact_list").toString().equals("null")) {
                                JSONArray jsonArray = data.getJSONArray("contact_list");
                                int len = jsonArray.length();
                                for (int i = 0; i < len; i++) {
                                    Contact contact = JsonParser.getInstance().convertJsonToObj(jsonArray.getJSONObject(i).toString(), Contact.class);
                                    contacts.add(contact);
                                }
                            }
                            // Opens the contact picker in mode 5 for request 1000; the chosen
                            // contact comes back through onActivityResult, which continues the
                            // sign-up.
                            Intent intent = new Intent(this, DialogActivity.class);
                            Bundle b = new Bundle();
                            b.putInt("lable", 5);
                            b.putSerializable("list", (Serializable) contacts);
                            b.putString("cid", companyid);
                            b.putString("lianxi", "");
                            intent.putExtra("bundle", b);
                            startActivityForResult(intent, 1000);
                        } else {
                            // A non-zero result stops the chain here and only shows the server's
                            // message.
                            showToast(response.getString("message"));
                        }
                    } catch (JSONException e) {
                        LogUtil.i(TAG, e.getMessage());
                    }

                },
                volleyError -> {
                    cacelWaitingDialog();
                    showToast(R.string.netbroken);
                });
        request.setTag("contactsListRequest");
        request.setShouldCache(false);
        HelperVolley.getInstance().getRequestQueue().add(request);
    }


    /**
     * 洽谈会的客户列表
     *
     * @param tid 洽谈会主键ID
     * @param key 搜索关键字
     */
    private void getConpanys(String tid,String key){
        // The loading dialog is shown only while the activity is still alive.
        if (!isFinishing()) {
            showLoadingDialog();
        }
        // The keyword is added only when non-empty and is passed through Uri.encode, so a space
        // becomes %20 in the URL.
        String baseUrl = Constants.SALE_TALK_CUSTOMER + "&token=" + sp.getStringValue(Constants.USERTOKEN) + "&tid=" +tid;
        String url = null;
        if (!TextUtils.isEmpty(key)) {
            url = baseUrl + "&keyword=" + Uri.encode(key);
        }else {
            url = baseUrl;
        }
        MyJsonObjectRequest jsonObjectRequest = new MyJsonObjectRequest(url,
                response -> {
                    if (!isFinishing()) {
                        cacelWaitingDialog();
                    }
                    // Ends the refresh indicator if one is running, so it cannot stay spinning
                    // after the response.
                    if (pulllist.isRefreshing()) {
                        pulllist.onRefreshComplete();
                    }
                    Gson gson = new Gson();
                    // The whole response is parsed with Gson into TalkMeetCustomer; result,
                    // message and data come from that model.
                    TalkMeetCustomer customer = gson.fromJson(response.toString(), TalkMeetCustomer.class);
                    if (customer.getResult() == 0) {
                        TalkMeetCustomer.Data data = customer.getData();
                        if (data != null) {
                            List<TalkMeetCustomer.Customers> customers = data.getCustomers_list();
                            // A null customer list leaves the current rows untouched, while an
                            // empty one still clears them, so a search with no matches empties the
                            // list and shows "no data".
                            if (customers != null) {
                                if (customers.size() == 0) {
                                    Toast.makeText(this, "暂无数据", Toast.LENGTH_SHORT).show();
                                }
                                customersList.clear();
                                customersList.addAll(customers);
                                signTalkMeetAdapter.notifyDataSetChanged();
                            }
                        }
                    } else {
                        Toast.makeText(this, customer.getMessage(), Toast.LENGTH_SHORT).show();
                    }

                },
                volleyError -> {
                    if (!isFinishing()){
                        cacelWaitingDialog();
                    }
                    Toast.makeText(this, "网络出错", Toast.LENGTH_SHORT).show();
                });
        jsonObjectRequest.setTag("selectTalkMeet");
        jsonObjectRequest.setShouldCache(false);
        HelperVolley.getInstance().getRequestQueue().add(jsonObjectRequest);
    }
    //报名前权限校验
    private void beforeBaoMingTalkMeet(String tid, String companyid, String cpid) {
        if (!isFinishing()) {
            showLoadingDialog();
        }
        // Sent as POST with all values in the URL; this check uses the notice key number and the
        // contact id as cp_id, not the meeting tid.
        String url = Constants.SIGN_TALK_MEET_CHECK
                + "&token=" + sp.getStringValue(Constants.USERTOKEN) + "&number=" + number
                + "&cid=" + companyid
                + "&cp_id=" + cpid;
        MyJsonObjectRequest jsonObjectRequest = new MyJsonObjectRequest(Request.Method.POST, url,
                response -> {
                    if (!isFinishing()) {
                        cacelWaitingDialog();
                    }
                    try {
                        if (response.has("result")) {
                            if (response.optInt("result") == 0) {
                                baoMingTalkMeet(tid, companyid, cpid);
                            }else{
                                if (999 == response.optInt("result")){
                                    showNoticeDialog(response.optString("message"),tid, companyid, cpid);
                                }else{
                                    Toast.makeText(this, response.optString("message"), Toast.LENGTH_SHORT).show();
                                }

                            }
                        }
                    } catch (Exception e) {
                        e.getMessage();
                    }

                },
                volleyError -> {
                    if (!isFinishing()){
                        cacelWaitingDialog();
                    }
                    Toast.makeText(this, "网络出错", Toast.LENGTH_SHORT).show();
                });
        jsonObjectRequest.setTag("baoMingTalkMeet");
        jsonObjectRequest.setShouldCache(false);
        HelperVolley.getInstance().getRequestQueue().add(jsonObjectRequest);
    }

    /**
     * 提示参会弹窗
     */
    private void showNoticeDialog(String dialogInfo, String tid, String companyid, String cpid) {
        // Not closable by back or outside touch, so the user must choose one of the two buttons.
        EnrollDialog dialog = new EnrollDialog(this, dialogInfo);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        EnrollDialog finalDialog = dialog;
        dialog.setOnClickBottomListener(new EnrollDialog.OnClickBottomListener() {
            @Override
            public void onPositiveClick() {
                if (finalDialog != null) {
                    finalDialog.dismiss();
                }
                // Confirming goes straight to the sign-up request without repeating the permission
                // check.
                baoMingTalkMeet(tid, companyid, cpid);
            }

            @Override
            public void onCancelClick() {
                dialog.dismiss();
            }
        }).show();

    }

    //报名
    private void baoMingTalkMeet(String tid, String companyid, String cpid) {
        if (!isFinishing()) {
            showLoadingDialog();
        }
        // The sign-up itself uses the meeting tid and passes the contact id as cpid.
        String url = Constants.SIGN_TALK_MEET
                + "&token=" + sp.getStringValue(Constants.USERTOKEN) + "&tid=" + tid
                + "&cid=" + companyid
                + "&cpid=" + cpid;
        MyJsonObjectRequest jsonObjectRequest = new MyJsonObjectRequest(url,
                response -> {
                    if (!isFinishing()) {
                        cacelWaitingDialog();
                    }
                    try {
                        if (response.has("result")) {
                            // The server message is shown whether the sign-up succeeded or not.
                            // Newlines become <br /> because Html.fromHtml does not keep plain
                            // line breaks, so "a\nb" is shown on two lines.
                            String message = response.optString("message");
                            if (!TextUtils.isEmpty(message)) {
                                showDialog(message.replace("\n", "<br />"));
                            }
                            if (response.optInt("result") == 0) {
                                // Only success reloads the list, so the row's new status appears
                                // with the current search filter kept.
                                getConpanys(tid,searchkey);
                            }
                        }
                    } catch (Exception e) {
                        e.getMessage();
                    }

                },
                volleyError -> {
                    if (!isFinishing()){
                        cacelWaitingDialog();
                    }
                    Toast.makeText(this, "网络出错", Toast.LENGTH_SHORT).show();
                });
        // Uses the same tag as the permission check, so both requests can be addressed together by
        // that tag.
        jsonObjectRequest.setTag("baoMingTalkMeet");
        jsonObjectRequest.setShouldCache(false);
        HelperVolley.getInstance().getRequestQueue().add(jsonObjectRequest);
    }

    /**
     * Renders info as HTML; both buttons only close the dialog.
     */
    public void showDialog(String info) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage(Html.fromHtml(info));
        builder.setPositiveButton("确定", (dialog, which) -> dialog.dismiss());
        builder.setNegativeButton("取消", (dialog, which) -> dialog.dismiss());
        builder.create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case 1000:
                if (CHOOSE_CONTACT_RESULT_CODE == resultCode) {
                    // The picked contact's id becomes cp_id, while the company comes from
                    // companyId saved when the row was tapped.
                    Contact contact = (Contact) data.getSerializableExtra("CONTACT");
                    beforeBaoMingTalkMeet(tid, companyId, contact.getId());

                }
                // The picker asked to add a contact, so AddContactActivity is opened for the
                // company id it returned.
                if (resultCode == CHOOSE_CONTACT_ADD_RESULT_CODE) {
                    Intent intent = new Intent(this, AddContactActivity.class);
                    intent.putExtra("cid", data.getStringExtra("cid"));
                    startActivityForResult(intent,ADD_NEW_CONTACTS_REQUESTCODE);
                }
                break;
            case ADD_NEW_CONTACTS_REQUESTCODE:
                if (RESULT_OK==resultCode ){
                     Contact contact=(Contact) data.getSerializableExtra("CONTACT");
                }
                break;
                case 9000:
                    // 9001 reloads the list with an empty keyword, so any active search filter is
                    // dropped.
                    if (9001 == resultCode) {
                        getConpanys(tid,"");
                    }
                    break;
        }


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes any loading dialog still open when the activity is destroyed.
        cacelWaitingDialog();
    }
}
