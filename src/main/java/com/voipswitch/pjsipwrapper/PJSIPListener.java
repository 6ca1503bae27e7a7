package com.voipswitch.pjsipwrapper;

/**
 * Callbacks of the SIP stack (PJSIPWrapper.setListener). States and statuses are PJSIP's: call
 * states 1 calling, 2 incoming, 3 early, 4 connecting, 5 confirmed, 6 disconnected; registration
 * and send statuses are SIP codes (200 OK).
 */
public interface PJSIPListener {

    void onRegistrationState(int state, String info);

    void onMediaState(int callId, int audioMediaState);

    void onVideoModeChanged(int callId, int videoCallRequested);

    void onIncomingCall(int callId, String uri, boolean video);

    void onRemoteVideoOffer(int callId);

    void onCallState(int callId, int callState, int status, String statusInfo);

    void onMessageReceived(String from, String contentType, String body, String messageId);

    void onMessageSendStatus(String to, String confirmationId, int status);

    void onSipInfo(String uri, String body);

    void onPresence(String uri, int status, String statusInfo);

    void onPresenceSubscriptionRequest(String uri);

    void onPresenceNotify(String contentType, String content);

    void onMwi(String body);

    void onAccountsChanged();
}
