package com.voipswitch.account;

import unique.packagename.settings.SettingsEditor;

/**
 * The signed-in account, read from the settings. The login is also the user name and id.
 */
public class Account {

    private final SettingsEditor settings;

    public Account(SettingsEditor settings) {
        this.settings = settings;
    }

    public SettingsEditor getSettings() {
        return settings;
    }

    public String getLogin() {
        return settings.get("settings_key_login").value;
    }

    public String getPassword() {
        return settings.get("settings_key_password").value;
    }

    public String getUserName() {
        return getLogin();
    }

    public String getUserId() {
        return getLogin();
    }

    public boolean isLoggedIn() {
        return getLogin().length() > 0;
    }
}
