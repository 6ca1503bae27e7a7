/*
 * Stand-in for the image-loading library's singleton (an obfuscated outside library that can't be
 * had). The app only takes the instance, wraps scroll listeners with it and stops it on destroy.
 */
package com.a.a.b;

public class f_2 {

    private static f_2 instance;

    public static synchronized f_2 a() {
        if (instance == null) {
            instance = new f_2();
        }
        return instance;
    }

    /** Stops the loader; this stand-in runs no loads, so there is nothing to stop. */
    public void d() {
    }
}
