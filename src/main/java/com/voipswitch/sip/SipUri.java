package com.voipswitch.sip;

import java.io.Serializable;

/**
 * A SIP address: user@host[:port] plus transport parameters and an optional display name. The
 * chat address and login of a contact travel with it (create, parse).
 */
public class SipUri implements Serializable {

    public String user;
    public String host;
    public int port;
    public String name;
    public String transportParams;
    public String address = "";

    public SipUri(String user) {
        this(user, "", 0, "", "");
    }

    public SipUri(String user, String host, int port, String name, String transportParams) {
        this.user = user;
        this.host = host;
        this.port = port;
        this.name = name;
        this.transportParams = transportParams;
    }

    /** A contact's chat address and login (the user part that is called). */
    public static SipUri create(String address, String name, String user, String host) {
        SipUri uri = new SipUri(user, host, 0, name, "");
        uri.address = address;
        return uri;
    }

    /** Reads "sip:user@host:port;params", optionally as "name" &lt;...&gt;, or a bare user. */
    public static SipUri parse(String text) {
        String name = "";
        int lt = text.indexOf('<');
        if (lt >= 0) {
            name = text.substring(0, lt).replace("\"", "").trim();
            text = text.substring(lt + 1, text.indexOf('>', lt));
        }
        if (text.startsWith("sip:")) {
            text = text.substring(4);
        }
        String params = "";
        int semi = text.indexOf(';');
        if (semi >= 0) {
            params = text.substring(semi);
            text = text.substring(0, semi);
        }
        int at = text.indexOf('@');
        String host = at >= 0 ? text.substring(at + 1) : "";
        int port = 0;
        int colon = host.indexOf(':');
        if (colon >= 0) {
            port = Integer.parseInt(host.substring(colon + 1));
            host = host.substring(0, colon);
        }
        SipUri uri = new SipUri(at >= 0 ? text.substring(0, at) : text, host, port, name, params);
        uri.address = "sip:" + text;
        return uri;
    }

    public boolean isEmpty() {
        return isEmpty(user) && isEmpty(address);
    }

    /** The host and port are left out when there is no host. */
    public String toUriString() {
        StringBuilder sb = new StringBuilder("sip:").append(user);
        if (!isEmpty(host)) {
            sb.append('@').append(host);
            if (port > 0) {
                sb.append(':').append(port);
            }
        }
        if (transportParams != null) {
            sb.append(transportParams);
        }
        return isEmpty(name) ? sb.toString() : "\"" + name + "\" <" + sb + ">";
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
