package com.privenex.security.utils;

public class StringUtil {
    static int INDEX_NOT_FOUND = -1;
    static String EMPTY = "";

    /**
     * Returns str2 from the first position where it differs. A null side yields the other string,
     * and equal strings yield "". For example, ("abc", "abxyz") gives "xyz" and ("abcde", "ab")
     * gives "".
     */
    public static String difference(String str1, String str2){
        if (str1 == null) {
            return str2;
        }
        if (str2 == null) {
            return str1;
        }
        int at = indexOfDifference(str1, str2);
        if (at == INDEX_NOT_FOUND) {
            return EMPTY;
        }
        return str2.substring(at);
    }


    /**
     * Compares two CharSequences, and returns the index at which the
     * CharSequences begin to differ.
     *
     * <pre>
     * StringUtil.indexOfDifference(null, null) = -1
     * StringUtil.indexOfDifference("", "") = -1
     * StringUtil.indexOfDifference("", "abc") = 0
     * StringUtil.indexOfDifference("abc", "") = 0
     * StringUtil.indexOfDifference("abc", "abc") = -1
     * StringUtil.indexOfDifference("ab", "abxyz") = 2
     * StringUtil.indexOfDifference("abcde", "abxyz") = 2
     * StringUtil.indexOfDifference("abcde", "xyz") = 0
     * </pre>
     *
     * @param cs1
     *            the first CharSequence, may be null
     * @param cs2
     *            the second CharSequence, may be null
     * @return the index where cs1 and cs2 begin to differ; -1 if they are
     *         equal
     */
    public static int indexOfDifference(CharSequence cs1, CharSequence cs2) {
        // The same reference, including both null, counts as no difference.
        if (cs1 == cs2) {
            return INDEX_NOT_FOUND;
        }
        if (cs1 == null || cs2 == null) {
            return 0;
        }
        int i;
        for (i = 0; i < cs1.length() && i < cs2.length(); ++i) {
            if (cs1.charAt(i) != cs2.charAt(i)) {
                break;
            }
        }
        // When one string is a prefix of the other, the result is the shorter length.
        if (i < cs2.length() || i < cs1.length()) {
            return i;
        }
        return INDEX_NOT_FOUND;
    }
}
