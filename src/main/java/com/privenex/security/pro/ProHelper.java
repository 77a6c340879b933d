/*
 * Gives the app's title from the app_name string resource.
 */
package com.privenex.security.pro;

import android.content.Context;

import com.privenex.security.R;

public class ProHelper {
    public static String getAppTitle(Context context) {
        return context.getString(R.string.app_name);
    }
}
