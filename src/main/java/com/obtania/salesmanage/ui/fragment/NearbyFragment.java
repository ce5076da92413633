/*
 * Shows customers near the user on a map and a list, and lets the user search them, open details,
 * call, navigate, and get a leave check-in prompt on moving away from a saved customer. The map
 * key is fetched first, and only its response creates the map and starts the location client. The
 * location listener filters each fix, sets the start point and, on the first accepted fix, loads
 * customers within 2 km. Radius buttons, address picking and the search screen all refill
 * customerList, which backs both the list adapter and the map markers, and marker clicks find
 * customers in it by cid. Flags such as isFristEnter, isFirstLoc, isShoudong and lable record the
 * current mode and change how the next fix or activity result is handled.
 */
package com.obtania.salesmanage.ui.fragment;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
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
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.adapter.NearCustomerAdapter;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.model.CenterDetails;
import com.obtania.salesmanage.model.Customers;
import com.obtania.salesmanage.ui.activity.AddContactrecordActivity;
import com.obtania.salesmanage.ui.activity.DakaActivity;
import com.obtania.salesmanage.ui.activity.Intentioner_dedialsActivity;
import com.obtania.salesmanage.ui.activity.PhotoDialogActivity;
import com.obtania.salesmanage.ui.activity.SearchAddressActivity;
import com.obtania.salesmanage.ui.activity.SearchNearActivity;
import com.obtania.salesmanage.ui.view.MaxListView;
import com.obtania.salesmanage.utils.AppUtil;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.JsonParser;
import com.obtania.salesmanage.utils.LogUtil;
import com.obtania.salesmanage.utils.NearCustomerCompare;
import com.obtania.salesmanage.utils.NomalUtils;
import com.obtania.salesmanage.utils.PermissionUtilM;
import com.obtania.salesmanage.utils.SharePreferencesUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearbyFragment extends Fragment
{
    /**
     * Each request code pairs with a result code one higher. onActivityResult acts only when both
     * match, so a child screen that returns any other result, including a cancel, changes nothing
     * here.
     */
    public static final int ADD_GAIYIXIANG_REQUEST_CODE = 200;
    public static final int ADD_GAIYIXIANG_RESULT_CODE = 201;
    public static final int GET_ADDRESS_REQUEST_CODE = 300;
    public static final int GET_ADDRESS_RESULT_CODE = 301;
    public static final String TAG = "NearbyFragment";
    /**
     * Volley tags, one per request kind, so onDestroy can cancel each outstanding request with
     * cancelAll by tag.
     */
    private static final String JSONOBJECT_REQUEST_UID = "UIDS";
    private static final String JSONOBJECT_REQUEST_NEAR = "NEAR";
    private static final String JSONOBJECT_REQUEST_NEAR_NEW = "NEAR_new";
    private static final String JSONOBJECT_REQUEST_MAP_AK = "MAPAK";
    public static final int SEARCH_REQUEST_CODE = 100;
    public static final int SEARCH_RESULT_CODE = 101;
    private LocationClient mLocClient;
    /**
     * Static sliding window of the last two distances, in metres, from the saved check-in
     * customer. Because it is static, it is shared by every instance of this fragment and outlives
     * any single one.
     */
    public static ArrayList<Double> continus = new ArrayList<>();
    public MyLocationListenner myListener = new MyLocationListenner();
    SharePreferencesUtil sp;
    AlertDialog dialog;
    private final MyLocationConfiguration.LocationMode mCurrentMode = MyLocationConfiguration.LocationMode.NORMAL;
    private final int geoTableId = 164880;
    private final String ak = "BAIDU_MAP_AK_PLACEHOLDER";
    private String bdcid = "";
    private String baidu_appKey = "";
    private LayoutInflater inflater;
    private BitmapDescriptor mCurrentMarker;
    private BaiduMap mBaiduMap;
    private MapView mMapView;
    private RelativeLayout goLayout;
    private RelativeLayout searchLayout;
    private MaxListView lv;
    private LinearLayout twoKilometreLayout;
    private TextView twoKilometreTv;
    private TextView kilometreTv1;
    private LinearLayout fiveKilometreLayout;
    private TextView fiveKilometreTv;
    private TextView kilometreTv2;
    private LinearLayout tenKilometreLayout;
    private TextView tenKilometreTv;
    private TextView kilometreTv3;
    private LinearLayout dingwei;
    private NearCustomerAdapter nearCustomerAdapter;
    private Double startLat;
    private Double startLng;
    private Double endLat;
    private Double endLng;
    /**
     * Single list shared by the list adapter, the map markers and click(). Every search clears and
     * refills it in place, so indexes from list clicks and cids from marker clicks both resolve
     * against the latest result.
     */
    private final List<Customers> customerList = new ArrayList<>();
    private final List<Customers> customerList2 = new ArrayList<>();
    private BitmapDescriptor gaoyixiangico;
    private BitmapDescriptor gonghaiico;
    /**
     * When true, the next accepted fix recentres the map at zoom 15 and pushes the start point
     * into the adapter. It is set again by localMe and after an address is picked.
     */
    private boolean isFirstLoc = true;
    private RequestQueue requestQueue;
    private JsonObjectRequest nearCustomerRequest;
    private JsonObjectRequest nearCustomerRequestNew;
    private JsonObjectRequest getUidListRequest;
    private JsonObjectRequest getMapAkRequest;

    /**
     * Current view mode: 1 means own location with no radius, 2, 5 or 10 means that search radius
     * in km, and 100 means a single customer returned by the search screen. Only modes 1 and 100
     * apply a high-intent update in onActivityResult.
     */
    private int lable = 1;
    private String city;
    /**
     * When true, the next accepted fix triggers a 2 km search and refreshes the city and address
     * label, then resets to false. This differs from isFirstLoc, which only controls recentring.
     */
    private boolean isFristEnter = true;
    private RelativeLayout detail;
    private TextView companyname;
    private TextView distance;
    private TextView address;
    private TextView name;
    private TextView tel;
    private TextView moble;
    private LinearLayout xiala;
    private LinearLayout detaillayout;
    private ImageView gaoyixiang;
    private LinearLayout gonghai;
    private Customers customers;
    private int biaozhi = 0;
    private String uids;
    private boolean isNewUids = false;
    private String checkstatus;
    private final int loadIndex = 0;
    private TextView typetv;
    /**
     * True while the start point comes from a manually picked address. Location fixes then still
     * update the global position but no longer overwrite startLat and startLng.
     */
    private boolean isShoudong = false;
    private BitmapDescriptor dingweigaoyixiangico;
    private BitmapDescriptor dingweigonghaiico;
    private RelativeLayout addressLayout;
    private TextView addressTv;
    private String inputAddress;
    /**
     * Highlighted marker added by dingwei. It is removed when the detail panel is closed or
     * another marker is tapped, so only one highlight stays on the map.
     */
    private Overlay temOverlay;
    private String tailAdress = "手动选择地址";
    private View loadingView;
    /**
     * Cids of customers dialled from the detail panel, handed to the adapter so it can mark them.
     * A cid is appended on every dial, so repeats can appear.
     */
    private final List<String> calledCustom = new ArrayList<String>();
    private String lastMobile;
    int currenti = 3;
    /**
     * Coordinate strings, formatted as "lat,lng", of fixes rejected by the speed check. A later
     * fix with exactly the same coordinates is dropped without being checked again.
     */
    private final List<String> wrongLocation = new ArrayList<String>();
    /**
     * Time in milliseconds of the last accepted fix. Zero means nothing has been accepted yet, so
     * the next fix skips the speed check.
     */
    private long lastLocationTime;
    /**
     * Set while a nearby search is in flight. It keeps location callbacks from hiding the loading
     * view before the search response does.
     */
    private boolean isSearching = false;
    /**
     * Becomes true after the first onResume. From then on, localMe shows the loading view while it
     * waits for a fix.
     */
    private boolean hadShown = false;

    private boolean hasOffHook = false;
    private PhoneStateListener mPhoneStateListener = new PhoneStateListener(){
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch (state){
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    hasOffHook = true;
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    if(hasOffHook){
                        toAddRecord();
                    }
            }
        }
    };

    /**
     * findViews must run before initViews, because every listener and adapter set up there uses
     * the fields findViews assigns.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.fragment_nearby, container, false);
        findViews(view);
        initViews();
        return view;
    }

    private void findViews(View view)
    {
        this.mMapView = view.findViewById(R.id.mapView);
        this.twoKilometreLayout = view.findViewById(R.id.two_kilometre_layout);
        this.twoKilometreTv = view.findViewById(R.id.two_tv);
        this.kilometreTv1 = view.findViewById(R.id.kilometre_tv1);
        this.fiveKilometreLayout = view.findViewById(R.id.five_kilometre_layout);
        this.fiveKilometreTv = view.findViewById(R.id.five_tv);
        this.kilometreTv2 = view.findViewById(R.id.kilometre_tv2);
        this.tenKilometreLayout = view.findViewById(R.id.ten_kilometre_layout);
        this.tenKilometreTv = view.findViewById(R.id.ten_tv);
        this.kilometreTv3 = view.findViewById(R.id.kilometre_tv3);
        this.goLayout = view.findViewById(R.id.go_layout);
        this.searchLayout = view.findViewById(R.id.search_layout);
        this.lv = view.findViewById(R.id.list);
        this.dingwei = view.findViewById(R.id.dingwei);
        this.detail = view.findViewById(R.id.detail_message_layout);
        this.detaillayout = view.findViewById(R.id.detail_layout);
        this.companyname = view.findViewById(R.id.name);
        this.distance = view.findViewById(R.id.distance);
        this.address = view.findViewById(R.id.address);
        this.name = view.findViewById(R.id.contact_name);
        this.tel = view.findViewById(R.id.tel);
        this.moble = view.findViewById(R.id.mobile);
        this.xiala = view.findViewById(R.id.xiala_la);
        this.gonghai = view.findViewById(R.id.layout);
        this.gaoyixiang = view.findViewById(R.id.image_logo);
        this.addressLayout = view.findViewById(R.id.address_layout);
        this.addressTv = view.findViewById(R.id.address_tv);
        this.typetv = view.findViewById(R.id.type_tv);
        loadingView = view.findViewById(R.id.loading);
        // An empty click listener makes the loading overlay consume taps, so controls under it
        // cannot be used while a search or fix is pending.
        loadingView.setOnClickListener((view1)->{});
    }

    private void initViews()
    {
        this.gonghaiico = BitmapDescriptorFactory.fromResource(R.drawable.ico_gonghai);
        this.gaoyixiangico = BitmapDescriptorFactory.fromResource(R.drawable.ico_gaoyixiang);
        this.dingweigaoyixiangico = BitmapDescriptorFactory.fromResource(R.drawable.ding_gaoyixiang_ico);
        this.dingweigonghaiico = BitmapDescriptorFactory.fromResource(R.drawable.ding_gonghai_ico);

        requestQueue = HelperVolley.getInstance().getRequestQueue();
        // keep the parent from stealing map drags
        mMapView.getChildAt(0).setOnTouchListener((view, motionEvent)->{
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    mMapView.requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_UP:
                    mMapView.requestDisallowInterceptTouchEvent(false);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    mMapView.requestDisallowInterceptTouchEvent(false);
                    break;
                default:
                    break;
            }
            // Returning false leaves the event unconsumed, so the map still receives the drag
            // after the parent has been told not to intercept it.
            return false;
        });
        sp = SharePreferencesUtil.getInstance();
        // Starts the chain that sets up the map. mBaiduMap stays null until this request succeeds
        // and initBaiduMap runs, so anything that touches the map depends on that response.
        getBaiduMapAK();
        // The adapter is built before any fix arrives, so startLat and startLng are still null
        // here. The first accepted fix supplies them through setLat and setLng.
        this.nearCustomerAdapter = new NearCustomerAdapter(getActivity(), this.customerList, this.startLat, this.startLng,calledCustom);

        this.twoKilometreLayout.setOnClickListener((view)->{
            lable = 2;
            goLayout.setVisibility(View.GONE);
            lv.setVisibility(View.VISIBLE);
            detaillayout.setVisibility(View.GONE);
            chooseKilometreLayout(twoKilometreTv, kilometreTv1, fiveKilometreTv,
                    kilometreTv2, tenKilometreTv, kilometreTv3);
            // The int overload converts kilometres to metres, so 2 becomes 2000. Without a known
            // start point it only shows a failure toast.
            searchCustomersWithAPI(2);
        });
        this.fiveKilometreLayout.setOnClickListener((view)->{
            lable = 5;
            goLayout.setVisibility(View.GONE);
            lv.setVisibility(View.VISIBLE);
            detaillayout.setVisibility(View.GONE);
            chooseKilometreLayout(fiveKilometreTv, kilometreTv2, twoKilometreTv,
                    kilometreTv1, tenKilometreTv, kilometreTv3);
            searchCustomersWithAPI(5);
        });
        this.tenKilometreLayout.setOnClickListener((view)->{
            lable = 10;
            goLayout.setVisibility(View.GONE);
            lv.setVisibility(View.VISIBLE);
            detaillayout.setVisibility(View.GONE);
            chooseKilometreLayout(tenKilometreTv, kilometreTv3, fiveKilometreTv,
                    kilometreTv2, twoKilometreTv, kilometreTv1);
            searchCustomersWithAPI(10);
        });
        this.goLayout.setOnClickListener((view)->{
            // isFastDoubleClick drops a second tap in quick succession, so one press opens a
            // single route screen. customers and endLat/endLng must already be set by a list,
            // marker or search selection.
            if(!AppUtil.isFastDoubleClick()){
                Intent intent = new Intent(getActivity(), PhotoDialogActivity.class);
                intent.putExtra("startLat", startLat);
                intent.putExtra("startLng", startLng);
                intent.putExtra("endLat", endLat);
                intent.putExtra("endLng", endLng);
                intent.putExtra("endAddress", customers.getName());
                startActivity(intent);
            }
        });
        this.searchLayout.setOnClickListener((view)->
                startActivityForResult(new Intent(getActivity(), SearchNearActivity.class), SEARCH_REQUEST_CODE));
        this.lv.setAdapter(this.nearCustomerAdapter);
        // Caps the list height at 195 dp converted to pixels for this screen's density, so the map
        // stays visible above it.
        this.lv.setListViewHeight(AppUtil.dip2px(getActivity(), 195));
        this.lv.setOnItemClickListener((parent, itemview, position, id)->{
            // The position indexes customerList directly, so this relies on the adapter showing
            // that same list in the same order.
            customers = customerList.get(position);
            endLat = Double.parseDouble(customers.getLat());
            endLng = Double.parseDouble(customers.getLng());
            dingwei(customers, false);
            detaillayout.setVisibility(View.VISIBLE);
            lv.setVisibility(View.GONE);
            detailMessage(customers);
            goLayout.setVisibility(View.VISIBLE);
        });
        this.detaillayout.setOnClickListener((view)->{
            nearCustomerAdapter.selfNotify(calledCustom);
            lv.setVisibility(View.VISIBLE);
            detaillayout.setVisibility(View.GONE);
            goLayout.setVisibility(View.GONE);
            // temOverlay is always set by the time this panel is visible, because every path that
            // shows it first calls dingwei.
            temOverlay.remove();
        });
        this.xiala.setOnClickListener(view->{
            Intent intent0 = new Intent(getActivity(), Intentioner_dedialsActivity.class);
            intent0.putExtra("cid", customers.getCid());
            // Checkstatus 2 marks a high-intent customer throughout this code. The details screen
            // is told so, and its result comes back under ADD_GAIYIXIANG_REQUEST_CODE.
            if(2 == customers.getCheckstatus()){
                intent0.putExtra("ishighintion", true);
            }
            startActivityForResult(intent0, ADD_GAIYIXIANG_REQUEST_CODE);
        });
        this.dingwei.setOnClickListener((v)->{
            try {
                // If the GPS provider is off, this asks for the location and call permissions and
                // stops there without relocating. An exception from the check is only printed, and
                // relocation then goes ahead.
                LocationManager locationManager  =  (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                if(!isGpsEnabled) {
                    toPermission();
                    return;
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            goLayout.setVisibility(View.GONE);
            // Clears all markers, highlights the 2 km label and sets isFristEnter, so the next
            // accepted fix runs a fresh 2 km search. isShoudong is cleared so fixes again move the
            // start point.
            mBaiduMap.clear();
            chooseKilometreLayout(twoKilometreTv, kilometreTv1, fiveKilometreTv,
                    kilometreTv2, tenKilometreTv, kilometreTv3);
            isFristEnter = true;
            localMe();
            lv.setVisibility(View.VISIBLE);
            detaillayout.setVisibility(View.GONE);
            addressTv.setText(tailAdress);
            isShoudong = false;
        });
        this.addressLayout.setOnClickListener((v)->{
            // The city is saved by the location listener on the first fix. Address search is
            // refused with a toast until a fix has provided one.
            city = sp.getStringValue(Constants.CITY);
            if(!TextUtils.isEmpty(city)){
                startActivityForResult(new Intent(getActivity(), SearchAddressActivity.class), GET_ADDRESS_REQUEST_CODE);
            }else {
                Toast.makeText(getActivity(), "没有定位当前所在城市", Toast.LENGTH_SHORT).show();
            }
        });
        tel.setOnClickListener((v)->{
            // detailMessage writes this placeholder text when the number is empty, so comparing
            // the text is how an empty number is detected.
            if(!tel.getText().toString().equals("未填写")){
                try{
                    toPermission();
                    // The cid is recorded and the contact-record screen is opened before the dial
                    // intent. ACTION_CALL needs the CALL_PHONE permission, and any exception from
                    // it ends in the same toast.
                    calledCustom.add(customers.getCid());
                    lastMobile = tel.getText().toString();
                    // toAddRecord reads customers and lastMobile, so lastMobile must be assigned
                    // before this call.
                    toAddRecord();
                    startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+lastMobile)));
                }catch(Exception e){
                    Toast.makeText(getActivity(),"未找到拨打电话程序",Toast.LENGTH_SHORT).show();
                }
            }
        });
        moble.setOnClickListener((v)->{
            if(!moble.getText().toString().equals("未填写")){
                try{
                    toPermission();
                    calledCustom.add(customers.getCid());
                    lastMobile = moble.getText().toString();
                    toAddRecord();
                    startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+lastMobile)));
                }catch(Exception e){
                    Toast.makeText(getActivity(),"未找到拨打电话程序",Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void getBaiduMapAK() {
        String url = Constants.GET_MAP_AK + "&token=" + sp.getStringValue(Constants.USERTOKEN);
        // Only a result of 0 together with a non-empty "ak" in data initialises the map; any other
        // response shows the server message. If data is missing, the resulting exception is caught
        // and only logged.
        this.getMapAkRequest = new MyJsonObjectRequest(url, null, (response)->{
            try {
                if(response.has("result") && response.optInt("result") == 0){
                    JSONObject data = response.optJSONObject("data");
                    if(data.has("ak") && !TextUtils.isEmpty(data.optString("ak"))){
                        baidu_appKey = data.optString("ak");
                        initBaiduMap(baidu_appKey);
                    }else{
                        Toast.makeText(getActivity(), response.optString("message"), Toast.LENGTH_SHORT).show();
                    }
                }else{
                    Toast.makeText(getActivity(), response.optString("message"), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                LogUtil.i(TAG, e.getMessage());
            }
        }, (error)-> Toast.makeText(getActivity(), getResources().getString(R.string.net_tail), Toast.LENGTH_SHORT).show());
        this.getMapAkRequest.setTag(JSONOBJECT_REQUEST_MAP_AK);
        this.getMapAkRequest.setShouldCache(false);
        requestQueue.add(this.getMapAkRequest);
    }

    /**
     * Finds the marker's customer by cid in the current list and opens its detail panel. When
     * nothing matches, customers is left pointing at the last list entry and nothing is shown.
     */
    private void click(String cid){
        for(int i=0; i<customerList.size(); i++){
            customers = customerList.get(i);
            if(customers.getCid().equals(cid)){
                dingwei(customers, false);
                detaillayout.setVisibility(View.VISIBLE);
                lv.setVisibility(View.GONE);
                detailMessage(customers);
                goLayout.setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    /**
     * A success stores user_uid_list and checkstatus_list in preferences, with the checkstatus
     * value wrapped in brackets. A non-zero result falls back to the cached values. A network
     * error restores only the cached uids and toasts when there are none.
     */
    private void getUidList(){
        String url = Constants.UID_LIST_URL + "&token=" + sp.getStringValue(Constants.USERTOKEN);
        this.getUidListRequest = new MyJsonObjectRequest(url, null, (response)->{
            try {
                if(response.has("result")){
                    if(response.getInt("result") == 0){
                        JSONObject data = new JSONObject(response.get("data").toString());
                        // JSONObject.NULL prints as "null", so the string comparison skips
                        // explicit JSON nulls as well as absent keys.
                        if(data.has("user_uid_list") && !data.get("user_uid_list").toString().equals("null")){
                            uids = data.get("user_uid_list").toString();
                            sp.savaKeyValue(Constants.UID_INFO,uids);
                        }
                        if(data.has("checkstatus_list") && !data.get("checkstatus_list").toString().equals("null")){
                            checkstatus = "[" + data.get("checkstatus_list") + "]";
                            sp.savaKeyValue(Constants.STATUSCHECK_INFO,checkstatus);
                        }
                    }else{
                        if(!TextUtils.isEmpty(sp.getStringValue(Constants.UID_INFO))){
                            uids = sp.getStringValue(Constants.UID_INFO);
                        }
                        if(!TextUtils.isEmpty(sp.getStringValue(Constants.STATUSCHECK_INFO))){
                            checkstatus = sp.getStringValue(Constants.STATUSCHECK_INFO);
                        }
                        Toast.makeText(getActivity(), response.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (JSONException e) {
                LogUtil.i(TAG, e.getMessage());
            }
        }, (error)->{
            if(!TextUtils.isEmpty(sp.getStringValue(Constants.UID_INFO))){
                uids = sp.getStringValue(Constants.UID_INFO);
            }else{
                Toast.makeText(getActivity(), getResources().getString(R.string.net_tail), Toast.LENGTH_SHORT).show();
            }
        });
        this.getUidListRequest.setTag(JSONOBJECT_REQUEST_UID);
        this.getUidListRequest.setShouldCache(false);
        requestQueue.add(this.getUidListRequest);
    }

    /**
     * Fills the detail panel from one customer, using placeholder text for empty fields, colours
     * the phone fields by whether they can be dialled, and picks the status badge.
     */
    private void detailMessage(Customers customers) {
        if(!TextUtils.isEmpty(customers.getName())){
            companyname.setText(customers.getName());
        }else{
            companyname.setText("未填写");
        }
        if(!TextUtils.isEmpty(customers.getAddr())){
            address.setText(customers.getAddr());
        }else{
            address.setText("未填写");
        }
        if(!TextUtils.isEmpty(customers.getTel())){
            tel.setText(customers.getTel());
            tel.setTextColor(getResources().getColor(R.color.contact_color));
        }else{
            tel.setTextColor(getResources().getColor(R.color.light_gray2));
            tel.setText("未填写");
        }
        if(!TextUtils.isEmpty(customers.getMobile())){
            moble.setText(customers.getMobile());
            moble.setTextColor(getResources().getColor(R.color.contact_color));
        }else{
            moble.setTextColor(getResources().getColor(R.color.light_gray2));
            moble.setText("未填写");
        }
        if(!TextUtils.isEmpty(customers.getContactname())){
            name.setText(customers.getContactname());
        }else{
            name.setText("未填写");
        }
        // Distance is shown only after a start point exists. A customer whose lat or lng does not
        // parse throws NumberFormatException here.
        if(startLat !=null && startLng != null){
            distance.setText("距您" + distance(
                    new LatLng(startLat, startLng),
                    new LatLng(Double.parseDouble(customers.getLat()), Double.parseDouble(customers.getLng()))));
        }else{
            distance.setText("距离未知");
        }
        // Status 2 shows the high-intent logo. Statuses 4, 5 and 6 show order-state badges with
        // their own background and colour, and every other value shows the public-pool badge.
        if(2 == customers.getCheckstatus()){
            gaoyixiang.setVisibility(View.VISIBLE);
            gonghai.setVisibility(View.GONE);
        }else{
            if(4 == customers.getCheckstatus()){
                gonghai.setBackground(getResources().getDrawable(R.drawable.apply_order_shape));
                typetv.setTextColor(getResources().getColor(R.color.apply_order));
                typetv.setText("申请成单");
            }else if(5 == customers.getCheckstatus()){
                gonghai.setBackground(getResources().getDrawable(R.drawable.already_order_shape));
                typetv.setTextColor(getResources().getColor(R.color.already_order));
                typetv.setText("已成单");
            }else if(6 == customers.getCheckstatus()){
                gonghai.setBackground(getResources().getDrawable(R.drawable.rejected_order_shape));
                typetv.setTextColor(getResources().getColor(R.color.rejected_order));
                typetv.setText("成单驳回");
            }else {
                gonghai.setBackground(getResources().getDrawable(R.drawable.border_yellow_shape));
                typetv.setTextColor(getResources().getColor(R.color.gonghai));
                typetv.setText("公海数据");
            }
            gonghai.setVisibility(View.VISIBLE);
            gaoyixiang.setVisibility(View.GONE);
        }
    }
    /**
     * Formats a straight-line distance with two decimals, in metres below 1000 and in kilometres
     * otherwise. For example, 850.5 gives "850.50米" and 2500 gives "2.50公里".
     */
    private String distance(LatLng s, LatLng e){
        double distance = DistanceUtil.getDistance(s,e);
        DecimalFormat df;
        if(distance < 1000){
            df = new DecimalFormat("#.00");
            return df.format(distance) + "米";
        }else{
            df = new DecimalFormat("#.00");
            return df.format((double)distance / 1000) +"公里";
        }
    }

    private void initData() {
        if(bdcid.endsWith(",")){
            bdcid = bdcid.substring(0, bdcid.length() - 1);
        }
        String url = Constants.SEARCH_URL + "&token=" + sp.getStringValue(Constants.USERTOKEN) + "&bdcid=" + bdcid;
        LogUtil.i(TAG, url);
        this.nearCustomerRequest = new MyJsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                LogUtil.i(TAG, response.toString());
                try {
                    if(response.has("result")){
                        if(response.getInt("result") == 0){
                            JSONObject data = new JSONObject(response.get("data").toString());
                            if(data.has("customers_list") && data.get("customers_list") != null){
                                if(!data.get("customers_list").toString().equals("null")){
                                    JSONArray jsonArray = data.getJSONArray("customers_list");
                                    customerList.clear();
                                    for(int i=0; i<jsonArray.length(); i++){
                                        Customers customers = JsonParser.getInstance().convertJsonToObj(jsonArray.getJSONObject(i).toString(), Customers.class);
                                        if(Double.parseDouble(customers.getLat()) == 0 || Double.parseDouble(customers.getLng()) == 0){
                                            continue;
                                        }
                                        customerList.add(customers);
                                    }
                                    detail.setVisibility(View.VISIBLE);
                                    if(isShoudong){
                                        NearCustomerCompare nearCustomerCompare = new NearCustomerCompare(new LatLng(startLat, startLng));
                                        Collections.sort(customerList, nearCustomerCompare);
                                        nearCustomerAdapter = new NearCustomerAdapter(getActivity(), customerList, startLat, startLng,calledCustom);
                                    }else{
                                        NearCustomerCompare nearCustomerCompare = new NearCustomerCompare(new LatLng(startLat, startLng));
                                        Collections.sort(customerList, nearCustomerCompare);
                                        nearCustomerAdapter = new NearCustomerAdapter(getActivity(), customerList, startLat, startLng,calledCustom);
                                    }
                                    lv.setAdapter(nearCustomerAdapter);
                                }
                            }
                        }else{
                            Toast.makeText(getActivity(), response.getString("message"), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    LogUtil.i(TAG, e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getActivity(), getResources().getString(R.string.net_tail), Toast.LENGTH_SHORT).show();
            }
        });
        this.nearCustomerRequest.setTag(JSONOBJECT_REQUEST_NEAR);
        this.nearCustomerRequest.setShouldCache(false);
        requestQueue.add(this.nearCustomerRequest);
    }

    /**
     * Runs only after the key request succeeds. The privacy flag and the key are set on
     * LocationClient before a client is created in localMe.
     */
    private void initBaiduMap(String ak) {
        LocationClient.setAgreePrivacy(true);
        LocationClient.setKey(ak);
        mBaiduMap = mMapView.getMap();
        mMapView.removeViewAt(1);
        mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        mMapView.showZoomControls(false);
        mMapView.showScaleControl(false);
        // Only markers that showGonghai tagged with a cid react. Any earlier highlight is removed
        // first so click() can add a new one, and returning true consumes the tap.
        mBaiduMap.setOnMarkerClickListener(marker->{
            if(marker.getExtraInfo() != null && marker.getExtraInfo().containsKey("cid")){
                String cid = marker.getExtraInfo().getString("cid");
                if(temOverlay != null){
                    temOverlay.remove();
                }
                click(cid);
            }
            return true;
        });
        // Location tracking starts before permissions are checked, so the client may start without
        // permission and rely on the later grant.
        localMe();
        toPermission();
    }

    /**
     * Requests both permissions together, with request code 1000, when either one is missing.
     * Nothing is requested when both are already granted.
     */
    private void toPermission() {
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CALL_PHONE};
        if(ContextCompat.checkSelfPermission(getActivity(),Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(getActivity(),Manifest.permission.CALL_PHONE)!= PackageManager.PERMISSION_GRANTED){
            PermissionUtilM.requestPermissions(getActivity(),1000,permissions);
        }
    }

    public NearbyFragment()
    {

    }

    /**
     * Restarts location tracking. Any old client is stopped and a new one polls every 5000 ms in
     * bd09ll coordinates with address details. Resetting isFirstLoc makes the next accepted fix
     * recentre the map.
     */
    private void localMe() {
        try {
            mBaiduMap.setMyLocationEnabled(true);
            // lable drops back to 1, own-location mode, until a radius or search sets another
            // mode.
            this.isFirstLoc = true;
            lable = 1;
            mBaiduMap.setMyLocationConfigeration(new MyLocationConfiguration(mCurrentMode, true, mCurrentMarker));

            if(this.mLocClient != null){
                this.mLocClient.stop();
            }
            this.mLocClient = new LocationClient(getActivity());
            this.mLocClient.registerLocationListener(this.myListener);
            LocationClientOption option = new LocationClientOption();
            option.setOpenGps(true);
            option.setCoorType("bd09ll");
            option.setScanSpan(5000);
            option.setIsNeedAddress(true);
            mLocClient.setLocOption(option);
            mLocClient.start();
            // The loading view is shown only after the fragment has resumed once, so the very
            // first start does not cover the screen.
            if(hadShown){
                loadingView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Handles each fix in order: it filters bad or too-fast fixes, updates the global and start
     * positions, runs the first-fix search and recentre, and finally checks the distance from the
     * saved check-in customer.
     */
    public class MyLocationListenner extends BDAbstractLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // Hiding the loading view happens before any filtering, so even a rejected fix clears
            // it once the first search has finished.
            if(!isFristEnter && !isSearching){
                loadingView.setVisibility(View.GONE);
            }
            // Drops null fixes, fixes that arrive after onDestroy nulled mMapView, fixes with a
            // non-positive or sentinel latitude, and coordinates already marked wrong.
            if (location == null || mMapView == null
                    || location.getLatitude() <= 0.0 || location.getLatitude() == Double.MIN_VALUE
                    || wrongLocation.contains(location.getLatitude() + "," + location.getLongitude())) {
                return;
            }
            long nowTime = new Date().getTime();
            if(lastLocationTime != 0){
                // Whole seconds by integer division, so a fix 2.9 s after the last accepted one
                // gives 2 and is dropped.
                long interval = (nowTime - lastLocationTime)/1000;
                if(interval < 3){
                    return;
                }
                // a fix implying more than 33 m/s since the last accepted one is treated as a bad location
                double betweenTime = DistanceUtil.getDistance(new LatLng(Constants.CURRENT_LAT, Constants.CURRENT_LNG),
                            new LatLng(location.getLatitude(), location.getLongitude()));
                // A rejected fix does not move lastLocationTime, so the allowance grows with each
                // retry. With the last fix accepted at 0 s, a fix 400 m away at 10 s fails against
                // 330 m, while one at 15 s passes against 495 m.
                if(betweenTime < interval*33){
                    lastLocationTime = nowTime;
                    Constants.CURRENT_LAT = location.getLatitude();
                    Constants.CURRENT_LNG = location.getLongitude();
                }else{
                    wrongLocation.add(location.getLatitude() + "," + location.getLongitude());
                    return;
                }
            }else{
                lastLocationTime = nowTime;
                Constants.CURRENT_LAT = location.getLatitude();
                Constants.CURRENT_LNG = location.getLongitude();
            }
            // Constants.CURRENT_LAT/LNG always follow accepted fixes, but the start point used for
            // searches and the blue dot follows them only outside manual-address mode.
            if(!isShoudong){
                startLat = location.getLatitude();
                startLng = location.getLongitude();
            }
            MyLocationData locData = new MyLocationData.Builder().accuracy(0.0f)
                    .direction(100)
                    .latitude(startLat)
                    .longitude(startLng).build();
            mBaiduMap.setMyLocationData(locData);
            // The uid list is fetched once per fragment instance, on the first accepted fix.
            if(!isNewUids){
                getUidList();
                isNewUids = true;
            }

            // On the first fix after entry or after the relocate button, the 2 km radius is
            // highlighted by lable and searched. District plus street becomes the address label,
            // and the city is saved for address search.
            if(isFristEnter){
                lable = 2;
                bdcid = "";
                searchCustomersWithAPI(2);
                isFristEnter = false;
                city = location.getCity();
                // If district or street is null, the string concatenation writes the word "null"
                // into the label rather than leaving it empty.
                tailAdress = location.getDistrict() + location.getStreet();
                if(TextUtils.isEmpty(tailAdress)){
                    tailAdress = "手动选择地址";
                }
                addressTv.setText(tailAdress);
                if(!TextUtils.isEmpty(city)){
                    sp.savaKeyValue(Constants.CITY, city);
                }
            }

            // setLat and setLng give the adapter the start point it lacked when it was built, so
            // list distances can be computed.
            if (isFirstLoc) {
                nearCustomerAdapter.setLng(startLng);
                nearCustomerAdapter.setLat(startLat);
                isFirstLoc = false;
                MapStatus.Builder builder = new MapStatus.Builder();
                builder.target(new LatLng(startLat, startLng)).zoom(15.0f);
                mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()), 10);
            }

            SharePreferencesUtil sp = SharePreferencesUtil.getInstance();
            // The CENTER preference holds a serialized CenterDetails for a customer the user has
            // checked in at. Without it, the rest of this method does nothing.
            String centerjson = sp.getStringValue(Constants.CENTER);
            CenterDetails center = null;
            NomalUtils nomalUtils = new NomalUtils();
            try {
                if(centerjson != null && !"".equals(centerjson)){
                    center = nomalUtils.deSerialization(centerjson);
                }
            } catch(IOException e) {
                e.printStackTrace();
            } catch(ClassNotFoundException e) {
                e.printStackTrace();
            }
            if(center != null){
                // isBool false means the leave prompt was already dismissed for this check-in, so
                // no further distance checks are made.
                if(!center.isBool()){
                    return;
                }
                // The check-in is valid only on the same day of the month as stored, for example
                // "7" on the 7th. Any other value deletes the preference.
                int currentDay = Calendar.getInstance().get(Calendar.DATE);
                String oldday = "" + currentDay;
                if(!oldday.equals(center.getTime())){
                    sp.remove(Constants.CENTER);
                    return;
                }
                double lng = center.getLng();
                double lat = center.getLat();
                LogUtil.i(TAG, location.getLatitude()+".cr."+location.getLongitude());
                LogUtil.i(TAG, lat+".sp."+ lng);
                double distance = DistanceUtil.getDistance(new LatLng(lat,lng), new LatLng(location.getLatitude(), location.getLongitude()));
                // Keeps at most the two latest distances: with [600, 400] and a new 580, the
                // window becomes [400, 580].
                if(continus.size() == 2){
                    continus.remove(0);
                    continus.add(distance);
                }else{
                    continus.add(distance);
                }
                final CenterDetails finalCenterDetails = center;
                int farCount = 0;
                LogUtil.i(TAG, continus.size() + ".size.");
                for(double d : continus){
                    Log.e("addr", "continues-------" + d + ",");
                    // 550 m is used rather than the 500 m in the message. Both distances in the
                    // window must exceed it, so a single stray fix never triggers the prompt.
                    if(d>550){
                        farCount++;
                    }
                }
                // While a prompt is showing, further fixes return here instead of stacking
                // dialogs.
                if(farCount>=2){
                    if(dialog!=null && dialog.isShowing()){
                        return;
                    }
                    dialog = new AlertDialog.Builder(getActivity(),R.style.AlertDialog)
                            .setTitle("打卡提醒")
                            .setMessage("已离开客户" + center.getName() + "500米以外，是否打离开卡？")
                            .setNegativeButton("否", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.cancel();
                                }
                            })
                            .setPositiveButton("是", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    Intent intent = new Intent(getActivity(), DakaActivity.class);
                                    intent.putExtra("cid", finalCenterDetails.getCid());
                                    intent.putExtra("name", finalCenterDetails.getName());
                                    intent.putExtra("addr", finalCenterDetails.getAddre());
                                    startActivity(intent);
                                    dialogInterface.cancel();
                                }
                            })
                            .create();
                    dialog.show();
                    // Both buttons call cancel(), so this runs on either choice. It stores isBool
                    // false back into CENTER, which stops later fixes at the isBool check.
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            CenterDetails centerDetails = finalCenterDetails;
                            centerDetails.setBool(false);
                            NomalUtils nomalUtils1 = new NomalUtils();
                            try {
                                String string = nomalUtils1.serialize(centerDetails);
                                sp.savaKeyValue(Constants.CENTER, string);
                            }catch(IOException e){
                                e.printStackTrace();
                            }

                        }
                    });

                    // The dialog's buttons exist only after show(), so their colours must be set
                    // after that call.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.title_bg));
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.title_bg));
                    notifyUser(center.getCid(), center.getName(), center.getAddre());
                    // Clearing the window means two new far readings would be needed before
                    // another prompt.
                    continus.clear();
                }
            }
        }

        public void onReceivePoi(BDLocation poiLocation) {
        }
    }

    private void dakaRequest(String callstatus, String name, String cid, String addr, String lat, String lng, String originalAddr){
        addr = TextUtils.isEmpty(addr) ? originalAddr: addr;
        String url = null;
        try {
            url = Constants.SAVA_DAKA + "&token="
                    + SharePreferencesUtil.getInstance().getStringValue(Constants.USERTOKEN)
                    + "&cid=" + cid + "&type=6&addr=" + URLEncoder.encode(addr, "UTF-8")
                    + "&lat=" + lat + "&lng=" + lng + "&callstatus=" + callstatus;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        MyJsonObjectRequest myJsonObjectRequest = new MyJsonObjectRequest(url, (response)->{
            try{
                if(response.getInt("result") == 0){
                    notifyUser(cid, name, originalAddr);
                    SharePreferencesUtil.getInstance().remove(Constants.CENTER);
                }
            }catch(JSONException e){
                e.printStackTrace();
            }
        }, (error)->{});
        myJsonObjectRequest.setShouldCache(false);
        HelperVolley.getInstance().getRequestQueue().add(myJsonObjectRequest);
    }

    /**
     * Posts a reminder that opens the check-in screen for this customer. The channel is created
     * only on API 26 and above, where channels exist.
     */
    private void notifyUser(String cid, String name, String addr) {
        NotificationManager noticeManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = "daka_remind";
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            noticeManager.createNotificationChannel(new NotificationChannel(channelId, "打卡提醒", NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getActivity(), channelId);
        builder.setContentTitle("打卡提醒:");
        builder.setSmallIcon(R.drawable.app_logo);
        builder.setContentText("已离开客户"+name+"500米以外，是否打离开卡？");
        builder.setDefaults(Notification.DEFAULT_ALL);

        Intent intent = new Intent(getActivity(), DakaActivity.class);
        intent.putExtra("cid", cid);
        intent.putExtra("name", name);
        intent.putExtra("addr", addr);
        SharePreferencesUtil sp = SharePreferencesUtil.getInstance();
        Calendar calendar = Calendar.getInstance();
        // FLAG_ONE_SHOT lets the intent be used once. FLAG_IMMUTABLE is required for
        // PendingIntents on recent Android versions.
        PendingIntent pendingIntent = PendingIntent.getActivity(getActivity(), 1, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);
        // The fixed id 1 means each new reminder replaces the previous one rather than adding
        // another.
        noticeManager.notify(1, builder.build());
    }

    /**
     * The first two views, a radius number and its unit, get the primary colour, and the other
     * four are dimmed. Callers pass the chosen pair first.
     */
    private void chooseKilometreLayout(TextView textView1, TextView textView2, TextView textView3,
                                      TextView textView4, TextView textView5, TextView textView6){
        textView1.setTextColor(getResources().getColor(R.color.colorPrimary));
        textView2.setTextColor(getResources().getColor(R.color.colorPrimary));
        textView3.setTextColor(getResources().getColor(R.color.text_unonclick_color));
        textView4.setTextColor(getResources().getColor(R.color.text_unonclick_color));
        textView5.setTextColor(getResources().getColor(R.color.text_unonclick_color));
        textView6.setTextColor(getResources().getColor(R.color.text_unonclick_color));
    }

    /**
     * Dims all radius labels and sets lable to 1. onActivityResult then sets lable to 100 for a
     * search result.
     */
    private void revert(){
        lable=1;
        twoKilometreTv.setTextColor(getResources().getColor(R.color.text_unonclick_color));
        kilometreTv1.setTextColor(getResources().getColor(R.color.text_unonclick_color));
        fiveKilometreTv.setTextColor(getResources().getColor(R.color.text_unonclick_color));
        kilometreTv2.setTextColor(getResources().getColor(R.color.text_unonclick_color));
        tenKilometreTv.setTextColor(getResources().getColor(R.color.text_unonclick_color));
        kilometreTv3.setTextColor(getResources().getColor(R.color.text_unonclick_color));
    }

    /**
     * Searches around the current start point. The radius is given in km and converted to metres,
     * for example 5 becomes 5000.
     */
    private void searchCustomersWithAPI(int dis){
        if(null == startLat || null == startLng){
            Toast.makeText(getActivity(), R.string.op_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        searchCustomersWithAPI(startLng, startLat, dis * 1000);
    }

    /**
     * Note the argument order, longitude before latitude. The radius is in metres and is appended
     * as "distance", and the loading view stays visible until the response or error arrives.
     */
    private void searchCustomersWithAPI(double lng, double lat, int dis) {
        isSearching = true;
        loadingView.setVisibility(View.VISIBLE);
        String url = Constants.BASE_URL + "nearbycustomer"
                + "&token=" + sp.getStringValue(Constants.USERTOKEN)
                + "&lng=" + lng
                + "&lat=" + lat
                + "&distance=" + dis;
        LogUtil.i(TAG, url);
        this.nearCustomerRequestNew = new MyJsonObjectRequest(url, null, (response)->{
            // isSearching is cleared before the activity check, so a response arriving after the
            // screen is gone still releases the flag.
            isSearching = false;
            LogUtil.i(TAG, response.toString());
            FragmentActivity activity = getActivity();
            if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
                return;
            }
            loadingView.setVisibility(View.GONE);
            try {
                if(response.has("result"))
                {
                    if(response.getInt("result") == 0)
                    {
                        JSONObject data = new JSONObject(response.get("data").toString());
                        if(data.has("customers_list")){
                            // A key holding null means an empty area, which only shows a toast and
                            // keeps the previous list and markers.
                            if(data.opt("customers_list") == null || data.get("customers_list").toString().equals("null")){
                                Toast.makeText(getActivity(), "附近没有客户", Toast.LENGTH_SHORT).show();
                            }else{
                                JSONArray jsonArray = data.getJSONArray("customers_list");
                                customerList.clear();
                                Customers customers;
                                for(int i=0; i<jsonArray.length(); i++)
                                {
                                    customers = JsonParser.getInstance().convertJsonToObj(jsonArray.getJSONObject(i).toString(), Customers.class);
                                    // Entries with a latitude or longitude of exactly 0 are left
                                    // out of both list and map. A value that does not parse
                                    // throws, and the broad catch below shows the exception
                                    // message.
                                    if(Double.parseDouble(customers.getLat()) == 0 || Double.parseDouble(customers.getLng()) == 0){
                                        continue;
                                    }
                                    customerList.add(customers);
                                }
                                detail.setVisibility(View.VISIBLE);
                                if(isShoudong){
                                    nearCustomerAdapter = new NearCustomerAdapter(getActivity(), customerList, startLat, startLng,calledCustom);
                                }else {
                                    nearCustomerAdapter = new NearCustomerAdapter(getActivity(), customerList, startLat, startLng,calledCustom);
                                }
                                // Markers are drawn from the same refilled list before the adapter
                                // is attached, so the list and map show the same customers.
                                showGonghai(customerList);
                                lv.setAdapter(nearCustomerAdapter);
                            }
                        }else{
                            // Toasts are suppressed while the fragment is hidden, so a search
                            // finishing in the background stays silent.
                            if(!isHidden()){
                                Toast.makeText(getActivity(), R.string.op_failed, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }else{
                        Toast.makeText(getActivity(), response.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                }else{
                    if(!isHidden()){
                        Toast.makeText(getActivity(), R.string.op_failed, Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception e) {
                LogUtil.i(TAG, e.getMessage());
                if(!isHidden()){
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }, (error)->{
            isSearching = false;
            FragmentActivity activity = getActivity();
            if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
                return;
            }
            loadingView.setVisibility(View.GONE);
            if(!isHidden()){
                Toast.makeText(getActivity(), getResources().getString(R.string.net_tail), Toast.LENGTH_SHORT).show();
            }
        });
        this.nearCustomerRequestNew.setTag(JSONOBJECT_REQUEST_NEAR_NEW);
        this.nearCustomerRequestNew.setShouldCache(false);
        requestQueue.add(this.nearCustomerRequestNew);
    }

    /**
     * Clears the map, adds one marker per customer with the high-intent icon for status 2 and the
     * public-pool icon otherwise, then animates the view to fit them all.
     */
    private void showGonghai(List<Customers> customer){
        mBaiduMap.clear();
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for(Customers cus : customer)
        {
            LatLng point = new LatLng(Double.parseDouble(cus.getLat()), Double.parseDouble(cus.getLng()));

            OverlayOptions option ;

            if(2 == cus.getCheckstatus()){
                option = new MarkerOptions()
                        .icon(gaoyixiangico)
                        .position(point).animateType(MarkerOptions.MarkerAnimateType.drop);
            }else{
                option = new MarkerOptions()
                        .icon(gonghaiico)
                        .position(point).animateType(MarkerOptions.MarkerAnimateType.drop);
            }

            Marker marker = (Marker) mBaiduMap.addOverlay(option);
            Bundle bundle = new Bundle();
            // The cid in the marker's extra bundle is what the marker click listener reads to find
            // the customer again.
            bundle.putString("cid", cus.getCid());
            marker.setExtraInfo(bundle);
            builder.include(point);
        }

        MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLngBounds(builder.build());
        mBaiduMap.animateMapStatus(mapStatusUpdate, 10);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == SEARCH_REQUEST_CODE)
        {
            if(resultCode == SEARCH_RESULT_CODE)
            {
                // The search screen returns a single serialized customer, which becomes the whole
                // list. lable 100 then marks this mode for a later high-intent update.
                customers = (Customers) data.getSerializableExtra("customer");

                endLat = Double.parseDouble(customers.getLat());
                endLng = Double.parseDouble(customers.getLng());
                customerList.clear();
                detail.setVisibility(View.VISIBLE);
                customerList.add(customers);
                // The list is replaced in place, so notifying the existing adapter is enough, as
                // long as it still wraps customerList.
                nearCustomerAdapter.notifyDataSetChanged();
                revert();
                mBaiduMap.clear();
                dingwei(customers, true);
                detaillayout.setVisibility(View.VISIBLE);
                lv.setVisibility(View.GONE);
                detailMessage(customers);
                lable = 100;
                addressTv.setText(tailAdress);
                isShoudong = false;
            }
        }
        else if(requestCode == ADD_GAIYIXIANG_REQUEST_CODE)
        {
            if(resultCode == ADD_GAIYIXIANG_RESULT_CODE)
            {
                boolean isAdd = data.getBooleanExtra("isAdd", false);
                if(isAdd)
                {
                    // Status 2 is applied locally without reloading. In mode 100 the single-item
                    // list is also rebuilt and the mode returns to 1. In radius modes nothing
                    // changes here.
                    if(1 == lable)
                    {
                        customers.setCheckstatus(2);
                        detailMessage(customers);
                        dingwei(customers, false);
                    }
                    else if (100 == lable)
                    {
                        customers.setCheckstatus(2);
                        dingwei(customers, false);
                        detailMessage(customers);
                        customerList.clear();
                        customerList.add(customers);
                        nearCustomerAdapter.notifyDataSetChanged();
                        lable = 1;
                    }
                }
            }
        } else if (requestCode == GET_ADDRESS_REQUEST_CODE && resultCode == GET_ADDRESS_RESULT_CODE){
            inputAddress = data.getStringExtra("address");
            // Missing extras default to 0, which would set a start point at 0,0.
            startLng = data.getDoubleExtra("longitude", 0);
            startLat = data.getDoubleExtra("latitude", 0);
            mBaiduMap.clear();
            lv.setVisibility(View.VISIBLE);
            detaillayout.setVisibility(View.GONE);
            goLayout.setVisibility(View.GONE);
            lable = 2;
            // Manual mode keeps later fixes from moving the start point. isFirstLoc makes the next
            // fix recentre on the picked point and hand it to the adapter.
            isShoudong = true;
            searchCustomersWithAPI(2);
            chooseKilometreLayout(twoKilometreTv, kilometreTv1, fiveKilometreTv,
                    kilometreTv2, tenKilometreTv, kilometreTv3);
            addressTv.setText(inputAddress);
            isFirstLoc = true;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Highlights one customer. With isdingwei true, the normal marker is also added, because the
     * caller has just cleared the map. The highlight is kept in temOverlay for later removal.
     */
    public void dingwei(Customers cu, boolean isdingwei){
        goLayout.setVisibility(View.VISIBLE);
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        LatLng point = new LatLng(Double.parseDouble(cu.getLat()), Double.parseDouble(cu.getLng()));
        if(isdingwei)
        {
            OverlayOptions option;
            if(2 == cu.getCheckstatus())
            {
                option = new MarkerOptions()
                        .icon(gaoyixiangico)
                        .position(point).animateType(MarkerOptions.MarkerAnimateType.drop);
            }
            else
            {
                option = new MarkerOptions()
                        .icon(gonghaiico)
                        .position(point).animateType(MarkerOptions.MarkerAnimateType.drop);
            }
            mBaiduMap.addOverlay(option);
        }
        OverlayOptions option1;
        if(2 == cu.getCheckstatus())
        {
            option1 = new MarkerOptions()
                    .icon(dingweigaoyixiangico)
                    .position(point).animateType(MarkerOptions.MarkerAnimateType.drop);
        }
        else
        {
            option1 = new MarkerOptions()
                    .icon(dingweigonghaiico)
                    .position(point).animateType(MarkerOptions.MarkerAnimateType.drop);
        }

        temOverlay = mBaiduMap.addOverlay(option1);

        builder.include(point);
        LatLngBounds bounds = builder.build();
        // Zoom 18 is set immediately, then the single-point bounds animation recentres on the same
        // point.
        MapStatusUpdate status = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(point).zoom(18).build());
        mBaiduMap.setMapStatus(status);
        MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLngBounds(bounds);
        mBaiduMap.animateMapStatus(mapStatusUpdate, 10);
    }

    private void localChooseAddress(double latitude, double longitude){
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        LatLng point = new LatLng(latitude, longitude);
        builder.include(point);
        LatLngBounds bounds = builder.build();
        MapStatusUpdate status = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(point).zoom(18).build());
        mBaiduMap.setMapStatus(status);
        MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLngBounds(bounds);
        mBaiduMap.animateMapStatus(mapStatusUpdate, 10);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode){
            case 1:
                int grantResult = grantResults[0];
                break;
        }
    }

    @Override
    public void onDestroy() {
        if(this.mLocClient != null){
            this.mLocClient.stop();
        }
        if(this.mBaiduMap != null){
            this.mBaiduMap.setMyLocationEnabled(false);
        }
        this.mMapView.onDestroy();
        // Nulling mMapView is what makes late location callbacks return early in the listener's
        // first check.
        this.mMapView = null;
        // Each tag is cancelled only when its request was created. Any response already delivered
        // still runs its callback, which checks that the activity is still alive.
        if(this.nearCustomerRequestNew != null)
        {
            requestQueue.cancelAll(JSONOBJECT_REQUEST_NEAR_NEW);
        }
        if(this.nearCustomerRequest != null)
        {
            requestQueue.cancelAll(JSONOBJECT_REQUEST_NEAR);
        }
        if(this.getUidListRequest != null)
        {
            requestQueue.cancelAll(JSONOBJECT_REQUEST_UID);
        }
        if(this.getMapAkRequest != null)
        {
            requestQueue.cancelAll(JSONOBJECT_REQUEST_MAP_AK);
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        mMapView.onResume();
        super.onResume();
        // The client is restarted if it was stopped. It is null until the map key has arrived and
        // localMe has run.
        if(mLocClient !=null && !mLocClient.isStarted()){
            mLocClient.start();
        }
        hadShown = true;
    }

    @Override
    public void onPause() {
        mMapView.onPause();
        super.onPause();
    }
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    /**
     * Opens the contact-record screen for the current customer and last dialled number, unless
     * that screen is already on top or the user role is 1 or 3.
     */
    private void toAddRecord(){
        boolean isAddRecordActivityShow = AppUtil.isTopActivity(AddContactrecordActivity.class,getActivity());
        if(isAddRecordActivityShow){
            return;
        }
        if(sp.getUserRole() == 1 || sp.getUserRole() == 3){
            return;
        }
        Intent intent = new Intent(getActivity(), AddContactrecordActivity.class);
        intent.putExtra("cp_id", "");
        intent.putExtra("cid", customers.getCid());
        intent.putExtra("contactName", customers.getContactname());
        intent.putExtra("phoneNumber", lastMobile);
        startActivity(intent);
        // Reset here so a later idle call state does not open the record screen a second time.
        hasOffHook = false;
    }
}
