/*
 * Loads one company's logistics profile by the "cid" extra and shows it in an editable form.
 * Single values sit in fixed views, while multi-choice values come back from picker activities
 * through onActivityResult. Contacts and logistics modes are repeated blocks built in code, each
 * view given a small sequential id: 10 per contact block and 8 per logistics block. The submit,
 * refill and delete code find fields by arithmetic on those ids, so they depend on the shared id
 * counters and block counts. The call order is onCreate, then initViews, initListener and
 * initData, whose response builds the blocks; submit then posts every field as one multipart
 * request.
 */
package com.obtania.salesmanage.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.google.gson.Gson;
import com.obtania.salesmanage.BaseActivity;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.model.EditLogisticsModel;
import com.obtania.salesmanage.ui.view.CustomToast;
import com.obtania.salesmanage.utils.AppUtil;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.MultipartEntity;
import com.obtania.salesmanage.utils.MultipartRequest;
import com.obtania.salesmanage.utils.SharePreferencesUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on showLoadingDialog, cacelWaitingDialog and the two showToast forms, which are inherited
 * rather than declared here.
 */
public class EditLogisticsInfoActivity extends BaseActivity{

    private ImageView back;
    private Button submit;
    private EditText company_name_edt,company_website_edt,company_trade_edt,company_time_edt,company_capital_edt;
    private EditText company_exporting_amount_edt,company_exporting_count_edt,company_natural_edt;
    /**
     * These static contact EditTexts only get hints in initViews; the submit handler takes
     * contacts only from the dynamic blocks inside contact_dyn_lin.
     */
    private EditText contactor_name_edt,contactor_phone_edt,contactor_wechat_edt,contactor_qq_edt;
    private TextView company_address_tv,company_logistics_type_tv,company_emp_count_tv,company_exporting_tv,company_sun_tv;
    private RelativeLayout add_contactor_rl,add_logistics_type_rl,company_address_rl,company_emp_count_rl,company_exporting_rl,company_logistics_type_rl,company_sun_rl;
    /**
     * The shared Volley queue from HelperVolley carries both the initial load in initData and the
     * multipart submit.
     */
    private RequestQueue requestQueue;
    /**
     * Supplies the user token under Constants.USERTOKEN, which both the load URL and the submit
     * form carry.
     */
    private SharePreferencesUtil sp;
    /**
     * Read from the intent in initData and sent with both requests; it is null when the starting
     * intent has no "cid" extra.
     */
    private String cid;

    /**
     * Option lists from the load response, handed to DialogActivity as Serializable; both pickers
     * show a toast instead of opening while a list is null or empty, which includes before the
     * load finishes.
     */
    private List<String> customer_mol,logistics_type;
    /**
     * Holds the id of the value TextView in the logistics block whose row was last tapped, or 0
     * when the top logistics-mode row was tapped. The logistics-mode picker result is written
     * into that view.
     */
    private int logistics_mode_selected;//用户选择的物流方式item id
    /**
     * onActivityResult applies a logistics-mode pick only when the result code equals
     * CHOOSE_LOGISTICSMODE_RESULT_CODE; any other code, such as a cancel, is ignored.
     */
    public static final int CHOOSE_LOGISTICSMODE_REQUEST_CODE = 9104;//物流模式
    public static final int CHOOSE_LOGISTICSMODE_RESULT_CODE = 9105;

    /**
     * Request and result codes for NeedpalceActivity; only a result of CHOOSE_ADRE_RESULT_CODE
     * updates the address, lng and lat.
     */
    public static final int CHOOSE_ADDRE_REQUEST_CODE = 9101;
    public static final int CHOOSE_ADRE_RESULT_CODE = 9102;

    /**
     * The two MultipleChoiceActivity requests differ only by code, so onActivityResult can tell
     * which list (branch cities or export countries) to replace; both accept only RESULT_OK.
     */
    private static final int REQUEST_COMPANIES_CODE = 8011;//获取分公司的request code
    private static final int REQUEST_EXPORTS_CODE = 8022;//获取主要出口国家的request code


    /**
     * The current branch-city and export-country selections: shown as comma-joined names and sent
     * as comma-joined ids, both through getSpendInfo. Null until the load or a picker sets them.
     */
    private List<EditLogisticsModel.DataBean.CompanyDataBean.CommonInfo> sunCompanies;
    private List<EditLogisticsModel.DataBean.CompanyDataBean.CommonInfo> exports;
    /**
     * Source data for building contact and logistics blocks. initData replaces them with the
     * response (possibly null), and the update*Layout methods replace them with the values read
     * back from the surviving blocks.
     */
    private List<EditLogisticsModel.DataBean.CompanyDataBean.Contact> contactsList = new ArrayList<>();
    private List<EditLogisticsModel.DataBean.CompanyDataBean.LogisticsMode> logisticsList = new ArrayList<>();

    /**
     * Rows collected by the current submit and serialized to JSON. They persist across submits, so
     * clearLastInfo must empty them after any failure, or the next submit would append duplicates.
     */
    private List<EditLogisticsModel.DataBean.CompanyDataBean.Contact> lastContactsList = new ArrayList<>();
    private List<EditLogisticsModel.DataBean.CompanyDataBean.LogisticsMode> lastLogisticsList = new ArrayList<>();


