/*
 * Stand-in for the native (JNI) SIP stack library com.voipswitch.pjsipwrapper.PJSIPWrapper, which
 * can't be had. Accounts, calls and settings are kept in memory; the stack's answers go back
 * through the PJSIPListener as the stack would report them. The "far end" methods at the bottom
 * play the other party (incoming call or message, answer, hang up, presence).
 */
package com.voipswitch.pjsipwrapper;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class PJSIPWrapper {

    public static final int CALLING = 1, INCOMING = 2, EARLY = 3, CONNECTING = 4, CONFIRMED = 5,
            DISCONNECTED = 6;

    private static PJSIPListener listener;
    private static boolean running;
    private static int nextId;
    /** Account id to {from, regUri, password}. */
    private static final Map<Integer, String[]> accounts = new TreeMap<Integer, String[]>();
    /** Call id to the remote uri. */
    private static final Map<Integer, String> calls = new TreeMap<Integer, String>();
    private static final Map<String, Object> config = new TreeMap<String, Object>();
    /** Every SIP MESSAGE and INFO sent: {content, uri, contentType}. */
    public static final List<String[]> sent = new ArrayList<String[]>();

    private PJSIPWrapper() {
    }

    public static int create() {
        return 0;
    }

    public static void setListener(PJSIPListener l) {
        listener = l;
    }

    /** What the app configured (outboundProxy, stunServer, turnServer, userAgent, transport...). */
    public static Object getConfig(String key) {
        return config.get(key);
    }

    public static void setOutboundProxy(String proxy) {
        config.put("outboundProxy", proxy);
    }

    public static void setStunServer(String server) {
        config.put("stunServer", server);
    }

    public static void setIceEnabled(boolean enabled) {
        config.put("ice", enabled);
    }

    public static void setTurnServer(boolean enabled, String server, String realm, String user, String password) {
        config.put("turnServer", enabled ? server : null);
    }

    public static void setUserAgent(String userAgent) {
        config.put("userAgent", userAgent);
    }

    public static void setTransportSecurity(int securityMode, int secureSignalMode, String zrtpFile) {
        config.put("securityMode", securityMode);
    }

    public static int init(Context context, int transport, String srvRecordsDomain, boolean stackOption,
                           boolean logging, boolean flag) {
        config.put("transport", transport);
        running = true;
        return 0;
    }

    public static int main() {
        return running ? 0 : -1;
    }

    public static synchronized int release() {
        accounts.clear();
        calls.clear();
        config.clear();
        running = false;
        return 0;
    }

    public static synchronized int[] getAccounts() {
        int[] ids = new int[accounts.size()];
        int i = 0;
        for (Integer id : accounts.keySet()) {
            ids[i++] = id;
        }
        return ids;
    }

    /** A new account unless accountId names an existing one, which is replaced. */
    public static synchronized int createOrModifyAccount(String from, String regUri, String realm, String user,
                                                         String password, String hiddenUri, boolean flag1,
                                                         boolean accountFlag, boolean flag2, String instance,
                                                         int accountId) {
        if (!running) {
            return -1;
        }
        int id = accounts.containsKey(accountId) ? accountId : nextId++;
        accounts.put(id, new String[]{from, regUri, password});
        return id;
    }

    public static synchronized int removeAccount(int accountId) {
        return accounts.remove(accountId) != null ? 0 : -1;
    }

    /** The registrar accepts an account that has a password (200), else 401. */
    public static int registerAccount(int accountId) {
        String[] account;
        synchronized (PJSIPWrapper.class) {
            account = accounts.get(accountId);
        }
        if (account == null) {
            return -1;
        }
        boolean ok = account[2] != null && account[2].length() > 0;
        if (listener != null) {
            listener.onRegistrationState(ok ? 200 : 401, ok ? "OK" : "Unauthorized");
        }
        return 0;
    }

    public static int unregisterAccount(int accountId) {
        if (!accounts.containsKey(accountId)) {
            return -1;
        }
        if (listener != null) {
            listener.onRegistrationState(0, "Unregistered");
        }
        return 0;
    }

    public static int networkChanged(int accountId) {
        return registerAccount(accountId);
    }

    /** The far end rings: CALLING, then EARLY (180). */
    public static int makeCall(int accountId, String uri, boolean video, boolean flag) {
        int callId;
        synchronized (PJSIPWrapper.class) {
            if (!accounts.containsKey(accountId)) {
                return -1;
            }
            callId = nextId++;
            calls.put(callId, uri);
        }
        callState(callId, CALLING, 0, "");
        callState(callId, EARLY, 180, "Ringing");
        return callId;
    }

    public static int makeCallToParking(int accountId, String uri, boolean video, String replaceHeader) {
        return makeCall(accountId, uri, video, false);
    }

    public static int hangupCall(int callId) {
        return endCall(callId, 200, "Normal call clearing") ? 0 : -1;
    }

    /** 200 connects the call; a code of 300 or more rejects it. */
    public static int answerCall(int callId, int code, boolean video) {
        if (!calls.containsKey(callId)) {
            return -1;
        }
        if (code >= 300) {
            endCall(callId, code, "Busy Here");
        } else if (code >= 200) {
            callState(callId, CONNECTING, code, "OK");
            callState(callId, CONFIRMED, code, "OK");
        }
        return 0;
    }

    public static int setCallHold(int callId, boolean hold) {
        return calls.containsKey(callId) ? 0 : -1;
    }

    public static int setCallReInvite(int callId) {
        return calls.containsKey(callId) ? 0 : -1;
    }

    public static int transferCall(int callId, String uri) {
        return endCall(callId, 202, "Transferred") ? 0 : -1;
    }

    public static int sendInfo(int accountId, String content, String uri, String from, String contentType,
                               String callId) {
        if (!accounts.containsKey(accountId)) {
            return -1;
        }
        sent.add(new String[]{content, uri, contentType});
        return 0;
    }

    /** The message is taken (status 200 reported for its confirmation id). */
    public static int sendSMS(int accountId, String content, String uri, String from, String contentType,
                              String messageId, String confirmationId) {
        if (!accounts.containsKey(accountId)) {
            return -1;
        }
        sent.add(new String[]{content, uri, contentType});
        if (listener != null) {
            listener.onMessageSendStatus(uri, confirmationId, 200);
        }
        return 0;
    }

    public static int publishMyPresence(int accountId, int status, String note) {
        config.put("presence", status);
        return accounts.containsKey(accountId) ? 0 : -1;
    }

    public static int subscribeForPresence(String uri, boolean subscribe) {
        return running ? 0 : -1;
    }

    public static int rlmiSubscribeToList(int accountId, String list) {
        return accounts.containsKey(accountId) ? 0 : -1;
    }

    public static int rlmiUnsubscribeFromList(int accountId, String list) {
        return accounts.containsKey(accountId) ? 0 : -1;
    }

    // The far end.

    /** Someone calls in; returns the call id. */
    public static int incomingCall(String fromUri, boolean video) {
        int callId;
        synchronized (PJSIPWrapper.class) {
            callId = nextId++;
            calls.put(callId, fromUri);
        }
        if (listener != null) {
            listener.onIncomingCall(callId, fromUri, video);
        }
        callState(callId, INCOMING, 0, "");
        return callId;
    }

    public static void remoteAnswer(int callId) {
        callState(callId, CONFIRMED, 200, "OK");
    }

    public static void remoteHangup(int callId) {
        endCall(callId, 200, "Normal call clearing");
    }

    public static void incomingMessage(String from, String contentType, String body, String messageId) {
        if (listener != null) {
            listener.onMessageReceived(from, contentType, body, messageId);
        }
    }

    public static void presence(String uri, int status, String statusInfo) {
        if (listener != null) {
            listener.onPresence(uri, status, statusInfo);
        }
    }

    private static boolean endCall(int callId, int status, String info) {
        synchronized (PJSIPWrapper.class) {
            if (calls.remove(callId) == null) {
                return false;
            }
        }
        callState(callId, DISCONNECTED, status, info);
        return true;
    }

    private static void callState(int callId, int state, int status, String info) {
        if (listener != null) {
            listener.onCallState(callId, state, status, info);
        }
    }
}
