/*
 * Holds the user name recorded on check-in events and answers questions about installed packages
 * through Papaya's context.
 */
package com.jalvedex.checkin;

import android.content.pm.PackageManager;

import com.jalvedex.Papaya;

public final class CheckinUtil {

    private static String user = "";

    /**
     * The host app sets the logged-in user here; null logs out.
     */
    public static void setUser(String name) {
        // Mapping null to "" means getUser never returns null.
        user = name == null ? "" : name;
    }

    public static String getUser() {
        return user;
    }

    /**
     * The installed APK path of the package, or "" when it isn't installed.
     */
    public static String getAppInstallPath(String packageName) {
        try {
            // Flags 0 request no extra data; sourceDir is the path of the base APK.
            return Papaya.getApplicationContext().getPackageManager().getApplicationInfo(packageName, 0).sourceDir;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getCurrentPackage() {
        return Papaya.getApplicationContext().getPackageName();
    }
}
