package com.m123.chat.android.library.activity;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.CallResult;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.AnalyticsUtils;
import com.m123.chat.android.library.utils.VersioningUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;

import io.reactivex.functions.BiConsumer;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;

/**
 * Base Activity for sign in screens
 */
public abstract class SignInActivity extends FragmentActivity {

	/** Message type definition */
	protected static final int
		MSG_TYPE_TOAST = 0,
		MSG_TYPE_END = 1;
		private static final int MSG_TYPE_GO_TO_MENU_ACTIVITY = 3;
	private static final int MSG_TYPE_GO_TO_VIP_ENTRANCE_ACTIVITY = 4;
	protected static final int MSG_TYPE_DIALOG_REDIRECT_GOOGLE_PLAY = 5,
			MSG_TYPE_DIALOG_ACTIVATION_ACCOUNT_PROFILE_DELETED = 6,
			MSG_TYPE_DIALOG_SUBSCRIPTION_ON_HOLD = 7,
			MSG_TYPE_GO_TO_NEXT_ACTIVITY = 8,
			MSG_TYPE_GO_TO_PERMISSIONS_CHECK = 9,
			MSG_TYPE_ADDRESS_IP_BLOCKED = 10,
			MSG_TYPE_GO_TO_COUNTRY_CHECK = 11,
			MSG_TYPE_VIEWS_ENABLED = 12;


	/** Handler to update view on the UI Thread */
	protected WeakRefHandler weakRefHandler;

	/** Progress Bar used during sign in */
	protected ProgressBar progressBar;

	/** Reference to the current App preferences */
	protected AppPreferences appPreferences;

	/** Core class of the library, access for most of the functionalities */
	protected Manager manager;

	private final String purchaseToken = null;

