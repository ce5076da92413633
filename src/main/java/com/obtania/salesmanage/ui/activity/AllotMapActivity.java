/*
 * Shows the customers near a waiting-to-allot customer on a Baidu map and lets the user inspect
 * them, open a route dialog and phone them. onCreate reads the passed WaitAllotCustomer and its
 * coordinates, builds the views and map, and then initData fetches nearby customers from the
 * server. The response is filtered, sorted by NearCustomerCompare relative to the start point, and
 * handed to both the list adapter and showGonghai, which draws the markers. Picking a customer
 * from the list or from a marker sets selectCustom and endLat/endLng, highlights it through
 * dingwei and fills the detail panel through detailMessage; tapping the panel returns to the list.
 * The go and call actions read selectCustom, so they depend on a customer having been picked
 * first.
 */
package com.obtania.salesmanage.ui.activity;

import android.Manifest;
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
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.utils.DistanceUtil;
import com.obtania.salesmanage.BaseActivity;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.adapter.ClientMapAdapter;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.model.Customers;
import com.obtania.salesmanage.model.WaitAllotCustomer;
import com.obtania.salesmanage.ui.view.MaxListView;
import com.obtania.salesmanage.utils.AppUtil;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.JsonParser;
import com.obtania.salesmanage.utils.LogUtil;
import com.obtania.salesmanage.utils.NearCustomerCompare;
import com.obtania.salesmanage.utils.PermissionUtilM;
import com.obtania.salesmanage.utils.SharePreferencesUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

public class AllotMapActivity extends BaseActivity implements BDLocationListener, View.OnClickListener {

    private MapView mMapView;
    private BaiduMap mBaiduMap;
    private BitmapDescriptor mCurrentMarker;
    private boolean isFirstLoc = true;
    private boolean needToCenter = true;
    private BitmapDescriptor gonghaiico;
    private BitmapDescriptor gaoyixiangico;
    private boolean isSelf;
    /**
     * Taken from the passed model, not from a device fix: used as the search centre, the distance
     * origin, the sort reference and the position of the start marker.
     */
    private Double startLat;
    private Double startLng;
    /**
     * Destination of the selected customer, set on each list or marker selection and forwarded to
     * the route screen.
     */
    private Double endLat;
    private Double endLng;
    private ImageView back;
    private MaxListView lv;
    /**
     * The same instance is given to the adapter and to dateNotify, and it is cleared and refilled
     * in place, so list rows and click positions index into the sorted contents.
     */
    private final List<Customers> customerList = new ArrayList<>();
    private ClientMapAdapter nearCustomerAdapter;
    private Customers selectCustom;
    private TextView companyname;
    private TextView address;
    private TextView name;
    private TextView tel;
    private TextView moble;
    private RelativeLayout detail;
    private LinearLayout gonghai;
    private ImageView gaoyixiang;
    private RelativeLayout goLayout;
    private LinearLayout xiala;
    private LinearLayout dingwei;
    private BitmapDescriptor dingweigaoyixiangico;
    /**
     * Holds only the most recent highlight marker so that it can be removed when another marker is
     * picked or the list is reopened.
     */
    private Overlay temOverlay;
    private BitmapDescriptor dingweigonghaiico;
    private WaitAllotCustomer model;
    private TextView distance;
    private TextView typetv;
    private TextView manager;
    private TextView nextTime;
    private LinearLayout detaillayout;
    /**
     * Cids of customers dialled from this screen, shared with the adapter; a cid is added on every
     * call, so it can appear more than once.
     */
    private final List<String> calledCustom = new ArrayList<>();

    /**
     * Sent as the server's distance parameter; the unit is defined by the server.
     */
    private final String default_distance = "10000";

    SharePreferencesUtil sharePreferencesUtil = SharePreferencesUtil.getInstance();
    String checkstatus;
    String toaststr = null;


