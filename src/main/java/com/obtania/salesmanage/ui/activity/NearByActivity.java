/*
 * Runs a Baidu map screen that searches for customers within a chosen radius of a center point and
 * lets the user open, call and add them. The center comes from the launch extras, a picked
 * address, a tapped marker or result, or the device fix that MyLocationListenner receives; that
 * listener also filters drifting fixes and raises a leave reminder. Searches run through
 * searchCustomersWithNewAPI, a multipart Volley request. Its response refills customerList,
 * redraws the markers and the radius circle, feeds NearByResultDialog and, on the first success,
 * builds its filter panel. Shared fields such as startLat/startLng, meter, isShoudong, page and
 * isLoadMore carry state between these callbacks, so the order in which the callbacks fire decides
 * what the next search sends.
 */
package com.obtania.salesmanage.ui.activity;

import android.Manifest;
import android.app.Activity;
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
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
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
import com.baidu.mapapi.map.CircleOptions;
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
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.utils.DistanceUtil;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.Gson;
import com.obtania.salesmanage.BaseActivity;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.adapter.NearCustomerAdapter;
import com.obtania.salesmanage.base.BaseRecyclerAdapter;
import com.obtania.salesmanage.base.ViewHolder;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.model.AddClientModle;
import com.obtania.salesmanage.model.CenterDetails;
import com.obtania.salesmanage.model.Customers;
import com.obtania.salesmanage.model.NewMapSearchBean;
import com.obtania.salesmanage.ui.view.ContactPlanDialog;
import com.obtania.salesmanage.ui.view.FilterView;
import com.obtania.salesmanage.ui.view.MaxListView;
import com.obtania.salesmanage.ui.view.NearByResultDialog;
import com.obtania.salesmanage.ui.view.SortView;
import com.obtania.salesmanage.utils.AppUtil;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.JsonParser;
import com.obtania.salesmanage.utils.LogUtil;
import com.obtania.salesmanage.utils.MultipartEntity;
import com.obtania.salesmanage.utils.MultipartRequest;
import com.obtania.salesmanage.utils.NearCustomerCompare;
import com.obtania.salesmanage.utils.NomalUtils;
import com.obtania.salesmanage.utils.PermissionUtilM;
import com.obtania.salesmanage.utils.SharePreferencesUtil;

import java.io.IOException;
import java.io.Serializable;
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

public class NearByActivity extends BaseActivity {

	public static final String TAG = "NearbyFragment";
	/**
	 * Request/result code pairs for screens started for a result; onActivityResult acts only when
	 * the request code and the matching result code both arrive.
	 */
	public static final int SEARCH_REQUEST_CODE = 100;
	public static final int SEARCH_RESULT_CODE = 101;
	public static final int GET_ADDRESS_RESULT_CODE = 301;
	public static final int GET_ADDRESS_REQUEST_CODE = 300;
	public static final int ADD_GAIYIXIANG_REQUEST_CODE = 200;
	public static final int ADD_GAIYIXIANG_RESULT_CODE = 201;

	/**
	 * 百度地图
	 */
	private MapView mMapView;
	private BaiduMap mBaiduMap;

	/**
	 * 定位
	 */
	private LocationClient mLocClient;
	/**
	 * One listener instance is registered on each LocationClient that localMe creates; the old
	 * client is stopped first, so only one client feeds it at a time.
	 */
	public MyLocationListenner myListener = new MyLocationListenner();
	private final MyLocationConfiguration.LocationMode mCurrentMode = MyLocationConfiguration.LocationMode.NORMAL;
	private BitmapDescriptor mCurrentMarker;
	// 百度地图中心点经纬度
	private Double startLat;
	/**
	 * Center of the current search, with startLat above. Both are null until the launch extras, a
	 * pick or a location fix set them, and searchCustomersWithAPI(float) refuses to search while
	 * either is null.
	 */
	private Double startLng;
	/**
	 * Coordinates of the customer last opened in the detail panel; goLayout passes them, together
	 * with the center, to PhotoDialogActivity.
	 */
	private Double endLat;
	private Double endLng;
	private final int geoTableId = 164880;
	private final String ak = "YOUR_BAIDU_AK";
	// 本页面3个圆圈的view
	private LinearLayout twoKilometreLayout, fiveKilometreLayout, tenKilometreLayout;
	private TextView twoKilometreTv, fiveKilometreTv, tenKilometreTv;
	private TextView kilometreTv1, kilometreTv2, kilometreTv3;
	
	private String bdcid = "";
	private String uids;
	private String cid;
	/**
	 * Customers shown in the list and as markers. The field is final and every adapter is built
	 * over this same object, so it is cleared and refilled in place.
	 */
	private final List<Customers> customerList = new ArrayList<>();
	private final List<Customers> customerList2 = new ArrayList<>();
	private LayoutInflater inflater;

	/**
	 * 覆盖物图标
	 */
	private BitmapDescriptor gonghaiico;
	private BitmapDescriptor gaoyixiangico;
	private BitmapDescriptor dingweigonghaiico;
	private BitmapDescriptor dingweigaoyixiangico;
	/**
	 * While true, the next accepted fix gives the adapter the center and moves the camera to it at
	 * zoom 15, then the flag turns itself off.
	 */
	private boolean isFirstLoc = true;
	/**
	 * Screen mode: 1 after localMe or revert, 2/5/10 for the ring buttons, 100 after a searched
	 * customer is opened; onActivityResult uses 1 and 100 to choose how to refresh a customer
	 * after an add.
	 */
	private int lable = 1;
	/**
	 * While true, the next accepted fix runs the first 2 km search and records the city and
	 * street; the locate button sets it again.
	 */
	private boolean isFristEnter = true;
	private NearCustomerAdapter nearCustomerAdapter;
	private int biaozhi = 0;
	private String checkstatus;
	private String checkstatusNew;
	private RequestQueue requestQueue;
	private JsonObjectRequest nearCustomerRequest;
	private JsonObjectRequest getUidListRequest;
	/**
	 * Keeps getUidList to a single run, after the first accepted fix.
	 */
	private boolean isNewUids = false;
	private final int loadIndex = 0;
	private JsonObjectRequest addCustomerRequest;
	/**
	 * True when the center is fixed (launch coordinates, picked address, tapped customer);
	 * location fixes then stop moving startLat/startLng. False lets the center follow the device.
	 */
	private boolean isShoudong = false;
	/**
	 * Zero until the first accepted fix; every later fix is timed against this value by the drift
	 * check.
	 */
	private long lastLocationTime;// 最后一次收集到的位置数据的时间

	/**
	 * 底部控件
	 */
	private ImageView fahui;// 返回图标
	private LinearLayout gonghai, xiala;// 附近列表点击状态,公海标志
	private LinearLayout detaillayout;// 公海客户详细信息
	private RelativeLayout detail;// 公海客户列表总布局
	private RelativeLayout goLayout;// 上方的电话建议框
	private LinearLayout dingwei;//定位图标
	private MaxListView lv;// 附近列表
	private ImageView gaoyixiang;// 高意向公海信息
	private TextView companyname, distance, address;// 公海客户的公司名称,联系地址,经纬度获取的距离
	private TextView name, tel, moble;// 联系人名称,座机,手机
	private TextView typetv;// 公海类型
	private TextView addressTv, area_radius;
	private View loadingView;

	private View area_radius_choose_root;
	private RecyclerView area_radius_list;
	private Adapter adapter;

	private String customer_content;
	private String lastMobile;
	private Customers customers;
	private String city;// 定位到当前所在城市
	private String inputAddress;// 选择输入的经纬度地址
	private String searchAddr;//搜索地图从SearchAddressActivity时，获得到的地址名

	private String tailAdress = "手动选择地址";
	AlertDialog dialog;
	/**
	 * Handed to each NearCustomerAdapter instance and to selfNotify.
	 */
	private final List<String> calledCustom = new ArrayList<>();// 已打电话的客户id
	private boolean isRoleSaler = false;//角色
	SharePreferencesUtil sp;

	// 多个覆盖物
	private List<Overlay> overlays;
	private final int REQUEST_CODE_ADD = 9002;
	private int statusId = -2;
	/**
	 * Last page loaded; a fresh search resets it to 1 and a successful load-more adds one.
	 */
	private int page = 1;

	//分页加载不需要清空原数据
	private boolean isLoadMore = false;

	/**
	 * 筛选
	 */
	private View filterControlPanel;
	private NearByResultDialog nearByResultDialog;
	/**
	 * Sort field and direction from the sort view. They are sent only when order_field is
	 * non-empty, and onReset clears them.
	 */
	private String order_field;
	private String order_sort;
	private boolean isFilterControlPanelShow = false;

	/**
	 * Tracks the bottom sheet; showGonghai shifts the map by getOffset() only while the sheet is
	 * half expanded.
	 */
	private boolean isNearDialogHalfExpand = true;
	private boolean isAreaRadiusShown = false;
	/**
	 * Set when the screen opened without usable coordinates. The first accepted fix then adopts
	 * the device position as a fixed center, and a return from location settings re-checks GPS.
	 */
	private boolean needLocation = false;

	int currenti = 3;
	// 被判定为漂移的定位点
	private final List<String> wrongLocation = new ArrayList<>();

