/*
 * Shows the customers passed in the launching intent both as markers on a Baidu map and as a list
 * beside it, and opens a detail panel for whichever one the user picks. onCreate loads the list,
 * builds the views, sets up the map and location client, then places the markers. Picking a row or
 * a marker goes through dingwei, which highlights and zooms to the customer, and then
 * detailMessage, which fills the panel. The location client reports a fix every five seconds; the
 * first fix after each localMe call stores the user's coordinates, re-sorts the list by distance
 * and may recenter the map. From the panel the user can dial the customer, open a follow-up
 * record, open details or open route planning with the stored coordinates.
 */
package com.obtania.salesmanage.ui.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.utils.DistanceUtil;
import com.obtania.salesmanage.BaseActivity;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.adapter.ClientMapAdapter;
import com.obtania.salesmanage.model.Customers;
import com.obtania.salesmanage.ui.view.MaxListView;
import com.obtania.salesmanage.utils.AppUtil;
import com.obtania.salesmanage.utils.NearCustomerCompare;
import com.obtania.salesmanage.utils.NomalUtils;
import com.obtania.salesmanage.utils.PermissionUtilM;
import com.obtania.salesmanage.utils.SharePreferencesUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 描述：客户地图
 */
public class ClientMapActivity extends BaseActivity implements BDLocationListener, View.OnClickListener {
    private MapView mMapView;
    private MaxListView lv;
    private BaiduMap mBaiduMap;
    private LocationClient mLocClient;
    private BitmapDescriptor mCurrentMarker;
    /**
     * Null until the first location fix arrives, so every reader checks for null or passes the
     * value on as is.
     */
    private Double startLat, startLng;        /*用户坐标*/
    private BitmapDescriptor gonghaiico;
    private BitmapDescriptor gaoyixiangico;
    private BitmapDescriptor dingweigonghaiico;
    private BitmapDescriptor dingweigaoyixiangico;

