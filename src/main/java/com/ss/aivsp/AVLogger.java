package com.ss.aivsp;

import android.util.Log;

/**
 * The app's logger: k writes an informational line, e an error.
 */
public class AVLogger {
    public static void k(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
