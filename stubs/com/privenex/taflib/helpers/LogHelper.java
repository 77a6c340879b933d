// Stand-in for the maker's helper library (not served by any registry): logging to android.util.Log.
package com.privenex.taflib.helpers;

import android.util.Log;

public class LogHelper {
    private static final String TAG = "Security";

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void logx(Throwable e) {
        Log.e(TAG, e.getMessage(), e);
    }
}