    /**
     * Last view id handed out inside each container. After a contact block k (0-based) is built,
     * this equals 10+10k; a logistics block leaves 8+8k. Either counter is set back to 1 only when
     * its container is rebuilt.
     */
    private int default_contact_dyn_id = 1;
    /**
     * 1-based number of the block most recently built; it feeds the "联系人N" and "物流方式N" labels and
     * hints, and the value 1 hides the first block's delete button so it cannot be removed.
     */
    private int default_contact_dyn_index = 0;
    private int default_logistics_dyn_id = 1;
    private int default_logistics_dyn_index = 0;
    /**
     * Number of blocks the submit and rebuild loops iterate over; it must match the blocks
     * actually in the container, because each loop does findViewById for every index below it.
     */
    private int contact_dyn_count = 0;
    private int logistics_dyn_count = 0;
    /**
     * lng and lat come only from the address picker and stay null if it is never used. contacts
     * and logisticsMode hold the JSON sent on submit.
     */
    private String lng,lat,contacts,logisticsMode;
    /**
     * Both containers number their child views from 1, so the same small id exists in each; every
     * lookup must go through the matching container's findViewById, never the activity's.
     */
    private LinearLayout contact_dyn_lin,logistics_dyn_lin;
    /**
     * Request code for the company-scale DialogActivity; only a result of
     * CHOOSE_CUSTOMER_SCALE_RESULT_CODE updates company_emp_count_tv.
     */
    private static final int CHOOSE_CUSTOMER_SCALE_REQUEST_CODE = 3034;
    public static final int CHOOSE_CUSTOMER_SCALE_RESULT_CODE = 3035;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editlogisticsinfo);
        // sp and requestQueue are set first because initData, called last, uses both to build and
        // queue the load request.
        sp = SharePreferencesUtil.getInstance();
        requestQueue = HelperVolley.getInstance().getRequestQueue();
        // Views must be bound before initListener attaches handlers to them and before initData's
        // response writes into them.
        initViews();
        initListener();
        initData();
    }

    private void initViews() {
        setTitle("编辑物流信息");
        // The back arrow and right-hand button come from the shared title bar views, and both are
        // hidden until made visible here.
        back = findViewById(R.id.fahui);
        back.setVisibility(View.VISIBLE);
        submit = findViewById(R.id.RButton);
        submit.setVisibility(View.VISIBLE);
        submit.setText("确定");
        company_name_edt = findViewById(R.id.company_name_edt);//公司名称
        company_website_edt = findViewById(R.id.company_website_edt);//公司网址
        company_trade_edt = findViewById(R.id.company_trade_edt);//主营行业
        company_time_edt = findViewById(R.id.company_time_edt);//成立时间
        company_capital_edt = findViewById(R.id.company_capital_edt);//注册资本
        company_natural_edt = findViewById(R.id.company_natural_edt);
        contactor_name_edt = findViewById(R.id.contactor_name_edt);//联系人姓名
        contactor_phone_edt = findViewById(R.id.contactor_phone_edt);//联系人电话
        contactor_wechat_edt = findViewById(R.id.contactor_wechat_edt);//联系人微信
        contactor_qq_edt = findViewById(R.id.contactor_qq_edt);//联系人qq
        company_exporting_count_edt = findViewById(R.id.company_exporting_count_edt);//年出口货量
        company_exporting_amount_edt = findViewById(R.id.company_exporting_amount_edt);//年出口金额
        add_contactor_rl = findViewById(R.id.add_contactor_rl);
        add_logistics_type_rl = findViewById(R.id.add_logistics_type_rl);
        company_exporting_rl = findViewById(R.id.company_exporting_rl);
        company_sun_rl = findViewById(R.id.company_sun_rl);
        company_emp_count_rl = findViewById(R.id.company_emp_count_rl);
        company_address_rl = findViewById(R.id.company_address_rl);
        company_logistics_type_rl = findViewById(R.id.company_logistics_type_rl);
        company_address_tv = findViewById(R.id.company_address_tv);//公司地址
        company_logistics_type_tv = findViewById(R.id.company_logistics_type_tv);//物流模式
        company_emp_count_tv = findViewById(R.id.company_emp_count_tv);//公司规模
        company_exporting_tv = findViewById(R.id.company_exporting_tv);//主要出口国家
        company_sun_tv = findViewById(R.id.company_sun_tv);//分公司所在城市
        contact_dyn_lin = findViewById(R.id.contact_dyn_lin);
        logistics_dyn_lin = findViewById(R.id.logistics_dyn_lin);
        company_name_edt.setHint("请填写公司名称");
        company_website_edt.setHint("请填写公司网址");
        company_address_tv.setHint("点击可定位到当前位置");
        company_trade_edt.setHint("请填写");
        company_time_edt.setHint("请填写公司成立年份");
        company_emp_count_tv.setHint("请选择");
        company_capital_edt.setHint("请填写");
        company_natural_edt.setHint("请填写");
        company_sun_tv.setHint("请选择分公司所在城市，可多选");
        company_exporting_tv.setHint("请选择主要出口国家，可多选");
        contactor_name_edt.setHint("请填写联系人1姓名");
        contactor_phone_edt.setHint("请填写联系人1电话");
        contactor_wechat_edt.setHint("请填写联系人1微信");
        contactor_qq_edt.setHint("请填写联系人1QQ");
        company_logistics_type_tv.setHint("请选择");
        company_exporting_count_edt.setHint("请输入物流方式1的年出口货量");
        company_exporting_amount_edt.setHint("请输入物流方式1的年出口金额");
    }

    private void initListener() {
        // Closes the screen without saving; edits exist only in the views.
        back.setOnClickListener(v -> finish());
        //公司地址
        company_address_rl.setOnClickListener(v ->
                startActivityForResult(new Intent(EditLogisticsInfoActivity.this,NeedpalceActivity.class),CHOOSE_ADDRE_REQUEST_CODE));

        //公司规模
        company_emp_count_rl.setOnClickListener(v -> {
            Intent intent = new Intent(EditLogisticsInfoActivity.this, DialogActivity.class);
            Bundle bundle = new Bundle();
            // The picker receives its options wrapped in a Bundle under the "bundle" extra, with
            // the "lable" int selecting which list DialogActivity reads.
            bundle.putInt("lable", 18);
            if (customer_mol != null && customer_mol.size() > 0) {
                bundle.putSerializable("customer_scale", (Serializable) customer_mol);
                intent.putExtra("bundle", bundle);
                startActivityForResult(intent, CHOOSE_CUSTOMER_SCALE_REQUEST_CODE);
            } else {
                showToast("暂无公司规模信息");
            }
        });

        //物流模式
        company_logistics_type_rl.setOnClickListener(v -> {
            // Zero sends the picked mode to the top row's company_logistics_type_tv; the dynamic
            // rows instead store their value TextView id here before opening the same picker.
            logistics_mode_selected = 0;
            Intent intent = new Intent(EditLogisticsInfoActivity.this, DialogActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("lable", 19);
            if (logistics_type != null && logistics_type.size() > 0) {
                bundle.putSerializable("logistics_type", (Serializable) logistics_type);
                intent.putExtra("bundle", bundle);
                startActivityForResult(intent, CHOOSE_LOGISTICSMODE_REQUEST_CODE);
            } else {
                showToast("暂无物流方式信息");
            }

        });

        //分公司所在城市
        company_sun_rl.setOnClickListener(v -> {
            // Passes the current selection, which can be null before the load completes, under
            // "selected_companies"; the result is read back under the same key.
            Intent intent = new Intent(EditLogisticsInfoActivity.this, MultipleChoiceActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("level_type", 2);
            bundle.putSerializable("selected_companies", (Serializable) sunCompanies);
            intent.putExtras(bundle);
            startActivityForResult(intent, REQUEST_COMPANIES_CODE);
        });

        //主要出口国家
        company_exporting_rl.setOnClickListener(v -> {
            // Same flow as branch cities but with level_type 0 and the "selected_exports" key; the
            // list returned replaces exports.
            Intent intent = new Intent(EditLogisticsInfoActivity.this, MultipleChoiceActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("level_type", 0);
            bundle.putSerializable("selected_exports", (Serializable) exports);
            intent.putExtras(bundle);
            startActivityForResult(intent, REQUEST_EXPORTS_CODE);
        });

        //添加联系人
        add_contactor_rl.setOnClickListener(v -> {
            // When a block exists, advances the id past the previous block's last id, from 10k
            // to 1+10k, so the new block keeps the 10-per-block layout. The count is raised so
            // submit reads the new block.
            if (contact_dyn_count > 0) {
                default_contact_dyn_id++;
            }
            contact_dyn_count ++;
            addContactDyn();
        });

        //添加物流方式
        add_logistics_type_rl.setOnClickListener(v -> {
            // Same scheme as contacts with 8 ids per block: from 8k the counter moves to 1+8k, the
            // first id of the new block.
            if (logistics_dyn_count > 0) {
                default_logistics_dyn_id++;
            }
            logistics_dyn_count ++;
            addLogisticsDyn();
        });

        //提交修改
        submit.setOnClickListener(v -> {
            // Reads the displayed text of every fixed field; company_emp_count_tv holds the
            // Html-rendered picker result, so the plain text is sent.
            String company_name = company_name_edt.getText().toString();
            String company_site = company_website_edt.getText().toString();
            String company_addr = company_address_tv.getText().toString();
            String industry = company_trade_edt.getText().toString();
            String establishment_date = company_time_edt.getText().toString();
            String employees_num = company_emp_count_tv.getText().toString();
            String registered_capital = company_capital_edt.getText().toString();
            String certification = company_natural_edt.getText().toString();
            //分公司所在城市
            String filiale_city = getSpendInfo(sunCompanies, 1);
            //主要出口国家
            String service_zone = getSpendInfo(exports, 1);
            //多个联系人的集合转成一个字符串
            Gson gson = new Gson();
            // With zero blocks (load failed or result not 0 and nothing added) this loop is
            // skipped and contacts keeps its previous value.
            if (contact_dyn_count > 0) {
                int index = 4;//自增计数器(控件id起始值)
                for(int i=0;i<contact_dyn_count;i++){
                    EditLogisticsModel.DataBean.CompanyDataBean.Contact contact = new EditLogisticsModel.DataBean.CompanyDataBean.Contact();
                    if(i!=0) {
                        // Moves index from the previous block's QQ id (10+10(k-1)) to this block's
                        // name id, 4+10k; for example from 10 to 14 for the second block.
                        index = index + 4;
                    }
                    String contacts_name = ((EditText) contact_dyn_lin.findViewById(index)).getText().toString();
                    String tel = ((EditText) contact_dyn_lin.findViewById(index + 2)).getText().toString();
                    // A phone number is rejected only when it is non-empty and shorter than 7
                    // characters, so "12345" fails and an empty field passes. Earlier blocks of
                    // this pass are already in lastContactsList, hence the clear before returning.
                    if(!TextUtils.isEmpty(tel)&& tel.length()<7){
                        CustomToast.showToast(EditLogisticsInfoActivity.this, R.drawable.baicha, "请检查电话号码格式！");
                        lastContactsList.clear();
                        contacts = "";
                        return;
                    }
                    String wechat = ((EditText) contact_dyn_lin.findViewById(index + 4)).getText().toString();
                    // Jumps from the name id 4+10k to the QQ EditText at 10+10k; for block 0, name
                    // 4, phone 6, WeChat 8, QQ 10.
                    index = index + 6;
                    String qq = ((EditText) contact_dyn_lin.findViewById(index)).getText().toString();
                    contact.setContacts_name(contacts_name);
                    contact.setTel(tel);
                    contact.setWechat(wechat);
                    contact.setQq(qq);
                    // A block whose four fields are all empty is left out, so untouched blank
                    // blocks never reach the JSON.
                    if(!(TextUtils.isEmpty(contacts_name)&&TextUtils.isEmpty(tel)&&TextUtils.isEmpty(wechat)&&TextUtils.isEmpty(qq))){
                        lastContactsList.add(contact);
                    }
                }
            }
            // If nothing was collected, contacts is not overwritten: it stays null before any
            // submit, or "" after clearLastInfo.
            if (lastContactsList != null && lastContactsList.size() > 0) {
                contacts = gson.toJson(lastContactsList);
            }
            //多个物流方式的集合转成一个字符串
            if (logistics_dyn_count > 0) {
                // Logistics blocks use 8 ids each: mode value TextView at 4+8k, volume at 6+8k,
                // amount at 8+8k.
                int index = 4;//自增计数器(控件id起始值)
                for(int i=0;i<logistics_dyn_count;i++){
                    EditLogisticsModel.DataBean.CompanyDataBean.LogisticsMode logistics = new EditLogisticsModel.DataBean.CompanyDataBean.LogisticsMode();
                    if(i!=0) {
                        // Moves from the previous amount id 8+8(k-1) to this block's mode id 4+8k,
                        // e.g. 8 to 12 for the second block.
                        index = index + 4;
                    }
                    String logistic_mode = ((TextView) logistics_dyn_lin.findViewById(index)).getText().toString();
                    String export_volume = ((EditText) logistics_dyn_lin.findViewById(index + 2)).getText().toString();
                    index = index + 4;
                    String export_amount = ((EditText) logistics_dyn_lin.findViewById(index)).getText().toString();
                    logistics.setLogistics_mode(logistic_mode);
                    logistics.setExport_volume(export_volume);
                    logistics.setExport_amount(export_amount);
                    // Blocks with mode, volume and amount all empty are dropped, just as blank
                    // contacts are.
                    if(!(TextUtils.isEmpty(logistic_mode)&&TextUtils.isEmpty(export_volume)&&TextUtils.isEmpty(export_amount))){
                        lastLogisticsList.add(logistics);
                    }
                }
            }
            if (lastLogisticsList != null && lastLogisticsList.size() > 0) {
                logisticsMode = gson.toJson(lastLogisticsList);
            }

            StringBuilder url = new StringBuilder(Constants.SET_LOGISTICS_INFO);
            showLoadingDialog();
            // A "result" of 0 counts as success and closes the screen; any other value or
            // unparsable JSON clears the collected lists so the next tap starts fresh.
            MultipartRequest request = new MultipartRequest(url.toString(), response -> {
                cacelWaitingDialog();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int result = jsonObject.getInt("result");
                    if (result == 0) {
                        CustomToast.showToast(EditLogisticsInfoActivity.this, R.drawable.baigou, jsonObject.getString("message"));
                        finish();
                    } else {
                        clearLastInfo();
                        CustomToast.showToast(EditLogisticsInfoActivity.this, R.drawable.baicha, jsonObject.getString("message"));
                    }
                } catch (JSONException e) {
                    clearLastInfo();
                    showToast(R.string.netbroken);
                }
            }, error -> {
                // A network error shows the generic network toast and also clears the collected
                // rows and JSON.
                showToast(R.string.netbroken);
                clearLastInfo();
            });
            // Every part is a plain string field on the request's MultipartEntity; lng, lat,
            // contacts and logistics_mode can be null here when nothing set them.
            MultipartEntity multiPartEntity = request.getMultiPartEntity();
            multiPartEntity.addStringPart("token", sp.getStringValue(Constants.USERTOKEN));
            multiPartEntity.addStringPart("cid", cid);
            multiPartEntity.addStringPart("company_name", company_name);
            multiPartEntity.addStringPart("company_site", company_site);
            multiPartEntity.addStringPart("company_addr", company_addr);
            multiPartEntity.addStringPart("lng", lng);
            multiPartEntity.addStringPart("lat", lat);
            multiPartEntity.addStringPart("industry", industry);
            multiPartEntity.addStringPart("establishment_date", establishment_date);
            multiPartEntity.addStringPart("employees_num", employees_num);
            multiPartEntity.addStringPart("registered_capital", registered_capital);
            multiPartEntity.addStringPart("certification", certification);
            multiPartEntity.addStringPart("filiale_city", filiale_city);
            multiPartEntity.addStringPart("service_zone", service_zone);
            multiPartEntity.addStringPart("contacts", contacts);
            multiPartEntity.addStringPart("logistics_mode", logisticsMode);
            // Volley caching is turned off so the response to this submit is never served from
            // cache.
            request.setShouldCache(false);
            requestQueue.add(request);
        });
    }

    private void initData() {
        // cid must be set before the URL is built and before any submit, which also sends it.
        cid = getIntent().getStringExtra("cid");
        showLoadingDialog();
        // Parameters are appended with '&', so the GET_LOGISTICS_INFO constant is expected to
        // already carry a query string.
        String url = Constants.GET_LOGISTICS_INFO
                + "&cid=" + cid
                + "&token="+sp.getStringValue(Constants.USERTOKEN);
        MyJsonObjectRequest request = new MyJsonObjectRequest(url, response -> {
            cacelWaitingDialog();
            try {
                Gson gson = new Gson();
                // The JSON object is turned back into text and mapped by Gson onto
                // EditLogisticsModel; a shape mismatch throws into the catch below.
                EditLogisticsModel editLogisticsModel = gson.fromJson(response.toString(), EditLogisticsModel.class);
                if (editLogisticsModel.getResult() == 0) {
                    // The company record sits two levels down, at data.data, while the option
                    // lists sit at data.
                    EditLogisticsModel.DataBean.CompanyDataBean dataBean = editLogisticsModel.getData().getData();
                    if (dataBean != null) {
                        company_name_edt.setText(dataBean.getCompany_name());
                        company_website_edt.setText(dataBean.getCompany_site());
                        company_address_tv.setText(dataBean.getCompany_addr());
                        company_trade_edt.setText(dataBean.getIndustry());
                        company_time_edt.setText(dataBean.getEstablishment_date());
                        company_emp_count_tv.setText(dataBean.getEmployees_num());
                        company_capital_edt.setText(dataBean.getRegistered_capital());
                        company_natural_edt.setText(dataBean.getCertification());
                        // The CommonInfo lists are kept for submit and shown by name through
                        // getSpendInfo with flag 0.
                        sunCompanies = dataBean.getFiliale_city();
                        company_sun_tv.setText(getSpendInfo(sunCompanies,0));
                        exports = dataBean.getService_zone();
                        company_exporting_tv.setText(getSpendInfo(exports,0));
                    }
                    // The option lists are set even when the company record is null, so the
                    // pickers still work.
                    customer_mol = editLogisticsModel.getData().getCompany_scale();
                    logistics_type = editLogisticsModel.getData().getLogistics_mode();
                    // A null record leaves both lists null, so each update method builds one empty
                    // block instead.
                    contactsList = dataBean != null ? dataBean.getContacts() : null;
                    logisticsList = dataBean != null ? dataBean.getLogistics_mode() : null;
                    // Blocks are only built on result 0; on any other result, an error or an
                    // exception before this point, both containers stay empty with counts at 0
                    // until the user adds a block.
                    updateContactDetail();
                    updateLogisticsDetail();
                }
            } catch (Exception e) {
                // Exceptions are only printed; the loading dialog was already dismissed at the
                // start of the handler.
                e.printStackTrace();
            }

        }, error -> {
            // The load-failure path dismisses the dialog and leaves the form unfilled.
            cacelWaitingDialog();
            CustomToast.showToast(EditLogisticsInfoActivity.this, R.drawable.baicha, "获取初始数据失败，请稍后再试");
        });
        request.setShouldCache(false);
        requestQueue.add(request);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case CHOOSE_CUSTOMER_SCALE_REQUEST_CODE:
                //公司规模
                if (CHOOSE_CUSTOMER_SCALE_RESULT_CODE == resultCode) {
                    String customerScale = data.getStringExtra("customerScale");
                    // The picker returns markup for the scale, which is rendered here; submit
                    // later reads back only its plain text.
                    company_emp_count_tv.setText(Html.fromHtml(customerScale));
                }
                break;
            case REQUEST_COMPANIES_CODE:
                //分公司所在城市
                if (resultCode == RESULT_OK) {
                    // Unchecked cast of the Serializable extra; a missing extra gives null, which
                    // getSpendInfo shows as "".
                    sunCompanies = (List<EditLogisticsModel.DataBean.CompanyDataBean.CommonInfo>) data.getSerializableExtra("selected_companies");
                    company_sun_tv.setText(getSpendInfo(sunCompanies, 0));
                }
                break;
            case REQUEST_EXPORTS_CODE:
                //主要出口国家
                if (resultCode == RESULT_OK) {
                    exports = (List<EditLogisticsModel.DataBean.CompanyDataBean.CommonInfo>) data.getSerializableExtra("selected_exports");
                    company_exporting_tv.setText(getSpendInfo(exports,0));
                }
                break;
            case CHOOSE_ADDRE_REQUEST_CODE:
                // lng and lat are replaced together with the address, so they always match the
                // last chosen place.
                if(CHOOSE_ADRE_RESULT_CODE==resultCode){
                    String addre = data.getStringExtra("addre");
                    lng = data.getStringExtra("lng");
                    lat = data.getStringExtra("lat");
                    company_address_tv.setText(addre);
                }
                break;
            case CHOOSE_LOGISTICSMODE_REQUEST_CODE:
                //物流模式
                if(CHOOSE_LOGISTICSMODE_RESULT_CODE == resultCode){
                    String logisticsType = data.getStringExtra("logistics_type");
                    // The TextView is looked up inside logistics_dyn_lin because its id, 4+8k, is
                    // only unique within that container.
                    if (logistics_mode_selected == 0) {
                        company_logistics_type_tv.setText(logisticsType);
                    } else {
                        TextView logisticsTv = logistics_dyn_lin.findViewById(logistics_mode_selected);
                        logisticsTv.setText(logisticsType);
                    }
                }
                break;
        }
    }

    /**
     *获取分公司所在城市和主要出口国家数据
     */
    private String getSpendInfo(List<EditLogisticsModel.DataBean.CompanyDataBean.CommonInfo> list, int flag){
        // Joins each item's name (flag 0) or id (any other flag) with commas and no trailing
        // comma. Example: [{name A, id 3}, {name B, id 7}] gives "A,B" with flag 0 and "3,7" with
        // flag 1; null or empty gives "".
        String spend = "";
        if(list != null && list.size() > 0) {
            for(int i=0; i<list.size(); i++) {
                EditLogisticsModel.DataBean.CompanyDataBean.CommonInfo commonInfo = list.get(i);
                // The single-item and last-item branches both append without a comma, so the
                // result never ends with ",".
                if(list.size() == 1) {
                    spend = spend + (flag==0?commonInfo.getName():commonInfo.getId());
                }else if(i == list.size() - 1) {
                    spend = spend + (flag==0?commonInfo.getName():commonInfo.getId());
                }else {
                    spend = spend + (flag==0?commonInfo.getName():commonInfo.getId()) + ",";
                }
            }
        }
        return spend;
    }

    /**
     * 添加联系人动态布局
     */
    private void addContactDyn(){
        // Precondition: default_contact_dyn_id already holds this block's first id, 1+10k, set by
        // the caller; on return it holds 10+10k.
        default_contact_dyn_index++;
        LinearLayout dynLin = new LinearLayout(EditLogisticsInfoActivity.this);
        LinearLayout.LayoutParams dynLinLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The block's outer LinearLayout takes id 1+10k, which the delete handler finds as its own
        // id minus 1.
        dynLin.setId(default_contact_dyn_id);
        dynLin.setOrientation(LinearLayout.VERTICAL);
        dynLin.setLayoutParams(dynLinLp);

        RelativeLayout contactor_name_rl = new RelativeLayout(EditLogisticsInfoActivity.this);
        LinearLayout.LayoutParams contactorNameRLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppUtil.dip2px(this, 45));
        contactor_name_rl.setLayoutParams(contactorNameRLp);
        ImageView contactor_delete_img = new ImageView(EditLogisticsInfoActivity.this);
        RelativeLayout.LayoutParams contactorDeleteLp = new RelativeLayout.LayoutParams(AppUtil.dip2px(this, 30), AppUtil.dip2px(this, 30));
        contactorDeleteLp.leftMargin = AppUtil.dip2px(this, 15);
        contactorDeleteLp.addRule(RelativeLayout.CENTER_VERTICAL);
        // From here each ++ hands the next id to one view in fixed order; RIGHT_OF rules read the
        // counter before it advances, so they point at the view created just before.
        default_contact_dyn_id++;
        // Only the first block built since the last reset gets no visible delete button, which
        // keeps at least one contact block on screen.
        if(default_contact_dyn_index==1){
            contactor_delete_img.setVisibility(View.GONE);
        }else {
            contactor_delete_img.setVisibility(View.VISIBLE);
        }
        contactor_delete_img.setId(default_contact_dyn_id);
        contactor_delete_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_delete));
        contactor_delete_img.setLayoutParams(contactorDeleteLp);
        // Example: delete id 22 gives layout id 21 and position (22-2)/10 = 2, the third block.
        contactor_delete_img.setOnClickListener(v -> {
            int id = v.getId();
            int layout_id = id - 1;
            // 每个联系人块占10个id，删除按钮是块内第二个id
            int flag = (id - 2)/10;
            LinearLayout linearLayout = contact_dyn_lin.findViewById(layout_id);
            // The block is removed before updateContactLayout runs, which is why that method skips
            // position pos instead of reading it.
            contact_dyn_lin.removeView(linearLayout);
            updateContactLayout(flag);
        });
        TextView contactor_name_tv = new TextView(EditLogisticsInfoActivity.this);
        RelativeLayout.LayoutParams contactorNameTvlp = new RelativeLayout.LayoutParams(AppUtil.dip2px(this, 75), RelativeLayout.LayoutParams.MATCH_PARENT);
        contactorNameTvlp.leftMargin = AppUtil.dip2px(this, 15);
        contactorNameTvlp.addRule(RelativeLayout.CENTER_VERTICAL);
        // Anchors the label to the right of the delete button, id 2+10k, which the counter still
        // holds at this point.
        contactorNameTvlp.addRule(RelativeLayout.RIGHT_OF, default_contact_dyn_id);
        // Label TextView takes 3+10k.
        int idNameTv = ++default_contact_dyn_id;
        contactor_name_tv.setId(idNameTv);
        contactor_name_tv.setText("联系人"+default_contact_dyn_index);
        contactor_name_tv.setGravity(Gravity.CENTER_VERTICAL);
        contactor_name_tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        contactor_name_tv.setTextColor(getResources().getColor(R.color.black));
        contactor_name_tv.setLayoutParams(contactorNameTvlp);
        EditText contactor_name_et = new EditText(EditLogisticsInfoActivity.this);
        RelativeLayout.LayoutParams contactorNameEtlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        contactorNameEtlp.addRule(RelativeLayout.RIGHT_OF, default_contact_dyn_id);
        contactorNameEtlp.addRule(RelativeLayout.CENTER_VERTICAL);
        contactor_name_et.setHint("请填写联系人"+default_contact_dyn_index+"姓名");
        // Name EditText takes 4+10k, the index the submit, refill and rebuild code read for the
        // name.
        int idNameEt = ++default_contact_dyn_id;
        contactor_name_et.setId(idNameEt);
        contactor_name_et.setGravity(Gravity.CENTER_VERTICAL);
        contactor_name_et.setPadding(AppUtil.dip2px(this, 17), 0, 0, 0);
        contactor_name_et.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        contactor_name_et.setTextColor(getResources().getColor(R.color.black));
        contactor_name_et.setBackground(null);
        contactor_name_et.setLayoutParams(contactorNameEtlp);
        View view_bottom = new View(EditLogisticsInfoActivity.this);
        RelativeLayout.LayoutParams viewlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1);
        viewlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        view_bottom.setBackgroundColor(getResources().getColor(R.color.line_bg_color));
        view_bottom.setLayoutParams(viewlp);
        contactor_name_rl.addView(contactor_delete_img);
        contactor_name_rl.addView(contactor_name_tv);
        contactor_name_rl.addView(contactor_name_et);
        contactor_name_rl.addView(view_bottom);

        RelativeLayout contactor_phone_rl = new RelativeLayout(EditLogisticsInfoActivity.this);
        LinearLayout.LayoutParams contactorPhoneRLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppUtil.dip2px(this, 45));
        contactor_phone_rl.setLayoutParams(contactorPhoneRLp);
        TextView contactor_phone_tv = new TextView(EditLogisticsInfoActivity.this);
        RelativeLayout.LayoutParams contactorPhoneTvlp = new RelativeLayout.LayoutParams(AppUtil.dip2px(this, 75), RelativeLayout.LayoutParams.MATCH_PARENT);
        contactorPhoneTvlp.leftMargin = AppUtil.dip2px(this, 15);
        contactorPhoneTvlp.addRule(RelativeLayout.CENTER_VERTICAL);
        // Phone label takes 5+10k; it has no RIGHT_OF rule and sits at the row's left with a
        // margin.
        int idPhoneTv = ++default_contact_dyn_id;
        contactor_phone_tv.setId(idPhoneTv);
        contactor_phone_tv.setGravity(Gravity.CENTER_VERTICAL);
        contactor_phone_tv.setText("电话");
        contactor_phone_tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        contactor_phone_tv.setTextColor(getResources().getColor(R.color.black));
        contactor_phone_tv.setLayoutParams(contactorPhoneTvlp);
        EditText contactor_phone_et = new EditText(EditLogisticsInfoActivity.this);
        RelativeLayout.LayoutParams contactorPhoneEtlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        contactorPhoneEtlp.addRule(RelativeLayout.RIGHT_OF, default_contact_dyn_id);
        contactorPhoneEtlp.addRule(RelativeLayout.CENTER_VERTICAL);
        contactor_phone_et.setHint("请填写联系人"+default_contact_dyn_index+"电话");
        // Phone EditText takes 6+10k, read as index+2.
        int idPhoneEt = ++default_contact_dyn_id;
        contactor_phone_et.setId(idPhoneEt);
        contactor_phone_et.setGravity(Gravity.CENTER_VERTICAL);
        contactor_phone_et.setPadding(AppUtil.dip2px(this, 17), 0, 0, 0);
        contactor_phone_et.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        contactor_phone_et.setTextColor(getResources().getColor(R.color.black));
        contactor_phone_et.setBackground(null);
        contactor_phone_et.setLayoutParams(contactorPhoneEtlp);
        View view_bottom2 = new View(EditLogisticsInfoActivity.this);
        RelativeLayout.LayoutParams viewlp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1);
        viewlp2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        view_bottom2.setBackgroundColor(getResources().getColor(R.color.line_bg_color));
        view_bottom2.setLayoutParams(viewlp2);
        contactor_phone_rl.addView(contactor_phone_tv);
        contactor_phone_rl.addView(contactor_phone_et);
        contactor_phone_rl.addView(view_bottom2);

        RelativeLayout contactor_wechat_rl = new RelativeLayout(EditLogisticsInfoActivity.this);
        LinearLayout.LayoutParams contactorWechatRLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppUtil.dip2px(this, 45));
        contactor_wechat_rl.setLayoutParams(contactorWechatRLp);
        TextView contactor_wechat_tv = new TextView(EditLogisticsInfoActivity.this);
        RelativeLayout.LayoutParams contactorWechatTvlp = new RelativeLayout.LayoutParams(AppUtil.dip2px(this, 75), RelativeLayout.LayoutParams.MATCH_PARENT);
        contactorWechatTvlp.leftMargin = AppUtil.dip2px(this, 15);
        contactorWechatTvlp.addRule(RelativeLayout.CENTER_VERTICAL);
        // WeChat label takes 7+10k.
        int idWechatTv = ++default_contact_dyn_id;
        contactor_wechat_tv.setId(idWechatTv);
        contactor_wechat_tv.setGravity(Gravity.CENTER_VERTICAL);
        contactor_wechat_tv.setText("微信");
        contactor_wechat_tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        contactor_wechat_tv.setTextColor(getResources().getColor(R.color.black));
        contactor_wechat_tv.setLayoutParams(contactorWechatTvlp);
        EditText contactor_wechat_et = new EditText(EditLogisticsInfoActivity.this);
        RelativeLayout.LayoutParams contactorWechatEtlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        contactorWechatEtlp.addRule(RelativeLayout.RIGHT_OF, default_contact_dyn_id);
        contactorWechatEtlp.addRule(RelativeLayout.CENTER_VERTICAL);
        // WeChat EditText takes 8+10k, read as index+4.
        int idWechatEt = ++default_contact_dyn_id;
        contactor_wechat_et.setId(idWechatEt);
        contactor_wechat_et.setPadding(AppUtil.dip2px(this, 17), 0, 0, 0);
        contactor_wechat_et.setGravity(Gravity.CENTER_VERTICAL);
        contactor_wechat_et.setHint("请填写联系人"+default_contact_dyn_index+"微信");
        contactor_wechat_et.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        contactor_wechat_et.setTextColor(getResources().getColor(R.color.black));
        contactor_wechat_et.setBackground(null);
        contactor_wechat_et.setLayoutParams(contactorWechatEtlp);
        View view_bottom3 = new View(EditLogisticsInfoActivity.this);
        RelativeLayout.LayoutParams viewlp3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1);
        viewlp3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        view_bottom3.setBackgroundColor(getResources().getColor(R.color.line_bg_color));
        view_bottom3.setLayoutParams(viewlp3);
        contactor_wechat_rl.addView(contactor_wechat_tv);
        contactor_wechat_rl.addView(contactor_wechat_et);
        contactor_wechat_rl.addView(view_bottom3);

        RelativeLayout contactor_qq_rl = new RelativeLayout(EditLogisticsInfoActivity.this);
        LinearLayout.LayoutParams contactorQQRLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppUtil.dip2px(this, 45));
        contactor_qq_rl.setLayoutParams(contactorQQRLp);
        TextView contactor_qq_tv = new TextView(EditLogisticsInfoActivity.this);
        RelativeLayout.LayoutParams contactorQQTvlp = new RelativeLayout.LayoutParams(AppUtil.dip2px(this, 75), RelativeLayout.LayoutParams.MATCH_PARENT);
        contactorQQTvlp.leftMargin = AppUtil.dip2px(this, 15);
        contactorQQTvlp.addRule(RelativeLayout.CENTER_VERTICAL);
        // QQ label takes 9+10k.
        int idQQTv = ++default_contact_dyn_id;
        contactor_qq_tv.setId(idQQTv);
        contactor_qq_tv.setGravity(Gravity.CENTER_VERTICAL);
        contactor_qq_tv.setText("QQ");
        contactor_qq_tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        contactor_qq_tv.setTextColor(getResources().getColor(R.color.black));
        contactor_qq_tv.setLayoutParams(contactorQQTvlp);
        EditText contactor_qq_et = new EditText(EditLogisticsInfoActivity.this);
        RelativeLayout.LayoutParams contactorQQEtlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        contactorQQEtlp.addRule(RelativeLayout.RIGHT_OF, default_contact_dyn_id);
        contactorQQEtlp.addRule(RelativeLayout.CENTER_VERTICAL);
        // QQ EditText takes 10+10k, the last id of the block; the counter stays here until the
        // next block advances it.
        int idQQEt = ++default_contact_dyn_id;
        contactor_qq_et.setId(idQQEt);
        contactor_qq_et.setPadding(AppUtil.dip2px(this, 17), 0, 0, 0);
        contactor_qq_et.setGravity(Gravity.CENTER_VERTICAL);
        contactor_qq_et.setHint("请填写联系人"+default_contact_dyn_index+"QQ");
        contactor_qq_et.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        contactor_qq_et.setTextColor(getResources().getColor(R.color.black));
        contactor_qq_et.setBackground(null);
        contactor_qq_et.setLayoutParams(contactorQQEtlp);
        View view_bottom4 = new View(EditLogisticsInfoActivity.this);
        RelativeLayout.LayoutParams viewlp4 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        viewlp4.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        view_bottom4.setBackgroundColor(getResources().getColor(R.color.line_bg_color));
        view_bottom4.setLayoutParams(viewlp4);
        contactor_qq_rl.addView(contactor_qq_tv);
        contactor_qq_rl.addView(contactor_qq_et);
        contactor_qq_rl.addView(view_bottom4);

        // The rows are stacked name, phone, WeChat, QQ inside the block, and the block goes to the
        // end of contact_dyn_lin, so screen order follows id order.
        dynLin.addView(contactor_name_rl);
        dynLin.addView(contactor_phone_rl);
        dynLin.addView(contactor_wechat_rl);
        dynLin.addView(contactor_qq_rl);

        contact_dyn_lin.addView(dynLin);
    }

    /**
     * 添加物流模式动态布局
     */
