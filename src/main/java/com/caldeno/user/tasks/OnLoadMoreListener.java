/*
 * Callback with one no-argument method, onLoadMore, for load-more events.
 */
package com.caldeno.user.tasks;

public interface OnLoadMoreListener {
    void onLoadMore();
}
