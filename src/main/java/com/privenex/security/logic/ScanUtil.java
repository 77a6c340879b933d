/*
 * Holds only a log tag string built from the class's simple name.
 */
package com.privenex.security.logic;

public class ScanUtil {

    public static String TAG = ScanUtil.class.getSimpleName();

}
