/*
 * Builds a drop-down panel under an anchor view with two tabs: one lists visit statuses and the
 * other lists managers, each in a ListView with its own inner adapter. The constructor inflates
 * the layout, then runs findView, initView and initPopupWindow in that order, because the
 * listeners and adapters need the looked-up views and the window needs the inflated content.
 * Tapping a row passes that item to the StatusClick callback and closes the window. Which row is
 * shaded in each list depends only on the outer status and manager fields, and those change only
 * through setStatus and setManager.
 */
package com.obtania.salesmanage.ui.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obtania.salesmanage.R;
import com.obtania.salesmanage.model.ManagerTalkMeet;

import java.util.List;

public class TalkStatusManagerPopWindow {
    private final Context context;
    private final List<ManagerTalkMeet.Status> statusList;
    private final List<ManagerTalkMeet.Manager> managerList;

    private PopupWindow popupWindow;
    private ListView statusLv, managerLv;
    private LinearLayout statusLayout, managerLayout;
    private TalkStatusAdapter talkStatusAdapter;
    private TalkManagerAdapter talkManagerAdapter;
    private StatusClick statusClick;
    private final View anchor;

    /**
     * Each row's key in TalkStatusAdapter.getView is compared with this value by equals, and a row
     * is shaded only when they match.
     */
    private String status = "-999";                  //拜访状态
    /**
     * Tracks the open tab, 1 for statuses and 2 for managers, so a tap on the tab that is already
     * open changes nothing.
     */
    private int lable = 1;                           //筛选标签
    /**
     * Starts empty, and a manager row is shaded only when its key equals this string.
     */
    private String manager = "";                     //拜访负责人

    /**
     * The adapters read the given lists directly, since only references are kept, so the popup is
     * ready to show as soon as this returns.
     */
    public TalkStatusManagerPopWindow(Context context, List<ManagerTalkMeet.Status> statusList, List<ManagerTalkMeet.Manager> managerList, View anchor) {
        this.context = context;
        this.statusList = statusList;
        this.managerList = managerList;
        this.anchor = anchor;
        View view = LayoutInflater.from(context).inflate(R.layout.talk_status_pop_manager, null);
        findView(view);
        initView();
        initPopupWindow(view);
    }

    public PopupWindow getPopupWindow() {
        return popupWindow;
    }

    /**
     * Replaces the window used by show, dismiss and isShowing, while the content view built in the
     * constructor stays set on the earlier window.
     */
    public void setPopupWindow(PopupWindow popupWindow) {
        this.popupWindow = popupWindow;
    }

    private void findView(View view) {
        statusLv = view.findViewById(R.id.status_lv);
        managerLv = view.findViewById(R.id.manager_lv);
        statusLayout = view.findViewById(R.id.status_layout);
        managerLayout = view.findViewById(R.id.manager_layout);
    }

