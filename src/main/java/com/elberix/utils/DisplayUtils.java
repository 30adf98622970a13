/*
 * Static helpers that both return the device brand string reported by Build.BRAND.
 */
package com.elberix.utils;

import android.os.Build;

public class DisplayUtils {

    public static String getNotchSize(){
        return Build.BRAND;
    }

    public static String getDeviceBrand(){
        return Build.BRAND;
    }
}
