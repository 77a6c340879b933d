/*
 * Issues increasing int ids from a shared counter, starting at 1 and guarded by the class lock.
 */
package com.privenex.security.utils;

public class AppUtil {

    static int sIntId =0;
    public static synchronized int nextInt() {
        return  ++sIntId;
    }


}
