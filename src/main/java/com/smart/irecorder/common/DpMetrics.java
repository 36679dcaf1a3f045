/*
 * Converts dp to whole pixels, rounding half up: 10 dp at density 2.75 is 27.5, plus 0.5 gives 28.
 */
package com.smart.irecorder.common;

import android.content.Context;

public class DpMetrics {

    public static int dp2px(float dp, Context context) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
