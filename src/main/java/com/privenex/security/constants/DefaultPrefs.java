/*
 * Default values for settings: server autostart when the app opens, scroll acceleration by volume
 * buttons with its acceleration and deceleration amounts, scroll direction and speeds, and a
 * widget's one-shake flag and transparency.
 */
package com.privenex.security.constants;

public interface DefaultPrefs {

    boolean AUTOSTART_SERVER_ON_APP_OPENING = false;

    boolean SCROLL_ACCELERATION_BY_VOLUME_BUTTONS = false;
    int SCROLL_ACCELERATION = 27;
    int SCROLL_DECELERATION = 70;

    boolean INVERT_DIRECTION = false;
    int VERTICAL_SCROLLING_SPEED = 75;
    int HORIZONTAL_SCROLLING_SPEED = 40;

    boolean ONE_SHAKE_WIDGET = false;
    int WIDGET_TRANSPARENCY = 90;
}
