package org.welvirel.tnd.utils;

import android.content.Context;

public class ThemeUtil {

	/**
	 * Density-independent pixels to pixels, rounded, e.g. 48 dp at density 1.5 gives 72 px.
	 */
	public static int dpToPx(Context context, int dp) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}
}
