/*
 * Shows a searchable multi-select list of regions fetched from the server, either export countries
 * (level_type 0) or branch-office cities (any other value). onCreate reads level_type and the
 * preselected list from the intent into a static field, then runs initViews, initData and
 * initListener in that order. The response callback in initData builds the adapter around the
 * downloaded list and that same static selection list. Searching gives the adapter a filtered
 * copy, and the cancel view puts the full list back. Submit returns the static list for the
 * current mode as the activity result.
 */
package com.obtania.salesmanage.ui.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.salesmanage.BaseActivity;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.adapter.MultipleChoiceAdapter;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.model.EditLogisticsModel;
import com.obtania.salesmanage.model.RegionModel;
import com.obtania.salesmanage.ui.view.CustomToast;
import com.obtania.salesmanage.ui.view.regionselectview.RegionBean;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.SharePreferencesUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class MultipleChoiceActivity extends BaseActivity {

    private ImageView back;
    private Button submit;
    private EditText search_et;
    private TextView cancel;
    private PullToRefreshListView my_list;
    private SharePreferencesUtil sp;
    private RequestQueue requestQueue;
    private List<RegionBean> regionBeanList;
    private int level_type;
    private ScrollView empty;
    private TextView emptyText;
    private String searchKey;
    private List<RegionBean> tempRegionBeanList;
    private MultipleChoiceAdapter multipleChoiceAdapter;
    /**
     * Static, so these lists are shared by every instance; each holds whatever the caller passed,
     * is handed by reference to the adapter, and is returned on submit.
     */
    public static List<EditLogisticsModel.DataBean.CompanyDataBean.CommonInfo> selected_companies;
    public static List<EditLogisticsModel.DataBean.CompanyDataBean.CommonInfo> selected_exports;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multiplechoice);

        sp = SharePreferencesUtil.getInstance();
        requestQueue = HelperVolley.getInstance().getRequestQueue();

        // Defaults to -1 when the extra is missing, which takes the city branch below; the same
        // value is later sent as level_type in the request URL.
        level_type = getIntent().getIntExtra("level_type", -1);//0--出口国家 其他--分公司所在城市
        if (level_type == 0) {
            setTitle("选择出口国家");
            // Null if the caller supplied no such extra; the cast is unchecked.
            selected_exports = (List<EditLogisticsModel.DataBean.CompanyDataBean.CommonInfo>) getIntent().getSerializableExtra("selected_exports");
        } else {
            setTitle("选择分公司所在城市");
            selected_companies = (List<EditLogisticsModel.DataBean.CompanyDataBean.CommonInfo>) getIntent().getSerializableExtra("selected_companies");
        }

        initViews();
        initData();
        initListener();
    }

    private void initViews() {
        back = findViewById(R.id.fahui);
        back.setVisibility(View.VISIBLE);
        submit = findViewById(R.id.RButton);
        submit.setVisibility(View.VISIBLE);
        submit.setText("确定");
        if (level_type == 0) {
            setTitle("选择出口国家");
        } else {
            setTitle("选择分公司所在城市");
        }
        search_et = findViewById(R.id.search_et);
        cancel = findViewById(R.id.cancel);
        my_list = findViewById(R.id.my_list);
        // Pull-to-refresh is turned off, so the list is loaded only once, in initData.
        my_list.setMode(PullToRefreshBase.Mode.DISABLED);
        emptyText = findViewById(R.id.emptyText);
        empty = findViewById(R.id.empty);
    }

    private void initListener() {
        //关闭当前页面
        back.setOnClickListener(view -> {
            finish();
        });

        // Clears the query and gives the adapter the full downloaded list again; before the first
        // successful load the adapter is null, so only the text and label are reset.
        cancel.setOnClickListener(view -> {
            search_et.setText("");
            cancel.setText("取消");
            if (multipleChoiceAdapter != null) {
                multipleChoiceAdapter.setList(regionBeanList);
                my_list.setAdapter(multipleChoiceAdapter);
                multipleChoiceAdapter.notifyDataSetChanged();
            }
        });

        // Returns only the static list for the current mode, in whatever state it holds when the
        // button is pressed.
        submit.setOnClickListener(view -> {
            Intent intent = new Intent();
            if (level_type == 0) {
                intent.putExtra("selected_exports", (Serializable) selected_exports);
            } else {
                intent.putExtra("selected_companies", (Serializable) selected_companies);
            }
            setResult(RESULT_OK, intent);
            finish();
        });

        //搜索
        search_et.setOnEditorActionListener((v, actionId, event) -> {
            // Runs for every editor action, not only search, so the label changes as soon as any
            // keyboard action fires.
            cancel.setText("确定");
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                searchKey = search_et.getText().toString().trim();
                // A blank query, or no loaded data, returns without touching the current list.
                if (!TextUtils.isEmpty(searchKey) && regionBeanList != null) {
                    tempRegionBeanList = new ArrayList<RegionBean>();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // Keeps names that contain the query as a case-sensitive substring, e.g.
                        // the key "an" keeps "Japan" and drops "Chile"; the loop below does the
                        // same below API 24, where streams are unavailable.
                        tempRegionBeanList = regionBeanList.stream().filter(bean -> bean.getName().contains(searchKey)
                        ).collect(Collectors.toList());
                    } else {
                        //过滤数据
                        for (RegionBean list : regionBeanList) {
                            if (list.getName().contains(searchKey)) {
                                tempRegionBeanList.add(list);
                            }
                        }
                    }

                    my_list.setVisibility(View.VISIBLE);
                    // With no match the empty-text view is attached, and the adapter still
                    // receives the empty list so the old rows disappear.
                    if (tempRegionBeanList == null || tempRegionBeanList.size() <= 0) {
                        my_list.setEmptyView(emptyText);
                    }
                    if (multipleChoiceAdapter != null) {
                        multipleChoiceAdapter.setList(tempRegionBeanList);
                        multipleChoiceAdapter.notifyDataSetChanged();
                    }
                } else {
                    return false;
                }
            }
            // Returning false leaves the event unconsumed, so the keyboard still handles it.
            return false;
        });
    }

    private void initData() {
        showLoadingDialog();
        // The user token is read from the shared preferences and sent in the query string together
        // with the mode.
        String url = Constants.GET_REGION_INFO + "&level_type=" + level_type + "&token=" + sp.getStringValue(Constants.USERTOKEN);
        MyJsonObjectRequest jsonRequest = new MyJsonObjectRequest(url,
                response -> {
                    // Pairs with showLoadingDialog above; the error callback dismisses it too, so
                    // the dialog closes on either outcome.
                    cacelWaitingDialog();
                    try {
                        Gson gson = new Gson();
                        RegionModel regionModel = gson.fromJson(response.toString(), RegionModel.class);
                        if (regionModel.getResult() == 0 && regionModel != null) {
                            regionBeanList = regionModel.getData();
                            if (regionBeanList != null && regionBeanList.size() > 0) {
                                // Countries get adapter level 0 and cities level 2, each with the
                                // static selection list for its mode.
                                if (level_type == 0) {
                                    multipleChoiceAdapter = new MultipleChoiceAdapter(this, regionBeanList, selected_exports);
                                    multipleChoiceAdapter.setLevel_type(0);
                                } else {
                                    multipleChoiceAdapter = new MultipleChoiceAdapter(this, regionBeanList, selected_companies);
                                    multipleChoiceAdapter.setLevel_type(2);
                                }
                                my_list.setAdapter(multipleChoiceAdapter);
                            }else {
                                // A successful but empty result shows the scroll-view placeholder
                                // instead of a list.
                                my_list.setEmptyView(empty);
                            }
                        }
                    } catch (Exception e) {
                        // A parse failure leaves regionBeanList as it was, so on a first load
                        // search and cancel do nothing.
                        e.printStackTrace();
                    }
                },
                error -> {
                    cacelWaitingDialog();
                    CustomToast.showToast(this, R.drawable.baicha, "获取初始数据失败，请稍后再试");
                }
        );
        // Volley does not cache this response, so each opening fetches fresh data.
        jsonRequest.setShouldCache(false);
        requestQueue.add(jsonRequest);
    }
}
