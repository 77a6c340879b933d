/*
 * Reuses all of ThreatAppDB's storage code for the IgnoredApp table. It does this by overriding
 * getTableName, which every parent statement reads. i() returns one lazily created instance.
 */
package com.privenex.security.db;

import com.privenex.security.App;

public class IgnoredAppDB extends ThreatAppDB {
    public static String TAG = IgnoredAppDB.class.getSimpleName();

    public static final String TABLE_NAME = "IgnoredApp";


    public static IgnoredAppDB i() {
        IgnoredAppDB obj = Loader.INSTANCE;
        obj.setContext(App.getContext());
        return obj;
    }

    public String getTableName() {
        return TABLE_NAME;
    }



    /**
     * Holder class: the instance is built on first access to Loader, separate from ThreatAppDB's
     * own instance.
     */
    private static class Loader {
        private static final IgnoredAppDB INSTANCE = new IgnoredAppDB();
    }


}
