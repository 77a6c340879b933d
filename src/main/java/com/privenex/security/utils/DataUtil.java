/*
 * Static helpers around app package lists; one method builds a fixed list of input-method package
 * names.
 */
package com.privenex.security.utils;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class DataUtil {

    public static void loadInitialExcludedApps(Context context){
        List<String> list = new ArrayList<>();
    }

    /**
     * Builds a fresh list on each call, holding eleven package names in the order added, so
     * callers may change it freely.
     */
    private static List<String> keyboardApps(){
        List<String> list = new ArrayList<>();

        list.add("com.syntellia.fleksy.keyboard");
        list.add("com.google.android.inputmethod.latin");
        list.add("com.cootek.smartinputv5");
        list.add("com.touchtype.swiftkey");
        list.add("com.nuance.swype.dtc");
        list.add("com.jb.gokeyboard");
        list.add("com.nuance.swype.trial");
        list.add("com.nuance.swype");
        list.add("com.touchtype.swiftkey.beta");
        list.add("com.qisiemoji.inputmethod");
        list.add("com.pinssible.fancykey");

        return list;
    }


}
