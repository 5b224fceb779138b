package com.m123.chat.android.library.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

/**
 * Builds the alert dialogs of the application. The dialogs are returned unshown, or null when the
 * activity is gone, so callers check for null and then call show().
 */
public class DialogUtils {

	/**
	 * A dialog with a title, an HTML message and one button.
	 */
	public static AlertDialog createStandardAlertDialog(Activity activity, String title, String message,
			String positiveButtonText, DialogInterface.OnClickListener positiveClickListener, boolean cancelable) {
		// Leaves out the negative button; the 8-argument form does the work.
		return createStandardAlertDialog(activity, title, message, positiveButtonText, positiveClickListener,
				null, null, cancelable);
	}

	/**
	 * A dialog with a title, an HTML message, a positive and a negative button. A null negative
	 * text leaves the negative button out.
	 */
	public static AlertDialog createStandardAlertDialog(Activity activity, String title, String message,
			String positiveButtonText, DialogInterface.OnClickListener positiveClickListener,
			String negativeButtonText, DialogInterface.OnClickListener negativeClickListener, boolean cancelable) {
		// A null or finishing activity gets no dialog; callers must check for null before show().
		if (!isUsable(activity)) {
			return null;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		if (!TextUtils.isEmpty(title)) {
			// Title and message are read as HTML, so a literal < or & in them must be escaped.
			builder.setTitle(Html.fromHtml(title));
		}
		if (!TextUtils.isEmpty(message)) {
			builder.setMessage(Html.fromHtml(message));
		}
		setButtons(builder, positiveButtonText, positiveClickListener, negativeButtonText, negativeClickListener);
		builder.setCancelable(cancelable);
		return builder.create();
	}

	/**
	 * A dialog whose whole content is the given view, in the given theme (no title, no buttons:
	 * the view holds its own).
	 */
	public static AlertDialog createCustomViewAlertDialog(Activity activity, View view, boolean cancelable, int themeResId) {
		if (!isUsable(activity)) {
			return null;
		}
		// themeResId goes straight to the builder; the view supplies any title and buttons.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity, themeResId);
		builder.setView(view);
		builder.setCancelable(cancelable);
		return builder.create();
	}

	/**
	 * A cancelable dialog with a title, the given content view and two buttons. The first button
	 * is the positive one, the second the negative one.
	 */
	public static AlertDialog createCustomMapAlertDialog(Activity activity, String title, View view,
			String positiveButtonText, DialogInterface.OnClickListener positiveClickListener,
			String negativeButtonText, DialogInterface.OnClickListener negativeClickListener) {
		// Cancelable, with -1 for both colours, so no show listener is installed.
		return createCustomMapAlertDialog(activity, null, title, view, positiveButtonText, positiveClickListener,
				negativeButtonText, negativeClickListener, true, -1, -1);
	}

	/**
	 * As the 7-argument form, with the cancelable flag and the text colours of the buttons, which
	 * apply once the dialog shows; -1 leaves a button's colour as the theme has it. A null title
	 * or button text leaves that part out.
	 */
	public static AlertDialog createCustomMapAlertDialog(Activity activity, LayoutInflater inflater, String title, View view,
			String positiveButtonText, DialogInterface.OnClickListener positiveClickListener,
			String negativeButtonText, DialogInterface.OnClickListener negativeClickListener,
			boolean cancelable, final int positiveButtonColor, final int negativeButtonColor) {
		if (!isUsable(activity)) {
			return null;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		if (!TextUtils.isEmpty(title)) {
			builder.setTitle(Html.fromHtml(title));
		}
		builder.setView(view);
		setButtons(builder, positiveButtonText, positiveClickListener, negativeButtonText, negativeClickListener);
		builder.setCancelable(cancelable);
		final AlertDialog alertDialog = builder.create();
		// Buttons exist only once the dialog is shown, so colours are set from the show listener.
		// A dialog keeps one OnShowListener, so a caller setting its own replaces this one and the
		// colours.
		if (positiveButtonColor != -1 || negativeButtonColor != -1) {
			alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					setButtonColor(alertDialog.getButton(DialogInterface.BUTTON_POSITIVE), positiveButtonColor);
					setButtonColor(alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE), negativeButtonColor);
				}
			});
		}
		return alertDialog;
	}

	private static void setButtons(AlertDialog.Builder builder,
			String positiveButtonText, DialogInterface.OnClickListener positiveClickListener,
			String negativeButtonText, DialogInterface.OnClickListener negativeClickListener) {
		// Only null leaves a button out; an empty string still adds one with no label.
		if (positiveButtonText != null) {
			builder.setPositiveButton(positiveButtonText, positiveClickListener);
		}
		if (negativeButtonText != null) {
			builder.setNegativeButton(negativeButtonText, negativeClickListener);
		}
	}

	private static void setButtonColor(Button button, int color) {
		// -1 keeps the theme's colour. It is also opaque white (0xFFFFFFFF), so white cannot be
		// chosen here.
		if (button != null && color != -1) {
			button.setTextColor(color);
		}
	}

	private static boolean isUsable(Activity activity) {
		return activity != null && !activity.isFinishing();
	}
}
