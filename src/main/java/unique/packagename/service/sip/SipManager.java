/*
 * Drives the native PJSIP wrapper through static methods sharing one set of static state: context,
 * initialized flag, account address fields, account id and registration state. initStack must run
 * first: it sets the listener, proxy, STUN, ICE, TURN, user agent and media security from app
 * settings, then inits and starts the stack. createAccount then builds the account and keeps its
 * id, which registration, calls, messages and presence pass on. shutdown removes the accounts and
 * releases the stack. Stack operations called before init log an error and return, or give -1;
 * most wrapper failures throw SipException.
 */
package unique.packagename.service.sip;

import android.content.Context;
import android.os.Build;

import com.voipswitch.config.SipSettings;
import com.voipswitch.logging.Logger;
import com.voipswitch.pjsipwrapper.PJSIPWrapper;
import com.voipswitch.sip.SipUri;

import unique.packagename.VippieApplication;
import unique.packagename.registration.RegistrationIds;
import unique.packagename.settings.AppSettings;
import unique.packagename.util.AppVersion;

public final class SipManager {

    /**
     * Set through setContext; SipEventListener broadcasts and starts the call screen with it, and
     * initStack reads it, not its appContext argument, for the ZRTP file path.
     */
    protected static Context context;
    /**
     * Written by SipEventListener on each registration report and reset to -1 by createAccount and
     * shutdown; isRegistered is true only while it is 200.
     */
    static int regState;
    private static String displayName;
    private static String domain;
    private static boolean initialized;
    private static String authUser;
    private static String user;
    private static int port;
    /**
     * Copied from the transport mode in initStack; getTransportParam turns 1 into TCP, 2 into TLS
     * and any other value into no parameter.
     */
    private static int transport;
    /**
     * -1 means no account. createAccount passes the current id to the wrapper and stores what
     * comes back; a successful removal in shutdown resets it to -1.
     */
    private static int accountId = -1;

    public static void setContext(Context context) {
        SipManager.context = context;
    }

    public static int createWrapper() {
        return PJSIPWrapper.create();
    }

    /**
     * Holds the class lock throughout, so no other synchronized operation runs against a
     * half-configured stack; initialized turns true only after init and main both return 0.
     */
    public static synchronized void initStack(Context appContext) throws SipException {
        String srvRecordsDomain = null;
        AppSettings appSettings = VippieApplication.getSettings();
        int mode = appSettings.getTransportMode();
        Logger.info();
        // Stored before the proxy is built, because getTransportParam reads this field.
        transport = mode;
        boolean stackOption = appSettings.isStackOptionEnabled();
        boolean logging = appSettings.isLoggingEnabled();
        if (logging) {
            VippieApplication.enableLogging();
        }
        Logger.debug();
        // Attached before init, and detached after release: in shutdown, or when main fails.
        PJSIPWrapper.setListener(new SipEventListener());
        String outboundProxy = appSettings.getOutboundProxy();
        // An empty setting gives no proxy; one without the sip scheme gets it and the transport.
        if (isEmpty(outboundProxy)) {
            outboundProxy = null;
        } else if (!outboundProxy.startsWith("sip:"))
            outboundProxy = (new StringBuilder("sip:")).append(outboundProxy).append(getTransportParam()).toString();
        Logger.debug();
        // For example, host with transport 1 becomes sip:host;lr;transport=tcp, while sip:host
        // passes as is with no transport parameter added; null tells the wrapper there is no
        // proxy.
        PJSIPWrapper.setOutboundProxy(outboundProxy);
        String stunServer = appSettings.getStunServer();
        int stunMode = appSettings.getStunMode();
        // Mode 1 uses the SIP server setting as STUN server, mode 2 the STUN server setting, and
        // any other mode none; an empty result also becomes null.
        if (1 == stunMode) {
            stunServer = appSettings.getServer();
        } else if (2 != stunMode)
            stunServer = null;
        if (isEmpty(stunServer))
            stunServer = null;
        Logger.debug();
        PJSIPWrapper.setStunServer(stunServer);
        Logger.debug();
        // ICE is turned on whatever the settings say.
        PJSIPWrapper.setIceEnabled(true);
        boolean turnEnabled = appSettings.isTurnEnabled();
        // When TURN is disabled, the wrapper's TURN setter is not called at all.
        if (turnEnabled) {
            String turnServer = appSettings.getTurnServer();
            String turnRealm = appSettings.getTurnRealm();
            String turnUsername = appSettings.getTurnUsername();
            String turnPassword = appSettings.getTurnPassword();
            Logger.debug();
            PJSIPWrapper.setTurnServer(turnEnabled, turnServer, turnRealm, turnUsername, turnPassword);
        }
        StringBuilder userAgentBuilder = new StringBuilder("Itel 80/");
        // Fixed prefix, app version, Android release in parentheses, then the device model with no
        // space before it: version 1.2, release 10 and model M end in 1.2 (Android 10)M.
        String userAgent = userAgentBuilder.append(AppVersion.getVersionName()).append(" (Android ").append(Build.VERSION.RELEASE).append(")").append(Build.MODEL).toString();
        Logger.debug();
        PJSIPWrapper.setUserAgent(userAgent);
        int securityMode = appSettings.getSecurityMode();
        Object args[] = new Object[2];
        String modeName;
        switch (securityMode) {
            case 0:
                modeName = "NONE";
                break;
            case 1:
                modeName = "SRTP_OPTIONAL";
                break;
            case 2:
                modeName = "SRTP_REQUIRED";
                break;
            case 3:
                modeName = "ZRTP";
                break;
            default:
                modeName = "Unknown";
                break;
        }
        args[0] = modeName;
        args[1] = 1;
        String.format("PJSIPManager.security transport stream encription: %s, secureSignalMode: %d", args);
        Logger.debug();
        // The second argument is fixed at 1; only security mode 3 passes the absolute path of the
        // file getZrtpFile returns, and every other mode an empty string.
        PJSIPWrapper.setTransportSecurity(securityMode, 1, securityMode == 3 ? appSettings.getZrtpFile(context).getAbsolutePath() : "");
        // The SRV domain argument is always null; a nonzero status throws before main runs and
        // leaves initialized false.
        int status = PJSIPWrapper.init(appContext, transport, srvRecordsDomain, stackOption, logging, true);
        if (status != 0)
            throw new SipException((new StringBuilder()).append("PJSIPWrapper.init: ").append(status).toString());
        status = PJSIPWrapper.main();
        if (status != 0) {
            // initialized stays false, so shutdown would not release this stack: release it here
            PJSIPWrapper.release();
            PJSIPWrapper.setListener(null);
            throw new SipException((new StringBuilder()).append("PJSIPWrapper.main(): ").append(status).toString());
        }
        initialized = true;
    }