private void addLogisticsDyn() {
        // Precondition: default_logistics_dyn_id holds this block's first id, 1+8k; after the
        // block is built it holds 8+8k.
        default_logistics_dyn_index ++;
        LinearLayout dynLin = new LinearLayout(EditLogisticsInfoActivity.this);
        LinearLayout.LayoutParams dynLinlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dynLin.setId(default_logistics_dyn_id);
        dynLin.setOrientation(LinearLayout.VERTICAL);
        dynLin.setLayoutParams(dynLinlp);

        RelativeLayout logistics_mode_rl = new RelativeLayout(EditLogisticsInfoActivity.this);
        LinearLayout.LayoutParams logisticsModeRLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppUtil.dip2px(this, 45));
        logistics_mode_rl.setLayoutParams(logisticsModeRLp);
        ImageView logistics_mode_delete_img = new ImageView(EditLogisticsInfoActivity.this);
        RelativeLayout.LayoutParams logisticsModeImgLp = new RelativeLayout.LayoutParams(AppUtil.dip2px(this, 30), AppUtil.dip2px(this, 30));
        logisticsModeImgLp.leftMargin = AppUtil.dip2px(this, 15);
        logisticsModeImgLp.addRule(RelativeLayout.CENTER_VERTICAL);
        // Delete button takes 2+8k, and it is hidden for the first block built since the last
        // reset.
        logistics_mode_delete_img.setId(++default_logistics_dyn_id);
        if(default_logistics_dyn_index==1){
            logistics_mode_delete_img.setVisibility(View.GONE);
        }else {
            logistics_mode_delete_img.setVisibility(View.VISIBLE);
        }
        logistics_mode_delete_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_delete));
        logistics_mode_delete_img.setLayoutParams(logisticsModeImgLp);
        // Example: delete id 18 gives layout id 17 and position (18-2)/8 = 2, the third block.
        logistics_mode_delete_img.setOnClickListener(v -> {
            int id = v.getId();
            int layout_id = id - 1;
            // 每个物流方式块占8个id，删除按钮是块内第二个id
            int flag = (id - 2)/8;
            LinearLayout linearLayout = logistics_dyn_lin.findViewById(layout_id);
            logistics_dyn_lin.removeView(linearLayout);
            updateLogisticsLayout(flag);
        });
        TextView logistics_mode_name_tv = new TextView(EditLogisticsInfoActivity.this);
        RelativeLayout.LayoutParams logisticsModeNameTvlp = new RelativeLayout.LayoutParams(AppUtil.dip2px(this, 90), RelativeLayout.LayoutParams.MATCH_PARENT);
        logisticsModeNameTvlp.leftMargin = AppUtil.dip2px(this, 15);
        logisticsModeNameTvlp.addRule(RelativeLayout.CENTER_VERTICAL);
        logisticsModeNameTvlp.addRule(RelativeLayout.RIGHT_OF, default_logistics_dyn_id);
        // Label takes 3+8k, and the value TextView placed to its right takes 4+8k.
        logistics_mode_name_tv.setId(++default_logistics_dyn_id);
        logistics_mode_name_tv.setText("物流方式"+default_logistics_dyn_index);
        logistics_mode_name_tv.setGravity(Gravity.CENTER_VERTICAL);
        logistics_mode_name_tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        logistics_mode_name_tv.setTextColor(getResources().getColor(R.color.black));
        logistics_mode_name_tv.setLayoutParams(logisticsModeNameTvlp);
        TextView logistics_mode_value_tv = new TextView(EditLogisticsInfoActivity.this);
        RelativeLayout.LayoutParams logisticsModeValueTvlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        logisticsModeValueTvlp.addRule(RelativeLayout.RIGHT_OF, default_logistics_dyn_id);
        logisticsModeValueTvlp.addRule(RelativeLayout.CENTER_VERTICAL);
        // Value TextView takes 4+8k; picker results and submit read the mode text from this id.
        logistics_mode_value_tv.setId(++default_logistics_dyn_id);
        logistics_mode_value_tv.setHint("请选择");
        logistics_mode_value_tv.setGravity(Gravity.CENTER_VERTICAL);
        logistics_mode_value_tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        logistics_mode_value_tv.setTextColor(getResources().getColor(R.color.black));
        logistics_mode_value_tv.setBackground(null);
        logistics_mode_value_tv.setLayoutParams(logisticsModeValueTvlp);
        // The arrow image gets no id and does not use up a number from the counter.
        ImageView logistics_mode_right_img = new ImageView(EditLogisticsInfoActivity.this);
        RelativeLayout.LayoutParams logistics_mode_right_img_lp = new RelativeLayout.LayoutParams(AppUtil.dip2px(this, 40), ViewGroup.LayoutParams.WRAP_CONTENT);
        logistics_mode_right_img_lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        logistics_mode_right_img_lp.addRule(RelativeLayout.CENTER_VERTICAL);
        logistics_mode_right_img.setImageDrawable(getResources().getDrawable(R.drawable.right));
        logistics_mode_right_img.setLayoutParams(logistics_mode_right_img_lp);
        View view_bottom5 = new View(EditLogisticsInfoActivity.this);
        RelativeLayout.LayoutParams viewlp5 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1);
        viewlp5.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        view_bottom5.setBackgroundColor(getResources().getColor(R.color.line_bg_color));
        view_bottom5.setLayoutParams(viewlp5);
        logistics_mode_rl.addView(logistics_mode_delete_img);
        logistics_mode_rl.addView(logistics_mode_name_tv);
        logistics_mode_rl.addView(logistics_mode_value_tv);
        logistics_mode_rl.addView(logistics_mode_right_img);
        logistics_mode_rl.addView(view_bottom5);
        // Records which value TextView the picker result belongs to, then opens the same
        // DialogActivity picker the top row uses.
        logistics_mode_rl.setOnClickListener(v -> {
            logistics_mode_selected = logistics_mode_value_tv.getId();
            Intent intent = new Intent(EditLogisticsInfoActivity.this, DialogActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("lable", 19);
            if (logistics_type != null && logistics_type.size() > 0) {
                bundle.putSerializable("logistics_type", (Serializable) logistics_type);
                intent.putExtra("bundle", bundle);
                startActivityForResult(intent, CHOOSE_LOGISTICSMODE_REQUEST_CODE);
            } else {
                showToast("暂无物流方式信息");
            }

        });
        RelativeLayout export_volume_rl = new RelativeLayout(EditLogisticsInfoActivity.this);
        LinearLayout.LayoutParams exportVolumeRLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppUtil.dip2px(this, 45));
        export_volume_rl.setLayoutParams(exportVolumeRLp);
        TextView export_volume_title_tv = new TextView(EditLogisticsInfoActivity.this);
        RelativeLayout.LayoutParams exportVolumeTitleTvlp = new RelativeLayout.LayoutParams(AppUtil.dip2px(this, 90), RelativeLayout.LayoutParams.MATCH_PARENT);
        exportVolumeTitleTvlp.leftMargin = AppUtil.dip2px(this, 15);
        exportVolumeTitleTvlp.addRule(RelativeLayout.CENTER_VERTICAL);
        // Volume label takes 5+8k, and its EditText to the right takes 6+8k.
        export_volume_title_tv.setId(++default_logistics_dyn_id);
        export_volume_title_tv.setText("年出口货量");
        export_volume_title_tv.setGravity(Gravity.CENTER_VERTICAL);
        export_volume_title_tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        export_volume_title_tv.setTextColor(getResources().getColor(R.color.black));
        export_volume_title_tv.setLayoutParams(exportVolumeTitleTvlp);
        EditText export_volume_value_et = new EditText(EditLogisticsInfoActivity.this);
        RelativeLayout.LayoutParams exportVolumeValueEtlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        exportVolumeValueEtlp.addRule(RelativeLayout.RIGHT_OF, default_logistics_dyn_id);
        exportVolumeValueEtlp.addRule(RelativeLayout.CENTER_VERTICAL);
        // Volume EditText takes 6+8k, read as index+2.
        export_volume_value_et.setId(++default_logistics_dyn_id);
        export_volume_value_et.setPadding(0, 0, 0, 0);
        export_volume_value_et.setGravity(Gravity.CENTER_VERTICAL);
        export_volume_value_et.setHint("请输入物流方式"+default_logistics_dyn_index+"的年出口货量");
        export_volume_value_et.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        export_volume_value_et.setTextColor(getResources().getColor(R.color.black));
        export_volume_value_et.setBackground(null);
        export_volume_value_et.setLayoutParams(exportVolumeValueEtlp);
        View view_bottom6 = new View(EditLogisticsInfoActivity.this);
        RelativeLayout.LayoutParams viewlp6 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1);
        viewlp6.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        view_bottom6.setBackgroundColor(getResources().getColor(R.color.line_bg_color));
        view_bottom6.setLayoutParams(viewlp6);
        export_volume_rl.addView(export_volume_title_tv);
        export_volume_rl.addView(export_volume_value_et);
        export_volume_rl.addView(view_bottom6);


        RelativeLayout export_amount_rl = new RelativeLayout(EditLogisticsInfoActivity.this);
        LinearLayout.LayoutParams exportAmountRLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppUtil.dip2px(this, 45));
        export_amount_rl.setLayoutParams(exportAmountRLp);
        TextView export_amount_title_tv = new TextView(EditLogisticsInfoActivity.this);
        RelativeLayout.LayoutParams exportAmountTitleTvlp = new RelativeLayout.LayoutParams(AppUtil.dip2px(this, 90), RelativeLayout.LayoutParams.MATCH_PARENT);
        exportAmountTitleTvlp.leftMargin = AppUtil.dip2px(this, 15);
        exportAmountTitleTvlp.addRule(RelativeLayout.CENTER_VERTICAL);
        // Amount label takes 7+8k.
        export_amount_title_tv.setId(++default_logistics_dyn_id);
        export_amount_title_tv.setText("年出口金额");
        export_amount_title_tv.setGravity(Gravity.CENTER_VERTICAL);
        export_amount_title_tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        export_amount_title_tv.setTextColor(getResources().getColor(R.color.black));
        export_amount_title_tv.setLayoutParams(exportAmountTitleTvlp);
        EditText export_amount_value_et = new EditText(EditLogisticsInfoActivity.this);
        RelativeLayout.LayoutParams lpExportAmountValueEt = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lpExportAmountValueEt.addRule(RelativeLayout.RIGHT_OF, default_logistics_dyn_id);
        lpExportAmountValueEt.addRule(RelativeLayout.CENTER_VERTICAL);
        // Amount EditText takes 8+8k, the last id of the block.
        export_amount_value_et.setId(++default_logistics_dyn_id);
        export_amount_value_et.setPadding(0, 0, 0, 0);
        export_amount_value_et.setGravity(Gravity.CENTER_VERTICAL);
        export_amount_value_et.setHint("请输入物流方式"+default_logistics_dyn_index+"的年出口金额");
        export_amount_value_et.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        export_amount_value_et.setTextColor(getResources().getColor(R.color.black));
        export_amount_value_et.setBackground(null);
        export_amount_value_et.setLayoutParams(lpExportAmountValueEt);
        View view_bottom7 = new View(EditLogisticsInfoActivity.this);
        RelativeLayout.LayoutParams lpView7 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        lpView7.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        view_bottom7.setBackgroundColor(getResources().getColor(R.color.line_bg_color));
        view_bottom7.setLayoutParams(lpView7);
        export_amount_rl.addView(export_amount_title_tv);
        export_amount_rl.addView(export_amount_value_et);
        export_amount_rl.addView(view_bottom7);

        // Stacks mode, volume and amount rows, and adds the block to the end of logistics_dyn_lin.
        dynLin.addView(logistics_mode_rl);
        dynLin.addView(export_volume_rl);
        dynLin.addView(export_amount_rl);

        logistics_dyn_lin.addView(dynLin);
    }

    /**
     * 更新联系人动态布局
     */
    private void updateContactLayout(int pos){
        // pos is the block's position, computed from its delete button id. The values of the
        // other blocks are read from their views into contactsList, and the rebuilt blocks show
        // them.
        List<EditLogisticsModel.DataBean.CompanyDataBean.Contact> remaining = new ArrayList<>();
        // Iterates over the old count, reading every surviving block at its old ids; those ids
        // stay in place until removeAllViews below.
        for(int i=0;i<contact_dyn_count;i++){
            if(i == pos) {
                continue;
            }
            // Block i's name EditText under the 10-per-block layout, with phone, WeChat and QQ at
            // +2, +4 and +6.
            int index = 4 + 10 * i;
            EditLogisticsModel.DataBean.CompanyDataBean.Contact contact = new EditLogisticsModel.DataBean.CompanyDataBean.Contact();
            contact.setContacts_name(((EditText) contact_dyn_lin.findViewById(index)).getText().toString());
            contact.setTel(((EditText) contact_dyn_lin.findViewById(index + 2)).getText().toString());
            contact.setWechat(((EditText) contact_dyn_lin.findViewById(index + 4)).getText().toString());
            contact.setQq(((EditText) contact_dyn_lin.findViewById(index + 6)).getText().toString());
            remaining.add(contact);
        }
        // The surviving values become the source list, so the rebuilt blocks show them renumbered
        // without a gap.
        contactsList = remaining;
        // Views are cleared only after all values are read; clearing first would lose the unsaved
        // text.
        contact_dyn_lin.removeAllViews();
        // The counters go back to their starting values so updateContactDetail rebuilds with ids
        // from 1 and labels from 1.
        default_contact_dyn_index = 0;
        default_contact_dyn_id = 1;
        updateContactDetail();
    }

    /**
     * 更新联系人数据
     */
    private void updateContactDetail(){
        // Precondition: container empty, id counter 1 and index 0, as at first load or after
        // updateContactLayout resets them.
        if(contactsList!=null && contactsList.size()>0){
            int index = 4;
            // The count is set to the list size, so the submit and rebuild loops cover exactly the
            // blocks built here.
            contact_dyn_count = contactsList.size();
            for(int i=0;i<contact_dyn_count;i++) {
                if(i != 0) {
                    // Moves from the previous block's last id, 10k, to 1+10k before the block is
                    // built, just as the add button does.
                    default_contact_dyn_id++;
                    index = index + 4;
                }
                // The block is built first and then filled, since the EditTexts must exist before
                // findViewById can reach them.
                addContactDyn();
                EditLogisticsModel.DataBean.CompanyDataBean.Contact contact = contactsList.get(i);
                ((EditText) contact_dyn_lin.findViewById(index)).setText(contact.getContacts_name());
                ((EditText) contact_dyn_lin.findViewById(index + 2)).setText(contact.getTel());
                ((EditText) contact_dyn_lin.findViewById(index + 4)).setText(contact.getWechat());
                // Moves index from the name id to the QQ id, 10+10k, before the QQ field is
                // filled.
                index = index + 6;
                ((EditText) contact_dyn_lin.findViewById(index)).setText(contact.getQq());
            }
        }else {
            // With no saved contacts, one blank block is shown and counted so submit reads it.
            contact_dyn_count = 1;
            addContactDyn();
        }
    }

    /**
     * 更新物流方式动态布局
     */
    private void updateLogisticsLayout(int pos){
        // pos is the block's position. The other blocks' values are read from their views into
        // logisticsList, and the whole container is rebuilt from that list.
        List<EditLogisticsModel.DataBean.CompanyDataBean.LogisticsMode> remaining = new ArrayList<>();
        // Same read-then-rebuild pattern as contacts, using the 8-per-block layout.
        for(int i=0;i<logistics_dyn_count;i++){
            if(i == pos) {
                continue;
            }
            // Block i's mode TextView, with volume and amount EditTexts at +2 and +4.
            int index = 4 + 8 * i;
            EditLogisticsModel.DataBean.CompanyDataBean.LogisticsMode mode = new EditLogisticsModel.DataBean.CompanyDataBean.LogisticsMode();
            mode.setLogistics_mode(((TextView) logistics_dyn_lin.findViewById(index)).getText().toString());
            mode.setExport_volume(((EditText) logistics_dyn_lin.findViewById(index + 2)).getText().toString());
            mode.setExport_amount(((EditText) logistics_dyn_lin.findViewById(index + 4)).getText().toString());
            remaining.add(mode);
        }
        // Values are saved into logisticsList before the views are cleared and the counters go
        // back to their starting values.
        logisticsList = remaining;
        logistics_dyn_lin.removeAllViews();
        default_logistics_dyn_index = 0;
        default_logistics_dyn_id = 1;
        updateLogisticsDetail();
    }

    /**
     * 更新物流方式数据
     */
    private void updateLogisticsDetail(){
        // Expects an empty container with id counter 1 and index 0, set by the field defaults or
        // by updateLogisticsLayout.
        if(logisticsList!=null && logisticsList.size()>0){
            int index = 4;
            // The count follows the list size so every block built here is later read back.
            logistics_dyn_count = logisticsList.size();
            for(int i=0;i<logistics_dyn_count;i++) {
                if(i != 0) {
                    // Moves from 8k to 1+8k, the next block's first id, as the add button does.
                    default_logistics_dyn_id++;
                    index = index + 4;
                }
                // Builds the block before filling it so its views can be found by id.
                addLogisticsDyn();
                EditLogisticsModel.DataBean.CompanyDataBean.LogisticsMode logisticsMode = logisticsList.get(i);
                ((TextView) logistics_dyn_lin.findViewById(index)).setText(logisticsMode.getLogistics_mode());
                ((EditText) logistics_dyn_lin.findViewById(index + 2)).setText(logisticsMode.getExport_volume());
                // Moves from the mode id 4+8k to the amount id 8+8k.
                index = index + 4;
                ((EditText) logistics_dyn_lin.findViewById(index)).setText(logisticsMode.getExport_amount());
            }
        }else {
            // With no saved modes, one blank block is built and counted.
            logistics_dyn_count = 1;
            addLogisticsDyn();
        }
    }

    /**
     * 清空上一次添加的联系人和物流方式数据
     */
    private void clearLastInfo(){
        // Resets everything one submit collected, so after a failed attempt the next tap rebuilds
        // contacts and logistics from the current views rather than appending to old rows.
        contacts = "";
        logisticsMode = "";
        lastLogisticsList.clear();
        lastContactsList.clear();
    }
}
