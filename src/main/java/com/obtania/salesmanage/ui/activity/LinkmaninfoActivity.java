/*
 * Shows one sales contact's details, fetched from the server by contact id, and turns the email,
 * mobile, phone and messenger rows into actions that send mail, place a call or open a chat. The
 * ids come either from a VIEW intent's query parameters or from intent extras. initdata reloads
 * the screen on creation, on a new intent and after a successful edit. The loaded contact is kept
 * in attn1, which the click handlers, the edit hand-off and the call-record screen all read. A
 * call-state listener, registered in onCreate and removed in onDestroy, opens the call-record
 * screen when a call that went off-hook returns to idle.
 */
package com.obtania.salesmanage.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.obtania.salesmanage.BaseActivity;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.model.Attn;
import com.obtania.salesmanage.model.Contact;
import com.obtania.salesmanage.model.Contactshowinfo;
import com.obtania.salesmanage.utils.AppUtil;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.JsonParser;
import com.obtania.salesmanage.utils.LogUtil;
import com.obtania.salesmanage.utils.PermissionUtilM;
import com.obtania.salesmanage.utils.SharePreferencesUtil;

import org.json.JSONObject;

public class LinkmaninfoActivity extends BaseActivity
{
	private TextView title;// 标题
	private Button LButton;
	private Button RButton;
	private ImageView topHaveNewDownloadIcon;

	private TextView name, zhiwei, youxiang, shouji, dianhua, qq, tianjiaren;
	private ImageView fahui, imageyx, imagesj, imagedh, iamgeqq;
	private RelativeLayout reyouxiang, reshouji, redianhua, reqq;
	private TextView textzhiwei, textyouxiang, textshouji, textdianhua, textQQ;
	private RelativeLayout rezhiwei;

	// 联系人ID
	private String cpid;
	private String cid;
	/**
	 * Starts as a fresh Attn and is replaced by each successful load; clicks read whatever it
	 * holds at that moment.
	 */
	Attn attn1 = new Attn();

	private ImageView card;
	private RelativeLayout cardre;

	MyJsonObjectRequest request;
	String url;

