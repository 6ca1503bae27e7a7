package com.voipswitch.config;

/**
 * The SIP account settings the stack is configured from.
 */
public interface SipSettings {

    String getLogin();

    String getPassword();

    String getServer();

    int getPort();

    String getAuthName();

    String getCallerName();

    boolean isAccountFlagEnabled();
}
