/*
 * Shows a clock-in screen for one company, whose cid, name and address come from the launching
 * intent. It locates the device with the Baidu location client and posts a clock-in request
 * carrying the located address and coordinates. onCreate builds the views, asks the server for
 * today's punch count, starts the location client and checks that GPS is on and fine location is
 * granted; the settings and permission callbacks both re-trigger locating by clicking the
 * relocation view. MyLocationListener stores each usable fix, updates the map and stops the
 * client, so each start yields one result. On success, clockIn reloads the punch count, which can
 * also write or remove a cached company record in shared preferences.
 */
package com.obtania.salesmanage.ui.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.obtania.salesmanage.BaseActivity;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.model.CenterDetails;
import com.obtania.salesmanage.ui.fragment.NearbyFragment;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.NomalUtils;
import com.obtania.salesmanage.utils.PermissionUtilM;
import com.obtania.salesmanage.utils.SharePreferencesUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 打卡功能
 */
public class DakaActivity extends BaseActivity {

    /**
     * The location callback writes the latest fix into lat, lng and addr,
     * and clockIn sends whatever they hold when the button is pressed.
     */
    MapView mapView;
    TextView address,name,relocation,time,text1,locationtext,tips;
    ImageView fahui,dakaimage,img;
    RelativeLayout activitydaka;
    public LocationClient mLocationClient = null;
    public BDLocationListener myListener = new MyLocationListener();
    private BaiduMap bdMap;


    /**
     * cid is sent with both server requests; namestr and adrrstr are the intent's name and address
     * and go into the cached CenterDetails record, while addr holds the located address.
     */
    String cid,addr,namestr,adrrstr;
    double lat,lng;
    /**
     * Handler message codes; STOP_DIWEIIMAG is posted by the location listener 1500 ms after a fix
     * to stop the rotating locate icon.
     */
    static final int STOP_SHOWDIALOG =0;
    static final int STOP_DIWEIIMAG =1;
    static final int SHOW_DIALOG =3;
    /**
     * baigou and baicha are the success and failure dialogs built once in initView and reused for
     * every clock-in; dialogtuichu is the exit confirmation from createDialog.
     */
    Dialog baigou,baicha,dialogtuichu;
    SharePreferencesUtil sharePreferencesUtil;
    Animation rotate;
    /**
     * Built while the activity is constructed on the main thread, so its delayed messages touch
     * views on the UI thread; it drops any message that arrives after the activity is finishing or
     * destroyed, since a 1500 ms delay can outlive the screen.
     */
    Handler handler = new Handler(){
        public void handleMessage(Message msg) {
            // 判断此Activity是否已经finish
            if (isDestroyed() || isFinishing()) {
                return;
            }
            switch (msg.what) {
                // Sent from clockIn 1500 ms after the success or failure dialog
                // is shown.
                case STOP_SHOWDIALOG:
                    if (baigou!=null && baigou.isShowing()) {
                        baigou.dismiss();
                    }
                    if (baicha!=null && baicha.isShowing()) {
                        baicha.dismiss();
                    }
                    break;
                case SHOW_DIALOG:
                    break;
                case STOP_DIWEIIMAG:
                    if (img != null)
                        img.clearAnimation();
                    break;
            }
            super.handleMessage(msg);
        }
    };
    /**
     * True from the clock-in button press until the response or error callback runs; back and the
     * return icon read it to decide whether to ask before finishing.
     */
    boolean isdakaing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both SDKs are told the user agreed to the privacy terms before the map SDK is
        // initialized and before setContentView inflates the layout holding the MapView.
        SDKInitializer.setAgreePrivacy(getApplicationContext(), true);
        LocationClient.setAgreePrivacy(true);
        SDKInitializer.initialize(getApplicationContext());
        setContentView(R.layout.activity_daka);
        cid = getIntent().getStringExtra("cid");
        namestr = getIntent().getStringExtra("name");
        adrrstr = getIntent().getStringExtra("addr");
        sharePreferencesUtil = SharePreferencesUtil.getInstance();
        initView();
        // Passing false only refreshes the punch-count tip; the cached company record is written
        // only after a successful clock-in passes true.
        initData(false);
        initListner();
        try {
            mLocationClient = new LocationClient(getApplicationContext());
        }catch (Exception e){
            e.printStackTrace();
        }


