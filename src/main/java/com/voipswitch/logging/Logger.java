package com.voipswitch.logging;

import android.util.Log;

/**
 * The app's logger. Callers that built their message away call the no-argument forms, which
 * log where they were called from. Verbose, debug and info lines are written once the app's
 * logging setting has enabled them; warnings and errors always are.
 */
public final class Logger {

    private static final String TAG = "Vippie";

    private static boolean enabled;

    private Logger() {
    }

    public static void enable() {
        enabled = true;
    }

    private static String caller() {
        StackTraceElement[] trace = new Throwable().getStackTrace();
        StackTraceElement e = trace.length > 2 ? trace[2] : trace[trace.length - 1];
        return e.getClassName() + "." + e.getMethodName() + ":" + e.getLineNumber();
    }

    public static void verbose() {
        if (enabled) {
            Log.v(TAG, caller());
        }
    }

    public static void debug() {
        if (enabled) {
            Log.d(TAG, caller());
        }
    }

    public static void info() {
        if (enabled) {
            Log.i(TAG, caller());
        }
    }

    public static void warn() {
        Log.w(TAG, caller());
    }

    public static void log() {
        if (enabled) {
            Log.d(TAG, caller());
        }
    }

    public static void error() {
        Log.e(TAG, caller());
    }

    public static void logError() {
        Log.e(TAG, caller());
    }

    public static void error(String message, Throwable t) {
        Log.e(TAG, message, t);
    }

    public static void logError(String message, Throwable t) {
        Log.e(TAG, message, t);
    }

    public static void logException(Throwable t) {
        Log.e(TAG, caller(), t);
    }

    public static void logException(String message, Throwable t) {
        Log.e(TAG, message, t);
    }
}
