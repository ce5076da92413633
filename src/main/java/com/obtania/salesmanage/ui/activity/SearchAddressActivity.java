/*
 * Lets the user pick a place and hands its name, latitude and longitude back to the calling screen
 * through setResult with GET_ADDRESS_RESULT_CODE before finishing. A keyboard search runs two
 * lookups in a chain: searchFromServer first asks the backend for matching customer records and
 * holds them in recommendList. Its response or error then starts a city POI search through
 * searchAdress. onGetPoiResult merges both sets into suggestAddress, putting server records ahead
 * of POIs. Saved history from HistoryDBHelper is shown both as a list and as clickable chips, and
 * only a picked suggestion is written to that history.
 */
package com.obtania.salesmanage.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiDetailSearchResult;
import com.baidu.mapapi.search.poi.PoiIndoorResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.google.android.flexbox.FlexboxLayout;
import com.obtania.salesmanage.BaseActivity;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.TLocationHistory;
import com.obtania.salesmanage.adapter.AddressAdapter;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.HistoryDBHelper;
import com.obtania.salesmanage.utils.SharePreferencesUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 地图搜索地址界面
 */
public class SearchAddressActivity extends BaseActivity implements OnGetPoiSearchResultListener {
    /**
     * The search input; only its keyboard search action starts a lookup, while plain typing just
     * switches the visible panels.
     */
    private EditText keyWorldsView;
    private Button confirm;
    /**
     * Replaced in initViews by the database contents; the clear button empties this same list and
     * then notifies historyAddressAdapter, which was built from it.
     */
    private List<TLocationHistory> historyAddress = new ArrayList<>();// 填充地址的集合
    /**
     * Holds the current suggestions; onGetPoiResult rebuilds it with server records first and POI
     * results after them.
     */
    private final List<TLocationHistory> suggestAddress = new ArrayList<>();
    private ListView historyAddressList;// 显示地址的ListView
    private PoiSearch mPoiSearch = null;
    /**
     * Used as the result code, not a request code: 0x12d is 301 in decimal, and every pick path
     * passes it to setResult.
     */
    public static final int GET_ADDRESS_RESULT_CODE = 0x12d;// 返回选择地址的状态码
    private LinearLayout historyAddressLayout;
    private View clearHistoryAddress;
    private ListView suggestAddressList;
    private LinearLayout suggestAddressLayout;
    /**
     * Read from preferences under Constants.CITY; searchAdress sends an empty string when this is
     * null.
     */
    private String city;// 要搜索的城市的名称
    private ImageView back;
    private AddressAdapter historyAddressAdapter;// 历史地址适配器
    private AddressAdapter suggestAddressAdapter;// 建议地址适配器
    HistoryDBHelper dbHelper;
    SharePreferencesUtil sp;
    private ViewGroup search_history_list;
    /**
     * Shared by searchFromServer and onDestroy, so a request still pending when the screen closes
     * is cancelled.
     */
    private static final String TAG_REQUEST_GET_RECOMMEND = "GET_RECOMMEND";
    /**
     * Carries server records from the network response to the later POI callback; onGetPoiResult
     * copies it into suggestAddress and then clears it.
     */
    private final List<TLocationHistory> recommendList = new ArrayList<>();

    /**
     * 初始化控件
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_address);
        // Must run before initViews, which dereferences every field set here.
        findViews();
        initViews();
    }

    /**
     * 初始化视图
     */
    private void findViews() {
        keyWorldsView = findViewById(R.id.searchkey);
        confirm = findViewById(R.id.search);
        back = findViewById(R.id.fahui);
        historyAddressList = findViewById(R.id.history_list);
        historyAddressLayout = findViewById(R.id.history_list_layout);
        clearHistoryAddress = findViewById(R.id.clear_history);
        suggestAddressList = findViewById(R.id.suggest_list);
        suggestAddressLayout = findViewById(R.id.suggest_list_layout);
        search_history_list = findViewById(R.id.search_history_list);
    }

