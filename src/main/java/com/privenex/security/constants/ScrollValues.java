/*
 * String identifiers for four scroll options: smooth, constant speed, variable speed and
 * recycling.
 */
package com.privenex.security.constants;

public interface ScrollValues {
    String SMOOTH = "smooth";
    String SPEED_CONSTANT  = "speedConstant";
    String SPEED_VARIABLE = "speedVariable";
    String RECYCLING = "recycling";
}
