package com.obtania.salesmanage.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.appbar.AppBarLayout;
import com.obtania.salesmanage.BaseFragment;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.base.BaseRecyclerAdapter;
import com.obtania.salesmanage.base.RecyclerViewDivider;
import com.obtania.salesmanage.base.ViewHolder;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.model.RecommendCompanyBean;
import com.obtania.salesmanage.ui.activity.AccountActivity;
import com.obtania.salesmanage.ui.activity.ActivityMynotices;
import com.obtania.salesmanage.ui.activity.Intentioner_dedialsActivity;
import com.obtania.salesmanage.ui.activity.NearByActivity;
import com.obtania.salesmanage.ui.activity.QuickSearchActivity;
import com.obtania.salesmanage.ui.activity.SearchActivityNew;
import com.obtania.salesmanage.ui.view.ContactPlanDialog;
import com.obtania.salesmanage.ui.view.PlanCalendarView;
import com.obtania.salesmanage.ui.view.RefreshView;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.SharePreferencesUtil;
import com.krt.refreshcontainerlib.IRefreshChecker;
import com.krt.refreshcontainerlib.IRefreshLoadMoreCallback;
import com.krt.refreshcontainerlib.RefreshContainer;
import com.krt.refreshcontainerlib.extra.OrdinaryRefreshStyle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Home screen showing the user header, unread-notice badge, plan calendar and a pull-to-refresh
 * list of recommended companies. The user-info and recommend requests run in parallel and complete
 * independently.
 */
public class MainFragmentNew extends BaseFragment
{
    private RefreshContainer refreshContainer;
    private AppBarLayout appBarLayout;
    private RecyclerView recyclerView;
    private PlanCalendarView planCalendarView;
    private Adapter adapter;
    /**
     * Kept in sync by the offset listener in initRefreshContainer. Pull-to-refresh is allowed only
     * while this is true.
     */
    private boolean isAppBarFullExpand = true;
    /**
     * Spins the loading icon as rotation degrees 0..359. With the 700 ms duration, infinite repeat
     * and RESTART mode, it makes one full turn every 700 ms and then jumps back to 0.
     */
    private final ValueAnimator nextDataAnimator = ObjectAnimator.ofInt(0, 359);
    private View notifyIndicator;
    private ImageView avatar;
    private TextView name;
    private View empty_recommend;
    private View next_data_btn, indicate_next_data_loading;
    /**
     * Time of the last notify-count request. Used to throttle onResume fetches to one per minute.
     */
    private long lastResumeTime = 0;

    public interface CheckAllPhonePlanListener
    {
        void onClick(String vtoken, String date);

        void onClickVisitPlan(String vtoken);
    }