    public static synchronized void shutdown() throws SipException {
        // Without a prior successful initStack this only logs; nothing is removed or released.
        if (!initialized)
            Logger.info();
        else {
            // Cleared before the teardown, so if release fails and throws, the stack still counts
            // as down and a second shutdown does nothing.
            initialized = false;
            // nothing is registered once the stack is gone
            regState = -1;
            int accounts[] = PJSIPWrapper.getAccounts();
            int count = accounts.length;

            for (int j = 0; j < count; j++) {
                int id = accounts[j];
                // Negative ids are skipped; a failed removal is only logged and the loop goes on
                // to the next account.
                if (id >= 0)
                    if (PJSIPWrapper.removeAccount(id) == 0) {
                        accountId = -1;
                        Logger.debug();
                    } else {
                        Logger.debug();
                    }
            }

            int status = PJSIPWrapper.release();
            // The listener is detached whatever release returns, before a nonzero status is
            // thrown.
            PJSIPWrapper.setListener(null);
            if (status != 0)
                throw new SipException((new StringBuilder()).append("PJSIPWrapper.release(): ").append(status).toString());
        }
    }

    public static synchronized void register() {
        if (!initialized) {
            Logger.error();
        } else {
            Logger.debug();
            PJSIPWrapper.registerAccount(accountId);
        }
    }

    public static synchronized void createAccount() throws SipException {
        if (!initialized) {
            Logger.error();
        } else {
            SipSettings settings = VippieApplication.getSettings();
            VippieApplication.getAccountSettings();
            String login = settings.getLogin();
            String password = settings.getPassword();
            String server = settings.getServer();
            int portNumber = settings.getPort();
            String authName = settings.getAuthName();
            String callerName = settings.getCallerName();
            boolean accountFlag = settings.isAccountFlagEnabled();
            // Values go exactly as assigned here: domain from getServer, user from getLogin,
            // displayName from getCallerName, authUser from getAuthName.
            domain = server;
            user = login;
            displayName = callerName;
            authUser = authName;
            port = portNumber;
            // Empty strings become null, so the authUser fallback below and getLocalUri see no
            // value.
            if (isEmpty(displayName))
                displayName = null;
            if (isEmpty(authUser))
                authUser = null;
            // regUri and hiddenUri come from the same address with an empty name, hiddenUri with
            // ;hide appended; from is that address with displayName set afterwards, so only from
            // carries it.
            SipUri uri = new SipUri(user, domain, port, "", getTransportParam());
            String regUri = uri.toUriString();
            String hiddenUri = (new StringBuilder()).append(uri.toUriString()).append(";hide").toString();
            uri.name = displayName;
            String from = uri.toUriString();
            // Reset so that isRegistered reads false until the stack reports 200 for this account.
            regState = -1;
            // The instance id is wrapped as <urn:uuid:ID> before it goes to the wrapper.
            String instance = String.format("<urn:uuid:%s>", new Object[]{RegistrationIds.getInstanceId()});
            Logger.debug();
            // Authenticates as authUser, or as the login when authName was empty; the current
            // accountId is passed along, -1 on the first call.
            accountId = PJSIPWrapper.createOrModifyAccount(from, regUri, "*", authUser != null ? authUser : user, password, hiddenUri, true, accountFlag, false, instance, accountId);
            Logger.debug();
            // A negative result is stored before the throw, so makeCall and makeParkingCall then
            // refuse to run.
            if (accountId < 0)
                throw new SipException((new StringBuilder()).append("PJSIPWrapper.register(): accountId=").append(accountId).toString());
        }
    }

