/*
 * Shows the customer-type explanations passed in the "statusTextList" extra as a list, or closes
 * at once when that extra is absent.
 */
package com.obtania.salesmanage.ui.activity;

import android.os.Bundle;
import android.widget.ListView;

import com.obtania.salesmanage.BaseActivity;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.adapter.CustomerTypeAdapter;
import com.obtania.salesmanage.model.AddClientModle;

import java.util.List;

/**
 * Explains the customer types of the add-customer form (extra "statusTextList").
 */
public class CustomerTypeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_type);
        setTitle("客户类型说明");
        findViewById(R.id.back).setOnClickListener(v -> finish());
        // The Serializable extra is cast unchecked. A list holding another type would fail only
        // when the adapter reads a row.
        List<AddClientModle.DataBean.StatusTextBean> list =
                (List<AddClientModle.DataBean.StatusTextBean>) getIntent().getSerializableExtra("statusTextList");
        // With no list there is nothing to explain, so the screen closes instead of showing an
        // empty list.
        if (list == null) {
            finish();
            return;
        }
        ((ListView) findViewById(R.id.list)).setAdapter(new CustomerTypeAdapter(list, this));
    }
}
