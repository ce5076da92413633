package com.obtania.salesmanage.base;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * RecyclerView adapter over a list of T kept in its own L (from getList()); setData/addData copy
 * into it. Rows are built from getLayoutId(viewType) unless manualCreateView returns a view.
 */
public abstract class BaseRecyclerAdapter<T, L extends List<T>> extends RecyclerView.Adapter<ViewHolder> {
    private final L mData = getList();
    private boolean clickable = true;

    /** A new, empty list to hold the rows. */
    protected abstract L getList();

    protected abstract int getLayoutId(int viewType);

    protected abstract void onBindData(ViewHolder holder, int position, T data);

    /** A row was clicked (only while clickable). */
    protected void onItemClick(int position, T data, ViewHolder holder) {
    }

    protected int getViewType(int position, T data) {
        return 0;
    }

    /** A row view made in code; null means inflate getLayoutId(viewType). */
    protected View manualCreateView(Context context, ViewGroup parent, int viewType) {
        return null;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = manualCreateView(parent.getContext(), parent, viewType);
        ViewHolder holder = view != null ? ViewHolder.createViewHolder(view)
                : ViewHolder.createViewHolder(parent, getLayoutId(viewType));
        if (clickable) {
            holder.getRootView().setOnClickListener(v -> {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    onItemClick(position, getDataAt(position), holder);
                }
            });
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        onBindData(holder, position, getDataAt(position));
    }

    @Override
    public int getItemViewType(int position) {
        return getViewType(position, getDataAt(position));
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /** Whether rows get a click listener; set before the list is shown. */
    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public void setData(L data) {
        mData.clear();
        addData(data);
    }

    public void addData(L data) {
        if (data != null) {
            mData.addAll(data);
        }
        notifyDataSetChanged();
    }

    public void addData(T item) {
        mData.add(item);
        notifyDataSetChanged();
    }

    public void clearData() {
        mData.clear();
        notifyDataSetChanged();
    }

    /** The adapter's own list; changes to it show after a notify call. */
    public L getData() {
        return mData;
    }

    /** The row at position, or null when there is none. */
    public T getDataAt(int position) {
        return position >= 0 && position < mData.size() ? mData.get(position) : null;
    }
}
