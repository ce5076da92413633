/*
 * Shows one visit application passed in the intent and, when the record allows it, lets the user
 * approve or reject it. onCreate binds the views, reads the record, then fills the views, in that
 * order, since filling needs both. Each action button opens a confirmation dialog whose positive
 * button sends the chosen status to the server. A success result sets a global refresh flag and
 * closes the screen.
 */
package com.obtania.salesmanage.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.obtania.salesmanage.BaseActivity;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.adapter.MyVisitApplyAdapter;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.model.VisitApplyListResultModel;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.SharePreferencesUtil;

public class MyVisitApplyDetailActivity extends BaseActivity {
    private TextView company_name_tv;
    private TextView apply_sale_tv;
    private TextView door_time_tv;
    private EditText visit_detail_edt;
    private TextView pass_tv;
    private TextView refuse_tv;
    private ImageView back;
    private SharePreferencesUtil sp = SharePreferencesUtil.getInstance();
    private HelperVolley helperVolley;
    private MyJsonObjectRequest myJsonRequest;
    private VisitApplyListResultModel.VisitApply visitApply;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helperVolley = HelperVolley.getInstance();
        setContentView(R.layout.activity_visit_apply_detail);
        initView();
        // Must run after initView and before initViewData, which reads visitApply.
        initIntent();
        initViewData();
    }

    private void initView() {
        company_name_tv = findViewById(R.id.company_name_tv);
        apply_sale_tv = findViewById(R.id.apply_sale_tv);
        door_time_tv = findViewById(R.id.door_time_tv);
        visit_detail_edt = findViewById(R.id.visit_detail_edt);
        pass_tv = findViewById(R.id.pass_tv);
        refuse_tv = findViewById(R.id.refuse_tv);
        back = findViewById(R.id.back);
    }

    private void initIntent() {
        visitApply = (VisitApplyListResultModel.VisitApply) getIntent().getSerializableExtra("visitApply");
    }

    private void initViewData() {
        // Rebinds back to the title-bar button fahui, replacing the reference taken in initView.
        back = findViewById(R.id.fahui);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(v -> finish());
        setTitle(R.string.apply_visit);
        company_name_tv.setText(visitApply.getCustomer_name());
        apply_sale_tv.setText(visitApply.getApply_username());
        door_time_tv.setText(visitApply.getVisit_time());
        visit_detail_edt.setText(visitApply.getVisit_content());

        // Btn_confirm 1 shows both action buttons; any other value hides them, leaving only the
        // details.
        if (visitApply.getBtn_confirm() == 1) {
            pass_tv.setVisibility(View.VISIBLE);
            refuse_tv.setVisibility(View.VISIBLE);
        } else {
            pass_tv.setVisibility(View.GONE);
            refuse_tv.setVisibility(View.GONE);
        }
        pass_tv.setOnClickListener(v -> {
            showHitDialog("确认通过该申请吗？", visitApply.getId(),
                    MyVisitApplyAdapter.CheckType.PASS.value);
        });
        refuse_tv.setOnClickListener(v -> {
            showHitDialog("确认拒绝该申请吗？", visitApply.getId(),
                    MyVisitApplyAdapter.CheckType.REFUSE.value);
        });
    }

    /**
     * Wraps the request in a yes/no dialog; the negative button only dismisses it, so nothing is
     * sent.
     */
    private void showHitDialog(String message, String id, int status) {
        new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage(message)
                .setPositiveButton(R.string.confirm, (dialog, which) -> {
                    toConfirm(id, status);
                })
                .setNegativeButton(R.string.cancle, (dialog, which) -> {

                })
                .create().show();
    }

    private void toConfirm(String id, int status) {
        SharePreferencesUtil sp = SharePreferencesUtil.getInstance();
        helperVolley = HelperVolley.getInstance();
        // status is the CheckType value of the pressed button, and id is the application's id.
        String url = Constants.VISIT_APPLY_CONFIRM_URL + "&va_id=" + id + "&status=" + status + "&token=" + sp.getStringValue(Constants.USERTOKEN);
        myJsonRequest = new MyJsonObjectRequest(url, response -> {
            // A null response is ignored and the screen stays open.
            if (null == response) return;
            // The server's message is shown for every non-null response, whether it succeeded or
            // not.
            Toast.makeText(this, response.optString("message"), Toast.LENGTH_SHORT).show();
            if (response.optInt("result") == 0) {
                // A global flag that other screens can read to know they should refresh; it is set
                // only when result is 0.
                Constants.GOTO_REFRESH_CONTACT = true;
                finish();
            }
        }, error -> {
            // On a network error the screen stays open, so the user can press the button again.
            Toast.makeText(this, R.string.netbroken, Toast.LENGTH_SHORT).show();
        });
        // No caching, so a repeated confirm always reaches the server.
        myJsonRequest.setShouldCache(false);
        helperVolley.getRequestQueue().add(myJsonRequest);
    }

}
