/*
 * Stand-in for the outside ad SDK's utilities: only the empty-string check.
 */
package io.adbrix.sdk.utils;

public class CommonUtils {
    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
