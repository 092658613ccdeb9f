// Stand-in for Play services' ArrayUtils: the one helper the app calls.
package com.google.android.gms.common.util;

public class ArrayUtils {
    public static boolean contains(int[] array, int value) {
        for (int item : array) {
            if (item == value) {
                return true;
            }
        }

        return false;
    }
}