    /**
     * The two tab listeners keep one list visible and the other gone, shading the open tab. The
     * status tab counts as open at first because lable starts at 1.
     */
    private void initView() {
        statusLayout.setOnClickListener(view -> {
            if (1 != lable) {
                lable = 1;
                statusLayout.setBackgroundColor(Color.parseColor("#EEEEEE"));
                managerLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
                statusLv.setVisibility(View.VISIBLE);
                managerLv.setVisibility(View.GONE);
            }
        });
        managerLayout.setOnClickListener(view -> {
            if (2 != lable) {
                lable = 2;
                statusLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
                managerLayout.setBackgroundColor(Color.parseColor("#EEEEEE"));
                statusLv.setVisibility(View.GONE);
                managerLv.setVisibility(View.VISIBLE);
            }
        });
        talkStatusAdapter = new TalkStatusAdapter(context, statusList);
        statusLv.setAdapter(talkStatusAdapter);
        // The callback is optional, so with none set a tap only closes the window. The tapped
        // status is not stored, so the shading stays where it was until setStatus is called.
        statusLv.setOnItemClickListener((parent, view, position, id) -> {
            if (statusClick != null)
                statusClick.itemStatusClick(statusList.get(position));
            dismiss();
        });
        talkManagerAdapter = new TalkManagerAdapter(context, managerList);
        managerLv.setAdapter(talkManagerAdapter);
        managerLv.setOnItemClickListener((parent, view, position, id) -> {
            if (statusClick != null)
                statusClick.itemManagerClick(managerList.get(position));
            dismiss();
        });
        // With no managers the manager tab is hidden, so only the status list can be reached.
        if (managerList == null || managerList.size() == 0) {
            managerLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The window spans the full width, its height follows the content, and a half-transparent
     * black background sits behind it.
     */
    private void initPopupWindow(View view) {
        popupWindow = new PopupWindow(context);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#40000000")));
        popupWindow.setContentView(view);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public boolean isShowing() {
        return popupWindow.isShowing();
    }

    public void setStatusClick(StatusClick statusClick) {
        this.statusClick = statusClick;
    }

    public interface StatusClick {
        void itemStatusClick(ManagerTalkMeet.Status status);

        void itemManagerClick(ManagerTalkMeet.Manager manager);
    }

    public void dismiss() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    public void show() {
        popupWindow.showAsDropDown(anchor);
    }

    /**
     * Redraws the status list so getView checks each row's key against the new value. The value
     * should not be null, because getView calls equals on it.
     */
    public void setStatus(String status) {
        this.status = status;
        if (talkStatusAdapter != null) {
            talkStatusAdapter.notifyDataSetChanged();
        }
    }

    public void setManager(String manager) {
        this.manager = manager;
        if (talkManagerAdapter != null) {
            talkManagerAdapter.notifyDataSetChanged();
        }
    }

    class TalkStatusAdapter extends BaseAdapter {
        private final Context context;
        private final List<ManagerTalkMeet.Status> statusList;

        public TalkStatusAdapter(Context context, List<ManagerTalkMeet.Status> statusList) {
            this.context = context;
            this.statusList = statusList;
        }

        @Override
        public int getCount() {
            return statusList.size();
        }

        @Override
        public Object getItem(int position) {
            return statusList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A row is inflated and its views cached in a tagged ViewHolder only when no reused
            // row is given. Later calls read the holder back, and the background is set in both
            // branches so a reused row loses the shading of the item it showed before.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.list_item_talk, null);
                holder.title = convertView.findViewById(R.id.title);
                holder.layout = convertView.findViewById(R.id.layout);
                convertView.setTag(holder);
            } else holder = (ViewHolder) convertView.getTag();
            ManagerTalkMeet.Status status = statusList.get(position);
            holder.title.setText(status.getName());
            if (TalkStatusManagerPopWindow.this.status.equals(status.getKey())) {
                holder.layout.setBackgroundColor(Color.parseColor("#EEEEEE"));
            } else {
                holder.layout.setBackgroundColor(Color.parseColor("#FFFFFF"));
            }
            return convertView;
        }

        class ViewHolder {
            LinearLayout layout;
            TextView title;
        }
    }

    /**
     * Builds rows the same way as TalkStatusAdapter, but for managers, and checks each row against
     * the outer manager field.
     */
    class TalkManagerAdapter extends BaseAdapter {
        private final Context context;
        private final List<ManagerTalkMeet.Manager> managerList;

        public TalkManagerAdapter(Context context, List<ManagerTalkMeet.Manager> managerList) {
            this.context = context;
            this.managerList = managerList;
        }

        @Override
        public int getCount() {
            return managerList.size();
        }

        @Override
        public Object getItem(int position) {
            return managerList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.list_item_talk, null);
                holder.title = convertView.findViewById(R.id.title);
                holder.layout = convertView.findViewById(R.id.layout);
                convertView.setTag(holder);
            } else holder = (ViewHolder) convertView.getTag();
            ManagerTalkMeet.Manager manager = managerList.get(position);
            holder.title.setText(manager.getName());
            // For example, with manager set to "12", only the row whose key is "12" gets #EEEEEE,
            // and every other row is reset to white.
            if (TalkStatusManagerPopWindow.this.manager.equals(manager.getKey())) {
                holder.layout.setBackgroundColor(Color.parseColor("#EEEEEE"));
            } else {
                holder.layout.setBackgroundColor(Color.parseColor("#FFFFFF"));
            }
            return convertView;
        }

        class ViewHolder {
            LinearLayout layout;
            TextView title;
        }
    }
}
