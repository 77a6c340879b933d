/*
 * Carries a newly installed app's package name, posted by the install receiver.
 */
package com.privenex.security.events;

public class OnAppInstalledEvent {
    private String mPackage = "";

    public OnAppInstalledEvent(String pkg) {
        this.mPackage = pkg;
    }

    public String getPackage() {
        return mPackage;
    }
}
