package com.voipswitch.config;

/**
 * SIP transport modes as the settings store them: 0 UDP, 1 TCP, 2 TLS.
 */
public final class Transport {

    private Transport() {
    }

    public static String getName(int mode) {
        switch (mode) {
            case 0:
                return "UDP";
            case 1:
                return "TCP";
            case 2:
                return "TLS";
            default:
                return "Unknown";
        }
    }
}
