/*
 * Shows a paged grid of users that match search criteria stored in preferences, with native ad
 * slots mixed in. loadResult builds the criteria and queries the manager on a worker thread. It
 * then posts a message to a main-looper handler, which either replaces the list
 * (loadGridViewUsers) or appends a page (reloadGridViewUsers). The static lists listResult and
 * objects carry data between the worker thread, the adapter, the ad callbacks and the contact
 * receiver. isLoading gates scrolling, clicks and buttons while a request runs. Scrolling near the
 * end requests the next page until a short page marks the end, a click opens a pager of dialogs,
 * and the search buttons clear the back stack and show the search screen.
 */
package com.m123.chat.android.library.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.adapter.UserAdapter;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.CriteriaUser;
import com.m123.chat.android.library.bean.Dialog;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.listener.ItemClickListener;
import com.m123.chat.android.library.utils.AdvertisingUtils;
import com.m123.chat.android.library.utils.AnalyticsUtils;
import com.m123.chat.android.library.utils.NavigationUtils;
import com.m123.chat.android.library.utils.PictureUtils;
import com.m123.chat.android.library.utils.PixelUtil;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.view.PictureLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The view is built in onCreateView, which also starts the first load; the contact receiver is
 * registered in onResume and removed in onPause.
 */
public class ResultFragment extends Fragment {

	private static final String TAG = "ResultFragment";

	private RecyclerView recyclerViewResult;

	private ProgressBar progressBarResultWait;
	private Button buttonResultTop;
	private Button buttonResultModifySearch;
	private TextView textViewResultNoResult;

	/**
	 * Carries results from the worker thread to the main thread; the four MSG_TYPE values travel
	 * in Message.arg1 and updateView dispatches on them.
	 */
	private WeakRefHandler weakRefHandler;
	private static final int MSG_TYPE_TOAST_WITH_END_LOADING = 0;
	private static final int MSG_TYPE_LOAD_GRIDVIEW_USER = 1;
	private static final int MSG_TYPE_END_LOADING = 2;
	private static final int MSG_TYPE_RELOAD_GRIDVIEW_USER = 3;

	/**
	 * Read from the ROOT_FRAGMENT argument and passed on to ChatPagerFragment, SearchFragment and
	 * NavigationUtils.
	 */
	private int rootFragment;
	/**
	 * Zero-based page sent to the manager. It is raised before each appended load and reset to 0
	 * on pull-to-refresh, and ads are inserted only while it is 0.
	 */
	private int page = 0;
	private PictureLoader pictureProfileLoader;

	private Manager manager;

	/**
	 * Static, so shared by every instance: the last page of users returned by the manager, read on
	 * the main thread by the load and reload steps.
	 */
	private static ArrayList<User> listResult;

	private SwipeRefreshLayout swipeRefreshLayoutResult;

	/**
	 * Static backing list for the adapter, holding User entries, NativeAd entries and null slots
	 * reserved for ads still loading; its indices are the grid positions.
	 */
	private static ArrayList<Object> objects;

	private UserAdapter userAdapter;

	private ItemClickListener itemClickListener;

	/**
	 * True while a request is in flight; clicks, the top and modify buttons and further page
	 * requests are ignored while it is set.
	 */
	private Boolean isLoading = false;

	/**
	 * Previous first visible position, compared on each scroll to tell scrolling up from scrolling
	 * down.
	 */
	private int tmpFirstItemVisible = 0;
	/**
	 * Last visible position when the end-of-list toast was shown; scrolling back above it allows
	 * the toast again.
	 */
	private int tmpLastPositionVisible = 0;
	/**
	 * Deepest position reached while scrolling, sent with the click analytics event and then reset
	 * to 0.
	 */
	private int maxLastPositionVisible;
	/**
	 * Set when a page returns fewer than 40 users, which stops further page requests until a fresh
	 * load.
	 */
	private Boolean isMaxResult = false;
	private Boolean isVisibleToastEndList = false;
	/**
	 * Index in objects where the newest page starts, so picture preloading begins at the new
	 * items.
	 */
	private int lastIndexListUser = 0;

	private ReceiverMessage receiverMessage;
	/**
	 * Guards against registering the receiver twice across repeated resumes.
	 */
	private boolean isReceiverRegistered = false;

