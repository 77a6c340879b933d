/*
 * Field-less marker; the type alone carries the signal it represents.
 */
package com.privenex.security.events;

public class RestartAppEvent {
    public RestartAppEvent() {
    }
}
