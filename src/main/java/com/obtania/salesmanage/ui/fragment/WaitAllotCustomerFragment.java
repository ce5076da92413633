/*
 * Lists customers waiting to be assigned and lets the user assign one to a manager. initdata
 * fetches NO_ALLOT_CLIENT with the token, rebuilds listdata field by field from customers_list and
 * refills managerList from account_list. A tap reported through the adapter callback opens
 * DialogActivity with that row's order id and the manager list. The dialog's result (request 1000,
 * result 520) drives allotManager, which sends the assignment and reloads the whole list on
 * success. Only pull-down refresh is enabled, and the list is loaded in one request without pages.
 */
package com.obtania.salesmanage.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.adapter.WaitAllotCustomerAdapter;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.model.Manager;
import com.obtania.salesmanage.model.WaitAllotCustomer;
import com.obtania.salesmanage.ui.activity.DialogActivity;
import com.obtania.salesmanage.ui.activity.IntentionMapActivity;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.JsonParser;
import com.obtania.salesmanage.utils.SharePreferencesUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WaitAllotCustomerFragment extends Fragment implements
		View.OnClickListener, WaitAllotCustomerAdapter.Callback {

	/**
	 * The same list object is given to the adapter at construction and through setnewDate, so
	 * every reload clears and refills it in place.
	 */
	List<WaitAllotCustomer> listdata;
	/**
	 * Accounts from the latest reply's account_list; the whole list is sent to the assignment
	 * dialog as a Serializable.
	 */
	List<Manager> managerList;
	WaitAllotCustomerAdapter adapter;
	MyJsonObjectRequest myjsonrequest;
	HelperVolley helperVolly;
	String url;
	private TextView emptyText;
	private PullToRefreshListView myList;
	SharePreferencesUtil sharePreferencesUtil;
	private ScrollView empty;
	int nowpage = 1;
	View mrootview;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mrootview = inflater.inflate(R.layout.fragment_intentions2, container,
				false);
		initViews(mrootview);
		helperVolly = HelperVolley.getInstance();
		sharePreferencesUtil = SharePreferencesUtil.getInstance();

		listdata = new ArrayList<WaitAllotCustomer>();
		managerList = new ArrayList<>();

		// The adapter starts with the empty listdata. This fragment is its Callback, so click()
		// receives views whose tag holds a row index.
		adapter = new WaitAllotCustomerAdapter(getActivity(), listdata, this);

		emptyText
				.setText(Html
						.fromHtml("<font color='#333333'>当前没有待分配客户</font><br />点击刷新"));

		// With PULL_FROM_START the library only offers pull-down, so onPullUpToRefresh is never
		// triggered.
		myList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		myList.setAdapter(adapter);

		initdata();
		myList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {

				initdata();

			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {

			}
		});

		emptyText.setOnClickListener(v -> {

			initdata();
		});

		return mrootview;
	}

	private void initViews(View view) {
		myList = view.findViewById(R.id.my_list);
		emptyText = view.findViewById(R.id.emptyText);
		empty = view.findViewById(R.id.empty);
	}

	private void initdata() {

		// The URL is rebuilt on each load so the token currently stored in preferences is used.
		url = Constants.NO_ALLOT_CLIENT + "&token="
				+ sharePreferencesUtil.getStringValue(Constants.USERTOKEN);
		myjsonrequest = new MyJsonObjectRequest(url,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject object) {
						// The refresh indicator is stopped before parsing, so it stops even if a
						// JSONException follows.
						if (myList.isRefreshing()) {
							myList.onRefreshComplete();
						}
						try {
							if (object.getInt("result") == 0) {
								// listdata is cleared whenever result is 0, and the adapter is
								// told to redraw straight away.
								listdata.clear();
								adapter.notifyDataSetChanged();
								// Without a data key the list stays empty after the clear above,
								// and managerList keeps its previous contents.
								if (object.has("data")) {
									JSONObject jsonobj = object
											.getJSONObject("data");
									if (jsonobj.has("customers_list")) {
										JSONArray jsonarray = jsonobj
												.getJSONArray("customers_list");
										for (int i = 0; i < jsonarray.length(); i++) {
											WaitAllotCustomer waitallotcus = new WaitAllotCustomer();
											JSONObject listjson = jsonarray
													.getJSONObject(i);
											// Each field is set only when its key is present;
											// missing keys leave the new object's default.
											// getString also turns numeric JSON values into text.
											if (listjson.has("order_id")) {
												waitallotcus
														.setOriderid(listjson
																.getString("order_id"));
											}
											if (listjson.has("name")) {
												waitallotcus.setName(listjson
														.getString("name"));
											}
											if (listjson
													.has("customer_type_name")) {
												waitallotcus
														.setCustomertypename(
																listjson.getString("customer_type_name"));
											}
											if (listjson.has("saler_name")) {
												waitallotcus
														.setSalername(listjson
																.getString("saler_name"));
											}
											if (listjson.has("cs_name")) {
												waitallotcus.setCsname(listjson
														.getString("cs_name"));
											}
											if (listjson.has("cm_name")) {
												waitallotcus.setCmname(listjson
														.getString("cm_name"));
											}
											if (listjson.has("addr")) {
												waitallotcus.setAddr(listjson
														.getString("addr"));
											}
											if (listjson.has("gps_id")) {
												waitallotcus
														.setGpsid(listjson
																.getString("gps_id"));
											}
											if (listjson.has("lat")) {
												waitallotcus.setLat(listjson
														.getString("lat"));
											}
											if (listjson.has("lng")) {
												waitallotcus.setLng(listjson
														.getString("lng"));
											}
											if (listjson.has("office_name")) {
												waitallotcus
														.setOfficename(listjson.getString("office_name"));
											}
											if (listjson.has("create_time")) {
												waitallotcus
														.setCreatetime(listjson.getString("create_time"));
											}
											listdata.add(waitallotcus);
										}
										// Hands the refilled list back to the adapter and redraws
										// once all rows are added.
										adapter.setnewDate(listdata);
										adapter.notifyDataSetChanged();
									}
									// managerList is cleared only when data is present, then
									// refilled from account_list if that key exists.
									managerList.clear();
									if (jsonobj.has("account_list")){
										JSONArray jsonArray = jsonobj.getJSONArray("account_list");
										for (int i=0;i<jsonArray.length();i++) {
											JSONObject jsonObj = jsonArray.getJSONObject(i);
											// Each account is converted from its JSON text into a
											// Manager through the shared JsonParser.
											Manager manager = JsonParser.getInstance().convertJsonToObj(jsonObj.toString(),Manager.class);
											managerList.add(manager);
										}
									}
								}
							}
						} catch (JSONException e) {

							// A malformed entry ends parsing at that point; rows added before it
							// stay in listdata.
							e.printStackTrace();
						}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (myList.isRefreshing()) {
							myList.onRefreshComplete();
						}

						// The toast needs a context, so it is skipped when the fragment is no
						// longer attached.
						if (getActivity() == null) {
							return;
						}
						Toast.makeText(getActivity(), R.string.netbroken,
								Toast.LENGTH_SHORT).show();
					}
				});
		myjsonrequest.setShouldCache(false);
		helperVolly.getRequestQueue().add(myjsonrequest);

	}


	@Override
	public void onDestroyView() {
		super.onDestroyView();

	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.jiahao:
			getActivity().startActivity(
					new Intent(getActivity(), IntentionMapActivity.class));
			break;

		default:
			break;
		}
	}

	public void reloadData(){
		initdata();
	}

	@Override
	public void click(View v) {
		// The view's tag must be an Integer index into listdata. For example, tag 2 picks the
		// third customer.
		WaitAllotCustomer waitAllotCustomer = listdata.get((int) v.getTag());
		Intent intent = new Intent(getActivity(), DialogActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("lable", 8);
		bundle.putString("orderid",waitAllotCustomer.getOriderid());
		bundle.putSerializable("managerlist", (Serializable) managerList);
		intent.putExtra("bundle", bundle);
		// The chosen manager comes back through onActivityResult under request code 1000.
		startActivityForResult(intent, 1000);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 520: a manager was chosen in the dialog
		if(requestCode == 1000 && 520 == resultCode){
			allotManager(data.getStringExtra("uid"),data.getStringExtra("orderid"));
		}
	}

	private void allotManager(String uid,String orderid) {
		// The uid chosen in the dialog is sent as account_id along with the order id and token.
		String url = Constants.ALLOT_MANAGER + "&token="
				+ sharePreferencesUtil.getStringValue(Constants.USERTOKEN)+"&order_id="+orderid+"&account_id="+uid;
		MyJsonObjectRequest jsonObjectRequest = new MyJsonObjectRequest(url,object -> {

				// Returns when the fragment is detached, because the toast and reload need the
				// activity.
				if (getActivity() == null) {
					return;
				}
				try {
					// On success the list is reloaded from the server so it shows the new
					// assignment state.
					if (object.getInt("result")==0){
						Toast.makeText(getActivity(),"分配成功，财务确认前可在此修改",Toast.LENGTH_SHORT).show();
						reloadData();
					}else {
						Toast.makeText(getActivity(),object.getString("message"),Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
		},e->{
			if (getActivity() == null) {
				return;
			}
			Toast.makeText(getActivity(), R.string.netbroken,
						Toast.LENGTH_SHORT).show();
		});
		jsonObjectRequest.setShouldCache(false);
		helperVolly.getRequestQueue().add(jsonObjectRequest);
	}

}
