/*
 * Marker object with no fields; only its type carries meaning.
 */
package com.privenex.security.events;

public class OnIssueIgnoredEvent {
    public OnIssueIgnoredEvent() {
    }
}
