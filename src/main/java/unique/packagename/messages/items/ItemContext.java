/*
 * Bundles what rows need from their screen: the activity starts viewers and runs code on the UI
 * thread.
 */
package unique.packagename.messages.items;

import android.app.Activity;
import android.os.Handler;
import android.widget.BaseAdapter;

/**
 * What items need from the screen that shows them.
 */
public class ItemContext {

    public final Activity activity;
    public final Handler handler;
    public final BaseAdapter adapter;

    public ItemContext(Activity activity, Handler handler, BaseAdapter adapter) {
        this.activity = activity;
        this.handler = handler;
        this.adapter = adapter;
    }
}
