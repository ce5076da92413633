/*
 * Lists customers waiting for a visit, loaded from ALLOT_CLIENT with list_type=1 and the token. A
 * tapped row opens CustomerDetailActivity with that customer's ids, name and manager. initdata
 * parses each customers_list entry through JsonParser into listdata, the list the adapter was
 * built with, and keeps account_list in managerList. The user role read from preferences when the
 * view is created is passed to the adapter. Only pull-down refresh is enabled, and the list is
 * loaded in one request without pages.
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
import com.obtania.salesmanage.adapter.WaitVisitCustomerAdapter;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.model.ReManager;
import com.obtania.salesmanage.model.WaitVisitCustomer;
import com.obtania.salesmanage.ui.activity.CustomerDetailActivity;
import com.obtania.salesmanage.ui.activity.IntentionMapActivity;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.JsonParser;
import com.obtania.salesmanage.utils.SharePreferencesUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WaitVisitCustomerFragment extends Fragment implements
		View.OnClickListener, WaitVisitCustomerAdapter.Callback {

	/**
	 * One list object, shared by the adapter, the row-tap handler and getListdata; each reload
	 * clears and refills it in place.
	 */
	List<WaitVisitCustomer> listdata;
	/**
	 * Refilled from account_list on each successful reply that has a data key.
	 */
	List<ReManager> managerList;
	WaitVisitCustomerAdapter adapter;
	MyJsonObjectRequest myjsonrequest;
	HelperVolley helperVolly;
	String url;
	private TextView emptyText;
	private PullToRefreshListView myList;
	SharePreferencesUtil sharePreferencesUtil;
	private ScrollView empty;
	View mrootview;
	int nowpage = 1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mrootview = inflater.inflate(R.layout.fragment_intentions2, container,
				false);
		initViews(mrootview);
		helperVolly = HelperVolley.getInstance();
		sharePreferencesUtil = SharePreferencesUtil.getInstance();
		// The role must be read before the adapter is built, because its constructor takes it.
		role = sharePreferencesUtil.getUserRole();

		listdata = new ArrayList<WaitVisitCustomer>();
		managerList = new ArrayList<>();

		adapter = new WaitVisitCustomerAdapter(getActivity(), listdata, role,this);

		emptyText.setText(Html
				.fromHtml("<font color='#333333'>当前没有待上门客户</font><br />点击刷新"));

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

		// position 0 is the pull-to-refresh header
		myList.setOnItemClickListener((parent, view, position, id) -> {

			// The tap position minus one is the listdata index. For example, a tap at position 3
			// reads listdata.get(2) for all four extras.
			Intent intent = new Intent(getActivity(),CustomerDetailActivity.class);
			intent.putExtra("crmid", listdata.get(position - 1).getCrm_cid());
			intent.putExtra("tacid", listdata.get(position - 1).getTa_cid());
			intent.putExtra("companyname", listdata.get(position - 1).getName());
			intent.putExtra("customermanager",
					listdata.get(position - 1).getManagerid_name());
			startActivity(intent);
		});

		emptyText.setOnClickListener(v -> initdata());

		return mrootview;
	}

	private void initViews(View view) {
		myList = view.findViewById(R.id.my_list);
		emptyText = view.findViewById(R.id.emptyText);
		empty = view.findViewById(R.id.empty);
	}

	private void initdata() {

		// The URL is rebuilt on each load so the current stored token is sent.
		url = Constants.ALLOT_CLIENT + "&list_type=1&token="
				+ sharePreferencesUtil.getStringValue(Constants.USERTOKEN);
		myjsonrequest = new MyJsonObjectRequest(url,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject object) {
						// The indicator is stopped before parsing, so it stops even if parsing
						// throws.
						if (myList.isRefreshing()) {
							myList.onRefreshComplete();
						}
						try {
							if (object.getInt("result") == 0) {
								// Cleared whenever result is 0, and the adapter is told to redraw
								// straight away.
								listdata.clear();
								adapter.notifyDataSetChanged();
								if (object.has("data")) {
									JSONObject jsonobj = object
											.getJSONObject("data");
									if (jsonobj.has("customers_list")) {
										JSONArray jsonarray = jsonobj
												.getJSONArray("customers_list");
										for (int i = 0; i < jsonarray.length(); i++) {
											// Each entry is converted from its JSON text as a
											// whole, so field names come from the
											// WaitVisitCustomer mapping.
											WaitVisitCustomer waitallotcus =
													JsonParser.getInstance().convertJsonToObj(jsonarray.getJSONObject(i).toString(),WaitVisitCustomer.class);
											listdata.add(waitallotcus);
										}
										adapter.setnewDate(listdata);
										adapter.notifyDataSetChanged();
									}
									// Cleared only when data is present; a reply without data
									// leaves the previous managers.
									managerList.clear();
									if (jsonobj.has("account_list")) {
										JSONArray manacger = jsonobj
												.getJSONArray("account_list");
										for (int i = 0; i < manacger.length(); i++) {
											ReManager manageritem =
													JsonParser.getInstance().convertJsonToObj(manacger.getJSONObject(i).toString(),ReManager.class);
											managerList.add(manageritem);
										}
									}
								}
							}
						} catch (JSONException e) {

							// A bad entry stops parsing there; rows already added remain in
							// listdata.
							e.printStackTrace();
						}

					}
				}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					if (myList.isRefreshing()) {
						myList.onRefreshComplete();
					}

					// The toast needs a context, so it appears only while the fragment is
					// attached.
					if (getActivity() != null) {
						Toast.makeText(getActivity(), R.string.netbroken,
								Toast.LENGTH_SHORT).show();
					}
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
	/**
	 * Set from getUserRole in onCreateView; it is 0 before that runs.
	 */
	int role;

	/**
	 * Returns the live list the adapter shows, so callers see each reload and any change they make
	 * reaches the adapter's rows.
	 */
	public List<WaitVisitCustomer> getListdata() {
		return listdata;
	}

	@Override
	public void click(View v) {

	}
}