	/**
	 * Set when the call goes off-hook and cleared when the record screen actually opens, so an
	 * idle state with no call before it does nothing.
	 */
	private boolean hasOffHook = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lianxiren_details);

		initViews();
		// 0 is View.VISIBLE, so the back button is shown.
		fahui.setVisibility(0);
		// Must be assigned before initdata, which adds its request to this queue.
		helpervolley = HelperVolley.getInstance();

		// A VIEW intent carries the ids as the query parameters contactid and salecid; any other
		// intent carries them as the extras cpid and cid.
		if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
			Uri uri = getIntent().getData();
			if(uri!=null){
				cpid = uri.getQueryParameter("contactid");
				cid = uri.getQueryParameter("salecid");
			}
		}else{
			cpid = getIntent().getStringExtra("cpid");
			cid = getIntent().getStringExtra("cid");
		}

		// 设置标题
		setTitle("联系人信息");
		// 获取本页面需要的数据
		initdata();


		// Asking for CALL_PHONE up front lets the phone rows dial directly; each dial asks again
		// in case the first request was refused.
		toPermission();
		// From Android 12 listening to the call state needs READ_PHONE_STATE; without it no record
		// screen follows a hang-up.
		try {
			((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 调用 拨叫电话权限
	 */
	private void  toPermission(){
		String[] permission = { Manifest.permission.CALL_PHONE };
		// Requests only when not yet granted; the answer comes back in onRequestPermissionsResult
		// under request code 1.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE )
				!= PackageManager.PERMISSION_GRANTED) {
			PermissionUtilM.requestPermissions(this, 1, permission);
		}

	}




	private void initViews() {
		LButton = findViewById(R.id.LButton);
		title = findViewById(R.id.title);
		RButton = findViewById(R.id.RButton);
		topHaveNewDownloadIcon = findViewById(R.id.top_haveNewDownloadIcon);

		name = findViewById(R.id.name);
		zhiwei = findViewById(R.id.zhiwei);
		youxiang = findViewById(R.id.youxiang);
		shouji = findViewById(R.id.shouji);
		dianhua = findViewById(R.id.dianhua);
		qq = findViewById(R.id.qq);
		tianjiaren = findViewById(R.id.tianjiaren);
		fahui = findViewById(R.id.fahui);

		imageyx = findViewById(R.id.imageyx);
		imagesj = findViewById(R.id.imagesj);
		imagedh = findViewById(R.id.imagedh);
		iamgeqq = findViewById(R.id.iamgeqq);

		reyouxiang = findViewById(R.id.reyouxiang);
		reshouji = findViewById(R.id.reshouji);
		redianhua = findViewById(R.id.redianhua);
		reqq = findViewById(R.id.reqq);

		textzhiwei = findViewById(R.id.textzhiwei);
		rezhiwei = findViewById(R.id.rezhiwei);
		textyouxiang = findViewById(R.id.textyouxiang);
		textshouji = findViewById(R.id.textshouji);
		textdianhua = findViewById(R.id.textdianhua);
		textQQ = findViewById(R.id.textQQ);

		cardre = findViewById(R.id.cardre);
		card = findViewById(R.id.card);

		// setOnClickListener makes each row clickable; initdata later turns a row off again when
		// its value is empty.
		reyouxiang.setOnClickListener(clickListener);
		reshouji.setOnClickListener(clickListener);
		redianhua.setOnClickListener(clickListener);
		reqq.setOnClickListener(clickListener);


		fahui.setOnClickListener(clickListener);

		findViewById(R.id.edit).setOnClickListener(clickListener);
		findViewById(R.id.delete).setOnClickListener(clickListener);
	}

	private final View.OnClickListener clickListener = new View.OnClickListener()
	{
		// One Intent field is shared by all clicks; each branch assigns a new one before starting
		// it.
		Intent intent;
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.edit:
					// 编辑模式
					enterEditMode();
					break;
				case R.id.delete:
					// 删除按钮
					deleteContact();
					break;
				case R.id.fahui:
					onBackPressed();
					break;
				case R.id.reyouxiang:
					// The null check covers a contact that is not loaded yet; empty values are
					// kept out by the row being non-clickable instead.
					if(attn1.getEmail()!=null){
						intent = new Intent(Intent.ACTION_SENDTO);
						intent.setData(Uri.parse("mailto:" + attn1.getEmail()));
						startActivity(intent);
					}
					break;
				case R.id.reshouji:
					if(attn1.getMobile()!=null){
						// The record screen is opened before dialing; the listener's later call to
						// toAddRecord returns early while that screen is still on top, so only one
						// copy opens.
						toPermission();
						toAddRecord();
						// ACTION_CALL throws SecurityException without CALL_PHONE, which is turned
						// into a toast below.
						intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + attn1.getMobile()));
						try {
							startActivity(intent);
						} catch (SecurityException e) {
							showToast("未获得拨打电话权限");
						}
					}
					break;
				case R.id.redianhua:
					if(attn1.getTel()!=null){
						toPermission();
						toAddRecord();
						intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + attn1.getTel()));
						try {
							startActivity(intent);
						} catch (SecurityException e) {
							showToast("未获得拨打电话权限");
						}
					}
					break;
				case R.id.reqq:
					if(attn1.getQq()!=null){
						// The chat link is opened only when the app for that package is installed;
						// the stored number is passed as uin.
						if (checkApkExist(LinkmaninfoActivity.this, "com.tencent.mobileqq")) {
							intent = new Intent(Intent.ACTION_VIEW,
									Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin="
											+ attn1.getQq() + "&version=1"));
							startActivity(intent);
						} else {
							showToast("本手机未安装QQ应用");
						}
					}
					break;
				default:
					break;
			}
		}
	};



	@Override
	protected void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		// The id source is chosen as in onCreate, but the extras branch here updates only cpid, so
		// cid keeps its earlier value.
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			Uri uri = intent.getData();
			if(uri!=null){
				cpid = uri.getQueryParameter("contactid");
				cid = uri.getQueryParameter("salecid");
			}
		}else{
			cpid = intent.getStringExtra("cpid");
		}
		initdata();
	}

	HelperVolley helpervolley;
	private void initdata() {

		// Appends the stored token and cpid as further query parameters to the base URL; this
		// local url hides the field of the same name.
		String url = Constants.OTHERCONTACTS_URL + "&token="
				+ SharePreferencesUtil.getInstance().getStringValue(Constants.USERTOKEN)
				+ "&cpid=" + cpid;
		request = new MyJsonObjectRequest(url,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// A response can arrive after the screen is closing; returning then keeps
						// it from touching views that are being torn down.
						if(isDestroyed() || isFinishing()){
							return;
						}
						Contactshowinfo contactshowinfo = JsonParser.getInstance()
								.convertJsonToObj(response.toString(),
										Contactshowinfo.class);
						// Only a result of 0 refreshes the views; any other value is just logged,
						// and the screen keeps what it showed before.
						if (contactshowinfo.getResult() == 0) { // 成功
							final Attn contact = contactshowinfo.getData()
									.getContact();
							attn1 = contact;
							name.setText(contact.getContactname().equals("") ? "未填写" : contact.getContactname());
							if (contact.getJobtitle() == null
									|| contact.getJobtitle().equals("")) {
								zhiwei.setText("未填写");
							} else {
								zhiwei.setText(contact.getJobtitle().equals("") ? "未填写" : contact.getJobtitle());
							}
							// Each non-empty field shows its value, keeps its row clickable and
							// shows its action icon; an empty one shows the placeholder, disables
							// the row and hides the icon.
							if (!contact.getEmail().equals(""))//邮箱
							{
								youxiang.setText(contact.getEmail());
								reyouxiang.setClickable(true);
								imageyx.setVisibility(View.VISIBLE);
							} else {
								youxiang.setText("未填写");
								reyouxiang.setClickable(false);
								imageyx.setVisibility(View.GONE);
							}
							if (!contact.getMobile().equals(""))//手机
							{
								shouji.setText(contact.getMobile());
								reshouji.setClickable(true);
								imagesj.setVisibility(View.VISIBLE);
							} else {
								shouji.setText("未填写");
								reshouji.setClickable(false);
								imagesj.setVisibility(View.GONE);
							}
							if (!contact.getTel().equals(""))//电话
							{
								dianhua.setText(contact.getTel());
								redianhua.setClickable(true);
								imagedh.setVisibility(View.VISIBLE);
							} else {
								dianhua.setText("未填写");
								redianhua.setClickable(false);
								imagedh.setVisibility(View.GONE);
							}
							if (!contact.getQq().equals(""))//qq
							{
								qq.setText(contact.getQq());
								reqq.setClickable(true);
								iamgeqq.setVisibility(View.VISIBLE);
							} else {
								qq.setText("未填写");
								reqq.setClickable(false);
								iamgeqq.setVisibility(View.GONE);
							}

							// A non-empty card URL is loaded with Glide, and tapping it opens
							// PhotoSeeActivity with the same URL; each reload sets a new listener.
							if(!contact.getImgs().equals("")) {//名片
								cardre.setVisibility(View.VISIBLE);
								Glide.with(LinkmaninfoActivity.this).load(contact.getImgs()).into(card);
								cardre.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										Intent intent = new Intent(LinkmaninfoActivity.this, PhotoSeeActivity.class);
										intent.putExtra("url",  contact.getImgs());
										startActivity(intent);
									}
								});

							} else {
								cardre.setVisibility(View.GONE);
							}

							// 添加人
							if ("宜选网".equals(contact.getAddname()))
							{
								// The add-name equal to the fixed string gets the first color, any
								// other name gets the second.
								tianjiaren.setTextColor(Color.parseColor("#FF348D"));
							} else
							{
								tianjiaren.setTextColor(Color.parseColor("#B1B1B1"));
							}
							tianjiaren.setText(contact.getAddname());

						} else {
							LogUtil.e(LinkmaninfoActivity.class.getName(), contactshowinfo.getMessage());
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						showToast(R.string.netbroken);
					}
				});
		// Caching is off, so every reload, including the one after an edit, goes to the server.
		request.setShouldCache(false);
		helpervolley.getRequestQueue().add(request);
	}

	public boolean checkApkExist(Context context, String packageName) {
		// A null or empty name returns false at once; otherwise the app counts as present when the
		// package manager finds its info and no NameNotFoundException is thrown.
		if (packageName == null || "".equals(packageName))
			return false;
		try {
			context.getPackageManager()
					.getApplicationInfo(packageName,
							PackageManager.GET_UNINSTALLED_PACKAGES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/*
	 * 发送网络请求，删除联系人
	 */
	private void doDeleteContact()
	{
		showLoadingDialog();
		// Deletes by cpid; the loading dialog stays up until the response or error callback closes
		// it.
		String url = Constants.deleteContact + "&token="
				+ SharePreferencesUtil.getInstance().getStringValue(Constants.USERTOKEN)
				+ "&id=" + cpid;
		MyJsonObjectRequest request = new MyJsonObjectRequest(
				url,
				new Response.Listener<JSONObject>()
				{
					@Override
					public void onResponse(JSONObject response)
					{
						if(isDestroyed() || isFinishing()){
							return;
						}
						cacelWaitingDialog();
						try {
							// A nonzero result closes the dialog but leaves the screen open with
							// no message.
							if (response.getInt("result") == 0)
							{
								showToast("删除成功");
								//通知联系人活动，自动更新数据
								Intentioner_dedialsActivity.needUpdate = true;
								finish();
							}
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				if(isDestroyed() || isFinishing()){
					return;
				}
				cacelWaitingDialog();
				showToast(error.getMessage());
			}
		});

		// The tag lets onDestroy cancel a pending delete so its callbacks do not run after the
		// screen is gone.
		request.setTag("contact");
		request.setShouldCache(false);
		HelperVolley.getInstance().getRequestQueue().add(request);
	}

	@Override
	protected void onDestroy() {
		// Removing the listener stops call-state changes from opening the record screen once this
		// screen is destroyed.
		HelperVolley.getInstance().getRequestQueue().cancelAll("contact");
		((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}

	/**
	 * 删除联系人，需要二次确认
	 */
	private void deleteContact()
	{

		// The delete request is sent only from the positive button; the negative button just
		// dismisses.
		AlertDialog ad = new AlertDialog.Builder(LinkmaninfoActivity.this)
				.setTitle("提示").setMessage("确定要删除该条联系人记录吗？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						doDeleteContact();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// 取消操作
					}
				}).create();

		ad.show();
	}


	// 转为编辑模式
	private void enterEditMode()
	{
		if (attn1 == null)
		{
			showToast(R.string.op_failed);
			return;
		}

		// Only the editable fields are copied, with cpid as the id and handed over as extra ori;
		// the card image and add-name are not carried.
		Contact contact = new Contact();
		contact.setContactname(attn1.getContactname());
		contact.setEmail(attn1.getEmail());
		contact.setId(cpid);
		contact.setJobtitle(attn1.getJobtitle());
		contact.setMobile(attn1.getMobile());
		contact.setQq(attn1.getQq());
		contact.setTel(attn1.getTel());

		Intent intent = new Intent(LinkmaninfoActivity.this,
				AddContactActivity.class);
		intent.putExtra("cid", cid);
		intent.putExtra("isAdd", false);
		intent.putExtra("hideDelete", true);
		intent.putExtra("ori",contact);
		// Request code 2012 is matched in onActivityResult, where RESULT_OK triggers a reload.
		this.startActivityForResult(intent, 2012);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Code 2012 is fully handled here and never reaches the base class; other codes do.
		if (2012 == requestCode)
		{
			if (Activity.RESULT_OK == resultCode)
			{
				//刷新数据
				initdata();
			}
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}



	private  PhoneStateListener mPhoneStateListener = new PhoneStateListener() {

	    @Override
	    public void onCallStateChanged(int state, String incomingNumber) {
	        super.onCallStateChanged(state, incomingNumber);

	        switch (state) {
	            case TelephonyManager.CALL_STATE_IDLE:
					// Example: dialing gives OFFHOOK, which sets the flag; hanging up gives IDLE,
					// so toAddRecord runs and clears the flag.
					if(hasOffHook) {
						toAddRecord();
					}
	                break;
	            case TelephonyManager.CALL_STATE_OFFHOOK:
					// Falls through to the RINGING break; a ringing call that is never answered
					// leaves the flag unset, so its return to idle opens nothing.
					hasOffHook = true;
	            case TelephonyManager.CALL_STATE_RINGING:
	                break;
	        }
	    }

	};

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Code 1 matches toPermission; both outcomes are left empty, so a denial shows only as the
		// toast when dialing.
		switch (requestCode){
			case  1:
				// 授权成功
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				} else {
					// 授权失败
				}
				break;
		}
	}

	@Override
	public void onBackPressed() {
		// When this is the only tracked activity, as when it is opened from a link, back opens
		// Intentioner_dedialsActivity for cid instead of just leaving.
		if (sActivityStack.size() == 1) {
			Intent main = new Intent(LinkmaninfoActivity.this, Intentioner_dedialsActivity.class);
	        main.putExtra("cid", cid);
	    	main.putExtra("ishighintion", true);
	        startActivity(main);
			finish();
		} else {
			finish();
		}
	}

	private void toAddRecord() {

		// Returns if the record screen is already on top, so it is not opened twice.
		if(AppUtil.isTopActivity(AddContactrecordActivity.class, this)){
			return;
		}

        // Users with role 1 or 3 never get the record screen.
        if(SharePreferencesUtil.getInstance().getUserRole() == 1 || SharePreferencesUtil.getInstance().getUserRole() == 3){
            return;
        }

		Intent intent = new Intent(LinkmaninfoActivity.this, AddContactrecordActivity.class);
		intent.putExtra("cp_id", cpid);
		intent.putExtra("cid", cid);
		intent.putExtra("contactName",attn1.getContactname());
		startActivity(intent);
		// The flag is cleared only when the screen opens; the early returns leave it as it was.
		hasOffHook = false;
	}
}
