/*
 * Small string helpers and a device-id lookup.
 */
package com.jalvedex.utils;

import android.content.Context;
import android.provider.Settings;

public final class LangUtils {

    public static String format(String format, Object... args) {
        // String.format uses the default locale, so numbers may come out with local digits or
        // separators.
        return String.format(format, args);
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static String getDeviceID(Context context) {
        // Reads ANDROID_ID from secure settings; tests set it to control the uploaded deviceid
        // field.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
