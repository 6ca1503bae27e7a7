/*
 * Receives callbacks from the native SIP wrapper and turns each one into an Android intent. Most
 * events become a broadcast with a fixed action and the callback's arguments as extras, sent
 * through broadcast, which limits delivery to this app's own package and drops the intent while
 * SipManager.context is null. An incoming call instead starts the call screen directly.
 * Registration reports also update SipManager.regState, the shared value that
 * SipManager.isRegistered reads. SipManager attaches an instance before stack init and detaches it
 * on release.
 */
package unique.packagename.service.sip;

import android.content.Context;
import android.content.Intent;

import com.voipswitch.logging.Logger;
import com.voipswitch.pjsipwrapper.PJSIPListener;
import com.voipswitch.sip.SipUri;

import unique.packagename.calling.CallActivity;

final class SipEventListener implements PJSIPListener {

    @Override
    public void onRegistrationState(int state, String info) {
        // Stored before the broadcast goes out, so a receiver that asks SipManager sees the new
        // state; isRegistered is true only for 200.
        SipManager.regState = state;
        Intent intent = new Intent("com.itelcommunication.itel.REGSTATE_CHANGED");
        intent.putExtra("EXTRA_REGSTATE", state);
        intent.putExtra("EXTRA_REGSTATE_INFO", info);
        broadcast(intent);
    }

    @Override
    public void onMediaState(int callId, int audioMediaState) {
        Intent intent = new Intent("com.itelcommunication.itel.MEDIASTATE_CHANGED");
        intent.putExtra("EXTRA_CALL_ID", callId);
        intent.putExtra("EXTRA_AUDIO_MEDIA_STATE", audioMediaState);
        broadcast(intent);
    }

    @Override
    public void onVideoModeChanged(int callId, int videoCallRequested) {
        Intent intent = new Intent("com.itelcommunication.itel.VIDEOMODE_CHANGED");
        intent.putExtra("EXTRA_CALL_ID", callId);
        intent.putExtra("EXTRA_IS_VIDEO_CALL_REQUESTED", videoCallRequested);
        broadcast(intent);
    }

    @Override
    public void onIncomingCall(int callId, String uri, boolean video) {
        // Started directly on SipManager.context rather than broadcast; Android requires NEW_TASK
        // to start an activity from a non-activity context, and CLEAR_TOP brings an existing call
        // screen in the task to the front instead of stacking another.
        Intent intent = new Intent(SipManager.context, CallActivity.getActivityClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("EXTRA_CALL_ID", callId);
        // The raw uri string is parsed into a SipUri before it goes into the extras, so the call
        // screen receives the parsed object.
        intent.putExtra("EXTRA_CALL_URI", SipUri.parse(uri));
        intent.putExtra("EXTRA_CALL_TYPE", 0);
        intent.putExtra("EXTRA_CALL_VIDEO", video);
        SipManager.context.startActivity(intent);
    }

    @Override
    public void onRemoteVideoOffer(int callId) {
        Intent intent = new Intent("com.itelcommunication.itel.INTENT_REMOTE_VIDEO_OFFER");
        intent.putExtra("EXTRA_CALL_ID", callId);
        broadcast(intent);
    }

    @Override
    public void onCallState(int callId, int callState, int status, String statusInfo) {
        Intent intent = new Intent("com.itelcommunication.itel.CALLSTATE_CHANGED");
        intent.putExtra("EXTRA_CALL_ID", callId);
        intent.putExtra("EXTRA_CALLSTATE", callState);
        intent.putExtra("EXTRA_STATUS", status);
        intent.putExtra("EXTRA_STATUS_INFO", statusInfo);
        broadcast(intent);
    }

    @Override
    public void onMessageReceived(String from, String contentType, String body, String messageId) {
        Intent intent = new Intent("com.itelcommunication.itel.MESSAGE_RECEIVED");
        intent.putExtra("EXTRA_MESSAGE_FROM", from);
        intent.putExtra("EXTRA_CONTENT_TYPE", contentType);
        intent.putExtra("EXTRA_MESSAGE_BODY", body);
        intent.putExtra("EXTRA_MESSAGE_ID", messageId);
        broadcast(intent);
    }

    @Override
    public void onMessageSendStatus(String to, String confirmationId, int status) {
        Intent intent = new Intent("com.itelcommunication.itel.MESSAGE_SEND_STATUS");
        intent.putExtra("EXTRA_MESSAGE_TO", to);
        intent.putExtra("EXTRA_MESSAGE_CONFIRMATION_ID", confirmationId);
        // The send result reuses the EXTRA_STATUS key that call and presence events also use; only
        // the action tells them apart.
        intent.putExtra("EXTRA_STATUS", status);
        broadcast(intent);
    }

    @Override
    public void onSipInfo(String uri, String body) {
        Logger.debug();
        Intent intent = new Intent("com.itelcommunication.itel.SIP_INFO_MSG");
        intent.putExtra("EXTRA_URI", uri);
        intent.putExtra("EXTRA_SIP_INFO_BODY", body);
        broadcast(intent);
    }

    @Override
    public void onPresence(String uri, int status, String statusInfo) {
        Intent intent = new Intent("com.itelcommunication.itel.SIP_PRESENCE");
        intent.putExtra("EXTRA_URI", uri);
        intent.putExtra("EXTRA_STATUS", status);
        intent.putExtra("EXTRA_STATUS_INFO", statusInfo);
        broadcast(intent);
    }

    @Override
    public void onPresenceSubscriptionRequest(String uri) {
        Intent intent = new Intent("com.itelcommunication.itel.SIP_PRESENCE_SUBSCRIPTION_REQUEST");
        intent.putExtra("EXTRA_URI", uri);
        broadcast(intent);
    }

    @Override
    public void onPresenceNotify(String contentType, String content) {
        // The notify body is passed on as received, with its content type, without being parsed.
        Intent intent = new Intent("com.itelcommunication.itel.SIP_PRESENCE_NOTIFY");
        intent.putExtra("EXTRA_CONTENT_TYPE", contentType);
        intent.putExtra("EXTRA_CONTENT", content);
        broadcast(intent);
    }

    @Override
    public void onMwi(String body) {
        Intent intent = new Intent("com.itelcommunication.itel.MWI");
        intent.putExtra("EXTRA_MESSAGE_BODY", body);
        broadcast(intent);
    }

    @Override
    public void onAccountsChanged() {
        Logger.debug();
        // This broadcast carries no extras, only the action.
        Intent intent = new Intent("com.itelcommunication.itel.SIP_ACOUNTS_MSG");
        broadcast(intent);
    }

    /**
     * Setting the package limits delivery to receivers in this app, so call, message and presence
     * data goes to no other app; while context is null nothing is sent and the event is lost.
     */
    private static void broadcast(Intent intent) {
        Context context = SipManager.context;
        if (context != null) {
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        }
    }
}