    private CheckAllPhonePlanListener mCheckAllPhonePlanListener;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.fragment_main_new, container, false);
        Listener listener = new Listener();

        root.findViewById(R.id.quick_search).setOnClickListener(listener);
        root.findViewById(R.id.enter_map).setOnClickListener(listener);
        root.findViewById(R.id.enter_search).setOnClickListener(listener);
        root.findViewById(R.id.notify).setOnClickListener(listener);
        notifyIndicator = root.findViewById(R.id.notify_new);
        avatar = root.findViewById(R.id.avatar_user);
        name = root.findViewById(R.id.name_user);
        avatar.setOnClickListener(listener);
        name.setOnClickListener(listener);
        name.setText(SharePreferencesUtil.getInstance().getStringValue(Constants.CACHEINPUTUSERNAME));
        showAvatar(SharePreferencesUtil.getInstance().getStringValue(Constants.CACHE_USER_AVATAR));
        empty_recommend = root.findViewById(R.id.empty_recommend);
        recyclerView = root.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(root.getContext(), RecyclerView.VERTICAL, false));
        // 10 dp converted to pixels. For example, density 3.0 gives a 30 px divider.
        recyclerView.addItemDecoration(new RecyclerViewDivider((int) (root.getContext().getResources().getDisplayMetrics().density * 10), 0));
        adapter = new Adapter();
        adapter.setClickable(false);
        recyclerView.setAdapter(adapter);
        refreshContainer = root.findViewById(R.id.refresh_container);
        appBarLayout = refreshContainer.findViewById(R.id.app_bar);
        initRefreshContainer();
        planCalendarView = appBarLayout.findViewById(R.id.plan_calendar_view);
        // Forwards taps to whatever listener the host has set at tap time, so the host may set it
        // after the view is created. Null-checked because onDestroyView clears it.
        planCalendarView.setCheckAllClickListener(new CheckAllPhonePlanListener()
        {
            @Override
            public void onClick(String vtoken, String date)
            {
                if (mCheckAllPhonePlanListener != null)
                    mCheckAllPhonePlanListener.onClick(vtoken, date);
            }

            @Override
            public void onClickVisitPlan(String vtoken)
            {
                if (mCheckAllPhonePlanListener != null)
                    mCheckAllPhonePlanListener.onClickVisitPlan(vtoken);
            }
        });
        next_data_btn = appBarLayout.findViewById(R.id.next_data);
        next_data_btn.setOnClickListener(listener);
        indicate_next_data_loading = appBarLayout.findViewById(R.id.indicate_next_data_loading);
        nextDataAnimator.setInterpolator(new LinearInterpolator());
        nextDataAnimator.setRepeatCount(ValueAnimator.INFINITE);
        nextDataAnimator.setRepeatMode(ValueAnimator.RESTART);
        nextDataAnimator.setDuration(700);
        nextDataAnimator.addListener(new AnimatorListenerAdapter()
        {
            // End and cancel both reset the rotation so the icon always stops upright.
            @Override
            public void onAnimationEnd(Animator animation)
            {
                indicate_next_data_loading.setRotation(0);
            }

            @Override
            public void onAnimationCancel(Animator animation)
            {
                indicate_next_data_loading.setRotation(0);
            }
        });
        nextDataAnimator.addUpdateListener((animator ->
        {
            Object val = animator.getAnimatedValue();
            if (val instanceof Integer)
                indicate_next_data_loading.setRotation((int) val);
        }));
        // The first load shows the blocking loading dialog.
        refresh();
        return root;
    }

    @Override
    public void onDestroyView()
    {
        // Stops the infinite spin. Its cancel listener puts the icon back to rotation 0.
        nextDataAnimator.cancel();
        mCheckAllPhonePlanListener = null;
        if (null != contactPlanDialog)
            contactPlanDialog.dismiss();
        contactPlanDialog = null;
        if (null != retryAlertDialog)
            retryAlertDialog.dismiss();
        retryAlertDialog = null;
        // These tags must match the setTag calls in the request methods. Cancelling here keeps
        // late responses from touching views that no longer exist.
        HelperVolley.getInstance().getRequestQueue().cancelAll("refreshNotifyCount");
        HelperVolley.getInstance().getRequestQueue().cancelAll("getMainFragmentData");
        HelperVolley.getInstance().getRequestQueue().cancelAll("getMainFragmentUserData");
        recommendRequestState.isLoading = false;
        userRequestState.isLoading = false;
        super.onDestroyView();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        refreshNotifyCount();
    }

    public void refreshNotifyCount()
    {
        refreshNotifyCount(false);
    }

    public void refreshNotifyCount(boolean flush)
    {
        long now = System.currentTimeMillis();
        // The window is 1000 * 60 = 60000 ms. If the fragment resumes at t and again at t+30s, the
        // second fetch is skipped. A flush call always goes through and restarts the window.
        if (!flush && (now - lastResumeTime < (1000 * 60)))
            return;
        lastResumeTime = now;
        Log.e("MainFragment", "---Get notify count---");
        String url = Constants.USER_URL + "&token=" + SharePreferencesUtil.getInstance().getStringValue(Constants.USERTOKEN);
        MyJsonObjectRequest request = new MyJsonObjectRequest(url, response ->
        {
            try
            {
                // Success is result "0". A missing result reads as "" and counts as an error.
                if ("0".equals(response.optString("result", "")))
                {
                    JSONObject data = response.optJSONObject("data");
                    if (null != data)
                    {
                        // The badge shows only for a positive unread count. A missing field reads
                        // as 0 and hides it.
                        notifyIndicator.setVisibility(data.optInt("no_read_num", 0) > 0 ? View.VISIBLE : View.GONE);
                    }
                } else
                {
                    Log.e("MainFragment", "---Refresh notify count error 2--- " + response.optString("message", "error"));
                }
            } catch (Exception e)
            {
                e.printStackTrace();
                Log.e("MainFragment", "---Refresh notify count error--- " + e.getMessage());
            }

        }, error -> Log.e("MainFragment", "---Refresh notify count error 1--- " + error.getMessage()));
        // Cache is off so each unread count comes from the server.
        request.setShouldCache(false);
        request.setTag("refreshNotifyCount");
        HelperVolley.getInstance().getRequestQueue().add(request);
    }

    private void initRefreshContainer()
    {
        // An offset of 0 means the app bar is fully expanded. Any collapse gives a negative
        // offset.
        appBarLayout.addOnOffsetChangedListener((AppBarLayout appBarLayout1, int verticalOffset) -> isAppBarFullExpand = verticalOffset == 0);
        RefreshView refreshView = new RefreshView(refreshContainer.getContext());
        refreshContainer.setEnableRefresh(true)
                .setEnableLoadMore(false)
                .setDuration(320)
                .setRefreshStyle(new OrdinaryRefreshStyle())
                .setRefreshChecker(new IRefreshChecker()
                {
                    @Override
                    public boolean checkCanDoRefresh(RefreshContainer container, View content)
                    {
                        // Only a fully expanded app bar may start a refresh. Otherwise a downward
                        // drag must first scroll the app bar open.
                        return isAppBarFullExpand;
                    }

                    @Override
                    public boolean checkCanDoLoadMore(RefreshContainer container, View content)
                    {
                        return false;
                    }
                })
                .setRefreshView(refreshView)
                .setRefreshLoadMoreCallback(new IRefreshLoadMoreCallback()
                {
                    @Override
                    public void onRefresh()
                    {
                        refresh(false);
                    }

                    @Override
                    public void onLoadMore()
                    {
                        // no more
                    }
                })
                .execute();
    }

    public void setOnCheckAllPhonePlanClickListener(CheckAllPhonePlanListener l)
    {
        mCheckAllPhonePlanListener = l;
    }

    private android.app.AlertDialog retryAlertDialog;
    private ContactPlanDialog contactPlanDialog;

    private void showRetry(String msg)
    {
        FragmentActivity fragmentActivity = getActivity();
        // A dialog cannot be shown on a missing, finishing or destroyed activity, so failures in
        // that state are silently dropped.
        if (null == fragmentActivity || fragmentActivity.isDestroyed() || fragmentActivity.isFinishing())
            return;
        // At most one retry dialog. When both requests fail in one refresh, only the first message
        // is shown. The dismiss listener clears the field so a later failure can show again.
        if (null != retryAlertDialog && retryAlertDialog.isShowing())
            return;
        retryAlertDialog = new android.app.AlertDialog.Builder(fragmentActivity)
                .setTitle("提示")
                .setMessage(null == msg ? "数据加载失败，请重试" : msg)
                .setOnDismissListener(dialog -> retryAlertDialog = null)
                .setPositiveButton("重试", (dialog, which) -> refresh())
                .setNegativeButton("取消", (dialog, which) -> {
                })
                .create();
        retryAlertDialog.setCanceledOnTouchOutside(false);
        retryAlertDialog.setCancelable(true);
        retryAlertDialog.show();
    }

    private long lastClickTime = 0;

    private class Listener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            long now = System.currentTimeMillis();
            // One timestamp is shared by every view using this listener. Any second tap within
            // 1500 ms is dropped, even on a different button. For example, avatar then search 1 s
            // later opens only the account screen.
            if (now - lastClickTime < 1500)
                return;
            lastClickTime = now;
            switch (v.getId())
            {
                case R.id.avatar_user:
                case R.id.name_user:
                {
                    v.getContext().startActivity(new Intent(v.getContext(), AccountActivity.class));
                }
                break;
                case R.id.quick_search:
                {
                    v.getContext().startActivity(new Intent(v.getContext(), QuickSearchActivity.class));
                }
                break;
                case R.id.enter_map:
                {
                    Intent mapintent = new Intent(v.getContext(), NearByActivity.class);
                    v.getContext().startActivity(mapintent);
                }
                break;
                case R.id.enter_search:
                {
                    v.getContext().startActivity(new Intent(v.getContext(), SearchActivityNew.class));
                }
                break;
                case R.id.notify:
                {
                    MainFragmentNew.this.startActivityForResult(new Intent(getActivity(), ActivityMynotices.class), 1000);
                }
                break;
                case R.id.next_data:
                {
                    // Cancel before start so the spin restarts from 0 on every tap. The cancel
                    // listener resets the rotation.
                    nextDataAnimator.cancel();
                    nextDataAnimator.start();
                    // Stays disabled until the recommend request succeeds or fails, because
                    // getRecommendData's callbacks re-enable it. The 300 ms delay only makes the
                    // spinner visible before the request is sent.
                    next_data_btn.setEnabled(false);
                    next_data_btn.postDelayed(() -> getRecommendData(), 300);//假加载
                }
                break;
            }
        }
    }

    /**
     * Called by both request callbacks after each clears its own isLoading flag. The loading
     * dialog and the refresh indicator end only once neither request is still in flight. If the
     * flags were cleared after this call, the indicator would never stop.
     */
    private void onRequestCompleted()
    {
        if (!recommendRequestState.isLoading && !userRequestState.isLoading)
        {
            cacelWaitingDialog();
            refreshContainer.setWorkCompleted();
        }
    }

    public void refresh()
    {
        refresh(true);
    }

    /**
     * Pull-to-refresh passes false because the container shows its own indicator. Button and
     * initial loads pass true.
     */
    private void refresh(boolean isShowDialog)
    {
        if (isShowDialog)
            showLoadingDialog(null);
        getUserInfo();
        getRecommendData();
    }

    private final RequestState userRequestState = new RequestState();
    private final RequestState recommendRequestState = new RequestState();

    private void getRecommendData()
    {
        // A second call while a request is in flight is ignored. The spinner and button state are
        // then settled by the callbacks of the request already running.
        if (recommendRequestState.isLoading)
            return;
        recommendRequestState.isLoading = true;
        next_data_btn.setEnabled(false);
        String url = Constants.BASE_URL + "recommended&token=" + SharePreferencesUtil.getInstance().getStringValue(Constants.USERTOKEN);
        MyJsonObjectRequest request = new MyJsonObjectRequest(url, response ->
        {
            // Clear the flag and re-enable the button before onRequestCompleted and before
            // parsing. A parse exception must not leave the state stuck at loading.
            recommendRequestState.isLoading = false;
            next_data_btn.setEnabled(true);

            nextDataAnimator.cancel();
            onRequestCompleted();
            try
            {
                if ("0".equals(response.optString("result", "")))
                {
                    adapter.setData(RecommendCompanyBean.convert(response));
                    adapter.notifyDataSetChanged();
                    // Scrolls to the top only when there is an item at position 0.
                    if (adapter.getItemCount() > 0)
                        recyclerView.scrollToPosition(0);
                    // The empty view is shown only when the new list has no items.
                    empty_recommend.setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
                } else
                {
                    showRetry(response.optString("message", "Error"));
                }
            } catch (Exception e)
            {
                e.printStackTrace();
                showRetry(null);
            }
        }, error ->
        {
            recommendRequestState.isLoading = false;
            next_data_btn.setEnabled(true);
            nextDataAnimator.cancel();
            onRequestCompleted();
            showRetry(null);
        });
        request.setShouldCache(false);
        request.setTag("getMainFragmentData");
        HelperVolley.getInstance().getRequestQueue().add(request);
    }

    private void getUserInfo()
    {
        if (userRequestState.isLoading)
            return;
        userRequestState.isLoading = true;
        String url = Constants.BASE_URL + "userinfo&token=" + SharePreferencesUtil.getInstance().getStringValue(Constants.USERTOKEN);
        MyJsonObjectRequest request = new MyJsonObjectRequest(url, response ->
        {
            userRequestState.isLoading = false;
            onRequestCompleted();
            try
            {
                if ("0".equals(response.optString("result", "")))
                {
                    JSONObject obj1 = response.optJSONObject("data");
                    if (null != obj1)
                    {
                        JSONObject obj2 = obj1.optJSONObject("user_info");
                        if (null != obj2)
                        {
                            name.setText(obj2.optString("u_name", "-"));
                            String imgUrl = obj2.optString("u_profile_img", "");
                            // Only a non-empty URL replaces the cached avatar, so an empty value
                            // keeps the previous picture.
                            if (null != imgUrl && imgUrl.length() > 0)
                            {
                                SharePreferencesUtil.getInstance().savaKeyValue(Constants.CACHE_USER_AVATAR, imgUrl);
                                showAvatar(imgUrl);
                            }
                        }
                    }
                    // Runs for every successful response, even when data or user_info is absent.
                    planCalendarView.setPlanOnWeekDay(RecommendCompanyBean.convertUserInfo(response));
                } else
                {
                    showRetry(response.optString("message", "Error"));
                }
            } catch (Exception e)
            {
                e.printStackTrace();
                showRetry(null);
            }
        }, error ->
        {
            userRequestState.isLoading = false;
            onRequestCompleted();
            showRetry(null);
        });
        request.setShouldCache(false);
        request.setTag("getMainFragmentUserData");
        HelperVolley.getInstance().getRequestQueue().add(request);
    }

    private void showAvatar(String url)
    {
        Glide.with(this).load(url).placeholder(R.drawable.touxiang).circleCrop().into(avatar);
    }

    private class Adapter extends BaseRecyclerAdapter<RecommendCompanyBean, List<RecommendCompanyBean>>
    {

        @Override
        protected List<RecommendCompanyBean> getList()
        {
            return new ArrayList<>();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            ViewHolder holder = super.onCreateViewHolder(parent, viewType);
            holder.getView(R.id.add_plan).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Only one contact-plan dialog at a time. A new tap dismisses the previous one
                    // first.
                    if (null != contactPlanDialog)
                        contactPlanDialog.dismiss();
                    FragmentActivity fragmentActivity = getActivity();
                    if (null == fragmentActivity || fragmentActivity.isDestroyed() || fragmentActivity.isFinishing())
                        return;
                    // The position is read at click time, not bind time, because the holder is
                    // reused for other rows.
                    RecommendCompanyBean bean = getDataAt(holder.getAdapterPosition());
                    contactPlanDialog = new ContactPlanDialog(fragmentActivity);
                    contactPlanDialog.setRequestCallback(new ContactPlanDialog.RequestCallback()
                    {
                        @Override
                        public void onStart()
                        {
                            showLoadingDialog("");
                        }

                        @Override
                        public Activity getActivity()
                        {
                            return fragmentActivity;
                        }

                        @Override
                        public void toast(String msg)
                        {
                            showToast(msg);
                        }

                        @Override
                        public void onGetError(String msg, String json)
                        {

                        }

                        @Override
                        public void onSaveError(String msg)
                        {

                        }

                        @Override
                        public void onFinally()
                        {
                            cacelWaitingDialog();
                        }
                    });
                    contactPlanDialog.getPlanContact(bean.cid);
                }
            });
            return holder;
        }

        @Override
        protected void onBindData(ViewHolder holder, int position, RecommendCompanyBean itemData)
        {
            holder.setText(R.id.company_name, itemData.companyName);
            holder.setText(R.id.reason, itemData.reason);
            holder.setText(R.id.company_level, itemData.level);
            // Only the first three entries are displayed, in the fixed order last contact, phone
            // record, visit record. Extra entries are ignored.
            holder.setText(R.id.last_contact_tag, "");
            holder.setText(R.id.last_contact, "");
            holder.setText(R.id.phone_record_tag, "");
            holder.setText(R.id.phone_record, "");
            holder.setText(R.id.visit_record_tag, "");
            holder.setText(R.id.visit_record, "");
            for (int i = 0; i < itemData.contents.size(); i++)
            {
                RecommendCompanyBean.KV kv = itemData.contents.get(i);
                if (i == 0)
                {
                    holder.setText(R.id.last_contact_tag, kv.k);
                    holder.setText(R.id.last_contact, kv.v);
                } else if (1 == i)
                {
                    holder.setText(R.id.phone_record_tag, kv.k);
                    holder.setText(R.id.phone_record, kv.v);
                } else if (2 == i)
                {
                    holder.setText(R.id.visit_record_tag, kv.k);
                    holder.setText(R.id.visit_record, kv.v);
                }
            }
            holder.getView(R.id.add_plan).setEnabled(itemData.canAdd);
        }

        @Override
        protected void onItemClick(int position, RecommendCompanyBean itemData, ViewHolder holder)
        {
            Intent intent = new Intent(getActivity(), Intentioner_dedialsActivity.class);
            intent.putExtra("cid", itemData.cid);
            startActivity(intent);
        }

        @Override
        protected int getLayoutId(int viewType)
        {
            return R.layout.layout_item_recommend_company;
        }
    }

    /**
     * In-flight flag for one request type. It blocks duplicate requests and lets
     * onRequestCompleted tell when both have finished.
     */
    private static class RequestState
    {
        public boolean isLoading = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 1000 matches the request code used when opening the notices screen. Returning from it
        // forces a count refresh that bypasses the one-minute throttle.
        if (1000 == requestCode)
        {
            refreshNotifyCount(true);
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }
}