	/**
	 * Stores rootFragment in the arguments bundle; onCreate reads it back under the same key.
	 */
	public static ResultFragment newInstance(int rootFragment) {
		final ResultFragment resultFragment = new ResultFragment();
		final Bundle args = new Bundle();
		args.putInt("ROOT_FRAGMENT", rootFragment);
		resultFragment.setArguments(args);
		return resultFragment;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// The manager is fetched again in onResume.
		this.manager = ChatApplication.getInstance().getManager();
		if (getArguments() != null) {
			this.rootFragment = getArguments().getInt("ROOT_FRAGMENT");
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_result_list, container, false);
        setHasOptionsMenu(true);

		// Order matters: the picture loader, click listener and handler must exist before
		// loadResult, because its worker thread uses the loader for reconnects and posts through
		// the handler, and the adapter built from the result takes the click listener.
		this.initComponents(rootView);
		this.initPictureLoader();
		this.initItemClickListener();
		this.initHandler();
		this.loadResult(false);
		// Listeners are attached after the load starts; the result is handled on the main thread
		// only after this method returns.
		this.onClickListener();
		return rootView;
	}

	private void initComponents(final ViewGroup rootView) {
		if (getActivity() != null) {
			getActivity().setTitle(Html.fromHtml(ChatApplication.getInstance().getString(R.string.searchFragementTitle)));
		}

		this.swipeRefreshLayoutResult = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayoutResult);

		// Views
		this.buttonResultTop = (Button) rootView.findViewById(R.id.buttonResultTop);
		this.progressBarResultWait = (ProgressBar) rootView.findViewById(R.id.progressBarResultWait);
		this.recyclerViewResult = (RecyclerView) rootView.findViewById(R.id.recyclerViewResult);
		this.textViewResultNoResult = (TextView) rootView.findViewById(R.id.textViewResultNoResult);
		this.buttonResultModifySearch = (Button) rootView.findViewById(R.id.buttonResultModifySearch);

		// Both buttons stay hidden until scrolling or an empty result shows them.
		this.buttonResultTop.setVisibility(View.GONE);
		this.buttonResultModifySearch.setVisibility(View.GONE);

		this.buttonResultModifySearch.setText(Html.fromHtml(ChatApplication.getInstance().getString(R.string.resultSearchModifySelection)));

