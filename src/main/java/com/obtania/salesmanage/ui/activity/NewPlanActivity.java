/*
 * Loads, edits, saves and deletes one visit plan. onCreate chooses the mode by whether "id" is
 * present, then asks ADD_PLAN_URL for the customer or the saved plan, and fill() puts the answer
 * into the form. save() and the delete confirmation both end in done(), which closes the page only
 * when the server reports success.
 */
package com.obtania.salesmanage.ui.activity;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.obtania.salesmanage.BaseActivity;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.utils.Constants;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Locale;

/**
 * An account manager's visit plan for one customer: a day, morning or afternoon, and what to do.
 * With "ta_cid"/"crm_cid" it adds one (ADD_PLAN_URL loads the customer), with "id" it shows a
 * saved one (ADD_PLAN_URL&id) that can be changed (SAVE_PLAN_URL) or deleted (DELETE_PLAN_URL).
 */
public class NewPlanActivity extends BaseActivity {
    /**
     * An empty id means a new plan. Otherwise the plan already exists, and its ta_cid and crm_cid
     * are replaced by the server's values in fill().
     */
    private String id, taCid, crmCid;
    private TextView nameTv, dateTv;
    private RadioGroup timeGroup;
    private EditText contentEt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_plan);
        id = getIntent().getStringExtra("id");
        taCid = getIntent().getStringExtra("ta_cid");
        crmCid = getIntent().getStringExtra("crm_cid");
        setTitle(TextUtils.isEmpty(id) ? "新建计划" : "计划详情");
        findViewById(R.id.back).setOnClickListener(v -> finish());
        nameTv = findViewById(R.id.name);
        dateTv = findViewById(R.id.plan_date);
        timeGroup = findViewById(R.id.time_group);
        contentEt = findViewById(R.id.content);
        dateTv.setOnClickListener(v -> {
            Calendar c = Calendar.getInstance();
            // DatePicker months start at 0, so one is added. For example, m=2, d=5 gives the text
            // "-03-05".
            new DatePickerDialog(this, (view, y, m, d) ->
                    dateTv.setText(String.format(Locale.CHINA, "%d-%02d-%02d", y, m + 1, d)),
                    c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
        });
        findViewById(R.id.save).setOnClickListener(v -> save());
        View delete = findViewById(R.id.delete);
        // Deleting is offered only for a saved plan, since a new one has no id to send.
        delete.setVisibility(TextUtils.isEmpty(id) ? View.GONE : View.VISIBLE);
        delete.setOnClickListener(v -> new AlertDialog.Builder(this).setMessage("确定删除该计划吗？")
                .setPositiveButton(R.string.confirm, (d, w) -> send(Constants.DELETE_PLAN_URL + "&id=" + id, this::done))
                .setNegativeButton(R.string.cancle, null).show());
        String query = TextUtils.isEmpty(id) ? "&ta_cid=" + taCid + "&crm_cid=" + crmCid : "&id=" + id;
        send(Constants.ADD_PLAN_URL + query, this::fill);
    }

    private void fill(JSONObject response) {
        // A failed load closes the page with the server's message, because no customer or plan is
        // available to fill the form.
        if (response.optInt("result", -1) != 0) {
            showToast(response.optString("message"));
            finish();
            return;
        }
        JSONObject data = response.optJSONObject("data");
        if (data == null) {
            return;
        }
        nameTv.setText(data.optString("name"));
        // For a saved plan the server's ta_cid and crm_cid are taken, so that save() sends the
        // plan's own customer even though the intent carried only the id.
        if (!TextUtils.isEmpty(id)) {
            taCid = data.optString("ta_cid");
            crmCid = data.optString("crm_cid");
            dateTv.setText(data.optString("plan_time"));
            // Only time_type "2" selects the afternoon. Any other value, or none, shows the
            // morning.
            timeGroup.check("2".equals(data.optString("time_type")) ? R.id.pm : R.id.am);
            contentEt.setText(data.optString("content"));
        }
    }

    private void save() {
        String date = dateTv.getText().toString();
        String content = contentEt.getText().toString().trim();
        // The date can only come from the picker, so an empty text means no day was chosen yet.
        if (TextUtils.isEmpty(date)) {
            showToast(R.string.act_plan_date);
            return;
        }
        if (TextUtils.isEmpty(content)) {
            showToast(R.string.act_plan_content);
            return;
        }
        String url = Constants.SAVE_PLAN_URL + "&ta_cid=" + taCid + "&crm_cid=" + crmCid
                + "&plan_time=" + date + "&time_type=" + (timeGroup.getCheckedRadioButtonId() == R.id.pm ? 2 : 1);
        try {
            // The content is URL-encoded as UTF-8 because it is free text. If encoding throws, it
            // is sent as typed.
            url += "&content=" + URLEncoder.encode(content, "utf-8");
        } catch (Exception e) {
            url += "&content=" + content;
        }
        // The id makes the same request update the saved plan. Without it a new plan is created.
        if (!TextUtils.isEmpty(id)) {
            url += "&id=" + id;
        }
        send(url, this::done);
    }

    /** Save and delete: the server's message, and back to the plan calendar on success. */
    private void done(JSONObject response) {
        showToast(response.optString("message"));
        if (response.optInt("result", -1) == 0) {
            finish();
        }
    }
}
