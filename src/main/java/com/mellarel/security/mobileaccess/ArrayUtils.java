/*
 * Linear membership test over an int array; an empty array always gives false.
 */
package com.mellarel.security.mobileaccess;

class ArrayUtils {
    private ArrayUtils() {
    }

    static boolean contains(int[] values, int value) {
        for (int candidate : values) {
            if (candidate == value) {
                return true;
            }
        }
        return false;
    }
}
