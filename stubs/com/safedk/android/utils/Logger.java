// Stand-in for the SafeDK ad-SDK instrumentation logger (com.safedk.android.utils.Logger):
// it only logs the call it is told about.
package com.safedk.android.utils;

import android.util.Log;

public final class Logger {
    private Logger() {
    }

    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
