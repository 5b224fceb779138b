/*
 * Main chat screen after login: a left navigation drawer picks which fragment fills the content
 * frame, and an action bar shows the title and a new-message badge; the screen also holds a banner
 * slot and timed interstitial ads. Creation wires view-model observers for new messages. A known
 * user is then initialized at once; otherwise sign-in runs first and signInComplete starts
 * initialization, and a lifecycle observer lets initialize run only once. Worker threads
 * (activation check, interstitial timer, location and server calls) report back as messages that
 * updateView handles, including the disconnect path that finishes the activity. Lifecycle
 * callbacks pause and restart the interstitial timer, register receivers while visible and stop
 * the floating new-message widget when the screen returns. In-app subscriptions, abuse reports
 * checked with reCAPTCHA, and the rating feedback prompt also run from here.
 */
package com.m123.chat.android.library.activity;

import android.app.ActionBar;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.NetworkOnMainThreadException;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.legacy.app.ActionBarDrawerToggle;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.Observer;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.adapter.DrawerAdapter;
import com.m123.chat.android.library.adapter.DrawerItem;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Dialog;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.thread.ActivationAccountCheckThread;
import com.m123.chat.android.library.business.thread.InterstitialAdThread;
import com.m123.chat.android.library.fragment.AboutFragment;
import com.m123.chat.android.library.fragment.ChatFragment;
import com.m123.chat.android.library.fragment.ChatPagerFragment;
import com.m123.chat.android.library.fragment.ContactTabBarFragment;
import com.m123.chat.android.library.fragment.CustomMapFragment;
import com.m123.chat.android.library.fragment.DialogFragment;
import com.m123.chat.android.library.fragment.MessageFragment;
import com.m123.chat.android.library.fragment.MyAdvantagesFragment;
import com.m123.chat.android.library.fragment.MyProfileFragment;
import com.m123.chat.android.library.fragment.ResultFragment;
import com.m123.chat.android.library.fragment.SearchFragment;
import com.m123.chat.android.library.fragment.SettingsAccountFragment;
import com.m123.chat.android.library.fragment.SettingsFragment;
import com.m123.chat.android.library.fragment.UserListFragment;
import com.m123.chat.android.library.fragment.dialog.ReportAbuseMessageDialogFragment;
import com.m123.chat.android.library.inappbilling.IabHelper;
import com.m123.chat.android.library.inappbilling.IabResult;
import com.m123.chat.android.library.inappbilling.Purchase;
import com.m123.chat.android.library.listener.rating.NegativeRatingReviewListener;
import com.m123.chat.android.library.listener.rating.RatingReviewListener;
import com.m123.chat.android.library.utils.AdvertisingUtils;
import com.m123.chat.android.library.utils.AnalyticsUtils;
import com.m123.chat.android.library.utils.ConnectivityUtils;
import com.m123.chat.android.library.utils.DialogUtils;
import com.m123.chat.android.library.utils.FacebookUtils;
import com.m123.chat.android.library.utils.InAppBillingUtils;
import com.m123.chat.android.library.utils.MobileUtils;
import com.m123.chat.android.library.utils.UserUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.utils.WindowUtils;
import com.m123.chat.android.library.view.PictureLoader;
import com.makeramen.roundedimageview.RoundedImageView;
import com.m123.chat.android.library.view.alertDialog.RatingReviewDialog;
import com.m123.chat.android.library.viewmodel.MessageViewModel;
import com.m123.chat.android.library.widget.FloatingWidgetService;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;

import io.reactivex.functions.Consumer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * 
 * Main activity holding the left drawer menu and the displayed fragments.
 * 
 */
public class MenuActivity extends SignInActivity implements LocationListener, RatingReviewListener, NegativeRatingReviewListener {

	//MESSAGE HANDLER
	private static final int MSG_DISCONNECT = 14;
	/**
	 * Sent delayed right after location updates are requested; when updateView receives it, this
	 * activity is removed as location listener, which bounds how long the providers stay active.
	 */
	private static final int MSG_STOP_LOCATION_UPDATE = 10;
	/**
	 * Posted by the feedback-mail thread once its send attempt ends, even when the send threw, so
	 * the progress bar is hidden and the feedback dialog dismissed.
	 */
	private static final int MSG_RATING_FEEDBACK_SENT = 11;
	/**
	 * Listening window in milliseconds: 15000 ms means location updates stop 15 s after they were
	 * requested.
	 */
	private static final long WAIT_TIME_BEFORE_STOP_LOCATION_UPDATE = 15000;

	/**
	 * Drives the home button and the drawer; its anonymous subclass in initViews also refreshes
	 * the dialogs badge and hides overlays when the drawer starts opening.
	 */
	private ActionBarDrawerToggle actionBarDrawerToggle;

	private TextView premiumHeaderLeftDrawerTextView;

	private TextView pseudoHeaderLeftDrawerTextView;

	private ListView listViewLeftDrawer;

	/**
	 * Captured in onCreateOptionsMenu and null until then, so every menu helper checks it before
	 * touching items.
	 */
	private Menu menuOption;

	private DrawerAdapter drawerAdapter;

	private LocationManager locationManager;

	private TextView textviewTitle;

	private DrawerLayout drawerLayout;

	private FrameLayout frameLayoutAd;

	private LinearLayout linearLayoutLeftDrawer;

	private RelativeLayout headerLeftDrawerRelativeLayout;

	private RoundedImageView pictureHeaderLeftDrawerImageView;

	private ImageView backgroundHeaderLeftDrawerImageView;

	private Button buttonBadgeNewMessage;

	/**
	 * Holds the new-message count and lists; its stored count is the baseline newMessageLoaded
	 * compares against before deciding to vibrate.
	 */
	private MessageViewModel messageViewModel = null;
	
	/**
	 * User read from the manager at creation; null means no session yet, so onCreate signs in
	 * first and signInComplete fills it later.
	 */
	private User connectedUser;

	private BroadcastReceiver floatingWidgetBroadcastReceiver;

	/**
	 * Updated from the floating widget broadcast; while true, displayMessageWidget neither starts
	 * nor stops the widget service.
	 */
	private boolean floatingWidgetForceClose;

	/**
	 * Gender filter for the user list: -1 when nothing valid was read, otherwise 0 or 1 as chosen
	 * in selectItem or pushed by setSavedSex.
	 */
	private int savedSex = -1;

	private AlertDialog ratingFeedbackAlertDialog;

	/**
	 * Lets onPause unregister receiverMessage only after onResume registered it, avoiding an
	 * unregister of a receiver that was never added.
	 */
	private boolean isReceiverMessageRegistered = false;

	/**
	 * Raised when the timer requests an ad; displayInterstitial shows an ad only while this is
	 * true and an ad has finished loading, then lowers it.
	 */
	private boolean isInterstitialReadyToShow = false;

	/**
	 * Billing helper, created in initialize only when the premium pack is available; when null,
	 * purchase launches and result forwarding are skipped.
	 */
	private IabHelper mHelper;

	private FirebaseAnalytics firebaseAnalytics;

	/**
	 * Handler of the fragment that started a purchase; it receives a message with arg1 100 once a
	 * purchase passes the checks in mPurchaseFinishedListener.
	 */
	private Handler handlerIabPurchase;

	private ActivationAccountCheckThread activationAccountCheckThread;

	private InterstitialAdThread interstitialAdThread;

	private ReceiverMessage receiverMessage;

	/**
	 * Turns true 90 s after creation; isRatingDialogReady shows the rating prompt while it is true
	 * and sets it back to false.
	 */
	public boolean ratingDialogReady;
	Handler mRatingHandler;
	/**
	 * Last reCAPTCHA token, written by the success listener and read by Check when it builds the
	 * verification request.
	 */
	public String userResponseToken;

	private Handler handlerReportAbuse;
	/**
	 * Interstitial delays in minutes from the configuration; the head entry drives the current
	 * timer and is removed after each dismissed ad, in step with interstitialAdUnitIdList.
	 */
	private ArrayList<Integer> interstitialRefreshTimerList;
	private ArrayList<String> interstitialAdUnitIdList;

	private boolean isReceiverFloatingWidgetRegistered = false;
	/**
	 * Static, so shared by every instance; true while a full-screen ad is on screen, which makes
	 * onStart and onStop skip their timing work and blocks the floating widget.
	 */
	private static boolean isInterstitialVisible = false;
	private boolean searchLaunched = false;
	/**
	 * Start of the current ad-free period, reset in onStart and when an ad is dismissed.
	 */
	private Date lastInterstitialDate = null;
	/**
	 * Milliseconds from lastInterstitialDate to the last onStop; onStart subtracts it from the
	 * paused timer when restarting it.
	 */
	private long durationWithoutInterstitial = 0;
	/**
	 * Ids of tips already shown by this instance; 9 marks the overlay permission dialog, so it
	 * appears at most once per instance.
	 */
	private ArrayList<Integer> arrayListShowTips;

	public NativeAd nativeAd;
	/**
	 * Created once by initializeUsingLifeCycle; its started flag keeps initialize from running
	 * twice.
	 */
	private InitializeLifecycleOwner initializeLifecycleOwner;

	/**
	 * Loaded ad waiting to be shown; cleared after showing, on dismissal, on show failure and in
	 * onStart after a pause.
	 */
	private InterstitialAd mInterstitialAd;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ChatApplication.activityCreated();
		// Both picture caches are emptied on each creation, so header and list images are fetched
		// again for this session.
		PictureLoader pictureLoader = PictureLoader.getInstance(this);
		pictureLoader.clearAlbumCache();
		pictureLoader.clearPictureCache();
		
		connectedUser = manager.getUser();
		messageViewModel = ViewModelProviders.of(this).get(MessageViewModel.class);

		// LiveData delivers counts only while the activity is at least started, so badge updates
		// never reach views of a stopped screen.
		messageViewModel.getMessageCountLiveData().observe(this, new Observer<Integer>() {
			@Override
			public void onChanged(Integer messageCount) {
				displayNbNewMessages(messageCount);
			}
		});