	private FirebaseAnalytics firebaseAnalytics;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		firebaseAnalytics = FirebaseAnalytics.getInstance(this);
		appPreferences = new AppPreferences(ChatApplication.getContext());
		manager = ChatApplication.getInstance().getManager();
		initHandler();
	}

	/**
	 * Try to sign in the user to retrieve user data.
	 *
	 * @param allowAutologin Indicate if the auto log in is allowed
	 */
	protected void signInUser(final boolean allowAutologin) {
		// Sign-in runs on the io scheduler and the result stays on that thread, so every UI effect
		// below goes through the main-looper handler. AutoDispose drops the result once the
		// activity's lifecycle scope ends.
		manager.signInUser(appPreferences,getResources(), (LocationManager) getSystemService(Context.LOCATION_SERVICE), allowAutologin)
		 		.subscribeOn(Schedulers.io())
				.observeOn(Schedulers.trampoline())
				.as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(SignInActivity.this)))
				.subscribe(new BiConsumer<CallResult, Throwable>() {
					@Override
					public void accept(CallResult loginResult, Throwable throwable) {
						// On error loginResult may be null, so it is checked before use; an error
						// with no abort result only ends the progress.
						if(throwable != null || loginResult.isAbort()) {
							if(loginResult != null && loginResult.isAbort()){
								messageVipEntrance();
							}
						}
						else if(loginResult.is(4002)) {
							messageVipEntrance();
						}else if (loginResult.isSuccess()){
								if (manager.isPackPremiumAvailable()) {
									AnalyticsUtils.trackLoginEvent(firebaseAnalytics, "auto_login");
								}
								//without any option subscribed, check first whether the profile was deleted
								if(((manager.isOptionPremiumSubscribed()||manager.isAtLeastOneOptionsSubscriber())))
								{
									Message msg = new Message();
									msg.arg1 = MSG_TYPE_GO_TO_MENU_ACTIVITY;
									sendMessage(msg);

								}else {
									int activationReminderCount = getActivationReminderCount();
									// A count of 4 or -4 means the profile deletion dialog, after
									// logging out; any other value goes to the menu.
									if (activationReminderCount == 4 || activationReminderCount == -4) {
										manager.logout();
										Message msg = new Message();
										msg.arg1 = MSG_TYPE_DIALOG_ACTIVATION_ACCOUNT_PROFILE_DELETED;
										sendMessage(msg);
									} else {
										Message msg = new Message();
										msg.arg1 = MSG_TYPE_GO_TO_MENU_ACTIVITY;
										sendMessage(msg);
									}
								}
							} else {
								updateErrorMessage(loginResult.getResponseCode());
							}
						// Sent on every path, so the progress bar is always hidden once sign-in
						// finishes.
						messageEnd();
					}
				});
	}

	/**
	 * Display an error message subsequently to a failure on sign in the user
	 *
	 * @param responseCode Error code for the displayed message
	 */
	private void updateErrorMessage(int responseCode) {
		// Unlisted codes fall back to the unknown-account message; code 0 clears it so no toast is
		// shown.
		String errorMsg = getString(R.string.accountUnknown);
		switch (responseCode) {
			case 0:
				errorMsg = "";
				break;
			case 1:
				errorMsg = getString(R.string.httpFailure);
				break;
			case 2:
				errorMsg = getString(R.string.noInternetAccessExplanation);
				break;
			case Constants.HTTP_RESPONSE_CODE_ERROR_PASSWORD_INVALID_2:
				errorMsg = getString(R.string.passwordNotMatch);
				break;
			case Constants.HTTP_RESPONSE_CODE_ERROR_LOGIN_INVALID:
				errorMsg = getString(R.string.loginError);
				break;
			case Constants.HTTP_RESPONSE_CODE_ERROR_ACCOUNT_UNKNOWN:
				errorMsg = getString(R.string.accountUnknown);
				break;
			case Constants.HTTP_RESPONSE_CODE_ERROR_PASSWORD_INVALID:
				errorMsg = getString(R.string.passwordError);
				break;
			case Constants.HTTP_RESPONSE_CODE_ERROR_PROFILE_SUSPENDED:
				errorMsg = getString(R.string.activationAccountNotActivated);
				break;
			case Constants.HTTP_RESPONSE_CODE_ERROR_PROFILE_DELETED_BY_USER:
				errorMsg = getString(R.string.profileDeleted);
				break;

			case Constants.HTTP_RESPONSE_CODE_ERROR_PROFILE_CENSORED:
				errorMsg = getString(R.string.profileDeleted);
				break;

			default:
		}

		// An empty message means nothing to show, so no toast is sent.
		if (!TextUtils.isEmpty(errorMsg)) {
			Message msg = new Message();
			msg.arg1 = MSG_TYPE_TOAST;
			msg.obj = errorMsg;
			sendMessage(msg);
		}
	}

	/**
	 * Start a thread in the background to check the activation reminder
	 */
	protected void checkActivationReminderCountThread() {
		// The progress bar is shown on the UI thread, and the blocking count lookup runs on a
		// separate thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ViewUtils.activeProgressBar(progressBar, true);
			}
		});
		new Thread(new Runnable() {
			@Override
			public void run() {
				// If the lookup throws, the count stays 0 and the user is sent to the menu.
				int activationReminderCount = 0;

				try {
					activationReminderCount = manager.getActivationProfileReminderCount();
				} catch (Exception e) {
					e.printStackTrace();
				}
				Message msg = new Message();
				if (activationReminderCount == 4 || activationReminderCount == -4) {
					msg.arg1 = MSG_TYPE_DIALOG_ACTIVATION_ACCOUNT_PROFILE_DELETED;
				} else {
					msg.arg1 = MSG_TYPE_GO_TO_MENU_ACTIVITY;
				}
				sendMessage(msg);
			}
		}).start();
	}

	/**
	 * Get the number which indicates the type of activation reminder
	 */
	protected int getActivationReminderCount() {
		return manager.getActivationProfileReminderCount();
	}

	/**
	 * Send a message which indicates the end of process
	 */
	protected void messageEnd() {
		Message msg = new Message();
		msg.arg1 = MSG_TYPE_END;
		sendMessage(msg);
	}

	/**
	 * Send a message to go to the VIP entrance screen
	 */
	protected void messageVipEntrance() {
		Message msg = new Message();
		msg.arg1 = MSG_TYPE_GO_TO_VIP_ENTRANCE_ACTIVITY;
		sendMessage(msg);
	}

	/**
	 * Send a message on the handler
	 *
	 * @param msg the message to send
	 */
	protected void sendMessage(Message msg) {
		// Messages are dropped silently when there is no handler yet, before onCreate.
		if (getHandler() != null) {
			getHandler().sendMessage(msg);
		}
	}

	/**
	 * Send a message on the handler with a delay
	 *
	 * @param msg  the message to send
	 * @param time the time of the delay
	 */
	protected void sendMessageDelayed(Message msg, long time) {
		if (getHandler() != null) {
			getHandler().sendMessageDelayed(msg, time);
		}
	}

	/**
	 * Initialize a Weak Reference Handler on the data object
	 */
	private void initHandler() {
		// The handler is reused if it already exists and only its target is repointed to this
		// instance.
		if (weakRefHandler == null) {
			weakRefHandler = new WeakRefHandler(this);
		} else {
			weakRefHandler.setTarget(this);
		}

	}

	/**
	 * Handler on the main looper that holds the activity weakly, so pending messages do not keep a
	 * destroyed activity alive.
	 */
	protected static class WeakRefHandler extends Handler {
		private WeakReference<SignInActivity> weakReference;

		private WeakRefHandler(SignInActivity activity) {
			super(Looper.getMainLooper());
			weakReference = new WeakReference<SignInActivity>(activity);
		}

		private void setTarget(SignInActivity activity) {
			weakReference.clear();
			weakReference = new WeakReference<SignInActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// get() returns null once the activity is collected, and the message is then dropped.
			SignInActivity activity = weakReference.get();
			if (activity != null) {
				activity.updateViewInternal(msg);
			}
		}
	}

	protected Handler getHandler() {

		return weakRefHandler;

	}

	/**
	 * Update view
	 */
	void updateViewInternal(Message msg) {
		// Base message types are handled here; updateView is still called for every message, null
		// included, so subclasses see all types.
		if (msg != null) {
			switch (msg.arg1) {
				case MSG_TYPE_TOAST:
					if (msg.obj != null) {
						ViewUtils.alert(msg.obj.toString());
					}
					break;
				case MSG_TYPE_END:
					ViewUtils.activeProgressBar(progressBar, false);
					break;
				case MSG_TYPE_GO_TO_MENU_ACTIVITY:
					signInComplete();
					break;
				case MSG_TYPE_GO_TO_VIP_ENTRANCE_ACTIVITY:
					goToVIPEntranceActivity();
					break;
				case MSG_TYPE_DIALOG_ACTIVATION_ACCOUNT_PROFILE_DELETED:
					ViewUtils.alert(ChatApplication.getInstance().getString(R.string.activationAccountNotActivated));
					goToVIPEntranceActivityWithActivationReminder();
					break;

					default:
			}
		}

		updateView(msg);
	}

	/**
	 * Method for sub class to update their view
	 */
	abstract void updateView(Message msg);

	/**
	 * Called when the sign in is complete
	 */
	abstract void signInComplete();

	private void goToVIPEntranceActivity() {
		goToActivity(VipEntranceActivity.class);
	}

	/**
	 * Go to {@link VipEntranceActivity} with the activation reminder flag.
	 */
	private void goToVIPEntranceActivityWithActivationReminder() {
		ViewUtils.activeProgressBar(progressBar, false);
		Intent vipEntranceActivity = new Intent(ChatApplication.getContext(), VipEntranceActivity.class);
		vipEntranceActivity.putExtra("BUNDLE_DATA_ACTIVATION_REMINDER_PROFILE_REMINDER", "true");
		new VersioningUtils(this, vipEntranceActivity, manager).showVersioningDialog();
	}

	protected void goToMenuActivity() {
		goToActivity(MenuActivity.class);
	}

	protected void goToCreateAccountActivity() {
		goToActivity(CreateAccountActivity.class);
	}

	/**
	 * The intent is not started here; it is handed to the versioning dialog together with the
	 * manager.
	 */
	protected void goToActivity(Class<?> activity) {
		ViewUtils.activeProgressBar(progressBar, false);
		Intent intentPayment = new Intent(ChatApplication.getContext(), activity);
		new VersioningUtils(SignInActivity.this, intentPayment, manager).showVersioningDialog();
	}

}
