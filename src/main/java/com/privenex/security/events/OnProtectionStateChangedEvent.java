/*
 * Marker object; the constructor accepts an action string but stores nothing.
 */
package com.privenex.security.events;

public class OnProtectionStateChangedEvent {
    public OnProtectionStateChangedEvent(String action) {
    }
}
