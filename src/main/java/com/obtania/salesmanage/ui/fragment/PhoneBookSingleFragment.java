/*
 * Shows a pull-to-refresh, paginated list of customers and their phone numbers fetched from the
 * server, and filters the loaded rows locally by phone digits or by name. onCreateView creates the
 * shared listdata and adapter before initViews binds them, then requests page 1 and wires the
 * listeners. The field nowpage is shared by the refresh listener, the response handler and the
 * error handler: a response replaces listdata when nowpage is 1 and appends to it otherwise.
 * Search and cancel only hand different lists to the adapter and never change listdata, so cancel
 * can always restore the full loaded set.
 */
package com.obtania.salesmanage.ui.fragment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.adapter.CustomersPhoneAdapter;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.model.CustomerInfo;
import com.obtania.salesmanage.model.CustomerPhone;
import com.obtania.salesmanage.model.CustomerPhoneResult;
import com.obtania.salesmanage.model.SingleCustomerModle;
import com.obtania.salesmanage.ui.activity.Intentioner_dedialsActivity;
import com.obtania.salesmanage.ui.view.PhoneBookBottomdialog;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.PermissionUtilM;
import com.obtania.salesmanage.utils.SharePreferencesUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class PhoneBookSingleFragment extends Fragment {

	private PullToRefreshListView myList;
	/**
	 * One-based index of the last page asked for. Refresh, reload and result code 1003 reset it to
	 * 1, pull-up raises it, and the error handler lowers it again when that page fails.
	 */
	private int nowpage = 1;
	private CustomersPhoneAdapter adapter;

	private MyJsonObjectRequest request = null;

	private EditText search_et;

	private TextView cancel;

	/**
	 * Every customer loaded so far. A page-1 response replaces this reference and later pages
	 * append to it, so search always filters the whole loaded set.
	 */
	private List<CustomerInfo> listdata;
	private List<CustomerPhone> customerPhoneList;
	private PhoneBookBottomdialog phoneBookBottomdialog;
	private SharePreferencesUtil sharePreferencesUtil;

	private ScrollView empty;
	private TextView emptyText;

	private String searchKey;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_phonebook_intentions,
				container, false);

		sharePreferencesUtil = SharePreferencesUtil.getInstance();
		phoneBookBottomdialog = new PhoneBookBottomdialog(getActivity());
		listdata = new ArrayList<CustomerInfo>();
		customerPhoneList = new ArrayList<CustomerPhone>();
		// The adapter starts out bound to the empty list created just above. Rows appear only
		// after initData's response calls setnewDate.
		adapter = new CustomersPhoneAdapter(getActivity(), listdata, getActivity().getWindowManager().getDefaultDisplay().getWidth());
		initViews(view);
		initData(1);
		initListeners();

		return view;
	}

	private void initViews(View v) {
		myList = v.findViewById(R.id.my_list);
		myList.setAdapter(adapter);
		empty = v.findViewById(R.id.empty);
		emptyText = v.findViewById(R.id.emptyText);
		emptyText.setText(Html.fromHtml("<font color='#333333'>当前没有成单客户</font>"+"<br />"+"点击刷新"));
		// The empty-state text doubles as a retry button that reloads from page 1.
		emptyText.setOnClickListener(v1 -> {
			nowpage = 1;
			initData(1);
		});

		search_et = v.findViewById(R.id.search_et);
		cancel = v.findViewById(R.id.cancel);

	}

	private void toPermission() {
		String[] permissionsStr = {Manifest.permission.CALL_PHONE};
		if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
			PermissionUtilM.requestPermissions(getActivity(), 1000, permissionsStr);
		}
	}

	private void initListeners() {
		myList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				nowpage = 1;
				initData(1);

			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				nowpage++;
				initData(nowpage);

			}
		});

		myList.setOnItemClickListener((parent, view, position, id) -> {
            if (adapter != null) {
                // The clicked position is one more than the adapter index, so row 1 maps to item
                // 0. getItem reads whatever list the adapter holds now, so a click on a filtered
                // row opens the right customer.
                CustomerInfo customerInfo = ((CustomerInfo) adapter.getItem(position - 1));
                Intent intent = new Intent(getActivity(),
                        Intentioner_dedialsActivity.class);
                intent.putExtra("ishighintion", true); //true 高意向
                intent.putExtra("cid", customerInfo.getCid());
                startActivity(intent);

            }
        });

		search_et.setOnEditorActionListener((v, actionId, event) -> {
			if(actionId==EditorInfo.IME_ACTION_SEARCH){
				searchKey = search_et.getText().toString().trim();
				// An empty query leaves the shown list unchanged.
				if(TextUtils.isEmpty(searchKey))return false;
				// Digits-only input searches phone numbers and anything else searches names. For
				// example, "138" is a phone search and "13a" is a name search.
				boolean isNumber = TextUtils.isDigitsOnly(searchKey);
				List<CustomerInfo> newList = new ArrayList<>();
				if(isNumber){
					//通过电话号码搜索
					for(CustomerInfo customerInfo:listdata){
						List<CustomerPhone> phoneList = customerInfo.getTel_list();
						List<CustomerPhone> resultList = new ArrayList<>();
						for(CustomerPhone phone:phoneList) {
							if (phone.getPhone().contains(searchKey)) {
								resultList.add(phone);
							}
						}
						if(resultList.size()>0) {
							CustomerInfo itemphone = new CustomerInfo();
							itemphone.setCid(customerInfo.getCid());
							itemphone.setName(customerInfo.getName());
							itemphone.setTel_list(resultList);
							newList.add(itemphone);
						}
					}
					if(newList.size()<=0){
						// When nothing matches, the empty view becomes the tappable reload text.
						myList.setEmptyView(emptyText);
					}
					adapter.setnewDate(newList);
					adapter.notifyDataSetChanged();
				}else {
					if (Build.VERSION.SDK_INT>=24) {
						// Name search is a plain substring match, so the case of the letters must
						// match.
						newList = listdata.stream().filter(f -> f.getName().contains(searchKey)).collect(Collectors.toList());
						adapter.setnewDate(newList);
						adapter.notifyDataSetChanged();
					}else {
						for (CustomerInfo customerInfo:listdata){
							if (customerInfo.getName().contains(searchKey)){
								newList.add(customerInfo);
							}
						}
					}
					myList.setVisibility(View.VISIBLE);
					if(newList==null||newList.size()<=0){
						myList.setEmptyView(emptyText);
					}
					adapter.setnewDate(newList);
					adapter.notifyDataSetChanged();
				}
			}
			// Returning false lets the search key go on to its default handling.
			return false;
		});
		cancel.setOnClickListener(v -> {
			search_et.setText("");
			// Rebinding listdata undoes any filter, since search never altered it.
			adapter.setnewDate(listdata);
			adapter.notifyDataSetChanged();
			myList.setVisibility(View.VISIBLE);
		});
	}

	/**
	 * Builds a GET URL with fixed check statuses, the stored token and the page, then queues the
	 * request. Handlers run only after the response arrives.
	 */
	private void initData(final int page) {

		StringBuilder url = new StringBuilder(Constants.SEARCH_PHONELIST_URL);
		url.append("&checkstatus=4,5,6");
		url.append("&token=").append(sharePreferencesUtil.getStringValue(Constants.USERTOKEN));
		url.append("&page=").append(page);

		request = new MyJsonObjectRequest(url.toString(),
				response -> {
					// Drops the response if the fragment is no longer attached, because the
					// handler below needs the activity for toasts.
					if (getActivity() == null) return;
					// Stops the refresh spinner before parsing so it never stays stuck, even when
					// the result is an error.
					if (myList.isRefreshing()) {
						myList.onRefreshComplete();
					}
					CustomerPhoneResult intentionerLogResult = new Gson().fromJson(response.toString(), CustomerPhoneResult.class);
					int ret = intentionerLogResult.getResult();
					if (ret == 0) {
						if (intentionerLogResult.getData().getPhone_list() != null) {
							// Whether to replace or append is decided by the shared nowpage field,
							// not by this request's page argument.
							if (nowpage == 1) {
								listdata = intentionerLogResult.getData().getPhone_list();
								if (listdata != null && listdata.size() > 0) {
									adapter.setnewDate(listdata);
									adapter.notifyDataSetChanged();
								} else {
									adapter.setnewDate(listdata);
									adapter.notifyDataSetChanged();
									Toast.makeText(getActivity(),
											"未查找到高意向客户", Toast.LENGTH_SHORT)
											.show();
									myList.setEmptyView(empty);
								}
							} else {
								if (intentionerLogResult.getData().getPhone_list() != null) {
									List<CustomerInfo> other = intentionerLogResult.getData().getPhone_list();
									// Later pages are appended to the list object that page 1
									// returned.
									for (int i = 0; i < other.size(); i++) {
										listdata.add(other.get(i));
									}
									adapter.setnewDate(listdata);
									adapter.notifyDataSetChanged();
								}
							}
						} else {
							// A missing phone list shows the empty state only for page 1. For
							// later pages it is ignored.
							if (page == 1) {
								myList.setEmptyView(empty);
								Toast.makeText(getActivity(), "未查找到成单客户",
										Toast.LENGTH_SHORT).show();
							}
						}
					} else {
						Toast.makeText(getActivity(),
								intentionerLogResult.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}, error -> {
					// Undoes the pull-up increment only if the failed page is still the latest one
					// asked for. For example, with nowpage at 3 and page 3 failing, it drops back
					// to 2, so the next pull-up asks for page 3 again. This runs before the
					// attachment check so the counter stays consistent.
					if (page > 1 && page == nowpage) {
						nowpage--;
					}
					if (getActivity() == null) return;
					if (myList.isRefreshing()) {
						myList.onRefreshComplete();
					}
					Toast.makeText(getActivity(),
							R.string.netbroken, Toast.LENGTH_SHORT).show();
				});
		// Caching is off, so every refresh goes to the server.
		request.setShouldCache(false);
		HelperVolley.getInstance().getRequestQueue().add(request);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 1003 paired with result code 1003 triggers a reload from page 1.
		if (requestCode == 1003 && resultCode == 1003) {
			nowpage = 1;
			initData(1);
		}
	}

	public void reloadData() {
		initData(1);
		nowpage = 1;
	}

	@Override
	public void onResume() {
		super.onResume();
	}


}