    /**
     * Reset to true by localMe so that the next fix re-sorts the list and refreshes the adapter
     * once; later fixes only move the location dot.
     */
    private boolean isFirstLoc = true;
    /**
     * Starts true and is set again by the dingwei button, so the camera jumps to the user only
     * once per request; ordinary periodic fixes never move the camera.
     */
    private boolean needToCenter = true;
    /**
     * The highlight marker added by dingwei; kept so a later marker tap or a return to the list
     * can remove it before another is drawn.
     */
    private Overlay temOverlay;
    private TextView name, tel, moble, address, distance, manager;
    private TextView companyname, typetv, nextTime;
    private LinearLayout gonghai, xiala, dingwei, detaillayout;
    private ImageView gaoyixiang;
    private ImageView back;
    private ClientMapAdapter nearCustomerAdapter;
    private List<Customers> customerList = new ArrayList<>();
    /**
     * Cids of customers dialed from the panel, shared with the adapter; a customer dialed twice
     * appears twice.
     */
    private final List<String> calledCustom = new ArrayList<>();
    private RelativeLayout detail;
    private RelativeLayout goLayout;
    private Customers selectCustom;
    /**
     * Coordinates of the selected customer, sent as the route destination by the go_layout button.
     */
    private Double endLat, endLng;
    SharePreferencesUtil sharePreferencesUtil = SharePreferencesUtil.getInstance();
    /**
     * tag comes from the intent extra; initView handles only "2" and "3".
     */
    String tag, toaststr = null;
    String checkstatus;//地图查看客户状态：待上门=1，全部客户=4,5,6


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //地图初始化的AK需要同意隐私条款才能正常使用SDK相关接口
        SDKInitializer.setAgreePrivacy(getApplicationContext(), true);
        //在使用SDK各组件之前初始化 context信息，传入ApplicationContext
        LocationClient.setAgreePrivacy(true);
        // The privacy-agreement calls above must come before initialize, and initialize must come
        // before setContentView inflates the MapView.
        SDKInitializer.initialize(getApplicationContext());
        //获取传递过来的intent
        setContentView(R.layout.activity_intention_map);
        tag = getIntent().getStringExtra("tag");
        // initView must run before initBaiduMap because mMapView and the marker icons are set
        // there, and initBaiduMap must run before initData because showGonghai draws on mBaiduMap.
        customerList = (List<Customers>) getIntent().getSerializableExtra("list");
        //获取控件
        initView();
        //初始化百度地图，图标传参
        initBaiduMap();
        //获取客户数据
        initData();

    }

    /**
     * 获取控件
     */
    private void initView() {
        if (tag.equals("2")) {
            checkstatus = "1";
            setTitle("地图查看待上门客户");
            toaststr = "未找到待上门客户";
        } else if (tag.equals("3")) {
            checkstatus = "4,5,6";
            setTitle("地图查看全部客户");
            toaststr = "未找到客户";
        }
        back = findViewById(R.id.fahui);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(this);
        mMapView = findViewById(R.id.mapView);
        // While a finger drags across the map, the parent views are told not to intercept, so an
        // enclosing scroll container does not take the gesture; the block is lifted on up or
        // cancel. Returning false still lets the map handle each event.
        mMapView.getChildAt(0).setOnTouchListener((view, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    mMapView.requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    mMapView.requestDisallowInterceptTouchEvent(false);
                    break;
            }
            return false;
        });
        detaillayout = findViewById(R.id.detail_layout);
        detaillayout.setOnClickListener(this);
        lv = findViewById(R.id.list);
        // Built with 0.0 coordinates because no fix exists yet; onReceiveLocation passes the real
        // position through setLat and setLng.
        nearCustomerAdapter = new ClientMapAdapter(ClientMapActivity.this, customerList, 0.0, 0.0, calledCustom);
        lv.setAdapter(nearCustomerAdapter);
        //设置listview的最大高度
        lv.setListViewHeight(AppUtil.dip2px(ClientMapActivity.this, 255));
        // Row i is looked up directly in customerList, so rows must keep customerList's order;
        // each sort of customerList is therefore followed by a notify on the adapter.
        lv.setOnItemClickListener((adapterView, view, i, l) -> {
            selectCustom = (customerList.get(i));
            endLat = Double.parseDouble(selectCustom.getLat());
            endLng = Double.parseDouble(selectCustom.getLng());
            // Coordinates of 0,0 mean the customer has no location: a toast is shown and the map
            // is not moved, but the detail panel still opens.
            if (endLat == 0 && endLng == 0) {
                showToast("无地址坐标");
            } else {
                dingwei(selectCustom, false);
            }
            detaillayout.setVisibility(View.VISIBLE);
            lv.setVisibility(View.GONE);

            detailMessage(selectCustom);
        });
        goLayout = findViewById(R.id.go_layout);
        goLayout.setOnClickListener(this);
        gonghaiico = BitmapDescriptorFactory
                .fromResource(R.drawable.ico_gonghai);
        gaoyixiangico = BitmapDescriptorFactory
                .fromResource(R.drawable.ico_gaoyixiang);
        dingweigaoyixiangico = BitmapDescriptorFactory
                .fromResource(R.drawable.ding_gaoyixiang_ico);
        dingweigonghaiico = BitmapDescriptorFactory
                .fromResource(R.drawable.ding_gonghai_ico);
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
        manager = findViewById(R.id.manager_name);
        nextTime = findViewById(R.id.next_time);
        // Shows the parent layout of the manager name, which detailMessage fills for every
        // customer.
        LinearLayout linearLayout = (LinearLayout) manager.getParent();
        linearLayout.setVisibility(View.VISIBLE);
    }

    /**
     * 初始化百度地图，图标传参
     */
    private void initBaiduMap() {
        mBaiduMap = mMapView.getMap();
        // Removes the MapView's child at index 1; removeViewAt throws if the map has fewer than
        // two children.
        mMapView.removeViewAt(1);
        mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        // 不显示缩放控件
        mMapView.showZoomControls(false);
        // 不显示比例尺
        mMapView.showScaleControl(false);
        // Only markers from showGonghai carry a "cid" bundle, so a tap on a highlight marker from
        // dingwei does nothing. Returning true marks the tap as handled.
        mBaiduMap.setOnMarkerClickListener(marker -> {

            Bundle extras = marker.getExtraInfo();
            if (extras != null) {
                if (extras.containsKey("cid")) {
                    String cid = extras.getString("cid");
                    // The old highlight is removed before click draws a new one, so at most one
                    // highlight stays on the map.
                    if (temOverlay != null) {
                        temOverlay.remove();
                    }
                    click(cid);
                }
            }
            return true;
        });
        // 开启定位图层
        localMe();
        //再次获取定位和拨打电话权限
        toPermission();
    }

    /**
     * 获取定位和拨打电话权限
     */
    private void toPermission() {
        String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE};
        // The request goes out when either permission is missing, and asks for both together under
        // request code 1.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            // 没获取权限
            PermissionUtilM.requestPermissions(this, 1, permissions);
        }
    }

    /**
     * 开启定位图层
     */
    private void localMe() {
        mBaiduMap.setMyLocationEnabled(true);
        isFirstLoc = true;
        // Uses NORMAL mode so the location dot moves while the camera stays where it is; centering
        // is done by onReceiveLocation.
        MyLocationConfiguration config = new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, true, mCurrentMarker);
        mBaiduMap.setMyLocationConfigeration(config);
        // A repeated call from the dingwei button stops and unregisters the old client first, so
        // listeners do not pile up and only one client reports fixes.
        if (mLocClient != null) {
            mLocClient.unRegisterLocationListener(this);
            mLocClient.stop();
        }
        // If the constructor throws, the exception is only printed and mLocClient keeps its
        // previous value.
        try {
            mLocClient = new LocationClient(ClientMapActivity.this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mLocClient.registerLocationListener(this); // 注册监听函数
        //配置定位参数
        LocationClientOption option = new LocationClientOption();
        //打开GPS
        option.setOpenGps(true);
        option.setCoorType("bd09ll"); // 设置坐标类型，BD09为标准百度地图坐标系
        //可选，设置扫描间隔，单位是毫秒，当<1000(1s)时，定时定位无效
        option.setScanSpan(5000);
        //可选，设置是否需要地址信息，默认为false
        option.setIsNeedAddress(true);
        //设置定位参数
        mLocClient.setLocOption(option);
        mLocClient.start(); // 开始定位

    }

    /**
     * 获取客户信息
     */
    private void initData() {
        // 按距离排序
        if (startLat != null) {
            NearCustomerCompare nearCustomerComapre = new NearCustomerCompare(new LatLng(startLat, startLng));
            Collections.sort(customerList, nearCustomerComapre);
        }
        nearCustomerAdapter.dateNotify(customerList);
        // Markers are drawn whether or not the list was sorted, because their order does not
        // matter on the map.
        showGonghai(customerList);
    }
    /**
     * 定位SDK监听函数
     */
    @Override
    public void onReceiveLocation(BDLocation bdLocation) {
        // mMapView is set to null in onDestroy, so fixes that arrive after that are dropped here,
        // as are failed fixes (anything but a GPS, network, offline or cached result).
        if (bdLocation == null || mMapView == null || !NomalUtils.isLocationFix(bdLocation)) {
            return;
        }
        startLat = bdLocation.getLatitude();
        startLng = bdLocation.getLongitude();
        // Every accepted fix moves the location dot, not only the first.
        MyLocationData locData = new MyLocationData.Builder()
                .accuracy(0)
                .direction(100)    // 定位图标顺时针旋转的角度
                .latitude(startLat)
                .longitude(startLng)
                .build();
        mBaiduMap.setMyLocationData(locData);
        // Sorting and adapter refresh run once per localMe call. For example, pressing the dingwei
        // button sets isFirstLoc and needToCenter, so the next fix re-sorts and animates to the
        // user at zoom 12.
        if (isFirstLoc) {
            nearCustomerAdapter.setLat(startLat);
            nearCustomerAdapter.setLng(startLng);
            if (customerList != null) {
                NearCustomerCompare nearCustomerComparable = new NearCustomerCompare(new LatLng(startLat, startLng));
                Collections.sort(customerList, nearCustomerComparable);
            }
            nearCustomerAdapter.notifyDataSetChanged();
            isFirstLoc = false;
            if (needToCenter) {
                needToCenter = false;
                MapStatus.Builder builder = new MapStatus.Builder();
                builder.target(new LatLng(startLat, startLng)).zoom(12.0f);
                mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()), 10);
            }
        }
    }

    /**
     * Passes the activity's lifecycle to the MapView so the map pauses and resumes with the
     * screen.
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
        // Stops the client, turns off the location layer, then destroys the map; nulling mMapView
        // makes late fixes return early in onReceiveLocation.
        super.onDestroy();
        mLocClient.stop();
        mBaiduMap.setMyLocationEnabled(false);
        mMapView.onDestroy();
        mMapView = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1 && grantResults.length > 0) {
            int grantResult = grantResults[0];
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Back to the list: the adapter gets the dialed cids, the list replaces the panel and
            // the route button, and the highlight marker is removed.
            case R.id.detail_layout:
                nearCustomerAdapter.selfNotify(calledCustom);
                lv.setVisibility(View.VISIBLE);
                detaillayout.setVisibility(View.GONE);
                goLayout.setVisibility(View.GONE);
                if (temOverlay != null) {
                    temOverlay.remove();
                }
                break;

            case R.id.dingwei:
                needToCenter = true;
                localMe();
                break;
            case R.id.fahui:
                finish();
                break;
            case R.id.go_layout:
                // isFastDoubleClick drops rapid repeat taps so the route screen is not opened
                // twice.
                if (!AppUtil.isFastDoubleClick()) {

                    Intent intent = new Intent(this, PhotoDialogActivity.class);
                    // startLat and startLng are still null if no fix has arrived yet, and they are
                    // passed as is.
                    intent.putExtra("startLat", startLat);
                    intent.putExtra("startLng", startLng);
                    intent.putExtra("endLat", endLat);
                    intent.putExtra("endLng", endLng);
                    intent.putExtra("endAddress", selectCustom.getName());
                    startActivity(intent);
                }
                break;
            case R.id.xiala_la:
                //有权限才可以进入详情
                if (selectCustom.getCan_view_detail() == 1) {
                    Intent intent = new Intent(this, MemCusManagerDetailActivity.class);
                    intent.putExtra("cid", selectCustom.getCid());
                    startActivity(intent);
                }
                break;
            case R.id.tel:
            case R.id.mobile:
                TextView tv = (TextView) view;
                // "未填写" is the placeholder detailMessage writes when a number is empty, so tapping
                // it does nothing.
                if (!tv.getText().toString().equals("未填写")) {
                    String tel = tv.getText().toString();
                    try {
                        //申请打电话的权限
                        toPermission();
                        // The cid is recorded before dialing, so it counts as called even if no
                        // call is placed.
                        calledCustom.add(selectCustom.getCid());
                        //跳到写跟进页面
                        /**
                         * 员工角色为1、经理角色为3时不跳转写跟进页面
                         */
                        if (sharePreferencesUtil.getUserRole() != 1 && sharePreferencesUtil.getUserRole() != 3) {
                            Intent intent = new Intent(ClientMapActivity.this, AddContactrecordActivity.class);
                            intent.putExtra("cp_id", "");
                            intent.putExtra("cid", selectCustom.getCid());
                            intent.putExtra("contactName", selectCustom.getContactname());
                            intent.putExtra("phoneNumber", tel);
                            startActivity(intent);
                        }
                        //拨打电话
                        Intent dialIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tel));
                        dialIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(dialIntent);

                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(this, "未找到拨打电话程序", Toast.LENGTH_SHORT).show();
                    } catch (SecurityException e) {
                        Toast.makeText(this, "未获得拨打电话权限", Toast.LENGTH_SHORT).show();
                    }
                }
                break;

        }
    }

    /**
     * 定位到客户
     */
    public void dingwei(Customers c, boolean only) {
        // Shared by list taps and marker taps: shows the route button, draws one highlight marker
        // and centers on the customer.
        goLayout.setVisibility(View.VISIBLE);
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        LatLng llA = new LatLng(Double.parseDouble(c.getLat()), Double.parseDouble(c.getLng()));
        // Only when the caller passes true is a plain marker added as well; both callers in this
        // class pass false, so they rely on the marker showGonghai already drew.
        if (only) {
            OverlayOptions ooA = null;
            if (2 == c.getCheckstatus()) {// 高意向
                ooA = new MarkerOptions().icon(gaoyixiangico).position(llA)
                        .animateType(MarkerOptions.MarkerAnimateType.drop);
            } else {
                ooA = new MarkerOptions().icon(gonghaiico).position(llA)
                        .animateType(MarkerOptions.MarkerAnimateType.drop);
            }
            mBaiduMap.addOverlay(ooA);

        }
        OverlayOptions ooA = null;
        if (2 == c.getCheckstatus()) {// 高意向
            ooA = new MarkerOptions().icon(dingweigaoyixiangico).position(llA)
                    .animateType(MarkerOptions.MarkerAnimateType.drop);
        } else {
            ooA = new MarkerOptions().icon(dingweigonghaiico).position(llA)
                    .animateType(MarkerOptions.MarkerAnimateType.drop);
        }
        // The highlight marker has no cid bundle, so tapping it does not reopen the panel.
        temOverlay = mBaiduMap.addOverlay(ooA);
        builder.include(llA);
        LatLngBounds latLngBounds = builder.build();
        // The map jumps to zoom 18 on the customer at once; the bounds below contain only this
        // point, so the following animation stays centered there.
        MapStatus ms = new MapStatus.Builder().target(llA).zoom(18).build();
        MapStatusUpdate f = MapStatusUpdateFactory.newMapStatus(ms);
        mBaiduMap.setMapStatus(f);

        MapStatusUpdate u = MapStatusUpdateFactory.newLatLngBounds(latLngBounds);
        mBaiduMap.animateMapStatus(u, 10);
    }

    /**
     * Fills the detail panel from one customer. Empty text fields show "未填写", and empty phone
     * fields also turn gray, which the tel and mobile click handler checks.
     */
    private void detailMessage(Customers customers) {
        if (!TextUtils.isEmpty(customers.getName())) {
            companyname.setText(customers.getName());
        } else {
            companyname.setText("未填写");
        }
        if (customers.getCan_view_detail() == 1) {
            companyname.setTextColor(getResources().getColor(R.color.black));
        } else {
            companyname.setTextColor(getResources().getColor(R.color.light_gray2));
        }
        if (!TextUtils.isEmpty(customers.getAddr())) {
            address.setText(customers.getAddr());
        } else {
            address.setText("未填写");
        }
        if (!TextUtils.isEmpty(customers.getTel())) {
            tel.setText(customers.getTel());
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
        // Distance needs a stored fix; without one the panel shows "距离未知".
        if (startLat != null && startLng != null) {
            // For a customer whose coordinates are 0,0, the distance is measured to that point.
            distance.setText("距您" + distance(new LatLng(startLat, startLng), new LatLng(Double.parseDouble(customers.getLat()), Double.parseDouble(customers.getLng()))));
        } else {
            distance.setText("距离未知");
        }
        // Both the layout and the image are hidden for every customer.
        gonghai.setVisibility(View.GONE);
        gaoyixiang.setVisibility(View.GONE);
        manager.setText("客户经理：" + customers.getManager_name());
        if (!TextUtils.isEmpty(customers.getLatest_time())) {
            nextTime.setText("下次上门：" + customers.getLatest_time());
        } else {
            nextTime.setText("");
        }
    }

    /**
     * 计算两点间距离
     */
    private String distance(LatLng nStartPt, LatLng nEndPt) {
        Double iDistance = DistanceUtil.getDistance(nStartPt, nEndPt);
        // Below 1000 meters the value stays in meters: 850.456 gives "850.46米". From 1000 up it is
        // divided by 1000: 2345.6 gives "2.35公里". The "#" pattern drops a leading zero, so 0.5
        // gives ".50米".
        if (iDistance < 1000) {
            return (new DecimalFormat("#.00")).format(iDistance) + "米";
        } else {
            iDistance = iDistance / 1000;
            return (new DecimalFormat("#.00")).format(iDistance) + "公里";
        }

    }

    /**
     * 描述：多标注点
     */
    private void showGonghai(List<Customers> customers) {
        // clear removes every overlay, including any highlight marker, so temOverlay may point to
        // a marker that is already gone.
        mBaiduMap.clear();
        LatLng llA = null;
        OverlayOptions ooA = null;
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (Customers c : customers) {
            // A customer is skipped only when both latitude and longitude parse to 0; one nonzero
            // value is enough to place a marker.
            if (Double.parseDouble(c.getLat()) != 0 || Double.parseDouble(c.getLng()) != 0) {
                llA = new LatLng(Double.parseDouble(c.getLat()), Double.parseDouble(c.getLng()));
                // Customers with checkstatus 2 get the gaoyixiangico icon, all others get
                // gonghaiico; dingwei uses the same test to choose the highlight icon.
                if (2 == c.getCheckstatus()) {// 高意向
                    ooA = new MarkerOptions().icon(gaoyixiangico).position(llA)
                            .animateType(MarkerOptions.MarkerAnimateType.drop);
                } else {
                    ooA = new MarkerOptions().icon(gonghaiico).position(llA)
                            .animateType(MarkerOptions.MarkerAnimateType.drop);
                }
                Marker marker = (Marker) mBaiduMap.addOverlay(ooA);
                Bundle bundle = new Bundle();
                bundle.putString("cid", c.getCid());
                marker.setExtraInfo(bundle);
                builder.include(llA);
            }
        }
        LatLngBounds latLngBounds = builder.build();
        MapStatusUpdate u = MapStatusUpdateFactory.newLatLngBounds(latLngBounds);
        // The camera animation is skipped while the activity is finishing.
        if (!isFinishing()) {
            mBaiduMap.animateMapStatus(u);
        }

    }

    /**
     * Finds the first customer with this cid and opens it like a list tap; if none matches,
     * nothing changes. Unlike a list tap there is no 0,0 check, since only customers with
     * coordinates got markers.
     */
    private void click(String cid) {
        for (int i = 0; i < customerList.size(); i++) {
            Customers customers = customerList.get(i);
            if (customers.getCid().equals(cid)) {
                selectCustom = customers;
                endLat = Double.parseDouble(selectCustom.getLat());
                endLng = Double.parseDouble(selectCustom.getLng());
                dingwei(selectCustom, false);
                detaillayout.setVisibility(View.VISIBLE);
                lv.setVisibility(View.GONE);

                detailMessage(selectCustom);
                // dingwei has already shown the route button; it is set here once more after the
                // panel is filled.
                goLayout.setVisibility(View.VISIBLE);
                return;
            }
        }
    }


}
