// Stand-in for the maker's helper library (not served by any registry): system settings and
// uninstall screens.
package com.privenex.taflib.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class IntentHelper {
    public static void showAppInfoPage(Context context, String packageName) {
        start(context, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", packageName, null)));
    }

    public static void uninstallApp(Context context, String packageName) {
        start(context, new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", packageName, null)));
    }

    /** A context that is no activity needs a new task to start one. */
    static void start(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            LogHelper.logx(e);
        }
    }
}
