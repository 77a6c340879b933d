/*
 * String keys naming a manual and an automatic mode.
 */
package com.privenex.security.constants;

public interface GestureValues {
    String MANUAL_MODE = "manualMode";
    String AUTOMATIC_MODE = "automaticMode";
}
