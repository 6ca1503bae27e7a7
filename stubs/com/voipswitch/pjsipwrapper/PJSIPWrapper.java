/*
 * Stand-in for the native (JNI) SIP stack library com.voipswitch.pjsipwrapper.PJSIPWrapper, which
 * can't be had. Accounts, calls and settings are kept in memory; results go back through the
 * PJSIPListener as the stack reports them. The methods at the end play the far end.
 */
package com.voipswitch.pjsipwrapper;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class PJSIPWrapper {

    private static PJSIPListener listener;
    private static boolean running;
    private static int nextId;
    /** Account id to its password. */
    private static final Map<Integer, String> accounts = new TreeMap<Integer, String>();
    private static final List<Integer> calls = new ArrayList<Integer>();
    private static final Map<String, Object> config = new HashMap<String, Object>();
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

    /** What the app set: outboundProxy, stunServer, presence, presenceList. */
    public static synchronized Object getConfig(String key) {
        return config.get(key);
    }

    public static synchronized void setOutboundProxy(String proxy) {
        config.put("outboundProxy", proxy);
    }

    public static synchronized void setStunServer(String server) {
        config.put("stunServer", server);
    }

    public static void setIceEnabled(boolean enabled) {
    }

    public static void setTurnServer(boolean enabled, String server, String realm, String user, String password) {
    }

    public static void setUserAgent(String userAgent) {
    }

    public static void setTransportSecurity(int securityMode, int secureSignalMode, String zrtpFile) {
    }

    public static synchronized int init(Context context, int transport, String srvRecordsDomain, boolean stackOption,
                                        boolean logging, boolean flag) {
        running = true;
        return 0;
    }

    public static synchronized int main() {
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

    /** A new account unless accountId names one, which is replaced. */
    public static synchronized int createOrModifyAccount(String from, String regUri, String realm, String user,
                                                         String password, String hiddenUri, boolean flag1,
                                                         boolean accountFlag, boolean flag2, String instance,
                                                         int accountId) {
        if (!running) {
            return -1;
        }
        int id = accounts.containsKey(accountId) ? accountId : nextId++;
        accounts.put(id, password);
        return id;
    }

    public static synchronized int removeAccount(int accountId) {
        return accounts.remove(accountId) != null ? 0 : -1;
    }

    /** The registrar takes an account with a password (200), else answers 401. */
    public static synchronized int registerAccount(int accountId) {
        if (!accounts.containsKey(accountId)) {
            return -1;
        }
        boolean ok = accounts.get(accountId).length() > 0;
        listener.onRegistrationState(ok ? 200 : 401, ok ? "OK" : "Unauthorized");
        return 0;
    }

    public static synchronized int unregisterAccount(int accountId) {
        if (accounts.containsKey(accountId)) {
            listener.onRegistrationState(0, "Unregistered");
        }
        return 0;
    }

    public static int networkChanged(int accountId) {
        return registerAccount(accountId);
    }

    /** Reports CALLING, then EARLY (180 Ringing). */
    public static synchronized int makeCall(int accountId, String uri, boolean video, boolean flag) {
        if (!accounts.containsKey(accountId)) {
            return -1;
        }
        int callId = nextId++;
        calls.add(callId);
        listener.onCallState(callId, 1, 0, "");
        listener.onCallState(callId, 3, 180, "Ringing");
        return callId;
    }

    public static int makeCallToParking(int accountId, String uri, boolean video, String replaceHeader) {
        return makeCall(accountId, uri, video, false);
    }

    public static int hangupCall(int callId) {
        return endCall(callId, 200) ? 0 : -1;
    }

    /** 200 confirms the call (CONNECTING, CONFIRMED); 300 and above end it with that code. */
    public static synchronized int answerCall(int callId, int code, boolean video) {
        if (!calls.contains(callId)) {
            return -1;
        }
        if (code >= 300) {
            endCall(callId, code);
        } else {
            listener.onCallState(callId, 4, code, "");
            listener.onCallState(callId, 5, code, "");
        }
        return 0;
    }

    public static synchronized int setCallHold(int callId, boolean hold) {
        return calls.contains(callId) ? 0 : -1;
    }

    public static synchronized int setCallReInvite(int callId) {
        return calls.contains(callId) ? 0 : -1;
    }

    public static int transferCall(int callId, String uri) {
        return endCall(callId, 202) ? 0 : -1;
    }

    public static synchronized int sendInfo(int accountId, String content, String uri, String from,
                                            String contentType, String callId) {
        return send(accountId, content, uri, contentType);
    }

    /** Taken: status 200 is reported for its confirmation id. */
    public static synchronized int sendSMS(int accountId, String content, String uri, String from,
                                           String contentType, String messageId, String confirmationId) {
        int status = send(accountId, content, uri, contentType);
        if (status == 0) {
            listener.onMessageSendStatus(uri, confirmationId, 200);
        }
        return status;
    }

    public static synchronized int publishMyPresence(int accountId, int status, String note) {
        config.put("presence", status);
        return accounts.containsKey(accountId) ? 0 : -1;
    }

    public static synchronized int subscribeForPresence(String uri, boolean subscribe) {
        return running ? 0 : -1;
    }

    public static synchronized int rlmiSubscribeToList(int accountId, String list) {
        config.put("presenceList", list);
        return accounts.containsKey(accountId) ? 0 : -1;
    }

    public static synchronized int rlmiUnsubscribeFromList(int accountId, String list) {
        return accounts.containsKey(accountId) ? 0 : -1;
    }

    private static int send(int accountId, String content, String uri, String contentType) {
        if (!accounts.containsKey(accountId)) {
            return -1;
        }
        sent.add(new String[]{content, uri, contentType});
        return 0;
    }

    private static synchronized boolean endCall(int callId, int status) {
        if (!calls.remove(Integer.valueOf(callId))) {
            return false;
        }
        listener.onCallState(callId, 6, status, "");
        return true;
    }

    // The far end.

    /** Someone calls in (state INCOMING); returns the call id. */
    public static synchronized int incomingCall(String fromUri, boolean video) {
        int callId = nextId++;
        calls.add(callId);
        listener.onIncomingCall(callId, fromUri, video);
        listener.onCallState(callId, 2, 0, "");
        return callId;
    }

    public static synchronized void remoteAnswer(int callId) {
        listener.onCallState(callId, 5, 200, "OK");
    }

    public static void remoteHangup(int callId) {
        endCall(callId, 200);
    }

    public static synchronized void incomingMessage(String from, String contentType, String body, String messageId) {
        listener.onMessageReceived(from, contentType, body, messageId);
    }

    /**
     * A member's message as a group passes it on: from the group's id, the member named in the
     * content type (as the app sends one to the group).
     */
    public static void incomingGroupMessage(long groupId, String member, String contentType, String body,
                                            String messageId) {
        incomingMessage("sip:" + groupId + "@groups", contentType + ";member=" + member, body, messageId);
    }

    public static synchronized void presence(String uri, int status, String statusInfo) {
        listener.onPresence(uri, status, statusInfo);
    }
}