        // The listener and the options from initLocation are applied before start, so the first
        // fix already uses high accuracy with address data; the loading dialog shown next stays
        // until the first location callback dismisses it.
        mLocationClient.registerLocationListener( myListener );    //注册监听函数
        initLocation();
        mLocationClient.start();
        showLoadingDialog("定位中");
        dialogtuichu = createDialog();
        // The GPS and permission check runs after the client has started; if either is missing the
        // user is prompted, and the settings or permission result later clicks relocation to try
        // again.
        requestGPSPermission();
    }

    /**
     * 百度地图定位需求GPS系统也打开，判断系统定位服务是否打开
     * @return  true:表示GPS打开且已有定位权限，false：表示GPS未打开或未授权
     */
    private boolean requestGPSPermission(){
        LocationManager locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
        // 判断GPS模块是否开启，如果没有开启则开启
        if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
            return requestLocationPermission();
        }
        // Otherwise a dialog offers the system location settings under request code 1101, handled
        // in onActivityResult; the method returns false at once without waiting for the user's
        // choice.
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage("系统检测到未开启定位服务,请开启");
        builder.setPositiveButton("开启", (dialog, which) -> {

            Intent intent=new Intent();
            intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivityForResult(intent,1101);

        });
        builder.setNegativeButton(R.string.cancle, (dialog, which) -> {

        });
        builder.create().show();
        return false;
    }

    /**
     * Returns true only when fine location is already granted; otherwise asks for it under code
     * 1000 and returns false, leaving the retry to onRequestPermissionsResult.
     */
    private boolean requestLocationPermission() {
        String[] needPermissions = {Manifest.permission.ACCESS_FINE_LOCATION};
        int permissionResult1 = ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionResult1 != PackageManager.PERMISSION_GRANTED){
            PermissionUtilM.requestPermissions(this, 1000, needPermissions);
            return false;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the location settings: if GPS is now on and permission is held, performClick
        // runs the relocation listener, which rechecks both and restarts the client; a missing
        // permission is requested here and retried from the permission callback.
        if(1101 == requestCode){
            LocationManager locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
            // 判断GPS模块是否开启
            if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                if (requestLocationPermission()) {
                    relocation.performClick();
                }
            }else {
                showToast("定位服务未开启");
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void initListner() {
        // The client is restarted only when it is stopped. The listener stops it after every
        // callback, so a press while a fix is still pending only shows a toast.
        relocation.setOnClickListener(v -> {
            if (!requestGPSPermission()) {
                return;
            }
            if(mLocationClient!=null && !mLocationClient.isStarted()){
                mLocationClient.restart();
                showLoadingDialog("定位中");
                img.startAnimation(rotate);
            }else {
                showToast("正在定位。");
            }
        });

        dakaimage.setOnClickListener(v -> {
            // Clock-in is refused until a fix has filled the location text, so the request carries
            // a located address.
            if (locationtext.getText() == null || TextUtils.isEmpty(locationtext.getText().toString())) {
                showToast("地址为空，点击重新定位");
                return;
            }
            isdakaing = true;
            clockIn();
        });
    }

    /**
     * 打卡API
     */
    private void clockIn() {
        // The URL carries the token, the cid, the fixed values type=6 and callstatus=11, and the
        // address UTF-8 encoded, with null sent as empty. lat and lng are appended as plain
        // doubles.
        showLoadingDialog("打卡中..");
        String url = null;
        try {
            url = Constants.SAVA_DAKA + "&token=" + sharePreferencesUtil.getStringValue(Constants.USERTOKEN) + "&cid=" + cid + "&type=6" + "&addr=" + URLEncoder.encode(addr == null ? "" : addr, "UTF-8") + "&callstatus=11";
            //百度地图打卡需要多传递2个参数
            url += "&lat=" + lat + "&lng=" + lng;
            Log.e("daka", "da------&lat=" + lat + "&lng=" + lng);
        }catch (Exception e){
            e.printStackTrace();
        }
        // Result 0 shows the success dialog and schedules its dismissal. It then calls
        // initData(true) to refresh the count and cache, and sets result code 1002 for the caller.
        // Any other result shows the failure dialog and the server's message, and a network error
        // only clears the waiting state.
        MyJsonObjectRequest request = new MyJsonObjectRequest(url, response -> {
            cacelWaitingDialog();
            isdakaing = false;
            try {
                int result = response.getInt("result");
                if (result == 0) {
                    baigou.show();
                    handler.sendEmptyMessageDelayed(STOP_SHOWDIALOG, 1500);
                    initData(true);
                    setResult(1002);
                }else {
                    baicha.show();
                    showToast(response.getString("message"));
                    handler.sendEmptyMessageDelayed(STOP_SHOWDIALOG, 1500);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } ,error -> {
            isdakaing = false;
            cacelWaitingDialog();
        });
        //关闭缓存，是从服务器获取新的数据。
        request.setShouldCache(false);
        // Volley delivers the response and error callbacks on the main thread, where they update
        // dialogs and views.
        HelperVolley.getInstance().getRequestQueue().add(request);
    }

    /**
     * 百度地图定位选项设置
     */
    private void initLocation(){
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//可选，设置定位模式，默认高精度
        //LocationMode.Hight_Accuracy：高精度；
        //LocationMode. Battery_Saving：低功耗；
        //LocationMode. Device_Sensors：仅使用设备；
        option.setCoorType("bd09ll");//可选，设置返回经纬度坐标类型，默认gcj02
        //gcj02：国测局坐标；
        //bd09ll：百度经纬度坐标；
        //bd09：百度墨卡托坐标；
        //海外地区定位，无需设置坐标类型，统一返回wgs84类型坐标
        option.setScanSpan(1000);//可选，设置发起定位请求的间隔，int类型，单位ms
        //如果设置为0，则代表单次定位，即仅定位一次，默认为0
        //如果设置非0，需设置1000ms以上才有效
        option.setIsNeedAddress(true);//可选，设置是否需要地址信息
        option.setOpenGps(true);//可选，设置是否使用gps，默认false
        //使用高精度和仅用设备两种定位模式的，参数必须设置为true
        option.setLocationNotify(true);//可选，设置是否当GPS有效时按照1S/1次频率输出GPS结果，默认false
        option.setIsNeedLocationDescribe(true);//可选，设置是否需要地址描述
        option.setIsNeedLocationPoiList(true);//可选，是否需要设置POI结果，可以在BDLocation
        //.getPoiList()中获得
        option.setIgnoreKillProcess(false);//可选，定位SDK内部是一个service，并放到了独立进程。
        //设置是否在stop的时候杀死这个进程，默认（建议）不杀死，即setIgnoreKillProcess(true)
        option.SetIgnoreCacheException(false);//可选，设置是否收集Crash信息，默认收集，即参数为false
        option.setEnableSimulateGps(false);//可选，设置是否需要过滤GPS仿真结果，默认需要，即参数为false
        // The options must be set before mLocationClient.start(), which onCreate calls right after
        // this method.
        mLocationClient.setLocOption(option);
    }

    /**
     * @param needUpdateCache 是否需要更新本地缓存，true则在今日第1次打卡时更新缓存，false则不更新
     */
    private void initData(boolean needUpdateCache) {
        // On result 0, the punch_count string in data drives the caching below and the tip text; a
        // failed request leaves the previous tip in place.
        String url = Constants.CISHU_DAKA + "&token=" + sharePreferencesUtil.getStringValue(Constants.USERTOKEN) + "&cid=" + cid;
        MyJsonObjectRequest myJsonObjectRequest = new MyJsonObjectRequest(url, response -> {
            try {
                int i = response.getInt("result");
                if (i == 0) {
                    JSONObject data = response.getJSONObject("data");
                    String punchCount = data.getString("punch_count");
                    //今日第1次
                    if("1".equals(punchCount) && needUpdateCache){
                        CenterDetails centerDetails = new CenterDetails();
                        centerDetails.setCid(cid);
                        centerDetails.setLat(lat);
                        centerDetails.setLng(lng);
                        centerDetails.setName(namestr);
                        centerDetails.setAddre(adrrstr);
                        Calendar calendar = Calendar.getInstance();
                        centerDetails.setTime(calendar.get(Calendar.DAY_OF_MONTH) + "");
                        NomalUtils nomalUtils = new NomalUtils();
                        String value = nomalUtils.serialize(centerDetails);
                        sharePreferencesUtil.savaKeyValue(Constants.CENTER, value);
                        NearbyFragment.continus.clear();
                    }
                    // A second punch removes the stored record only if it belongs to this cid;
                    // this check also runs on the count load from onCreate.
                    if("2".equals(punchCount)){
                        String value = sharePreferencesUtil.getStringValue(Constants.CENTER);
                        if(!TextUtils.isEmpty(value)){
                            CenterDetails details = new NomalUtils().deSerialization(value);
                            if (details.getCid().equals(cid)) {
                                sharePreferencesUtil.remove(Constants.CENTER);
                            }
                        }
                    }
                    // The tip joins a fixed sentence, the count in orange (#F28C3A) and a trailing
                    // unit character.
                    SpannableStringBuilder style=new SpannableStringBuilder();
                    SpannableString str1=new SpannableString("今日你已对该公司打卡");
                    SpannableString str2=new SpannableString(punchCount);
                    str2.setSpan(new ForegroundColorSpan(Color.parseColor("#F28C3A")),0,str2.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    SpannableString str3=new SpannableString("次");

                    style.append(str1);
                    style.append(str2);
                    style.append(str3);
                    tips.setText(style);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }, error -> {
        });
        //关闭缓存，是从服务器获取新的数据。
        myJsonObjectRequest.setShouldCache(false);
        HelperVolley.getInstance().getRequestQueue().add(myJsonObjectRequest);
    }

    private void initView() {
        setTitle("打卡");
        fahui = findViewById(R.id.fahui);
        fahui.setVisibility(View.VISIBLE);
        // The return icon follows the same rule as the back key in onKeyDown.
        fahui.setOnClickListener(v -> {
            if (isdakaing) {
                dialogtuichu.show();
            } else {
                finish();
            }
        });
        dakaimage = findViewById(R.id.daka);
        img = findViewById(R.id.image);
        rotate = AnimationUtils.loadAnimation(this, R.anim.loading_animation);
        // The rotate animation is attached here, cleared through STOP_DIWEIIMAG after a fix, and
        // started again by the relocation listener.
        img.setAnimation(rotate);
        name = findViewById(R.id.name);
        name.setText(namestr);
        address = findViewById(R.id.address);
        address.setText(adrrstr);
        relocation = findViewById(R.id.relocation);
        text1 = findViewById(R.id.text1);
        locationtext = findViewById(R.id.location);
        mapView = findViewById(R.id.mapView);
        time = findViewById(R.id.time);
        // Formatted once when the screen opens with the Chinese locale, so it shows the opening
        // moment and does not tick.
        SimpleDateFormat format=new SimpleDateFormat("当前时间：yyyy-MM-dd(E) HH:mm:ss", Locale.CHINA);
        String date = format.format(new Date());
        time.setText(date);
        tips = findViewById(R.id.tips);
        activitydaka = findViewById(R.id.activity_daka);
        bdMap = mapView.getMap();
        bdMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);


        baigou = createDialogbyImageandText(R.drawable.baigou, "打卡成功");
        baicha = createDialogbyImageandText(R.drawable.baicha, "打卡失败");
        // The same intent extras are read again, so name and address show the values already
        // stored in namestr and adrrstr.
        String stringExtra = getIntent().getStringExtra("name");
        String stringExtra1 = getIntent().getStringExtra("addr");
        name.setText(stringExtra);
        address.setText(stringExtra1);
    }

    /**
     * Requests fine location under code 1, which onRequestPermissionsResult handles the same way
     * as code 1000.
     */
    private void toPermission() {
        String[] needPermissions = {Manifest.permission.ACCESS_FINE_LOCATION};
        int permissionResult1 = ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionResult1 != PackageManager.PERMISSION_GRANTED){
            PermissionUtilM.requestPermissions(this, 1, needPermissions);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For codes 1 and 1000, a grant clicks relocation, which rechecks GPS before restarting
        // the client; a denial or an empty result only shows a toast.
        if(requestCode==1||requestCode==1000){
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                relocation.performClick();
            } else{
                showToast("您已拒绝位置权限，无法打卡");
            }
        }
    }

    /**
     * 百度地图监听类
     */
    public class MyLocationListener implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // 判断此Activity是否已经finish
            if (isDestroyed() || isFinishing()) {
                return;
            }

            // The locating dialog is dismissed for every callback, whatever its result type.
            cacelWaitingDialog();
            // Only a network failure is reported. A GPS, network, offline or cached fix overwrites the
            // stored address and coordinates; any other result is ignored.
            if (location.getLocType() == BDLocation.TypeNetWorkException) {
                Toast.makeText(DakaActivity.this, "网络不通导致定位失败，请检查网络是否通畅",
                        Toast.LENGTH_SHORT).show();
            } else if (NomalUtils.isLocationFix(location)) {
                // After a usable fix, the spinning locate icon stops 1500 ms later.
                handler.sendEmptyMessageDelayed(STOP_DIWEIIMAG, 1500);
                String addr1 = location.getAddrStr();
                addr = location.getAddrStr();
                lat = location.getLatitude();
                lng = location.getLongitude();
                Log.e("addr", "daka-----" + location.getAddrStr());
                Log.e("addr", "daka---lat--" + lat);
                Log.e("addr", "daka---lng--" + lng);
                locationtext.setText(addr1);
                bdMap.setMyLocationEnabled(true);
                // 设置定位数据, 只有先允许定位图层后设置数据才会生效
                MyLocationData locData = new MyLocationData.Builder()
                        .accuracy(location.getRadius())
                                // 此处设置方向信息，顺时针0-360
                        .direction(100).latitude(location.getLatitude())
                        .longitude(location.getLongitude()).build();
                bdMap.setMyLocationData( locData );
                // The camera animates to the fix at zoom 16 only once, on the first fix that has a
                // non-null address; later relocations move the location dot but not the camera.
                if(isFirstLoc && addr!=null){
                    MapStatusUpdate msu = MapStatusUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(),
                            location.getLongitude()),16.0f);
                    try {
                        bdMap.animateMapStatus(msu);//地图缩放至该点
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    isFirstLoc = false;
                    // This local addr shadows the field within this block and is only used for the
                    // toast.
                    String addr = location.getAddrStr();//获取详细地址信息
                    if(addr!=null && addr.length()>0){
                        Toast.makeText(getApplicationContext(),addr,Toast.LENGTH_SHORT).show();
                    }
                }
            }
            // Stopping after every callback lets each start or restart produce a single result
            // despite the 1000 ms scan span, and makes isStarted() false again so relocation can
            // restart it.
            mLocationClient.stop();
        }
    }

    /**
     * Stays true until the first fix with an address has moved the camera.
     */
    boolean isFirstLoc = true;
    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onDestroy() {
        // The dialogs are dismissed before super.onDestroy so that no window stays attached to the
        // finished activity; the map view is destroyed after it and then nulled.
        if (baigou!=null && baigou.isShowing()) {
            baigou.dismiss();
        }
        if (baicha!=null && baicha.isShowing()) {
            baicha.dismiss();
        }
        if (mLocationClient != null) {
            mLocationClient.stop();
        }
        super.onDestroy();
        mapView.onDestroy();
        mapView = null;
    }

    public Dialog createDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage("正在打卡，是否继续退出？");
        // The confirm label sits on the negative button and finishes the activity, while the
        // cancel label on the positive button only closes the dialog.
        builder.setNegativeButton("确定", (dialog, which) -> {
            finish();
        });
        builder.setPositiveButton("取消", (dialog, which) -> {
            dialog.dismiss();
        });
        builder.setCancelable(true);
        return builder.create();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isdakaing) {
                dialogtuichu.show();
            } else {
                finish();
            }
            // Returning true consumes the back key, so the default handling does not also finish
            // the activity.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
