/*
 * Reports whether ads are enabled; the answer is fixed at true.
 */
package com.privenex.security.utils;

public class FeatureUtil {


    public static boolean hasAds() {
        return true;
    }


}
