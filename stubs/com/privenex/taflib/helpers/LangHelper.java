// Stand-in for the maker's helper library (not served by any registry): boolean to SQLite integer.
package com.privenex.taflib.helpers;

public class LangHelper {
    public static int boolToInt(boolean value) {
        return value ? 1 : 0;
    }

    public static boolean intToBool(int value) {
        return value != 0;
    }
}
