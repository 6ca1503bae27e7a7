/*
 * Runs one call screen from the intent that launched it. With an EXTRA_CALL_ID of zero or more it
 * treats the call as incoming, shows the ringing state and plays the tone; otherwise it places an
 * outgoing call to EXTRA_CALL_URI through CallHelper. State updates arrive as CALLSTATE_CHANGED
 * broadcasts. They pass through CallHelper.onCallState and, if accepted, update the label and
 * buttons, and the disconnected state stops ringing and closes the screen. Subclasses provide the
 * layout and an init hook that runs once the buttons and receiver are set up. onDestroy
 * unregisters the receiver and silences any ringing.
 */
package unique.packagename.calling;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import com.itelcommunication.itel.R;
import com.voipswitch.logging.Logger;
import com.voipswitch.sip.SipUri;

import java.io.Serializable;

import unique.packagename.BaseProfileActivity;
import unique.packagename.VippieApplication;
import unique.packagename.features.policies.Policy;
import unique.packagename.features.policies.PolicyBuilder;
import unique.packagename.service.sip.SipException;
import unique.packagename.settings.preference.VibrationPreference;

/**
 * Base of the call screens: calls EXTRA_CALL_URI, or with EXTRA_CALL_ID rings for that incoming
 * call; shows the other party and the call state from CALLSTATE_CHANGED, and closes when it ends.
 */
public abstract class CallActivity extends BaseProfileActivity implements View.OnClickListener {

    protected CallHelper callHelper;
    protected CallNotifier callNotifier;
    /**
     * The other party, read from the intent before anything calls getScreenTitle.
     */
    SipUri uri;
    /**
     * The ringtone URI that ring last chose.
     */
    Uri tone;
    private Ringtone ringtone;
    private Vibrator vibrator;
    private TextView stateView;

