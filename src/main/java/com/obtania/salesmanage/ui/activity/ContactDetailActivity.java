/*
 * Shows one contact's detail screen. onCreate requires a non-empty cp_id extra, builds two tab
 * views and calls loadData, which fetches the detail with Volley and passes the parsed
 * ContactDetailBean to setData. setData keeps it in beanHolder, rebuilds the summary rows, shows
 * or hides the three action buttons and clicks the first tab, so chooseTag fills the list adapter
 * from beanHolder.kvs or beanHolder.records. Action buttons open other screens for a result, and
 * request codes 1000 to 1002 returning RESULT_OK trigger a reload. Title rows in the list expand
 * or collapse by splicing their subData into the adapter data and beanHolder.kvs at the same
 * index.
 */
package com.obtania.salesmanage.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtania.salesmanage.BaseActivity;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.base.BaseRecyclerAdapter;
import com.obtania.salesmanage.base.ViewHolder;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.model.ContactDetailBean;
import com.obtania.salesmanage.model.NewCustomerDetailBean;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.LinkTouchMovementMethod;
import com.obtania.salesmanage.utils.SharePreferencesUtil;

import java.util.ArrayList;
import java.util.List;

public class ContactDetailActivity extends BaseActivity {
	private TextView emptyView;
	private RecyclerView recyclerView;
	private Adapter adapter;
	private ViewGroup tagsRoot;
	/**
	 * Visibility of these three buttons follows the canDaka, canAddVisit and canAddProtect flags
	 * of each loaded bean.
	 */
	private View daka, addVisit, add_protect;
	/**
	 * Null until the first successful load; every click path that reads it checks for null first.
	 */
	private ContactDetailBean beanHolder;
	private String cp_id, cpb_id, whSeri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		sameSystemBar = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_activity_contact_detail);
		cp_id = getIntent().getStringExtra("cp_id");
		cpb_id = getIntent().getStringExtra("cpb_id");
		whSeri = getIntent().getStringExtra("whSeri");
		// A missing or empty cp_id closes the screen, and the return skips all view setup.
		if (cp_id == null || cp_id.length() <= 0) {
			showToast(R.string.op_failed);
			finish();
			return;
		}
		Listener listener = new Listener();
		findViewById(R.id.back).setOnClickListener(listener);
		findViewById(R.id.call).setOnClickListener(listener);
		findViewById(R.id.add_contact).setOnClickListener(listener);
		emptyView = findViewById(R.id.empty_view);
		recyclerView = findViewById(R.id.content_list);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		adapter = new Adapter();
		recyclerView.setAdapter(adapter);

		daka = findViewById(R.id.daka);
		addVisit = findViewById(R.id.add_visit);
		add_protect = findViewById(R.id.add_protect);
		daka.setOnClickListener(listener);
		addVisit.setOnClickListener(listener);
		add_protect.setOnClickListener(listener);

		// initTags must run before any response arrives, because setData clicks child 0 of
		// tagsRoot.
		initTags();
		loadData(cp_id, cpb_id);
	}

	@Override
	protected void onDestroy() {
		// These tags match the ones set in loadData and addProtectCustomer, so pending requests of
		// this screen are dropped once it is destroyed.
		HelperVolley.getInstance().getRequestQueue().cancelAll("contactdetail");
		HelperVolley.getInstance().getRequestQueue().cancelAll("addProtectCustomer");
		super.onDestroy();
	}

	private void loadData(String cp_id, String cpb_id) {
		showLoadingDialog();
		// cpb_id is appended only when it is non-empty; cp_id and the stored token are always
		// included.
		String url = Constants.BASE_URL + "contactdetail" + "&token=" + SharePreferencesUtil.getInstance().getStringValue(Constants.USERTOKEN) + "&cp_id=" + cp_id;
		if (cpb_id != null && cpb_id.length() > 0) {
			url += "&cpb_id=" + cpb_id;
		}
		// The waiting dialog is dismissed before parsing, and any exception from conversion or
		// setData falls through to the retry dialog.
		MyJsonObjectRequest request = new MyJsonObjectRequest(url, response -> {
			cacelWaitingDialog();
			try {
				setData(ContactDetailBean.convert(response));
			} catch (Exception e) {
				e.printStackTrace();
				showBaseError();
			}

		}, error -> {
			cacelWaitingDialog();
			showBaseError();
		});

		request.setShouldCache(false);
		request.setTag("contactdetail");
		HelperVolley.getInstance().getRequestQueue().add(request);
	}

	private void setData(ContactDetailBean bean) {
		// A null bean only shows a toast, so any earlier beanHolder and views stay as they were.
		if (bean == null) {
			showToast("操作失败，请稍后再试");
			return;
		}
		beanHolder = bean;

		ViewGroup root = findViewById(R.id.summary_root);
		// Cleared first so a reload replaces the summary rows instead of appending a second set.
		root.removeAllViews();
		if (bean.summary != null) {
			for (NewCustomerDetailBean.KV kv : bean.summary) {
				root.addView(createSummaryView(kv.k + ": ", kv.v, kv));
			}
		}
		// Resets the list to the first tab after every load, even if the records tab was showing;
		// the click reaches chooseTag through the Integer view tag.
		tagsRoot.getChildAt(0).performClick();
		daka.setVisibility(bean.canDaka ? View.VISIBLE : View.GONE);
		addVisit.setVisibility(bean.canAddVisit ? View.VISIBLE : View.GONE);
		add_protect.setVisibility(bean.canAddProtect ? View.VISIBLE : View.GONE);
	}

	private void initTags() {
		tagsRoot = findViewById(R.id.tags_root);
		// The array index becomes each view's tag and the index chooseTag uses: 0 shows kvs, 1
		// shows records.
		String[] tags = {"公司特征信息", "联系记录"};
		int p = dp2pxBase(10);
		for (int i = 0, len = tags.length; i < len; i++) {
			TextView child = new TextView(this);
			child.setTag(i);
			child.setText(tags[i]);
			child.setGravity(Gravity.CENTER);
			child.setTextColor(getResources().getColorStateList(R.color.color_tags));
			child.setPadding(p, 0, p, 0);
			child.setActivated(0 == i);
			child.setBackgroundResource(R.drawable.drawable_bg_btn_trans);
			child.setOnClickListener(v -> chooseTag(v.getTag()));
			// Zero width with weight 1 gives each tab an equal share of the row.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
			params.weight = 1;
			tagsRoot.addView(child, params);
		}
	}

	private void chooseTag(Object tag) {
		// Only Integer tags are forwarded, so a view without an index tag does nothing.
		if (tag instanceof Integer) {
			chooseTag((int) tag);
		}
	}

	private void chooseTag(int index) {
		// Taps before data arrives are ignored, so the highlighted tab does not change either.
		if (beanHolder == null) {
			return;
		}
		for (int i = 0, len = tagsRoot.getChildCount(); i < len; i++) {
			tagsRoot.getChildAt(i).setActivated(index == i);
		}
		adapter.clearData();
		// Any index other than 0 or 1 leaves this empty list, which shows the empty view.
		List<ContentBean> data = new ArrayList<>();
		if (index == 0) {
			data = beanHolder.kvs;
		} else if (index == 1) {
			data = beanHolder.records;
		}
		adapter.setData(data);
		adapter.notifyDataSetChanged();
		recyclerView.scrollToPosition(0);
		emptyView.setText(index == 0 ? "暂无特征信息" : "暂无联系记录");
		// Read after setData, so the empty view reflects the list just installed.
		emptyView.setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
	}

	/**
	 * Builds a row with a grey key label and a pressable value carrying the right drawable;
	 * tapping the value opens NearByActivity with the bean's coordinates, address and cid.
	 */
	private View createClickSummaryView(NewCustomerDetailBean.KV kv) {
		LinearLayout.LayoutParams layoutParams;
		LinearLayout ll = new LinearLayout(this);
		TextView textView = new TextView(this);
		textView.setText(kv.k);
		textView.append(":    ");
		textView.setTextSize(13);
		textView.setMaxLines(1);
		textView.setEllipsize(TextUtils.TruncateAt.END);
		textView.setTextColor(0xFF666666);
		textView.setGravity(Gravity.CENTER_VERTICAL);
		layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp2pxBase(26));
		textView.setLayoutParams(layoutParams);
		ll.addView(textView);

		TextView view = new TextView(this);
		view.setText(kv.v);
		view.setTextSize(13);
		view.setMaxLines(1);
		view.setEllipsize(TextUtils.TruncateAt.END);
		view.setTextColor(0xFF333333);
		view.setGravity(Gravity.CENTER_VERTICAL);
		view.setBackgroundResource(R.drawable.drawable_bg_btn_press_trans);
		layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp2pxBase(23));
		view.setLayoutParams(layoutParams);
		view.setCompoundDrawablePadding(dp2pxBase(2));
		view.setCompoundDrawablesWithIntrinsicBounds(0, 0, kv.drawableRightInt, 0);
		view.setOnClickListener(new View.OnClickListener() {
			// Kept per listener and updated only on accepted taps: accepted at 1000 ms, a tap at
			// 2500 is dropped (1500 < 2000), one at 3100 goes through.
			private long lastClickTime = 0;

			@Override
			public void onClick(View v) {
				long currentTime = System.currentTimeMillis();
				if ((currentTime - lastClickTime) < 2000) {
					return;
				}
				lastClickTime = currentTime;
				// beanHolder is read at tap time, so it uses the most recently loaded bean.
				NearByActivity.start(ContactDetailActivity.this, beanHolder.lat, beanHolder.lng, kv.v, beanHolder.addr, beanHolder.cid);
			}
		});
		ll.addView(view);

		return ll;
	}

	private View createSummaryView(String text, String content, NewCustomerDetailBean.KV kv) {
		// A positive drawableRightInt selects the clickable variant; otherwise a single spanned
		// TextView is built.
		if (kv.drawableRightInt > 0) {
			return createClickSummaryView(kv);
		}
		TextView contentSpan = new TextView(this);
		// The key gets three spaces of padding and keeps the 0xFF666666 text colour, while the
		// span darkens only the content: for "Name: " the key is 9 chars, so the span covers 9 to
		// 9 plus the content length.
		String key = text + "   ";
		SpannableString ss = new SpannableString(key + content);
		ss.setSpan(new ForegroundColorSpan(0xFF333333), key.length(), key.length() + content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		contentSpan.setText(ss);
		contentSpan.setTextSize(13);
		contentSpan.setMaxLines(1);
		contentSpan.setEllipsize(TextUtils.TruncateAt.END);
		contentSpan.setTextColor(0xFF666666);
		contentSpan.setGravity(Gravity.CENTER_VERTICAL);

		contentSpan.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				dp2pxBase(26)));
		return contentSpan;
	}

	private void showBaseError() {
		// Neither back nor an outside touch closes it; the user must retry with the same ids or
		// leave the screen.
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle("提示").setMessage("数据请求错误，请重试").setCancelable(false).setPositiveButton("重试", (dialog1, which) -> loadData(cp_id, cpb_id)).setNegativeButton("退出", (dialogInterface, which) -> finish()).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	private void showConfirmAddProtect() {
		new AlertDialog.Builder(this)
				.setTitle("提示")
				.setMessage("确定将该客户加为保护客户?")
				.setCancelable(true)
				.setPositiveButton("确定", (dialogInterface, which) -> {
					// Checked again because the dialog only captures the click, not a bean.
					if (beanHolder != null) {
						addProtectCustomer(beanHolder.cid);
					}
				})
				.setNegativeButton("取消", (dialog1, which) -> {
				})
				.create()
				.show();
	}

	private void addProtectCustomer(String cid) {
		showLoadingDialog();
		String url = Constants.ADDGAOCUSTOMER_URL + "&token=" + SharePreferencesUtil.getInstance().getStringValue(Constants.USERTOKEN) + "&cid=" + cid;
		MyJsonObjectRequest request = new MyJsonObjectRequest(url, response -> {
			cacelWaitingDialog();
			try {
				// A result of 0 means success; any other value shows the server's message, and
				// malformed JSON gets the network error toast.
				if (response.getInt("result") == 0) {
					showToast("添加成功");
				} else {
					showToast(response.getString("message"));
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast(R.string.netbroken);
			}

		}, error -> {
			cacelWaitingDialog();
			showToast(R.string.netbroken);
		});

		request.setShouldCache(false);
		request.setTag("addProtectCustomer");
		HelperVolley.getInstance().getRequestQueue().add(request);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 1001 comes from call or add-contact, 1000 from add visit and 1002 from daka; only
		// RESULT_OK reloads, and other codes go to the base class.
		if (1001 == requestCode || 1000 == requestCode || 1002 == requestCode) {
			//新增记录成功后，刷新页面
			if (Activity.RESULT_OK == resultCode) {
				loadData(cp_id, cpb_id);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private class Listener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.back:
					finish();
					break;
				case R.id.add_contact:
				case R.id.call:
					if (beanHolder == null) {
						return;
					}
					// Call and add-contact share this path; isCall is true only for the call
					// button and ignoreDial is its inverse.
					boolean isCall = R.id.add_contact != v.getId();
					Intent intent;
					if (isCall) {
						intent = new Intent(v.getContext(), CallActivity.class);
					} else {
						intent = new Intent(v.getContext(), AddContactrecordActivity.class);
					}
					intent.putExtra("cp_id", cp_id);
					// cpb_id here comes from the loaded bean, not from the intent extra read in
					// onCreate.
					if (beanHolder.cpb_id != null) {
						intent.putExtra("cpb_id", beanHolder.cpb_id);
					}
					intent.putExtra("showCall", true);
					intent.putExtra("phoneNumber", beanHolder.phoneNumber);
					intent.putExtra("contacter", beanHolder.who);
					intent.putExtra("ignoreDial", !isCall);
					if (whSeri != null && whSeri.length() > 0) {
						intent.putExtra("whSeri", whSeri);
					}
					startActivityForResult(intent, 1001);
					break;
				case R.id.daka:
					if (beanHolder == null) {
						return;
					}
					// Check-in needs both cid and address, otherwise the user is asked to refresh.
					if (TextUtils.isEmpty(beanHolder.cid) || TextUtils.isEmpty(beanHolder.addr)) {
						showToast("用户ID或地址未获取到，请刷新重试！");
						return;
					}
					Intent dakaIntent = new Intent(ContactDetailActivity.this, DakaActivity.class);
					dakaIntent.putExtra("cid", beanHolder.cid);
					dakaIntent.putExtra("name", beanHolder.cn_name);
					dakaIntent.putExtra("addr", beanHolder.addr);
					startActivityForResult(dakaIntent, 1002);
					break;
				case R.id.add_visit:
					if (beanHolder == null) {
						return;
					}
					Intent addIntent = new Intent(ContactDetailActivity.this, AddRecordActivity.class);
					addIntent.putExtra("cid", beanHolder.cid);
					startActivityForResult(addIntent, 1000);
					break;
				case R.id.add_protect:
					showConfirmAddProtect();
					break;
			}
		}
	}

	private class Adapter extends BaseRecyclerAdapter<ContentBean, List<ContentBean>> {

		@Override
		protected List<ContentBean> getList() {
			return new ArrayList<>();
		}

		@Override
		public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			ViewHolder holder = super.onCreateViewHolder(parent, viewType);
			// Only key-value rows get LinkTouchMovementMethod, so spans in linkString respond to
			// touches.
			if (1 == viewType) {
				holder.getTextView(R.id.value).setMovementMethod(new LinkTouchMovementMethod());
			}
			return holder;
		}

		@Override
		protected void onBindData(ViewHolder viewHolder, int position, ContentBean bean) {
			// The divider and bottom types (4 and 5) bind no data.
			int viewType = getViewType(position, bean);
			if (0 == viewType) {
				viewHolder.getRootView().setActivated(bean.expand);
				viewHolder.setText(R.id.title, bean.key);
				TextView info = viewHolder.getTextView(R.id.info);
				info.setText(bean.value);
				info.setActivated(bean.expand);
			} else if (1 == viewType) {
				viewHolder.setText(R.id.key, bean.key);
				// linkString takes precedence over the plain value when set.
				viewHolder.getTextView(R.id.value).setText(bean.linkString != null ? bean.linkString : bean.value);
			} else if (2 == viewType) {
				viewHolder.setText(R.id.key, bean.key);
				viewHolder.setText(R.id.value, bean.value);
			} else if (3 == viewType) {
				viewHolder.setText(R.id.time, bean.recordTime);
				viewHolder.setText(R.id.duration, bean.recordDuration);
				TextView textView = viewHolder.getTextView(R.id.gou_tong_status);
				setRecord(textView, bean.recordStatue);
				textView = viewHolder.getTextView(R.id.log);
				setRecord(textView, bean.recordLog);
			} else if (6 == viewType) {
				viewHolder.setText(R.id.title, bean.key);
			}

		}

		private void setRecord(TextView textView, String content) {
			textView.setText(content);
			// Empty or null content hides the view so no blank line is left in the record row.
			textView.setVisibility(content != null && content.length() > 0 ? View.VISIBLE : View.GONE);
		}

		@Override
		protected int getLayoutId(int viewType) {
			if (VIEW_TYPE_TITLE == viewType) {
				return R.layout.layout_list_item_contact_title;
			} else if (VIEW_TYPE_KV == viewType) {
				return R.layout.layout_list_item_contact_kv;
			} else if (VIEW_TYPE_KV_LARGE == viewType) {
				return R.layout.layout_list_item_contact_kv_large;
			} else if (VIEW_TYPE_RECORD == viewType) {
				return R.layout.layout_list_item_contact_record;
			} else if (VIEW_TYPE_RECORD_TITLE == viewType) {
				return R.layout.layout_list_item_contact_record_title;
			} else if (VIEW_TYPE_DIVIDER == viewType) {
				return R.layout.layout_list_item_contact_divider;
			} else if (VIEW_TYPE_BOTTOM == viewType) {
				return R.layout.layout_list_item_bottom_decoration;
			}
			// Unknown view types fall back to the title layout.
			return R.layout.layout_list_item_contact_title;
		}

		@Override
		protected int getViewType(int position, ContentBean bean) {
			return bean.viewType;
		}

		@Override
		protected void onItemClick(int position, ContentBean bean, ViewHolder holder) {
			// Only title rows respond; expand is toggled before the list changes.
			if (bean.viewType == VIEW_TYPE_TITLE) {
				bean.expand = !bean.expand;
				List<ContentBean> data = getData();
				if (bean.expand) {
					// Children are inserted right after the title, at position + 1, in both lists.
					beanHolder.kvs.addAll(position + 1, bean.subData);
					data.addAll(position + 1, bean.subData);
				} else {
					// Collapse removes subData.size() items at position + 1: a title at 2 with 3
					// children removes index 3 three times, relying on the children still sitting
					// directly after it.
					for (int i = 0, len = bean.subData.size(); i < len; i++) {
						data.remove(position + 1);
						beanHolder.kvs.remove(position + 1);
					}
				}

				notifyDataSetChanged();
			}
		}
	}

	/**
	 * These values are what ContentBean.viewType holds and what getLayoutId and onBindData switch
	 * on.
	 */
	private final static int VIEW_TYPE_TITLE = 0;
	private final static int VIEW_TYPE_KV = 1;
	private final static int VIEW_TYPE_KV_LARGE = 2;
	private final static int VIEW_TYPE_RECORD = 3;
	private final static int VIEW_TYPE_DIVIDER = 4;
	private final static int VIEW_TYPE_BOTTOM = 5;
	private final static int VIEW_TYPE_RECORD_TITLE = 6;

	public static class ContentBean {
		/**
		 * Fixed at construction, so a row never changes layout type.
		 */
		private final int viewType;
		public String key;
		public String value;
		/**
		 * 可点击的链接文本，不为空时代替 value 显示
		 */
		public CharSequence linkString = null;
		/**
		 * Toggled by onItemClick and shown through the activated state of the title row and its
		 * info text.
		 */
		public boolean expand;

		/**
		 * Child rows shown under a title row while it is expanded.
		 */
		public List<ContentBean> subData;

		/**
		 * Used only by record rows (view type 3).
		 */
		public String recordTime;
		public String recordDuration;
		public String recordStatue;
		public String recordLog;

		public ContentBean(int viewType) {
			this.viewType = viewType;
		}
	}
}
