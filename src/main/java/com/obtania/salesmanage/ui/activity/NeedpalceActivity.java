/*
 * Lets the user choose a customer address on a map and returns it, with latitude and longitude, to
 * the caller. On creation it reads an optional visit location from the Intent, starts a
 * LocationClient that reports through MyLocationListener, and requests fine-location permission.
 * Each usable fix sets lat, lng, city and the address text, centres the map on the fix and stops
 * the client. If a visit location was passed in, the first callback then applies it over the
 * device position once. The relocate button opens SearchAddressActivity only after a city is
 * known, and its result replaces the address and coordinates; confirm returns them under
 * CHOOSE_ADRE_RESULT_CODE.
 */
package com.obtania.salesmanage.ui.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.obtania.salesmanage.BaseActivity;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.utils.LogUtil;
import com.obtania.salesmanage.utils.NomalUtils;
import com.obtania.salesmanage.utils.PermissionUtilM;

public class NeedpalceActivity extends BaseActivity {
    LinearLayout re;// 重新定位
    LinearLayout relocation;// 重新定位的按钮
    ImageView fanhui;
    /**
     * Set when the caller passes visitLat. The first location callback, whether or not it has a
     * fix, then applies the passed location through location() and clears this flag, so later
     * fixes show the device position.
     */
    private boolean isLocate = false;
    TextView adtext;
    LinearLayout dingwei; // 定位的按钮
    MapView mapView;
    Button bt;
    BaiduMap baiduMap;
    /**
     * One listener instance is kept so that onDestroy unregisters the same object that initData
     * registered.
     */
    private final MyLocationListener myListener = new MyLocationListener();
    public LocationClient mLocationClient = null;
    public static final int GET_ADDRESS_REQUEST_CODE = 300;
    public static final int GET_ADDRESS_RESULT_CODE = 301;
    public static final int CHOOSE_ADDRE_REQUEST_CODE = 9101;//选择联系地址
    public static final int CHOOSE_ADRE_RESULT_CODE = 9102;
    /**
     * City of the last successful fix. It stays null until a fix arrives, and while it is empty
     * the relocate button shows a toast instead of opening the address search.
     */
    String city = null;

    LinearLayout twokilometrelayout;
    LinearLayout fivekilometrelayout;
    LinearLayout tenkilometrelayout;

