/*
 * Stand-in for the image-loading library's scroll listener (an obfuscated outside library that
 * can't be had): forwards every scroll event to the wrapped listener.
 */
package com.a.a.b.a;

import android.widget.AbsListView;

import com.a.a.b.f_2;

public class k implements AbsListView.OnScrollListener {

    private final AbsListView.OnScrollListener listener;

    public k(f_2 loader, AbsListView.OnScrollListener listener) {
        this.listener = listener;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (listener != null) {
            listener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (listener != null) {
            listener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }
}
