/*
 * Static checks of the running Android API level, each comparing Build.VERSION.SDK_INT with a
 * version code; the Marshmallow check also accepts a preview build, which it detects through
 * reflection.
 */
package com.privenex.security.utils;

import android.os.Build;

import java.lang.reflect.Field;

public class ApiHelper {

    public static boolean appsWatcherNeedsAccessibility() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    }
    public static boolean appsWatcherMayNeedAccessibility() {
        // Holds on API 23 alone, while the check above holds from 21 upward.
        return (Build.VERSION.SDK_INT == Build.VERSION_CODES.M);
    }

    public static boolean isFromLollipop(){
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    }
    public static boolean isFromMarshmallow(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M || isMPreview();
    }
    private static boolean isMPreview() {
        boolean isPreview = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            try {
                // Reflection lets this run where the field is absent; a missing or unreadable
                // field leaves the result false, and a value above zero marks a preview build.
                Field previewSdk = Build.VERSION.class.getField("PREVIEW_SDK_INT");
                int value = previewSdk.getInt(null);
                isPreview = value > 0;
            } catch (NoSuchFieldException ignore) {
            } catch(IllegalAccessException ignore){}
        }
        return isPreview;
    }


}
