// Stand-in for the maker's helper library (not served by any registry): resource lookups.
package com.privenex.taflib.helpers;

import android.content.Context;

public class ResHelper {
    public static String getResString(Context context, int resId) {
        return context.getResources().getString(resId);
    }
}
