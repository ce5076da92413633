/*
 * Shows the contacts passed in the "contactList" extra and returns the tapped contact's id and
 * name as "cp_id" and "contactName" with RESULT_OK. onCreate runs initViews, initListener and
 * initData in that order. The item listener reads contactList only when a row is tapped, so it
 * sees the list that initData takes from the intent.
 */
package com.obtania.salesmanage.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.obtania.salesmanage.BaseActivity;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.adapter.ChooseContactBySingleAdapter;
import com.obtania.salesmanage.model.Contact;

import java.util.ArrayList;
import java.util.List;

/**
 * Description: 单选联系人
 */

public class ChooseContactBySingleActivity extends BaseActivity {

    private ListView contact_lv;
    private ImageView back;
    /**
     * Starts empty, and initData replaces it with the list from the intent. The click listener
     * reads this field at tap time, so it sees the replaced list.
     */
    private List<Contact> contactList = new ArrayList<>();
    private ChooseContactBySingleAdapter chooseContactBySingleAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choosecontact_bysingle);

        initViews();
        initListener();
        initData();
    }

    private void initViews() {
        back = findViewById(R.id.back);
        contact_lv = findViewById(R.id.contact_lv);
    }

    private void initListener() {
        back.setOnClickListener((View v) -> {
            finish();
        });
        // Positions index contactList directly, because no header rows are added to this ListView.
        contact_lv.setOnItemClickListener((parent, view, position, id) -> {
            Contact c = contactList.get(position);
            Intent intent = new Intent();
            intent.putExtra("cp_id", c.getId());
            intent.putExtra("contactName", c.getContactname());
            setResult(RESULT_OK, intent);
            finish();
        });
    }

    private void initData() {
        contactList = (List<Contact>) getIntent().getSerializableExtra("contactList");
        chooseContactBySingleAdapter = new ChooseContactBySingleAdapter(this, contactList);
        contact_lv.setAdapter(chooseContactBySingleAdapter);
    }
}
