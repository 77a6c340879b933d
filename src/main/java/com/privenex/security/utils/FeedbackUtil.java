/*
 * Gives brief haptic feedback through the system vibrator service.
 */
package com.privenex.security.utils;

import android.content.Context;
import android.os.Vibrator;

import com.privenex.taflib.helpers.LogHelper;

public class FeedbackUtil {


    public static void vibrate(Context context){
        try {
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // Short haptic pulse of 25 milliseconds
            v.vibrate(25);
        } catch (Exception e) {
            // Any failure, such as a missing service or permission, is logged and swallowed, so
            // callers never see it.
            LogHelper.logx(e);
        }
    }


}
