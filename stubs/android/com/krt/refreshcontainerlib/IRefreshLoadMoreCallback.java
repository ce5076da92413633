// Stand-in for RefreshContainer: the work a refresh or load-more starts.
package com.krt.refreshcontainerlib;

public interface IRefreshLoadMoreCallback {
    void onRefresh();

    void onLoadMore();
}