		// The same counts also arrive as dialog lists on this stream and feed the floating widget;
		// AutoDispose ends the subscription at ON_DESTROY so the stream does not hold the
		// destroyed activity.
		messageViewModel.getMessageCountSubject()
				.as(AutoDispose.autoDisposable(
						AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
				.subscribe(new Consumer<List<Dialog>>() {
					@Override
					public void accept(List<Dialog> list) {
						displayMessageWidget(countNewMessage(list));
					}
				});

		// Full dialog lists go to newMessageLoaded, which updates the manager, the stored count,
		// the badges and the new-message broadcasts.
		messageViewModel.getMessageLiveData().observe(this, new Observer<List<Dialog>>() {
			@Override
			public void onChanged(List<Dialog> dialogList) {
				newMessageLoaded(dialogList);
			}
		});
		
		// Decided before setContentView: initViews reads connectedUser through
		// loadLeftDrawerUserInfos, so with no user the header stays empty until signInComplete
		// reloads it.
		boolean isConnected = connectedUser != null;
		if(!isConnected){
			AppPreferences appPreferences = new AppPreferences(ChatApplication.getContext());
			// Puts the stored session id on the manager before signInUser(false) runs;
			// initialization then waits for signInComplete.
			manager.setSessionIdentifier(appPreferences.getStringPrefs("PREFERENCES_SESSION_ID"));
			if(arrayListShowTips == null) {
				arrayListShowTips = new ArrayList<>();
			}
			signInUser(false);
		}

		// Theme and status bar colour are set before setContentView so the inflated layout picks
		// them up.
		setTheme(R.style.ThemeNavigationVip);
		WindowUtils.updateStatusBarColor(getWindow());
		setContentView(R.layout.activity_menu);
		firebaseAnalytics = FirebaseAnalytics.getInstance(this);
		// Order matters: initViews finds the views that initComponents, initListDrawer and
		// initActionBar use, and initListDrawer creates drawerAdapter, which every badge update
		// needs.
		initViews();
		initComponents();
		initListDrawer();
		initActionBar();
		// A known user initializes now; otherwise signInComplete calls initializeUsingLifeCycle
		// later.
		if(isConnected){
			initializeUsingLifeCycle(savedInstanceState);
		}

		// set the ratingDialog Handler
		ratingDialogReady = false;
		// After 90000 ms (90 s) on the main looper, the flag lets the next isRatingDialogReady
		// call show the prompt.
		mRatingHandler = new Handler( Looper.getMainLooper() );
		mRatingHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				ratingDialogReady = true;
			}
		}, 90000);
	}

	private void initialize(Bundle savedInstanceState) {
		// Sets the premium label and banner visibility from the manager's subscription flags at
		// the moment initialization runs.
		initComponents();
		initLocationManager();
		registerBroadCastReceiver();

		// The user list is selected and threads started only on a fresh start; with a saved state
		// the fragment manager restores the previous screen, and onResume still calls startThread.
		if (savedInstanceState == null) {
			selectItem(0);
			startThread();
		}
		// Billing setup completes asynchronously; a failed setup only shows an alert and mHelper
		// stays assigned.
		if (manager.isPackPremiumAvailable()) {
			mHelper = new IabHelper(this, getString(R.string.DEVELOPER_LICENSE_KEY));
			mHelper.enableDebugLogging(false);
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					if (!result.isSuccess()) {
						ViewUtils.alert("Billing service unavailable on device");
					}
				}
			});
		}

		// A tap on the drawer header opens position 7, the settings fragment.
		headerLeftDrawerRelativeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectItem(7);
			}
		});

		// Analytics user properties reflect the account and subscriptions known at initialization;
		// setUserSubscriberPreferences refreshes the subscription part after a purchase.
		AnalyticsUtils.updateAccountUserProperties(firebaseAnalytics, manager);
		AnalyticsUtils.updateSubscriptionsUserProperties(firebaseAnalytics, manager);

		//load banner
		AdvertisingUtils.requestBannerAd(this, manager, frameLayoutAd);
	}

	private void startThread() {
		// Null checks let initialize and onResume both call this without starting a second copy of
		// either thread; stopThread clears the fields so later calls can recreate them.
		if (activationAccountCheckThread == null) {
			activationAccountCheckThread = new ActivationAccountCheckThread(weakRefHandler);
			activationAccountCheckThread.start();
		}

		// The interstitial timer needs a configuration with at least one delay; otherwise no ad
		// thread exists and displayInterstitial finds no unit id list.
		if (interstitialAdThread == null && manager.getConfiguration() != null) {
			interstitialRefreshTimerList = manager.getConfiguration().getInterstitielRefreshTimeList();
			if (interstitialRefreshTimerList != null && interstitialRefreshTimerList.size() > 0) {
				interstitialAdUnitIdList = getInterstitialAdUnitIdList();
				// Configured minutes times 60: a first entry of 5 starts the thread with 300.
				interstitialAdThread = new InterstitialAdThread(weakRefHandler, interstitialRefreshTimerList.get(0) * 60);
				interstitialAdThread.start();
			}
		}
	}

	/**
	 * Builds one ad unit id per delay entry by index: indexes 0 to 3 take ids 1 to 4 and every
	 * later index reuses id 5, so six delays give ids 1, 2, 3, 4, 5, 5.
	 */
	private ArrayList<String> getInterstitialAdUnitIdList() {
		ArrayList<String> tmpInterstitialAdUnitIdList = new ArrayList<String>();
		for (int i = 0; i < interstitialRefreshTimerList.size(); i++) {
			switch (i) {
				case 0:
					tmpInterstitialAdUnitIdList.add(getString(R.string.ADMOB_ADS_ID_INTERSTITIAL1));
					break;
				case 1:
					tmpInterstitialAdUnitIdList.add(getString(R.string.ADMOB_ADS_ID_INTERSTITIAL2));
					break;
				case 2:
					tmpInterstitialAdUnitIdList.add(getString(R.string.ADMOB_ADS_ID_INTERSTITIAL3));
					break;
				case 3:
					tmpInterstitialAdUnitIdList.add(getString(R.string.ADMOB_ADS_ID_INTERSTITIAL4));
					break;
				default:
					tmpInterstitialAdUnitIdList.add(getString(R.string.ADMOB_ADS_ID_INTERSTITIAL5));
					break;
			}
		}
		return tmpInterstitialAdUnitIdList;
	}

	/**
	 * Forces a refresh of the new messages.
	 */
	public void forceUpdateNewMsgThread() {
		messageViewModel.refreshNewMessages();
	}

	private void stopThread() {
		// Shutdown followed by nulling lets startThread build new threads the next time it runs.
		if (activationAccountCheckThread != null){
			activationAccountCheckThread.shutdown();
			activationAccountCheckThread = null;
		}

		if (interstitialAdThread != null) {
			interstitialAdThread.shutdown();
			interstitialAdThread = null;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// While an ad is on screen the stop and start come from the ad itself, so the timer and
		// ad-free clock are left as they are.
		if(!isInterstitialVisible){
			// Only a thread paused by onPause or onStop is recalculated; a running thread keeps
			// counting.
			if (interstitialAdThread != null && interstitialAdThread.isPause()) {
				// Drops an ad that loaded before the screen was left, so a fresh one is requested
				// when the timer fires again.
				mInterstitialAd = null;
				if (durationWithoutInterstitial > 0) {
					// Elapsed milliseconds become seconds and are compared with the thread's
					// timer: with a timer of 300 and 90000 ms elapsed, a new thread starts with
					// 210; with 400000 ms elapsed, 400 exceeds 300 and the thread restarts with
					// 10.
					int seconds = (int) (durationWithoutInterstitial / 1000);
					if (seconds <= interstitialAdThread.getTimer()) {
						if (interstitialAdThread != null) {
							int timer = interstitialAdThread.getTimer() - seconds;
							interstitialAdThread.shutdown();
							interstitialAdThread = new InterstitialAdThread(weakRefHandler, timer);
							interstitialAdThread.start();
						}
					} else {
						if (interstitialAdThread != null) {
							interstitialAdThread.shutdown();
							interstitialAdThread = new InterstitialAdThread(weakRefHandler, 10);
							interstitialAdThread.start();
						}
					}
				} else {
					// No ad-free time recorded yet, so the paused thread simply resumes.
					interstitialAdThread.setPause(false);
				}
			}
			lastInterstitialDate = Calendar.getInstance().getTime();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-reads the manager from the application before startThread and the receivers use it.
		manager = ChatApplication.getInstance().getManager();
		startThread();
		if (interstitialAdThread != null && interstitialAdThread.isPause()) {
			interstitialAdThread.setPause(false);
		}
		//Register receiver to listen for the delete profile and menu picture update events
		IntentFilter intentEvent = new IntentFilter("com.m123.chat.android.library.DeleteProfileEvent");
		// A new receiver is built on each resume and unregistered in onPause, keeping at most one
		// registration; both actions go to this same instance.
		receiverMessage = new ReceiverMessage();
		registerReceiver(receiverMessage, intentEvent);

		intentEvent = new IntentFilter("com.m123.chat.android.library.PictureProfileMenuUpdate");
		registerReceiver(receiverMessage, intentEvent);
		isReceiverMessageRegistered = true;

		// The floating widget is meant for when the screen is hidden, so it is stopped as soon as
		// the activity comes back.
		if (isFloatingServiceRunning()) {
			stopService(new Intent(ChatApplication.getContext(),
					FloatingWidgetService.class));
		}
		ChatApplication.activityResumed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		ChatApplication.activityPaused();
		// The timer thread is paused while hidden; onStart later resumes or rebuilds it from the
		// recorded ad-free time.
		if (interstitialAdThread != null && !interstitialAdThread.isPause()) {
			interstitialAdThread.setPause(true);
		}
		if (isReceiverMessageRegistered && receiverMessage != null) {
			unregisterReceiver(receiverMessage);
			isReceiverMessageRegistered = false;
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (interstitialAdThread != null && !interstitialAdThread.isPause()) {
			interstitialAdThread.setPause(true);
		}
		// Records the ad-free time since lastInterstitialDate, unless the stop was caused by a
		// showing ad.
		if(!isInterstitialVisible) {
			if (lastInterstitialDate != null) {
				durationWithoutInterstitial = Calendar.getInstance().getTime().getTime() - lastInterstitialDate.getTime();
			}
		}
	}

	@Override
	protected void onDestroy(){
		// Billing helper and native ad are released before super.onDestroy runs.
		if (mHelper != null) {
			mHelper.dispose();
		}

		if (nativeAd != null) {
			nativeAd.destroy();
		}

		super.onDestroy();
		// The floating widget receiver was registered in initialize; the flag keeps it from being
		// unregistered when initialize never ran.
		if (isReceiverFloatingWidgetRegistered && floatingWidgetBroadcastReceiver != null) {
			unregisterReceiver(floatingWidgetBroadcastReceiver);
			isReceiverFloatingWidgetRegistered = false;
		}

		if (isFloatingServiceRunning()) {
			stopService(new Intent(ChatApplication.getContext(),
					FloatingWidgetService.class));
		}
		// Threads stop first; disconnectToChat then tears the session down on a worker thread and
		// its MSG_DISCONNECT reaches updateView, which calls finish.
		stopThread();
		disconnectToChat();
		ChatApplication.activityDestroyed();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		if (actionBarDrawerToggle != null) {
			actionBarDrawerToggle.syncState();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Forwarded so the drawer toggle can adapt its indicator to the new configuration.
		actionBarDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void onBackPressed() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		// With a back stack, one entry is popped after the native ad is destroyed; an exception
		// from the pop is swallowed.
		if (fragmentManager.getBackStackEntryCount() > 0) {
			try {
				if (nativeAd != null) {
					nativeAd.destroy();
				}
				fragmentManager.popBackStackImmediate();
			} catch (Exception e) {
				//ex: kill application here and the fragment is not save on backStack
			}
			// Calls onResume on whatever fragment now fills the content frame so it refreshes
			// after the pop.
			Fragment fragmentEventChange = fragmentManager.findFragmentById(R.id.content_frame);
			if (fragmentEventChange != null && fragmentEventChange.isAdded()) {
				fragmentEventChange.onResume();
			}
		} else {
			// Without a back stack, the user list (1) or an empty or unrecognised frame (0) asks
			// to disconnect, and any other root screen goes back to position 0, the user list.
			int rootLevelFragment = getRootFragmentByCurrentFragment();

			//disconnect the chat if back on the main user list view, otherwise go back to it
			if (rootLevelFragment == 1 || rootLevelFragment == 2 ||
				rootLevelFragment == 0) {
				showDialogDisconnect();
			} else {
				if (nativeAd != null) {
					nativeAd.destroy();
				}
				selectItem(0);
			}

		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();

		// Frees both picture caches when the system reports low memory.
		PictureLoader pictureLoader = PictureLoader.getInstance(this);
		pictureLoader.clearAlbumCache();
		pictureLoader.clearPictureCache();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			// Billing results go to mHelper first; results it does not claim are passed to super
			// again.
			if (mHelper != null && !mHelper.handleActivityResult(requestCode, resultCode, data)) {
				super.onActivityResult(requestCode, resultCode, data);
			}

			// Whatever the request code, a returning result restarts location updates when GPS or
			// network is enabled, here with no minimum interval, and schedules the same 15 s stop;
			// exceptions are swallowed.
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			if (locationManager != null && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
					|| locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
						0L, 0, MenuActivity.this);
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
						0L, 0, MenuActivity.this);
				Message message = new Message();
				message.what = MSG_STOP_LOCATION_UPDATE;
				sendMessageDelayed(message, WAIT_TIME_BEFORE_STOP_LOCATION_UPDATE);
			}
		} catch (Exception ex) {
			//Do not logout error
		}

	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// A launch that throws, for example when no activity handles the intent, is logged instead
		// of crashing the screen.
		try {
			super.startActivityForResult(intent, requestCode);
		} catch (Exception e) {
			Log.e("MenuActivity", "Error on startActivityForResult(): " + e.toString());
		}
	}



	/**
	 * Initializes the views of the activity
	 * 
	 */
	private void initViews() {
		// View lookups must run after setContentView in onCreate; later methods assume these
		// fields are non-null.
		linearLayoutLeftDrawer = findViewById(R.id.linearLayoutLeftDrawer);
		frameLayoutAd = findViewById(R.id.frameLayoutAd);
		headerLeftDrawerRelativeLayout = findViewById(R.id.headerLeftDrawerRelativeLayout);
		listViewLeftDrawer = findViewById(R.id.listViewLeftDrawer);
		drawerLayout = findViewById(R.id.drawer_layout);
		drawerLayout.setScrimColor(ChatApplication.getInstance().getResources().getColor(R.color.half_transparent));
		backgroundHeaderLeftDrawerImageView = findViewById(R.id.backgroundHeaderLeftDrawerImageView);
		pictureHeaderLeftDrawerImageView = findViewById(R.id.pictureHeaderLeftDrawerImageView);
		pseudoHeaderLeftDrawerTextView = findViewById(R.id.pseudoHeaderLeftDrawerTextView);
		premiumHeaderLeftDrawerTextView = findViewById(R.id.premiumHeaderLeftDrawerTextView);
		premiumHeaderLeftDrawerTextView.setText(Html.fromHtml(ChatApplication.getInstance().getString(R.string.pp_title)));

		// progressBar is inherited; disconnect, reCAPTCHA and rating feedback all show and hide
		// this one bar.
		progressBar = (ProgressBar) findViewById(R.id.progressBarDisconnect);

		actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.btn_menu_vip,
				R.string.drawerOpen, R.string.drawerClose) {
			// Refreshes drawer item 4 (dialogs) from the manager on every open, capped at 99, so
			// 120 dialogs shows 99.
			@Override
			public void onDrawerOpened(View drawerView) {
				//update dialogs count in list
				int countDialog = manager.getDialogsCounter();
				((DrawerItem) drawerAdapter
						.getItem(4))
						.setCountBadge(Math.min(countDialog, 99));
				drawerAdapter.notifyDataSetChanged();
			}

			@Override
			public void onDrawerStateChanged(int newState) {
				// Acts only while the drawer is starting to open (dragging or settling and not yet
				// open): a map popup is hidden and the keyboard dismissed so neither covers the
				// drawer.
				if ((newState == DrawerLayout.STATE_DRAGGING || newState == DrawerLayout.STATE_SETTLING)
						&& !drawerLayout.isDrawerOpen(Gravity.START)) {
					Fragment customMapFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
					if(customMapFragment instanceof CustomMapFragment && customMapFragment.isAdded()){
						((CustomMapFragment) customMapFragment).hidePopupWindow();
					}
					InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					if (inputManager != null) {
						inputManager.hideSoftInputFromWindow(linearLayoutLeftDrawer.getWindowToken(), 0);
					}
				}
			}

			@Override
			public void onDrawerClosed(View drawerView) {
			}
		};

		// The toggle listens to drawer events so the badge refresh and overlay hiding above run.
		drawerLayout.setDrawerListener(actionBarDrawerToggle);

		// onCreate may already have created the list on the sign-in path, so it is created only
		// when missing.
		if(arrayListShowTips == null) {
			arrayListShowTips = new ArrayList<>();
		}
		loadLeftDrawerUserInfos();
	}

	/**
	 * Shows the premium label and the banner ad according to the subscriptions
	 */
	private void initComponents() {
		// Either the premium or the no-ad subscription hides the banner, and only premium shows
		// the label; with neither, the label is made invisible while keeping its space and the
		// banner is shown.
		if (manager.isOptionPremiumSubscribed() || manager.isOptionAdSubscribed()) {
			if(manager.isOptionPremiumSubscribed()){
				premiumHeaderLeftDrawerTextView.setVisibility(View.VISIBLE);
			}
			frameLayoutAd.setVisibility(View.GONE);
		}else{
			premiumHeaderLeftDrawerTextView.setVisibility(View.INVISIBLE);
			frameLayoutAd.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Sets drawer item 3 (new messages) and the action-bar badge, both capped at 99: 150 shows 99;
	 * zero resets the badge to "0" and removes it from layout. Needs drawerAdapter and
	 * buttonBadgeNewMessage, so it must run after initListDrawer and initActionBar.
	 */
	private void displayNbNewMessages(int countNewMessage){
		((DrawerItem) drawerAdapter
				.getItem(3))
				.setCountBadge(Math.min(countNewMessage, 99));
		drawerAdapter.notifyDataSetChanged();
		if(countNewMessage > 0){
			this.buttonBadgeNewMessage.setText(Integer.toString(Math.min(countNewMessage, 99)));
			this.buttonBadgeNewMessage.setVisibility(View.VISIBLE);
		}else{
			this.buttonBadgeNewMessage.setText("0");
			this.buttonBadgeNewMessage.setVisibility(View.GONE);
		}
	}

	private void displayMessageWidget(int countNewMessage) {
		// Acts only when no app activity is visible, no ad is showing and the widget was not
		// force-closed; a zero count stops a running widget, otherwise the service starts with the
		// count, and above Android M only when overlay drawing is allowed.
		if (!ChatApplication.isActivityVisible() && !isInterstitialVisible && !floatingWidgetForceClose) {
			Intent i = new Intent(ChatApplication.getContext(), FloatingWidgetService.class);
			i.putExtra("FLOATING_SERVICE_MSG_COUNTER", Integer.toString(countNewMessage));
			if (countNewMessage == 0) {
				if (isFloatingServiceRunning()) {
					stopService(i);
				}
			} else {
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
					if (Settings.canDrawOverlays(this)) {
						startService(i);
					}
				} else {
					startService(i);
				}
			}
		}
	}

	/**
	 * Scans the running services for FloatingWidgetService's class name; any exception is read as
	 * not running.
	 */
	private boolean isFloatingServiceRunning() {
		try {
			ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			if (manager != null && manager.getRunningServices(Integer.MAX_VALUE) != null &&
				manager.getRunningServices(Integer.MAX_VALUE).size() > 0) {
				for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
					if (FloatingWidgetService.class.getName().equals(
							service.service.getClassName())) {
						return true;
					}
				}
			}
		} catch (Exception e){
			return false;
		}
		return false;
	}

	/**
	 * Marks the option matching productId in both the manager and preferences; an id matching none
	 * of the four changes no flag.
	 */
	private void setUserSubscriberPreferences(String productId){
		AppPreferences appPreferences = new AppPreferences(ChatApplication.getContext());
		Boolean isSubscribed;
		if(productId.equals(ChatApplication.getInstance().getString(R.string.PACKPREMIUM_SUBSCRIPTION_ID))){
			isSubscribed = true;
			manager.setOptionPremiumSubscribed(isSubscribed);
			appPreferences.setBooleanPrefs("PREFERENCES_PP_SUBSCRIBER", isSubscribed);
		}else if(productId.equals(ChatApplication.getInstance().getString(R.string.OPTIONVOICE_SUBSCRIPTION_ID))){
			isSubscribed = true;
			manager.setOptionVoiceSubscribed(isSubscribed);
			appPreferences.setBooleanPrefs("PREFERENCES_VOICE_SUBSCRIBER", isSubscribed);
		}else if(productId.equals(ChatApplication.getInstance().getString(R.string.OPTIONMSG_SUBSCRIPTION_ID))){
			isSubscribed = true;
			manager.setOptionMsgSubscribed(isSubscribed);
			appPreferences.setBooleanPrefs("PREFERENCES_MSG_SUBSCRIBER", isSubscribed);
		}else if(productId.equals(ChatApplication.getInstance().getString(R.string.OPTIONPUB_SUBSCRIPTION_ID))){
			isSubscribed = true;
			manager.setOptionAdSubscribed(isSubscribed);
			appPreferences.setBooleanPrefs("PREFERENCES_NOAD_SUBSCRIBER", isSubscribed);
		}

		// Refreshes analytics with the new subscription state.
		AnalyticsUtils.updateSubscriptionsUserProperties(firebaseAnalytics, manager);

		// Visibility follows productId alone: premium shows the label and hides the banner, the
		// no-ad option hides the banner, and any other id makes the label invisible and the banner
		// visible.
		if(productId.equals(ChatApplication.getInstance().getString(R.string.PACKPREMIUM_SUBSCRIPTION_ID) ) || 
				productId.equals(ChatApplication.getInstance().getString(R.string.OPTIONPUB_SUBSCRIPTION_ID))){
			if(productId.equals(ChatApplication.getInstance().getString(R.string.PACKPREMIUM_SUBSCRIPTION_ID))){
				premiumHeaderLeftDrawerTextView.setVisibility(View.VISIBLE);
			}
			frameLayoutAd.setVisibility(View.GONE);
		}else{
			premiumHeaderLeftDrawerTextView.setVisibility(View.INVISIBLE);
			frameLayoutAd.setVisibility(View.VISIBLE);
		}
	}

	public void goToMyAdvantages(){
		// Position 1 is the advantages item in the drawer order built by initListDrawer.
		selectItem(1);
	}
	
	private int getRootFragmentByCurrentFragment(){
		// Maps the fragment in the content frame to a screen code: 1 user list, 4 search, 5
		// results, 6 messages, 7 dialogs, 8 chat or chat pager, 9 map, 10 contacts, 11 profile, 12
		// settings, 14 about, 15 account settings, 16 advantages; an empty, detached or unmatched
		// frame gives 0.
		Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
		if(currentFragment != null && currentFragment.isAdded()){
			if(currentFragment instanceof SettingsFragment){
				return 12;
			}else if(currentFragment instanceof MyProfileFragment){
				return 11;
			}else if(currentFragment instanceof ContactTabBarFragment){
				return 10;
			}else if(currentFragment instanceof CustomMapFragment){
				return 9;
			}else if(currentFragment instanceof ChatFragment ||currentFragment instanceof ChatPagerFragment){
				return 8;
			}else if(currentFragment instanceof DialogFragment){
				return 7;
			}else if(currentFragment instanceof MessageFragment){
				return 6;
			}else if(currentFragment instanceof ResultFragment){
				return 5;
			}else if(currentFragment instanceof SearchFragment){
				return 4;
			}else if(currentFragment instanceof UserListFragment){
				return 1;
			}else if(currentFragment instanceof  AboutFragment){
				return 14;
			}else if(currentFragment instanceof SettingsAccountFragment){
				return 15;
			} else if(currentFragment instanceof MyAdvantagesFragment){
				return 16;
			}
		}
		return 0;
	}

	public void manageBannerAdVisibility(){
		// Without a chat mode the chat-pager rule below never applies.
		manageBannerAdVisibility(null);
	}

	public void manageBannerAdVisibility(String chatMode){
		//manage the visibility of the banner ad
		if (!AdvertisingUtils.isAdVisible(manager)) {
			frameLayoutAd.setVisibility(View.GONE);
		} else if(getRootFragmentByCurrentFragment() == 8 &&
				!TextUtils.isEmpty(chatMode) && chatMode.equalsIgnoreCase("CHAT")){
			//chat mode in chat pager - hide banner
			frameLayoutAd.setVisibility(View.GONE);
		}  else if((TextUtils.isEmpty(ChatApplication.getInstance().getResources().getString(R.string.ADMOB_ADS_ID_BANNER)))){
			frameLayoutAd.setVisibility(View.GONE);
		}else {
			frameLayoutAd.setVisibility(View.VISIBLE);
		}
	}

	public void forceBannerAdVisibility(int visibility){
		// Bypasses the rules in manageBannerAdVisibility and sets the raw visibility directly.
		frameLayoutAd.setVisibility(visibility);
	}

	private void disconnectToChat() {
		// Shows the progress bar, then runs manager.destroy and cache clearing off the main
		// thread; MSG_DISCONNECT follows with no delay. If destroy throws, only the stack trace is
		// printed and no MSG_DISCONNECT is sent.
		if(progressBar != null){
			progressBar.setVisibility(View.VISIBLE);
		}
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					manager.destroy();
					PictureLoader pictureLoader = PictureLoader.getInstance(MenuActivity.this);
					pictureLoader.clearAlbumCache();
					pictureLoader.clearPictureCache();

					Message message = new Message();
					message.what = MSG_DISCONNECT;
					sendMessageDelayed(message, 0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		thread.start();
	}

	public void isRatingDialogReady() {
		// Does nothing before the 90 s delay; after one prompt the flag stays false for the rest
		// of this instance's life. This activity receives both the review and the negative review
		// callbacks.
		if (ratingDialogReady) {
			new RatingReviewDialog(this)
					.setRateTitle(String.format(ChatApplication.getInstance().getString(R.string.ratingTitle), ChatApplication.getInstance().getString(R.string.app_name)))
					.setRateText(ChatApplication.getInstance().getString(R.string.ratingText))
					.setPositiveButtonText(ChatApplication.getInstance().getString(R.string.ratingPositiveButtonText))
					.setNegativeButtonText(ChatApplication.getInstance().getString(R.string.ratingNegativeButtonText))
					.setUpperBound(4)
					.setNegativeReviewListener(this)
					.setReviewListener(this)
					.displayFrequency(4);
			ratingDialogReady = false;
		}
	}

	public void displayInterstitial() {
		displayInterstitial(null);
	}

	public void displayInterstitial(String chatMode){
		//manage the visibility of the fullscreen
		//Interstitial is only shown without chat mode or in profile mode
		if (AdvertisingUtils.isAdVisible(manager) && (TextUtils.isEmpty(chatMode) ||
				(!TextUtils.isEmpty(chatMode) && chatMode.equalsIgnoreCase("PROFILE")))){
			// Needs a unit id list, which exists only once the timer thread was set up, and an ad
			// both requested and loaded; showing consumes the ad and the ready flag, so a second
			// call shows nothing until the next load. A chatMode of "chat" shows nothing, while
			// "profile" or null may.
			if (interstitialAdUnitIdList != null && interstitialAdUnitIdList.size() > 0) {
				if (mInterstitialAd != null && isInterstitialReadyToShow) {
					isInterstitialReadyToShow = false;
					mInterstitialAd.show(MenuActivity.this);
					mInterstitialAd = null;
				}
			}
		}
	}

	public boolean isGPSActivated(){
		// True when either GPS or network is enabled; an exception counts as disabled.
		boolean isGPSActivated = false;
		try {
			LocationManager locationManagerTemp = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			if (locationManagerTemp != null && (locationManagerTemp.isProviderEnabled(LocationManager.GPS_PROVIDER)
					|| locationManagerTemp.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
				isGPSActivated = true;
			}
		} catch (Exception ex) {
			//Do not logout exception
		}

		if (!isGPSActivated) {//or user has chose not to activate GPS  just then clear the distance properties
			User user = manager.getUser();
			// Only a user who currently has GPS coordinates is reset: the server gets 0.0, 0.0 on
			// a worker thread and the local latitude and longitude become null.
			if (user != null && user.isGpsCoordinate()) {
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							manager.updateUserGPSCoordinate(0.0, 0.0);
							manager.getUser().setLatitude(null);
                            manager.getUser().setLongitude(null);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				thread.start();
			} 
		}
		return isGPSActivated;
	}

	@Override
	public void onLocationChanged(final Location location) {
		//calling this method to stop location update if any of the provider finds the position
		locationManager.removeUpdates(this);
		// The server update runs on a worker thread because it is a network call; location is
		// final so the runnable can read it.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The result code goes to the handler, which reconnects (1001, 3001) or forces
					// the disconnection (3037).
					Message msg = new Message();
					msg.what = manager.updateUserGPSCoordinate(location.getLatitude(), location.getLongitude());
					sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				} 
			}
		});

		thread.start();
	}

	@Override
	public void onProviderDisabled(String provider) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	public void initLocationManager() {
		//Searching user current location.
		//We are checking both gps and network providers here, with 1 sec as minimum time
		// and no minimum distance
		try {
			locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
			if (locationManager != null && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
					|| locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
				// Any exception from the two requests is swallowed, and the 15 s stop message is
				// still scheduled as long as a provider was enabled.
				try {
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
							1000L, 0, MenuActivity.this);
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
							1000L, 0, MenuActivity.this);
				} catch (Exception ex) {
					//Do not logout exception
				}
				
				Message message = new Message();
				message.what = MSG_STOP_LOCATION_UPDATE;
				sendMessageDelayed(message, WAIT_TIME_BEFORE_STOP_LOCATION_UPDATE);
			}
		} catch (Exception ex) {
			//Do not logout exception
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menuOption = menu;
		getMenuInflater().inflate(R.menu.menu, menuOption);
		// Search starts hidden; fragments reveal it later through showHideMenu.
		menuOption.findItem(R.id.menu_overflow).setIcon(R.drawable.three_dot_vip);
		menuOption.findItem(R.id.menu_search).setIcon(R.drawable.search_vip);
		menuOption.findItem(R.id.menu_search).setVisible(false);

		// Posted to the main looper so it runs after the menu views are laid out in the action
		// bar; before that findViewById returns null. Returning false leaves the long click
		// unconsumed.
		final Handler refreshViewHandler = new Handler(Looper.getMainLooper());
		refreshViewHandler.post(new Runnable() {
			@Override
			public void run() {
				final View menuOverflow = findViewById(R.id.menu_overflow);
				if (menuOverflow != null) {
					menuOverflow.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							return false;
						}
					});
				}
			}
		});

			return super.onCreateOptionsMenu(menuOption);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Activate the navigation drawer toggle
		return actionBarDrawerToggle.onOptionsItemSelected(item);
	}

	/**
	 * Used to hide/show menu item
	 * @param idMenuItem: menu item id
	 * @param isEnabledIconGrey: visible and enabled state
	 */
	public void showHideMenu(int idMenuItem, Boolean isEnabledIconGrey){
		// Silently ignored when the menu is not built or the id is absent; a hidden overflow also
		// gets a transparent icon, and search gets its icon back on every call.
		if(menuOption != null && menuOption.findItem(idMenuItem) != null){
			menuOption.findItem(idMenuItem).setVisible(isEnabledIconGrey);
			menuOption.findItem(idMenuItem).setEnabled(isEnabledIconGrey);
			if(idMenuItem == R.id.menu_overflow){
				menuOption.findItem(idMenuItem).setIcon(isEnabledIconGrey ? R.drawable.three_dot_vip : android.R.color.transparent);

			}else if(idMenuItem == R.id.menu_search ){
				menuOption.findItem(idMenuItem).setIcon(R.drawable.search_vip);
			}
		}
	}

	public void showHideButtonMessage(Boolean isVisible) {
		// INVISIBLE keeps the badge's space, unlike the GONE that displayNbNewMessages uses for
		// zero.
		this.buttonBadgeNewMessage.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
	}
	
	/**
	 * Locks or unlocks the left drawer
	 * @param isEnabled
	 */
	public void setDrawerState(boolean isEnabled) {
		// Lock modes are also passed to the toggle's state callback before syncState; re-enabling
		// repaints the badges from the view model's current count.
		if ( isEnabled ) {
			this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNDEFINED);
			this.actionBarDrawerToggle.onDrawerStateChanged(DrawerLayout.LOCK_MODE_UNDEFINED);
			this.actionBarDrawerToggle.syncState();
			displayNbNewMessages(messageViewModel.getMessageCountValue());
		} else {
			this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			this.actionBarDrawerToggle.onDrawerStateChanged(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			this.actionBarDrawerToggle.syncState();
		}
	}
	
	/**
	 * Used to enable/disable menu item
	 * @param idMenuItem
	 * @param isEnabledIconGrey
	 */
	public void setEnabledMenu(int idMenuItem, Boolean isEnabledIconGrey){
		// Whatever the id, the enabled item gets the overflow drawable and the disabled one a
		// transparent icon.
		if(menuOption != null && menuOption.findItem(idMenuItem) != null){
			menuOption.findItem(idMenuItem).setEnabled(isEnabledIconGrey);
			menuOption.findItem(idMenuItem).setIcon(isEnabledIconGrey ? R.drawable.three_dot_vip : android.R.color.transparent);
		}
	}
	
	/**
	 * Used to hide/show menu item
	 * @param idSubMenuItem
	 * @param isEnabledIconGrey
	 */
	public void showHideSubMenu(List<Integer> idSubMenuItem, Boolean isEnabledIconGrey){
		// A null menu, null list or empty list is a no-op; ids missing from the menu are skipped.
		if(menuOption !=  null && idSubMenuItem != null && idSubMenuItem.size() > 0){
			for (int idMenuItem : idSubMenuItem) {
				if(menuOption.findItem(idMenuItem) != null){
					menuOption.findItem(idMenuItem).setVisible(isEnabledIconGrey);
				}
			}
		}
	}
	
	private void loadLeftDrawerUserInfos() {
		// Nothing happens without a user. With content, the profile picture at size 200 fills both
		// the round picture and the background; without it, an avatar goes in the picture and the
		// background gets a plain colour.
		if(connectedUser != null) {
			UserUtils.updatePseudoTextView(connectedUser, pseudoHeaderLeftDrawerTextView);
			if (connectedUser.getContent() != null) {
				PictureLoader pictureLoader = PictureLoader.getInstance(this);
				UserUtils.updateProfilePictureImageView(connectedUser, 200, pictureLoader, pictureHeaderLeftDrawerImageView);
				UserUtils.updateProfilePictureImageView(connectedUser, 200, pictureLoader, backgroundHeaderLeftDrawerImageView);
			} else {
				UserUtils.updateProfileWithAvatarImageView(connectedUser, pictureHeaderLeftDrawerImageView);
				backgroundHeaderLeftDrawerImageView.setBackgroundColor(ChatApplication.getInstance().getResources().getColor(R.color.general_view));
			}
		}
	}

	private void initListDrawer() { 
		// Insertion order defines the positions used by selectItem and the badges: 0 users, 1
		// advantages, 2 search, 3 new messages, 4 dialogs, 5 map, 6 buddies, 7 parameters, 8
		// about, 9 disconnect.
		List<DrawerItem> listDrawerItems = new ArrayList<DrawerItem>();
		listDrawerItems.add(new DrawerItem(ChatApplication.getInstance()
				.getString(R.string.usersMenu), R.drawable.selector_nav_users));
		listDrawerItems.add(new DrawerItem(ChatApplication.getInstance()
				.getString(R.string.myAdvantagesMenu), R.drawable.selector_nav_advantages));
		listDrawerItems.add(new DrawerItem(ChatApplication.getInstance()
				.getString(R.string.searchMenu), R.drawable.selector_nav_search));
		listDrawerItems.add(new DrawerItem(ChatApplication.getInstance()
				.getString(R.string.newMsgsMenu), R.drawable.selector_nav_new_msgs));
		listDrawerItems.add(new DrawerItem(ChatApplication.getInstance()
				.getString(R.string.dialogsMenu), R.drawable.selector_nav_dialogs));
		listDrawerItems.add(new DrawerItem(ChatApplication.getInstance()
				.getString(R.string.mapsMenu), R.drawable.selector_nav_maps));
		listDrawerItems.add(new DrawerItem(ChatApplication.getInstance()
				.getString(R.string.buddiesMenu), R.drawable.selector_nav_buddies));
		listDrawerItems.add(new DrawerItem(ChatApplication.getInstance()
				.getString(R.string.parametersMenu), R.drawable.selector_nav_parameters));
		listDrawerItems.add(new DrawerItem(ChatApplication.getInstance()
				.getString(R.string.aboutMenu), R.drawable.selector_nav_about));
		listDrawerItems.add(new DrawerItem(ChatApplication.getInstance()
				.getString(R.string.disconnectMenu), R.drawable.nav_disconnect));
		drawerAdapter = new DrawerAdapter(listDrawerItems, this, manager);
		listViewLeftDrawer.setAdapter(drawerAdapter);
		listViewLeftDrawer.setOnItemClickListener(new DrawerItemClickListener());
	}
	
	private void initActionBar() {
		// The custom header is inflated whether or not an action bar exists; without one,
		// textviewTitle and the badge still work but sit in a view that is never shown.
		View viewActionBar = getLayoutInflater().inflate(R.layout.custom_actionbar_header_vip, null);
		ActionBar.LayoutParams layout = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
		textviewTitle = (TextView) viewActionBar.findViewById(R.id.textViewTitle);
		if(getActionBar() != null){
			getActionBar().setCustomView(viewActionBar, layout);
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setDisplayUseLogoEnabled(false);
			getActionBar().setDisplayShowCustomEnabled(true);
			getActionBar().setDisplayShowTitleEnabled(false);

			getActionBar().setIcon(new ColorDrawable(ChatApplication.getInstance().getResources().getColor(android.R.color.transparent)));
			getActionBar().setBackgroundDrawable(new ColorDrawable(ChatApplication.getInstance().getResources().getColor(R.color.vip_entrance_title_background)));
		}
		ArrayList<TextView> listTextView = new ArrayList<TextView>();
		listTextView.add(textviewTitle);
		ViewUtils.updateTypeFace(listTextView);
		listTextView.clear();
		// The badge opens position 3, the new-messages list.
		buttonBadgeNewMessage = (Button) viewActionBar.findViewById(R.id.buttonBadgeNewMessage);
		buttonBadgeNewMessage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectItem(3);
			}
		});
	}
	
	//select fragment and close drawer left
	public void selectItem(int position) {
		Fragment fragment = null;
	    boolean backToLogin = false;
		switch(position){  
		case 0:
			// A men-only app always lists group 0 and records savedSex 0.
			boolean isGroupMode = manager.isAppOnlyForMan();
			if(isGroupMode){//create group of men
				fragment = UserListFragment.newInstance(0);
				savedSex = 0;
			}else{
				String strSavedSex;
				// A missing or empty preference leaves savedSex unchanged; an unparsable value
				// resets it to -1.
				try{
					AppPreferences appPreferences = new AppPreferences(ChatApplication.getContext());
					strSavedSex = appPreferences.getStringPrefs("PREFERENCES_CONNECTED_LIST_GENDER");
					if(!TextUtils.isEmpty(strSavedSex)){
						savedSex = Integer.parseInt(strSavedSex);
					}
				}catch (Exception ex) {
					savedSex = -1;
				}
				// user list requested according to the saved sex
				int listRequest = 2;
				// Worked values: LGBT mode with user sex 1 gives savedSex 1 and list 2, any other
				// sex gives 0 and 0; otherwise savedSex 0 gives list 0, savedSex 1 keeps 2, and -1
				// gives 1.
				boolean isGayMode = manager.isAppOnlyLGBT();
				if(isGayMode){
					if(manager.getUser().getSex() == 1){
						savedSex = 1;
					}else{
						savedSex = 0;
						listRequest = 0;
					}
				}else if(savedSex == 0){
					listRequest = 0;
				}else if(savedSex != 1){
					listRequest = 1;
				}
				fragment = UserListFragment.newInstance(listRequest);
			}
			break;
		case 1:
			fragment = MyAdvantagesFragment.newInstance();
			break;
		case 2:
			// Once a search has run, the search item opens its results instead of the form.
			if(searchLaunched){
				fragment = ResultFragment.newInstance(5);
			}else {
				fragment = SearchFragment.newInstance(4);
			}
			break;
		case 3:
			fragment = MessageFragment.newInstance();
		    break;
		case 4:
			fragment = DialogFragment.newInstance();
			break;
		case 5:
			fragment = CustomMapFragment.newInstance(new ArrayList<User>(), true, 9);
			break;
		case 6:
			fragment = ContactTabBarFragment.newInstance();
			break;
		case 7:
			fragment = SettingsFragment.newInstance();
			break;
		case 8:
			fragment = AboutFragment.newInstance();
			break;
		case 9:
			// Position 9 builds no fragment and only asks for disconnect confirmation.
			backToLogin = true;
			break;
		default:
			// Any position outside 0 to 9 falls back to a plain SearchFragment.
			fragment = new SearchFragment();
		}

		if (backToLogin) {
			showDialogDisconnect();
		} else {
			FragmentManager fragmentManager = getSupportFragmentManager();
			/**
			 * Force clear back stack
			 */
			while (fragmentManager.getBackStackEntryCount() > 0) {
				// A pop that throws stops the loop, so the back stack can still hold entries when
				// the replace runs.
				try {
					fragmentManager.popBackStackImmediate();
				} catch (Exception e) {
					//ex: kill application here and the fragment is not save on backStack
					break;
				}
			}
			
			try {
				fragmentManager.beginTransaction()
					.setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right)
					.replace(R.id.content_frame, fragment).commit();
			} catch (IllegalStateException e) {
				fragmentManager.beginTransaction()
					.setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right)
					.replace(R.id.content_frame, fragment).commitAllowingStateLoss();
				//we lose the transaction state here or we fix the issue where this transaction is attempted to 
				//commit after the activity's shutdown state has been saved
			}
			// Highlight the selected item, and close the drawer
			listViewLeftDrawer.setItemChecked(position, true);
			// The adapter keeps its own selection in step with the list's checked item.
			drawerAdapter.selectItem(position);
			drawerLayout.closeDrawer(linearLayoutLeftDrawer);
	    }
	}
	
	private int countNewMessage(List<Dialog> dialogListConnected){
		// Updating the dialogs with the device locale's ISO3 country yields the new-message count,
		// capped at 99; a null or empty list returns 0 without touching the manager.
		if (dialogListConnected != null && dialogListConnected.size() > 0) {
			int newMessagesCount = manager.updateDialogs(dialogListConnected, getResources().getConfiguration().locale.getISO3Country());
			return Math.min(newMessagesCount, 99);
		}
		return 0;
	}

	private void newMessageLoaded(List<Dialog> dialogListConnected) {
		if (dialogListConnected != null && dialogListConnected.size() > 0) {
			try {
				// Manager returns the new-message count after merging the dialogs for the locale's
				// ISO3 country.
				int newMessagesCount = manager.updateDialogs(dialogListConnected, getResources().getConfiguration().locale.getISO3Country());
				// Compared with the stored count before it is overwritten: from 3 to 5 vibrates
				// for 500 ms when the vibration preference is on and the ringer is not silent,
				// while 5 to 5 does not.
				if (newMessagesCount > messageViewModel.getMessageCountValue()){
					appPreferences = new AppPreferences(ChatApplication.getContext());
					if (appPreferences.getBooleanPrefs("PREFERENCES_PROFILE_VIBRATOR") &&
							!MobileUtils.isRingerModeSilent()) {
						//new message have just been loaded
						Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
						if (vibrator != null) {
							vibrator.vibrate(500);
						}
					}
				}
				messageViewModel.setMessageCountValue(newMessagesCount);
				displayNbNewMessages(messageViewModel.getMessageCountValue());
				// When the open dialog got a message, its screens receive both a new-message and
				// an update event.
				if (manager.isNewMsgInCurrentDialog()) {
					sendBroadcast(new Intent("com.m123.chat.android.library.NewMessageEvent"));
					sendBroadcast(new Intent("com.m123.chat.android.library.UpdateCurrentDialogEvent"));
				}
			} catch (NetworkOnMainThreadException e) {
				//ignore if NetworkOnMainThreadException is appeared and dont create/load dialog icon
			}
		} else {
			// A null or empty list resets the count and hides the badge.
			messageViewModel.setMessageCountValue(0);
			displayNbNewMessages(0);
		}
		// Sent on every call, so with a message in the open dialog the new-message event goes out
		// twice.
		sendBroadcast(new Intent("com.m123.chat.android.library.NewMessageEvent"));
	}

	@Override
	protected void updateView(Message msg) {
		// Handles the codes posted by this screen's threads: location stop, session and
		// forced-disconnect responses, disconnect completion, feedback sent, interstitial timer,
		// and account activation.
		Intent intent;
		switch (msg.what) {
		case MSG_STOP_LOCATION_UPDATE:
			// Ends the location window opened by initLocationManager or onActivityResult.
			locationManager.removeUpdates(MenuActivity.this);
			break;
		case Constants.HTTP_RESPONSE_CODE_ERROR_USER_GOPS://Force disconnect

			showDialogGOPS();
			break;
		case Constants.HTTP_RESPONSE_CODE_ERROR_SESSION_INVALID:
		// Both session codes reconnect the user on a worker thread, since reconnecting makes a
		// network call.
		case Constants.HTTP_RESPONSE_CODE_ERROR_USER_NOT_CONNECTED:
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						manager.reconnectUser(MenuActivity.this, null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			thread.start();
			break;
		case 999004:
			// Relays a new-message event to listening screens.
			intent = new Intent("com.m123.chat.android.library.NewMessageEvent");
			sendBroadcast(intent);
		    break;
		case MSG_DISCONNECT:
			// Final step of disconnectToChat: the back stack is cleared with any exception
			// swallowed, threads are stopped and the activity finishes with a reverse slide.
			try {
				FragmentManager fragmentManager = getSupportFragmentManager();
				/**
				 * Force clear back stack
				 */
				while (fragmentManager.getBackStackEntryCount() > 0) {
					fragmentManager.popBackStackImmediate();
				}
			}catch (Exception ex) {
				//logout exception
			}
			stopThread();
			finish();
			overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
			break;
		case MSG_RATING_FEEDBACK_SENT:
			// Hides the shared progress bar, confirms the send, and dismisses the feedback dialog
			// if one is still open.
			ViewUtils.activeProgressBar(progressBar , false);
			ViewUtils.alert(ChatApplication.getInstance().getString(R.string.ratingFeedbackMailSent));
			try {
				if (ratingFeedbackAlertDialog != null) {
					ratingFeedbackAlertDialog.dismiss();
				}
			}catch (Exception ex) {
				//Do not logout exception
			}
		    break;
			case 999014:
				// Timer fired: the ad for the head unit id is requested if none is loaded, the
				// timer pauses until dismissal rebuilds it, and the ready flag is raised before
				// the load completes; displayInterstitial still waits for the loaded ad.
				if (interstitialAdUnitIdList != null && interstitialAdUnitIdList.size() > 0 && mInterstitialAd == null) {
					requestInterstitialAd(interstitialAdUnitIdList.get(0));
					if (interstitialAdThread != null) {
						interstitialAdThread.setPause(true);
						isInterstitialReadyToShow = true;
					}
				}
				break;
			case 999015:
				// Shows the account activation alert.
				displayAlertActivationAccount();
				break;
		default:
			break;
		}
	}

	public void requestInterstitialAd(String adUnitId) {
		// Create an ad request.
		if (!TextUtils.isEmpty(adUnitId)) {
			InterstitialAd.load(this, adUnitId,
					AdvertisingUtils.getAdmobRequest(manager, 2),
					new InterstitialAdLoadCallback() {
						@Override
						public void onAdLoaded(InterstitialAd interstitialAd) {
							mInterstitialAd = interstitialAd;
							isInterstitialVisible = false;
							interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
								@Override
								public void onAdDismissedFullScreenContent() {
									// After dismissal the rotation advances while more than one
									// delay remains: timers 5, 10, 20 become 10, 20 with a thread
									// of 600, then 20 with 1200; with one entry left the thread is
									// not replaced.
									mInterstitialAd = null;
									Log.d("TAG", "The ad was dismissed.");
									isInterstitialVisible = false;
									lastInterstitialDate = Calendar.getInstance().getTime();

									if (interstitialAdThread != null &&
											interstitialRefreshTimerList != null &&
											interstitialRefreshTimerList.size() > 1) {
										interstitialRefreshTimerList.remove(0);
										interstitialAdUnitIdList.remove(0);
										interstitialAdThread.shutdown();
										interstitialAdThread = new InterstitialAdThread(weakRefHandler, interstitialRefreshTimerList.get(0) * 60);
										interstitialAdThread.start();
									}
								}

								@Override
								public void onAdFailedToShowFullScreenContent(AdError adError) {
									// A failed show clears the ad and the visible flag; the timer
									// thread stays as it was.
									isInterstitialVisible = false;
									mInterstitialAd = null;
									Log.e("AdvertisingUtils", "Admob Interstitial onAdFailedToLoad: '" + adError.getDomain() + "', '" +
											adError.getCode() + "', '" +
											adError.getMessage() + "', '" +
											adError.getCause() + "'");
									Log.d("TAG", "The ad failed to show.");
								}

								@Override
								public void onAdShowedFullScreenContent() {
									Log.d("TAG", "The ad was shown.");
									// Raising the shared flag makes onStart and onStop ignore the
									// stop and start the ad causes, and keeps the floating widget
									// off.
									isInterstitialVisible = true;

								}
							});
						}
					});
		}

	}

	private void initializeUsingLifeCycle(Bundle savedInstanceState) {
		// Only the first call creates and registers the observer; a later one, such as from
		// signInComplete after a connected onCreate, is ignored.
		if(initializeLifecycleOwner == null){
			initializeLifecycleOwner = new InitializeLifecycleOwner();
			initializeLifecycleOwner.init(savedInstanceState);
			getLifecycle().addObserver(initializeLifecycleOwner);
		}
	}

	@Override
	void signInComplete() {
		initializeUsingLifeCycle(null);
		connectedUser = manager.getUser();
		loadLeftDrawerUserInfos();

		manager.setOptionAdSubscribed(appPreferences.getBooleanPrefs("PREFERENCES_NOAD_SUBSCRIBER"));
		manager.setOptionMsgSubscribed(appPreferences.getBooleanPrefs("PREFERENCES_MSG_SUBSCRIBER"));
		manager.setOptionPremiumSubscribed(appPreferences.getBooleanPrefs("PREFERENCES_PP_SUBSCRIBER"));
		manager.setOptionVoiceSubscribed(appPreferences.getBooleanPrefs("PREFERENCES_VOICE_SUBSCRIBER"));

		manager.setAdPrice(appPreferences.getStringPrefs("PREFERENCES_NOAD_PRICE"));
		manager.setMsgPrice(appPreferences.getStringPrefs("PREFERENCES_MSG_PRICE"));
		manager.setPremiumPrice(appPreferences.getStringPrefs("PREFERENCES_PP_PRICE"));
		manager.setVoicePrice(appPreferences.getStringPrefs("PREFERENCES_VOICE_PRICE"));
	}

	/**
	 * Observer that calls initialize once, as soon as the activity lifecycle has reached at least
	 * CREATED.
	 */
	class InitializeLifecycleOwner implements LifecycleObserver {
		private boolean started = false;
		/**
		 * When the observer is added, the lifecycle replays ON_CREATE to it if already past it; so
		 * if the earlier init found the state below CREATED, initialize runs here with a null
		 * bundle and behaves as a fresh start.
		 */
		@OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
		void onCreate(){
			init(null);
		}

		void init(final Bundle savedInstanceState) {
			if(!started && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)){
				started = true;
				initialize(savedInstanceState);
			}
		}
	}

	/**
	 *	BroadcastReceiver to receive the message event required by this activity
	 */
	public class ReceiverMessage extends BroadcastReceiver {
		/**
		 * Delete profile clears saved login, password and auto-login, then disconnects; picture
		 * update reloads the drawer header from the manager's user. Other or empty actions are
		 * ignored.
		 */
		@Override
	    public void onReceive(Context context, Intent intent) {
			if(!TextUtils.isEmpty(intent.getAction())) {
				if(intent.getAction().equals("com.m123.chat.android.library.DeleteProfileEvent")) {
					AppPreferences appPreferences = new AppPreferences(ChatApplication.getContext());
					appPreferences.clearPrefs("PREFERENCES_LOGIN");
					appPreferences.clearPrefs("PREFERENCES_PASSWORD");
					appPreferences.clearPrefs("PREFERENCES_AUTO_LOGIN");

					disconnectToChat();
				} else if(intent.getAction().equals("com.m123.chat.android.library.PictureProfileMenuUpdate")){
					connectedUser = manager.getUser();
					loadLeftDrawerUserInfos();
				}
			}
	    }
	}
	
	private void registerBroadCastReceiver() {
		// Registered during initialize and unregistered in onDestroy; the force-close flag keeps
		// its last value until the next broadcast, and a missing extra reads as false.
		IntentFilter filter = new IntentFilter("android.intent.action.FloatingWidget");
		floatingWidgetBroadcastReceiver  = new BroadcastReceiver() {
			@Override
	        public void onReceive(Context context, Intent intent) {
				floatingWidgetForceClose = intent.getBooleanExtra("floatingWidgetForceClose", false);
	        }
		};
		
		registerReceiver(floatingWidgetBroadcastReceiver, filter);
		isReceiverFloatingWidgetRegistered = true;
	}

	/**
	 * 
	 * Class DrawerItemClickListener.
	 */
	private class DrawerItemClickListener implements ListView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// Drawer row index equals the selectItem position.
			selectItem(position);
		}
	}

	public void subscribePackPremium(final Handler handlerInActivity, int productStoreConst) {
		// Product constant is mapped to its store id and the payload is a fresh random UUID;
		// request code 1010 comes back through onActivityResult to mHelper. Nothing is launched
		// when mHelper is null.
		String productStoreId = InAppBillingUtils.getProductStoreIdByProductStoreConst(productStoreConst);
		handlerIabPurchase = handlerInActivity;
		final String payload = UUID.randomUUID().toString();
		if(getmHelper() != null){
			getmHelper().flagEndAsync(); 
			getmHelper().launchSubscriptionPurchaseFlow(MenuActivity.this, productStoreId,
					1010, mPurchaseFinishedListener, payload);
		}
	}

	private final IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

			// Results are ignored when no billing helper exists.
			if (getmHelper() == null) return;

			String sku = null;
			// Accepts only one of the four known subscription ids with a token longer than 100
			// characters; anything else is dropped without notifying the handler.
			if (!result.isFailure() && purchase != null) {
				if(purchase != null && purchase.getSku() != null && purchase.getToken() != null &&
					(purchase.getSku().equals(ChatApplication.getInstance().getString(R.string.PACKPREMIUM_SUBSCRIPTION_ID)) ||
						purchase.getSku().equals(ChatApplication.getInstance().getString(R.string.OPTIONVOICE_SUBSCRIPTION_ID)) ||
						purchase.getSku().equals(ChatApplication.getInstance().getString(R.string.OPTIONMSG_SUBSCRIPTION_ID)) ||
						purchase.getSku().equals(ChatApplication.getInstance().getString(R.string.OPTIONPUB_SUBSCRIPTION_ID)))){
                    String purchaseToken = purchase.getToken();
                    if(purchaseToken != null && purchaseToken.length() > 100){
                        sku = purchase.getSku();
                        setUserSubscriberPreferences(sku);
                        // Token is sent to the server on a worker thread so the purchase callback
                        // does not block on the network.
                        setRTDNPurchaseToken(purchaseToken);
                        FacebookUtils.trackPurchaseEventLogger(sku, manager);
                        //Notify fragment that purchase has been done
                        if(handlerIabPurchase != null){
                            Message message = new Message();
                            message.arg1 = 100;
                            handlerIabPurchase.sendMessage(message);
                        }
                    }
				}
			}
		}
	};
	
	private void setRTDNPurchaseToken(final String purchaseToken){
		// Runs the server call off the main thread; a failure is only printed.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					manager.setRTDNPurchaseToken(purchaseToken);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		thread.start();
	}

	private void showDialogGOPS() {
		// Threads stop before the dialog, so no ad or activation message arrives behind it; the
		// button turns auto-login off and disconnects.
		stopThread();
		String title = getString(R.string.GOPSTitle);
		String message = getString(R.string.GOPS);
		String positiveButtonTitle = getString(R.string.GOPSButton);
		DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//disable auto login and disconnect
				AppPreferences appPreferences = new AppPreferences(ChatApplication.getContext());
				appPreferences.setBooleanPrefs("PREFERENCES_AUTO_LOGIN", false);

				disconnectToChat();
			}
		};
		AlertDialog dialog = DialogUtils.createStandardAlertDialog(MenuActivity.this, title, message,
				positiveButtonTitle, cancelButtonListener, true);
		if (dialog != null) {
			dialog.show();
		}
	}


	private void showDialogDisconnect() {
		String title = getString(R.string.disconnectUserTitle);
		String message = getString(R.string.disconnectUser);
		String cancelButton = getString(R.string.cancel);
		String okButton = getString(R.string.ok);

		DialogInterface.OnClickListener cancelClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		};
		// Confirming closes the drawer, turns auto-login off and disconnects; cancelling only
		// dismisses the dialog.
		AlertDialog dialog = DialogUtils.createStandardAlertDialog(this,
				title, message, okButton,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						drawerLayout.closeDrawer(linearLayoutLeftDrawer);

						AppPreferences appPreferences = new AppPreferences(ChatApplication.getContext());
						appPreferences.setBooleanPrefs("PREFERENCES_AUTO_LOGIN", false);

						disconnectToChat();
					}
				},
				cancelButton, cancelClickListener, false);

		if (dialog != null) {
			// If showing throws, the code disconnects directly as if the user had confirmed.
			try{
				dialog.show();
			}catch (Exception ex) {
				//disconnect
				AppPreferences appPreferences = new AppPreferences(ChatApplication.getContext());
				appPreferences.setBooleanPrefs("PREFERENCES_AUTO_LOGIN", false);
				disconnectToChat();
			}
		}
	}

	private void displayAlertActivationAccount() {
		String title = ChatApplication.getInstance().getString(R.string.activationAccountTitle);
		String message = null;
		// With a mail address, the format string receives the button colour value and the address
		// in that order; otherwise the text without mail is used.
		if(manager.getUser() != null && !TextUtils.isEmpty(manager.getUser().getMail())){
			message = String.format(ChatApplication.getInstance().getString(R.string.activationAccountMessage), getResources().getColor(R.color.buton_validate),
					manager.getUser().getMail());
		}else {
			message = ChatApplication.getInstance().getString(R.string.activationAccountMessageWithoutMail);
		}

		LayoutInflater inflater = getLayoutInflater();
		View layoutView = inflater.inflate(R.layout.alert_activation_account, (ViewGroup) findViewById(R.id.alertdialog_layout_root));

		//Setting custom font on textViews
		TextView textViewTitle = (TextView) layoutView.findViewById(R.id.textViewTitle);
		textViewTitle.setText(Html.fromHtml(title));
		TextView textViewMessage = (TextView) layoutView.findViewById(R.id.textViewMessage);
		textViewMessage.setText(Html.fromHtml(message));
		Button buttonDisconnect =  (Button) layoutView.findViewById(R.id.buttonDisconnect);

		ArrayList<TextView> listTextView = new ArrayList<TextView>(Arrays.asList(textViewTitle, textViewMessage, buttonDisconnect));
		ViewUtils.updateTypeFace(listTextView);
		listTextView.clear();

		// The disconnect button turns auto-login off before tearing down the session.
		buttonDisconnect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AppPreferences appPreferences = new AppPreferences(ChatApplication.getContext());
				appPreferences.setBooleanPrefs("PREFERENCES_AUTO_LOGIN", false);
				disconnectToChat();
			}
		});
		//create alert window
		AlertDialog alertDialog = DialogUtils.createCustomViewAlertDialog(MenuActivity.this, layoutView, true,
				R.style.whiteFullScreenAlertDialog);
		if(alertDialog != null){
			alertDialog.show();
		}
	}

	public void showDialogWidgetPermission(){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){//from sdk 23 the permission to draw overlays is required
			// Shown only when overlay permission is missing, the user has not opted out, and this
			// instance has not shown tip 9 yet.
			if(!Settings.canDrawOverlays(MenuActivity.this)) {
				//floating widget permission dialog
				AppPreferences appPreferences = new AppPreferences(ChatApplication.getContext());
				if(!appPreferences.getBooleanPrefs("PREFERENCES_WIDGET_NEWMESSAGES_NOT_SHOW")){
					if (arrayListShowTips == null
							|| arrayListShowTips.size() == 0
							|| !arrayListShowTips.contains(9)) {
						String cancelButton = getString(R.string.cancel);
						String okButton = getString(R.string.widgetNewMessagesPermissionPositiveButton);
						View layout = getLayoutInflater().inflate(R.layout.alertdialog_tips, null);
						TextView textViewMessage = (TextView) layout.findViewById(R.id.textViewMessage);
						textViewMessage.setText(ChatApplication.getInstance().getString(R.string.widgetNewMessagesPermissionText));
						CheckBox checkBoxNotShow = (CheckBox) layout.findViewById(R.id.checkBoxNotShow);
						TextView textViewNotShow = (TextView) layout.findViewById(R.id.textViewNotShow);
						textViewNotShow.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Tapping the label toggles the checkbox, giving the label the
								// same effect as the box.
								checkBoxNotShow.setChecked(!checkBoxNotShow.isChecked());
							}
						});

						ArrayList<TextView> listTextView = new ArrayList<TextView>(Arrays.asList(textViewMessage, textViewNotShow));
						ViewUtils.updateTypeFace(listTextView);
						listTextView.clear();

						String title = getString(R.string.widgetNewMessagesPermissionTitle);
						DialogInterface.OnClickListener cancelClickListener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								if (checkBoxNotShow != null) {
									// Either button saves the opt-out choice, so a checked box
									// stops the dialog for good.
									appPreferences.setBooleanPrefs("PREFERENCES_WIDGET_NEWMESSAGES_NOT_SHOW", checkBoxNotShow.isChecked());
								}
							}
						};
						AlertDialog dialog = DialogUtils.createCustomMapAlertDialog(this,
								title, layout, okButton,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
												Uri.parse("package:" + getPackageName()));
										// Request code 10011 returns through onActivityResult,
										// which also restarts location tracking on return.
										startActivityForResult(intent, 10011);
										if (checkBoxNotShow != null) {
											appPreferences.setBooleanPrefs("PREFERENCES_WIDGET_NEWMESSAGES_NOT_SHOW", checkBoxNotShow.isChecked());
										}
									}
								},
								cancelButton, cancelClickListener);

						if (dialog != null) {
							dialog.show();
							// Recorded only after the dialog is shown, so a failed creation does
							// not block a later attempt.
							arrayListShowTips.add(9);
						}

					}
				}
			}
		}
	}
	
	@Override
	public void setTitle(CharSequence title){
		// Routes titles to the custom action bar view, so it needs initActionBar to have run
		// first.
		textviewTitle.setText(title);
	}
	
	public void setSavedSex(int savedSex) {
		this.savedSex = savedSex;
	}

	public int getSavedSex() {
		return savedSex;
	}

	public FirebaseAnalytics getFirebaseAnalytics() {
		return firebaseAnalytics;
	}

	public IabHelper getmHelper() {
		return mHelper;
	}

	public void setSearchLaunched(boolean searchLaunched){
		this.searchLaunched = searchLaunched;
	}

	public void recaptchaVerification(Button reportAbuseButton, Handler handlerReportAbuse, final boolean isProfileReported,
									  final boolean isMediaReported, final boolean isMessageReported,
									  final com.m123.chat.android.library.bean.Message messageReported,
									  final String pseudoReported){
		// The button stays disabled while the check runs; each outcome path re-enables it.
		reportAbuseButton.setEnabled(false);
		progressBar.setVisibility(View.VISIBLE);
		progressBar.animate();
		this.handlerReportAbuse = handlerReportAbuse;

		SafetyNet.getClient(this).verifyWithRecaptcha(getString(R.string.GOOGLE_RECAPTCHA_SITE_KEY))
				.addOnSuccessListener(this,new OnSuccessListener<SafetyNetApi.RecaptchaTokenResponse>() {
					@Override
					public void onSuccess(SafetyNetApi.RecaptchaTokenResponse response) {
						//request
						userResponseToken = response.getTokenResult();
						// A non-empty token starts the server check in Check; an empty one only
						// re-enables the button.
						if (!userResponseToken.isEmpty()) {
							progressBar.setVisibility(View.GONE);
							//Crafting HTTP Request
							Check check = new Check(reportAbuseButton, isProfileReported, isMediaReported, isMessageReported, messageReported, pseudoReported);
							check.execute();
						}else {
							reportAbuseButton.setEnabled(true);
						}
					}
				})
				.addOnFailureListener(this, new OnFailureListener() {
					@Override
					public void onFailure(Exception e) {
						// When reCAPTCHA itself fails, the report proceeds straight to
						// goToReportAbuse.
						progressBar.setVisibility(View.GONE);
						goToReportAbuse(reportAbuseButton, isProfileReported, isMediaReported, isMessageReported, messageReported, pseudoReported);
					}
				});
	}

	//AsyncTask to send the HttpRequest
	//we pass the userResponseToken and the recaptcha secret key
	//to check if human user
	public class Check extends AsyncTask<String,Void,String> {
		/**
		 * Report context kept until onPostExecute passes it to goToReportAbuse.
		 */
		Button reportAbuseButton;
		boolean isProfileReported;
		boolean isMediaReported;
		boolean isMessageReported;
		com.m123.chat.android.library.bean.Message messageReported;
		String pseudoReported;
		ProgressDialog progressDialog;
		public Check(Button reportAbuseButton, boolean isProfileReported, boolean isMediaReported,
					 boolean isMessageReported, com.m123.chat.android.library.bean.Message messageReported,
					 String pseudoReported){
			super();
			this.reportAbuseButton = reportAbuseButton;
			this.isProfileReported = isProfileReported;
			this.isMediaReported = isMediaReported;
			this.isMessageReported = isMessageReported;
			this.messageReported = messageReported;
			this.pseudoReported = pseudoReported;
		}


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Non-cancelable wait dialog; doInBackground dismisses it on every path.
			progressDialog = new ProgressDialog(MenuActivity.this);
			progressDialog.setCancelable(false);
			progressDialog.setMessage("Please Wait ");
			progressDialog.show();
		}
		@Override
		protected String doInBackground(String... params) {
			// Builds a GET verification request from the key resource and the latest token, with 6
			// s connect and 10 s read timeouts, reads the whole body and returns its "success"
			// value; any exception yields an empty string.
			String link, data;
			BufferedReader bufferedReader;
			String result = "";
			link = "https://www.google.com/recaptcha/api/siteverify?secret="
					+ getString(R.string.GOOGLE_RECAPTCHA_SECRET_KEY) + "&response=" + userResponseToken;


			try {
				URL url = new URL(link);
				HttpURLConnection con = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
				con.setReadTimeout(10000);
				con.setConnectTimeout(6000);
				con.setRequestMethod("GET");
				con.setDoInput(true);

				con.connect();
				int responseCode = con.getResponseCode();

				progressDialog.dismiss();
				System.out.println(responseCode);
				InputStream inputStream = con.getInputStream();
				bufferedReader = new BufferedReader(
						new InputStreamReader(inputStream));
				StringBuilder stringBuilder = new StringBuilder();
				String line = null;
				while ((line = bufferedReader.readLine()) != null) {
					stringBuilder.append(line + "\n");
				}

				// Response	contains the entire JSON Response from the google recaptcha API
				String Response = stringBuilder.toString();

				try {
					JSONObject object = new JSONObject(Response);
					System.out.println("Result Object :  "+ object);
					// getString turns a JSON boolean into "true" or "false".
					result = object.getString("success");	// Returns True or False based on response
					return result;
				} catch (Exception e) {
					Log.e("Exception: ", e.getMessage());
					e.printStackTrace();
					progressDialog.dismiss();
					return result;
				}
			}catch (Exception e) {
				e.printStackTrace();
				progressDialog.dismiss();
				return result;
			}

		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			try {
				// Only "true" opens the report; "false" or an empty result just re-enables the
				// button.
				if(s != null && s.equals("true")){
					goToReportAbuse(reportAbuseButton, isProfileReported, isMediaReported, isMessageReported, messageReported, pseudoReported);
				}
				reportAbuseButton.setEnabled(true);
			}catch (Exception ex) {
				reportAbuseButton.setEnabled(true);
				ex.printStackTrace();
			}
		}
	}

	private void goToReportAbuse(Button reportAbuseButton, boolean isProfileReported, boolean isMediaReported,
								 boolean isMessageReported, com.m123.chat.android.library.bean.Message messageReported, String pseudoReported){
		// arg1 starts at 0; profile wins over message and message over media. A message report
		// opens the category dialog and posts nothing, since arg1 stays 0; handlerReportAbuse must
		// have been set by recaptchaVerification.
		Message message = new Message();
		if(isProfileReported){
			message.arg1 = 999017;
		} else if (isMessageReported) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			try {
				ReportAbuseMessageDialogFragment dialog = ReportAbuseMessageDialogFragment.newInstance(messageReported, pseudoReported);
				dialog.show(fragmentManager, "fragment_reportabuse_message");//Show dialog select spam category
			}catch (Exception ex){
				//logout exception
			}
		} else if (isMediaReported) {
			message.arg1 = 999018;
		}
		if(message.arg1 > 0){
			handlerReportAbuse.sendMessage(message);
		}
		reportAbuseButton.setEnabled(true);
	}

	/**
	 *  Rating prompt interfaces
	 */
	@Override
	public void onNegativeReview(final int stars) {
		// Skipped while finishing, since a dialog cannot be shown on a closing window.
		if (!isFinishing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(MenuActivity.this);
			LayoutInflater inflater = LayoutInflater.from(MenuActivity.this);
			View view = inflater.inflate(R.layout.rating_review_feedback, null);
			TextView textView = view.findViewById(R.id.textViewRatingFeedbackText);
			textView.setText(Html.fromHtml(ChatApplication.getInstance().getString(R.string.ratingFeedbackText)));
			final TextView errorTextView = view.findViewById(R.id.textViewRatingFeedbackError);
			errorTextView.setVisibility(View.INVISIBLE);
			EditText editText = (EditText) view.findViewById(R.id.editTextRatingFeedback);
			final EditText editTextRatingFeedback = editText;
			editTextRatingFeedback.requestFocus();

			builder.setView(view);
			//set positive button
			builder.setPositiveButton(getString(R.string.ratingFeedbackPositiveButtonText),
					null);
			// The positive button gets no listener at creation and is rewired after show, so
			// invalid input leaves the dialog open instead of dismissing it.
			ratingFeedbackAlertDialog = builder.create();
			ratingFeedbackAlertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			ratingFeedbackAlertDialog.show();
			ratingFeedbackAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String message = editTextRatingFeedback.getText().toString();
					// Empty text shows one error and text under 15 characters another: "Bad app"
					// (7) is rejected, and 15 or more is sent.
					if(TextUtils.isEmpty(message)){
						editTextRatingFeedback.requestFocus();
						errorTextView.setText(ChatApplication.getInstance().getString(R.string.contactHotlineMessageEmpty));
						errorTextView.setVisibility(View.VISIBLE);
					}else if(message.length() < 15){
						errorTextView.setText(ChatApplication.getInstance().getString(R.string.contactHotlineMessageInvalid));
						errorTextView.setVisibility(View.VISIBLE);
					}else {
						errorTextView.setVisibility(View.INVISIBLE);
						// When offline, nothing is sent and no message is shown.
						if (ConnectivityUtils.isConnectedAndAvailable()) {
							ViewUtils.activeProgressBar(progressBar , true);

							Thread thread = new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										PackageInfo packageInfo = null;
										try {
											// Version name is optional; a lookup failure leaves it
											// null in the mail.
											packageInfo = ChatApplication.getInstance().getPackageManager().getPackageInfo(getPackageName(), 0);
										} catch (PackageManager.NameNotFoundException e) {
											//logout exception
										}
										String appVersion = null;
										if(packageInfo != null){
											appVersion = packageInfo.versionName;
										}
										manager.sendMailHotline(manager.getUser().getMail(),
												ChatApplication.getInstance().getString(R.string.hotlineMail),
												String.format(ChatApplication.getInstance().getString(R.string.ratingFeedbackMailTitle), stars),
												editTextRatingFeedback.getText().toString(),
												ChatApplication.getInstance().getString(R.string.app_name),
												appVersion,
												MobileUtils.getMobileIdentifier(),
												MobileUtils.getScreenSizeInPx(),
												MobileUtils.getScreenDensityName(),
												MobileUtils.getAndroidVersion(),
												MobileUtils.getModelInformations(),
												MobileUtils.getNetworkClass());
									} catch (Exception e) {
										e.printStackTrace();
									}
									// Posted whatever the send outcome, so the progress bar always
									// closes.
									Message msg = new Message();
									msg.what = MSG_RATING_FEEDBACK_SENT;
									getHandler().sendMessage(msg);
								}
							});
							thread.start();
						}
					}
				}
			});
		}
	}

	@Override
	public void onReview(int stars) {
		// Logs the star count of a review to analytics.
		AnalyticsUtils.trackRatingEvent(firebaseAnalytics, stars);
	}
	
}
