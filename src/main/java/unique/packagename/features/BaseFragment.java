/*
 * Gives list fragments two helpers: one redraws the rows after the adapter's data has changed, and
 * one closes the soft keyboard for the fragment's window.
 */
package unique.packagename.features;

import android.content.Context;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * A list screen of the app.
 */
public abstract class BaseFragment extends ListFragment {

    /** Redraws the rows of the list. */
    public void refreshList() {
        ListAdapter adapter = getListAdapter();
        // Only a BaseAdapter offers notifyDataSetChanged, so other adapters are left as they are.
        if (adapter instanceof BaseAdapter) {
            ((BaseAdapter) adapter).notifyDataSetChanged();
        }
    }

    public void hideKeyboard() {
        View view = getView();
        // There is no window token before the view exists or after it is destroyed, so nothing is
        // done then.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
