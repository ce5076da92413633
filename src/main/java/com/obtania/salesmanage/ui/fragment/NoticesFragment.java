package com.obtania.salesmanage.ui.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.adapter.NoticesAdpter;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.model.NoticeModles;
import com.obtania.salesmanage.ui.activity.ActivityMynotices;
import com.obtania.salesmanage.ui.activity.ActivityNoticesDetails;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.PlanPathUtils;
import com.obtania.salesmanage.utils.SharePreferencesUtil;

import java.util.ArrayList;

/**
 * Lists notices: tag "1" all, "2" unread (read=0), "3" read (read=1). The host must be
 * ActivityMynotices, because its R.id.num unread badge is updated here.
 */
public class NoticesFragment extends Fragment{

	private String tag = "1";
	private String read = "";
	private PullToRefreshListView pulllistview;
	NoticesAdpter adapter;
	private final int REQUESTCODE1 = 1;

	int nowpage = 1;
	MyJsonObjectRequest request = null;
	private SharePreferencesUtil sharePreferencesUtil;
	private TextView emptytext;
	private ScrollView emptyview;
	private ActivityMynotices activityMynotices;
	private TextView num;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_intentions, container, false);

		sharePreferencesUtil = SharePreferencesUtil.getInstance();
		initViews(rootView);
		// Must be read before initData and initListners, which both branch on tag. Any other tag
		// leaves the URL empty.
		tag = getArguments().getString("tag");
		initData();
		initListners();

		return rootView;
	}

	private void initViews(View rootView) {
		activityMynotices = (ActivityMynotices) getActivity();
		num = activityMynotices.findViewById(R.id.num);
		pulllistview = rootView.findViewById(R.id.my_list);
		pulllistview.setMode(PullToRefreshBase.Mode.DISABLED);

		emptyview = rootView.findViewById(R.id.empty);
		emptytext = rootView.findViewById(R.id.emptyText);
		emptytext.setText(Html.fromHtml("<font color='#333333'>" + "当前没有通知消息" + "</font><br />点击刷新"));
		emptytext.setOnClickListener(v -> {
			initData();

		});

	}


	private void initListners() {
		if("1".equals(tag)){
			TextView textView = new TextView(getActivity());
			textView.setGravity(Gravity.CENTER);
			textView.setText("更多消息请往电脑端查看");
			textView.setTextColor(Color.GRAY);
			// Only the all-notices list gets this footer.
			pulllistview.getRefreshableView().addFooterView(textView);
		}
		pulllistview.setOnItemClickListener((parent, view, position, id) -> {
			if(adapter == null){
				return;
			}
			// Adapter index is position - 1. With 5 items, positions 1..5 map to items 0..4, and
			// the footer at 6 is skipped.
			if(position <= adapter.getCount()){
				NoticeModles.DataBean.MessageListBean item = (NoticeModles.DataBean.MessageListBean) adapter.getItem(position - 1);
				Intent intent = new Intent(getActivity(),ActivityNoticesDetails.class);
				intent.putExtra("id",item.getId());
				startActivityForResult(intent, REQUESTCODE1);
			}
		});
	}



	@Override
	public void onDestroy() {
		if(planPathUtils!=null){
			planPathUtils.dismiss();
		}
		planPathUtils = null;
		// Only read-state updates carry this tag. The list request is not cancelled here.
		HelperVolley.getInstance().getRequestQueue().cancelAll("updateReadState");
		super.onDestroy();
	}

	private void updateReadState(String id) {
		// This hits the details URL only to mark the notice read. The response is ignored.
		String url = Constants.NOTICES_DETAILS+"&id="+id + "&token="+sharePreferencesUtil.getStringValue(Constants.USERTOKEN);
		MyJsonObjectRequest request = new MyJsonObjectRequest(url, response -> {

		}, error -> {

		});
		request.setShouldCache(false);
		request.setTag("updateReadState");
		HelperVolley.getInstance().getRequestQueue().add(request);
	}

	private PlanPathUtils planPathUtils;
	private void showMap(String addrs, String latsS, String lngsS){
		if(planPathUtils == null){
			planPathUtils = new PlanPathUtils();
		}
		planPathUtils.showMap(getActivity(), addrs, latsS, lngsS);
		
	}
	
	private void initData() {
		
		String url = "";
		if("1".equals(tag)){
			url = Constants.MY_NOTICES+"&token="+sharePreferencesUtil.getStringValue(Constants.USERTOKEN);
			emptytext.setText(Html.fromHtml("<font color='#333333'>" + "当前没有通知消息" + "</font><br />点击刷新"));
		}else if("2".equals(tag)){
			url = Constants.MY_NOTICES+"&token="+sharePreferencesUtil.getStringValue(Constants.USERTOKEN)+"&read=0";
			emptytext.setText(Html.fromHtml("<font color='#333333'>" + "当前没有未读通知消息" + "</font><br />点击刷新"));
		}else if("3".equals(tag)){
			url = Constants.MY_NOTICES+"&token="+sharePreferencesUtil.getStringValue(Constants.USERTOKEN)+"&read=1";
			emptytext.setText(Html.fromHtml("<font color='#333333'>" + "当前没有已读通知消息" + "</font><br />点击刷新"));
		}
		request = new MyJsonObjectRequest(url, response -> {
			// The refresh indicator is stopped on both success and error.
			if(pulllistview.isRefreshing()){
				pulllistview.onRefreshComplete();
			}
			Gson gson = new Gson();
			NoticeModles configModles = gson.fromJson(response.toString(), NoticeModles.class);
			if(configModles.getResult() == 0){//成功
				if(configModles.getData().getMessage_list()!= null){//数据不为空
					// The first successful response builds the adapter and map handler. Later ones
					// swap the list into the same adapter.
					if(adapter == null){
						adapter = new NoticesAdpter(getActivity(), configModles.getData().getMessage_list());
						adapter.setOnClickMap(bean -> {
							// The notice is marked read and the map shown only when navigation
							// info is present and non-null. Otherwise a toast is shown.
							if (bean.isNaveInfo()) {
								NoticeModles.NaveInfo info = bean.getInfo();
								if (info != null) {
									//更新状态
									updateReadState(bean.getId());
									showMap(info.getMap_tit(),info.getLat(), info.getLng());
									return;
								}
							}
							Toast.makeText(NoticesFragment.this.getActivity(), "地址信息错误", Toast.LENGTH_SHORT).show();
						});
						pulllistview.setAdapter(adapter);
					}else{
						adapter.setList(configModles.getData().getMessage_list());
						adapter.notifyDataSetChanged();
					}
				}
				else{
					// Only a null list shows the empty view. An empty list goes to the adapter.
					if(adapter != null){
						adapter.setList(new ArrayList<>());
						adapter.notifyDataSetChanged();
					}
					pulllistview.setEmptyView(emptyview);
				}
				// Badge in the host activity: hidden at 0, text capped at "99+" (150 shows "99+",
				// 42 shows "42").
				int num1 = configModles.getData().getNo_read_num();
				if(num1==0){
					num.setVisibility(View.GONE);
				}else{
					num.setVisibility(View.VISIBLE);
					if(num1>99){
						num.setText("99+");
					}else{
						num.setText(""+num1);
					}
				}
			}
		}, error -> {
			if(pulllistview.isRefreshing()){
				pulllistview.onRefreshComplete();
			}
			Toast.makeText(NoticesFragment.this.getActivity(), R.string.netbroken, Toast.LENGTH_SHORT).show();
		});
		request.setShouldCache(false);
		HelperVolley.getInstance().getRequestQueue().add(request);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The details screen returns result code 1 to ask for a reload.
		if(requestCode == REQUESTCODE1 && resultCode == 1){
			initData();
		}

	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Refetches every time the tab becomes visible, so read-state changes made elsewhere
		// appear.
		if(!hidden){
			initData();
		}
	}
}
