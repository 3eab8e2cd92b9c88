/*
 * Reads the active network from the ConnectivityManager on Papaya's context and reduces it to a
 * yes-or-no answer or a small speed class. Both public methods query the system on every call and
 * cache nothing, so each result reflects the current connection.
 */
package com.jalvedex.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.jalvedex.Papaya;

public final class SysUtils {

    private static NetworkInfo activeNetwork() {
        ConnectivityManager cm = (ConnectivityManager) Papaya.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, and both callers treat that
        // the same as a disconnected network.
        return cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    /**
     * 0 no network, 1 Wi-Fi, 2 a 2G and 3 a 3G mobile network, 4 any faster one.
     */
    public static int getNetworkType() {
        NetworkInfo info = activeNetwork();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        // Wi-Fi is checked before the subtype, since only mobile networks carry a meaningful
        // subtype.
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return 1;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return 2;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return 3;
            // Any subtype not listed, LTE or unknown included, counts as 4. For example,
            // TYPE_MOBILE with NETWORK_TYPE_UMTS gives 3, and with NETWORK_TYPE_LTE gives 4.
            default:
                return 4;
        }
    }
}
