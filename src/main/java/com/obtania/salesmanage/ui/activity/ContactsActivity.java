/*
 * Shows a customer's contacts in two lists loaded from the server, and hands the contact the user
 * taps back to the calling screen. onCreate reads the customer id, binds the views, wires the
 * buttons and list clicks, then sends the request. The response callback refills two lists that
 * the adapters share, and sets whether each section and the empty hint are visible. A button opens
 * the add-contact screen, and when that screen returns the add result code the list is requested
 * again.
 */
package com.obtania.salesmanage.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.volley.RequestQueue;
import com.obtania.salesmanage.BaseActivity;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.adapter.ContactAdapter;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.model.Contact;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.JsonParser;
import com.obtania.salesmanage.utils.LogUtil;
import com.obtania.salesmanage.utils.SharePreferencesUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类名称：选择联系人页面<br>
 */
public class ContactsActivity extends BaseActivity {

    /**
     * The caller checks for this code and reads the chosen Contact from the "CONTACT" extra.
     */
    public static final int CHOOSE_CONTACT_RESULT_CODE = 6002;

    /**
     * 添加联系人页面跳转常量
     */
    private static final int ADD_REQUEST_CODE = 100;
    /**
     * 添加联系人页面跳转常量
     */
    private static final int ADD_RESULT_CODE = 101;
    /**
     * 联系人列表payload
     */
    private final List<Contact> mainContacts = new ArrayList<>();
    /**
     * 其他联系人列表payload
     */
    private final List<Contact> otherContacts = new ArrayList<>();
    /**
     * The title-bar button is reused as the add-contact action.
     */
    private Button submit;
    private ImageView back;
    /**
     * 客户ID
     */
    private String cid;
    /**
     * 主联系人列表
     */
    private ListView maibList;
    /**
     * 备用联系人列表
     */
    private ListView otherList;
    /**
     * This is the shared Volley queue. onDestroy also uses it to cancel the list request by its
     * tag.
     */
    private RequestQueue requestQueue;
    SharePreferencesUtil sp;
    /**
     * 联系人列表适配器
     */
    private ContactAdapter mainContactAdapter;
    /**
     * 其他联系人列表适配器
     */
    private ContactAdapter otherContactAdapter;
    /**
     * 没有联系人提示布局和main_contact_layout
     */
    private LinearLayout hintLayout;
    private LinearLayout mainContactLayout;
    private LinearLayout otherContactLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);
        // cid is null if the extra is absent. It is passed on unchanged to the add screen and into
        // the request URL.
        cid = getIntent().getStringExtra("cid");
        // The order matters. initViews dereferences the views found here, and initData relies on
        // sp and the adapters that initViews creates.
        findViews();
        initViews();
        initData();
    }

    /**
     * 初始化View
     */
    private void findViews() {
        submit = findViewById(R.id.RButton);
        back = findViewById(R.id.fahui);
        mainContactLayout = findViewById(R.id.main_contact_layout);
        maibList = findViewById(R.id.main_list);
        otherContactLayout = findViewById(R.id.other_contact_layout);
        otherList = findViewById(R.id.other_list);
        hintLayout = findViewById(R.id.tail_hint);
    }

    /**
     * 初始化控件属性
     */
    private void initViews() {
        setTitle("选择联系人");
        sp = SharePreferencesUtil.getInstance();
        requestQueue = HelperVolley.getInstance().getRequestQueue();
        submit.setVisibility(View.VISIBLE);
        submit.setText("新增联系人");
        submit.setTextSize(13);
        submit.setTextColor(getResources().getColor(R.color.white));
        // This is started for a result, so onActivityResult can reload the list after a contact is
        // added.
        submit.setOnClickListener(v -> {
            Intent intent = new Intent(ContactsActivity.this, AddContactActivity.class);
            intent.putExtra("cid", cid);
            startActivityForResult(intent, ADD_REQUEST_CODE);
        });
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(v -> {
            ContactsActivity.this.finish();
        });
        // Each adapter wraps the same list instance that initData later clears and refills.
        // Calling notifyDataSetChanged is then enough to redraw, without building a new adapter.
        mainContactAdapter = new ContactAdapter(mainContacts, ContactsActivity.this);
        maibList.setAdapter(mainContactAdapter);
        // The tapped position indexes mainContacts directly, which matches the rows because the
        // adapter draws this same list.
        maibList.setOnItemClickListener((parent, view, position, id) -> {
            Contact contact = mainContacts.get(position);
            Intent intent = new Intent();
            intent.putExtra("CONTACT", contact);
            setResult(CHOOSE_CONTACT_RESULT_CODE, intent);
            ContactsActivity.this.finish();
        });
        otherContactAdapter = new ContactAdapter(otherContacts, ContactsActivity.this);
        otherList.setAdapter(otherContactAdapter);
        otherList.setOnItemClickListener((parent, view, position, id) -> {
            Contact contact = otherContacts.get(position);
            Intent intent = new Intent();
            intent.putExtra("CONTACT", contact);
            setResult(CHOOSE_CONTACT_RESULT_CODE, intent);
            ContactsActivity.this.finish();
        });
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // The token is read from preferences on every call, so a reload uses the token current at
        // that moment.
        String url = Constants.CONTACT_LIST_URL + "&token=" + sp.getStringValue(Constants.USERTOKEN) + "&cid=" + cid;
        LogUtil.i(TAG, url);
        showLoadingDialog();
        MyJsonObjectRequest jsonObjectRequest = new MyJsonObjectRequest(url, null, response -> {
            cacelWaitingDialog();
            LogUtil.i(TAG, response.toString());
            try {
                // A result of 0 means success. Any other value only shows the server's message and
                // leaves the lists and layouts as they were.
                if (response.getInt("result") == 0) {
                    JSONObject data = new JSONObject(response.get("data").toString());
                    // 两个列表都为空时才显示提示
                    boolean showHint = false;
                    // If the key is missing or its value is JSON null, this section is hidden. An
                    // empty array instead keeps the section visible with no rows and leaves
                    // showHint true.
                    if (data.has("contact_list") && !data.get("contact_list").toString().equals("null")) {
                        mainContactLayout.setVisibility(View.VISIBLE);
                        JSONArray jsonArray = data.getJSONArray("contact_list");
                        // The list is cleared before refilling so that a reload after adding a
                        // contact does not duplicate entries.
                        mainContacts.clear();
                        int length = jsonArray.length();
                        for (int i = 0; i < length; i++) {
                            JSONObject object = jsonArray.getJSONObject(i);
                            Contact contact = JsonParser.getInstance().convertJsonToObj(object.toString(), Contact.class);
                            mainContacts.add(contact);
                        }
                        mainContactAdapter.notifyDataSetChanged();
                        showHint = mainContacts.isEmpty();
                    } else {
                        mainContactLayout.setVisibility(View.GONE);
                        showHint = true;
                    }
                    // This key fills the second list. If it is absent, showHint keeps whatever the
                    // first list decided. For example, if contact_list has 2 entries and this key
                    // is missing, showHint is false and the hint is hidden.
                    if (data.has("master_contact_list") && !data.get("master_contact_list").toString().equals("null")) {
                        otherContactLayout.setVisibility(View.VISIBLE);
                        JSONArray jsonArray = data.getJSONArray("master_contact_list");
                        int length = jsonArray.length();
                        otherContacts.clear();
                        for (int i = 0; i < length; i++) {
                            JSONObject object = jsonArray.getJSONObject(i);
                            Contact contact = JsonParser.getInstance().convertJsonToObj(object.toString(), Contact.class);
                            otherContacts.add(contact);
                        }
                        otherContactAdapter.notifyDataSetChanged();
                        // The hint stays only when this list is empty as well.
                        showHint = showHint && otherContacts.isEmpty();
                    } else {
                        otherContactLayout.setVisibility(View.GONE);
                    }
                    // Worked case: contact_list is [] and master_contact_list is [], so showHint
                    // goes true, then true && true, and the hint shows above two empty sections.
                    if (showHint) {
                        hintLayout.setVisibility(View.VISIBLE);
                    } else {
                        hintLayout.setVisibility(View.GONE);
                    }
                } else {
                    showToast(response.getString("message"));
                }
            } catch (JSONException e) {
                // A parse failure is logged and reported, and the lists are redrawn as they stand.
                LogUtil.i(TAG, e.getMessage());
                mainContactAdapter.notifyDataSetChanged();
                otherContactAdapter.notifyDataSetChanged();
                showToast("操作失败，请稍后再试");
            }
        }, error -> {
            // On a network error only the dialog is dismissed. The lists keep their previous
            // contents.
            cacelWaitingDialog();
            showToast(R.string.netbroken);
        });
        // Caching is off so that each reload, including the one after adding a contact, fetches
        // fresh data from the server.
        jsonObjectRequest.setShouldCache(false);
        requestQueue.add(jsonObjectRequest);
        // This tag must match the one passed to cancelAll in onDestroy.
        jsonObjectRequest.setTag("contactsListRequest");
    }

    /**
     * 新增联系人布局返回结果监听，
     * 如果新增联系人成功则刷新列表数据
     *
     * @param requestCode 意图代码
     * @param resultCode  代码结果
     * @param intent      意图
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any other result, such as backing out of the add screen, leaves the list as it is.
        if (ADD_REQUEST_CODE == requestCode && ADD_RESULT_CODE == resultCode) {
            initData();
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * 取消volley
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops Volley from delivering the response, so the callback will not touch
        // this activity's views after it is destroyed.
        requestQueue.cancelAll("contactsListRequest");
    }
}