		// The list only feeds the typeface update and is cleared afterwards.
		final ArrayList<TextView> listDisplay = new ArrayList<TextView>(Arrays.asList(this.textViewResultNoResult, this.buttonResultModifySearch));
		ViewUtils.updateTypeFace(listDisplay);
		listDisplay.clear();
	}

	private void initPictureLoader() {
		if (getActivity() != null) {
			this.pictureProfileLoader = PictureLoader.getInstance(getActivity());
		}
	}

	private void initItemClickListener() {
		this.itemClickListener = new ItemClickListener() {
			// Maps the clicked grid position to a position among the users, then opens
			// ChatPagerFragment on their dialogs. Clicks while loading or past the end of objects
			// are ignored, and any exception is swallowed.
			public void onClick(final View view, final int position) {
                try {
                    if (!ResultFragment.this.isLoading && ResultFragment.objects != null && ResultFragment.objects.size() > 0 && position < ResultFragment.objects.size()) {

                        final ArrayList<Dialog> itemsDisplay = new ArrayList<>();
                        // passedIndex counts non-User entries (ads or null slots) before the
                        // clicked position. Example: objects [U, U, ad, U, U] and a click on
                        // position 4 give passedIndex 1 and forIndex 3.
                        int forIndex, passedIndex = 0;
                        for (forIndex = 0; forIndex < ResultFragment.objects.size(); forIndex++) {
                            final Object object = ResultFragment.objects.get(forIndex);
                            if (object instanceof User) {
                                final User user = (User) object;
                                // Only users for which the manager returns a dialog go into the
                                // pager list.
                                final Dialog dialog = ResultFragment.this.manager.getDialog(user);
                                if (dialog != null) {
                                    itemsDisplay.add(dialog);
                                }
                            } else {
                                if (position > forIndex) {
                                    passedIndex++;
                                }
                            }
                        }
                        if (passedIndex > 0) {
                            forIndex = position - passedIndex;
                        } else {
                            forIndex = position;
                        }

                        if (ResultFragment.this.isAdded()) {
                            final ArrayList<Dialog> displayItems;
                            final int realPosition;
                            // With more than 40 dialogs, the pager gets at most 40 of them,
                            // starting at the clicked one, with realPosition 0. Example: 100
                            // dialogs and forIndex 85 give index 2; 100 < 120, so subList(85, 100)
                            // holds 15 items. forIndex 10 gives subList(10, 50).
                            if (itemsDisplay.size() > 40) {
                                final int index = forIndex / 40;
                                if (itemsDisplay.size() < ((index + 1) * 40)) {
                                    displayItems = new ArrayList<>(itemsDisplay.subList(forIndex, itemsDisplay.size()));
                                } else {
                                    displayItems = new ArrayList<>(itemsDisplay.subList(forIndex, Math.min(forIndex + 40, itemsDisplay.size())));
                                }
                                realPosition = 0;
                            } else {
                                // Up to 40 dialogs go in whole, and the pager opens at the clicked
                                // index.
                                displayItems = new ArrayList<>(itemsDisplay);
                                realPosition = forIndex;
                            }

                            if (getActivity() != null) {
                                // Reports the deepest position scrolled to before this click, then
                                // resets it so the next visit is counted afresh.
                                AnalyticsUtils.trackUsersEvent(((MenuActivity) getActivity()).getFirebaseAnalytics(), "searched_users_click", maxLastPositionVisible);
                            }
                            maxLastPositionVisible = 0;

                            final Fragment fragment = ChatPagerFragment.newInstance(displayItems, realPosition, ResultFragment.this.rootFragment, "PROFILE");
                            if (getActivity() != null) {
                                final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                try {
                                    // Hides this fragment under the pager instead of replacing it,
                                    // so popping the back stack shows it again. If commit throws
                                    // IllegalStateException, the retry adds the pager without
                                    // hiding and allows state loss.
                                    fragmentManager.beginTransaction().setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right).hide(ResultFragment.this).add(R.id.content_frame, fragment).addToBackStack(null).commit();
                                } catch (IllegalStateException e) {
                                    fragmentManager.beginTransaction().setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right).add(R.id.content_frame, fragment).addToBackStack(null).commitAllowingStateLoss();
                                }
                            }
                        }
                    }
                } catch (final Exception e) {
                    // No operation
                }
			}
		};
	}

	private void initHandler() {
		// Reuses the handler across view recreation and only points it at this instance.
		if (this.weakRefHandler == null) {
			this.weakRefHandler = new WeakRefHandler(this);
		} else {
			this.weakRefHandler.setTarget(this);
		}
	}

	private void updateView(final Message message) {
		// arg1 holds the type set by the worker thread in loadResult.
		switch (message.arg1) {
			case MSG_TYPE_LOAD_GRIDVIEW_USER:
				this.loadGridViewUsers();
				break;
			case MSG_TYPE_RELOAD_GRIDVIEW_USER:
				this.reloadGridViewUsers();
				break;
			case MSG_TYPE_TOAST_WITH_END_LOADING:
				// For this type, obj holds the error text to show before loading ends.
				final String str = (String) message.obj;
				if (!TextUtils.isEmpty(str)) {
					ViewUtils.alert(str.toString());
				}
				this.stopLoading();
				break;
			case MSG_TYPE_END_LOADING:
				this.stopLoading();
				break;
			default:
				break;
		}
	}

	/* Private methods */
	/** Load result */
	private void loadResult(final Boolean isAddingItem) {
		// A fresh load clears the end-of-results flag; an appended page keeps it.
		if (!isAddingItem) {
			this.isMaxResult = false;
		}
		this.startLoading();

		final CriteriaUser criteriaUser = new CriteriaUser();
		final AppPreferences appPreferences = new AppPreferences(ChatApplication.getContext());

        // SEX
        try {
            final String strSelectedSex = appPreferences.getStringPrefs("PREFERENCES_CRITERIA_SEX");
            // Falls back to -2 when the preference is empty or not a valid integer.
            int selectedSex = -2;
            if (!TextUtils.isEmpty(strSelectedSex)) {
                selectedSex = Integer.parseInt(strSelectedSex);
            }
            criteriaUser.setSex(selectedSex);
        } catch (final Exception e) {
            criteriaUser.setSex(-2);
        }

        // AGE
		criteriaUser.setAgeMin(appPreferences.getIntPrefs("PREFERENCES_CRITERIA_MINAGE") > 0 ? appPreferences.getIntPrefs("PREFERENCES_CRITERIA_MINAGE") : 18);
		// As with the minimum age, which defaults to 18, a stored value of zero or less falls back
		// to 99.
		criteriaUser.setAgeMax(appPreferences.getIntPrefs("PREFERENCES_CRITERIA_MAXAGE") > 0 ? appPreferences.getIntPrefs("PREFERENCES_CRITERIA_MAXAGE") : 99);

        // SERVICE TYPE
        criteriaUser.setServiceType(appPreferences.getIntPrefs("PREFERENCES_SERVICE_TYPE"));
        // DATING TYPE
        criteriaUser.setDatingType(appPreferences.getIntPrefs("PREFERENCES_CRITERIA_TYPE"));

        // ONLY USERS WITH PICTURE
		criteriaUser.setOnlyUsersWithPicture(appPreferences.getBooleanPrefs("PREFERENCES_CRITERIA_PROFIL_PICTURE"));

        // ONLY LIVES WITH ALBUMS
		criteriaUser.setOnlyWithAlbums(appPreferences.getBooleanPrefs("PREFERENCES_CRITERIA_NLY_WITH_ALBUMS"));

        // ONLY CONNECTED USERS
        criteriaUser.setOnlyConnected(true);

        // DISTANCE
		if (appPreferences.getBooleanPrefs("PREFERENCES_CRITERIA_BYDISTANCE")) {
			// Distance bounds are set only when distance search is on; a maximum of zero or less
			// becomes 500000.
			criteriaUser.setDistanceMin(appPreferences.getIntPrefs("PREFERENCES_CRITERIA_MINDISTANCE"));
			criteriaUser.setDistanceMax(appPreferences.getIntPrefs("PREFERENCES_CRITERIA_MAXDISTANCE") > 0 ? appPreferences.getIntPrefs("PREFERENCES_CRITERIA_MAXDISTANCE") : 500000);
		}

        // COUNTRY AND DEPARTMENT
        if (appPreferences.getBooleanPrefs("PREFERENCES_CRITERIA_BYCOUNTRYANDDPT")) {
			// COUNTRY
			criteriaUser.setCountryISO3(appPreferences.getStringPrefs("PREFERENCES_CRITERIA_COUNTRY_IOS3"));
			// DEPARTMENT
			criteriaUser.setDepartment(appPreferences.getStringPrefs("PREFERENCES_CRITERIA_DEPARTMENT_IDENTIFIER"));
		}

        // NICKNAME
        criteriaUser.setNickname(appPreferences.getStringPrefs("PREFERENCES_CRITERIA_NICKNAME"));

        // KEYWORD
		criteriaUser.setKeyword(appPreferences.getStringPrefs("PREFERENCES_CRITERIA_KEYWORD"));

		// The query runs off the main thread, and each branch posts one message so the main thread
		// can update the list or end loading.
		final Thread threadResult = new Thread(new Runnable() {
			public void run() {

				try {

					// page is read when the thread runs, so it sees the value the scroll listener
					// raised before calling loadResult(true). The device locale's ISO3 country is
					// passed along.
					final int status = ResultFragment.this.manager.getUsersAndBotsWithCriteriaToLive(page, criteriaUser, ResultFragment.this.getResources().getConfiguration().locale.getISO3Country());
					String message = "";
					switch (status) {
						case 0:
							// Status 0: listResult is reset, then replaced by a clone of the
							// manager's list when that list is non-empty.
							listResult = new ArrayList<User>();
							if ((ResultFragment.this.manager.getUsersWithCriteriaToLiveList() != null) && (ResultFragment.this.manager.getUsersWithCriteriaToLiveList().size() > 0)) {
								listResult = (ArrayList<User>) ResultFragment.this.manager.getUsersWithCriteriaToLiveList().clone();
							}
							// A page with fewer than 40 users is taken as the last one. Example: a
							// page of 37 users sets isMaxResult, so scrolling stops requesting
							// more pages.
							if ((listResult == null) || (listResult.size() == 0) || (listResult.size() < 40)) {
								isMaxResult = true;
							}
							break;
						// Statuses 1001 and 3001 trigger a reconnect instead of an error toast.
						// The message stays empty, so a load or reload message is still posted.
						// An appended page gets an empty listResult, so nothing is appended.
						case Constants.HTTP_RESPONSE_CODE_ERROR_SESSION_INVALID:
						case Constants.HTTP_RESPONSE_CODE_ERROR_USER_NOT_CONNECTED:
							if (isAddingItem) {
								listResult = new ArrayList<User>();
							}
							ResultFragment.this.manager.reconnectUser(getActivity(), ResultFragment.this.pictureProfileLoader);
							break;
						default:
							// Any other status shows the generic failure text and ends loading
							// without touching the list.
							message = getString(R.string.httpFailure);
							break;
					}

					if (message.length() > 0) {
						final Message msg = new Message();
						msg.arg1 = MSG_TYPE_TOAST_WITH_END_LOADING;
						msg.obj = message;

						getHandler().sendMessage(msg);
					} else {
						final Message msg = new Message();
						// Appended pages go to reloadGridViewUsers; fresh loads go to
						// loadGridViewUsers.
						msg.arg1 = isAddingItem ? MSG_TYPE_RELOAD_GRIDVIEW_USER : MSG_TYPE_LOAD_GRIDVIEW_USER;

						getHandler().sendMessage(msg);
					}
				} catch (final Exception exception) {
					// An exception only ends the loading state and leaves the list as it was.
					exception.printStackTrace();
					final Message msg = new Message();
					msg.arg1 = MSG_TYPE_END_LOADING;
					getHandler().sendMessage(msg);
				}
			}
		});
		threadResult.start();
	}

	private void loadGridViewUsers() {
		// Replaces the whole list with a copy of listResult; a null or empty result leaves an
		// empty list.
		objects = new ArrayList<Object>();
		if ((listResult != null) && (listResult.size() > 0)) {
			objects = (ArrayList<Object>) listResult.clone();
		}

		// Generates ads
		if (objects.size() > 0) {
			// Ad slots are inserted before the picture preload and adapter creation, so both see
			// the final positions.
			addNativeAds();

			// Preloads 90 dp profile pictures starting at lastIndexListUser.
			PictureUtils.preLoadProfilePicture(this.pictureProfileLoader, objects, PixelUtil.dpToPx(90), lastIndexListUser);

			if ((getActivity() != null) && (isAdded())) {
				// A new adapter is built on the rebuilt list, but only while the fragment is
				// attached.
				this.userAdapter = new UserAdapter(objects, getActivity(), this.manager, this.pictureProfileLoader, this.itemClickListener);
			}
			if (recyclerViewResult != null) {
				recyclerViewResult.setAdapter(userAdapter);
				// GridLayoutManager
				final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2, RecyclerView.VERTICAL, false);
				layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
					@Override
					public int getSpanSize(int position) {
						// Positions 2, 17 and 32 are where addNativeAds places ad slots; while ads
						// are visible they span both columns, and every other cell takes one.
						if (AdvertisingUtils.isAdVisible(manager)) {
							switch (position) {
								case 2:
								case 17:
								case 32:
									return 2;
								default:
									return 1;
							}
						}
						return 1;
					}
				});
				recyclerViewResult.setLayoutManager(layoutManager);
				recyclerViewResult.setHasFixedSize(true);
			}
			if (recyclerViewResult != null) {
				recyclerViewResult.setVisibility(View.VISIBLE);
			}
			textViewResultNoResult.setVisibility(View.GONE);
			buttonResultModifySearch.setVisibility(View.GONE);
		} else {
			// Empty result: show the no-result text and the modify-search button.
			textViewResultNoResult.setVisibility(View.VISIBLE);
			buttonResultModifySearch.setVisibility(View.VISIBLE);
			recyclerViewResult.setVisibility(View.GONE);

			// With ads visible on page 0, an empty list still gets one ad slot at position 0,
			// because addNativeAds appends to an empty list. It is shown in a single column by an
			// adapter that has no click listener.
			if (AdvertisingUtils.isAdVisible(manager)) {
				// Generates ads
				addNativeAds();

				this.userAdapter = new UserAdapter(objects, getActivity(), this.manager, this.pictureProfileLoader);
				if (recyclerViewResult != null) {
					recyclerViewResult.setVisibility(View.VISIBLE);
					recyclerViewResult.setAdapter(userAdapter);
					final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 1, RecyclerView.VERTICAL, false);
					recyclerViewResult.setLayoutManager(layoutManager);
					recyclerViewResult.setHasFixedSize(true);
				}
			}
		}

		// End loading
		this.stopLoading();
	}

	/**
	 * Inserts ad slots only on the first page while ads are visible. Slots go in ascending order
	 * at 2, 17 and 32, so each index already counts the earlier inserts. Example: 40 users become
	 * 43 entries with slots at 2, 17 and 32. 10 users get only the slot at 2, 1 user gets none,
	 * and 0 or 2 users get one slot at the end.
	 */
	private void addNativeAds() {
		if (AdvertisingUtils.isAdVisible(this.manager) && page == 0) {
			if (objects.size() <= 2) {
				if (objects.size() == 0 || objects.size() == 2) {
					this.addNative(objects.size());
				}
			} else {
				this.addNative(2);

				if (objects.size() >= 17) {
					this.addNative(17);
				}

				if (objects.size() >= 32) {
					this.addNative(32);
				}
			}
		}
	}

	/**
	 * Inserts a slot only where a User sits, so a second pass skips positions that already hold an
	 * ad or null slot; a position past the end appends at the end.
	 */
	private void addNative(final int position) {
		if (objects.size() > position) {
			if (objects.get(position) instanceof User) {
				this.loadNativeAds(position);
			}
		} else {
			this.loadNativeAds(objects.size());
		}
	}

	private void loadNativeAds(final int position) {
		if (getActivity() != null) {
			final String adUnitId = AdvertisingUtils.getNativeAdUnitId(5, position);
			final AdLoader.Builder builder = new AdLoader.Builder(getActivity(), adUnitId);

			/* This call back event is triggered when a native ad has finished loading */
			builder.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
				@Override
				public void onNativeAdLoaded(NativeAd ad) {
					// Replaces the null slot reserved below at the same position; the index check
					// skips a list that is now shorter than the position.
					if (objects != null) {
						if (position < objects.size()) {
							objects.set(position, ad);
						}
					}
					// Drops the current child views and requests a redraw so the slot can show the
					// ad.
					recyclerViewResult.invalidate();
					recyclerViewResult.removeAllViews();
				}
			});

			// Video ads start muted.
			final VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(true).build();
			final NativeAdOptions adOptions = new NativeAdOptions.Builder().setVideoOptions(videoOptions).build();

			builder.withNativeAdOptions(adOptions);

			final AdLoader adLoader = builder.withAdListener(new AdListener() {
				@Override
				public void onAdFailedToLoad(final LoadAdError adError) {
					// Failures are only logged, and the null slot stays in objects.
					final String detailedError = "Admob Native onAdFailedToLoad: '" + adError.getDomain() + "', '" + adError.getCode() + "', '" + adError.getMessage() + "', '" + adError.getCause() + "'";
					Log.e(TAG, detailedError);
				}
			}).build();

			// Reserves the slot synchronously before the request, so positions are fixed and
			// counted before the ad arrives.
			objects.add(position, null);
			adLoader.loadAd(AdvertisingUtils.getAdmobRequest(this.manager, 3));
		}
	}

	private void onClickListener() {

		this.recyclerViewResult.addOnScrollListener(new RecyclerView.OnScrollListener() {
			// Item count at the last time loading was cleared here; growth past it means a page
			// has arrived.
			private int mPreviousTotal = 0;
			// The minimum amount of items to have below your current scroll position before loading more.
			private int visibleThreshold = 5;

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);

				// visibleItemCount is the number of attached child views, not a position.
				final int visibleItemCount = recyclerView.getChildCount();
				final int totalItemCount = (recyclerView.getLayoutManager() != null) ? recyclerView.getLayoutManager().getItemCount() : 0;
				final int firstVisibleItem = (recyclerView.getLayoutManager() != null) ? ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition() : 0;

				// Clears isLoading once the item count grows past the last value seen, so another
				// page can be requested.
				if (isLoading && (totalItemCount > mPreviousTotal)) {
					isLoading = false;
					mPreviousTotal = totalItemCount;
				}

				// Scrolling down, or being at the top, hides the top button and preloads pictures
				// downward from the first visible item.
				if ((firstVisibleItem > tmpFirstItemVisible) || (firstVisibleItem == 0)) {
					buttonResultTop.setVisibility(View.INVISIBLE);

					PictureUtils.preLoadProfilePicture(pictureProfileLoader, objects, PixelUtil.dpToPx(90), firstVisibleItem, "DOWN");
				}
				// Scrolling up away from the top shows the top button. Moving back above the
				// position where the end toast appeared allows that toast again.
				if ((firstVisibleItem < tmpFirstItemVisible) && (firstVisibleItem > 0)) {
					if (tmpLastPositionVisible > ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition()) {
						isVisibleToastEndList = false;
					}
					buttonResultTop.setVisibility(View.VISIBLE);

					PictureUtils.preLoadProfilePicture(pictureProfileLoader, objects, PixelUtil.dpToPx(90), firstVisibleItem, "UP");
				}
				tmpFirstItemVisible = firstVisibleItem;

				// If it isnt currently loading, we check to see if we have breached
				// the visibleThreshold and need to reload more data.
				if (!isLoading) {
					// Requests the next page when at most visibleThreshold items remain beyond
					// those on screen. Example: 40 items, 8 visible and first visible 27 give 40 -
					// 8 = 32 and 27 + 5 = 32, so the next page is requested.
					if ((totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
						if (!isMaxResult) {
							// End has been reached
							page = page + 1;
							// page is raised before loadResult so the worker thread reads the new
							// value; isLoading is set right after to block repeat requests.
							loadResult(true);
							isLoading = true;
						} else {
							final int lastVisiblePosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
							// At the last item of a list longer than 40, with no more pages, the
							// end-of-list toast shows once until the user scrolls back up.
							if (((lastVisiblePosition == totalItemCount) || ((lastVisiblePosition + 1) == totalItemCount)) && (!isVisibleToastEndList) && (totalItemCount > 40)) {
								isVisibleToastEndList = true;
								tmpLastPositionVisible = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                                ViewUtils.alert(ChatApplication.getInstance().getString(R.string.endList));
							}
						}
					}
				}

				final int lastVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
				// Keeps the deepest position reached, for the click analytics event.
				if (lastVisibleItem > maxLastPositionVisible) {
					maxLastPositionVisible = lastVisibleItem;
				}
			}
		});

		this.swipeRefreshLayoutResult.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Reload data
				page = 0;
				// A refresh starts again from page 0, and the end flag, list and preload index are
				// all reset before the fresh load.
				isMaxResult = false;
				objects = null;
				lastIndexListUser = 0;

				// The swipe spinner stops at once; the progress bar shows the load instead.
				swipeRefreshLayoutResult.setRefreshing(false);
				loadResult(false);
			}
		});

		this.buttonResultTop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (!isLoading) {
					if (recyclerViewResult.getLayoutManager() != null) {
						recyclerViewResult.getLayoutManager().scrollToPosition(0);
					}
				}
			}
		});

		this.buttonResultModifySearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (!isLoading) {
					if (getActivity() != null) {
						((MenuActivity) getActivity()).setSearchLaunched(false);
					}
					if (getActivity() != null) {
						final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
						// Pops the whole back stack immediately, ignoring any pop failure, then
						// replaces the content frame with a new SearchFragment. commit falls back
						// to commitAllowingStateLoss if state was already saved.
						while (fragmentManager.getBackStackEntryCount() > 0) {
							try {
								fragmentManager.popBackStackImmediate();
							} catch (Exception e) {
							}
						}
						final SearchFragment searchFragment = SearchFragment.newInstance(rootFragment);
						try {
							fragmentManager.beginTransaction().setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right).replace(R.id.content_frame, searchFragment).commit();
						} catch (final IllegalStateException e) {
							fragmentManager.beginTransaction().setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right).replace(R.id.content_frame, searchFragment).commitAllowingStateLoss();
						}
					}
				}
			}
		});
	}

	/**
	 * Appends the new page, and lastIndexListUser marks where it starts. Example: 43 entries plus
	 * a 40-user page leave lastIndexListUser at 43 and 83 entries.
	 */
	private void reloadGridViewUsers() {
		lastIndexListUser = (objects != null) ? objects.size() : 0;

		if (objects == null) {
			objects = new ArrayList<Object>();
		}
		if ((listResult != null) && (listResult.size() > 0)) {
			objects.addAll(objects.size(), listResult);
		}

		// Add ads
		addNativeAds();

		// addNativeAds adds nothing on this path, because page is above 0 before any appended
		// load, so new users are not interleaved with ads. The preload starts at the first new
		// entry.
		PictureUtils.preLoadProfilePicture(pictureProfileLoader, objects, PixelUtil.dpToPx(90), lastIndexListUser);
		// Expects the adapter created by an earlier loadGridViewUsers.
		this.userAdapter.notifyDataSetChanged();
		this.stopLoading();

		if ((objects != null) && (objects.size() > 0)) {
			this.textViewResultNoResult.setVisibility(View.GONE);
			this.buttonResultModifySearch.setVisibility(View.GONE);
			recyclerViewResult.setVisibility(View.VISIBLE);
		} else {
			this.textViewResultNoResult.setVisibility(View.VISIBLE);
			this.buttonResultModifySearch.setVisibility(View.VISIBLE);
			recyclerViewResult.setVisibility(View.GONE);
		}
	}

	/**
	 * Start loading.
	 */
	private void startLoading() {
		isLoading = true;
		ViewUtils.activeProgressBar(progressBarResultWait, true);
	}

	/**
	 * Stop loading.
	 */
	private void stopLoading() {
		isLoading = false;
		ViewUtils.activeProgressBar(progressBarResultWait, false);
	}

	@Override
    public void onResume() {
		super.onResume();
		if (getActivity() != null) {
			AnalyticsUtils.trackScreenView(((MenuActivity) getActivity()).getFirebaseAnalytics(), "SearchedUsers", getClass().getSimpleName());
		}

        this.manager = ChatApplication.getInstance().getManager();

		if (getActivity() != null) {

			setHasOptionsMenu(true);

			// Re-registers the contact receiver each time the screen returns, then lets
			// MenuActivity update its rating, banner and interstitial state.
			this.registerReceiver();

			((MenuActivity) getActivity()).isRatingDialogReady();
			((MenuActivity) getActivity()).manageBannerAdVisibility();
			((MenuActivity) getActivity()).displayInterstitial();

			if (getView() != null) {
				getView().setFocusableInTouchMode(true);
				getView().requestFocus();
				// On release of the back key with entries on the back stack, restores the title
				// and overflow menu from NavigationUtils for the values 5 and rootFragment.
				// Returning false lets the back press continue.
				getView().setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_BACK)) {
							// Back function
							if ((getActivity() != null) && (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0)) {
								getActivity().setTitle(Html.fromHtml(NavigationUtils.getTitle(5, rootFragment)));
								if (getActivity() != null) {
									((MenuActivity) getActivity()).showHideMenu(R.id.menu_overflow, NavigationUtils.isMenuVisible(5, rootFragment));
								}
							}
						}
						return false;
					}
				});
			}
		}
	}

	@Override
    public void onPause() {
		// Stops contact broadcasts while the screen is paused.
		super.onPause();

		// Stop receiver
		this.unregisterReceiver();
	}

	/**
	 * Register receiver.
	 */
    private void registerReceiver() {
		// One receiver instance is registered twice, once per action, and the flag blocks another
		// registration on later resumes.
		if (getActivity() != null) {
			if (!this.isReceiverRegistered) {
				this.receiverMessage = new ReceiverMessage();
				final IntentFilter filter = new IntentFilter();
				filter.addAction("com.m123.chat.android.library.AddContactEvent");
				getActivity().registerReceiver(this.receiverMessage, filter);
				final IntentFilter filter2 = new IntentFilter();
				filter2.addAction("com.m123.chat.android.library.RemoveContactEvent");
				getActivity().registerReceiver(this.receiverMessage, filter2);
				this.isReceiverRegistered = true;
			}
		}
	}

	/**
	 * Unregister receiver.
	 */
    private void unregisterReceiver() {
		if (this.isReceiverRegistered && this.receiverMessage != null) {
			if (getActivity() != null) {
				try {
					// A single unregister call removes the receiver for both filters; the flag is
					// cleared only when the call succeeds.
					getActivity().unregisterReceiver(this.receiverMessage);
					this.isReceiverRegistered = false;
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/** {@inheritDoc} */
	@Override
    public void onPrepareOptionsMenu(final Menu menu) {
		// Hides the overflow item and shows search each time the menu is prepared.
		this.initMenuOption();
		super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Affiche le menu.
	 */
    private void initMenuOption() {
		if (getActivity() != null) {
			((MenuActivity)getActivity()).showHideMenu(R.id.menu_overflow, false);
			((MenuActivity)getActivity()).showHideMenu(R.id.menu_search, true);
		}
	}

	@Override
    public boolean onOptionsItemSelected(final MenuItem item) {
		final int itemId = item.getItemId();
		// Same navigation as the modify-search button; the method returns false in every case.
		if (itemId == R.id.menu_search) {
            if(getActivity() != null) {
                ((MenuActivity)getActivity()).setSearchLaunched(false);
            }
            if(getActivity() != null) {
				final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
				while (fragmentManager.getBackStackEntryCount() > 0) {
					try {
					    fragmentManager.popBackStackImmediate();
					} catch (Exception e) {}
				}
				final SearchFragment searchFragment = SearchFragment.newInstance(rootFragment);
				try {
					fragmentManager.beginTransaction().setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right).replace(R.id.content_frame, searchFragment).commit();
				} catch (final IllegalStateException e) {
					fragmentManager.beginTransaction().setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right).replace(R.id.content_frame, searchFragment).commitAllowingStateLoss();
				}
			}
		}
		return false;
	}

	private Handler getHandler() {
		return this.weakRefHandler;
	}

	/**
	 * Static with a weak reference, so queued messages don't keep the fragment alive. It runs on
	 * the main looper, so updateView touches views on the UI thread.
	 */
	private static class WeakRefHandler extends Handler {
		private WeakReference<ResultFragment> weakReference;

		/**
		 * Hide constructor.
		 * 
		 * @param resultFragment
		 *                Fragment to update
		 */
		private WeakRefHandler(final ResultFragment resultFragment) {
            super(Looper.getMainLooper());
			this.weakReference = new WeakReference<ResultFragment>(resultFragment);
		}

		private void setTarget(final ResultFragment resultFragment) {
			this.weakReference.clear();
			this.weakReference = new WeakReference<ResultFragment>(resultFragment);
		}

		@Override
		public void handleMessage(final Message msg) {
			final ResultFragment reference = this.weakReference.get();
			// Messages that arrive after the fragment has been collected are dropped.
			if (reference != null) {
				reference.updateView(msg);
			}
		}
	}

    /** Handle contact broadcasts. */
	public class ReceiverMessage extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Only add and remove contact events with CONTACT_TYPE 0 are handled.
			if (intent != null && intent.getAction() != null &&
					(intent.getAction().equals("com.m123.chat.android.library.AddContactEvent")
							|| intent.getAction().equals("com.m123.chat.android.library.RemoveContactEvent"))
					&& intent.getExtras() != null && intent.getExtras().getInt("CONTACT_TYPE") == 0) {
				final String persistentId = intent.getExtras().getString("USER_PERSISTENT_ID");
				// Refreshes the whole adapter once if a user with this persistent id is in the
				// list; otherwise nothing changes.
				if (objects != null && objects.size() > 0) {
					for (Object item : objects) {
						if (item instanceof User) {
							final User user = (User) item;
							if (!TextUtils.isEmpty(user.getPersistentId()) && user.getPersistentId().equals(persistentId)) {
								userAdapter.notifyDataSetChanged();
								break;
							}
						}
					}
				}
			}
		}
	}
}
