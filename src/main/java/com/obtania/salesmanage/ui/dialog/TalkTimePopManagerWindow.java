/*
 * Builds a one-list drop-down, shown under an anchor view, for picking one of the
 * ManagerTalkMeet.TimeKey items. The constructor inflates the layout, finds the list, attaches the
 * adapter and click listener, and then builds the PopupWindow, in that order. A tap passes the
 * chosen item to the TimeOnclick callback and closes the window. Which row is shaded depends only
 * on the timeKey field, which changes only through setTimeKey.
 */
package com.obtania.salesmanage.ui.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obtania.salesmanage.R;
import com.obtania.salesmanage.model.ManagerTalkMeet;

import java.util.List;

public class TalkTimePopManagerWindow {
    private final Context context;
    private final List<ManagerTalkMeet.TimeKey> timeKeys;
    private PopupWindow popupWindow;
    private ListView statusLv;
    private TalkTimeAdapter talkTimeAdapter;
    /**
     * Each row's key in getView is compared with this by equals, and only a matching row is
     * shaded. A tap does not change it.
     */
    private String timeKey = "-999";
    private final View anchor;
    /**
     * Optional, and if it is left null a tap only closes the window.
     */
    TimeOnclick timeOnclick;

    public TalkTimePopManagerWindow(Context context, List<ManagerTalkMeet.TimeKey> timeKeys, View anchor) {
        this.context = context;
        this.timeKeys = timeKeys;
        this.anchor = anchor;
        View view = LayoutInflater.from(context).inflate(R.layout.talk_status_pop, null);
        findView(view);
        initView();
        initPopupWindow(view);
    }

    public PopupWindow getPopupWindow() {
        return popupWindow;
    }

    private void findView(View view) {
        statusLv = view.findViewById(R.id.status_lv);
    }

    private void initView() {
        talkTimeAdapter = new TalkTimeAdapter(context, timeKeys);
        statusLv.setAdapter(talkTimeAdapter);
        // The callback gets the tapped item before dismiss runs, so it is called while the window
        // is still showing.
        statusLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (timeOnclick != null) timeOnclick.itemClick(timeKeys.get(position));
                dismiss();
            }
        });
    }

    /**
     * Full width, height wrapping the list, with a half-transparent black background.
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

    class TalkTimeAdapter extends BaseAdapter {
        private final Context context;
        private final List<ManagerTalkMeet.TimeKey> timeKeys;

        public TalkTimeAdapter(Context context, List<ManagerTalkMeet.TimeKey> timeKeys) {
            this.context = context;
            this.timeKeys = timeKeys;
        }

        @Override
        public int getCount() {
            return timeKeys.size();
        }

        @Override
        public Object getItem(int position) {
            return timeKeys.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * A row is inflated and its views cached in a tagged ViewHolder only when no reused row is
         * given. The background is set in both branches so a reused row drops the shading of the
         * item it showed before.
         */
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
            ManagerTalkMeet.TimeKey timeKey = timeKeys.get(position);
            holder.title.setText(timeKey.getName());
            if (TalkTimePopManagerWindow.this.timeKey.equals(timeKey.getKey())) {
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

    public String getTimeKey() {
        return timeKey;
    }

    /**
     * Redraws the list so the row whose key equals the new value is shaded. getView calls equals
     * on this value, so it should not be null.
     */
    public void setTimeKey(String timeKey) {
        this.timeKey = timeKey;
        if (talkTimeAdapter != null) {
            talkTimeAdapter.notifyDataSetChanged();
        }
    }

    public void dismiss() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    public void setTimeOnclick(TimeOnclick timeOnclick) {
        this.timeOnclick = timeOnclick;
    }

    /**
     * Drops the window just below the anchor given to the constructor. Since the window is built
     * there, this can be called right after construction.
     */
    public void show() {
        popupWindow.showAsDropDown(anchor);
    }

    public interface TimeOnclick {
        void itemClick(ManagerTalkMeet.TimeKey timeKey);
    }
}
