/*
 * Static helpers that start the service with the matching action intent, and read or adjust the
 * protection setting. startService chooses startForegroundService on Android 8 and later, which
 * relies on the service calling startForeground soon after it is created.
 */
package com.privenex.security.logic;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.privenex.security.App;

public class ServerManager {
    private static String TAG = ServerManager.class.getSimpleName();

    public static void recover(){
        if(hasStartConditions()){
            Intent intent = new Intent(App.getContext(), Server.class);
            intent.setAction(Server.ACTION_RECOVER);
            startService(App.getContext(), intent);
        }
    }

    public static boolean activate(){
        Intent intent = new Intent(App.getContext(), Server.class);
        intent.setAction(Server.ACTION_ACTIVATE);

        startService(App.getContext(), intent);

        // Requesting activation also clears the ignore-protection setting, even before the service
        // has handled the intent.
        App.settings().setIgnoreProtection(false);
        return true;
    }

    public static boolean hasStartConditions(){
        // Currently true in every case, so recover always sends its intent.
        return true;
    }

    public static void deactivate(){
        Intent intent = new Intent(App.getContext(),Server.class);
        intent.setAction(Server.ACTION_DEACTIVATE);
        startService(App.getContext(), intent);
    }

    /**
     * Returns the stored protection-enabled flag, first turning protection off when start
     * conditions fail but the flag is still set.
     */
    public static boolean isActivated(){
        if (!hasStartConditions()) {
            if (App.settings().getProtectionEnabled()) {
                deactivate();
                App.settings().setProtectionEnabled(false);
            }
        }
        return App.settings().getProtectionEnabled();
    }


    public static void startService(Context context, final Intent intent){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            context.startForegroundService(intent);
        }else{
            context.startService(intent);
        }
    }
}