    /**
     * The privacy consents are given before initialize, and initialize runs before setContentView
     * because the layout contains a MapView. The model extra must be present and carry numeric
     * lat/lng, otherwise Double.valueOf throws here. initView must run before initBaiduMap, which
     * reads mMapView, and before initData, which fills the adapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SDKInitializer.setAgreePrivacy(getApplicationContext(), true);
        LocationClient.setAgreePrivacy(true);
        SDKInitializer.initialize(getApplicationContext());
        setContentView(R.layout.activity_intention_map);

        isSelf = getIntent().getBooleanExtra("self", false);
        model = (WaitAllotCustomer) getIntent().getSerializableExtra("model");
        startLat = Double.valueOf(model.getLat());
        startLng = Double.valueOf(model.getLng());
        initView();
        initBaiduMap();
        initData();
    }


    private void initView() {
        setTitle("查看附近客户");
        toaststr = "未找到附近客户";

        back = findViewById(R.id.fahui);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(this);


        mMapView = findViewById(R.id.mapView);
        // On the map's inner view, a drag asks the parent views not to intercept, so panning the
        // map is not taken over by an enclosing scroll container; lifting or cancelling gives
        // control back. Returning false lets the map still handle the event itself.
        mMapView.getChildAt(0).setOnTouchListener((v, event) -> {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mMapView.requestDisallowInterceptTouchEvent(false);
                    break;
                case MotionEvent.ACTION_MOVE:
                    mMapView.requestDisallowInterceptTouchEvent(true);
                    break;
            }
            return false;
        });

        detaillayout = findViewById(R.id.detail_layout);
        detaillayout.setOnClickListener(this);


        lv = findViewById(R.id.list);
        // The adapter receives the start point and the called list, so it can work out distances
        // and mark customers that have been called.
        nearCustomerAdapter = new ClientMapAdapter(this, customerList, startLat, startLng, calledCustom);
        lv.setAdapter(nearCustomerAdapter);
        lv.setListViewHeight(AppUtil.dip2px(this, 255));
        // A customer with coordinates 0,0 gets a toast instead of a highlight, but the detail
        // panel is still shown for it.
        lv.setOnItemClickListener((adapterView, view, i, l) -> {
            selectCustom = customerList.get(i);
            endLat = Double.parseDouble(selectCustom.getLat());
            endLng = Double.parseDouble(selectCustom.getLng());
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

        // The plain icons are for the overview markers and the start point; the ding_ icons are
        // used by dingwei for the highlighted customer.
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

        manager = findViewById(R.id.manager_name);
        nextTime = findViewById(R.id.next_time);

        ((LinearLayout) manager.getParent()).setVisibility(View.VISIBLE);

    }

    private void initBaiduMap() {
        mBaiduMap = mMapView.getMap();
        // Removes the MapView's child at index 1; this depends on the child order the SDK creates.
        mMapView.removeViewAt(1);
        mBaiduMap.setMapType(1);
        mMapView.showZoomControls(false);
        mMapView.showScaleControl(false);

        // Only markers carrying a "cid" in their extra info react, which are the customer markers
        // from showGonghai; the start marker has none and is ignored. The previous highlight is
        // removed before the new one is drawn.
        mBaiduMap.setOnMarkerClickListener(marker -> {
            if (marker.getExtraInfo() != null) {
                if (marker.getExtraInfo().containsKey("cid")) {
                    String cid = marker.getExtraInfo().getString("cid");
                    if (temOverlay != null) {
                        temOverlay.remove();
                    }
                    click(cid);
                }

            }
            // Returning true consumes the tap for every marker, including ones without a cid.
            return true;
        });
        toPermission();
    }

    private void toPermission() {
        String[] per = new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CALL_PHONE};
        // If either permission is missing, both are requested together under request code 1000;
        // nothing happens when both are already granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED){
            PermissionUtilM.requestPermissions(this, 1000, per);
        }

    }


    /**
     * Despite enabling the my-location layer, this centres the map on the start coordinates at
     * zoom 15 with a 10 ms animation, not on a device fix.
     */
    private void localMe() {

        mBaiduMap.setMyLocationEnabled(true);

        isFirstLoc = true;
        mBaiduMap.setMyLocationConfigeration(new MyLocationConfiguration(
                MyLocationConfiguration.LocationMode.NORMAL, true, mCurrentMarker));
        MapStatus.Builder builder = new MapStatus.Builder();
        LatLng pointDes = new LatLng(startLat, startLng);
        builder.target(pointDes).zoom(15.0f);
        mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()), 10);


    }


    private void initData() {
        // The search is centred on the model's point with the fixed distance; when the self extra
        // is true, manager_id limits the results to the current user.
        String url = Constants.NEAR_CLIENT_URL + "&token=" + sharePreferencesUtil.getStringValue(Constants.USERTOKEN)
                + "&lat=" + startLat + "&lng=" + startLng + "&distance=" + default_distance;
        if (isSelf) {
            url += "&manager_id=" + sharePreferencesUtil.getUserId(false);
        }
        // Both the success and error callbacks cancel this dialog, so it does not stay on screen
        // after either outcome.
        showLoadingDialog();
        MyJsonObjectRequest myJsonObjectRequest = new MyJsonObjectRequest(url,
                null, response -> {
            LogUtil.i(TAG, response.toString());
            cacelWaitingDialog();
            try {
                // A result of 0 means success. For any other value the server's message is shown,
                // and the old list and markers are left as they were.
                if (response.getInt("result") == 0) {
                    JSONArray jsonArray = response.getJSONObject("data").getJSONArray("customers_list");
                    customerList.clear();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        Customers c = JsonParser.getInstance().convertJsonToObj(jsonArray.getJSONObject(i).toString(),
                                Customers.class);
                        // Drops a customer when either coordinate is 0, not only when both are, and
                        // when either coordinate is null or non-numeric.
                        try {
                            if (Double.parseDouble(c.getLat()) != 0 && Double.parseDouble(c.getLng()) != 0) {
                                customerList.add(c);
                            }
                        } catch (NullPointerException | NumberFormatException ignored) {
                        }
                    }
                    // Sorting happens after filtering, so every customer compared has numeric,
                    // non-zero coordinates.
                    NearCustomerCompare compare = new NearCustomerCompare(new LatLng(startLat, startLng));
                    // 排序
                    Collections.sort(customerList, compare);
                    nearCustomerAdapter.dateNotify(customerList);
                    // Redraws all markers from the new list; showGonghai clears the map first, so
                    // repeated loads do not stack markers.
                    showGonghai(customerList);
                } else {
                    showToast(response.getString("message"));
                }

            } catch (Exception e) {
                // Any parse failure in the response is only logged; the dialog has already been
                // cancelled and the screen keeps its previous content.
                LogUtil.i(TAG, e.getMessage());
            }
        }, error -> {
            // Network or HTTP failures show the generic network-broken string.
            cacelWaitingDialog();
            showToast(getResources().getString(R.string.netbroken));

        });
        // Caching is off, so every opening of the screen fetches fresh data.
        myJsonObjectRequest.setShouldCache(false);
        HelperVolley.getInstance().getRequestQueue().add(myJsonObjectRequest);
    }

    @Override
    protected void onResume() {
        // The MapView must receive the activity's lifecycle events; these forward them.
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
        // mMapView is set to null after it is destroyed, and showGonghai checks for that, so a
        // response that arrives late does not draw on a destroyed map.
        super.onDestroy();
        // 退出时销毁定位
        mBaiduMap.setMyLocationEnabled(false);

        mMapView.onDestroy();
        mMapView = null;

    }

    /**
     * Location callbacks are ignored; every position on this screen comes from the model's
     * coordinates.
     */
    @Override
    public void onReceiveLocation(BDLocation location) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1:
                int i = grantResults[0];
                break;
        }
    }

    /**
     * One handler serves the back button, the detail panel, the route button, the locate button
     * and both phone fields, dispatching on the view id.
     */
    @Override
    public void onClick(View view) {
        boolean b = false;
        switch (view.getId()) {
            // Collapsing the detail panel passes the called list to the adapter again, so
            // customers called meanwhile are reflected in the list, and removes the highlight
            // marker.
            case R.id.detail_layout:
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
            case R.id.go_layout:
                // A fast repeat tap is dropped, so the route screen is not opened twice.
                if (AppUtil.isFastDoubleClick()) {
                    return;
                }
                // Uses selectCustom and endLat/endLng from the last list or marker selection; the
                // route screen gets the model's point as the start.
                Intent intent = new Intent(this, PhotoDialogActivity.class);
                intent.putExtra("startLat", startLat);
                intent.putExtra("startLng", startLng);
                intent.putExtra("endLat", endLat);
                intent.putExtra("endLng", endLng);
                intent.putExtra("endAddress", selectCustom.getName());
                startActivity(intent);
                break;

            // Recentres the map on the start point through localMe.
            case R.id.dingwei:
                b = true;
                needToCenter = b;
                localMe();

                break;
            case R.id.tel:
            case R.id.mobile:
                TextView textView = (TextView) view;
                // "未填写" is the placeholder detailMessage shows for an empty number, so it is never
                // dialled.
                if (!textView.getText().toString().equals("未填写")) {
                    String tel = textView.getText().toString();
                    try {
                        // Without CALL_PHONE this only starts a permission request and returns;
                        // the user taps the number again once it is granted.
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                                != PackageManager.PERMISSION_GRANTED) {
                            toPermission();
                            break;
                        }
                        // The cid is recorded before the call starts, so it stays in the list even
                        // if the dialler then fails to launch.
                        calledCustom.add(selectCustom.getCid());
                        // For user roles other than 1 and 3, the contact-record screen is opened
                        // first with the customer and the number; the call intent then starts on
                        // top of it.
                        if (sharePreferencesUtil.getUserRole() != 1 && sharePreferencesUtil.getUserRole() != 3) {
                            Intent intent1 = new Intent(this, AddContactrecordActivity.class);
                            intent1.putExtra("cp_id", "");
                            intent1.putExtra("cid", selectCustom.getCid());
                            intent1.putExtra("contactName", selectCustom.getContactname());
                            intent1.putExtra("phoneNumber", tel);
                            startActivity(intent1);
                        }
                        // ACTION_CALL dials straight away and needs CALL_PHONE, which was checked
                        // above; a failure to start it falls through to the toast below.
                        Intent it = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tel));
                        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(it);
                    } catch (Exception e) {
                        //没有找到可以拨打电话的应用程序
                        Toast.makeText(this, "未找到拨打电话程序", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }

    //定位 marker是否需要添加
    public void dingwei(Customers c, boolean b) {
        // With b set, a plain marker is also added permanently. In every case a highlighted marker
        // is added and kept in temOverlay so the next selection or list reopen can remove it.
        goLayout.setVisibility(View.VISIBLE);
        LatLngBounds.Builder builder1 = new LatLngBounds.Builder();
        LatLng cpoint = new LatLng(Double.parseDouble(c.getLat()),
                Double.parseDouble(c.getLng()));
        Overlay cmarker;
        if (b) {
            OverlayOptions ooA = new MarkerOptions().icon(gaoyixiangico).
                    position(cpoint).animateType(MarkerOptions.MarkerAnimateType.drop);
            mBaiduMap.addOverlay(ooA);
        }
        OverlayOptions ooA = new MarkerOptions().icon(dingweigaoyixiangico).
                position(cpoint).animateType(MarkerOptions.MarkerAnimateType.drop);
        cmarker = mBaiduMap.addOverlay(ooA);
        temOverlay = cmarker;
        builder1.include(cpoint);
        LatLngBounds latLngBounds = builder1.build();
        // The map jumps to the point at zoom 18 and then animates to bounds built from that single
        // point, so the view ends centred on the customer.
        MapStatusUpdate msu = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(cpoint).zoom(18).build());
        mBaiduMap.setMapStatus(msu);

        MapStatusUpdate u2 = MapStatusUpdateFactory.newLatLngBounds(latLngBounds);
        mBaiduMap.animateMapStatus(u2, 10);
    }


    /**
     * Empty text fields show "未填写"; empty phone fields also switch to the grey colour, which
     * onClick relies on to skip dialling. The distance parses the customer's coordinates, so they
     * must be numeric, as they are for every list entry kept by initData.
     */
    private void detailMessage(Customers c) {
        if (!TextUtils.isEmpty(c.getName())) {
            companyname.setText(c.getName());
        } else {
            companyname.setText("未填写");
        }
        if (!TextUtils.isEmpty(c.getAddr())) {
            address.setText(c.getAddr());
        } else {
            address.setText("未填写");
        }
        if (!TextUtils.isEmpty(c.getTel())) {

            tel.setText(c.getTel());
            tel.setTextColor(getResources().getColor(R.color.contact_color));
        } else {
            tel.setTextColor(getResources().getColor(R.color.light_gray2));
            tel.setText("未填写");
        }
        if (!TextUtils.isEmpty(c.getMobile())) {

            moble.setText(c.getMobile());
            moble.setTextColor(getResources().getColor(R.color.contact_color));
        } else {
            moble.setTextColor(getResources().getColor(R.color.light_gray2));
            moble.setText("未填写");
        }
        if (!TextUtils.isEmpty(c.getContactname())) {
            name.setText(c.getContactname());
        } else {
            name.setText("未填写");
        }
        // After onCreate both start values are set, so the start point is used as the origin;
        // "距离未知" is the fallback for a missing origin.
        if (startLat != null && startLng != null) {
            distance.setText("距您" + distance(new LatLng(startLat, startLng), new LatLng(Double.parseDouble(c.getLat()), Double.parseDouble(c.getLng()))));
        } else {
            distance.setText("距离未知");
        }
        gonghai.setVisibility(View.GONE);
        gaoyixiang.setVisibility(View.GONE);

        // The manager row's parent was made visible in initView; the next-visit line is blanked
        // when the customer has no latest_time.
        manager.setText("客户经理：" + c.getManager_name());
        if (!TextUtils.isEmpty(c.getLatest_time())) {
            nextTime.setText("下次上门：" + c.getLatest_time());
        } else {
            nextTime.setText("");
        }

    }

    /**
     * Below 1000 metres the value is shown in metres, otherwise in kilometres, with two decimals.
     * For example, 850.456 gives "850.46米" and 2345.6 gives 2.3456, shown as "2.35公里". The "#.00"
     * pattern drops the leading zero, so 0.5 would show as ".50米".
     */
    private String distance(LatLng start, LatLng end) {
        double dis = DistanceUtil.getDistance(start, end);
        if (dis < 1000) {
            return new DecimalFormat("#.00").format(dis) + "米";
        } else {
            return new DecimalFormat("#.00").format(dis / 1000) + "公里";
        }
    }

    /**
     * Draws one marker per customer, tagged with its cid for the marker-click handler, plus a
     * marker at the start point. The camera is then fitted to all of them.
     */
    private void showGonghai(List<Customers> list) {
        // Returns early once onDestroy has cleared the map view, which can happen when a response
        // comes back after the activity has closed.
        if (mMapView == null) {
            return;
        }
        // Clearing also removes any highlight and plain markers added by dingwei, so temOverlay
        // may now point at an overlay that is already gone.
        mBaiduMap.clear();
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (Customers c : list
        ) {
            // Skips only points where both coordinates are 0; list entries from initData already
            // have both non-zero, so this matters only for other callers.
            if (Double.parseDouble(c.getLat()) == 0 && Double.parseDouble(c.getLng()) == 0) {
                continue;
            } else {
                LatLng cpoint = new LatLng(Double.parseDouble(c.getLat()),
                        Double.parseDouble(c.getLng()));
                OverlayOptions ooA = new MarkerOptions().icon(gaoyixiangico).
                        position(cpoint).animateType(MarkerOptions.MarkerAnimateType.drop);
                // Bounds are built with the same points the markers use, so every marker ends up
                // inside the fitted view.
                Marker cmarker = (Marker) mBaiduMap.addOverlay(ooA);
                Bundle bundle = new Bundle();
                bundle.putString("cid", c.getCid());
                cmarker.setExtraInfo(bundle);
                builder.include(cpoint);
            }

        }
        // The start point is always included, so the bounds are never empty, even when no
        // customers came back.
        LatLng mypoint = new LatLng(startLat, startLng);
        OverlayOptions ooC = new MarkerOptions().icon(gonghaiico).position(mypoint).animateType(MarkerOptions.MarkerAnimateType.drop);
        mBaiduMap.addOverlay(ooC);
        builder.include(mypoint);
        MapStatusUpdate u2 = MapStatusUpdateFactory.newLatLngBounds(builder.build());

        // The camera move is skipped while the activity is finishing.
        if (!AllotMapActivity.this.isFinishing()) {
            mBaiduMap.animateMapStatus(u2);
        }
    }


    /**
     * Looks up the customer by cid with a linear scan and selects the first match, the same way a
     * list click does. If no entry matches, nothing changes and the highlight removed by the
     * marker handler stays removed.
     */
    private void click(String cid) {
        for (int i = 0; i < customerList.size(); i++) {
            Customers nearCustomer = customerList.get(i);
            if (nearCustomer.getCid().equals(cid)) {
                selectCustom = nearCustomer;
                endLat = Double.parseDouble(selectCustom.getLat());
                endLng = Double.parseDouble(selectCustom.getLng());
                dingwei(nearCustomer, false);
                detaillayout.setVisibility(View.VISIBLE);
                lv.setVisibility(View.GONE);
                detailMessage(nearCustomer);
                goLayout.setVisibility(View.VISIBLE);
                break;
            }
        }
    }
}
