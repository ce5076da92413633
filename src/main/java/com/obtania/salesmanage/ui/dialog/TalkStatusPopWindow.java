/*
 * Wraps a PopupWindow that lists meeting statuses under an anchor view and shades the one whose
 * key matches the current status. The inner adapter reads statusList and status from the outer
 * object, so setStatus only needs to notify it. A tap passes the tapped status to the listener and
 * then closes the popup. getPopupWindow exposes the underlying window for callers that need more
 * than show, dismiss and isShowing.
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
import com.obtania.salesmanage.model.TalkMeet;

import java.util.List;

/**
 * Drop-down list of TalkMeet.Status entries (the sales variant of TalkStatusManagerPopWindow,
 * without the owner tab). A pick is reported through StatusClick and then the window closes.
 */
public class TalkStatusPopWindow {
    private final Context context;
    private final List<TalkMeet.Status> statusList;
    private final View anchor;
    private final PopupWindow popupWindow;
    private final TalkStatusAdapter talkStatusAdapter;
    private StatusClick statusClick;
    /**
     * Selected status key; a row is shaded only on an exact match, so it must never be null.
     */
    private String status = "-999";

    public TalkStatusPopWindow(Context context, List<TalkMeet.Status> statusList, View anchor) {
        this.context = context;
        this.statusList = statusList;
        this.anchor = anchor;
        View view = LayoutInflater.from(context).inflate(R.layout.talk_status_pop, null);
        ListView statusLv = view.findViewById(R.id.status_lv);
        talkStatusAdapter = new TalkStatusAdapter();
        statusLv.setAdapter(talkStatusAdapter);
        statusLv.setOnItemClickListener((parent, v, position, id) -> {
            // The listener runs before dismiss(), so isShowing() is still true while it handles
            // the pick. With no listener set, a tap only closes the popup.
            if (statusClick != null)
                statusClick.itemStatusClick(statusList.get(position));
            dismiss();
        });
        popupWindow = new PopupWindow(context);
        popupWindow.setContentView(view);
        // Full width and content height let the list span the screen under the anchor.
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // An empty BitmapDrawable replaces the popup's default background.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
    }

    public PopupWindow getPopupWindow() {
        return popupWindow;
    }

    public boolean isShowing() {
        return popupWindow.isShowing();
    }

    public void setStatusClick(StatusClick statusClick) {
        this.statusClick = statusClick;
    }

    public interface StatusClick {
        void itemStatusClick(TalkMeet.Status status);
    }

    public void dismiss() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    public void show() {
        // showAsDropDown places the popup just below the anchor's bottom edge.
        popupWindow.showAsDropDown(anchor);
    }

    /**
     * Only moves the highlight and does not fire StatusClick.
     */
    public void setStatus(String status) {
        this.status = status;
        talkStatusAdapter.notifyDataSetChanged();
    }

    class TalkStatusAdapter extends BaseAdapter {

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
            // Positions double as ids, since statuses carry no numeric id here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated only when no recycled view is offered. Its views are looked up
            // once and kept in the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.list_item_talk, null);
                holder.title = convertView.findViewById(R.id.title);
                holder.layout = convertView.findViewById(R.id.layout);
                convertView.setTag(holder);
            } else holder = (ViewHolder) convertView.getTag();
            TalkMeet.Status s = statusList.get(position);
            holder.title.setText(s.getName());
            // Shading is reapplied on every bind because rows are recycled. With status "3", only
            // the row whose key equals "3" turns #EEEEEE, and a row with a null key stays white.
            holder.layout.setBackgroundColor(Color.parseColor(status.equals(s.getKey()) ? "#EEEEEE" : "#FFFFFF"));
            return convertView;
        }

        class ViewHolder {
            LinearLayout layout;
            TextView title;
        }
    }
}
