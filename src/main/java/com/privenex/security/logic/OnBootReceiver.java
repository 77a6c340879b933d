/*
 * Restarts the protection server after device boot by calling ServerManager.recover. It acts only
 * on the boot-completed action, and only when protection is enabled in settings and ServerManager
 * reports its start conditions are met. Any other action is logged and ignored.
 */
package com.privenex.security.logic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.privenex.security.App;
import com.privenex.taflib.helpers.LogHelper;

public class OnBootReceiver extends BroadcastReceiver {
    public static String TAG = OnBootReceiver.class.getSimpleName();
    private final String BOOT_ACTION = Intent.ACTION_BOOT_COMPLETED;

    private Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Stored on each broadcast but not read by the methods here.
        mContext = context;
        LogHelper.log(TAG, "onReceive : " + intent.getAction());
        // Case-insensitive comparison against ACTION_BOOT_COMPLETED; any other action stops here.
        if(!intent.getAction().equalsIgnoreCase(BOOT_ACTION)){
            return;
        }
        boolean protectionState = App.settings().getProtectionEnabled();
        // Short-circuits, so hasStartConditions is not evaluated while protection is off.
        if(!protectionState || !ServerManager.hasStartConditions())
            return;

        recoverService();
    }

    private void recoverService()
    {
        LogHelper.log(TAG, "recoverService");
        ServerManager.recover();
    }

}
