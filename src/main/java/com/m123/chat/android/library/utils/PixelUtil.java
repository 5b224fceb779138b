package com.m123.chat.android.library.utils;

import com.m123.chat.android.library.application.ChatApplication;

public class PixelUtil {

	/**
	 * @return the number of pixels of a length in dp on this screen, rounded
	 */
	public static int dpToPx(int dp) {
		// Rounds to the nearest pixel. Example: 22 dp at density 2.75 is 60.5, which gives 61 px.
		return Math.round(dp * ChatApplication.getInstance().getResources().getDisplayMetrics().density);
	}
}
