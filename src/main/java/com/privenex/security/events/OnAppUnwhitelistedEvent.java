/*
 * Carries a package name; the no-argument constructor leaves the field at its empty-string default
 * rather than null.
 */
package com.privenex.security.events;

public class OnAppUnwhitelistedEvent {
    private String mPackage = "";
    public OnAppUnwhitelistedEvent(){
    }
    public OnAppUnwhitelistedEvent(String pkg ) {
        this.mPackage = pkg;
    }

    public String getPackage() {
        return mPackage;
    }
}
