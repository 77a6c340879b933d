// Stand-in for the maker's helper library (not served by any registry): unit conversion.
package com.privenex.taflib.helpers;

import android.content.Context;

public class DisplayHelper {
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
