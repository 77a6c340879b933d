/*
 * Field-less marker class; subscribers tell it apart by type alone.
 */
package com.privenex.security.events;

public class OnProStateChangedEvent {
    public OnProStateChangedEvent() {

    }
}
