/*
 * Shows one group of the user's customers on a Baidu map around the device's position, with a
 * nearest-first list and a detail card for the chosen customer. The launch tag picks the
 * checkstatus filter. The first accepted location fix after localMe sorts the list, may recenter
 * the map and calls searchCustomersWithAPI. That search refills customerList, rebuilds the adapter
 * and redraws the markers through showGonghai. A list tap, or a marker tap handled by click, sets
 * selectCustom and the end coordinates, highlights the point with dingwei and fills the card with
 * detailMessage; card actions dial, navigate, open details or close the card, and dialled
 * customers' cids collect in calledCustom.
 */
package com.obtania.salesmanage.ui.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.toolbox.JsonObjectRequest;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.utils.DistanceUtil;
import com.obtania.salesmanage.BaseActivity;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.adapter.NearCustomerAdapter;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.model.Customers;
import com.obtania.salesmanage.model.CustomersResult;
import com.obtania.salesmanage.ui.view.MaxListView;
import com.obtania.salesmanage.utils.AppUtil;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.JsonParser;
import com.obtania.salesmanage.utils.LogUtil;
import com.obtania.salesmanage.utils.NearCustomerCompare;
import com.obtania.salesmanage.utils.NomalUtils;
import com.obtania.salesmanage.utils.PermissionUtilM;
import com.obtania.salesmanage.utils.SharePreferencesUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own location listener and click handler, so the same instance is registered with the
 * LocationClient in localMe and with the views wired up in initView.
 */
public class IntentionMapActivity extends BaseActivity implements BDLocationListener, View.OnClickListener {

