/*
 * Posts an OnAppInstalledEvent on the default EventBus for each received broadcast whose intent
 * carries a data URI. Broadcasts flagged as replacing an existing install are skipped, so only
 * fresh installs produce an event.
 */
package com.privenex.security.logic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.privenex.security.events.OnAppInstalledEvent;
import com.privenex.taflib.helpers.LogHelper;

import de.greenrobot.event.EventBus;

public class OnAppInstalledReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        LogHelper.log("OnInstallAppReceiver","onReceive");
        if((intent!=null)&&(intent.getData()!=null)){
            // An absent extra reads as false, so such broadcasts are treated as fresh installs.
            boolean isReplacing= intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
            if(!isReplacing){
                // For a package URI the scheme-specific part is the bare name, e.g.
                // package:com.example.app yields com.example.app.
                String packageInstalled = intent.getData().getEncodedSchemeSpecificPart();
                EventBus.getDefault().post( new OnAppInstalledEvent(packageInstalled));
            }
        }
    }
}
