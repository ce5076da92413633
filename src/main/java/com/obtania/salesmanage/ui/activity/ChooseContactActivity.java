/*
 * Lets the user tick several contacts of the customer given by the "cid" extra, and returns the
 * ticked ones as "selectedContact" with RESULT_OK. onCreate checks cid, reads any already-selected
 * contacts and wires the done button and the list. getContacts then fetches the contact list over
 * Volley. initData marks the earlier selections and appends an add-contact row before giving the
 * list to the adapter. Selection lives in each Contact's checked field, so the adapter reads and
 * writes it through the same objects it displays. Coming back from AddContactActivity reports
 * additions or deletions to AddRecordActivity and fetches the list again.
 */
package com.obtania.salesmanage.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.obtania.salesmanage.BaseActivity;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.model.Contact;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.JsonParser;
import com.obtania.salesmanage.utils.LogUtil;
import com.obtania.salesmanage.utils.SharePreferencesUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChooseContactActivity extends BaseActivity {
    private ListView listView;
    private MyAdapter adapter;
    private SharePreferencesUtil sp;
    private RequestQueue requestQueue;
    /**
     * Contacts passed in as already selected. initData clears this list after its first matching
     * pass, so a later refetch builds rows with no preset checks.
     */
    private List<Contact> alreadySelect;
    /**
     * Customer id from the intent, sent with the list request and passed to AddContactActivity.
     */
    private String cid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_choose_contact);
        sp = SharePreferencesUtil.getInstance();
        requestQueue = HelperVolley.getInstance().getRequestQueue();

        cid = getIntent().getStringExtra("cid");
        // Without a cid there is nothing to load, so the screen shows a toast and closes before
        // any view is wired.
        if (cid == null || cid.length() <= 0) {
            showToast("操作失败，请稍后再试");
            finish();
            return;
        }

        Serializable selectedset = getIntent().getSerializableExtra("alreadySelect");
        // Only a List extra is taken. Anything else leaves alreadySelect null, and no row starts
        // checked.
        if (selectedset instanceof List) {
            //noinspection unchecked
            this.alreadySelect = (List<Contact>) selectedset;
        }

        findViewById(R.id.back).setOnClickListener(v -> finish());

        TextView rightbutton = findViewById(R.id.RButton);
        rightbutton.setVisibility(View.VISIBLE);
        rightbutton.setText("完成");
        rightbutton.setOnClickListener(v -> {
            List<Contact> contacts = this.adapter.getSelecetContact();
            // With nothing ticked, the screen shows a toast and stays open, so no empty result is
            // ever returned.
            if (contacts.size() <= 0) {
                showToast("您还没有选择联系人");
                return;
            }

            Intent intent = new Intent();
            // getSelecetContact builds an ArrayList, which is Serializable, so this cast lets the
            // list travel in the intent.
            intent.putExtra("selectedContact", (Serializable) contacts);
            setResult(RESULT_OK, intent);
            finish();
        });


        this.listView = findViewById(R.id.list);
        this.adapter = new MyAdapter();
        this.listView.setAdapter(adapter);

        getContacts();
    }

    @Override
    protected void onDestroy() {
        // Cancels any pending list request by its tag, so its callbacks are dropped once the
        // screen is destroyed.
        this.requestQueue.cancelAll("contactsListRequest");
        super.onDestroy();
    }

    private void getContacts() {
        showLoadingDialog();
        String url = Constants.CONTACT_LIST_URL + "&token=" + sp.getStringValue(Constants.USERTOKEN) + "&cid=" + cid;


        MyJsonObjectRequest objectRequest = new MyJsonObjectRequest(url, null, (JSONObject response) -> {
            // The response can arrive after the user has left. It is ignored then, so no dialog or
            // adapter is touched.
            if (isDestroyed() || isFinishing())
                return;
            cacelWaitingDialog();
            LogUtil.i(TAG, response.toString());
            try {
                if (response.getInt("result") == 0) {
                    // The "data" value is read as text and parsed again into its own JSONObject.
                    JSONObject data = new JSONObject(response.get("data").toString());
                    ArrayList<Contact> list = new ArrayList<>();
                    // Master contacts are added first and flagged as main, which the adapter shows
                    // through the is_main view. A key whose value prints as "null" is skipped, the
                    // same as a missing key.
                    if (data.has("master_contact_list") && !data.get("master_contact_list").
                            toString().equals("null")) {
                        JSONArray array = data.getJSONArray("master_contact_list");
                        int num = array.length();
                        for (int i = 0; i < num; i++) {
                            JSONObject subJson = array.getJSONObject(i);
                            Contact contact = JsonParser.getInstance().convertJsonToObj(subJson.toString(),
                                    Contact.class);
                            contact.setMaincontact(true);
                            list.add(contact);
                        }
                    }

                    // Ordinary contacts follow the master contacts in the same list, unflagged.
                    if (data.has("contact_list") && !data.get("contact_list").toString().equals("null")
                            ) {
                        JSONArray array = data.getJSONArray("contact_list");
                        int num = array.length();
                        for (int i = 0; i < num; i++) {
                            JSONObject subJson = array.getJSONObject(i);
                            Contact contact = JsonParser.getInstance().convertJsonToObj(subJson.toString(),
                                    Contact.class);
                            list.add(contact);
                        }
                    }
                    initData(list);
                } else {
                    showToast(response.getString("message"));
                }
            } catch (Exception e) {
                LogUtil.i(TAG, e.getMessage());
            }
        }, (VolleyError error) -> {
            if (ChooseContactActivity.this.isDestroyed() ||
                    ChooseContactActivity.this.isFinishing()) {
                return;
            }
            cacelWaitingDialog();
            showToast(R.string.netbroken);
        });
        objectRequest.setTag("contactsListRequest");
        objectRequest.setShouldCache(false);
        requestQueue.add(objectRequest);
    }

    private void initData(ArrayList<Contact> data) {
        if (data == null) {
            data = new ArrayList<>();
        }

        // Preselection matches by contact id. Each selected contact checks every row with the same
        // id, then the list is emptied so the preselection applies only once.
        if (alreadySelect != null && alreadySelect.size() > 0) {
            for (Contact selectedC : alreadySelect) {
                for (Contact originC : data) {
                    if (selectedC.getId().equals(originC.getId())) {
                        originC.checked = true;
                    }
                }
            }
            alreadySelect.clear();
        }

        // A placeholder row with id "addContact" is always appended last. The adapter draws it as
        // the add button, and editContact treats it as a new contact.
        Contact contact = new Contact();
        contact.setId("addContact");
        data.add(contact);
        this.adapter.setData(data);
        this.adapter.notifyDataSetChanged();
    }

    private void editContact(Contact contact) {
        Intent intent = new Intent(this, AddContactActivity.class);
        intent.putExtra("cid", cid);
        // The placeholder opens the form for a new contact. A real contact is passed as "ori" so
        // the form can edit it.
        boolean isAdd = "addContact".equals(contact.getId());
        intent.putExtra("isAdd", isAdd);
        if (!isAdd) {
            intent.putExtra("ori", contact);
        }
        startActivityForResult(intent, 1512);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1512 is the request code that editContact uses. A result with no data intent is ignored.
        if (RESULT_OK == resultCode && 1512 == requestCode && data != null) {
            boolean isAdd = data.getBooleanExtra("isAdd", false);
            boolean isDelete = data.getBooleanExtra("isDelete", false);
            String contactId = data.getStringExtra("contactId");
            // AddRecordActivity hears about an added or deleted contact id only when that id is
            // non-empty. The list is fetched again in either case.
            if (contactId != null && contactId.length() > 0) {
                if (isAdd) {
                    AddRecordActivity.addNewContact(contactId);
                } else if (isDelete) {
                    AddRecordActivity.deleteContact(contactId);
                }
            }
            getContacts();
        }
    }

    /**
     * Keeps its own copy of the rows. setData replaces that copy, so the caller must call
     * notifyDataSetChanged afterwards.
     */
    private class MyAdapter extends BaseAdapter {
        private final List<Contact> data = new ArrayList<>();

        public void setData(List<Contact> newData) {
            this.data.clear();
            this.data.addAll(newData);
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Collects the rows whose checked flag is set, in display order.
         */
        public List<Contact> getSelecetContact() {
            List<Contact> selected = new ArrayList<>();

            for (Contact contact : this.data) {
                if (contact.checked) {
                    selected.add(contact);
                }
            }

            return selected;
        }

        @Override
        public View getView(int position, final View convertView, ViewGroup parent) {
            final View view = convertView == null ? LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.layout_contact_item, parent, false) :
                    convertView;

            final Contact contact = this.data.get(position);
            CheckBox checkBox = view.findViewById(R.id.checked);
            // The old listener is removed before the state is set. A recycled view still holds the
            // previous row's listener, which would otherwise write this row's value into that
            // earlier contact.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(contact.checked);
            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> contact.checked = isChecked);

            TextView nameText = view.findViewById(R.id.text);
            CharSequence jobTitle = contact.getJobtitle();
            // A missing job title is replaced by an orange placeholder text, so the brackets are
            // never empty.
            if (jobTitle == null || jobTitle.length() <= 0) {
                SpannableString workPlaceholder = new SpannableString("职位待完善");
                workPlaceholder.setSpan(new ForegroundColorSpan(0xFFF17C26), 0, workPlaceholder.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                jobTitle = workPlaceholder;
            }

            // The line reads name, job title in brackets, then the mobile when present. A contact
            // with no job title and no mobile shows the name, the placeholder in brackets and a
            // trailing space.
            nameText.setText(contact.getContactname());
            nameText.append(" (");
            nameText.append(jobTitle);
            nameText.append(") ");
            if (contact.getMobile() != null) {
                nameText.append(contact.getMobile());
            }
            final View isMainView = view.findViewById(R.id.is_main);
            final View editView = view.findViewById(R.id.edit);
            editView.setOnClickListener(v -> editContact(contact));
            // Every branch sets visibility, colour, gravity and click handling again, because a
            // recycled view may last have shown the other kind of row.
            if ("addContact".equals(contact.getId())) {
                checkBox.setVisibility(View.GONE);
                isMainView.setVisibility(View.GONE);
                editView.setVisibility(View.GONE);
                nameText.setText("+ 新增联系人");
                nameText.setTextColor(0xFF4090DA);
                nameText.setGravity(Gravity.CENTER);
                nameText.setOnClickListener(v -> editContact(contact));
            } else {
                checkBox.setVisibility(View.VISIBLE);
                isMainView.setVisibility(contact.isMaincontact() ? View.VISIBLE : View.GONE);
                editView.setVisibility(View.VISIBLE);
                nameText.setTextColor(0xFF333333);
                nameText.setGravity(Gravity.CENTER_VERTICAL);
                // Tapping the name toggles the checkbox, and the checkbox's listener then updates
                // contact.checked.
                nameText.setOnClickListener(v -> {
                    checkBox.setChecked(!checkBox.isChecked());
                });
            }
            return view;
        }
    }
}
