/*
 * Paints the window's status bar with the app's general_view color.
 */
package com.m123.chat.android.library.utils;

import android.view.Window;
import android.view.WindowManager;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;

public class WindowUtils {


	public static void updateStatusBarColor(Window window) {

		// The system-bar background flag must be set for setStatusBarColor to have any effect.
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(ChatApplication.getInstance().getResources().getColor(R.color.general_view));
	}
}