	/**
	 * Handles the radius chooser: tapping the area_radius label opens it and tapping its backdrop
	 * root closes it. Adapter.onItemClick also closes it by calling performClick on that root.
	 */
	private class Listener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.area_radius_choose_root:
					showAreaRadiusRoot(false);
					break;
				case R.id.area_radius:
					showAreaRadiusRoot(true);
					break;
			}
		}
	}

	/**
	 * Launcher for other screens. The coordinates travel as strings and onCreate parses them, so
	 * non-numeric values end the screen with a failure toast. isRoleSaler is not set here and
	 * defaults to false.
	 */
	public static void start(Activity from, String lat, String lng, String name, String addr, String cid) {
		Intent intent = new Intent(from, NearByActivity.class);
		intent.putExtra("lat", lat);
		intent.putExtra("lng", lng);
		intent.putExtra("name", name);
		intent.putExtra("addr", addr);
		intent.putExtra("cid", cid);
		from.startActivity(intent);
	}

	/**
	 * Order matters here. findViews builds the views and the result dialog, initViews needs them
	 * and starts location updates through initBaiduMap, and only then are the launch extras
	 * applied.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nearby);
		Intent intent = getIntent();
		// Read before findViews because initSearchResultDialog passes it to the result dialog, and
		// updateFilterData later uses it to pick the status title.
		isRoleSaler = intent.getBooleanExtra("isRoleSaler", false);
		findViews();
		initViews();


		String lat = intent.getStringExtra("lat");
		String lng = intent.getStringExtra("lng");
		String cusName = intent.getStringExtra("name");
		cid = intent.getStringExtra("cid");
		// Double.parseDouble throws on null or non-numeric text, so the catch block tells bad
		// coordinates apart from no coordinates at all.
		try {
			startLat = Double.parseDouble(lat);
			startLng = Double.parseDouble(lng);
			inputAddress = cusName;

			searchAddr = intent.getStringExtra("addr");

			detaillayout.setVisibility(View.GONE);
			goLayout.setVisibility(View.GONE);
			lable = 2;
			isShoudong = true;

			// meter still holds its field value 2000 here, so this searches 2000 / 1000f = 2.0 km,
			// which searchCustomersWithAPI turns back into 2000 m.
			searchCustomersWithAPI(meter / 1000f);

			addressTv.setText(cusName);
			// isFirstLoc is raised only around showAreaOnMap and lowered afterwards, and
			// isFristEnter is cleared, so the first fix neither moves the camera nor runs its own
			// 2 km search.
			isFirstLoc = true;
			isShoudong = true;
			showAreaOnMap(meter);
			isFirstLoc = false;
			isFristEnter = false;
			// Forced mode: if GPS is off, the prompt cannot be dismissed and its negative button
			// closes the screen.
			requestGPSPermission(true);
		} catch (Exception e) {
			// Both coordinates were supplied but could not be parsed, so report failure and leave.
			// Otherwise none were given: wait for a fix and let MyLocationListenner adopt it
			// through needLocation.
			if (lat != null && lat.length() > 0 && lng != null && lng.length() > 0) {
				showToast(R.string.op_failed);
				finish();
			} else {
				needLocation = true;
				isShoudong = false;
				requestGPSPermission(true);
			}
		}
	}

	/**
	 * Binds the views and builds the radius chooser. Positions 0 to 5 map to 500 m up to 20 km,
	 * and position 2 (2000 m) matches both meter's start value and Adapter.selected.
	 */
	private void findViews() {
		setTitle("地图获客/附近打卡");
		fahui = findViewById(R.id.fahui);
		fahui.setVisibility(View.VISIBLE);

		mMapView = findViewById(R.id.mapView);
		twoKilometreLayout = findViewById(R.id.two_kilometre_layout);
		twoKilometreTv = findViewById(R.id.two_tv);
		kilometreTv1 = findViewById(R.id.kilometre_tv1);
		fiveKilometreLayout = findViewById(R.id.five_kilometre_layout);
		fiveKilometreTv = findViewById(R.id.five_tv);
		kilometreTv2 = findViewById(R.id.kilometre_tv2);
		tenKilometreLayout = findViewById(R.id.ten_kilometre_layout);
		tenKilometreTv = findViewById(R.id.ten_tv);
		kilometreTv3 = findViewById(R.id.kilometre_tv3);

		goLayout = findViewById(R.id.go_layout);
		lv = findViewById(R.id.list);
		dingwei = findViewById(R.id.dingwei);
		detail = findViewById(R.id.detail_message_layout);
		detaillayout = findViewById(R.id.detail_layout);
		companyname = findViewById(R.id.name);
		distance = findViewById(R.id.distance);
		address = findViewById(R.id.address);
		name = findViewById(R.id.contact_name);
		tel = findViewById(R.id.tel);
		moble = findViewById(R.id.mobile);
		xiala = findViewById(R.id.xiala_la);
		gonghai = findViewById(R.id.layout);
		gaoyixiang = findViewById(R.id.image_logo);
		addressTv = findViewById(R.id.address_tv);
		typetv = findViewById(R.id.type_tv);
		loadingView = findViewById(R.id.loading);

		Listener listener = new Listener();
		area_radius_choose_root = findViewById(R.id.area_radius_choose_root);
		area_radius_choose_root.setOnClickListener(listener);

		area_radius = findViewById(R.id.area_radius);
		area_radius.setOnClickListener(listener);
		area_radius_list = findViewById(R.id.area_radius_list);
		// Three chips per row, so the six radii fill two rows.
		GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
		area_radius_list.setLayoutManager(gridLayoutManager);
		adapter = new Adapter();
		List<AreaRadiusBean> areaRadiusBeans = new ArrayList<>();
		areaRadiusBeans.add(new AreaRadiusBean(500, "500m内"));
		areaRadiusBeans.add(new AreaRadiusBean(1000, "1km内"));
		areaRadiusBeans.add(new AreaRadiusBean(2000, "2km内"));
		areaRadiusBeans.add(new AreaRadiusBean(10000, "10km内"));
		areaRadiusBeans.add(new AreaRadiusBean(15000, "15km内"));
		areaRadiusBeans.add(new AreaRadiusBean(20000, "20km内"));
		adapter.setData(areaRadiusBeans);
		area_radius_list.setAdapter(adapter);

		// Must run after the views above exist; it wires the result dialog, its bottom sheet and
		// the filter panel buttons.
		initSearchResultDialog();
	}

	/**
	 * Connects the NearByResultDialog callbacks to searching. Sort, search, item tap, load-more
	 * and filter confirm each change the shared query fields, then start a new search.
	 */
	private void initSearchResultDialog() {
		filterControlPanel = findViewById(R.id.filter_control_panel);
		nearByResultDialog = findViewById(R.id.search_list_dialog);
		nearByResultDialog.setIsRoleSaler(isRoleSaler);
		nearByResultDialog.setOnSortChangedListener(new SortView.OnSortChangedListener() {
			@Override
			public void onSortChanged(String order_field, String order_sort) {
				// Stores the new sort in the fields that searchCustomersWithNewAPI reads, then
				// repeats the search with the current radius; the response callbacks close the
				// loading dialog.
				showLoadingDialog();
				NearByActivity.this.order_field = order_field;
				NearByActivity.this.order_sort = order_sort;
				nearByResultDialog.updateSortAndFilterState();
				nearByResultDialog.onSortChanged();
				searchCustomersWithAPI(NearByActivity.this.meter / 1000f);
			}

			@Override
			public void onReset() {
				// With order_field null, neither sort parameter is sent with the next request.
				order_field = null;
				order_sort = null;
			}
		});

		nearByResultDialog.setOnItemClickListener(new NearByResultDialog.OnItemClickListener() {
			@Override
			public void onItemClick(NewMapSearchBean.Customer customer) {
				try {
					// Recenters on the tapped result. A failed parse leaves the previous center in
					// place and skips the search.
					startLat = Double.parseDouble(customer.lat);
					startLng = Double.parseDouble(customer.lng);
					inputAddress = customer.name;
					isShoudong = true;
					addressTv.setText(inputAddress);
					searchCustomersWithAPI(meter / 1000f);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onAdd(NewMapSearchBean.Customer customer) {
				onPlan(customer);
			}

			private void onPlan(NewMapSearchBean.Customer customer) {
				if (customer == null) {
					return;
				}
				// Only one plan dialog exists at a time, and onDestroy dismisses whichever one is
				// current.
				if (contactPlanDialog != null) {
					contactPlanDialog.dismiss();
				}
				contactPlanDialog = new ContactPlanDialog(NearByActivity.this);
				contactPlanDialog.setRequestCallback(new ContactPlanDialog.RequestCallback() {

					@Override
					public void toast(String text) {
						showToast(text);
					}

					@Override
					public void onStart() {
						showLoadingDialog();
					}

					@Override
					public void onFinally() {
						cacelWaitingDialog();
					}

					@Override
					public Activity getActivity() {
						return NearByActivity.this;
					}

					@Override
					public void onGetError(String msg, String financeMsg) {

					}

					@Override
					public void onSaveError(String msg) {

					}
				});
				// The dialog loads the plan for this customer id itself and reports loading
				// through the callback above.
				contactPlanDialog.getPlanContact(customer.cid);
			}

			@Override
			public void onSearch(String key) {
				// No key is passed on: searchCustomersWithNewAPI reads the search text itself
				// through getFilterKey.
				nearByResultDialog.hideSortAndFilter();
				searchCustomersWithAPI(meter / 1000f);
			}

			@Override
			public void onLoadMore() {

				// Without a center there is nothing to page through; onLoadMoreOK still ends the
				// dialog's loading state.
				if (startLat == null || startLng == null) {
					nearByResultDialog.onLoadMoreOK();
					return;
				}

				// isLoadMore makes the next request send page + 1 and keep the existing results;
				// both request callbacks reset it.
				isLoadMore = true;
				String addr;
				if (searchAddr == null || searchAddr.length() <= 0) {
					addr = inputAddress;
				} else {
					addr = searchAddr;
				}
				searchCustomersWithNewAPI(startLat, startLng, addr, meter);
			}
		});

		nearByResultDialog.setOnFilterHideOrShowListener(new NearByResultDialog.OnFilterHideOrShowListener() {
			@Override
			public void onShow(boolean show) {
				// Remembered so the bottom-sheet listener can restore the filter panel when the
				// sheet expands again.
				isFilterControlPanelShow = show;
				filterControlPanel.setVisibility(show ? View.VISIBLE : View.GONE);
			}

			@Override
			public boolean hasFilter() {
				return hasFilterrrr();
			}
		});

		// The behavior is looked up on the dialog's parent, and the state listener is set only
		// when that behavior is a NearDialogBehavior.
		ViewParent viewParent = nearByResultDialog.getParent();
		if (viewParent instanceof View) {
			BottomSheetBehavior behavior = BottomSheetBehavior.from((View) viewParent);
			if (behavior instanceof NearByResultDialog.NearDialogBehavior) {
				((NearByResultDialog.NearDialogBehavior) behavior).setBottomSheetStateListener(
						(isCollapsed, halfExpand) -> {
							// A collapsed sheet always hides the filter panel; otherwise the panel
							// follows isFilterControlPanelShow.
							isNearDialogHalfExpand = halfExpand;
							if (isCollapsed) {
								filterControlPanel.setVisibility(View.GONE);
							} else {
								if (isFilterControlPanelShow) {
									filterControlPanel.setVisibility(View.VISIBLE);
								} else {
									filterControlPanel.setVisibility(View.GONE);
								}
							}
						}
				);
			}
		}

		filterControlPanel.findViewById(R.id.reset).setOnClickListener(v -> nearByResultDialog.reset());
		filterControlPanel.findViewById(R.id.confirm).setOnClickListener(v -> {
			// Copies the dialog's filter choices into the query fields, using the indexes recorded
			// by updateFilterData. Null data means the filter list was never built, so the panel
			// just closes.
			List<FilterView.FilterConditionData> filterData = nearByResultDialog.getFilterData();
			if (filterData == null) {
				nearByResultDialog.hideSortAndFilter();
				return;
			}

			FilterView.FilterConditionData data;
			// The city takes the first chosen entry, else the default entry's value, else an empty
			// string. A missing city entry leaves custcityid as it was.
			data = getFilterConditionData(filterData, filter_index_city);
			if (data != null) {
				List<FilterView.FilterConditionBean> datas = data.data;
				if (datas.size() > 0) {
					custcityid = datas.get(0).value;
				} else {
					if (data.defaultValue0 != null) {
						custcityid = data.defaultValue0.value;
					} else {
						custcityid = "";
					}
				}
			}

			// Joins the selected level values with commas and drops the trailing comma; for
			// example, levels 1 and 3 selected give "1,3".
			customer_level = "";
			data = getFilterConditionData(filterData, filter_index_level);
			if (data != null) {
				for (FilterView.FilterConditionBean fcb : data.data) {
					if (fcb.isSelected) {
						customer_level += fcb.value + ",";
					}
				}
				if (customer_level.endsWith(",")) {
					customer_level = customer_level.substring(0, customer_level.length() - 1);
				}
			}

			// Data sources are read from ext rather than data. The type of the first element is
			// checked before the list is cast to DataSourceBean.
			data_source_holder = "";
			data = getFilterConditionData(filterData, filter_index_source);
			if (data != null && data.ext != null && data.ext.size() > 0 && data.ext.get(0) instanceof NewMapSearchBean.DataSourceBean) {
				List<NewMapSearchBean.DataSourceBean> list = (List<NewMapSearchBean.DataSourceBean>) (List) data.ext;
				for (NewMapSearchBean.DataSourceBean dataSourceBean : list) {
					if (dataSourceBean.checked) {
						data_source_holder += dataSourceBean.value + ",";
					}
				}
				if (data_source_holder.endsWith(",")) {
					data_source_holder = data_source_holder.substring(0, data_source_holder.length() - 1);
				}
			}

			// Selected status keys are joined the same way and sent as checkstatus.
			checkstatusNew = "";
			data = getFilterConditionData(filterData, filter_index_status);
			if (data != null) {
				for (FilterView.FilterConditionBean fcb : data.data) {
					if (fcb.isSelected) {
						checkstatusNew += fcb.value + ",";
					}
				}
				if (checkstatusNew.endsWith(",")) {
					checkstatusNew = checkstatusNew.substring(0, checkstatusNew.length() - 1);
				}
			}

			// Each time filter reads its entry at the index stored in its P. A choice such as
			// "a,b" sets paramValue0 to a and paramValue1 to b and marks the pair valid; a choice
			// without a comma marks it invalid, so it is not sent.
			for (P tfp : times) {
				data = filterData.get(tfp.index);
				if (data == null) {
					continue;
				}
				String timeValue = data.getTimeChoice();
				if (timeValue != null && timeValue.contains(",")) {
					String[] array = timeValue.split(",");
					tfp.paramValue0 = array[0];
					tfp.paramValue1 = array[1];
					tfp.valid = true;
				} else {
					tfp.valid = false;
				}
			}

			// Closes the panel before searching; the new search starts again from page 1.
			nearByResultDialog.hideSortAndFilter();
			searchCustomersWithAPI(meter / 1000f);
		});
	}

	/**
	 * Bounds-checked lookup. filter_index_level stays -1 until a level list is built, so level
	 * lookups return null until then.
	 */
	private FilterView.FilterConditionData getFilterConditionData(List<FilterView.FilterConditionData> data, int index) {
		if (data == null) {
			return null;
		}
		if (index < 0 || index >= data.size()) {
			return null;
		}
		return data.get(index);
	}

	/**
	 * Tells the dialog whether any filter is active, returning true at the first active one. A
	 * missing city, source or status entry returns false without checking the entries after it.
	 */
	private boolean hasFilterrrr() {
		if (nearByResultDialog == null) {
			return false;
		}

		List<FilterView.FilterConditionData> data = nearByResultDialog.getFilterData();
		if (data == null) {
			return false;
		}

		FilterView.FilterConditionData fcd = getFilterConditionData(data, filter_index_city);
		if (fcd == null) {
			return false;
		}
		List<FilterView.FilterConditionBean> datas = fcd.data;
		// A chosen city counts only when its value is non-empty; with no city chosen, a non-null
		// default entry counts as active.
		if (datas.size() > 0) {
			String custcityid2 = datas.get(0).value;
			if (custcityid2 != null && custcityid2.length() > 0) {
				return true;
			}
		} else {
			if (fcd.defaultValue0 != null) {
				return true;
			}
		}

		fcd = getFilterConditionData(data, filter_index_level);
		if (fcd != null) {
			for (FilterView.FilterConditionBean fcb : fcd.data) {
				if (fcb.isSelected) {
					return true;
				}
			}
		}

		fcd = getFilterConditionData(data, filter_index_source);
		if (fcd == null) {
			return false;
		}
		if (fcd.ext != null && fcd.ext.size() > 0 && fcd.ext.get(0) instanceof NewMapSearchBean.DataSourceBean) {
			List<NewMapSearchBean.DataSourceBean> list = (List<NewMapSearchBean.DataSourceBean>) (List) fcd.ext;
			for (NewMapSearchBean.DataSourceBean dataSourceBean : list) {
				if (dataSourceBean.checked) {
					return true;
				}
			}
		}

		fcd = getFilterConditionData(data, filter_index_status);
		if (fcd == null) {
			return false;
		}
		for (FilterView.FilterConditionBean b : fcd.data) {
			if (b.isSelected) {
				return true;
			}
		}

		// A time filter is active when its choice contains a comma, the same test the confirm
		// button uses.
		for (P tfp : times) {
			fcd = data.get(tfp.index);
			if (fcd == null) {
				continue;
			}
			String timeValue = fcd.getTimeChoice();
			if (timeValue != null && timeValue.contains(",")) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Fades the chooser in or out over 200 ms; isAreaRadiusShown lets onBackPressed close it
	 * before anything else.
	 */
	private void showAreaRadiusRoot(boolean show) {
		isAreaRadiusShown = show;
		// Cancelling first keeps a running fade from finishing after the new one starts, for
		// example a fade-out's end action hiding a panel that was just reopened.
		area_radius_choose_root.animate().cancel();
		if (show) {
			area_radius_choose_root.setVisibility(View.VISIBLE);
			area_radius_choose_root.setAlpha(0f);
			area_radius_choose_root.animate().alpha(1f).setDuration(200).start();
		} else {
			// The view becomes GONE only when the fade-out ends, so it still takes taps during
			// those 200 ms.
			area_radius_choose_root.animate().alpha(0f).setDuration(200).withEndAction(() -> area_radius_choose_root.setVisibility(View.GONE)).start();
		}
	}

	/**
	 * Draws the search circle with the given radius in meters, plus a marker at the center,
	 * replacing the pair drawn by the previous call.
	 */
	private void showAreaOnMap(int meter) {
		if (startLat == null || startLng == null) {
			return;
		}
		// overlays holds the previous circle and marker, so only they are removed and the customer
		// markers stay.
		if (overlays != null) {
			mBaiduMap.removeOverLays(overlays);
		}
		CircleOptions center = new CircleOptions().center(new LatLng(startLat, startLng)).radius(meter).fillColor(0x334090DA).stroke(new Stroke(3, 0xFF4090DA));

		List<OverlayOptions> overlayOptions = new ArrayList<>();
		overlayOptions.add(center);

		BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.mipmap.icon_location_self_circle);
		MarkerOptions markerOptions = new MarkerOptions().anchor(0.5f, 0.5f).icon(bitmapDescriptor).position(new LatLng(startLat, startLng)).
				animateType(MarkerOptions.MarkerAnimateType.none);
		overlayOptions.add(markerOptions);

		// addOverlays returns the overlays it created; they are kept for the next call.
		overlays = mBaiduMap.addOverlays(overlayOptions);
	}

	/**
	 * Loads the marker icons, sets up the map and location, and wires every click handler; it runs
	 * after findViews and before the launch extras are read.
	 */
	private void initViews() {
		gonghaiico = BitmapDescriptorFactory.fromResource(R.drawable.ico_gonghai);
		gaoyixiangico = BitmapDescriptorFactory.fromResource(R.drawable.ico_gaoyixiang);
		dingweigaoyixiangico = BitmapDescriptorFactory.fromResource(R.drawable.ding_gaoyixiang_ico);
		dingweigonghaiico = BitmapDescriptorFactory.fromResource(R.drawable.ding_gonghai_ico);
		requestQueue = HelperVolley.getInstance().getRequestQueue();

		// The map's first child receives touches. While dragging, ancestors are asked not to
		// intercept, so moving the map does not scroll its container; the request is withdrawn on
		// up or cancel.
		mMapView.getChildAt(0).setOnTouchListener((v, event) -> {
			switch (event.getAction()) {
				case MotionEvent.ACTION_MOVE:
					mMapView.requestDisallowInterceptTouchEvent(true);//请求不截获触摸事件
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					mMapView.requestDisallowInterceptTouchEvent(false);//取消不截获触摸事件
					break;
			}
			// Returning false lets the map still handle the gesture itself.
			return false;
		});

		sp = SharePreferencesUtil.getInstance();
		initBaiduMap();

		// Built with the center as it is now, which may still be null; search responses later
		// build new adapters with the current center.
		nearCustomerAdapter = new NearCustomerAdapter(this, customerList, startLat, startLng, calledCustom);

		fahui.setOnClickListener(v -> finish());
		// Each ring button sets lable, shows the list, highlights its own two labels and searches
		// with a fixed radius, 2000 m for this one.
		twoKilometreLayout.setOnClickListener(v -> {
			lable = 2;
			goLayout.setVisibility(View.GONE);
			lv.setVisibility(View.VISIBLE);
			detaillayout.setVisibility(View.GONE);
			chooseKilometreLayout(twoKilometreTv, kilometreTv1, fiveKilometreTv, kilometreTv2, tenKilometreTv, kilometreTv3);

			// meter must be set as well, because the response draws the circle with
			// showAreaOnMap(this.meter).
			meter = 2000;
			searchCustomersWithAPI(2f);
		});

		fiveKilometreLayout.setOnClickListener(v -> {
			lable = 5;
			goLayout.setVisibility(View.GONE);
			lv.setVisibility(View.VISIBLE);
			detaillayout.setVisibility(View.GONE);
			chooseKilometreLayout(fiveKilometreTv, kilometreTv2, twoKilometreTv, kilometreTv1, tenKilometreTv, kilometreTv3);

			meter = 5000;
			searchCustomersWithAPI(5.0f);
		});

		tenKilometreLayout.setOnClickListener(v -> {
			lable = 10;
			goLayout.setVisibility(View.GONE);
			lv.setVisibility(View.VISIBLE);
			detaillayout.setVisibility(View.GONE);
			chooseKilometreLayout(tenKilometreTv, kilometreTv3, fiveKilometreTv, kilometreTv2, twoKilometreTv, kilometreTv1);

			meter = 10000;
			searchCustomersWithAPI(10f);
		});

		// Opens PhotoDialogActivity with the center and the selected customer; customers is set by
		// a list tap or a search result before goLayout becomes visible.
		goLayout.setOnClickListener(v -> {
			if (AppUtil.isFastDoubleClick()) {
				return;
			}
			Intent intent = new Intent(NearByActivity.this, PhotoDialogActivity.class);
			intent.putExtra("startLat", startLat);
			intent.putExtra("startLng", startLng);
			intent.putExtra("endLat", endLat);
			intent.putExtra("endLng", endLng);
			intent.putExtra("endAddress", customers.getName());
			startActivity(intent);
		});

		lv.setAdapter(nearCustomerAdapter);
		lv.setListViewHeight(AppUtil.dip2px(this, 195f));
		// Opening a list entry remembers the customer, highlights it on the map, and swaps the
		// list for its detail panel.
		lv.setOnItemClickListener((parent, view, position, id) -> {
			customers = customerList.get(position);
			endLat = Double.parseDouble(customers.getLat());
			endLng = Double.parseDouble(customers.getLng());
			dingwei(customers, false);
			detaillayout.setVisibility(View.VISIBLE);
			lv.setVisibility(View.GONE);
			detailMessage(customers);
			goLayout.setVisibility(View.VISIBLE);
		});

		// Goes back from the detail panel to the list; temOverlay is the highlight marker that
		// dingwei added.
		detaillayout.setOnClickListener(v -> {
			nearCustomerAdapter.selfNotify(calledCustom);
			lv.setVisibility(View.VISIBLE);
			detaillayout.setVisibility(View.GONE);
			goLayout.setVisibility(View.GONE);
			temOverlay.remove();
		});

		// Checkstatus 2 adds the ishighintion extra; the result comes back under
		// ADD_GAIYIXIANG_REQUEST_CODE.
		xiala.setOnClickListener(v -> {
			Intent enterExitIntent = new Intent(NearByActivity.this, Intentioner_dedialsActivity.class);
			enterExitIntent.putExtra("cid", customers.getCid());
			if (2 == customers.getCheckstatus()) {
				enterExitIntent.putExtra("ishighintion", true);
			}
			startActivityForResult(enterExitIntent, ADD_GAIYIXIANG_REQUEST_CODE);
		});

		// Returns to following the device. With GPS on, it clears the map, resets the ring
		// highlight and restarts location, so the next accepted fix runs the first 2 km search
		// again.
		dingwei.setOnClickListener(v -> {
			//检查定位是否开启
			try {
				LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
				if (!gps) {//未开启定位,需要提醒用户开启
					requestLocationPermission();
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			goLayout.setVisibility(View.GONE);
			mBaiduMap.clear();
			chooseKilometreLayout(twoKilometreTv, kilometreTv1, fiveKilometreTv, kilometreTv2, tenKilometreTv, kilometreTv3);
			isFristEnter = true;

			localMe();
			lv.setVisibility(View.VISIBLE);
			detaillayout.setVisibility(View.GONE);
			addressTv.setText(tailAdress);
			// With isShoudong false, location fixes move startLat/startLng again.
			isShoudong = false;
		});

		// Address search needs a known city. CITY is saved by the first accepted fix, so without
		// it the user is sent to turn on location first.
		addressTv.setOnClickListener(v -> {
			city = sp.getStringValue(Constants.CITY);
			if (TextUtils.isEmpty(city)) {
				LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
				if (gps) {
					requestLocationPermission();
				} else {
					AlertDialog dialog = new AlertDialog.Builder(NearByActivity.this)
							.setTitle("提示")
							.setMessage("系统检测到未开启定位服务,请开启")
							.setPositiveButton("开启", (dialog1, which) -> {
								Intent intent = new Intent();
								intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								startActivityForResult(intent, 1101);
							}).setNegativeButton(R.string.cancle, (dialog1, which) -> {
							}).create();
					dialog.show();
				}
			} else {
				// The chosen address comes back as GET_ADDRESS_RESULT_CODE with latitude,
				// longitude and address extras.
				Intent intent = new Intent(NearByActivity.this, SearchAddressActivity.class);
				startActivityForResult(intent, GET_ADDRESS_REQUEST_CODE);
			}
		});

		// Dials the landline. The placeholder text that detailMessage sets means there is no
		// number; without CALL_PHONE it only requests the permission, and the user must tap again.
		tel.setOnClickListener(v -> {
			if (!tel.getText().toString().equals("未填写")) {
				try {
					if (ActivityCompat.checkSelfPermission(NearByActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
						toPermission();
						return;
					}
					// The call is recorded before dialling: calledCustom gets the id, and
					// toAddRecord opens the contact-record screen using lastMobile.
					calledCustom.add(customers.getCid());
					lastMobile = tel.getText().toString();
					toAddRecord();
					Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + lastMobile));
					startActivity(intent);
				} catch (Exception e) {
					Toast.makeText(NearByActivity.this, "未找到拨打电话程序", Toast.LENGTH_SHORT).show();
				}
			}
		});
		// Same flow as the landline handler, for the mobile number.
		moble.setOnClickListener(v -> {
			if (!moble.getText().toString().equals("未填写")) {
				try {
					if (ActivityCompat.checkSelfPermission(NearByActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
						toPermission();
						return;
					}
					calledCustom.add(customers.getCid());
					lastMobile = moble.getText().toString();
					toAddRecord();
					Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + lastMobile));
					startActivity(intent);
				} catch (Exception e) {
					Toast.makeText(NearByActivity.this, "未找到拨打电话程序", Toast.LENGTH_SHORT).show();
				}
			}
		});

		//点击覆盖物时，就把这个覆盖物的cid取出来，根据它找到对应的customers，然后更新ui
		mBaiduMap.setOnMarkerClickListener(marker -> {
			//拿到被点击标志物上的cid
			if (marker.getExtraInfo() != null && marker.getExtraInfo().containsKey("cid")) {
				// showGonghai stored the cid in each customer marker's extra info. The circle's
				// center marker has none, so taps on it are ignored.
				String cid = marker.getExtraInfo().getString("cid");
				if (temOverlay != null) {
					temOverlay.remove();
				}
				click(cid);
			}
			// Returning true consumes the tap, so the map does nothing more with it.
			return true;
		});
	}

	/**
	 * Recenters on the customer behind a marker and searches again around it with the current
	 * radius.
	 */
	private void click(String cid) {
		//根据cid，从customerList中拿到整条数据
		for (int i = 0; i < customerList.size(); i++) {
			// customers is reassigned on every pass, so when a match is found it ends on the
			// matched entry.
			customers = customerList.get(i);
			if (customers.getCid().equals(cid)) {
				// -1 marks a failed parse, and the center moves only when both values parsed. For
				// example, lat "31.2" and lng "121.5" make that point the center and search meter
				// meters around it.
				double lat = -1;
				double lng = -1;
				try {
					lat = Double.parseDouble(customers.getLat());
					lng = Double.parseDouble(customers.getLng());
				} catch (Exception e) {
					e.printStackTrace();
					showToast(e.getMessage());
				}

				if (-1 != lat && -1 != lng) {
					startLat = lat;
					startLng = lng;
					inputAddress = customers.getName();
					isShoudong = true;
					addressTv.setText(inputAddress);
					searchCustomersWithAPI(lat, lng, meter);
				}
				break;
			}
		}
	}

	/**
	 * Fetches the uid and checkstatus lists once, after the first fix, and caches them in
	 * preferences; a server or network error falls back to the cached values.
	 */
	private void getUidList() {
		String uidUrl = Constants.UID_LIST_URL + "&token=" + sp.getStringValue(Constants.USERTOKEN);
		getUidListRequest = new MyJsonObjectRequest(uidUrl, null,
				response -> {
					try {
						if (response.has("result")) {
							int result = response.getInt("result");
							if (0 == result) {
								JSONObject jsonObject = new JSONObject(response.get("data").toString());
								if (jsonObject.has("user_uid_list") && !jsonObject.get("user_uid_list").toString().equals("null")) {
									uids = jsonObject.get("user_uid_list").toString();
									sp.savaKeyValue(Constants.UID_INFO, uids);
								}
								if (jsonObject.has("checkstatus_list") && !jsonObject.get("checkstatus_list").toString().equals("null")) {
									// checkstatus_list is stored wrapped in square brackets.
									checkstatus = "[" + jsonObject.get("checkstatus_list") + "]";
									sp.savaKeyValue(Constants.STATUSCHECK_INFO, checkstatus);
								}
							} else {
								// Non-zero result: use the values cached by an earlier success,
								// then show the server's message.
								if (!TextUtils.isEmpty(sp.getStringValue(Constants.UID_INFO))) {
									uids = sp.getStringValue(Constants.UID_INFO);
								}
								if (!TextUtils.isEmpty(sp.getStringValue(Constants.STATUSCHECK_INFO))) {
									checkstatus = sp.getStringValue(Constants.STATUSCHECK_INFO);
								}
								Toast.makeText(this, response.getString("message"), Toast.LENGTH_SHORT).show();
							}
						}
					} catch (JSONException e) {
						LogUtil.i(TAG, e.getMessage());
					}
				},
				error -> {
					// Network error: use the cached uids, or tell the user when none are cached.
					if (!TextUtils.isEmpty(sp.getStringValue(Constants.UID_INFO))) {
						uids = sp.getStringValue(Constants.UID_INFO);
					} else {
						Toast.makeText(NearByActivity.this, getResources().getString(R.string.net_tail), Toast.LENGTH_SHORT).show();
					}
				}
		);
		getUidListRequest.setTag(JSONOBJECT_REQUEST_UID);
		getUidListRequest.setShouldCache(false);
		requestQueue.add(getUidListRequest);
	}

	/**
	 * Fills the detail panel. Empty fields show the placeholder text that the call handlers test
	 * for, with the numbers greyed out.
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
		// The distance is measured from the search center, which is not always the device, and is
		// shown as unknown while the center is null.
		if (startLat == null || startLng == null) {
			distance.setText("距离未知");
		} else {
			distance.setText("距您" + this.distance(new LatLng(startLat, startLng), new LatLng(Double.parseDouble(customers.getLat()), Double.parseDouble(customers.getLng()))) + "");
		}

		// Checkstatus 2 shows the gaoyixiang image. Statuses 4, 5 and 6 each get their own badge
		// style and label, and any other value gets the default badge.
		if (2 == customers.getCheckstatus()) {
			gaoyixiang.setVisibility(View.VISIBLE);
			gonghai.setVisibility(View.GONE);
		} else {
			if (4 == customers.getCheckstatus()) {
				gonghai.setBackground(getResources().getDrawable(R.drawable.apply_order_shape));
				typetv.setTextColor(getResources().getColor(R.color.apply_order));
				typetv.setText("申请成单");
			} else if (5 == customers.getCheckstatus()) {
				gonghai.setBackground(getResources().getDrawable(R.drawable.already_order_shape));
				typetv.setTextColor(getResources().getColor(R.color.already_order));
				typetv.setText("已成单");
			} else if (6 == customers.getCheckstatus()) {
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
	 * Formats the straight-line distance in meters: under 1000 it stays in meters with two
	 * decimals, otherwise it becomes kilometers. For example, 850 gives "850.00米" and 2500 gives
	 * "2.50公里"; the '#' pattern prints values under 1 without a leading zero, such as ".50米".
	 */
	private String distance(LatLng p1, LatLng p2) {
		double distance = DistanceUtil.getDistance(p1, p2);
		if (distance < 1000) {
			return new DecimalFormat("#.00").format(distance) + "米";
		} else {
			return new DecimalFormat("#.00").format(distance / 1000) + "公里";
		}
	}

	private void initData() {
		if (bdcid.endsWith(",")) {
			bdcid = bdcid.substring(0, bdcid.length() - 2);
		}
		String URL = Constants.SEARCH_URL + "&token=" + sp.getStringValue(Constants.USERTOKEN) + "&bdcid=" + bdcid;
		LogUtil.i(TAG, Constants.SEARCH_URL + "&bdcid=" + bdcid);
		nearCustomerRequest = new MyJsonObjectRequest(URL, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				LogUtil.i(TAG, response.toString());
				try {
					if (response.has("result")) {
						int result = response.getInt("result");
						if (0 == result) {
							JSONObject jsonObject = new JSONObject(response.get("data").toString());
							if (jsonObject.has("customers_list") && jsonObject.get("customers_list") != null && !jsonObject.get("customers_list").toString().equals("null")) {
								JSONArray jsonArray = jsonObject.getJSONArray("customers_list");
								customerList.clear();
								for (int i = 0; i < jsonArray.length(); i++) {
									Customers customer = JsonParser.getInstance().convertJsonToObj(jsonArray.getJSONObject(i).toString(), Customers.class);
									if (Double.parseDouble(customer.getLat()) != 0 && Double.parseDouble(customer.getLng()) != 0) {
										customerList.add(customer);
									}
								}
								detail.setVisibility(View.VISIBLE);
								if (isShoudong) {
									NearCustomerCompare compare = new NearCustomerCompare(new LatLng(startLat, startLng));
									Collections.sort(customerList, compare);
									nearCustomerAdapter = new NearCustomerAdapter(NearByActivity.this, customerList, startLat, startLng, calledCustom);
								} else {
									NearCustomerCompare compare = new NearCustomerCompare(new LatLng(startLat, startLng));
									Collections.sort(customerList, compare);
									nearCustomerAdapter = new NearCustomerAdapter(NearByActivity.this, customerList, startLat, startLng, calledCustom);
								}
								lv.setAdapter(nearCustomerAdapter);
							}
						} else {
							Toast.makeText(NearByActivity.this, response.getString("message"), Toast.LENGTH_SHORT).show();
						}
					}
				} catch (JSONException e) {
					LogUtil.i(TAG, e.getMessage());
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError arg0) {
				Toast.makeText(NearByActivity.this, getResources().getString(R.string.net_tail), Toast.LENGTH_SHORT).show();
			}
		});
		nearCustomerRequest.setTag(JSONOBJECT_REQUEST_UID);
		nearCustomerRequest.setShouldCache(false);
		requestQueue.add(nearCustomerRequest);
	}

	private void initBaiduMap() {
		// Set before localMe, called below, creates the first LocationClient.
		LocationClient.setAgreePrivacy(true);
		mBaiduMap = mMapView.getMap();
		// 移除mMapView的第二个子控件
		mMapView.removeViewAt(1);
		// 普通地图
		mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
		mMapView.showZoomControls(false);
		//隐藏比例尺
		mMapView.showScaleControl(false);
		// Location starts here. The listener then runs the first search unless onCreate has
		// already cleared isFristEnter with launch coordinates.
		localMe();
	}

	/**
	 * 手动界面找地址
	 */
	private void localChooseAddress(double lat, double lng) {
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		LatLng temp = new LatLng(lat, lng);
		builder.include(temp);
		LatLngBounds latLngBounds = builder.build();
		MapStatus runMapStautes = new MapStatus.Builder().target(temp).zoom(18).build();
		MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newMapStatus(runMapStautes);
		mBaiduMap.setMapStatus(mapStatusUpdate);
		MapStatusUpdate mapStautesUpdate1 = MapStatusUpdateFactory.newLatLngBounds(latLngBounds);
		mBaiduMap.animateMapStatus(mapStautesUpdate1, 10);
	}

	private void requestGPSPermission() {
		requestGPSPermission(false);
	}

	/**
	 * With GPS on, asks for location permission. With GPS off, it prompts to open location
	 * settings when forced or when no city is cached, and otherwise still asks for permission; the
	 * settings screen returns under request code 1101.
	 */
	private void requestGPSPermission(boolean force) {
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (gps) {
			requestLocationPermission();
		} else {
			// With force true, short-circuiting skips the lookup; otherwise city is reloaded from
			// preferences here.
			if (force || (city = sp.getStringValue(Constants.CITY)) == null || city.length() <= 0) {
				//定位未开启,提醒用户开启
				AlertDialog dialog = new AlertDialog.Builder(NearByActivity.this)
						.setTitle("提示")
						.setMessage("系统检测到未开启定位服务,请开启")
						.setPositiveButton("开启", (dialog1, which) -> {
							Intent intent = new Intent();
							intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							startActivityForResult(intent, 1101);
						}).setNegativeButton(force ? "退出" : "取消", (dialog1, which) -> {
							if (force) {
								finish();
							}
						}).create();
				// A forced prompt ignores back and outside taps, so the user must choose settings
				// or exit.
				dialog.setCanceledOnTouchOutside(!force);
				dialog.setCancelable(!force);
				dialog.show();
			} else {
				requestLocationPermission();
			}
		}
	}

	/**
	 * 申请定位权限
	 */
	private void requestLocationPermission() {
		// Asks only while fine location is not yet granted, under request code 1000.
		String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION};
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			PermissionUtilM.requestPermissions(this, 1000, perms);
		}
	}

	/**
	 * Asks for CALL_PHONE when it is missing; the dial handlers return right after calling this.
	 */
	private void toPermission() {
		String[] perms = {Manifest.permission.CALL_PHONE};
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
			PermissionUtilM.requestPermissions(this, 1000, perms);
		}
	}

	/**
	 * 定位到当前位置
	 */
	private void localMe() {
		// 开启定位图层
		try {
			// Restarts device tracking: turns on the location layer, resets isFirstLoc and lable,
			// and replaces the LocationClient.
			mBaiduMap.setMyLocationEnabled(true);
			isFirstLoc = true;
			lable = 1;
			// 定位显示模式。
			MyLocationConfiguration config = new MyLocationConfiguration(mCurrentMode, true, mCurrentMarker);
			mBaiduMap.setMyLocationConfigeration(config);
			// 定位初始化
			if (mLocClient != null) {
				// Stopping the old client keeps two clients from feeding myListener at the same
				// time.
				mLocClient.stop();
			}
			mLocClient = new LocationClient(this);
			mLocClient.registerLocationListener(myListener);
			LocationClientOption option = new LocationClientOption();
			option.setOpenGps(true);// 打开gps
			// 设置坐标类型
			option.setCoorType("bd09ll");
			// 每5秒定位一次
			option.setScanSpan(5000);
			// 需要地址信息
			option.setIsNeedAddress(true);
			mLocClient.setLocOption(option);
			mLocClient.start();
			// hadShown is set by onResume, so the loading view appears only on restarts after the
			// first resume, such as from the locate button.
			if (hadShown) {
				loadingView.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 定位监听
	 */
	public class MyLocationListenner extends BDAbstractLocationListener {

		/**
		 * Each fix must pass several gates before it is used: null location or destroyed map,
		 * non-positive latitude, known drift points, and the speed check. An accepted fix updates
		 * the shared device position, the center when it is not fixed, the first search and the
		 * camera, and lastly the leave reminder.
		 */
		@Override
		public void onReceiveLocation(BDLocation location) {
			// Fixes hide the loading view only after the first search has started and while no
			// search is running; searches hide it themselves.
			if (!isFristEnter && !isSearching) {
				loadingView.setVisibility(View.GONE);
			}
			// map view 销毁后不在处理新接收的位置
			if (location == null || mMapView == null) {
				return;
			}
			// mMapView is null after onDestroy, which stops processing just above. Here
			// non-positive latitudes and Double.MIN_VALUE are dropped.
			if (location.getLatitude() <= 0d || location.getLatitude() == Double.MIN_VALUE) {
				return;
			}
			// Coordinates once judged to be drift are remembered as "lat,lng" strings and dropped
			// on sight.
			if (wrongLocation.contains(location.getLatitude() + "," + location.getLongitude())) {
				return;
			}

			long now = new Date().getTime();
			// The first accepted fix is taken as it is and sets the shared device position in
			// Constants, which searches send as self_lat and self_lng.
			if (lastLocationTime == 0) {
				lastLocationTime = now;
				Constants.CURRENT_LAT = location.getLatitude();
				Constants.CURRENT_LNG = location.getLongitude();
			} else {
				// Whole seconds since the last accepted fix; fixes less than 3 s apart are ignored
				// entirely.
				long get = (now - lastLocationTime) / 1000;
				if (get < 3) {
					return;
				}
				// Speed check: for example, 10 s since the last accepted fix allows 10 * 33 = 330
				// m, so a 500 m jump counts as drift. lastLocationTime moves only when a fix is
				// accepted, so the allowance keeps growing until a real move gets through.
				LatLng A = new LatLng(Constants.CURRENT_LAT, Constants.CURRENT_LNG);
				LatLng B = new LatLng(location.getLatitude(), location.getLongitude());
				double distance = DistanceUtil.getDistance(A, B);
				// 每秒移动超过33米的定位点视为漂移
				if (distance < get * 33) {
					lastLocationTime = now;
					Constants.CURRENT_LAT = location.getLatitude();
					Constants.CURRENT_LNG = location.getLongitude();
				} else {
					// Only that exact coordinate pair is blacklisted, and the list lasts for the
					// life of the screen.
					wrongLocation.add(location.getLatitude() + "," + location.getLongitude());
					return;
				}
			}

			// With a fixed center, the device position in Constants still updates but the search
			// center stays put.
			if (!isShoudong) {
				startLat = location.getLatitude();
				startLng = location.getLongitude();
			}

			// 设置定位数据
			MyLocationData locData = new MyLocationData.Builder()
					.accuracy(0)
					// 此处设置开发者获取到的方向信息，顺时针0-360
					.direction(100).latitude(startLat)
					.longitude(startLng).build();
			// The location layer is fed startLat/startLng, so with a fixed center the dot sits on
			// the center rather than on the device.
			mBaiduMap.setMyLocationData(locData);

			// The first fix that gets this far calls getUidList; the flag keeps it from running
			// again.
			if (!isNewUids) {
				// 定位成功后再获取uids记录
				getUidList();
				isNewUids = true;
			}

			// First entry: searches 2 km around the fix and records the city and the district plus
			// street; the city is saved for the address search.
			if (isFristEnter) {
				lable = 2;
				bdcid = "";
				searchCustomersWithAPI(2f);
				isFristEnter = false;
				city = location.getCity();
				tailAdress = location.getDistrict() + location.getStreet();
				if (TextUtils.isEmpty(tailAdress)) {
					tailAdress = "手动选择地址";
				}
				if (!TextUtils.isEmpty(city)) {
					sp.savaKeyValue(Constants.CITY, city);
				}
			}
			// While isFirstLoc is raised, gives the adapter the center and moves the camera to it
			// at zoom 15.
			if (isFirstLoc) {
				nearCustomerAdapter.setLng(startLng);
				nearCustomerAdapter.setLat(startLat);

				isFirstLoc = false;
				// 地图视野移动
				MapStatus.Builder builder = new MapStatus.Builder();
				builder.target(new LatLng(startLat, startLng)).zoom(15.0f);
				mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()), 10);
			}

			// Screen opened without coordinates: the current street becomes the search address,
			// and the center freezes at this fix.
			if (needLocation) {
				needLocation = false;
				searchAddr = tailAdress;
				detaillayout.setVisibility(View.GONE);
				goLayout.setVisibility(View.GONE);
				addressTv.setText(searchAddr);
				isShoudong = true;
			}

			SharePreferencesUtil sharep = SharePreferencesUtil.getInstance();

			// Leave reminder: the CENTER preference holds a serialized CenterDetails for a
			// check-in point. Nothing happens when it is absent or cannot be read.
			String Centerofobject = sharep.getStringValue(Constants.CENTER);
			CenterDetails centerDetails = null;
			NomalUtils nomalUtils = new NomalUtils();
			if (Centerofobject != null && !"".equals(Centerofobject)) {
				try {
					centerDetails = nomalUtils.deSerialization(Centerofobject);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
			// A record whose bool is false no longer prompts; cancelling the prompt sets it false.
			if (centerDetails != null) {
				if (!centerDetails.isBool()) {
					return;
				}
				// The record counts only on the day of month stored in time; on any other day it
				// is removed.
				int currentDayOfmonth = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
				String centerDetailTime = centerDetails.getTime();
				if ((currentDayOfmonth + "").equals(centerDetailTime)) {
					double lat = centerDetails.getLat();
					double lng = centerDetails.getLng();
					double cslat = Double.valueOf(lat);
					double cslng = Double.valueOf(lng);
					LogUtil.i(TAG, location.getLatitude() + ".cr." + location.getLongitude());
					LogUtil.i(TAG, lat + ".sp." + lng);
					LatLng p1 = new LatLng(cslat, cslng);
					LatLng p2 = new LatLng(location.getLatitude(), location.getLongitude());
					double distance = DistanceUtil.getDistance(p1, p2);
					// continus keeps the two latest distances to the point; at size 2 the oldest
					// is dropped before the new one is added.
					if (continus.size() == 2) {
						continus.remove(0);
						continus.add(distance);
					} else {
						continus.add(distance);
					}
					LogUtil.i(TAG, continus.size() + ".size.");
					// Counts distances over 550 m, and both of the last two must exceed it: 600
					// then 700 prompts, while 600 then 400 does not.
					int num = 0;
					for (double d : continus) {
						Log.e("addr", "continues-------" + d + ",");
						if (d > 550) {
							num++;
						}
					}
					if (num >= 2) {
						// Skipped while the prompt from an earlier fix is still on screen.
						if (dialog != null && dialog.isShowing()) {
							return;
						}
						final CenterDetails finalCenterDetails = centerDetails;
						dialog = new AlertDialog.Builder(NearByActivity.this, R.style.AlertDialog)
								.setTitle("打卡提醒")
								.setMessage("已离开客户" + centerDetails.getName() + "500米以外，是否打离开卡？")
								.setNegativeButton("否", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Both buttons end by cancelling the dialog, which runs
										// the cancel listener set below.
										dialog.cancel();
									}
								})
								.setPositiveButton("是", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Intent intent = new Intent(NearByActivity.this, DakaActivity.class);
										intent.putExtra("cid", finalCenterDetails.getCid());
										intent.putExtra("name", finalCenterDetails.getName());
										intent.putExtra("addr", finalCenterDetails.getAddre());
										startActivity(intent);
										dialog.cancel();
									}
								}).create();
						dialog.show();
						// Cancelling by either button, back or an outside tap saves the record
						// with bool false, so later fixes stop prompting for it.
						dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								CenterDetails details = finalCenterDetails;
								details.setBool(false);
								NomalUtils nomalUtils = new NomalUtils();
								String cstr = null;
								try {
									cstr = nomalUtils.serialize(details);
									sharep.savaKeyValue(Constants.CENTER, cstr);
								} catch (IOException e1) {
									e1.printStackTrace();
								}
							}
						});
						dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.title_bg));
						dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.title_bg));
						// A notification that opens DakaActivity with the same extras is posted
						// alongside the dialog.
						notifyUser(centerDetails.getCid(), centerDetails.getName(), centerDetails.getAddre());
						// Clearing means two new distant readings are needed before another
						// prompt.
						continus.clear();
					}
				} else {
					// A record from another day is dropped.
					sharep.remove(Constants.CENTER);
				}
			}
		}

		public void onReceivePoi(BDLocation poiLocation) {
		}
	}

	/**
	 * Posts a notification that opens DakaActivity with the customer extras. The daka_remind
	 * channel is created on Android O and later, where notifications need a channel.
	 */
	private void notifyUser(String cid, String companyName, String addre) {
		NotificationManager notifyManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		String channelId = "daka_remind";
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notifyManager.createNotificationChannel(new NotificationChannel(channelId, "打卡提醒", NotificationManager.IMPORTANCE_DEFAULT));
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
		// 设置通知主标题信息
		builder.setContentTitle("打卡提醒:");
		builder.setSmallIcon(R.drawable.app_logo);
		builder.setContentText("已离开客户" + companyName + "500米以外，是否打离开卡？");
		// 设置通知默认效果
		builder.setDefaults(Notification.DEFAULT_ALL);
		// 实例化Intent
		Intent intent = new Intent(this, DakaActivity.class);
		// 传递cid的值
		intent.putExtra("cid", cid);
		// 传递客户名称
		intent.putExtra("name", companyName);
		// 传递客户的地址
		intent.putExtra("addr", addre);

		SharePreferencesUtil.getInstance();
		Calendar.getInstance();
		// FLAG_ONE_SHOT lets the PendingIntent fire once. A mutability flag such as FLAG_IMMUTABLE
		// is required when targeting Android 12 or later.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
		builder.setContentIntent(pendingIntent);
		builder.setAutoCancel(true);

		// 通过Builder得到Notification对象
		Notification notification = builder.build();
		// The id is fixed at 1, so a newer reminder replaces the previous one.
		notifyManager.notify(1, notification);

	}

	/**
	 * Highlights the first pair of labels and greys the other four; each caller passes its own
	 * ring's labels first.
	 */
	private void chooseKilometreLayout(TextView myKilometreTv, TextView mKilometreTv1, TextView tvKilometreTv1, TextView tvKilometreTv2, TextView ttvKilometreTv,
									   TextView ttvKilometreTv2) {
		myKilometreTv.setTextColor(getResources().getColor(R.color.colorPrimary));
		mKilometreTv1.setTextColor(getResources().getColor(R.color.colorPrimary));
		tvKilometreTv1.setTextColor(getResources().getColor(R.color.text_unonclick_color));
		tvKilometreTv2.setTextColor(getResources().getColor(R.color.text_unonclick_color));
		ttvKilometreTv.setTextColor(getResources().getColor(R.color.text_unonclick_color));
		ttvKilometreTv2.setTextColor(getResources().getColor(R.color.text_unonclick_color));
	}

	/**
	 * Greys all the ring labels and resets lable to 1; used when a single searched customer
	 * replaces the nearby list.
	 */
	private void revert() {
		lable = 1;
		twoKilometreTv.setTextColor(getResources().getColor(R.color.text_unonclick_color));
		kilometreTv1.setTextColor(getResources().getColor(R.color.text_unonclick_color));
		fiveKilometreTv.setTextColor(getResources().getColor(R.color.text_unonclick_color));
		kilometreTv2.setTextColor(getResources().getColor(R.color.text_unonclick_color));
		tenKilometreTv.setTextColor(getResources().getColor(R.color.text_unonclick_color));
		kilometreTv3.setTextColor(getResources().getColor(R.color.text_unonclick_color));
	}

	/**
	 * Tears down in order: the plan dialog, the chooser animation, location and then the map.
	 * Requests are cancelled by tag on the shared queue.
	 */
	@Override
	public void onDestroy() {
		if (contactPlanDialog != null) {
			contactPlanDialog.dismiss();
		}
		contactPlanDialog = null;

		// Stops a pending fade whose end action would otherwise touch the view after teardown.
		area_radius_choose_root.animate().cancel();
		// 退出时销毁定位
		mLocClient.stop();
		mBaiduMap.setMyLocationEnabled(false);
		mMapView.onDestroy();
		// With mMapView null, any later fix returns early in MyLocationListenner.
		mMapView = null;
		if (nearCustomerRequestNew != null) {
			requestQueue.cancelAll(JSONOBJECT_REQUEST_NEAR_NEW);
		}
		if (nearCustomerRequest != null) {
			requestQueue.cancelAll(JSONOBJECT_REQUEST_NEAR);
		}
		if (getUidListRequest != null) {
			requestQueue.cancelAll(JSONOBJECT_REQUEST_UID);
		}
		if (addCustomerRequest != null) {
			requestQueue.cancelAll(REQUEST_TAG_ADD_CUSTOMER);
		}
		requestQueue.cancelAll("getContactList_Dialog");
		super.onDestroy();
	}

	@Override
	public void onResume() {
		mMapView.onResume();
		super.onResume();
		// 定位客户端未启动时重新启动
		if (mLocClient != null && !mLocClient.isStarted()) {
			// Restarts location if the client was stopped while the screen was away.
			mLocClient.start();
		}

		// Marks the first resume; from then on localMe shows the loading view.
		hadShown = true;
	}

	@Override
	public void onPause() {
		mMapView.onPause();
		super.onPause();
	}

	/**
	 * Handles returns from the settings screen, the pickers and the detail screens. Most branches
	 * need the request code and the matching result code, and data is read directly except where
	 * it is checked.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1101) {//系统检测定位是否关闭
			// Back from location settings. With no launch coordinates, it re-checks GPS and either
			// waits for a fix (showing loading when permission is already held) or prompts again
			// in forced mode; otherwise it just asks for permission.
			if (needLocation) {
				LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
				if (gps) {
					//开启了，看看有没有定位权限
					if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
						showLoadingDialog();
					}
					requestLocationPermission();
				} else {
					requestGPSPermission(true);
				}
			} else {
				requestLocationPermission();
			}
		} else if (requestCode == REQUEST_CODE_ADD) {
			// The result code equals the request code here, and the statues extra picks the pool
			// that addCustomer uses.
			if (REQUEST_CODE_ADD == resultCode) {
				int statuId = data.getIntExtra("statues", 0);
				String cid = data.getStringExtra("cid");
				statusId = statuId;
				addCustomer(cid, statuId);
			}
		} else if (requestCode == 8001) {//返回状态选择结果
			// Status picker result; null data clears the spinner selection.
			if (8002 == resultCode) {
				if (data != null) {
					String statusName = data.getStringExtra("name");
					String statusaId = data.getStringExtra("id");
					nearByResultDialog.updateSpinnerView(statusName, statusaId);
				} else {
					nearByResultDialog.updateSpinnerView(null, null);
				}
			}
		} else if (requestCode == 9909) {//返回地区选择结果
			// The area picker returns a Serializable list, which is shown in the dialog.
			if (RESULT_OK == resultCode && data != null) {
				Serializable ser = data.getSerializableExtra("selectedList");
				if (ser instanceof List) {
					nearByResultDialog.updateSpinnerView((List) ser);
				}
			}
		} else if (requestCode == SEARCH_REQUEST_CODE) {
			// A single searched customer replaces the list: one entry, all ring labels grey, the
			// map cleared, and the customer drawn with both markers.
			if (resultCode == SEARCH_RESULT_CODE) {
				customers = (Customers) data.getSerializableExtra("customer");
				endLat = Double.parseDouble(customers.getLat());
				endLng = Double.parseDouble(customers.getLng());
				customerList.clear();
				detail.setVisibility(View.VISIBLE);

				customerList.add(customers);
				nearCustomerAdapter.notifyDataSetChanged();
				revert();
				mBaiduMap.clear();

				// Passing true also adds the plain marker, which mBaiduMap.clear just removed.
				dingwei(customers, true);

				detaillayout.setVisibility(View.VISIBLE);
				lv.setVisibility(View.GONE);
				detailMessage(customers);
				// lable 100 tells the ADD_GAIYIXIANG branch to rebuild the one-entry list.
				lable = 100;

				addressTv.setText(tailAdress);
				isShoudong = false;
			}
		} else if (requestCode == ADD_GAIYIXIANG_REQUEST_CODE) {
			if (resultCode == ADD_GAIYIXIANG_RESULT_CODE) {
				boolean isAdd = data.getBooleanExtra("isAdd", false);
				if (isAdd) {
					// After an add, checkstatus becomes 2 and the highlight marker is redrawn with
					// the matching icon. In mode 100 the one-entry list is refreshed as well, and
					// lable returns to 1.
					if (1 == lable) {
						customers.setCheckstatus(2);
						detailMessage(customers);
						if (temOverlay != null) {
							temOverlay.remove();
						}
						dingwei(customers, false);
					} else if (100 == lable) {
						customers.setCheckstatus(2);
						if (temOverlay != null) {
							temOverlay.remove();
						}
						dingwei(customers, false);
						detailMessage(customers);
						customerList.clear();
						customerList.add(customers);
						nearCustomerAdapter.notifyDataSetChanged();

						lable = 1;
					}
				}
			}
		} else if (requestCode == GET_ADDRESS_REQUEST_CODE) {
			if (resultCode == GET_ADDRESS_RESULT_CODE) {
				// The picked address becomes the fixed center; missing coordinates default to 0.0.
				inputAddress = data.getStringExtra("address");

				startLng = data.getDoubleExtra("longitude", 0.0);
				startLat = data.getDoubleExtra("latitude", 0.0);
				mBaiduMap.clear();
				lv.setVisibility(View.VISIBLE);
				detaillayout.setVisibility(View.GONE);
				goLayout.setVisibility(View.GONE);
				lable = 2;
				isShoudong = true;
				searchCustomersWithAPI(meter / 1000f);

				chooseKilometreLayout(twoKilometreTv, kilometreTv1, fiveKilometreTv, kilometreTv2, tenKilometreTv, kilometreTv3);
				addressTv.setText(inputAddress);
				isFirstLoc = true;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Puts a highlight marker on a customer, keeps it in temOverlay for removal, and centers the
	 * camera there. With istianjiahou set it also adds the plain marker, for maps that were just
	 * cleared.
	 */
	public void dingwei(Customers customers, boolean istianjiahou) {
		goLayout.setVisibility(View.VISIBLE);
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		LatLng temp = new LatLng(Double.parseDouble(customers.getLat()), Double.parseDouble(customers.getLng()));
		if (istianjiahou) {
			OverlayOptions option;
			if (2 == customers.getCheckstatus()) {
				option = new MarkerOptions().icon(gaoyixiangico).position(temp).animateType(MarkerOptions.MarkerAnimateType.drop);
			} else {
				option = new MarkerOptions().icon(gonghaiico).position(temp).animateType(MarkerOptions.MarkerAnimateType.drop);
			}
			mBaiduMap.addOverlay(option);
		}
		OverlayOptions option;
		if (2 == customers.getCheckstatus()) {
			option = new MarkerOptions().icon(dingweigaoyixiangico).position(temp).animateType(MarkerOptions.MarkerAnimateType.drop);
		} else {
			option = new MarkerOptions().icon(dingweigonghaiico).position(temp).animateType(MarkerOptions.MarkerAnimateType.drop);
		}
		// Only the latest highlight is tracked, so callers remove the previous one before calling
		// again.
		temOverlay = mBaiduMap.addOverlay(option);
		builder.include(temp);
		LatLngBounds latLngBounds = builder.build();
		// Jumps to zoom 18 on the point, then animates to the bounds of that single point.
		MapStatus runMapStautes = new MapStatus.Builder().target(temp).zoom(18).build();
		MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newMapStatus(runMapStautes);
		mBaiduMap.setMapStatus(mapStatusUpdate);
		MapStatusUpdate mapStautesUpdate1 = MapStatusUpdateFactory.newLatLngBounds(latLngBounds);
		mBaiduMap.animateMapStatus(mapStautesUpdate1, 10);
	}

	// ======================================================附近圆圈
	private int meter = 2000;
	/**
	 * Zoom for each chooser position: 500 m gives 16, 1 km 15, 2 km 14, 10 km 12, and 15 and 20 km
	 * give 11.
	 */
	private final int[] level = new int[]{16, 15, 14, 12, 11, 11};
	/**
	 * Vertical scroll in pixels for each position, applied after zooming while the sheet is half
	 * expanded; it is the same for all six.
	 */
	private final int[] offset = new int[]{500, 500, 500, 500, 500, 500};

	/**
	 * Highlight marker from dingwei.
	 */
	private Overlay temOverlay;

	/**
	 * Zoom for the chosen radius. A position out of range, or no adapter yet, falls back to
	 * position 2, which is zoom 14.
	 */
	private int convertMapLevel() {
		if (adapter == null) {
			return level[2];
		}
		int selected = adapter.getSelected();
		if (selected >= 0 && selected < level.length) {
			return level[selected];
		}

		return level[2];
	}

	/**
	 * Same lookup as convertMapLevel, for the scroll offset.
	 */
	private int getOffset() {
		if (adapter == null) {
			return offset[2];
		}
		int selected = adapter.getSelected();
		if (selected >= 0 && selected < offset.length) {
			return offset[selected];
		}

		return offset[2];
	}

	/**
	 * One radius choice: value in meters, and the label shown on the chip and in area_radius.
	 */
	private class AreaRadiusBean {
		public int value;
		public String str;

		public AreaRadiusBean(int value, String str) {
			this.value = value;
			this.str = str;
		}
	}

	/**
	 * Grid of radius chips. selected is the chosen position, which convertMapLevel and getOffset
	 * read.
	 */
	private class Adapter extends BaseRecyclerAdapter<AreaRadiusBean, List<AreaRadiusBean>> {

		/**
		 * Starts at 2, the 2 km chip, matching meter's start value.
		 */
		private int selected = 2;

		@Override
		protected List<AreaRadiusBean> getList() {
			return new ArrayList<>();
		}

		@Override
		protected void onBindData(ViewHolder holder, int position, AreaRadiusBean data) {
			// The root is the TextView built in manualCreateView; its selected state switches the
			// chip's state-list background and text color.
			TextView text = (TextView) holder.getRootView();
			text.setText(data.str);
			text.setSelected(selected == position);
		}

		@Override
		protected View manualCreateView(Context context, ViewGroup parent, int viewType) {

			TextView text = new TextView(context);
			text.setBackgroundResource(R.drawable.drawable_bg_btn_area_radius_item);
			text.setTextColor(context.getResources().getColorStateList(R.color.color_btn_area_radius_item));
			text.setGravity(Gravity.CENTER);
			RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp2pxBase(30));
			int m = dp2pxBase(10);
			layoutParams.setMargins(m, m, m, m);
			text.setLayoutParams(layoutParams);
			return text;
		}

		@Override
		protected int getLayoutId(int viewType) {
			return 0;
		}

		/**
		 * Choosing a chip updates meter, the label and the circle at once, closes the chooser
		 * through its root's click listener, then searches. For example, the 10 km chip searches
		 * 10000 / 1000f = 10 km.
		 */
		@Override
		protected void onItemClick(int position, AreaRadiusBean data, ViewHolder holder) {
			meter = data.value;
			selected = position;
			area_radius.setText(data.str);
			showAreaOnMap(data.value);
			notifyDataSetChanged();
			area_radius_choose_root.performClick();

			searchCustomersWithAPI(meter / 1000f);
		}

		public int getSelected() {
			return selected;
		}
	}

	/**
	 * Back first closes the radius chooser, then lets the result dialog consume it, and only then
	 * leaves the screen.
	 */
	@Override
	public void onBackPressed() {
		if (isAreaRadiusShown) {
			showAreaRadiusRoot(false);
			return;
		}

		if (nearByResultDialog != null) {
			if (nearByResultDialog.onBackPressed()) {
				return;
			}
		}
		super.onBackPressed();
	}

	/**
	 * True while a search request is in flight; it stops location fixes from hiding the loading
	 * view.
	 */
	private boolean isSearching = false;
	private String custcityid;
	private String customer_level;
	private String data_source_holder;

	/**
	 * Positions of each filter in the dialog's list. updateFilterData replaces these defaults;
	 * with every list present it yields city 0, level 1, source 2, times 3 to 5 and status 6.
	 */
	private int filter_index_city = 0;
	private int filter_index_level = -1;
	private int filter_index_source = 2;
	private int filter_index_status = 6;

	/**
	 * One time-range filter: its display title, the two request parameter names, and the values
	 * chosen in the panel. valid says whether the pair is sent.
	 */
	public static class P {
		public String timeTitle;
		public String paramName0;
		public String paramName1;

		public String paramValue0;
		public String paramValue1;
		public boolean valid = false;
		/**
		 * Position of this filter in the dialog list, set by updateFilterData.
		 */
		public int index;
		public boolean hide = false;
		public int selectIndex = -1;

		public P(String timeTitle, String paramName0, String paramName1) {
			this.timeTitle = timeTitle;
			this.paramName0 = paramName0;
			this.paramName1 = paramName1;
		}
	}

	/**
	 * Rebuilt by updateFilterData with three ranges, and read by the confirm button, hasFilterrrr
	 * and the request builder.
	 */
	private final List<P> times = new ArrayList<>();//时间筛选参数
	/**
	 * The filter list is built from the first successful response only.
	 */
	private boolean alreadyInitFilterData = false;

	/**
	 * Entry point for most searches: converts kilometers to meters around the current center, so
	 * 2.5f gives 2500. Without a center it shows a failure toast and closes the waiting dialog.
	 */
	private void searchCustomersWithAPI(float distance) {
		if (startLat == null || startLng == null) {
			Toast.makeText(NearByActivity.this, R.string.op_failed, Toast.LENGTH_SHORT).show();
			cacelWaitingDialog();
			return;
		}

		int meter = (int) (distance * 1000f);
		searchCustomersWithAPI(startLat, startLng, meter);
	}

	/**
	 * Picks searchAddr when it is non-empty, else inputAddress, and passes it on with the
	 * coordinates and radius.
	 */
	private void searchCustomersWithAPI(double startLat, double startLng, int meter) {
		String addr;
		if (searchAddr == null || searchAddr.length() <= 0) {
			addr = inputAddress;
		} else {
			addr = searchAddr;
		}
		searchCustomersWithNewAPI(startLat, startLng, addr, meter);
	}

	private void handleSearchResponse(JSONObject object) {
		isSearching = false;
		LogUtil.i(TAG, object.toString());
		if (isDestroyed() || isFinishing()) {
			return;
		}
		loadingView.setVisibility(View.GONE);
		try {
			if (object.has("result")) {
				int result = object.getInt("result");
				if (0 == result) {
					JSONObject jsonObject = new JSONObject(object.get("data").toString());
					if (jsonObject.has("customers_list")) {
						if (jsonObject.opt("customers_list") == null || jsonObject.get("customers_list").toString().equals("null")) {
							Toast.makeText(this, "附近没有客户", Toast.LENGTH_SHORT).show();
							return;
						}
						JSONArray jsonArray = jsonObject.getJSONArray("customers_list");
						customerList.clear();
						for (int i = 0; i < jsonArray.length(); i++) {
							Customers customer = JsonParser.getInstance().convertJsonToObj(jsonArray.getJSONObject(i).toString(), Customers.class);
							if (Double.parseDouble(customer.getLat()) != 0 && Double.parseDouble(customer.getLng()) != 0) {
								customerList.add(customer);
							}
						}
						detail.setVisibility(View.VISIBLE);
						if (isShoudong) {
							nearCustomerAdapter = new NearCustomerAdapter(this, customerList, startLat, startLng, calledCustom);
						} else {
							nearCustomerAdapter = new NearCustomerAdapter(this, customerList, startLat, startLng, calledCustom);
						}
						//画覆盖物
						showGonghai(customerList);
						showAreaOnMap(meter);
						lv.setAdapter(nearCustomerAdapter);
					} else {
						if (!isFinishing() || !isDestroyed()) {
							Toast.makeText(this, R.string.op_failed, Toast.LENGTH_SHORT).show();
						}
					}
				} else {
					Toast.makeText(this, object.getString("message"), Toast.LENGTH_SHORT).show();
				}
			} else {
				if (!isFinishing() || !isDestroyed()) {
					Toast.makeText(this, R.string.op_failed, Toast.LENGTH_SHORT).show();
				}
			}
		} catch (Exception e) {
			LogUtil.i(TAG, e.getMessage());
			if (!isFinishing() || !isDestroyed()) {
				Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void handleSearchError(VolleyError arg0) {
		isSearching = false;
		if (isDestroyed() || isFinishing()) {
			return;
		}
		loadingView.setVisibility(View.GONE);
		if (!isFinishing() || !isDestroyed()) {
			Toast.makeText(NearByActivity.this, getResources().getString(R.string.net_tail), Toast.LENGTH_SHORT).show();
		}
	}

	private static final String JSONOBJECT_REQUEST_NEAR_NEW = "NEAR_new";

	/**
	 * Builds and queues the multipart search. The response turns each result into a Customers
	 * entry, refills or extends customerList, redraws the markers and circle, and updates the
	 * dialog. Both callbacks clear isSearching and isLoadMore and close the loading UI.
	 */
	private void searchCustomersWithNewAPI(double startLat, double startLng, String inputAddress, int meter) {
		isSearching = true;
		loadingView.setVisibility(View.VISIBLE);
		String URL = Constants.BASE_URL + "mapacquisition";//URL
		LogUtil.i(TAG, URL);

		// Both callbacks stop early once the activity is finishing or destroyed, after clearing
		// the search flag.
		nearCustomerRequestNew = new MultipartRequest(URL, response -> {
			isSearching = false;
			LogUtil.i(TAG, response.toString());
			if (isDestroyed() || isFinishing()) {
				return;
			}
			loadingView.setVisibility(View.GONE);
			cacelWaitingDialog();

			try {
				Gson gson = new Gson();
				NewMapSearchBean newMapSearchBean = gson.fromJson(response.toString(), NewMapSearchBean.class);
				// result is compared with the string "0"; any other value shows the server's
				// message.
				if ("0".equals(newMapSearchBean.result) && newMapSearchBean.data != null) {
					NewMapSearchBean.Result result = newMapSearchBean.data;
					result.dataSourceList = NewMapSearchBean.convertDataSource(response);
					List<NewMapSearchBean.Customer> list = result.customers;
					// An empty page still runs the steps below, so a fresh search with no results
					// clears the list and the map.
					if (list == null || list.size() <= 0) {
						showToast("无搜索结果");
					}
					if (list == null) {
						list = new ArrayList<>();
					}

					// Paging appends to the existing entries instead of clearing them.
					if (!isLoadMore) {
						customerList.clear();
					}

					for (NewMapSearchBean.Customer customer0 : list) {
						Customers customer = new Customers();
						customer.setLat(customer0.lat);
						customer.setLng(customer0.lng);
						customer.setCid(customer0.cid);
						customer.setName(customer0.name);
						customer.setAddr(customer0.c_addr);
						customer.setContactname(customer0.contactname);
						customer.setMobile(customer0.mobile);
						customer.setTel(customer0.tel);
						// checkstatus is found by matching the result's checkstatus_name against
						// the names in checkstatus_list and taking that entry's key as a number.
						if (result.checkstatus_list != null) {
							for (NewMapSearchBean.CheckStatusBean status : result.checkstatus_list) {
								if (status.name.equals(customer0.checkstatus_name)) customer.setCheckstatus(Integer.parseInt(status.key));
							}
						}
						// Entries with a zero latitude or longitude stay out of the list and the
						// map, but still reach the dialog through list.
						if (Double.parseDouble(customer.getLat()) != 0 && Double.parseDouble(customer.getLng()) != 0) {
							customerList.add(customer);
						}
					}

					detail.setVisibility(View.VISIBLE);
					if (isShoudong) {
						nearCustomerAdapter = new NearCustomerAdapter(this, customerList, this.startLat, this.startLng, calledCustom);
					} else {
						nearCustomerAdapter = new NearCustomerAdapter(this, customerList, this.startLat, this.startLng, calledCustom);
					}
					//画覆盖物
					showGonghai(customerList);
					// Drawn after showGonghai, whose clear() would otherwise erase the circle.
					showAreaOnMap(this.meter);
					lv.setAdapter(nearCustomerAdapter);
					// The dialog gets the raw result list and whether to append it.
					nearByResultDialog.setSearchResult(list, isLoadMore);


					updateFilterData(result);

					// Status counts are taken from fresh searches only.
					if (!isLoadMore) {
						statusListBean = result.status_list;
					}
					// The page advances only after a load-more succeeds: from page 1, load-more
					// requests 2, and on success page becomes 2.
					if (isLoadMore) {
						page++;
					}
				} else {
					showToast(newMapSearchBean.message);
				}
			} catch (Exception e) {
				LogUtil.i(TAG, e.getMessage());
				if (!isFinishing() || !isDestroyed()) {
					Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
			// Runs even after a parse error, so the dialog's load-more state always ends.
			if (isLoadMore) {
				nearByResultDialog.onLoadMoreOK();
			}
			isLoadMore = false;
		}, arg0 -> {
			// The error path resets the same flags before the lifecycle check, so the dialog's
			// load-more ends even while the activity is closing.
			isSearching = false;
			if (isLoadMore) {
				nearByResultDialog.onLoadMoreOK();
			}
			isLoadMore = false;
			if (isDestroyed() || isFinishing()) {
				return;
			}
			loadingView.setVisibility(View.GONE);
			cacelWaitingDialog();
			if (!isFinishing() || !isDestroyed()) {
				Toast.makeText(NearByActivity.this, getResources().getString(R.string.net_tail), Toast.LENGTH_SHORT).show();
			}
		});

		// The request is held as Request<?> and cast back to reach its multipart body.
		MultipartEntity multipartEntity = ((MultipartRequest) nearCustomerRequestNew).getMultiPartEntity();
		multipartEntity.addStringPart("token", sp.getStringValue(Constants.USERTOKEN));
		multipartEntity.addStringPart("distance", "" + meter);//meter单位是m
		// Load-more asks for page + 1 without changing page; a fresh request resets page to 1.
		if (isLoadMore) {
			multipartEntity.addStringPart("page", "" + (page + 1));
		} else {
			page = 1;
			multipartEntity.addStringPart("page", "" + page);
		}
		multipartEntity.addStringPart("lat", "" + startLat);
		multipartEntity.addStringPart("lng", "" + startLng);
		// self_lat and self_lng are the last accepted device fix, which differ from lat and lng
		// when the center is fixed.
		multipartEntity.addStringPart("self_lat", "" + Constants.CURRENT_LAT);
		multipartEntity.addStringPart("self_lng", "" + Constants.CURRENT_LNG);

		// order_sort is sent only together with a non-empty order_field.
		if (order_field != null && order_field.length() > 0) {
			multipartEntity.addStringPart("order_field", order_field);
			multipartEntity.addStringPart("order_sort", order_sort);
		}

		// Optional filters are added only when non-empty, so clearing a filter drops its
		// parameter.
		customer_content = nearByResultDialog.getFilterKey();
		if (customer_content != null && customer_content.length() > 0) {
			multipartEntity.addStringPart("customer_content", customer_content);
		}
		if (custcityid != null && custcityid.length() > 0) {
			multipartEntity.addStringPart("custcityid", custcityid);
		}
		if (checkstatusNew != null && checkstatusNew.length() > 0) {
			multipartEntity.addStringPart("checkstatus", checkstatusNew);
		}
		if (customer_level != null && customer_level.length() > 0) {
			multipartEntity.addStringPart("customer_level", customer_level);
		}
		if (data_source_holder != null && data_source_holder.length() > 0) {
			multipartEntity.addStringPart("data_source", data_source_holder);
		}

		// Time ranges are sent only when the confirm button has marked them valid.
		for (P tfp : times) {
			if (!tfp.valid) {
				continue;
			}
			multipartEntity.addStringPart(tfp.paramName0, tfp.paramValue0);
			multipartEntity.addStringPart(tfp.paramName1, tfp.paramValue1);
		}

		nearCustomerRequestNew.setTag(JSONOBJECT_REQUEST_NEAR_NEW);
		nearCustomerRequestNew.setShouldCache(false);
		requestQueue.add(nearCustomerRequestNew);
	}

	/**
	 * Adds a level choice only when the server gave it a name, using its number as the value.
	 */
	private void noname(FilterView.FilterConditionData data, String name, int value) {
		if (name != null && name.length() > 0) {
			FilterView.FilterConditionBean bean = new FilterView.FilterConditionBean(name, "" + value, false);
			data.data.add(bean);
		}
	}

	/**
	 * Builds the filter panel from the first successful response and records the position of each
	 * filter; later calls return at once.
	 */
	private void updateFilterData(NewMapSearchBean.Result result) {
		if (result == null) {
			return;
		}

		if (alreadyInitFilterData) {
			return;
		}
		alreadyInitFilterData = true;

		List<FilterView.FilterConditionData> data = new ArrayList<>();
		FilterView.FilterConditionBean bean;

		// City is always added, hidden when the server sent no cities, so filter_index_city is
		// always 0.
		FilterView.FilterConditionData data0 = new FilterView.FilterConditionData(1);
		data0.title = "地区";
		data0.hint = "选择地区";
		data0.ext = result.city_list;
		data0.hide = result.city_list == null || result.city_list.size() <= 0;
		data.add(data0);
		filter_index_city = data.size() - 1;

		// The level and source filters are optional, so the positions after them shift when either
		// is absent. Without levels, for example, source is 1, times are 2 to 4 and status is 5.
		if (result.level_list != null) {
			data0 = new FilterView.FilterConditionData(2);
			data0.title = "客户等级";
			data0.multiChoice = true;
			data0.column = 2;
			noname(data0, result.level_list._1, 1);
			noname(data0, result.level_list._2, 2);
			noname(data0, result.level_list._3, 3);
			noname(data0, result.level_list._4, 4);
			noname(data0, result.level_list._5, 5);
			noname(data0, result.level_list._6, 6);
			noname(data0, result.level_list._7, 7);
			noname(data0, result.level_list._8, 8);
			noname(data0, result.level_list._9, 9);

			data.add(data0);
			filter_index_level = data.size() - 1;
		}

		if (result.dataSourceList != null && result.dataSourceList.size() > 0) {
			data0 = new FilterView.FilterConditionData(1);
			data0.title = "数据来源";
			data0.hint = "请选择，可多选";
			data0.ext = result.dataSourceList;
			data.add(data0);
			filter_index_source = data.size() - 1;
		}

		// times is refilled so each P can record its position in this list.
		times.clear();
		times.add(new P("更新时间", "uptime_start", "uptime_end"));
		times.add(new P("参会时间", "talkstime_start", "talkstime_end"));
		times.add(new P("添加时间", "addtime_start", "addtime_end"));
		for (int i = 0; i < times.size(); i++) {
			data0 = new FilterView.FilterConditionData(3);
			data0.column = 3;
			data0.title = times.get(i).timeTitle;
			data0.defaultValue0 = new FilterView.FilterConditionBean("", "", false);
			data0.defaultValue1 = new FilterView.FilterConditionBean("", "", false);
			bean = new FilterView.FilterConditionBean("近3天", "0", false);
			data0.data.add(bean);
			bean = new FilterView.FilterConditionBean("近7天", "1", false);
			data0.data.add(bean);
			bean = new FilterView.FilterConditionBean("近1月", "2", false);
			data0.data.add(bean);
			data.add(data0);

			// This index links the P to its panel entry for the confirm button and the request
			// builder.
			times.get(i).index = data.size() - 1;
		}

		// Status options use the name and key from checkstatus_list, the same list used to set
		// each customer's checkstatus.
		if (result.checkstatus_list != null && result.checkstatus_list.size() > 0) {
			data0 = new FilterView.FilterConditionData(2);
			data0.title = isRoleSaler ? "公司状态" : "客户状态";
			data0.multiChoice = true;
			data0.column = 3;
			for (NewMapSearchBean.CheckStatusBean statusBean : result.checkstatus_list) {
				bean = new FilterView.FilterConditionBean(statusBean.name, statusBean.key, false);
				data0.data.add(bean);
			}
			data.add(data0);

			filter_index_status = data.size() - 1;
		}

		nearByResultDialog.setFilterData(data);
		nearByResultDialog.setEditMode(false);
	}

	//=====================================================================显示服务器返回的一系列覆盖物
	public static ArrayList<Double> continus = new ArrayList<>();//为了"离开提醒",记录最近两次定位与打卡点的距离

	/**
	 * Replaces all overlays with one marker per customer, its icon chosen by whether checkstatus
	 * is 2, and tags each marker with its cid for the click handler. It then centers on the search
	 * center at the zoom for the chosen radius.
	 */
	private void showGonghai(List<Customers> customers) {//请求到数据后设置地图的状态
		LatLng startPosition = null;
		// clear() removes the circle as well; callers redraw it with showAreaOnMap afterwards.
		mBaiduMap.clear();
		if (startLat != null && startLng != null) {
			startPosition = new LatLng(startLat, startLng);
		}
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		for (Customers item : customers) {
			LatLng temp = new LatLng(Double.parseDouble(item.getLat()), Double.parseDouble(item.getLng()));
			// Without a center, the first customer becomes the camera target.
			if (startPosition == null) {
				startPosition = new LatLng(temp.latitude, temp.longitude);//给一个初始位置，让地图在无定位时也能显示覆盖物
			}
			OverlayOptions option;
			if (2 == item.getCheckstatus()) {
				option = new MarkerOptions().icon(gaoyixiangico).position(temp).animateType(MarkerOptions.MarkerAnimateType.drop);
			} else {
				option = new MarkerOptions().icon(gonghaiico).position(temp).animateType(MarkerOptions.MarkerAnimateType.drop);
			}
			Marker marker = (Marker) mBaiduMap.addOverlay(option);
			//每个标志记录cid，供点击时使用

			Bundle extraInfo = new Bundle();
			extraInfo.putString("cid", item.getCid());
			marker.setExtraInfo(extraInfo);

			builder.include(temp);
		}
		MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLngZoom(startPosition, convertMapLevel());
		mBaiduMap.setMapStatus(mapStatusUpdate);
		// The scroll is posted 20 ms later so it lands after the zoom update; any error it throws
		// is only printed.
		if (isNearDialogHalfExpand) {
			area_radius_choose_root.postDelayed(() -> {
				try {
					MapStatusUpdate update = MapStatusUpdateFactory.scrollBy(0, getOffset());
					mBaiduMap.animateMapStatus(update);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}, 20);
		}
	}

	/**
	 * Held so onDestroy can cancel it by tag; each new search replaces the reference.
	 */
	private Request<?> nearCustomerRequestNew;
	/**
	 * Per-status counts taken from a fresh search and kept up to date by updateStatusListData.
	 */
	private List<AddClientModle.DataBean.StatusListBean> statusListBean;//每种状态的条目数

	/**
	 * After an add, uses the server's status_list when one came back. Otherwise it lowers the
	 * count of the given status by one, never below 0, and an unreadable count becomes "0".
	 */
	private void updateStatusListData(int type, JSONObject data) {
		JSONArray statusListBeans = null;
		if (data != null) {
			statusListBeans = data.optJSONArray("status_list");
		}
		if (statusListBeans != null && statusListBeans.length() > 0) {
			//服务器返回statusListBean数据
			if (statusListBean == null) {
				statusListBean = new ArrayList<>();
			}
			statusListBean.clear();
			for (int i = 0; i < statusListBeans.length(); i++) {
				JSONObject jsonObject = statusListBeans.optJSONObject(i);
				AddClientModle.DataBean.StatusListBean statusListBe = new AddClientModle.DataBean.StatusListBean();
				statusListBe.setNum(jsonObject.optString("num", ""));
				statusListBe.setName(jsonObject.optString("name", ""));
				statusListBe.setStatus(jsonObject.optInt("status", -1));
				statusListBean.add(statusListBe);
			}
		} else {
			//手动维护statusListBean
			if (statusListBean != null && statusListBean.size() > 0) {
				for (AddClientModle.DataBean.StatusListBean statusListBe : statusListBean) {
					if (type == statusListBe.getStatus()) {
						String num = statusListBe.getNum();
						try {
							// For example, "5" becomes "4" and "0" stays "0".
							int n = Integer.parseInt(num);
							if (n > 0) {
								statusListBe.setNum("" + (n - 1));
							}
						} catch (Exception e) {
							e.printStackTrace();
							statusListBe.setNum("0");
						}
						break;
					}
				}
			} else {
				showToast(R.string.op_failed);
			}
		}
	}

	//向潜在，意向，合作池添加客户
	private void addCustomer(String cid, int statusId) {
		// Maps the chosen status to an endpoint: -1, 1 and 2 each have one, and any other value
		// shows a failure toast without sending a request.
		String url;
		switch (statusId) {
			case -1://向潜在池
				url = Constants.ADD_CUSTOMER_TO_FOLLOW_URL;
				break;
			case 1://向意向池
				url = Constants.ADDCONTACTCUSTOMER_URL;
				break;
			case 2://向合作池
				url = Constants.ADDGAOCUSTOMER_URL;
				break;
			default:
				showToast(R.string.op_failed);
				return;
		}

		showLoadingDialog();

		url += "&token=" + sp.getStringValue(Constants.USERTOKEN) + "&cid=" + cid;
		addCustomerRequest = new MyJsonObjectRequest(url, response -> {
			cacelWaitingDialog();
			try {
				if (response.getInt("result") == 0) {
					showToast("添加成功");
					// statusId here is the parameter; the caller copied the same value to the
					// field.
					updateStatusListData(statusId, response.optJSONObject("data"));
				} else {
					showToast(response.getString("message"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}, error -> {
			cacelWaitingDialog();
			showToast(R.string.netbroken);
		});
		addCustomerRequest.setShouldCache(false);
		addCustomerRequest.setTag(REQUEST_TAG_ADD_CUSTOMER);
		// Tagged so that onDestroy can cancel it.
		HelperVolley.getInstance().getRequestQueue().add(addCustomerRequest);
	}

	//================================================地图获客==============================================
	private static final String REQUEST_TAG_ADD_CUSTOMER = "addCustomer";
	/**
	 * Tags that onDestroy uses to cancel requests.
	 */
	private static final String JSONOBJECT_REQUEST_UID = "UIDS";
	private static final String JSONOBJECT_REQUEST_NEAR = "NEAR";

	//============================================= 打卡 ====================================

	private void dakaRequest(final String type, final String name,
							 final String cid, String baidumap_addr, String lat, String lng, String searchAddr) {
		if (TextUtils.isEmpty(baidumap_addr)) {
			baidumap_addr = searchAddr;
		}
		String URL = null;
		try {
			URL = Constants.SAVA_DAKA
					+ "&token=" + SharePreferencesUtil.getInstance().getStringValue(Constants.USERTOKEN)
					+ "&cid=" + cid + "&type=" + 6 + "&addr="
					+ URLEncoder.encode(baidumap_addr, "UTF-8")
					+ "&lat=" + lat
					+ "&lng=" + lng
					+ "&callstatus=" + type;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		MyJsonObjectRequest dakaRequest = new MyJsonObjectRequest(URL, response -> {
			try {
				int result = response.getInt("result");
				if (0 == result) {
					notifyUser(cid, name, searchAddr);
					SharePreferencesUtil.getInstance().remove(Constants.CENTER);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}, error -> {
		});
		dakaRequest.setShouldCache(false);
		HelperVolley.getInstance().getRequestQueue().add(dakaRequest);
	}

	/**
	 * Current plan dialog, replaced on each add and dismissed in onDestroy.
	 */
	private ContactPlanDialog contactPlanDialog;

	/**
	 * 跳转到添加联系记录 拨打电话后
	 */
	private void toAddRecord() {
		// Opens the contact-record screen for the last dialled number, unless that screen is
		// already on top or the user role is 1 or 3. hasOffHook is cleared once the screen opens.
		if (!AppUtil.isTopActivity(AddContactrecordActivity.class, this) && sp.getUserRole() != 1 && sp.getUserRole() != 3) {
			Intent intent = new Intent(this, AddContactrecordActivity.class);
			intent.putExtra("cp_id", "");
			intent.putExtra("cid", customers.getCid());
			intent.putExtra("contactName", customers.getContactname());
			intent.putExtra("phoneNumber", lastMobile);

			startActivity(intent);
			hasOffHook = false;
		}
	}

	/**
	 * False until the first onResume.
	 */
	private boolean hadShown = false;
	/**
	 * Cleared by toAddRecord when it opens the record screen.
	 */
	private boolean hasOffHook = false;

	private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			switch (state) {
				case TelephonyManager.CALL_STATE_IDLE://0 "正常"状态
					if (hasOffHook) {
						toAddRecord();
					}
					break;
				case TelephonyManager.CALL_STATE_RINGING://1 等待接电话的"响铃"状态

					break;
				case TelephonyManager.CALL_STATE_OFFHOOK://2 拨打电话的一种状态

					hasOffHook = true;
					break;
			}
		}
	};
}
