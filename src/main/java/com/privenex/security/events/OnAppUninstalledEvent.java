/*
 * Field-less event posted by the uninstall receiver; it names no package.
 */
package com.privenex.security.events;

public class OnAppUninstalledEvent {
    public OnAppUninstalledEvent() {
    }
}
