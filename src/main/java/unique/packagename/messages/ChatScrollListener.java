package unique.packagename.messages;

import android.widget.AbsListView;

/**
 * Holds list refreshes back while the list scrolls, and replays a held one when it is idle.
 */
final class ChatScrollListener implements AbsListView.OnScrollListener {

    final BaseMessagesFragment fragment;

    ChatScrollListener(BaseMessagesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        fragment.setListReady(scrollState == SCROLL_STATE_IDLE);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
