/*
 * Shows a paged list of customers queried with checkstatus 4,5,6 and the stored user token.
 * Pull-down reloads page 1 and pull-up appends the next page. Every load goes through initData,
 * which sends a Volley request and parses the reply with Gson. Page 1 replaces the adapter, and
 * later pages are appended to the adapter's list. On failure it shows a toast and may roll nowpage
 * back. nowpage is shared by the pull-up listener, the error callback and the reload paths;
 * pull-down, refresh, reloadData and onActivityResult set it back to 1. Tapping a row opens the
 * details activity for that customer's cid.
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

import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.salesmanage.BaseActivity;
import com.obtania.salesmanage.BaseFragment;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.adapter.Singlecustomets_adapter;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.model.SingleCustomerModle;
import com.obtania.salesmanage.ui.activity.Intentioner_dedialsActivity;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.SharePreferencesUtil;

import java.util.List;

public class SinglecustomerFragment extends BaseFragment {
	PullToRefreshListView pulllistview;
	MyJsonObjectRequest request = null;
	Singlecustomets_adapter adapter;
	/**
	 * Highest page requested so far; it starts at 1 and matches the page initData(1) loads first.
	 */
	int nowpage = 1;
	TextView emptytext;
	ScrollView emptyview;
	SharePreferencesUtil sharePreferencesUtil;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_intentions, container,
				false);
		sharePreferencesUtil = SharePreferencesUtil.getInstance();
		initViews(view);
		// The first page is requested as soon as the views are found, because the callbacks read
		// pulllistview.
		initData(1);
		initListeners();
		return view;
	}
	
	private void initListeners() {
		pulllistview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				nowpage = 1;
				initData(1);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// nowpage is advanced before the request is sent. It is rolled back when the load
				// fails, but not when it returns nothing, so the next pull-up asks for the page after it.
				nowpage++;
				initData(nowpage);
			}
		});
		pulllistview
				.setOnItemClickListener((parent, view, position, id) -> {
					// adapter stays null until a page-1 reply with a non-null customer list
					// arrives, so taps before that do nothing.
					if(adapter != null){
						// position 0 is the pull-to-refresh header
						SingleCustomerModle.DataBean.CustomersListBean customersListBean = (SingleCustomerModle.DataBean.CustomersListBean) adapter
								.getItem(position - 1);
						Intent intent = new Intent(getActivity(),
								Intentioner_dedialsActivity.class);
						intent.putExtra("ishighintion", true);
						intent.putExtra("cid", customersListBean.getCid());
						intent.putExtra("isSingle", true);
						startActivity(intent);
					}
				});
	}

	/**
	 * Does nothing while a pull is in progress, so two page-1 loads are not started together. The
	 * host's loading dialog shown here is closed by cacelWaitingDialog in whichever callback runs.
	 */
	public void refresh(){
		if(pulllistview.isRefreshing()){
			return;
		}
		FragmentActivity activity=getActivity();
		if(activity instanceof BaseActivity){
			((BaseActivity)activity).showLoadingDialog();
		}
		nowpage=1;
		initData(1);
	}
	@Override
	public void onDestroy() {
		if (adapter != null) {
			// Closes any time picker the adapter opened, then cancels queued Volley requests
			// tagged addVisitPlanTime before the fragment is torn down.
			adapter.dismissTimePicker();
		}
		HelperVolley.getInstance().getRequestQueue().cancelAll("addVisitPlanTime");
		super.onDestroy();
	}

	private void initData(int page) {
		// The activity is captured when the request is sent, and both callbacks check that same
		// instance before touching views or dialogs.
		FragmentActivity activity = getActivity();
		request = new MyJsonObjectRequest(Constants.SEARCH_URL
				+ "&checkstatus=4,5,6&token="
				+ sharePreferencesUtil.getStringValue(Constants.USERTOKEN)
				+ "&page=" + page, object -> {
			// The reply can arrive after the activity has finished, so it returns without changing
			// the list.
			if(activity == null || activity.isDestroyed() || activity.isFinishing() || pulllistview == null){
				return;
			}
			if(activity instanceof BaseActivity){
				((BaseActivity)activity).cacelWaitingDialog();
			}
			if (pulllistview.isRefreshing()) {
				pulllistview.onRefreshComplete();
			}
			// A result of 0 means success; any other value shows the server's message and leaves
			// the list as it is.
			SingleCustomerModle entity = new Gson().fromJson(object.toString(), SingleCustomerModle.class);
			if (entity.getResult() == 0) {
				if(entity.getData().getCustomers_list()!=null) {
					if (page == 1) {

						// Page 1 builds a new adapter over the returned list, discarding all rows
						// from earlier pages.
						adapter = new Singlecustomets_adapter(getActivity(),
								entity.getData().getCustomers_list(), this);
						pulllistview
								.setAdapter(adapter);
					} else {
						// Later pages are added to the adapter's existing list in place; an empty
						// page leaves the rows unchanged.
						if (adapter != null && entity.getData().getCustomers_list() != null && entity.getData().getCustomers_list().size() != 0) {
							List<SingleCustomerModle.DataBean.CustomersListBean> list = adapter.getList();
							list.addAll(entity.getData().getCustomers_list());
							adapter.setList(list);
							adapter.notifyDataSetChanged();
						}
					}
					// After a page-1 reload the list scrolls back to the top.
					if (1 == page && adapter.getCount() > 0) {
						pulllistview.getRefreshableView().setSelection(0);
					}
				}else{
					// A null customer list clears the rows and shows the empty view and a toast only
					// on page 1. On later pages it is ignored.
					if (page == 1) {
						if (adapter != null) {
							adapter.getList().clear();
							adapter.notifyDataSetChanged();
						}
						pulllistview.setEmptyView(emptyview);
					Toast.makeText(getActivity(),
							"未查找到成单客户",
							Toast.LENGTH_SHORT).show();
					}
				}



			} else {
				Toast.makeText(getActivity(),
						entity.getMessage(),
						Toast.LENGTH_SHORT).show();
			}
		}, e -> {
			// The rollback only applies when nowpage still equals the failed page. Example: a
			// pull-up to page 3 fails and nowpage drops to 2. If a pull-down has reset nowpage to
			// 1 in the meantime, 3 ≠ 1 and nothing changes. This runs before the activity check,
			// so the counter stays right even if the screen is gone.
			if (page > 1 && nowpage == page) {
				nowpage--;
			}
			if(activity == null || activity.isDestroyed() || activity.isFinishing() || pulllistview == null){
				return;
			}
			if(activity instanceof BaseActivity){
				((BaseActivity)activity).cacelWaitingDialog();
			}
			if (pulllistview.isRefreshing()) {
				pulllistview.onRefreshComplete();
			}
			Toast.makeText(getActivity(), R.string.netbroken,
					Toast.LENGTH_SHORT).show();
		});
		request.setShouldCache(false);
		HelperVolley.getInstance().getRequestQueue()
				.add(request);
	}

	private void initViews(View view) {
		pulllistview = (PullToRefreshListView) view
				.findViewById(R.id.my_list);
		// The empty view is attached only when page 1 returns a null customer list.
		emptyview = view.findViewById(R.id.empty);
		emptytext = view.findViewById(R.id.emptyText);
		emptytext
				.setText(Html
						.fromHtml("<font color='#333333'>当前没有成单客户</font><br />点击刷新"));
		// Reloads page 1 but does not reset nowpage, unlike the other reload paths.
		emptytext.setOnClickListener(v -> {

			initData(1);

		});
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads only when both the request code and the result code are 1003.
		if(requestCode==1003 &&
				resultCode==1003)
		{
			nowpage=1;
			initData(1);
		}
	}
	/**
	 * Volley delivers the reply later, so setting nowpage after the call still takes effect before
	 * any callback reads it.
	 */
	public void reloadData(){
		initData(1);
		nowpage=1;
	}
}