    public static synchronized void notifyNetworkChanged() {
        if (!initialized)
            Logger.error();
        else
            PJSIPWrapper.networkChanged(accountId);
    }

    public static synchronized void unregister() {
        if (!initialized)
            Logger.error();
        else
            PJSIPWrapper.unregisterAccount(accountId);
    }

    public static synchronized int makeCall(SipUri uri, boolean video) throws SipException {
        if (!initialized) {
            Logger.error();
            return -1;
        }
        if (accountId < 0)
            throw new SipException("PJSIPWrapper.makeCall: Account not registered");
        int callId;
        // Overwrites the caller's uri port and transport with the account's, so the target is
        // dialled on the same port and transport as the account.
        uri.port = port;
        uri.transportParams = getTransportParam();
        Logger.debug();
        callId = PJSIPWrapper.makeCall(accountId, uri.toUriString(), video, false);
        if (callId < 0)
            throw new SipException((new StringBuilder()).append("PJSIPWrapper.makeCall: callId=").append(callId).toString());
        else
            return callId;
    }

    public static synchronized int makeParkingCall(SipUri uri, boolean video, String replaceHeader) throws SipException {
        int callId;
        if (!initialized) {
            Logger.error();
            return -1;
        }
        if (accountId < 0)
            throw new SipException("PJSIPWrapper.makeCall: Account not registered");
        // Unlike makeCall, only the transport is applied; the uri keeps its own port.
        uri.transportParams = getTransportParam();
        Logger.debug();
        callId = PJSIPWrapper.makeCallToParking(accountId, uri.toUriString(), video, replaceHeader);
        if (callId < 0)
            throw new SipException((new StringBuilder()).append("PJSIPWrapper.makeCall: callId=").append(callId).toString());
        else
            return callId;
    }

    public static synchronized void hangupCall(int callId) throws SipException {
        if (!initialized)
            Logger.error();
        else if (callId >= 0) {
            // Negative call ids are only logged; a nonzero status from the wrapper throws.
            int status = PJSIPWrapper.hangupCall(callId);
            if (status != 0)
                throw new SipException((new StringBuilder()).append("PJSIPWrapper.makeCall: status=").append(status).toString());
            Logger.error();
        } else {
            Logger.error();
        }
    }

    /**
     * Answers with SIP 200 OK and the caller's video flag; rejectCall uses 486 Busy Here with no
     * video.
     */
    public static synchronized void answerCall(int callId, boolean video) throws SipException {
        if (!initialized)
            Logger.error();
        else if (callId >= 0)
            answerCallWithCode(callId, 200, video);
        else
            Logger.error();
    }

    public static synchronized void rejectCall(int callId) throws SipException {
        if (!initialized)
            Logger.error();
        else if (callId >= 0)
            answerCallWithCode(callId, 486, false);
        else
            Logger.error();
    }

    private static synchronized void answerCallWithCode(int callId, int code, boolean video) throws SipException {
        if (!initialized) {
            Logger.error();
        } else {
            int status = PJSIPWrapper.answerCall(callId, code, video);
            if (status != 0)
                throw new SipException((new StringBuilder()).append("PJSIPWrapper.answerCall: status=").append(status).toString());
        }
    }

    /**
     * Not synchronized, unlike the call methods above; the same holds for reinviteCall,
     * transferCall and sendInfo.
     */
    public static void setCallHold(int callId, boolean hold) throws SipException {
        if (!initialized) {
            Logger.error();
        } else {
            int status = PJSIPWrapper.setCallHold(callId, hold);
            if (status != 0)
                throw new SipException((new StringBuilder()).append("PJSIPWrapper.setCallHold: status=").append(status).toString());
        }
    }

    public static void reinviteCall(int callId) throws SipException {
        if (!initialized) {
            Logger.error();
        } else {
            int status = PJSIPWrapper.setCallReInvite(callId);
            if (status != 0)
                throw new SipException((new StringBuilder()).append("PJSIPWrapper.setCallReinvite: status=").append(status).toString());
        }
    }

