package com.elberix.utils;

import android.content.Context;

public class ScreenUtils {

    /**
     * Scale of this screen against a 960 dp long side. MainActivity sets it from the display.
     */
    public static float rate = 1.0f;

    /**
     * dp scaled by rate, in pixels of this display.
     */
    public static int dp2pxByRate(Context context, int dp) {
        return (int) (dp * rate * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
