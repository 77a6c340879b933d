// Stand-in for the maker's helper library (not served by any registry): view backgrounds.
package com.privenex.taflib.helpers;

import android.content.Context;
import android.view.View;

public class ViewHelper {
    public static void setBackground(Context context, View view, int resId) {
        view.setBackgroundResource(resId);
    }
}
