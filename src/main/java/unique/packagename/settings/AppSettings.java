/*
 * Adapts SettingsEditor to SipSettings. Each getter reads the text of the entry named
 * "settings_key_" plus a short name, then converts it. Empty text means unset: numbers fall back
 * to a default, flags read as false and strings stay empty. A number that is not empty and not
 * numeric makes its getter throw NumberFormatException.
 */
package unique.packagename.settings;

import android.content.Context;

import com.voipswitch.config.SipSettings;

import java.io.File;

/**
 * The SIP account and stack settings (keys settings_key_*). Numbers and flags are kept as text.
 */
public class AppSettings implements SipSettings {

    private final SettingsEditor editor;

    public AppSettings(SettingsEditor editor) {
        this.editor = editor;
    }

    private String get(String name) {
        // The editor caches entries, so a value assigned to an entry but not yet saved is already
        // seen here.
        return editor.get("settings_key_" + name).value;
    }

    private int getInt(String name, int defaultValue) {
        String value = get(name);
        // Example: "" gives the default, while "5061" gives 5061.
        return value.length() == 0 ? defaultValue : Integer.parseInt(value);
    }

    private boolean is(String name) {
        // Only the text "true", in any letter case, reads as true; empty or any other text reads
        // as false.
        return Boolean.parseBoolean(get(name));
    }

    public String getLogin() {
        return get("login");
    }

    public String getPassword() {
        return get("password");
    }

    public String getServer() {
        return get("server");
    }

    public int getPort() {
        // 5060 is the standard SIP port, used when no port is stored.
        return getInt("port", 5060);
    }

    public String getAuthName() {
        return get("auth_name");
    }

    public String getCallerName() {
        return get("caller_name");
    }

    public boolean isAccountFlagEnabled() {
        return is("account_flag");
    }

    /** 0 UDP (default), 1 TCP, 2 TLS. */
    public int getTransportMode() {
        return getInt("transport", 0);
    }

    public boolean isStackOptionEnabled() {
        return is("stack_option");
    }

    public boolean isLoggingEnabled() {
        return is("logging");
    }

    public String getOutboundProxy() {
        return get("outbound_proxy");
    }

    public String getStunServer() {
        return get("stun_server");
    }

    /** 0 no STUN (default), 1 the SIP server, 2 the STUN server setting. */
    public int getStunMode() {
        return getInt("stun_mode", 0);
    }

    public boolean isTurnEnabled() {
        return is("turn_enabled");
    }

    public String getTurnServer() {
        return get("turn_server");
    }

    public String getTurnRealm() {
        return get("turn_realm");
    }

    public String getTurnUsername() {
        return get("turn_username");
    }

    public String getTurnPassword() {
        return get("turn_password");
    }

    /** 0 none (default), 1 SRTP optional, 2 SRTP required, 3 ZRTP. */
    public int getSecurityMode() {
        return getInt("security_mode", 0);
    }

    public File getZrtpFile(Context context) {
        // The ZRTP id file has a fixed name under the app's private files directory; it is not a
        // stored setting.
        return new File(context.getFilesDir(), "zrtp.zid");
    }

    public boolean isSendKeepAliveEnabled() {
        return is("send_keep_alive");
    }
}
