/*
 * Gates entry into the next screen on an app version check. showVersioningDialog reads the
 * versioning block from the manager's configuration and compares the installed version name with
 * the configured one. It then either shows an update dialog on the held activity or starts the
 * held intent and finishes the activity. The versioning field is filled by showVersioningDialog
 * and read later by the version check and the dialog's buttons, so those must run after it.
 */
package com.m123.chat.android.library.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Configuration;
import com.m123.chat.android.library.bean.Versioning;
import com.m123.chat.android.library.business.Manager;

import java.util.ArrayList;
import java.util.Arrays;

public class VersioningUtils {

	private Activity activity;
	private Intent intent;
	private Versioning versioning = null;
	private Manager manager;
	
	public VersioningUtils(Activity activity, Intent intent, Manager manager) {
		this.activity = activity;
		this.intent = intent;
		this.manager = manager;
	}
	
	/**
	 * In the outdated case, a null or finishing activity gets neither the dialog nor navigation,
	 * so nothing happens.
	 */
	public void showVersioningDialog() {
		
		versioning = getVersioningConfiguration();
		
		if (versioning != null) {
			if ( isLegacyVersion() ) {
				if (activity != null && !activity.isFinishing()) {
				    showDialog();
				}
			} else {
				goToNextActivity();
			}
		} else {
			goToNextActivity();
		}
	}

	/**
	 * Returns the versioning block only when it exists with a non-empty version name; otherwise it
	 * returns null, which showVersioningDialog treats as no check needed.
	 */
	private Versioning getVersioningConfiguration() {

		// Retrieve the configuration from the manager
		final Configuration conf = manager.getConfiguration();

		// Getting the version configuration
		if (conf != null) {

			Versioning versioningConfiguration = conf.getVersionning();

			// If the version is present
			if (versioningConfiguration != null
					&& !TextUtils.isEmpty(versioningConfiguration
							.getVersionName())) {

				return versioningConfiguration;
			}

		}

		return null;
	}

	/**
	 * Compares versions as decimals scaled by 100, so an installed "2.5" gives 250 and a
	 * configured "2.6" gives 260, marking the install as outdated. A name that is not a plain
	 * decimal, such as "2.5.1", makes parseFloat throw, and the catch leaves the result false.
	 */
	private boolean isLegacyVersion() {

		boolean isLegacy = false;

		try {
			PackageInfo info = ChatApplication.getInstance().getPackageManager().getPackageInfo(activity.getPackageName(), 0);

			if (info != null && !TextUtils.isEmpty(info.versionName)) {

				// The int cast truncates, so digits past the second decimal are dropped: "1.105"
				// and "1.10" both become 110.
				int NnVersionPackage = (int) (Float.parseFloat(info.versionName) * 100);
				int NnVersionConf = (int) (Float.parseFloat(versioning
						.getVersionName()) * 100);

				Log.d("VersioningUtils",
						"N version store / N version conf: " + NnVersionPackage
								+ " / " + NnVersionConf);

				if (NnVersionPackage < NnVersionConf) {

					// Legacy version
					isLegacy = true;
				}
			}

		} catch (PackageManager.NameNotFoundException e) {
		} catch (Exception e) {		
		}
			
		return isLegacy;

	}

	private void showDialog() {
		
		final String titleMessage = ChatApplication.getContext().getString(R.string.versioningDialogTitle);
		final String description = ChatApplication.getContext().getString(R.string.versioningDialogText);
		final String notNowText = ChatApplication.getContext().getString(R.string.versioningDialogButtonNotNow);

		LayoutInflater inflater = activity.getLayoutInflater();
		View layout = inflater.inflate(R.layout.alert_update_version,
				(ViewGroup) activity.findViewById(R.id.alertdialog_layout_root));

		TextView title = (TextView) layout.findViewById(R.id.textViewTitle);
		title.setText(Html.fromHtml(titleMessage));

		TextView message;
		message = (TextView) layout.findViewById(R.id.textViewMessage);
		message.setText(Html.fromHtml(description));

		Button updateVersionButton = (Button) layout.findViewById(R.id.buttonUpdateVersion);
		Button mNotNowButton = (Button) layout.findViewById(R.id.buttonNotNow);
		mNotNowButton.setText(Html.fromHtml(notNowText));
		
		// For a mandatory update the not-now button is hidden, leaving the update button as the
		// only way forward.
		if(!versioning.isOptionalUpdate()){
			mNotNowButton.setVisibility(View.GONE);
		}
		
		ArrayList<TextView> mList = new ArrayList<TextView>(Arrays.asList(title, message, updateVersionButton, mNotNowButton));
		ViewUtils.updateTypeFace(mList);
		mList.clear();

		final AlertDialog alertDialog = DialogUtils.createCustomViewAlertDialog(activity, layout, true, R.style.whiteFullScreenAlertDialog);

		// Opens this package's store page with ACTION_VIEW but does not close the dialog, which
		// stays up behind the launched screen.
		updateVersionButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				final String appPackageName = activity.getPackageName();
				final Intent goToMarket = new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://play.google.com/store/apps/details?id="
								+ appPackageName));
				activity.startActivity(goToMarket);

			}

		});

		mNotNowButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				alertDialog.cancel();
				
				// The finish branch covers a not-now press on a mandatory update, which closes the
				// activity instead of continuing.
				if (versioning.isOptionalUpdate()) {
					goToNextActivity();
				}
				else {
					activity.finish();
				}

			}

		});

		if (alertDialog != null) {
			alertDialog.show();
		}

	}

	/**
	 * Starts the held intent with a slide transition, then finishes the current activity so back
	 * navigation does not return to it.
	 */
	private void goToNextActivity() {

		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
		activity.finish();

	}

}
