package unique.packagename.calling;

import android.widget.ImageView;

import com.itelcommunication.itel.R;

import unique.packagename.VippieApplication;

/**
 * The one-to-one call screen: the other party with its presence, the call state and the call
 * buttons.
 */
public class CallScreenActivity extends CallActivity {

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_call;
    }

    @Override
    protected void onCallInit() {
        ((ImageView) findViewById(R.id.call_presence)).setImageResource(
                VippieApplication.get().getSipEventDispatcher().getPresence(uri.user).getStatusIcon());
    }
}
