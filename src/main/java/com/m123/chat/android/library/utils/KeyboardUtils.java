package com.m123.chat.android.library.utils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.m123.chat.android.library.application.ChatApplication;

/**
 * Shows and hides the soft keyboard through the application's input method service.
 */
public class KeyboardUtils {

	/**
	 * Closes the soft keyboard of the window that holds the view.
	 */
	public static void close(View view) {
		hide(view);
	}

	/**
	 * Hides the soft keyboard of the window that holds the view; a null view (no focus) does
	 * nothing.
	 */
	public static void hide(View view) {
		InputMethodManager inputMethodManager = getInputMethodManager();
		if (view != null && inputMethodManager != null) {
			// Flag 0 hides the keyboard even when it was opened explicitly, not only when it was
			// opened implicitly.
			inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * Gives the field the focus and opens the soft keyboard on it.
	 */
	public static void open(EditText editText) {
		InputMethodManager inputMethodManager = getInputMethodManager();
		if (editText != null && inputMethodManager != null) {
			// showSoftInput acts on the focused view, so focus comes first. SHOW_IMPLICIT is a
			// request the system may ignore.
			editText.requestFocus();
			inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	private static InputMethodManager getInputMethodManager() {
		// May be null; both callers check.
		return (InputMethodManager) ChatApplication.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	}
}