    /**
     * Tag put on the customer-list request so onDestroy can cancel it with cancelAll while it is
     * still queued or running.
     */
    private static final String JSONOBJECT_REQUEST_NEAR_NEW = "NEAR_new";
    private MapView mMapView;
    private BaiduMap mBaiduMap;
    private BitmapDescriptor gonghaiico;
    private BitmapDescriptor gaoyixiangico;
    private BitmapDescriptor mCurrentMarker;
    private LocationClient mLocClient;
    /**
     * True until the first accepted fix after each localMe call; that fix alone updates the
     * adapter, sorts, may recenter and starts the search, while later fixes only move the location
     * dot.
     */
    private boolean isFirstLoc = true;
    /**
     * Cleared once the camera has been centred on a fix; the locate button sets it again before
     * calling localMe.
     */
    private boolean needToCenter = true;
    private BitmapDescriptor dingweigaoyixiangico;
    private BitmapDescriptor dingweigonghaiico;
    private LinearLayout detaillayout;
    private ImageView back;
    private MaxListView lv;
    private RelativeLayout detail;
    private TextView companyname;
    private TextView distance;
    private TextView address;
    private TextView name;
    private TextView tel;
    private TextView moble;
    private LinearLayout gonghai;
    private ImageView gaoyixiang;
    private TextView typetv;
    private LinearLayout xiala;
    private LinearLayout dingwei;
    private RelativeLayout goLayout;
    /**
     * Boxed so that null means no accepted fix yet; detailMessage and initData check for that
     * before using the start point.
     */
    private Double startLng;
    private Double startLat;
    /**
     * Coordinates of the selected customer, set by the list tap and by click(cid), and passed to
     * the navigation screen from go_layout.
     */
    private Double endLng;
    private Double endLat;
    private NearCustomerAdapter nearCustomerAdapter;
    /**
     * Shared by the adapter, the item-click positions and click(cid); searchCustomersWithAPI
     * refills this same instance, while initData replaces the reference.
     */
    private List<Customers> customerList = new ArrayList<>();
    /**
     * cids of customers dialled from the card, handed to the adapter; being a List, dialling the
     * same customer twice adds the cid twice.
     */
    private final List<String> calledCustom = new ArrayList<>();
    /**
     * Customer shown in the detail card; the call, navigate and detail actions read it, so they
     * depend on a list or marker tap having set it first.
     */
    private Customers selectCustom;
    String tag;
    /**
     * Server-side status filter chosen from tag in initView and appended to each list URL; it
     * stays null for a tag other than 1, 2 or 3.
     */
    String checkstatus;
     SharePreferencesUtil sharePreferencesUtil = SharePreferencesUtil.getInstance();
    private JsonObjectRequest nearCustomerRequestNew;
    /**
     * Message shown by initData when the response has no customer list, chosen together with
     * checkstatus.
     */
    String toaststr=null;
    private View loadingView;
    private boolean isSearching = false;
    /**
     * Highlight marker added by dingwei; removed before another marker is highlighted and when the
     * card closes, and also wiped by mBaiduMap.clear() in showGonghai.
     */
    private Overlay temOverlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //官方初始化  百度隐私合规接口-在调用 SDKInitializer.initialize(getApplicationContext())前必须要调用同意接口
        SDKInitializer.setAgreePrivacy(this.getApplicationContext(),true);
        LocationClient.setAgreePrivacy(true);
        // Initialization comes before setContentView, which inflates the layout holding the
        // MapView.
        SDKInitializer.initialize(getApplicationContext());
        setContentView(R.layout.activity_intention_map);
        // tag has to be read before initView, which uses it to pick the filter, title and
        // empty-result message.
        tag = getIntent().getStringExtra("tag");
        initView();
        // initBaiduMap runs after initView because it takes the map from mMapView, which initView
        // looks up.
        initBaiduMap();

    }

    private void initView() {
        // Tag 1 maps to checkstatus 2, tag 2 to 1, and tag 3 to the comma list 4,5,6, which is
        // sent as one parameter value.
        if (tag.equals("1")){
            checkstatus="2";
            setTitle(R.string.title_activity_intention_map);
            toaststr="未找到高意向客户";
        }else if (tag.equals("2")){
            checkstatus="1";

            setTitle("地图查看待联系客户");
            toaststr="未找到待联系客户";
        }else if (tag.equals("3")){
            checkstatus="4,5,6";

            setTitle("地图查看成单客户");
            toaststr="未找到成单客户";
        }
        back = findViewById(R.id.fahui);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(this);
        mMapView = findViewById(R.id.mapView);
        //在地图内滑动时不让父级拦截触摸事件
        mMapView.getChildAt(0).setOnTouchListener((v, event) -> {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_MOVE:
                    //让父级不去截获滑动事件，交给地图处理
                    mMapView.requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_UP:
                    //恢复父级对触摸事件的拦截
                    mMapView.requestDisallowInterceptTouchEvent(false);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    //恢复父级对触摸事件的拦截
                    mMapView.requestDisallowInterceptTouchEvent(false);
                    break;
            }
            // Returning false leaves the event unconsumed, so the map still pans and zooms; only
            // the parent's interception is switched on and off.
            return false;
        });
        detaillayout = findViewById(R.id.detail_layout);
        detaillayout.setOnClickListener(this);
        lv = findViewById(R.id.list);
        // The adapter starts with 0.0, 0.0 as its reference point; onReceiveLocation sets the real
        // one, and searchCustomersWithAPI later replaces this adapter.
        nearCustomerAdapter = new NearCustomerAdapter(this, customerList, 0.0, 0.0, calledCustom);
        lv.setAdapter(nearCustomerAdapter);
        lv.setListViewHeight(AppUtil.dip2px(this, 195));
        lv.setOnItemClickListener((parent, view, position, id) -> {
                  // position indexes customerList directly, which holds because the adapter shown
                  // wraps that same list instance.
                  selectCustom = customerList.get(position);
                  endLat = Double.parseDouble(selectCustom.getLat());
                  endLng = Double.parseDouble(selectCustom.getLng());
                  // A customer stored at 0,0 has no coordinates: no highlight is drawn and
                  // endLat/endLng stay 0, yet the card below still opens for it.
                  if (endLat == 0 && endLng == 0) {
                      showToast("无地址坐标");
                  } else {
                      //移动到指定地址
                      dingwei(selectCustom, false);
                  }
                  detaillayout.setVisibility(View.VISIBLE);
                  lv.setVisibility(View.GONE);
                  detailMessage(selectCustom);
        });
        goLayout = findViewById(R.id.go_layout);
        goLayout.setOnClickListener(this);
        gonghaiico = BitmapDescriptorFactory.fromResource(R.drawable.ico_gonghai);
        gaoyixiangico = BitmapDescriptorFactory.fromResource(R.drawable.ico_gaoyixiang);
        dingweigaoyixiangico = BitmapDescriptorFactory.fromResource(R.drawable.ding_gaoyixiang_ico);
        dingweigonghaiico = BitmapDescriptorFactory.fromResource(R.drawable.ding_gonghai_ico);
        companyname = findViewById(R.id.name);
        distance = findViewById(R.id.distance);
        address = findViewById(R.id.address);
        name = findViewById(R.id.contact_name);
        tel = findViewById(R.id.tel);
           tel.setOnClickListener(this);

        moble = findViewById(R.id.mobile);
          moble.setOnClickListener(this);

        gonghai = findViewById(R.id.layout);
        gaoyixiang = findViewById(R.id.image_logo);
        typetv = findViewById(R.id.type_tv);
        xiala = findViewById(R.id.xiala_la);
        xiala.setOnClickListener(this);
        dingwei = findViewById(R.id.dingwei);
        dingwei.setOnClickListener(this);
        loadingView = findViewById(R.id.loading);
        // The empty click handler makes the loading view consume taps, so the map and list beneath
        // it cannot be used while a search runs.
        loadingView.setOnClickListener(v -> {
            //拦截触摸事件
        });
    }
    private void initBaiduMap() {
        mBaiduMap = mMapView.getMap();
        mMapView.removeViewAt(1);
        mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        mMapView.showZoomControls(false);
        //去掉比例尺
        mMapView.showScaleControl(false);
        //点击了marker的处理
        mBaiduMap.setOnMarkerClickListener(marker -> {
            // Only markers drawn by showGonghai carry a cid; the highlight marker from dingwei has
            // no extra info and is ignored. Returning true marks every marker click as handled.
            if (marker.getExtraInfo() != null) {
                if (marker.getExtraInfo().containsKey("cid")) {
                    String cid = marker.getExtraInfo().getString("cid");//获取到Marker上的参数
                    // The old highlight is removed before click draws a new one, so at most one
                    // highlighted marker is on the map.
                    if (temOverlay != null) {
                        temOverlay.remove();
                    }
                    click(cid);
                }
            }
            return true;
        });
        // Location starts before the permission check; toPermission only requests missing
        // permissions and does not wait for the answer.
        localMe();
        //检查定位和电话权限
        toPermission();
    }
    /**
     * Asks for fine location and call permission together under request code 1, but only when at
     * least one is missing; with both granted it returns without prompting.
     */
    private void toPermission() {
        String[] requestPermissionsA=new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.CALL_PHONE};
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        PermissionUtilM.requestPermissions(this, 1, requestPermissionsA);
    }
    /**
     * 开启定位并刷新当前的位置
     */
    private void localMe() {

        try {
            mBaiduMap.setMyLocationEnabled(true);
            // Resetting isFirstLoc here makes the next accepted fix repeat the sort, the optional
            // centring and the search.
            isFirstLoc = true;
            mBaiduMap.setMyLocationConfigeration(new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, true, mCurrentMarker));
            // An earlier client is unregistered and stopped first, so repeated presses of the
            // locate button never leave two clients feeding this listener.
            if (mLocClient != null) {
                mLocClient.unRegisterLocationListener(this);
                mLocClient.stop();
            }
            mLocClient = new LocationClient(this);
            mLocClient.registerLocationListener(this);
            LocationClientOption option = new LocationClientOption();
            //打开gps
            option.setOpenGps(true);
            // bd09ll gives coordinates in the Baidu map's own lat/lng system, so fixes can be
            // placed on the map without conversion.
            option.setCoorType("bd09ll"); // 设置坐标类型
            // A 5000 ms scan span delivers a fix about every five seconds until stop is called;
            // only the first one after localMe does more than move the dot.
            option.setScanSpan(5000);
            option.setIsNeedAddress(true); // 设置是否需要地址信息
            mLocClient.setLocOption(option);
            mLocClient.start();

        } catch (Exception e) {
            // Any failure while setting up location is only printed, leaving location off without
            // telling the user.
            e.printStackTrace();
        }


    }

    /**
     * Loads the filtered list from SEARCH_URL with page=-1 and hands it straight to the adapter
     * and the markers, without the coordinate filtering that searchCustomersWithAPI applies.
     */
    private void initData() {
     /*   checkstatus 公海的值为 1, 高意向的值为2；成单为 4,5,6；
        page 传-1.*/
        StringBuffer url = new StringBuffer(Constants.SEARCH_URL)
                .append("&checkstatus=" +checkstatus)
                .append("&token=" + sharePreferencesUtil.getStringValue(Constants.USERTOKEN))
                .append("&page=-1");
        MyJsonObjectRequest myJsonObjectRequest = new MyJsonObjectRequest(url.toString(),
                jsonObject -> {
                    CustomersResult customersResult = JsonParser.getInstance().convertJsonToObj(jsonObject.toString(), CustomersResult.class);
                    //0为成功
                    if (customersResult.getResult() == 0) {
                        if (customersResult.getData() != null) {
                            // The response list replaces customerList's reference; the adapter
                            // receives the new list through dateNotify.
                            customerList = customersResult.getData().getCustomers_list();
                            if (customerList==null){
                                //附近没有
                                Toast.makeText(this,toaststr,Toast.LENGTH_SHORT).show();
                            }else {
                                //排序
                                if (startLat != null) {
                                    // Sorting nearest-first is skipped when no fix has arrived
                                    // yet, leaving the server's order.
                                    LatLng p1 = new LatLng(startLat, startLng);
                                    //传入参考坐标
                                    NearCustomerCompare obj = new NearCustomerCompare(p1);
                                    Collections.sort(customerList, obj);
                                }
                                nearCustomerAdapter.dateNotify(customerList);
                                showGonghai(customerList);
                            }
                        }
                    } else {
                        showToast(customersResult.getMessage());
                    }

                }, volleyError -> {
            // Any network failure only shows a toast; list and markers keep their previous
            // content.
            Toast.makeText(this, R.string.netbroken, Toast.LENGTH_SHORT).show();
        });
        myJsonObjectRequest.setShouldCache(false);
        HelperVolley.getInstance().getRequestQueue().add(myJsonObjectRequest);
    }

    private void searchCustomersWithAPI(int intentinoLevel) {
        searchCustomersWithAPI();
    }

    /**
     * Fetches the whole customer list for checkstatus (page=-1) and shows the touch-blocking
     * loading view until the response or error arrives.
     */
    private void searchCustomersWithAPI(){
        isSearching = true;
        loadingView.setVisibility(View.VISIBLE);
        String url = Constants.BASE_URL + "customerlist" + "&token=" +
                sharePreferencesUtil.getStringValue(Constants.USERTOKEN) + "&checkstatus=" +checkstatus+
                "&page=-1" ;
        LogUtil.i(TAG, url);
        nearCustomerRequestNew = new MyJsonObjectRequest(url, null,
                jsonObject -> {
                    isSearching = false;
                    LogUtil.i(TAG, jsonObject.toString());
                    // The activity may be gone by the time the response arrives, so views are
                    // touched only while it is alive; isSearching is reset either way.
                    if (!isDestroyed()&&!isFinishing()){
                        loadingView.setVisibility(View.GONE);
                        try{
                            if (jsonObject.has("result")) {
                                int res = jsonObject.getInt("result");
                                if (res==0){
                                    JSONObject temJSON = new JSONObject(jsonObject.get("data").toString());
                                    if (temJSON.has("customers_list")) {
                                        // A JSON null list comes back from opt as a non-null NULL
                                        // object whose text is "null"; in that case list and
                                        // markers keep their old content and only the toast
                                        // appears.
                                        if(temJSON.opt("customers_list")==null||
                                                temJSON.get("customers_list").toString().equals("null")){
                                            //无客户数据
                                            Toast.makeText(this, tag.equals("1")?"附近没有保护客户":"附近没有待联系客户", Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        JSONArray jsonArray = temJSON.getJSONArray("customers_list");
                                        // Parses into a local list first, then refills the same
                                        // list instance that the item click and the marker lookup
                                        // in click() read, so positions and cids stay aligned with
                                        // what is shown.
                                        List<Customers> parsedList = new ArrayList<>();
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            Customers temCustomer = JsonParser.getInstance().convertJsonToObj(jsonArray.getJSONObject(i).toString(), Customers.class);
                                            // A customer is dropped when either coordinate is 0,
                                            // which is stricter than showGonghai, where only both
                                            // being 0 skips a marker; an unparsable number throws
                                            // and lands in the catch below.
                                            if(Double.parseDouble(temCustomer.getLat()) != 0 && Double.parseDouble(temCustomer.getLng()) != 0)
                                                parsedList.add(temCustomer);
                                        }
                                        customerList.clear();
                                        customerList.addAll(parsedList);
                                        //排序
                                        LatLng p1 = new LatLng(startLat, startLng);
                                        //传入参考坐标
                                        NearCustomerCompare obj = new NearCustomerCompare(p1);
                                        // Sorted by distance from the last fix; startLat and
                                        // startLng are set by now because the only call comes from
                                        // onReceiveLocation after it stores them.
                                        Collections.sort(customerList, obj);
                                        //排序后重置adapter
                                        nearCustomerAdapter = new NearCustomerAdapter(this, customerList, startLat, startLng, calledCustom);
                                        // Markers are redrawn from the filtered list, so every
                                        // marker's cid has an entry in customerList for click() to
                                        // find.
                                        showGonghai(customerList);
                                        lv.setAdapter(nearCustomerAdapter);
                                    }else {
                                        Toast.makeText(this, R.string.op_failed, Toast.LENGTH_SHORT).show();
                                    }
                                }else {
                                    Toast.makeText(this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                                }
                            }else {
                                Toast.makeText(this, R.string.op_failed, Toast.LENGTH_SHORT).show();
                            }
                        }catch (Exception e){
                            // JSON or parse errors show their message in a toast; the loading view
                            // is already hidden at this point.
                            LogUtil.i(TAG, e.getMessage());
                            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                        }

                    }
                }, volleyError -> {
            isSearching = false;
            if (!isDestroyed()&&!isFinishing()){
                loadingView.setVisibility(View.GONE);
                Toast.makeText(this, getResources().getString(R.string.net_tail), Toast.LENGTH_SHORT).show();
            }

        });
        // The tag is what onDestroy cancels by, keeping a late response away from a destroyed
        // activity.
        nearCustomerRequestNew.setTag(JSONOBJECT_REQUEST_NEAR_NEW);
        nearCustomerRequestNew.setShouldCache(false);
        HelperVolley.getInstance().getRequestQueue().add(nearCustomerRequestNew);
    }

    /**
     * Called for each fix from the client started in localMe, about every five seconds.
     */
    @Override
    public void onReceiveLocation(BDLocation location) {
        // map view 销毁后不在处理新接收的位置
        // Failed fixes (anything but a GPS, network, offline or cached result) are dropped as well.
        if (location == null || mMapView == null || !NomalUtils.isLocationFix(location)) {
            return;
        }
        // The start point is refreshed on every accepted fix, so distances in the card use the
        // latest one, while list order is set only on the first fix and in the search.
        startLat = location.getLatitude();
        startLng = location.getLongitude();
        // direction is a fixed 100 here rather than a bearing taken from the fix.
        MyLocationData locData = new MyLocationData.Builder()
                .accuracy(0) // 默认圆
                .direction(100).latitude(startLat)
                .longitude(startLng).build();
        mBaiduMap.setMyLocationData(locData);
        if (isFirstLoc) {
            nearCustomerAdapter.setLat(startLat);
            nearCustomerAdapter.setLng(startLng);
              /*定位成功后马上通知adapter重新排序*/
            if (customerList != null) {
                // Re-sorting the list already loaded means that after the locate button the old
                // entries are reordered before the new search returns.
                LatLng p1 = new LatLng(startLat, startLng);
                //传入参考坐标
                NearCustomerCompare obj = new NearCustomerCompare(p1);
                Collections.sort(customerList, obj);
            }
            nearCustomerAdapter.notifyDataSetChanged();
            isFirstLoc = false;
            if (needToCenter) {
                needToCenter = false;
                MapStatus.Builder builder = new MapStatus.Builder();
                            // The 10 ms animation makes the move almost instant; this zoom-15 view
                            // is later replaced by the bounds fit in showGonghai when the search
                            // returns.
                            builder.target(new LatLng(startLat,startLng)).zoom(15.0f);//给个缩放范围
                mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()), 10);
            }
            // The search starts only after a fix because it sorts by startLat/startLng; each press
            // of the locate button therefore also reloads the list.
            searchCustomersWithAPI(2);
        }



    }




    /**
     * The MapView's lifecycle is forwarded from the activity's, as the Baidu map view expects.
     */
    @Override
    protected void onResume() {
        mMapView.onResume();
        super.onResume();
    }

    @Override
    protected void onPause() {
        mMapView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Cancelling by tag keeps a queued or running list request from calling back after the
        // activity is gone.
        if(nearCustomerRequestNew != null)
            HelperVolley.getInstance().getRequestQueue().cancelAll(JSONOBJECT_REQUEST_NEAR_NEW);
        // 退出时销毁定位
        super.onDestroy();
        // Stopping the client ends the periodic location updates.
        mLocClient.stop();
        // 关闭定位图层
        mBaiduMap.setMyLocationEnabled(false);
        mMapView.onDestroy();
        // Nulling mMapView makes onReceiveLocation drop any fix that still arrives afterwards.
        mMapView = null;
    }

    /**
     * 权限申请结果回调
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1:
                int grantResult = grantResults.length > 0 ? grantResults[0] : PackageManager.PERMISSION_DENIED;
                break;
            default:
        }
    }

    /**
     * Dispatches every clickable view registered in initView; the card actions assume a list or
     * marker tap has already set selectCustom.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.mobile:
            case R.id.tel:
                TextView tv = (TextView) v;
                String no = tv.getText().toString();
                // 未填写 is the placeholder detailMessage writes for a missing number, so tapping it
                // does nothing.
                if (!no.equals("未填写")) {

                    String phoneNumber = tv.getText().toString();
                    try {
                        // toPermission only starts a request; if call permission is still missing,
                        // ACTION_CALL below throws SecurityException and the toast is shown.
                        toPermission();
                        // The cid is recorded before the call is attempted, so it stays in
                        // calledCustom even if dialling fails.
                        calledCustom.add(selectCustom.getCid());

                        // Users with roles other than 1 and 3 also get the contact-record screen,
                        // started just before the call intent.
                        if (sharePreferencesUtil.getUserRole()!=1&&sharePreferencesUtil.getUserRole()!=3){
                            Intent intent1 = new Intent(this, AddContactrecordActivity.class);
                            intent1.putExtra("cp_id", "");
                            intent1.putExtra("cid", selectCustom.getCid());
                            intent1.putExtra("contactName", selectCustom.getContactname());
                            intent1.putExtra("phoneNumber",phoneNumber);
                            startActivity(intent1);
                        }
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(this, "未找到拨打电话程序", Toast.LENGTH_SHORT).show();
                    } catch (SecurityException e) {
                        Toast.makeText(this, "未获得拨打电话权限", Toast.LENGTH_SHORT).show();
                    }

                }
                break;
            case R.id.go_layout:
                // isFastDoubleClick keeps one quick double tap from opening the navigation screen
                // twice.
                if (!AppUtil.isFastDoubleClick()) {
                    Intent intent2 = new Intent(this, PhotoDialogActivity.class);
                    intent2.putExtra("startLat", startLat);
                    intent2.putExtra("startLng", startLng);
                    intent2.putExtra("endLat", endLat);
                    intent2.putExtra("endLng", endLng);
                    intent2.putExtra("endAddress", selectCustom.getName());
                    startActivity(intent2);
                }
                break;
            case R.id.detail_layout:
                // Closing the card refreshes the adapter with calledCustom, so it sees the cids
                // dialled while the card was open, and removes the highlight marker.
                nearCustomerAdapter.selfNotify(calledCustom);
                lv.setVisibility(View.VISIBLE);
                detaillayout.setVisibility(View.GONE);
                goLayout.setVisibility(View.GONE);
                if (temOverlay != null) {
                    temOverlay.remove();
                }
                break;
            case R.id.fahui:
                finish();
                break;
            case R.id.xiala_la:
                Intent intent3 = new Intent(this, Intentioner_dedialsActivity.class);
                intent3.putExtra("cid", selectCustom.getCid());
                // ishighintion is sent only for checkstatus 2; for other customers the extra is
                // absent.
                if(2 == selectCustom.getCheckstatus()){
                    intent3.putExtra("ishighintion", true);
                }
                startActivity(intent3);
                break;
            case R.id.dingwei:

                try{
                    // When GPS is off the button only asks for permissions and returns without
                    // relocating; errors reading the provider fall through to relocation.
                    LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                    boolean gpsProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    //判断gps是否打开
                    if (!gpsProviderEnabled) {
                        //检查权限
                        toPermission();
                        return;
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                // needToCenter makes the next first fix move the camera back to the user, and
                // localMe re-arms isFirstLoc, so the list is reloaded too.
                needToCenter = true;
                localMe();
                break;
            default:
                break;
        }
    }

    //点击地图marker后在地图显示点的信息,同时点击列表也调用此方法
    public void dingwei(Customers selectCustom, boolean iszhuanqu) {
        goLayout.setVisibility(View.VISIBLE);
        //构造坐标数据集合，用于建立地图可视区域
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

            LatLng ll = new LatLng(Double.parseDouble(selectCustom.getLat()),
                    Double.parseDouble(selectCustom.getLng()));
            MarkerOptions temMarkerOptions;
            // Both callers in this class pass false, so only the highlight marker is added in
            // practice.
            if (iszhuanqu) {
                if (2 == selectCustom.getCheckstatus()) {
                    temMarkerOptions = new MarkerOptions()
                            .icon(gaoyixiangico).position(ll).animateType(MarkerOptions.MarkerAnimateType.drop);
                } else {
                    temMarkerOptions = new MarkerOptions()
                            .icon(gonghaiico).position(ll).animateType(MarkerOptions.MarkerAnimateType.drop);
                }
                mBaiduMap.addOverlay(temMarkerOptions);
            }
            if (2 == selectCustom.getCheckstatus()) {
                temMarkerOptions = new MarkerOptions()
                        .icon(dingweigaoyixiangico).position(ll).animateType(MarkerOptions.MarkerAnimateType.drop);
            } else {
                temMarkerOptions = new MarkerOptions()
                        .icon(dingweigonghaiico).position(ll).animateType(MarkerOptions.MarkerAnimateType.drop);
            }
            temOverlay = mBaiduMap.addOverlay(temMarkerOptions);
            //添加集合
            builder.include(ll);

        /*使用LatLngBounds将点放入集合，根据经纬度自动设置显示范围。*/

        LatLngBounds latlngbounds = builder.build();
            // The camera first jumps to zoom 18 on the point, then animates to bounds built from
            // this single point.
            MapStatus mMapstatus=new MapStatus.Builder().target(ll).zoom(18).build();
            MapStatusUpdate mapstatusupdate = MapStatusUpdateFactory.newMapStatus(mMapstatus);
            mBaiduMap.setMapStatus(mapstatusupdate);
        MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLngBounds(latlngbounds);
        mBaiduMap.animateMapStatus(mapStatusUpdate, 10);
    }

    /**
     * Fills the card from one customer, writing 未填写 for each empty field; onClick relies on that
     * exact text to skip calls.
     */
    private void detailMessage(Customers customers) {
        if (!TextUtils.isEmpty(customers.getName())) {
            companyname.setText(customers.getName());
        } else {
            companyname.setText("未填写");
        }
        if (!TextUtils.isEmpty(customers.getAddr())) {
            address.setText(customers.getAddr());
        } else {
            address.setText("未填写");
        }
        if (!TextUtils.isEmpty(customers.getTel())) {
            tel.setText(customers.getTel());
            // A real number gets the contact colour while the placeholder is greyed, so the user
            // can tell which entries can be dialled.
            tel.setTextColor(getResources().getColor(R.color.contact_color));
        } else {
            tel.setTextColor(getResources().getColor(R.color.light_gray2));
            tel.setText("未填写");
        }
        if (!TextUtils.isEmpty(customers.getMobile())) {
            moble.setText(customers.getMobile());
            moble.setTextColor(getResources().getColor(R.color.contact_color));
        } else {
            moble.setTextColor(getResources().getColor(R.color.light_gray2));
            moble.setText("未填写");
        }
        if (!TextUtils.isEmpty(customers.getContactname())) {
            name.setText(customers.getContactname());
        } else {
            name.setText("未填写");
        }
        // Distance needs a fix; until one arrives the card shows 距离未知.
        if (startLat != null && startLng != null) {
            distance.setText("距您" + distance(new LatLng(startLat, startLng),
                    new LatLng(Double.parseDouble(customers.getLat()), Double.parseDouble(customers.getLng()))));
        } else {
            distance.setText("距离未知");
        }
        // checkstatus 2 shows the high-intention logo; 4, 5 and 6 get their own order badges, and
        // any other status is shown as 公海数据.
        if (2 == customers.getCheckstatus()) {
            gaoyixiang.setVisibility(View.VISIBLE);
            gonghai.setVisibility(View.GONE);
        } else {
            if (4 == customers.getCheckstatus()) {
                //申请成单
                gonghai.setBackground(getResources().getDrawable(R.drawable.apply_order_shape));
                typetv.setTextColor(getResources().getColor(R.color.apply_order));
                typetv.setText("申请成单");
            } else if (5 == customers.getCheckstatus()) {
                //成单
                gonghai.setBackground(getResources().getDrawable(R.drawable.already_order_shape));
                typetv.setTextColor(getResources().getColor(R.color.already_order));
                typetv.setText("已成单");
            } else if (6 == customers.getCheckstatus()) {
                //成单驳回
                gonghai.setBackground(getResources().getDrawable(R.drawable.rejected_order_shape));
                typetv.setTextColor(getResources().getColor(R.color.rejected_order));
                typetv.setText("成单驳回");
            } else {
                gonghai.setBackground(getResources().getDrawable(R.drawable.border_yellow_shape));
                typetv.setTextColor(getResources().getColor(R.color.gonghai));
                typetv.setText("公海数据");
            }
            gonghai.setVisibility(View.VISIBLE);
            gaoyixiang.setVisibility(View.GONE);
        }
    }

    /**
     * DistanceUtil returns metres; below 1000 the value is shown in metres, otherwise in
     * kilometres, both with two decimals. For example 850.456 gives 850.46米 and 2500 gives 2.50公里;
     * the # needs no integer digit, so 0.5 m shows as .50米.
     */
    private String distance(LatLng p1, LatLng p2) {
        Double distance = DistanceUtil.getDistance(p1, p2);
        String format = "#.00";
        if (distance < 1000) {
            return new DecimalFormat(format).format(distance) + "米";
        } else {
            return new DecimalFormat(format).format(distance / 1000) + "公里";
        }
    }

    /**
     * 在地图上显示客户
     */
    private void showGonghai(List<Customers> customersList) {
        // clear() removes every overlay, the highlight in temOverlay included, before the markers
        // are redrawn.
        mBaiduMap.clear();
        MarkerOptions temMarkerOptions;
        //构造坐标数据集合，用于建立地图可视区域
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (Customers temcustom:customersList) {
            // Only customers at exactly 0,0 are skipped here; a single zero coordinate still gets
            // a marker.
            if (!(Double.parseDouble(temcustom.getLat()) == 0 && Double.parseDouble(temcustom.getLng()) == 0)) {
                LatLng ll = new LatLng(Double.parseDouble(temcustom.getLat()),
                        Double.parseDouble(temcustom.getLng()));
                if (2 == temcustom.getCheckstatus()) {
                    //高意向
                    temMarkerOptions = new MarkerOptions()
                            .icon(gaoyixiangico).position(ll).animateType(MarkerOptions.MarkerAnimateType.drop);
                } else {
                    //公海
                    temMarkerOptions = new MarkerOptions()
                            .icon(gonghaiico).position(ll).animateType(MarkerOptions.MarkerAnimateType.drop);
                }
                // addOverlay with MarkerOptions returns the Marker it built, which is what makes
                // the cast and the extra-info bundle possible.
                Marker mMarker = (Marker)mBaiduMap.addOverlay(temMarkerOptions);
                Bundle bundle = new Bundle();
                //用客户cid区分marker
                bundle.putString("cid", temcustom.getCid());
                mMarker.setExtraInfo(bundle);
                //添加集合
                builder.include(ll);
            }

        }
        // The bounds cover every marker drawn in the loop, so the camera fits all of them at once.
        LatLngBounds latlngbounds = builder.build();
        MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLngBounds(latlngbounds);
        // The camera move is skipped once the activity is finishing.
        if (!this.isFinishing()) {
            mBaiduMap.animateMapStatus(mapStatusUpdate);
        }

    }
    //点击地图marker的详情
    private void click(String cid) {
        for (int i = 0; i < customerList.size(); i++) {
            Customers temCustomers = customerList.get(i);
            if (temCustomers.getCid().equals(cid)) {
                selectCustom = temCustomers;
                endLat = Double.parseDouble(selectCustom.getLat());
                endLng = Double.parseDouble(selectCustom.getLng());
                dingwei(selectCustom,false);
                detaillayout.setVisibility(View.VISIBLE);
                lv.setVisibility(View.GONE);
                detailMessage(selectCustom);
                goLayout.setVisibility(View.VISIBLE);
                break;
            }
        }
    }
}
