/*
 * Binds each notice into a recycled item_notices row. The row shows the title, content and time,
 * with the title bold while is_read is 0. It also has a map view whose visibility follows
 * isNaveInfo. A tap on the map view goes to the listener set through setOnClickMap, with that
 * row's bean; with no listener set, the tap does nothing.
 */
package com.obtania.salesmanage.adapter;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obtania.salesmanage.R;
import com.obtania.salesmanage.model.NoticeModles;

import java.util.List;

/**
 * Notice rows: title (bold while unread), content and time. Notices that carry a place show a map
 * link, which is reported through OnClickMap. setList only swaps the list, so
 * notifyDataSetChanged must follow.
 */
public class NoticesAdpter extends BaseAdapter {
    private final FragmentActivity activity;
    /**
     * Not copied: setList only swaps this reference, so getCount and getView read the new list on
     * the next redraw.
     */
    private List<NoticeModles.DataBean.MessageListBean> list;
    /**
     * Null until setOnClickMap. The row's click checks it at tap time, so a listener set after
     * rows are shown still takes effect.
     */
    private OnClickMap onClickMap;

    public NoticesAdpter(FragmentActivity activity, List<NoticeModles.DataBean.MessageListBean> list) {
        this.activity = activity;
        this.list = list;
    }

    public void setList(List<NoticeModles.DataBean.MessageListBean> list) {
        this.list = list;
    }

    public void setOnClickMap(OnClickMap onClickMap) {
        this.onClickMap = onClickMap;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are reused, so every property below is set on every call, including typeface and
        // visibility. Otherwise a recycled row would keep an earlier notice's bold title or map
        // link.
        if (convertView == null) {
            convertView = View.inflate(activity, R.layout.item_notices, null);
        }
        NoticeModles.DataBean.MessageListBean bean = list.get(position);
        TextView title = convertView.findViewById(R.id.title);
        title.setText(bean.getTitle());
        title.setTypeface(null, bean.getIs_read() == 0 ? Typeface.BOLD : Typeface.NORMAL);
        ((TextView) convertView.findViewById(R.id.content)).setText(bean.getContent());
        ((TextView) convertView.findViewById(R.id.time)).setText(bean.getAddtime());
        View map = convertView.findViewById(R.id.map);
        map.setVisibility(bean.isNaveInfo() ? View.VISIBLE : View.GONE);
        // Each bind replaces the previous listener, so a recycled row reports the bean it shows
        // now, not the one it first showed.
        map.setOnClickListener(v -> {
            if (onClickMap != null) onClickMap.onClickMap(bean);
        });
        return convertView;
    }

    public interface OnClickMap {
        void onClickMap(NoticeModles.DataBean.MessageListBean bean);
    }
}
