/*
 * Contract for objects that decide whether a back press may proceed.
 */
package com.privenex.security.utils;

public interface BackNavInterface {

    boolean allowBackPress();

}
