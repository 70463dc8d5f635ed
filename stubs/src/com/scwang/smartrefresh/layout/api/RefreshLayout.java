/*
 * Stand-in for SmartRefreshLayout's RefreshLayout (not served by any registry here): see SmartRefreshLayout.
 */
package com.scwang.smartrefresh.layout.api;

public interface RefreshLayout {
    RefreshLayout finishRefresh(int delayed);
}
