/*
 * Shows group titles from glist over child rows from list, both in item_bottom_text, with group
 * rows on a grey background. Group i's title is glist.get(i) and its children are list.get(i), so
 * the two lists must have the same length and order. getGroupCount reads glist alone. Tapping a
 * child stores its bean as the single selection and calls notifyDataSetChanged. Every visible
 * child is then redrawn, and only the stored bean gets the darker shade.
 */
package com.obtania.salesmanage.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.obtania.salesmanage.R;
import com.obtania.salesmanage.model.Turnout_modles;

import java.util.List;

/**
 * Users who can receive a transferred customer, grouped under the first letter of their name. A
 * tap on a user selects it (one at a time, shaded); getUserListBean() gives the selection or null.
 */
public class Trunout_expandadapter extends BaseExpandableListAdapter {
    private final List<List<Turnout_modles.DataBean.UserListBean>> list;
    private final List<String> glist;
    private final Context context;
    /**
     * Null until the first child tap. getChildView compares it by reference, so only the exact
     * object tapped is shaded, not an equal bean from a newer list.
     */
    private Turnout_modles.DataBean.UserListBean userListBean;

    public Trunout_expandadapter(List<List<Turnout_modles.DataBean.UserListBean>> list, List<String> glist, Context context) {
        this.list = list;
        this.glist = glist;
        this.context = context;
    }

    /** The group titles, index for index with the groups. */
    public List<String> getGlist() {
        return glist;
    }

    public Turnout_modles.DataBean.UserListBean getUserListBean() {
        return userListBean;
    }

    @Override
    public int getGroupCount() {
        return glist.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return list.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return glist.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return list.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, which shift when the lists change, so they are declared
        // unstable.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_bottom_text, null);
            // The grey is set once at inflation; the title is rebound on every call, so a reused
            // group row shows the right text.
            convertView.setBackgroundColor(Color.parseColor("#F2F2F2"));
        }
        ((TextView) convertView.findViewById(R.id.text)).setText(glist.get(groupPosition));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_bottom_text, null);
        }
        Turnout_modles.DataBean.UserListBean bean = list.get(groupPosition).get(childPosition);
        ((TextView) convertView.findViewById(R.id.text)).setText(bean.getUsername());
        // The background is set on every bind, with white for unselected rows. A recycled row that
        // was shaded loses the shade when it shows another user.
        convertView.setBackgroundColor(Color.parseColor(bean == userListBean ? "#EEEEEE" : "#FFFFFF"));
        // The lambda captures this row's bean. After the tap, notifyDataSetChanged rebinds all
        // rows, which clears the old shade and applies the new one.
        convertView.setOnClickListener(v -> {
            userListBean = bean;
            notifyDataSetChanged();
        });
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
