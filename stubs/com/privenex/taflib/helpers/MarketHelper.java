// Stand-in for the maker's helper library (not served by any registry): the store's product page.
package com.privenex.taflib.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class MarketHelper {
    public static void showProductPage(Context context, String packageName) {
        IntentHelper.start(context, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
    }
}
