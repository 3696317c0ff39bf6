/*
 * Converts dp to pixels by display density, rounding to the nearest pixel; for example, 3 dp at
 * density 1.5 gives 4.5 + 0.5, which truncates to 5.
 */
package com.evtavio.mobile.utils;

import android.content.Context;

public class ViewUtil {

	public static int dpToPx(Context context, float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