    /**
     * The new state is shown only when callHelper.onCallState returns true for it; missing extras
     * default to call id -1, state 0 and status 0.
     */
    private final BroadcastReceiver callStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra("EXTRA_CALLSTATE", 0);
            if (callHelper.onCallState(intent.getIntExtra("EXTRA_CALL_ID", -1), state,
                    intent.getIntExtra("EXTRA_STATUS", 0), callNotifier)) {
                showState(state);
            }
        }
    };

    public static Class<?> getActivityClass() {
        return CallScreenActivity.class;
    }

    /**
     * Carries no EXTRA_CALL_ID, so onCreate places an outgoing call, with call type 0.
     */
    public static Intent createIntent(Context context, SipUri uri, boolean video) {
        Intent intent = new Intent(context, getActivityClass());
        intent.putExtra("EXTRA_CALL_URI", serializeUri(uri));
        intent.putExtra("EXTRA_CALL_VIDEO", video);
        intent.putExtra("EXTRA_CALL_TYPE", 0);
        return intent;
    }

    /** The same extra type SipEventListener puts. */
    protected static Serializable serializeUri(SipUri uri) {
        // Returns the SipUri itself, which is Serializable.
        return uri;
    }

    protected abstract int getLayoutResId();

    /** Called once the views are set up. */
    protected abstract void onCallInit();

    /** Whether other calls can be merged into this one; no screen here does that. */
    protected boolean isConferenceEnabled() {
        return false;
    }

    protected void createCallHelper() {
        callHelper = new CallHelper();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        uri = (SipUri) intent.getSerializableExtra("EXTRA_CALL_URI");
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());
        // The notifier and the helper must exist before the receiver is registered, because the
        // receiver uses both.
        callNotifier = new CallNotifier();
        createCallHelper();
        stateView = (TextView) findViewById(R.id.call_state);
        ((TextView) findViewById(R.id.call_callee)).setText(getScreenTitle());
        findViewById(R.id.call_answer).setOnClickListener(this);
        findViewById(R.id.call_reject).setOnClickListener(this);
        findViewById(R.id.call_hangup).setOnClickListener(this);
        findViewById(R.id.call_chat).setOnClickListener(this);
        // Registered before onCallInit and before the call starts, so early state changes are not
        // missed.
        registerReceiver(callStateReceiver, new IntentFilter("com.itelcommunication.itel.CALLSTATE_CHANGED"));
        onCallInit();
        boolean video = intent.getBooleanExtra("EXTRA_CALL_VIDEO", false);
        int callId = intent.getIntExtra("EXTRA_CALL_ID", -1);
        // Example: EXTRA_CALL_ID 3 rings for incoming call 3, while a missing id defaults to -1
        // and places an outgoing call.
        if (callId >= 0) {
            callHelper.setIncomingCall(callId, uri, video);
            // State 2 is incoming, so showState shows answer and reject.
            showState(2);
            ring();
        } else {
            // The empty target is ignored by this class's placeCall.
            placeCall(intent.getIntExtra("EXTRA_CALL_TYPE", 0), new SipUri(""), uri);
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(callStateReceiver);
        stopRinging();
        super.onDestroy();
    }

    /** Calls callee; a target (party to bring in) is for subclasses. */
    public void placeCall(int callType, SipUri target, SipUri callee) {
        handleCall(callType, callee);
    }

    protected void handleCall(Integer callType, SipUri uri) {
        try {
            // A negative callId from makeCall is handled like a SipException: the screen shows
            // call_failed and finishes.
            if (callHelper.makeCall(uri, getIntent().getBooleanExtra("EXTRA_CALL_VIDEO", false)).callId >= 0) {
                // State 1 is calling, so only hang-up is shown.
                showState(1);
                return;
            }
        } catch (SipException e) {
            Logger.logException(e);
        }
        stateView.setText(R.string.call_failed);
        finish();
    }

    @Override
    public void onClick(View v) {
        try {
            if (v.getId() == R.id.call_answer) {
                // Ringing stops before the SIP action, so the tone ends even if answer or reject
                // throws.
                stopRinging();
                callHelper.answer();
            } else if (v.getId() == R.id.call_reject) {
                stopRinging();
                callHelper.reject();
            } else if (v.getId() == R.id.call_hangup) {
                callHelper.hangup();
            } else {
                showChatView();
            }
        } catch (SipException e) {
            Logger.logException(e);
            // A failed button action keeps the screen open showing call_failed, unlike a failed
            // outgoing call, which finishes.
            stateView.setText(R.string.call_failed);
        }
    }

    /** Opens the conversation with the other party. */
    public void showChatView() {
        VippieApplication.openChat(this, uri);
    }

    /** Shows the call view again with the current state. */
    public void showCallView() {
        CallDetail call = callHelper.getCall();
        if (call != null) {
            showState(call.state);
        }
    }

    /** Answer and reject while ringing in, else hang up. */
    void showState(int state) {
        // The state indexes R.array.call_states directly, so the array needs an entry for each
        // state that can arrive, or this throws ArrayIndexOutOfBoundsException.
        stateView.setText(getResources().getStringArray(R.array.call_states)[state]);
        boolean ringing = state == 2;
        findViewById(R.id.call_answer).setVisibility(ringing ? View.VISIBLE : View.GONE);
        findViewById(R.id.call_reject).setVisibility(ringing ? View.VISIBLE : View.GONE);
        findViewById(R.id.call_hangup).setVisibility(ringing ? View.GONE : View.VISIBLE);
        if (state == CallHelper.STATE_DISCONNECTED) {
            stopRinging();
            finish();
        }
    }

    @Override
    public String getScreenTitle() {
        // Looks the contact up by chat address, or by the user part when the address is empty;
        // with no contact name the user part is shown.
        String address = uri.address.length() > 0 ? uri.address : uri.user;
        return VippieApplication.getNameOrAddress(VippieApplication.getContactName(address), uri.user);
    }

    /**
     * The caller's call tone if customised (empty: silent), else the default; a customised call
     * vibration buzzes as chosen, once a second.
     */
    private void ring() {
        // The caller's policy decides both the tone and the vibration.
        Policy policy = new PolicyBuilder().build(new Policy.FetchValues(uri.user, 2));
        tone = policy.customNotificationsEnabled ? Uri.parse(policy.callTone)
                : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        ringtone = RingtoneManager.getRingtone(this, tone);
        if (ringtone != null) {
            ringtone.play();
        }
        long[] pattern = policy.customNotificationsEnabled ? VibrationPreference.getPattern(policy.callVibration) : null;
        if (pattern != null) {
            // In Vibrator's pattern the first entry is the pause before the first buzz; making it
            // 1000 ms and repeating from index 0 puts a one-second pause before each buzz cycle
            // until cancel.
            pattern[0] = 1000;
            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(pattern, 0);
        }
    }

    private void stopRinging() {
        // Each field is cleared after stopping, so the later calls from showState and onDestroy do
        // nothing more.
        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
    }
}
