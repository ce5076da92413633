/*
 * Wraps a PopupWindow that lists quit reasons under an anchor view and shades the one whose key
 * matches the current key. The inner adapter reads quitList and key from the outer object, so
 * setKey only has to notify it to repaint. A tap hands the tapped reason to the listener and then
 * closes the popup. The list is kept by reference, not copied.
 */
package com.obtania.salesmanage.ui.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obtania.salesmanage.R;
import com.obtania.salesmanage.model.GiveUpMeeting;

import java.util.List;

/**
 * Drop-down list of the reasons for quitting a meeting (same shape as TalkTimePopWindow). A pick
 * is reported through OnClickBack and then the window closes.
 */
public class GiveUpMeetingPopWindow {
    private final Context context;
    private final List<GiveUpMeeting.Quit> quitList;
    private final View anchor;
    private final PopupWindow popupWindow;
    private final QuitAdapter quitAdapter;
    private OnClickBack onClickBack;
    /**
     * Selected reason key; a row is shaded only on an exact match, so it must never be null.
     */
    private String key = "-999";

    public GiveUpMeetingPopWindow(Context context, List<GiveUpMeeting.Quit> quitList, View anchor) {
        this.context = context;
        this.quitList = quitList;
        this.anchor = anchor;
        View view = LayoutInflater.from(context).inflate(R.layout.talk_status_pop, null);
        ListView listView = view.findViewById(R.id.status_lv);
        quitAdapter = new QuitAdapter();
        listView.setAdapter(quitAdapter);
        listView.setOnItemClickListener((parent, v, position, id) -> {
            // The callback runs before dismiss(), so isShowing() is still true inside it.
            if (onClickBack != null) onClickBack.itemClick(quitList.get(position));
            dismiss();
        });
        popupWindow = new PopupWindow(context);
        popupWindow.setContentView(view);
        // Full width and content height let the list span the screen below the anchor.
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // An empty BitmapDrawable replaces the popup's default background.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
    }

    public boolean isShowing() {
        return popupWindow.isShowing();
    }

    public void dismiss() {
        popupWindow.dismiss();
    }

    public void show() {
        // showAsDropDown places the popup just below the anchor's bottom edge.
        popupWindow.showAsDropDown(anchor);
    }

    /** Only moves the highlight; OnClickBack is not called. */
    public void setKey(String key) {
        this.key = key;
        quitAdapter.notifyDataSetChanged();
    }

    public void setOnClickBack(OnClickBack onClickBack) {
        this.onClickBack = onClickBack;
    }

    public interface OnClickBack {
        void itemClick(GiveUpMeeting.Quit quit);
    }

    class QuitAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return quitList.size();
        }

        @Override
        public Object getItem(int position) {
            return quitList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable ids, so the position serves as the id.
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
            GiveUpMeeting.Quit quit = quitList.get(position);
            holder.title.setText(quit.getValue());
            // The background is set on every bind because a recycled row may still carry the
            // previous row's shading. For example, with key "2" only the reason whose key is "2"
            // turns #EEEEEE, and all others are white.
            holder.layout.setBackgroundColor(Color.parseColor(key.equals(quit.getKey()) ? "#EEEEEE" : "#FFFFFF"));
            return convertView;
        }

        class ViewHolder {
            LinearLayout layout;
            TextView title;
        }
    }
}
