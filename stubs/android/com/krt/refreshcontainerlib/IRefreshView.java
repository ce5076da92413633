// Stand-in for RefreshContainer: a refresh header told how far it is pulled and when the refresh runs and ends.
package com.krt.refreshcontainerlib;

public interface IRefreshView {
    /** percent: pull distance / header height (1 or more means releasing starts a refresh). */
    void onPull(float percent);

    void onRefreshing();

    void onComplete();
}
