package com.obtania.salesmanage.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.ui.activity.AccountUnregisterActivity;
import com.obtania.salesmanage.ui.activity.ActivityMynotices;
import com.obtania.salesmanage.ui.activity.AddClientActivity;
import com.obtania.salesmanage.ui.activity.FanKuiActivity;
import com.obtania.salesmanage.ui.activity.LoginOutActivity;
import com.obtania.salesmanage.ui.activity.MyclockinlistActivity;
import com.obtania.salesmanage.ui.activity.PrivateActivity;
import com.obtania.salesmanage.ui.activity.SaleReportActivity;
import com.obtania.salesmanage.ui.view.FilingInfoDialog;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.LogUtil;
import com.obtania.salesmanage.utils.SharePreferencesUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFragment extends Fragment {
    public static final String TAG = "MyFragment";
    private final int REQUESTCODE = 1;

    private ImageView avatar;
    private TextView versionCodeTv;
    private TextView userNameTv;
    private TextView userMailTv;
    private ImageView hasnotice;
    private RelativeLayout daka;
    private RelativeLayout fakui;
    private RelativeLayout sale_report_rl;

    private static final String JSONOBJECT_REQUEST_USER = "USER";

    private RelativeLayout myInfoLayout;
    private RelativeLayout loginOutLayout;
    private RelativeLayout notices;
    private RelativeLayout unregister_account_rl;
    private RelativeLayout filing_info_rl;
    private TextView titleView;
    private RequestQueue requestQueue;
    private JsonObjectRequest userInfRequest;
    private SharePreferencesUtil sp;
    private LayoutInflater inflater;
    private RelativeLayout newcustomer_rl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.fragment_my, container, false);
        sp = SharePreferencesUtil.getInstance();
        findViews(view);
        initViews();
        initDate();
        return view;
    }

    private void findViews(View view) {
        avatar = view.findViewById(R.id.avatar);
        notices = view.findViewById(R.id.notices);
        hasnotice = view.findViewById(R.id.hasnotice);
        myInfoLayout = view.findViewById(R.id.my_info_layout);
        loginOutLayout = view.findViewById(R.id.login_out_layout);
        unregister_account_rl = view.findViewById(R.id.unregister_account_rl);
        filing_info_rl = view.findViewById(R.id.filing_info_rl);
        versionCodeTv = view.findViewById(R.id.version_tv);
        userNameTv = view.findViewById(R.id.name_tv);
        userMailTv = view.findViewById(R.id.mail_tv);
        titleView = view.findViewById(R.id.title);
        newcustomer_rl = view.findViewById(R.id.newcustomer_rl);
        daka = view.findViewById(R.id.daka);
        titleView.setText(R.string.my_title);
        newcustomer_rl.setOnClickListener(v->{
            startActivity(new Intent(getActivity(), AddClientActivity.class));
        });
        view.findViewById(R.id.daka).setOnClickListener(v -> {
            startActivity(new Intent(getActivity(), MyclockinlistActivity.class));
        });
        fakui = view.findViewById(R.id.fankui);
        fakui.setOnClickListener(v->{
            startActivity(new Intent(getActivity(), FanKuiActivity.class));
        });


        sale_report_rl = view.findViewById(R.id.sale_report_rl);
        sale_report_rl.setOnClickListener(v->{
            startActivity(new Intent(getActivity(), SaleReportActivity.class));
        });

        view.findViewById(R.id.textview1).setOnClickListener(v->{
            Intent intent=new Intent(getActivity(),PrivateActivity.class);
            intent.putExtra("lable","服务协议");
            intent.putExtra("address","https://docs.example/privacy/agreement_crm.html");
            startActivity(intent);
        });

        view.findViewById(R.id.textview2).setOnClickListener(v->{
            Intent intent = new Intent(getActivity(), PrivateActivity.class);
            intent.putExtra("lable","隐私政策");
            intent.putExtra("address", Constants.privacy_url);
            startActivity(intent);
        });

        if (SharePreferencesUtil.getInstance().getUserRole()==0){
            daka.setVisibility(View.GONE);
            sale_report_rl.setVisibility(View.VISIBLE);
            newcustomer_rl.setVisibility(View.GONE);
        }else if (SharePreferencesUtil.getInstance().getUserRole()==3){
            daka.setVisibility(View.GONE);
            sale_report_rl.setVisibility(View.GONE);
            newcustomer_rl.setVisibility(View.VISIBLE);
        }else {
            daka.setVisibility(View.VISIBLE);
            sale_report_rl.setVisibility(View.GONE);
            newcustomer_rl.setVisibility(View.GONE);
        }
    }

    private void initDate() {
        SharePreferencesUtil sp = SharePreferencesUtil.getInstance();
        String requestUrl = Constants.USER_URL + "&token=" + sp.getStringValue(Constants.USERTOKEN);
        LogUtil.i(TAG, Constants.USER_URL);
        userInfRequest = new MyJsonObjectRequest(requestUrl, null,
                response -> {
                    LogUtil.i(TAG, response.toString());
                    try {
                        if (response.has("result")) {
                            if (response.getInt("result") == 0) {
                                JSONObject object = new JSONObject(response.get("data").toString());
                                //未读消息
                                if (object.has("no_read_num")) {
                                    int num = object.getInt("no_read_num");
                                    if (num == 0) {
                                        hasnotice.setVisibility(View.GONE);
                                    } else {
                                        hasnotice.setVisibility(View.VISIBLE);
                                    }
                                }

                                //用户信息
                                object = object.getJSONObject("user");
                                if (object.has("name")) {
                                    userNameTv.setText(object.getString("name"));
                                }
                                if (object.has("email")) {
                                    userMailTv.setText(object.getString("email"));
                                }
                            } else {
                                Toast.makeText(getActivity(), response.getString("message"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (JSONException e) {
                        LogUtil.i(TAG, e.getMessage());
                    }
                }, error -> Toast.makeText(getActivity(), "", Toast.LENGTH_SHORT).show());
        userInfRequest.setTag(JSONOBJECT_REQUEST_USER);
        userInfRequest.setShouldCache(false);
        requestQueue.add(userInfRequest);
    }

    private void initViews() {
        String userAvatarUrl = SharePreferencesUtil.getInstance().getStringValue(Constants.CACHE_USER_AVATAR);
        if (userAvatarUrl != null && userAvatarUrl.length() > 0) {
            Glide.with(this)
                    .load(userAvatarUrl)
                    .placeholder(R.drawable.touxiang)
                    .circleCrop()
                    .into(avatar);
        }

        requestQueue = HelperVolley.getInstance().getRequestQueue();

        myInfoLayout.setOnClickListener(v -> {
        });

        loginOutLayout.setOnClickListener(v -> {
            startActivity(new Intent(getActivity(), LoginOutActivity.class));
        });

        versionCodeTv.setText("V" + getVersionCode());

        unregister_account_rl.setOnClickListener(v -> {
            toUnRegisterAccount();
        });

        filing_info_rl.setOnClickListener(v->{
            FilingInfoDialog filingInfoDialog;
            filingInfoDialog = new FilingInfoDialog(getContext(), "备案信息", Constants.FILING_INFO, "确认", "取消",8,0,0,false,false){
                @Override
                public void dialogcancelclick() {
                }

                @Override
                public void dialogsubmitclick() {
                }

                @Override
                public void dialogcloseimageclick() {

                }

                @Override
                public void dialogignoreclick() {

                }
            };
        });

        notices.setOnClickListener(v -> {
            Intent it = new Intent(getActivity(), ActivityMynotices.class);
            startActivityForResult(it,REQUESTCODE);
        });
    }

    private void toUnRegisterAccount() {
        Intent intent = new Intent(getActivity(), AccountUnregisterActivity.class);
        startActivityForResult(intent, 100);
    }

    private String getVersionCode() {
        String versionCode = "";
        try {
            versionCode = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (Exception e) {
            LogUtil.i(TAG, e.getMessage());
        }
        return versionCode;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (userInfRequest != null) {
            requestQueue.cancelAll(JSONOBJECT_REQUEST_USER);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case REQUESTCODE:
                if (resultCode == REQUESTCODE){
                    initDate();
                }
                break;
        }
    }
}
