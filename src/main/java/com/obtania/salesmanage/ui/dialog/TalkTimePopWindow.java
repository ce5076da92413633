/*
 * Builds a one-list drop-down, shown under an anchor view, for choosing a TalkMeet.TimeKey. The
 * constructor inflates the content, finds the list, wires its adapter and tap listener, and only
 * then wraps the content in a PopupWindow. A tap sends the item to the TimeOnclick callback and
 * closes the window. The shaded row follows the timeKey field alone, which the caller moves with
 * setTimeKey after handling a pick.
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
import com.obtania.salesmanage.model.TalkMeet;

import java.util.List;

public class TalkTimePopWindow {
    private final Context context;
    private final List<TalkMeet.TimeKey> timeKeys;
    private PopupWindow popupWindow;
    private ListView statusLv;
    private TalkTimeAdapter talkTimeAdapter;
    /**
     * Matched with equals against each row's key when rows are drawn. No row is shaded unless one
     * key equals it, and taps never change it.
     */
    private String timeKey = "-999";
    private final View anchor;

    /**
     * May stay null, in which case a tap just dismisses the window.
     */
    TimeOnclick timeOnclick;

    public TalkTimePopWindow(Context context, List<TalkMeet.TimeKey> timeKeys, View anchor) {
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

    /**
     * Swaps the window that show, dismiss and isShowing use, but the list built in the constructor
     * remains the content of the earlier window.
     */
    public void setPopupWindow(PopupWindow popupWindow) {
        this.popupWindow = popupWindow;
    }

    private void findView(View view) {
        statusLv = view.findViewById(R.id.status_lv);
    }

    private void initView() {
        talkTimeAdapter = new TalkTimeAdapter(context, timeKeys);
        statusLv.setAdapter(talkTimeAdapter);
        // Reports the tapped item first and then closes the window, whether or not a callback is
        // set.
        statusLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (timeOnclick != null) timeOnclick.itemClick(timeKeys.get(position));
                dismiss();
            }
        });
    }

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
        private final List<TalkMeet.TimeKey> timeKeys;

        public TalkTimeAdapter(Context context, List<TalkMeet.TimeKey> timeKeys) {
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
         * Inflates a row and tags it with a ViewHolder only when no reused row is given. Each call
         * resets the background to shaded or white, so recycled rows never keep stale shading.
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
            TalkMeet.TimeKey timeKey = timeKeys.get(position);
            holder.title.setText(timeKey.getName());
            if (TalkTimePopWindow.this.timeKey.equals(timeKey.getKey())) {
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
     * Stores the key and redraws the list so getView re-checks every row. Because getView calls
     * equals on this value, it should not be null.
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
     * Shows the window directly under the anchor passed in at construction.
     */
    public void show() {
        popupWindow.showAsDropDown(anchor);
    }

    public interface TimeOnclick {
        void itemClick(TalkMeet.TimeKey timeKey);
    }
}
