/*
 * Sends all module logs under one tag and formats only when arguments are given; tests search that
 * tag's lines for expected messages.
 */
package com.jalvedex.utils;

import android.util.Log;

import com.jalvedex.base.PapayaConfig;

public final class LogUtils {

    private static final String TAG = "Papaya";

    // verbose logging, on in development builds
    public static final boolean V = PapayaConfig.DEV_BUILD;

    public static void v(String message) {
        // Logs its text exactly as given and never formats it.
        Log.v(TAG, message);
    }

    public static void d(String format, Object... args) {
        Log.d(TAG, message(format, args));
    }

    public static void i(String format, Object... args) {
        Log.i(TAG, message(format, args));
    }

    public static void w(String format, Object... args) {
        Log.w(TAG, message(format, args));
    }

    public static void e(String format, Object... args) {
        Log.e(TAG, message(format, args));
    }

    // a message given without arguments is logged as it is, even when it holds a '%'
    private static String message(String format, Object... args) {
        return args.length == 0 ? format : LangUtils.format(format, args);
    }
}
