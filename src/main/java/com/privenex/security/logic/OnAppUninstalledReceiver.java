/*
 * Posts an OnAppUninstalledEvent on the default EventBus for any broadcast whose intent carries a
 * data URI. Unlike the install receiver, it ignores EXTRA_REPLACING and passes no package name, so
 * subscribers learn only that some package changed.
 */
package com.privenex.security.logic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.privenex.security.events.OnAppUninstalledEvent;
import com.privenex.taflib.helpers.LogHelper;

import de.greenrobot.event.EventBus;

public class OnAppUninstalledReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        LogHelper.log("OnUninstallAppReceiver","onReceive");
        if ((intent != null) && (intent.getData() != null)) {
            EventBus.getDefault().post( new OnAppUninstalledEvent());
        }
    }
}
