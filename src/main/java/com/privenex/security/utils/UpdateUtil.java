/*
 * Holds one static entry point that takes an old and a new version number.
 */
package com.privenex.security.utils;

public class UpdateUtil {

    public static void runUpdates(int oldVersion, int newVersion) {
    }

}
