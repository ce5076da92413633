/*
 * Holds one RecyclerView row view and caches its child views by id in a SparseArray, so repeated
 * binding skips findViewById. The static factories either wrap an existing view or inflate a
 * layout for a parent. getView, getTextView and getImageView all share the same cache, and the
 * setText methods return this so calls can be chained.
 */
package com.obtania.salesmanage.base;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * 描述：使用SparseArray保存findViewById之后的结果
 */
public class ViewHolder extends RecyclerView.ViewHolder {
    private final SparseArray<View> mViewArray = new SparseArray<>();

    private View mRootView;

    private ViewHolder(View itemView) {
        super(itemView);
        mRootView = itemView;
    }

    public static ViewHolder createViewHolder(View view)//接受一个view
    {
        return new ViewHolder(view);
    }

    public static ViewHolder createViewHolder(ViewGroup parent, int layoutId) {
        // Passing parent with attachToRoot false gives the row its layout params, while
        // RecyclerView adds the view to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new ViewHolder(view);
    }

    public <T extends View> T getView(int viewId) {
        //逻辑 从缓存中取出View ，若取不到 则从根View中查找 然后保存到缓存中
        View view = mViewArray.get(viewId);
        if (view == null) {
            view = mRootView.findViewById(viewId);
            // A missing id stores null, so the next call for it searches the root view again.
            mViewArray.put(viewId, view);
        }
        // Unchecked cast: an id whose view is not of the expected type fails with
        // ClassCastException where the caller assigns the result.
        return (T) view;
    }

    public ViewHolder setText(int viewId, CharSequence text) {
        TextView view = getView(viewId);
        view.setText(text);
        return this;
    }

    public ViewHolder setText(int viewId, int intText) {
        TextView view = getView(viewId);
        // TextView.setText(int) treats intText as a string resource id, not a number to print, so
        // a raw count here fails the resource lookup.
        view.setText(intText);
        return this;
    }

    public TextView getTextView(int viewId) {
        TextView view = (TextView) mViewArray.get(viewId);
        if (view == null) {
            view = mRootView.findViewById(viewId);
            mViewArray.put(viewId, view);
        }
        return view;
    }

    public ImageView getImageView(int viewId) {
        ImageView view = (ImageView) mViewArray.get(viewId);
        if (view == null) {
            view = mRootView.findViewById(viewId);
            mViewArray.put(viewId, view);
        }
        return view;
    }


    public View getRootView() {
        return mRootView;
    }

    public Context getContext() {
        return mRootView.getContext();
    }
}
