package com.privenex.security.utils;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class DataUtil {

    public static void loadInitialExcludedApps(Context context){
        List<String> mList = new ArrayList<>();
    }

    /**
     * Builds a new mutable list of input-method package names on every call, so a caller may
     * change its copy freely.
     */
    private static List<String> keyboardApps(){
        List<String> mList = new ArrayList<>();

        mList.add("com.syntellia.fleksy.keyboard");
        mList.add("com.google.android.inputmethod.latin");
        mList.add("com.cootek.smartinputv5");
        mList.add("com.touchtype.swiftkey");
        mList.add("com.nuance.swype.dtc");
        mList.add("com.jb.gokeyboard");
        mList.add("com.nuance.swype.trial");
        mList.add("com.nuance.swype");
        mList.add("com.touchtype.swiftkey.beta");
        mList.add("com.qisiemoji.inputmethod");
        mList.add("com.pinssible.fancykey");

        return mList;
    }


}