    private void initViews() {
        // Registering this activity as the listener routes search results to onGetPoiResult.
        mPoiSearch = PoiSearch.newInstance();
        mPoiSearch.setOnGetPoiSearchResultListener(this);
        sp = SharePreferencesUtil.getInstance();
        city = sp.getStringValue(Constants.CITY);
        dbHelper = HistoryDBHelper.getInstance();
        setTitle("地图获客");
        /**
         * 建议地址列表初始化
         */
        suggestAddressAdapter = new AddressAdapter(this, suggestAddress);
        suggestAddressList.setDivider(new ColorDrawable(Color.TRANSPARENT));
        suggestAddressList.setDividerHeight(1);
        suggestAddressList.setAdapter(suggestAddressAdapter);
        // list点击事件
        suggestAddressList.setOnItemClickListener((parent, view, position, id) -> {
            TLocationHistory find = suggestAddress.get(position);
            dbHelper.insertLocation(find);
            Intent selectedAddress = new Intent();
            selectedAddress.putExtra("address", find.getNAME());
            selectedAddress.putExtra("latitude", find.getLATITUDE());
            selectedAddress.putExtra("longitude", find.getLONGITUDE());
            setResult(GET_ADDRESS_RESULT_CODE, selectedAddress);
            finish();
        });
        // 输入框监听
        keyWorldsView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit switches back to the history panel and hides stale suggestions, even
                // when history is empty.
                historyAddressLayout.setVisibility(View.VISIBLE);
                suggestAddressLayout.setVisibility(View.GONE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // 搜索按钮点击事件
        keyWorldsView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true consumes the search action; any other action returns false so
                // default handling still applies.
                if (EditorInfo.IME_ACTION_SEARCH == actionId) {
                    Editable keyWorlds = keyWorldsView.getText();
                    if (keyWorlds != null && keyWorlds.length() > 0) {
                        // The lookup is asynchronous, so suggestions are cleared and the panel
                        // shown at once; they refill when onGetPoiResult runs.
                        searchFromServer(keyWorlds.toString());
                        suggestAddress.clear();
                        suggestAddressAdapter.notifyDataSetChanged();
                        suggestAddressLayout.setVisibility(View.VISIBLE);
                        historyAddressLayout.setVisibility(View.GONE);
                    } else {
                        // With an empty query the history panel is revealed only when there is at
                        // least one saved entry.
                        if (historyAddress != null && historyAddress.size() != 0) {
                            historyAddressLayout.setVisibility(View.VISIBLE);
                        }
                        suggestAddressLayout.setVisibility(View.GONE);
                    }
                    return true;
                }
                return false;
            }
        });
        historyAddress = dbHelper.getAllLocation();
        if (historyAddress != null) {
            historyAddress.size();
        }
        historyAddressAdapter = new AddressAdapter(this, historyAddress);
        historyAddressList.setAdapter(historyAddressAdapter);
        historyAddressList.setOnItemClickListener((parent, view, position, id) -> {
            TLocationHistory find = historyAddress.get(position);
            Intent selectedAddress = new Intent();
            selectedAddress.putExtra("address", find.getNAME());
            selectedAddress.putExtra("latitude", find.getLATITUDE());
            selectedAddress.putExtra("longitude", find.getLONGITUDE());
            setResult(GET_ADDRESS_RESULT_CODE, selectedAddress);
            finish();
        });
        // Builds the chip row from the same entries the history list shows.
        setHistoryNew(historyAddress);
        // Clears the input, which fires onTextChanged and so switches the screen back to history.
        confirm.setOnClickListener(v -> keyWorldsView.setText(""));
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(v -> finish());// 返回按钮监听
        clearHistoryAddress.setOnClickListener(v -> {
            // 当清空按钮被点击
            dbHelper.clearLocationHistorys();
            historyAddress.clear();
            historyAddressAdapter.notifyDataSetChanged();
            // Passing null leaves the chip container empty, since setHistoryNew removes all views
            // before adding any.
            setHistoryNew(null);
        });
    }


    /**
     * 设置历史浏览
     */
    private void setHistoryNew(List<TLocationHistory> historys) {
        // Removing old chips first keeps repeated calls from stacking duplicates.
        search_history_list.removeAllViews();
        if (historys != null && historys.size() > 0) {
            for (TLocationHistory bean : historys) {
                View view = createHistoryView(this, bean);
                search_history_list.addView(view);
            }
        }
    }

    /**
     * 创建历史浏览
     */
    private View createHistoryView(Context context, TLocationHistory bean) {
        TextView textView = new TextView(context);
        textView.setMaxLines(1);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setTextSize(12);
        textView.setTextColor(0xFF666666);
        String text = bean.getNAME();
        textView.setText(text);
        textView.setBackgroundResource(R.drawable.drawable_bg_for_ecer_app_search_history_item);
        // Vertical padding is half the horizontal value by integer division; for example 25 px
        // horizontal gives 12 px vertical.
        int padingH = dp2pxBase(10);
        int padingV = padingH / 2;
        textView.setPadding(padingH, padingV, padingH, padingV);
        // Like a history list pick, a chip returns its place directly without writing to the
        // database.
        textView.setOnClickListener(v -> {
            Intent selectedAddress = new Intent();
            selectedAddress.putExtra("address", bean.getNAME());
            selectedAddress.putExtra("latitude", bean.getLATITUDE());
            selectedAddress.putExtra("longitude", bean.getLONGITUDE());
            setResult(GET_ADDRESS_RESULT_CODE, selectedAddress);
            finish();
        });
        // Width wraps the name, height is fixed at 30 dp, and the right and bottom margins space
        // the chips inside the FlexboxLayout rows.
        FlexboxLayout.LayoutParams lp = new FlexboxLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp2pxBase(30));
        lp.rightMargin = dp2pxBase(10);
        lp.bottomMargin = dp2pxBase(10);
        textView.setLayoutParams(lp);
        return textView;
    }

    @Override
    public void onGetPoiResult(PoiResult poiResult) {
        // Closes the loading dialog that searchFromServer opened at the start of this search
        // chain.
        cacelWaitingDialog();
        // Server records go in first and recommendList is emptied, so the next search starts with
        // no leftovers.
        suggestAddress.clear();
        suggestAddress.addAll(recommendList);
        recommendList.clear();
        // The "not found" toast appears only when the server supplied nothing either; with two
        // server records and no POI hits, those two still show without a toast.
        if (poiResult == null || poiResult.error == SearchResult.ERRORNO.RESULT_NOT_FOUND) {
            if (suggestAddress.size() <= 0) {
                Toast.makeText(this, "未找到结果", Toast.LENGTH_SHORT).show();
            }
            suggestAddressAdapter.notifyDataSetChanged();
            return;
        }
        if (poiResult.error == SearchResult.ERRORNO.NO_ERROR) {
            List<PoiInfo> list = poiResult.getAllPoi();
            if (list != null && list.size() != 0) {
                for (int i = 0; i < list.size(); i++) {
                    PoiInfo poiInfo = list.get(i);
                    // POIs without coordinates are skipped because every pick path returns
                    // latitude and longitude.
                    if (poiInfo.location == null) {
                        continue;
                    }
                    TLocationHistory newItem = new TLocationHistory();
                    newItem.setNAME(poiInfo.name);
                    newItem.setADDRESS(poiInfo.address);
                    newItem.setLONGITUDE(poiInfo.location.longitude);
                    newItem.setLATITUDE(poiInfo.location.latitude);
                    // NOTE1 keeps the POI uid, whereas server records store an empty string there.
                    newItem.setNOTE1(poiInfo.uid);
                    suggestAddress.add(newItem);
                }
            } else if (suggestAddress.size() <= 0) {
                Toast.makeText(this, "未找到结果", Toast.LENGTH_SHORT).show();
            }
        } else {
            if (suggestAddress.size() <= 0) {
                Toast.makeText(this, "未找到结果", Toast.LENGTH_SHORT).show();
            }
        }
        suggestAddressAdapter.notifyDataSetChanged();
    }

    /**
     * Only the city search is used, so the detail and indoor callbacks do nothing.
     */
    @Override
    public void onGetPoiDetailResult(PoiDetailResult poiDetailResult) {
    }

    @Override
    public void onGetPoiDetailResult(PoiDetailSearchResult poiDetailSearchResult) {

    }

    @Override
    public void onGetPoiIndoorResult(PoiIndoorResult poiIndoorResult) {
    }

    /**
     * 查找地址
     */
    public void searchAdress(String key, int num) {
        // Always asks for the first page (pageNum 0), with num results per page as chosen by the
        // server response or the default of 12.
        mPoiSearch.searchInCity((new PoiCitySearchOption())
                .city(city == null ? "" : city)
                .keyword(key)
                .pageCapacity(num)
                .pageNum(0));
    }

    private void searchFromServer(String keyWords) {
        // Cleared up front so a new search does not merge records from an earlier response.
        recommendList.clear();
        // Passes the query to the suggestion adapter before results arrive.
        suggestAddressAdapter.keywords = keyWords;
        showLoadingDialog();
        String encodedKeyWords;
        // Java always supports UTF-8, so the raw-keyword fallback is not reached in practice.
        try {
            encodedKeyWords = URLEncoder.encode(keyWords, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            encodedKeyWords = keyWords;
        }
        // The endpoint name and query parameters are appended directly to Constants.BASE_URL, with
        // the user token read from preferences.
        String urlStr = Constants.BASE_URL + "getcheckcustomer" + "&kw=" + encodedKeyWords
                + "&token=" + SharePreferencesUtil.getInstance().getStringValue(Constants.USERTOKEN);
        MyJsonObjectRequest runSportStatusRequest = new MyJsonObjectRequest(
                urlStr, response -> {
            // Default POI page size; it becomes the server's data.num when result is 0, and stays
            // 12 otherwise.
            int num = 12;
            try {
                int code = response.optInt("result", -1);
                // Any other result code leaves recommendList empty, and the POI search still runs
                // with 12.
                if (code == 0) {
                    JSONObject data = response.optJSONObject("data");
                    JSONArray customerList = data.optJSONArray("customer_list");
                    for (int i = 0; i < customerList.length(); i++) {
                        JSONObject jsonObject = customerList.optJSONObject(i);
                        TLocationHistory record = new TLocationHistory();
                        // Marks the entry as a server customer record, as opposed to a POI built
                        // in onGetPoiResult.
                        record.isCompany = true;
                        record.setNAME(jsonObject.optString("cn_name", ""));
                        record.setADDRESS(jsonObject.optString("addr", ""));
                        // Missing coordinates fall back to 0 through optDouble's default.
                        record.setLATITUDE(jsonObject.optDouble("lat", 0));
                        record.setLONGITUDE(jsonObject.optDouble("lng", 0));
                        record.setId(jsonObject.optLong("cid", 0));
                        record.setNOTE1("");// 百度搜索须要的UID，此处设置为空
                        record.setNOTE2("");
                        record.setNOTE3("");
                        recommendList.add(record);
                    }
                    num = data.optInt("num", 12);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            searchAdress(keyWords, num);
        },
                error -> searchAdress(keyWords, 12));
        // Caching is off, so each keyword search reaches the server.
        runSportStatusRequest.setShouldCache(false);
        runSportStatusRequest.setTag(TAG_REQUEST_GET_RECOMMEND);// 设置Tag
        HelperVolley.getInstance().getRequestQueue().add(runSportStatusRequest);
    }

    @Override
    protected void onDestroy() {
        // Releases the POI search and cancels the tagged request before the activity is torn down,
        // so neither callback arrives afterwards.
        mPoiSearch.destroy();
        HelperVolley.getInstance().getRequestQueue().cancelAll(TAG_REQUEST_GET_RECOMMEND);
        super.onDestroy();
    }
}
