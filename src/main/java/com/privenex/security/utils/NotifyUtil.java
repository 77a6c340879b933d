/*
 * Decides whether notifications should use a dark theme by drawing the platform status bar item
 * background into a bitmap and averaging its lightness. The result runs from 0 to 255. If
 * measuring fails, the choice falls back to one based on API level.
 */
package com.privenex.security.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.privenex.taflib.helpers.LogHelper;

public class NotifyUtil {
    public static String TAG = NotifyUtil.class.getSimpleName();


    public static boolean useDarkThemeNotification(Context context) {

        // This value is used only if measuring throws: dark below API 21, light from 21 on.
        boolean useDarkTheme = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP);

        try {
            int statusBarLightValue = getStatusBarBackgroundLightValue(context);
            // A background brighter than mid-range calls for dark content; for example, a white
            // background gives 255 and so true.
            useDarkTheme = (statusBarLightValue > 125);

        }catch(Exception e){
            LogHelper.logx(e);
        }

        return useDarkTheme;
    }

    public static int getStatusBarBackgroundLightValue(Context context) {
        Drawable statusBarBackground = context.getResources().getDrawable(android.R.drawable.status_bar_item_background);

        int drawableHeight = statusBarBackground.getIntrinsicHeight();
        // Intrinsic sizes are -1 for drawables with no size, so both are clamped to 1 to keep the
        // bitmap valid and the divisor nonzero.
        drawableHeight = Math.max(1, drawableHeight);
        int drawableWidth = statusBarBackground.getIntrinsicWidth();
        drawableWidth = Math.max(1, drawableWidth);
        Bitmap bitmap = Bitmap.createBitmap(drawableWidth, drawableHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        statusBarBackground.setBounds(0, 0, drawableWidth, drawableHeight);
        statusBarBackground.draw(canvas);

        // Average HSL lightness over all pixels
        long lightSum = 0;
        for (int x = 0; x < drawableWidth; x++) {
            for (int y = 0; y < drawableHeight; y++) {
                int pixel = bitmap.getPixel(x, y);
                int r = (pixel >> 16) & 0xFF;
                int g = (pixel >> 8) & 0xFF;
                int b = pixel & 0xFF;


                // HSL lightness is (max + min) / 2 with integer division, and alpha is ignored;
                // for example, r=200, g=100, b=50 gives 125.
                lightSum += (Math.max(r, Math.max(g, b)) + Math.min(r, Math.min(g, b))) / 2;
            }
        }
        bitmap.recycle();
        return (int) Math.min(255L, Math.max(lightSum / (drawableWidth * drawableHeight), 0L));
    }


}
