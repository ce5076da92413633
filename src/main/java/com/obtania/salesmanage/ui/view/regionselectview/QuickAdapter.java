package com.obtania.salesmanage.ui.view.regionselectview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * BaseAdapter over a list of T with one row layout; subclasses only fill a row in convert.
 */
public abstract class QuickAdapter<T> extends BaseAdapter {
    private final Context context;
    private final int layoutRes;
    private final List<T> data = new ArrayList<>();

    public QuickAdapter(Context context, int layoutRes) {
        this.context = context;
        this.layoutRes = layoutRes;
    }

    protected abstract void convert(BaseAdapterHelper helper, T item);

    /** Copies the list, so later changes to the passed list do not show until the next call. */
    public void replaceAll(List<T> list) {
        data.clear();
        if (list != null) {
            data.addAll(list);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public T getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BaseAdapterHelper helper = BaseAdapterHelper.get(context, convertView, parent, layoutRes);
        convert(helper, getItem(position));
        return helper.getView();
    }
}
