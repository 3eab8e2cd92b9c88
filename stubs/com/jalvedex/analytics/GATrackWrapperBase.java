package com.jalvedex.analytics;

import com.jalvedex.utils.LogUtils;

/**
 * Stand-in for the Google Analytics tracker, which is not rebuilt here: it only logs each event.
 */
public final class GATrackWrapperBase {

    public static void trackEvent(String category, String action, String label, int value) {
        LogUtils.i("GA event category:%s action:%s label:%s value:%d", category, action, label, value);
    }
}
