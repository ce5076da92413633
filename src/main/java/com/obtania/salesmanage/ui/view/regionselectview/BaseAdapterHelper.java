/*
 * get either inflates a new row and attaches a fresh holder to it through the tag, or returns the
 * holder already stored in a recycled row's tag. QuickAdapter then fills the row through setText
 * and returns getView's row.
 */
package com.obtania.salesmanage.ui.view.regionselectview;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Row holder for QuickAdapter: kept in the row's tag, it caches the row's child views by id.
 */
public class BaseAdapterHelper {
    private final SparseArray<View> views = new SparseArray<>();
    private final View view;

    private BaseAdapterHelper(View view) {
        this.view = view;
        view.setTag(this);
    }

    static BaseAdapterHelper get(Context context, View convertView, ViewGroup parent, int layoutRes) {
        if (convertView == null) {
            return new BaseAdapterHelper(LayoutInflater.from(context).inflate(layoutRes, parent, false));
        }
        // Expects convertView to be a row built here, because the cast reads the tag set in the
        // constructor.
        return (BaseAdapterHelper) convertView.getTag();
    }

    View getView() {
        return view;
    }

    private View retrieveView(int viewId) {
        View v = views.get(viewId);
        // findViewById runs once per id, and later calls reuse the cached view.
        if (v == null) {
            v = view.findViewById(viewId);
            views.put(viewId, v);
        }
        return v;
    }

    public BaseAdapterHelper setText(int viewId, String text) {
        TextView tv = (TextView) retrieveView(viewId);
        tv.setText(text);
        return this;
    }
}