    TextView twotv;
    TextView kilometretv1;
    TextView fivetv;
    TextView kilometretv2;
    TextView tentv;
    TextView kilometretv3;
    /**
     * Coordinates sent back on confirm, stored as strings. A fix, the passed visit location or an
     * address-search result can each set them, and the latest of these wins.
     */
    String lat;
    String lng;
    private String visitLat;// 拜访位置的纬度
    private String visitLng;// 拜访位置的经度
    private String visitAddr;// 拜访位置的地址

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_needpalce);
        getIntents();
        initView();
        initData();
        initListener();
    }

    /**
     * 获取上个界面传递过来的数据
     */
    private void getIntents() {
        Intent i = getIntent();
        // 1、拜访的纬度
        if (i.hasExtra("visitLat")) {
            visitLat = i.getStringExtra("visitLat");
            // Only the latitude extra sets isLocate, but location() still needs both coordinates
            // before it moves the map.
            isLocate = true;
        }

        // 2、拜访的经度
        if (i.hasExtra("visitLng")) {
            visitLng = i.getStringExtra("visitLng");
        }

        // 3、拜访位置
        if (i.hasExtra("visitAddr")) {
            visitAddr = i.getStringExtra("visitAddr");
        }
    }

    private void initListener() {
        relocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!TextUtils.isEmpty(city)) {
                    Intent intent = new Intent(NeedpalceActivity.this, SearchAddressActivity.class);
                    startActivityForResult(intent, GET_ADDRESS_REQUEST_CODE);
                } else {
                    Toast.makeText(NeedpalceActivity.this, "没有定位当前所在城市",
                            Toast.LENGTH_SHORT).show();
                }


            }
        });

        dingwei.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The listener stops the client after each callback, so this button restarts it
                // for one more update.
                mLocationClient.start();
            }
        });
        fanhui.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The caller gets no address.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        bt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A result is returned only when the address text is non-empty; otherwise finish()
                // runs with no result set. The address goes out as the TextView's CharSequence,
                // and lat and lng go out as strings, which are null if no location has been set.
                if (adtext.getText() != null
                        && !"".equals(adtext.getText().toString())) {

                    Intent it = new Intent();
                    it.putExtra("addre", adtext.getText());
                    it.putExtra("lat", lat);
                    it.putExtra("lng", lng);
                    setResult(CHOOSE_ADRE_RESULT_CODE, it);
                }
                finish();
            }
        });
    }

    private void initData() {
        baiduMap = mapView.getMap();
        baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        // Turns on the map's own-location layer, which setMyLocationData draws on.
        baiduMap.setMyLocationEnabled(true);
        /**
         * 设置定位参数包括：定位模式（单次定位，定时定位），返回坐标类型，定位时间间隔，是否打开GPS等
         */
        LocationClient.setAgreePrivacy(true);
        try {
            mLocationClient = new LocationClient(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mLocationClient != null) {
            mLocationClient.registerLocationListener(myListener); // 注册监听函数
            setLocationsetings();
            mLocationClient.start();
        }

        // Permission is requested after the client has already been started, using request code
        // 1000.
        toPermission();

    }

    private void toPermission() {
        String[] permissions = new String[]{
                "android.permission.ACCESS_FINE_LOCATION"};
        // 如果没有权限，去申请
        if (ContextCompat.checkSelfPermission(this, permissions[0]) != PackageManager.PERMISSION_GRANTED) {
            PermissionUtilM.requestPermissions(this,
                    1000, permissions);
        }
    }

    private void location() {

        // The values start at 0, but the map moves only when both visit strings are non-empty.
        // Double.valueOf throws NumberFormatException if either string is not a number.
        double latitude = 0;
        double longitude = 0;
        if (!TextUtils.isEmpty(visitLat) && !TextUtils.isEmpty(visitLng)) {
            latitude = Double.valueOf(visitLat);
            longitude = Double.valueOf(visitLng);
            lat = visitLat;
            lng = visitLng;
            // 构造定位数据
            MyLocationData locData = new MyLocationData.Builder()
                    .direction(100).latitude(latitude)
                    .longitude(longitude).build();
            // 设置定位数据
            baiduMap.setMyLocationData(locData);
            // Zoom level 16 is also used when centring on device fixes and on search results.
            MapStatusUpdate update = MapStatusUpdateFactory.newLatLngZoom(new LatLng(latitude,
                    longitude), 16);
            baiduMap.animateMapStatus(update);
        }

        // The address text is applied independently of the coordinates, so a passed address shows
        // even without a latitude or longitude.
        if (!TextUtils.isEmpty(visitAddr)) {
            adtext.setText(visitAddr);
        }

    }

    private void setLocationsetings() {

        LocationClientOption option = new LocationClientOption();

        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 可选，设置定位模式，默认高精度
        // LocationMode.Hight_Accuracy：高精度；
        // LocationMode. Battery_Saving：低功耗；
        // LocationMode. Device_Sensors：仅使用设备；

        option.setCoorType("bd09ll");// 可选，设置返回经纬度坐标类型，默认gcj02
        // gcj02：国测局坐标；
        // bd09ll：百度经纬度坐标；
        // bd09：百度墨卡托坐标；
        // 海外地区定位，无需设置坐标类型，统一返回wgs84类型坐标

        option.setScanSpan(1000);// 可选，设置发起定位请求的间隔，int类型，单位ms
        // 如果设置为0，则代表单次定位，即仅定位一次，默认为0
        // 如果设置非0，需设置1000ms以上才有效

        option.setIsNeedAddress(true);// 可选，设置是否需要地址信息，默认不需要

        option.setLocationNotify(true);// 可选，默认false，设置是否当GPS有效时按照1S/1次频率输出GPS结果

        option.setIsNeedLocationDescribe(true);// 可选，默认false，设置是否需要位置语义化结果，可以在BDLocation.getLocationDescribe里得到，结果类似于“在北京天安门附近”

        option.setIsNeedLocationPoiList(true);// 可选，默认false，设置是否需要POI结果，可以在BDLocation.getPoiList里得到

        option.setIgnoreKillProcess(false);// 可选，默认true，定位SDK内部是一个SERVICE，并放到了独立进程，设置是否在stop的时候杀死这个进程，默认（建议）不杀死，即setIgnoreKillProcess(true)

        option.SetIgnoreCacheException(false);// 可选，默认false，设置是否收集CRASH信息，默认收集

        option.setEnableSimulateGps(false);// 可选，默认false，设置是否需要过滤GPS仿真结果，默认需要

        // These options apply to the start() call that follows in initData and to later restarts.
        mLocationClient.setLocOption(option);
    }

    private void initView() {
        setTitle("客户地址");
        fanhui = findViewById(R.id.fahui);
        fanhui.setVisibility(View.VISIBLE);
        bt = findViewById(R.id.RButton);
        bt.setText("确定");
        bt.setVisibility(View.VISIBLE);
        adtext = findViewById(R.id.address);
        relocation = findViewById(R.id.relocation);
        re = findViewById(R.id.re);
        mapView = findViewById(R.id.mapView);
        dingwei = findViewById(R.id.dingwei);

        twotv = findViewById(R.id.two_tv);
        kilometretv1 = findViewById(R.id.kilometre_tv1);
        twokilometrelayout = findViewById(R.id.two_kilometre_layout);
        fivetv = findViewById(R.id.five_tv);
        kilometretv2 = findViewById(R.id.kilometre_tv2);
        fivekilometrelayout = findViewById(R.id.five_kilometre_layout);
        tentv = findViewById(R.id.ten_tv);
        kilometretv3 = findViewById(R.id.kilometre_tv3);
        tenkilometrelayout = findViewById(R.id.ten_kilometre_layout);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The activity forwards its onResume, onPause and onDestroy to the MapView's matching
        // lifecycle calls.
        mapView.onDestroy();

        mapView = null;
        // The client is null if construction failed, hence the check before unregistering and
        // stopping.
        if (mLocationClient != null) {
            mLocationClient.unRegisterLocationListener(myListener);
            mLocationClient.stop();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onResume() {

        super.onResume();

        mapView.onResume();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key cancels like the back arrow, and super.onKeyDown still runs afterwards.
            setResult(RESULT_CANCELED);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    class MyLocationListener implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            LogUtil.i(TAG, "onReceiveLocation");
            // When NomalUtils.isLocationFix rejects the callback, the client stops, and only the
            // passed visit location, if there is one, is shown.
            if (!NomalUtils.isLocationFix(location)) {
                LogUtil.i(TAG, "location failed: " + location.getLocType());
                mLocationClient.stop();
                if (isLocate) {
                    location();
                    isLocate = false;
                }
                return;
            }
            // Coordinates become decimal strings by concatenation; for example, 39.9 becomes
            // "39.9".
            lat = location.getLatitude() + "";
            lng = location.getLongitude() + "";
            float radius = location.getRadius();
            String coorType = location.getCoorType();

            int errorCode = location.getLocType();

            // Accuracy takes the fix radius, and direction 100 is the same fixed value used for
            // every location shown on this map.
            MyLocationData locData = new MyLocationData.Builder()
                    .accuracy(location.getRadius()).direction(100)
                    .latitude(location.getLatitude())
                    .longitude(location.getLongitude()).build();
            baiduMap.setMyLocationData(locData);

            MapStatusUpdate update = MapStatusUpdateFactory.newLatLngZoom(new LatLng(
                    location.getLatitude(), location.getLongitude()), 16);
            baiduMap.animateMapStatus(update);

            String addr = location.getAddrStr();

            adtext.setText(addr);

            // Once city is set, the relocate button opens the address search.
            city = location.getCity();

            // Stopping here means each start() yields one handled update, even though the scan
            // span is 1000 ms.
            mLocationClient.stop();

            // The visit location runs after the fix is drawn, so it replaces the device position
            // on the first callback only.
            if (isLocate) {
                location();
                isLocate = false;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == GET_ADDRESS_REQUEST_CODE
                && resultCode == GET_ADDRESS_RESULT_CODE) {
            // The search returns doubles that default to 0 when an extra is missing, so a missing
            // coordinate centres the map on 0.
            String address = data.getStringExtra("address");
            adtext.setText(address);
            double lng = data.getDoubleExtra("longitude", 0);
            double lat = data.getDoubleExtra("latitude", 0);
            MyLocationData locData = new MyLocationData.Builder()
                    .direction(100).latitude(lat)
                    .longitude(lng).build();
            // The local lat and lng shadow the fields, so this. is needed to update the values
            // that confirm returns.
            this.lat = lat + "";
            this.lng = lng + "";
            // 设置定位数据
            baiduMap.setMyLocationData(locData);
            MapStatusUpdate update = MapStatusUpdateFactory.newLatLngZoom(new LatLng(
                    lat, lng), 16);
            baiduMap.animateMapStatus(update);
        }
    }

}
