// Stand-in for RefreshContainer: decides whether a pull may start a refresh or a load-more.
package com.krt.refreshcontainerlib;

import android.view.View;

public interface IRefreshChecker {
    boolean checkCanDoRefresh(RefreshContainer container, View content);

    boolean checkCanDoLoadMore(RefreshContainer container, View content);
}