    public static void transferCall(int callId, SipUri uri) throws SipException {
        if (!initialized) {
            Logger.error();
        } else {
            // Only the transport parameter is applied; the target keeps its own port.
            uri.transportParams = getTransportParam();
            int status = PJSIPWrapper.transferCall(callId, uri.toUriString());
            if (status != 0)
                throw new SipException((new StringBuilder()).append("PJSIPWrapper.transferCall: status=").append(status).toString());
        }
    }

    public static void sendInfo(String body, SipUri uri, String contentType, String callId) throws SipException {
        if (!initialized) {
            Logger.error();
        } else {
            // The sender address is rebuilt from the stored account fields, with displayName as
            // its name.
            SipUri localUri = getLocalUri();
            String from = localUri.toUriString();
            String content = body;
            // A body of exactly one character gets a space appended, so 5 is sent as two
            // characters; empty and longer bodies pass unchanged.
            if (body.length() == 1)
                content = (new StringBuilder()).append(body).append(" ").toString();
            // Unlike sendMessage, the target's port is also set to the account's.
            uri.port = port;
            uri.transportParams = getTransportParam();
            Logger.debug();
            int status = PJSIPWrapper.sendInfo(accountId, content, uri.toUriString(), from, contentType, callId);
            Logger.debug();
            if (status != 0)
                throw new SipException((new StringBuilder()).append("PJSIPWrapper.sendInfo: status=").append(status).toString());
        }
    }

    public static synchronized void sendMessage(String body, SipUri uri, String contentType, String messageId, String confirmationId) throws SipException {
        if (!initialized) {
            Logger.error();
        } else {
            SipUri localUri = getLocalUri();
            String from = localUri.toUriString();
            String content = body;
            if (body.length() == 1)
                content = (new StringBuilder()).append(body).append(" ").toString();
            uri.transportParams = getTransportParam();
            Logger.debug();
            int status = PJSIPWrapper.sendSMS(accountId, content, uri.toUriString(), from, contentType, messageId, confirmationId);
            Logger.debug();
            if (status != 0)
                throw new SipException((new StringBuilder()).append("PJSIPWrapper.sendMessage: status=").append(status).toString());
        }
    }

    public static synchronized int publishPresence(int status, String note) {
        if (!initialized) {
            Logger.error();
            return -1;
        } else {
            // Returns the wrapper's result unchanged, or -1 before init.
            return PJSIPWrapper.publishMyPresence(accountId, status, note);
        }
    }

    public static synchronized int subscribePresence(SipUri uri, boolean subscribe) {
        if (!initialized) {
            Logger.error();
            return -1;
        }
        // Port and transport come from the account before the subscription request goes out.
        uri.port = port;
        uri.transportParams = getTransportParam();
        Logger.error();
        return PJSIPWrapper.subscribeForPresence(uri.toUriString(), subscribe);
    }

    private static SipUri getLocalUri() {
        // Unlike the registration address, this one carries displayName, which is null when the
        // caller name setting was empty.
        return new SipUri(user, domain, port, displayName, getTransportParam());
    }

    private static boolean isEmpty(String s) {
        // Only null and the exact empty string count; a string of spaces is not empty.
        return s == null || s.equals("");
    }

    public static int getAccountId() {
        return accountId;
    }

    private static String getTransportParam() {
        // Transport 1 yields ;lr;transport=tcp, 2 yields ;lr;transport=tls, and 0 or any other
        // value an empty string.
        switch (transport) {
            default:
                return "";

            case 1:
                return ";lr;transport=tcp";

            case 2:
                return ";lr;transport=tls";
        }
    }

    public static synchronized int rlmiSubscribe() {
        if (!initialized) {
            Logger.error();
            return -1;
        }
        // the account's own address names its presence list
        String list = new SipUri(user, domain, port, "", getTransportParam()).toUriString();
        Logger.error();
        return PJSIPWrapper.rlmiSubscribeToList(accountId, list);
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }

    public static synchronized int rlmiUnsubscribe(String list) {
        if (!initialized)
        {
            Logger.error();
            return -1;
        } else
        {
            // The list is passed as given, with no transport parameter added.
            return PJSIPWrapper.rlmiUnsubscribeFromList(accountId, list);
        }
    }

    /**
     * True while the last registration state the stack reported is 200 OK.
     */
    public boolean isRegistered() {
        return regState == 200;
    }

    public Features getFeatures() {
        return new Features();
    }

    /**
     * What a conversation may use besides text.
     */
    public static final class Features {

        /**
         * Attachments need a chat address to go to.
         */
        public boolean isAttachmentAllowed(String address) {
            // A null or empty address is refused; any other string, even one of only spaces, is
            // allowed.
            return !isEmpty(address);
        }
    }
}
