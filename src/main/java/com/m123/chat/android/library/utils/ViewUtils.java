/*
 * Small static UI helpers apply the bundled font to text views, show a centered long toast, enable
 * or disable a group of views and toggle a progress bar. The font and toast helpers reach assets
 * and context through the ChatApplication singleton.
 */
package com.m123.chat.android.library.utils;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.m123.chat.android.library.application.ChatApplication;

import java.util.List;

public class ViewUtils {

	/**
	 * One typeface is created per call and shared by every view in the list. Any failure, such as
	 * a missing fonts/font.ttf asset, is swallowed and leaves the remaining views unchanged.
	 */
	public static void updateTypeFace(List<? extends TextView> mList){
		try {
			if (mList != null && mList.size() > 0) {
				Typeface customFontTypeFace = Typeface.createFromAsset(ChatApplication.getInstance().getAssets(),"fonts/font.ttf");

				for (TextView textView : mList) {
					textView.setTypeface(customFontTypeFace);
				}

			}

		} catch (Exception e) {}
	}

	public static void alert(String message) {
		if (!TextUtils.isEmpty(message)) {
			Toast mToast = Toast.makeText(ChatApplication.getInstance(), message, Toast.LENGTH_LONG);
			mToast.setGravity(Gravity.CENTER, 0, 0);
			mToast.show();
		}
	}

	public static void setEnabled(List<? extends View> mList, boolean enabled) {

		if (mList != null && mList.size() > 0) {
			for (View currentView : mList) {
				currentView.setEnabled(enabled);
			}

		}
	}

	public static void activeProgressBar(ProgressBar progressBar, boolean activate) {

		if (progressBar != null) {
			if (activate) {
				progressBar.setVisibility(View.VISIBLE);
				progressBar.animate();

			} else {
				// INVISIBLE rather than GONE keeps the bar's space in the layout, so surrounding
				// views do not shift.
				progressBar.setVisibility(View.INVISIBLE);
			}
		}
	}
}
