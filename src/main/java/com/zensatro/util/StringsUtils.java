/*
 * Treats null and a zero-length string alike as empty; whitespace counts as text.
 */
package com.zensatro.util;

public class StringsUtils {

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }
}
