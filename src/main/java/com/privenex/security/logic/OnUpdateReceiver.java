/*
 * Runs the same recovery as the boot receiver, but for any broadcast it receives, since the action
 * is only logged. ServerManager.recover is called when protection is enabled and ServerManager's
 * start conditions hold.
 */
package com.privenex.security.logic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.privenex.security.App;
import com.privenex.taflib.helpers.LogHelper;

public class OnUpdateReceiver extends BroadcastReceiver {
    public static String TAG = OnUpdateReceiver.class.getSimpleName();


    @Override
    public void onReceive(Context context, Intent intent) {
        LogHelper.log(TAG, "onReceive : " + intent.getAction());

        // Protection is checked first, so hasStartConditions is skipped when protection is off.
        boolean protectionState = App.settings().getProtectionEnabled();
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
