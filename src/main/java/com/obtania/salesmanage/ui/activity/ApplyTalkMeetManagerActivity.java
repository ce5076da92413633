/*
 * Lists the customers of one talk meeting, identified by the "tid" extra, and lets the user
 * register a customer with a chosen contact or give up attendance. onCreate loads the list through
 * getConpanys into customersList, which the adapter shares. The adapter's BaoMing callback either
 * fetches the customer's contacts and opens a chooser dialog, or opens another screen.
 * onActivityResult then calls baoMingTalkMeet using companyId, which was stored when the flow
 * began, and a successful registration reloads the list. Every request goes through the shared
 * Volley queue and reports its outcome with toasts.
 */
package com.obtania.salesmanage.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.salesmanage.BaseActivity;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.adapter.SignTalkMeetManagerAdapter;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.model.Contact;
import com.obtania.salesmanage.model.TalkMeetManagerCustomer;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.JsonParser;
import com.obtania.salesmanage.utils.LogUtil;
import com.obtania.salesmanage.utils.SharePreferencesUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplyTalkMeetManagerActivity extends BaseActivity {
    private ImageView backIv;
    private TextView title;
    private PullToRefreshListView pulllist;
    private SignTalkMeetManagerAdapter signTalkMeetManagerAdapter;
    /**
     * Shared by reference with the adapter, so it is cleared and refilled in place rather than
     * replaced, and notifyDataSetChanged is called after each change.
     */
    private List<TalkMeetManagerCustomer.Customer> customersList;
    private SharePreferencesUtil sp;
    private String tid = "";
    private String number = "";
    private SignTalkMeetManagerAdapter.BaoMing baoMing;
    private RelativeLayout search;
    private EditText edit;
    private TextView cancel;
    /**
     * Result codes expected back from DialogActivity for request 1000. CHOOSE_CONTACT_RESULT_CODE
     * means an existing contact was picked, and CHOOSE_CONTACT_ADD_RESULT_CODE means the user
     * asked to add a new one.
     */
    public static final int CHOOSE_CONTACT_RESULT_CODE = 6001;
    public static final int CHOOSE_CONTACT_ADD_RESULT_CODE = 7001;
    /**
     * The request code and the result code for adding a contact share the value 8001, and
     * onActivityResult compares against both.
     */
    public static final int ADD_NEW_CONTACTS_REQUESTCODE = 8001;
    public static final int ADD_NEW_CONTACTS_RESULTCODE = 8001;
    /**
     * Holds the tr_id of the customer whose registration is in progress. baoming sets it before
     * contacts are fetched, and onActivityResult reads it once a contact comes back, so it must
     * survive the round trip through the other activities.
     */
    private String companyId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // getIntents must run before getConpanys because the list request uses tid. findViews must
        // run before initViews, which dereferences the views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_talk_meet);
        sp = SharePreferencesUtil.getInstance();
        getIntents();
        findViews();
        initViews();
        getConpanys(tid, "");
    }

    /**
     * Each extra that is absent leaves its field at the empty string, so later URL building never
     * concatenates null.
     */
    private void getIntents() {
        Intent intent = getIntent();
        if (intent.hasExtra("tid")) {
            tid = intent.getStringExtra("tid");
        }

        if (intent.hasExtra("number")) {
            number = intent.getStringExtra("number");
        }
    }

    private void findViews() {
        backIv = findViewById(R.id.fahui);
        title = findViewById(R.id.title);
        pulllist = findViewById(R.id.pulllist);
        search = findViewById(R.id.search);
        edit = findViewById(R.id.edit);
    }

    private void initViews() {
        backIv.setVisibility(View.VISIBLE);
        // Pulling to refresh is disabled further down, so this back button and the reloads in
        // onActivityResult are the only ways the list changes after the first load.
        backIv.setOnClickListener(view -> finish());
        title.setText("洽谈会报名");
        customersList = new ArrayList<>();
        signTalkMeetManagerAdapter = new SignTalkMeetManagerAdapter(this, customersList);
        pulllist.setAdapter(signTalkMeetManagerAdapter);
        pulllist.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            }
        });
        // Item positions from the pull-to-refresh list are offset by one from the adapter data, so
        // position - 1 indexes customersList; for example, position 1 opens the first customer.
        pulllist.setOnItemClickListener((parent, itemView, position, id) -> {
            Intent intent = new Intent(ApplyTalkMeetManagerActivity.this, Intentioner_dedialsActivity.class);
            intent.putExtra("cid", customersList.get(position - 1).getCrm_cid());
            startActivity(intent);

        });
        // The refresh listeners above are empty, and disabling the mode keeps both pull gestures
        // from triggering them.
        pulllist.setMode(PullToRefreshBase.Mode.DISABLED);
        baoMing = new SignTalkMeetManagerAdapter.BaoMing() {
            @Override
            public void baoming(TalkMeetManagerCustomer.Customer customer) {
                // Only status "0" and "2" are handled; any other status makes the registration
                // button do nothing.
                if (customer.getStatus().equals("0")) {
                    companyId = customer.getTr_id();
                    getContacts(customer.getCrm_cid());
                } else if (customer.getStatus().equals("2")) {
                    Intent intent = new Intent(ApplyTalkMeetManagerActivity.this, ApplyTalkMeetDetailActivity.class);
                    intent.putExtra("lable", "2");
                    intent.putExtra("number", customer.getNumber());
                    intent.putExtra("tacid", customer.getTa_cid());
                    startActivity(intent);
                }


            }

            @Override
            public void giveUp(TalkMeetManagerCustomer.Customer customer) {
                Intent intent = new Intent(ApplyTalkMeetManagerActivity.this, GiveUpMeetingActivity.class);
                intent.putExtra("tr_id", customer.getTr_id());
                // Request code 2000 is matched in onActivityResult, where result 2001 triggers a
                // list reload.
                startActivityForResult(intent, 2000);
            }
        };
        signTalkMeetManagerAdapter.setBaoMing(baoMing);
    }


    private void getContacts(String cid) {
        // The token comes from shared preferences on every call, so a token stored after login is
        // used without restarting this screen.
        String url = Constants.CONTACT_LIST_URL + "&token=" + sp.getStringValue(Constants.USERTOKEN) + "&crm_cid=" + cid;
        // 结合volley框架，进行网络的下载，并解析数据
        MyJsonObjectRequest jsonObjectRequest = new MyJsonObjectRequest(url, null, response -> {
            cacelWaitingDialog();
            LogUtil.i(TAG, response.toString());
            try {
                // A result of 0 is treated as success; any other value shows the server's message
                // instead of opening the chooser.
                if (response.getInt("result") == 0) {
                    JSONObject data = new JSONObject(response.get("data").toString());
                    ArrayList<Contact> list = new ArrayList<>();
                    // A key present with a JSON null value stringifies to "null", so both the key
                    // and that text are checked before reading the array.
                    if (data.has("master_contact_list") && !data.get("master_contact_list").toString().equals("null")) {
                        JSONArray arr = data.getJSONArray("master_contact_list");
                        for (int i = 0, size = arr.length(); i < size; i++) {
                            JSONObject js = arr.getJSONObject(i);
                            Contact con = JsonParser.getInstance().convertJsonToObj(js.toString(), Contact.class);
                            // Master contacts are flagged and added first, so the list passed to
                            // the dialog always starts with them and then has the ordinary
                            // contacts.
                            con.setMaincontact(true);
                            list.add(con);
                        }
                    }
                    if (data.has("contact_list") && !data.get("contact_list").toString().equals("null")) {
                        JSONArray arr = data.getJSONArray("contact_list");
                        for (int i = 0, size = arr.length(); i < size; i++) {
                            JSONObject js = arr.getJSONObject(i);
                            Contact con = JsonParser.getInstance().convertJsonToObj(js.toString(), Contact.class);
                            list.add(con);
                        }
                    }
                    Intent intent = new Intent(ApplyTalkMeetManagerActivity.this, DialogActivity.class);
                    Bundle bundle = new Bundle();
                    // Request code 1000 routes the picked contact back to the first case in
                    // onActivityResult.
                    bundle.putInt("lable", 5);
                    bundle.putSerializable("list", list);
                    bundle.putString("cid", cid);
                    bundle.putString("lianxi", "");
                    intent.putExtra("bundle", bundle);
                    startActivityForResult(intent, 1000);
                } else {
                    showToast(response.getString("message"));
                }
            } catch (JSONException ex) {
                // A malformed response is only logged, so no dialog opens and the user gets no
                // message.
                LogUtil.i(TAG, ex.getMessage());
            }
        }, error -> {
            cacelWaitingDialog();
            showToast(R.string.netbroken);
        });
        jsonObjectRequest.setShouldCache(false);
        HelperVolley.getInstance().getRequestQueue().add(jsonObjectRequest);
        jsonObjectRequest.setTag("contactsListRequest");
    }

    private void getConpanys(String tid, String search) {
        if (!isFinishing()) {
            showLoadingDialog();
        }
        // The search argument is not included in this URL, so every call loads the full customer
        // list for tid.
        String url = Constants.MANAGER_SALE_TALK_CUSTOMER + "&token=" + sp.getStringValue(Constants.USERTOKEN) + "&tid=" + tid;
        MyJsonObjectRequest myJsonObjectRequest = new MyJsonObjectRequest(url, response -> {
            if (!isFinishing()) {
                cacelWaitingDialog();
            }
            // This completes a refresh in progress, if any, so the list's refresh indicator does
            // not keep spinning.
            if (pulllist.isRefreshing()) {
                pulllist.onRefreshComplete();
            }
            // Gson maps the whole response onto TalkMeetManagerCustomer, so result, message and
            // data all come from that model.
            TalkMeetManagerCustomer customers = new Gson().fromJson(response.toString(), TalkMeetManagerCustomer.class);
            if (customers.getResult() == 0) {
                TalkMeetManagerCustomer.Data data = customers.getData();
                // When data or its customer list is null, the current rows stay on screen
                // unchanged.
                if (data != null) {
                    if (data.getCustomers_list() != null) {
                        if (data.getCustomers_list().size() == 0) {
                            // An empty list still clears the old rows below, so the screen ends up
                            // blank with this toast.
                            Toast.makeText(this, "没有数据", Toast.LENGTH_SHORT).show();
                        }
                        customersList.clear();
                        customersList.addAll(data.getCustomers_list());
                        signTalkMeetManagerAdapter.notifyDataSetChanged();
                    }
                }
            } else
                Toast.makeText(this, customers.getMessage(), Toast.LENGTH_SHORT).show();
        }, error -> {
            if (!isFinishing()) {
                cacelWaitingDialog();
            }
            Toast.makeText(this, "网络出错", Toast.LENGTH_SHORT).show();
        });
        myJsonObjectRequest.setTag("selectTalkMeet");
        myJsonObjectRequest.setShouldCache(false);
        HelperVolley.getInstance().getRequestQueue().add(myJsonObjectRequest);
    }

    private void baoMingTalkMeet(String tr_id, String id) {
        if (!isFinishing()) {
            showLoadingDialog();
        }
        // cpid carries the chosen contact's id, and tr_id is the customer entry taken from
        // companyId.
        String url = Constants.MANAGER_SSIGN_TALK_MEET + "&token=" + sp.getStringValue(Constants.USERTOKEN) + "&tr_id=" + tr_id + "&cpid=" + id;
        MyJsonObjectRequest request = new MyJsonObjectRequest(url, response -> {
            if (!isFinishing()) {
                cacelWaitingDialog();
            }
            try {
                // A response without a result key dismisses the dialog and shows nothing.
                if (response.has("result")) {
                    if (response.getInt("result") == 0) {
                        // A successful registration reloads the list so the customer's changed
                        // status, and with it the action the button takes, is shown.
                        getConpanys(tid, "");
                        Toast.makeText(this, "报名成功", Toast.LENGTH_SHORT).show();

                    } else
                        Toast.makeText(this, response.getString("message"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.getMessage();
            }
        }, error -> {
            if (!isFinishing()) {
                cacelWaitingDialog();
            }
            Toast.makeText(this, "网络出错", Toast.LENGTH_SHORT).show();
        });
        request.setTag("baoMingTalkMeet");
        request.setShouldCache(false);
        HelperVolley.getInstance().getRequestQueue().add(request);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1000://选择联系人
                if (resultCode == CHOOSE_CONTACT_RESULT_CODE) {
                    // The chooser returns the picked Contact as a Serializable extra under
                    // "CONTACT".
                    Contact contact = (Contact) data.getSerializableExtra("CONTACT");
                    baoMingTalkMeet(companyId, contact.getId());
                }
                if (resultCode == CHOOSE_CONTACT_ADD_RESULT_CODE) {

                    // Adding a contact is a second round trip; its result arrives under
                    // ADD_NEW_CONTACTS_REQUESTCODE and registers with the new contact.
                    Intent toAddPerson = new Intent(this, AddContactActivity.class);
                    // The cid is taken from the returned intent, so the dialog must send back the
                    // cid it was given.
                    toAddPerson.putExtra("cid", data.getStringExtra("cid"));
                    startActivityForResult(toAddPerson, ADD_NEW_CONTACTS_REQUESTCODE);
                }
                break;
            case 2000://放弃参会
                if (resultCode == 2001) {
                    getConpanys(tid, "");
                }
                break;
            case ADD_NEW_CONTACTS_REQUESTCODE:
                if (ADD_NEW_CONTACTS_RESULTCODE == resultCode) {
                    Contact serializableExtra = (Contact) data.getSerializableExtra("CONTACT");
                    // companyId is still the value set when this flow began, because only baoming
                    // writes it.
                    baoMingTalkMeet(companyId, serializableExtra.getId());
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps a loading dialog from outliving the activity when a request is
        // still pending at destruction.
        cacelWaitingDialog();
    }
}
