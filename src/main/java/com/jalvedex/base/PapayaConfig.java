/*
 * Compile-time switches, with DEV_BUILD feeding LogUtils.V, plus one ad flag that can change at
 * run time.
 */
package com.jalvedex.base;

public final class PapayaConfig {

    public static final boolean DEV_BUILD = false;

    public static final boolean IS_PAPAYA_GAME = true;

    // whether check-in ads are shown; a host may change it at run time
    public static boolean CHECKIN_DISPLAY_AD = true;
}
