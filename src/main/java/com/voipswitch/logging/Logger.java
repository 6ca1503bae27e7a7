package com.voipswitch.logging;

import android.util.Log;

/**
 * The app's logger. Callers that built their message away call the no-argument forms, which
 * log where they were called from.
 */
public final class Logger {

    private static final String TAG = "Vippie";

    private Logger() {
    }

    private static String caller() {
        StackTraceElement[] trace = new Throwable().getStackTrace();
        StackTraceElement e = trace.length > 2 ? trace[2] : trace[trace.length - 1];
        return e.getClassName() + "." + e.getMethodName() + ":" + e.getLineNumber();
    }

    public static void verbose() {
        Log.v(TAG, caller());
    }

    public static void debug() {
        Log.d(TAG, caller());
    }

    public static void info() {
        Log.i(TAG, caller());
    }

    public static void warn() {
        Log.w(TAG, caller());
    }

    public static void log() {
        Log.d(TAG, caller());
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
