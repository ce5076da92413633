/*
 * Shows the user's clock-in records in a pull-to-refresh list that is paged from the server's
 * clock-in list endpoint. Every load goes through initData. It builds the request URL from the
 * page, the stored user token and an optional clock time range, and queues the request on the
 * shared Volley queue. Its response callback replaces the list for page 1 or appends a later page.
 * nowPage is the page state shared by the pull handlers, the public reload methods and both
 * callbacks, and stepBackPage undoes a page increment when a later page brings nothing. A
 * successful page-1 response also publishes the visit time list to FollowUpFragment.clockTimeMap
 * and creates the filter bean that getFilterBean returns.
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
import androidx.fragment.app.FragmentActivity;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.salesmanage.BaseActivity;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.adapter.MyVisitClockListAdapter;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.model.MyVisitClockListModel;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.SharePreferencesUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MyVisitClockFragment extends Fragment {

	private PullToRefreshListView pullListView;
	private MyVisitClockListAdapter adapter;
	private SharePreferencesUtil sharePreferencesUtil;
	private MyJsonObjectRequest myJsonObjectRequest = null;
	private TextView emptyText;
	private ScrollView emptyView;
	/**
	 * The list the adapter shows: a page-1 response replaces this reference with the server's
	 * list, and later pages are appended to it.
	 */
	private List<MyVisitClockListModel.Punchlist> listData;

	/**
	 * This is the 1-based page of the latest request. A page-1 response replaces the list, and a
	 * later page is appended only while it is still this page, so every reload sets it back to 1.
	 */
	private int nowPage = 1;
	/**
	 * An empty startTime means no time range is sent; only setClockTime changes the range.
	 */
	private String startTime = "";
	private String endTime = "";
	/**
	 * Null until the first successful page-1 response creates it; it is then kept for the life of
	 * the fragment.
	 */
	private FollowUpFragment.FollowFilterBean filterBean = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_myvisitclock_list, container, false);
		sharePreferencesUtil = SharePreferencesUtil.getInstance();
		listData = new ArrayList<MyVisitClockListModel.Punchlist>();
		// The adapter is also given the default display's width in pixels.
		adapter = new MyVisitClockListAdapter(getActivity(), listData,
				getActivity().getWindowManager().getDefaultDisplay().getWidth());
		initViews(view);
		// The first page is requested as soon as the view is built, before the pull listeners are
		// attached.
		initData(nowPage);
		initListeners();
		return view;
	}

	private void initViews(View view) {
		pullListView = (PullToRefreshListView) view
				.findViewById(R.id.pulllist);
		// BOTH enables pull-down, which reloads page 1, and pull-up, which loads the next page.
		pullListView.setMode(Mode.BOTH);
		emptyView = view.findViewById(R.id.empty);
		emptyText = view.findViewById(R.id.emptyText);

		String content = "<font color='#333333'>当前没有打卡信息</font><br />点击刷新";
		emptyText.setText(Html.fromHtml(content));
		emptyText.setOnClickListener(v -> {
			nowPage = 1;
			initData(1);
		});
		pullListView.setAdapter(adapter);
	}

	private void initListeners() {
		pullListView
				.setOnRefreshListener(new MyOnRefreshListener2());
	}

	class MyOnRefreshListener2 implements OnRefreshListener2<ListView> {

		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			MyVisitClockFragment.this.nowPage = 1;
			initData(MyVisitClockFragment.this.nowPage);
		}

		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			// nowPage is raised before the request, so it already names the page being fetched; an
			// empty or failed result lowers it again through stepBackPage.
			MyVisitClockFragment.this.nowPage++;
			initData(MyVisitClockFragment.this.nowPage);
		}
	}

	public void setClockTime(String startTime, String endTime) {
		this.startTime = startTime;
		this.endTime = endTime;
		nowPage = 1;
		initData(1);
	}

	/**
	 * While the list's own refresh is running, this returns without sending a second request.
	 */
	public void refresh() {
		if (pullListView.isRefreshing()) {
			return;
		}
		FragmentActivity activity = getActivity();
		if (activity instanceof BaseActivity) {
			BaseActivity act = (BaseActivity) activity;
			act.showLoadingDialog();
		}
		nowPage = 1;
		initData(1);
	}

	public FollowUpFragment.FollowFilterBean getFilterBean() {
		return filterBean;
	}

	/**
	 * Rolls back a page increment only if startpage is still the newest page. For example, with
	 * nowPage 3, an empty page 3 sets nowPage to 2, so the next pull-up asks for page 3 again; if
	 * nowPage was reset to 1 meanwhile, nothing changes.
	 */
	private void stepBackPage(int startpage) {
		if (startpage > 1 && startpage == nowPage) {
			nowPage--;
		}
	}

	private void initData(int startpage) {
		final FragmentActivity activity = getActivity();
		if (activity instanceof BaseActivity) {
			BaseActivity act = (BaseActivity) activity;
			act.showLoadingDialog();
		}
		StringBuilder sb = new StringBuilder(Constants.DAKA_LIST);
		sb.append("&page=" + startpage);

		sb.append("&token="+ sharePreferencesUtil.getStringValue(Constants.USERTOKEN));
		String url = sb.toString();
		// The range parameters are added only when startTime is non-empty.
		if (startTime.length() > 0 && endTime.length() >= 0) {
			sb = new StringBuilder(url);
			sb.append("&clock_start_time=")
					.append(startTime);
			sb.append("&clock_end_time=" + endTime);
			url = sb.toString();
		}
		myJsonObjectRequest = new MyJsonObjectRequest(url,

		new Listener<JSONObject>() {

			public void onResponse(JSONObject response) {
				// The activity captured when the request was made is checked, so a response
				// arriving after it finishes is ignored.
				if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
					return;
				}
				if (pullListView == null) {
					return;
				}
				if (activity instanceof BaseActivity) {
					BaseActivity act = (BaseActivity) activity;
					act.cacelWaitingDialog();
				}
				// A fragment removed or detached meanwhile has no view or activity of its own.
				if (!isAdded()) {
					return;
				}

				if (pullListView.isRefreshing()) {
					pullListView.onRefreshComplete();
				}
				Gson gson = new Gson();
				MyVisitClockListModel dalist = gson.fromJson(
						response.toString(), MyVisitClockListModel.class);
				// Only result 0 is read as data; any other result only shows the server's message.
				if (dalist.getResult() == 0) {
					if (dalist.getData().getList() != null) {
						// A page-1 response always replaces the list, even one from an older
						// request.
						if (startpage == 1) {
							listData = dalist.getData().getList();
							if (listData == null || listData.isEmpty()) {
								Toast.makeText(
										getActivity(),
										"未查找到我的打卡记录",
										0).show();
								emptyText.setVisibility(View.VISIBLE);
								pullListView.setEmptyView(emptyText);
							}
							adapter.setList(listData);
							adapter.notifyDataSetChanged();

							FollowUpFragment.clockTimeMap = dalist.data.getVisit_time_list();
							if (filterBean == null) {
								filterBean = new FollowUpFragment.FollowFilterBean();
								filterBean.times.add(new PhoneBookFragment.Time("打卡日期", "no", "ne", false));
							}
						} else if (startpage == nowPage) {
							if (!dalist.getData().getList().isEmpty()) {
								List<MyVisitClockListModel.Punchlist> da = dalist
										.getData().getList();
								for (int k = 0; k < da.size(); k++) {
									listData.add(da.get(k));
								}
								adapter.setList(listData);
								adapter.notifyDataSetChanged();
							} else {
								stepBackPage(startpage);
								Toast.makeText(getActivity(),
										"已无更多数据",0)
										.show();
							}
						}

						if (1 == startpage) {
							if (adapter.getCount() > 0) {
								pullListView.getRefreshableView().setSelection(
										0);
							}
						}
					} else {
						// This branch tests nowPage rather than startpage, so it depends on
						// whatever page was requested last.
						if (nowPage == 1) {
							Toast.makeText(
									getActivity(),
									"暂无我的打卡数据",
									0).show();
						} else {
							stepBackPage(startpage);
							Toast.makeText(getActivity(), "暂无更多数据",
										0).show();
						}
					}
				} else {
					Toast.makeText(getActivity(), dalist.getMessage(), 0)
							.show();
				}
			}
		}, new ErrorListener() {
			public void onErrorResponse(VolleyError error) {
				if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
					return;
				}
				if (pullListView == null) {
					return;
				}
				if (activity instanceof BaseActivity) {
					BaseActivity act = (BaseActivity) activity;
					act.cacelWaitingDialog();
				}
				if (pullListView.isRefreshing()) {
					pullListView.onRefreshComplete();
				}
				stepBackPage(startpage);
				if (!isAdded()) {
					return;
				}
				Toast.makeText(getActivity(),
						R.string.netbroken,
						0).show();
			}
		});
		// Caching is off so that every page and reload is fetched from the server.
		myJsonObjectRequest.setShouldCache(false);
		HelperVolley.getInstance().getRequestQueue()
				.add(myJsonObjectRequest);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads from page 1 only when both the request code and the result code are 1003.
		if (requestCode == 1003
				&& resultCode == 1003) {
			nowPage = 1;
			initData(1);
		}
	}

	public void reloadData() {
		initData(1);
		nowPage = 1;
	}
}
