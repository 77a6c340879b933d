/*
 * Empty marker type with no state; only its class identifies it.
 */
package com.privenex.security.events;

public class OnScanResultChangedEvent {
    public OnScanResultChangedEvent() {
    }
}
