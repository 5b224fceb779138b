/*
 * Shows chat users on a Google map, as gender icons or as numbered group markers, and opens a
 * user's profile from a popup. onActivityCreated places a child map fragment in R.id.map. onResume
 * checks the location permission, then initializeMap gets the map asynchronously and wires the
 * click and camera listeners. It then either draws the user list passed in the arguments or
 * fetches users on a background thread for the chosen filter. Loader threads post results through
 * a main-looper handler to updateView, which draws markers only when the message carries the
 * current listUser. A marker click moves the camera, and the next camera change shows the popup;
 * the flags isLoading, mustShowPopup, isVisiblePopupInfo and isAddingMarker tie these steps
 * together.
 */
package com.m123.chat.android.library.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.adapter.MapUserAdapter;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.CriteriaUser;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.AnalyticsUtils;
import com.m123.chat.android.library.utils.DialogUtils;
import com.m123.chat.android.library.utils.NavigationUtils;
import com.m123.chat.android.library.utils.UserUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.view.PictureLoader;
import com.makeramen.roundedimageview.RoundedImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/**
 * onCreateView returns its own inflated layout rather than the superclass map view, and all map
 * work goes through the child SupportMapFragment's GoogleMap.
 */
public class CustomMapFragment extends SupportMapFragment {
	private static final int PERMISSION_REQUEST_LOCATION = 11;
	private static final int ZOOM_MAX = 12;

	private PictureLoader pictureProfileLoader;
	private Manager manager;

	/**
	 * Users to place on the map: taken from the arguments, then replaced by a fresh list at each
	 * server load; updateView also compares it by identity against results.
	 */
	private ArrayList<User> listUser;
	/**
	 * Groups built by the last addMarker; the marker click listener searches it by marker title to
	 * find the clicked group.
	 */
	private ArrayList<MarkerUser> listMarkerUser;
	/**
	 * Boxed flag re-read from MenuActivity in onCreateView, onResume and onOptionsItemSelected; it
	 * decides between loading users and showing the location settings dialog.
	 */
	private Boolean isActivatedGPS;

	private ViewGroup rootView;
	private ProgressBar progressBarWait;
	private GoogleMap googleMap;
	/**
	 * True from startLoading until stopLoading; while it is set, marker clicks are consumed
	 * without opening a popup.
	 */
	private boolean isLoading;
	/**
	 * One of LOAD_ALL, LOAD_MAN or LOAD_WOMAN, starting at LOAD_ALL; it picks the reload method in
	 * loadUser and the cluster image in addMarker.
	 */
	private int loadType;
	private SupportMapFragment supportMapFragment;
	private PopupWindow popupWindowInfo;
	/**
	 * Vertical offset from the map centre at which the popup is shown; negative values move it up,
	 * above the marker icon.
	 */
	private int offsetY = 0;
	/**
	 * Extra lift added to the icon height: 0 for a single-user popup, 40 for a list popup.
	 */
	private int deltaOffsetY = 0;
	/**
	 * Set by a marker click and consumed by the next onCameraChange, which shows the popup once.
	 */
	private boolean mustShowPopup;
	private boolean isVisiblePopupInfo;
	/**
	 * Read from the arguments; value 9 uses the nearMeFragmentTitle title, server loads and the
	 * filter menu, while other values draw the argument list and get a back-key handler.
	 */
	private int rootFragment;
	/**
	 * Set when a marker camera animation finishes; from then on onResume no longer calls
	 * checkLocationPermission, so the map is not initialised and redrawn again.
	 */
	private boolean isAddingMarker;


	//for message
	private static final int MSG_TYPE_TOAST_WITH_END_LOADING= 0;
	/**
	 * The message kind travels in arg1; obj carries the error text or the loaded list.
	 */
	private static final int MSG_TYPE_LOAD_USER = 1;
	private static final int MSG_TYPE_END_LOADING = 2;
	private static final int LOAD_ALL = 0;
	private static final int LOAD_MAN = 1;
	private static final int LOAD_WOMAN = 2;
	/**
	 * Allocated on the first view creation only; later creations point it at this instance again.
	 */
	private WeakRefHandler weakRefHandler;
	/**
	 * Stays null until initSearchCriteria runs, either in onCreateView with GPS on or later in
	 * startLoading.
	 */
	private CriteriaUser criteriaUser = null;
	

	/**
	 * Factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @return A new instance of fragment CustomMapFragment.
	 */
	public static CustomMapFragment newInstance(ArrayList<User> listUser, Boolean isInfoWindowClickable, int rootFragment) {
		// The keys written here are read back in onCreate.
		CustomMapFragment fragment = new CustomMapFragment();
		Bundle args = new Bundle();
		args.putParcelableArrayList("LIST_USER", listUser);
		args.putBoolean("INFO_WINDOW_CLICKABLE", isInfoWindowClickable);
		args.putInt("ROOT_FRAGMENT", rootFragment);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		manager = ChatApplication.getInstance().getManager();

		// Without arguments, listUser and the boxed isInfoWindowClickable stay null and
		// rootFragment stays 0.
		if (getArguments() != null) {
			listUser = getArguments().getParcelableArrayList("LIST_USER");
			isInfoWindowClickable = getArguments().getBoolean("INFO_WINDOW_CLICKABLE");
			rootFragment = getArguments().getInt("ROOT_FRAGMENT");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		if(getActivity()!=null) {
			if (rootFragment == 9)
				getActivity().setTitle(Html.fromHtml(ChatApplication.getInstance().getString(R.string.nearMeFragmentTitle)));
			else
				getActivity().setTitle(Html.fromHtml(ChatApplication.getInstance().getString(R.string.mapFragmentTitle)));
		}
		setHasOptionsMenu(true);

		// Inflate the layout for this fragment
		rootView = (ViewGroup)inflater.inflate(R.layout.fragment_custom_map, container, false);

		// Casts the host to MenuActivity; every other host access in this fragment relies on the
		// same cast.
		if(getActivity()!=null)
			isActivatedGPS = ((MenuActivity)getActivity()).isGPSActivated();
		
		// With GPS on, the criteria are built for later loads; otherwise the user is sent toward
		// the location settings, and startLoading builds the criteria once a load is started.
		if (isActivatedGPS)
			initSearchCriteria();
		else
			showDialogMap();

		// The progress bar and handler are set up before returning, so a load started from the map
		// callback can toggle the spinner and post its result.
		initComponents(rootView);
		initPictureLoader();
		initHandler();
		return rootView;
	}

	private void checkLocationPermission() {

		// Below API 23 the permission is granted at install, so the map is initialised at once; on
		// API 23 and above with no activity nothing happens here, and the next onResume runs this
		// check again.
		if (Build.VERSION.SDK_INT >= 23 && (getActivity() ==null || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
			if(getActivity()!=null && !getActivity().isFinishing()) {
				if (ActivityCompat.checkSelfPermission((getActivity()), Manifest.permission.ACCESS_FINE_LOCATION)
						!= PackageManager.PERMISSION_GRANTED) {

					// An explanation dialog comes first; only its OK button starts the system
					// request, whose answer comes back with PERMISSION_REQUEST_LOCATION.
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(R.string.locationPermissionRequiredTitle);
					builder.setMessage(R.string.locationPermissionRequiredText);
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							if (getActivity() != null) {
								ActivityCompat.requestPermissions(getActivity(),
										new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
										PERMISSION_REQUEST_LOCATION);
							}
						}
					});
					builder.create().show();
				}
			}
		}else {
			initializeMap();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// An empty grantResults array is ignored, and only a grant of the first permission
		// initialises the map; after a denial the map stays blank until onResume asks again.
		if (requestCode == PERMISSION_REQUEST_LOCATION && grantResults.length > 0) {
			if(grantResults[0] == PackageManager.PERMISSION_GRANTED)
				initializeMap();
		}
	}

	private void showDialogMap() {
		if(getActivity()!=null) {

			LayoutInflater inflater = getActivity().getLayoutInflater();

			// Inflated with no parent because the dialog supplies its own window; the typeface is
			// applied before the dialog is shown.
			View containerContent = inflater.inflate(R.layout.alertdialog_map, null);
			TextView textViewDialog = (TextView) containerContent.findViewById(R.id.textViewDialogMap);
			textViewDialog.setText(Html.fromHtml(ChatApplication.getInstance().getString(R.string.dialogMap)));

			ArrayList<TextView> listSupport = new ArrayList(Arrays.asList(new TextView[]{
					textViewDialog
			}));

			ViewUtils.updateTypeFace(listSupport);
			listSupport.clear();

			String labelButton = getString(R.string.dialogMapButton);
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int id) {

					// Opens the system location settings; the GPS flag is read again in onResume
					// when the user comes back.
					Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
					startActivityForResult(intent, 1009);
					dialog.cancel();
				}
			};

			AlertDialog dialog = DialogUtils.createCustomMapAlertDialog(getActivity(), inflater,null,containerContent,
					labelButton, listener, null, null, true, ChatApplication.getInstance().getResources().getColor(R.color.buton_validate), -1);
			if (dialog != null)
				dialog.show();
		}
	}

	private void initializeMap() {
		// Assigned in onActivityCreated; while it is null the call does nothing.
		if(supportMapFragment!=null) {

			supportMapFragment.getMapAsync(new OnMapReadyCallback() {

				@Override
				public void onMapReady(GoogleMap googleMap) {
					CustomMapFragment.this.googleMap = googleMap;

					// check if map is created successfully or not
					if (CustomMapFragment.this.googleMap == null) {
						ViewUtils.alert("Sorry! unable to create maps");
					} else {
						// Turning on the my-location layer needs the location permission;
						// initializeMap is reached only from the granted branch of
						// checkLocationPermission or from a grant result.
						CustomMapFragment.this.googleMap.setMyLocationEnabled(true);
						CustomMapFragment.this.googleMap.getUiSettings().setZoomControlsEnabled(false);
						CustomMapFragment.this.googleMap.getUiSettings().setCompassEnabled(true);
						CustomMapFragment.this.googleMap.getUiSettings().setMyLocationButtonEnabled(true);
						// Disable Map Toolbar:
						CustomMapFragment.this.googleMap.getUiSettings().setMapToolbarEnabled(false);

						// When this is false, every marker click is consumed without a popup or
						// camera move.
						if (isInfoWindowClickable) {

							CustomMapFragment.this.googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
								@Override
								public boolean onMarkerClick(final Marker marker) {
									if (!isLoading) {

										// The marker title holds the MarkerUser id; when no group
										// matches, viewPopupWindow stays null.
										String idMarker = marker.getTitle();
										View viewPopupWindow = null;
										for (MarkerUser markerUser : listMarkerUser) {
											if (markerUser.getId().equalsIgnoreCase(idMarker)) {
												if (markerUser.getNbUser() == 1) {
													if (getActivity() != null) {
														viewPopupWindow = getActivity().getLayoutInflater().inflate(R.layout.custom_infowindow_map, null);
														createInfoWindow(viewPopupWindow, markerUser.getUser(0));
													}
													deltaOffsetY = 0;
												} else {
													if (getActivity() != null) {
														viewPopupWindow = getActivity().getLayoutInflater().inflate(R.layout.custom_infowindow_list_map, null);
														createListInfoWindow(viewPopupWindow, markerUser.getListUser());
													}
													deltaOffsetY = 40;
												}
												break;
											}
										}

										// The man icon's decoded height sets the offset for every
										// marker; for example, a 60 px icon gives offsetY -60 for
										// one user and -100 for a group.
										Bitmap image = BitmapFactory.decodeResource(ChatApplication.getInstance().getResources(), R.drawable.btn_map_man);

										offsetY = -(image.getHeight() + deltaOffsetY);
										if (popupWindowInfo != null && isVisiblePopupInfo && (popupWindowInfo.isShowing())) {
											popupWindowInfo.dismiss();
										}

										// Popup width is the screen width minus 30 px, for example
										// 1080 gives 1050; without an activity it stays 0.
										int width = 0;
										if (getActivity() != null) {
											WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
											if (wm != null) {
												Display display = wm.getDefaultDisplay();
												Point size = new Point();
												display.getSize(size);
												width = size.x - 30;
											}
										}
										popupWindowInfo = new PopupWindow(viewPopupWindow, width, ViewGroup.LayoutParams.WRAP_CONTENT);
										popupWindowInfo.setOutsideTouchable(true);
										popupWindowInfo.setAnimationStyle(android.R.anim.fade_in);

										// The popup is not shown here; moving the camera fires
										// onCameraChange, which shows it once the marker sits in
										// the map centre.
										mustShowPopup = true;

										// Centring on the marker at ZOOM_MAX puts it where the
										// popup is anchored, Gravity.CENTER lifted by offsetY.
										CameraPosition cameraPosition = new CameraPosition.Builder()
												.target(marker.getPosition())
												.zoom(ZOOM_MAX)
												.build();

										CustomMapFragment.this.googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

										// Returning true stops the map's default marker handling,
										// which would open the built-in info window and move the
										// camera itself.
										return true;
									} else
										return true;
								}
							});

							// A tap on an empty part of the map closes an open popup.
							CustomMapFragment.this.googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
								@Override
								public void onMapClick(LatLng latLng) {
									if (isVisiblePopupInfo && popupWindowInfo != null && popupWindowInfo.isShowing()) {
										hidePopupWindow();
									}
								}
							});

						} else {
							CustomMapFragment.this.googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
								@Override
								public boolean onMarkerClick(final Marker marker) {
									return true;
								}
							});
						}

						// Any camera change other than the one that follows a marker click closes
						// the popup, so panning or zooming hides it.
						CustomMapFragment.this.googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
							@Override
							public void onCameraChange(CameraPosition position) {
								if (mustShowPopup) {
									popupWindowInfo.showAtLocation((View) rootView.findViewById(R.id.map), Gravity.CENTER, 0, offsetY);
									mustShowPopup = false;
									isVisiblePopupInfo = true;
								} else if (isVisiblePopupInfo && popupWindowInfo != null && popupWindowInfo.isShowing()) {
									hidePopupWindow();
								}

								// Caps the zoom at 12: up to 12 the zoom gestures stay on; at,
								// say, 13.4 they are switched off and the camera is animated back
								// to 12, and the change that ends at 12 turns them on again.
								if (ZOOM_MAX - position.zoom >= 0) {
									CustomMapFragment.this.googleMap.getUiSettings().setZoomGesturesEnabled(true);
								} else {
									CustomMapFragment.this.googleMap.getUiSettings().setZoomGesturesEnabled(false);
									CustomMapFragment.this.googleMap.animateCamera(CameraUpdateFactory.zoomTo(ZOOM_MAX));
								}
							}
						});

						// Non-9 roots draw the argument list at once, guarded by isAdded; root 9
						// fetches from the server, with LOAD_MAN forced when the app is for men
						// only.
						if (rootFragment != 9) {
							if (isAdded())
								addMarker();
						} else {
							if (manager.isAppOnlyForMan())
								loadType = LOAD_MAN;

							// Without GPS no load starts here; the filter menu then leads to the
							// settings dialog instead.
							if (isActivatedGPS)
								loadUser();
						}

					}
				}
			});
		}
	}

	/**
	 * Exceptions from dismiss are swallowed; in that case the visible flag stays true.
	 */
	public void hidePopupWindow() {
		if(isVisiblePopupInfo && popupWindowInfo!=null && popupWindowInfo.isShowing()) {
			try {
				popupWindowInfo.dismiss();
				isVisiblePopupInfo = false;
			}catch (Exception e) {

			}
		}
	}

	/**
	 * Boxed value from the arguments; it stays null when no arguments were supplied.
	 */
	private Boolean isInfoWindowClickable;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The child fragment manager ties the nested map's lifecycle to this fragment.
		FragmentManager fm = getChildFragmentManager();
		supportMapFragment = SupportMapFragment.newInstance();

		try {
			// commit throws IllegalStateException once the state has been saved;
			// commitAllowingStateLoss still attaches the map, though the transaction may be lost
			// if the state is restored.
			fm.beginTransaction().replace(R.id.map, supportMapFragment).commit();
		} catch (java.lang.IllegalStateException e) {
			fm.beginTransaction().replace(R.id.map, supportMapFragment).commitAllowingStateLoss();
		}
	}
	
	private void initComponents(ViewGroup rootView) {
		progressBarWait = (ProgressBar)rootView.findViewById(R.id.progressBarWait);
		// The spinner starts hidden until startLoading shows it.
		ViewUtils.activeProgressBar(progressBarWait, false);
	}
	
	private void initHandler() {
		// A handler left from an earlier view creation is kept and retargeted, so messages still
		// queued reach the current instance.
		Handler handler = getHandler();
		if(handler==null)
			weakRefHandler = new WeakRefHandler(this);
		else
			weakRefHandler.setTarget(this);
	}

	private void updateView(Message msg) {
		if(msg!=null) {
			switch (msg.arg1) {
				case MSG_TYPE_LOAD_USER:
					// Each startLoading replaces listUser, so results from an earlier load thread,
					// which filled its own list, fail the identity check and are dropped; the
					// newer load's message stops the spinner.
					if (this.isAdded() && msg.obj == listUser) {
						addMarker();
						stopLoading();
					}
					break;
				case MSG_TYPE_END_LOADING:
					stopLoading();
					break;
				// Shows the error text and stops the spinner; the map keeps its current markers.
				case MSG_TYPE_TOAST_WITH_END_LOADING:
					ViewUtils.alert((String) msg.obj);
					stopLoading();
					break;
			}
		}
	}

	private void initPictureLoader() {
		if(getActivity()!=null)
			pictureProfileLoader = PictureLoader.getInstance(getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();

		if(getActivity()!=null)
			AnalyticsUtils.trackScreenView(((MenuActivity)getActivity()).getFirebaseAnalytics(), "Map", this.getClass().getSimpleName());

		manager = ChatApplication.getInstance().getManager();

		if(getActivity()!=null) {
			((MenuActivity)getActivity()).manageBannerAdVisibility();
			((MenuActivity)getActivity()).displayInterstitial();
			((MenuActivity)getActivity()).isRatingDialogReady();
		}

		// The root view is made focusable and focused so that it receives the back-key events.
		if(rootFragment != 9 && getView()!=null) {

			getView().setFocusableInTouchMode(true);
			getView().requestFocus();
			getView().setOnKeyListener( new View.OnKeyListener() {
				@Override
				public boolean onKey( View v, int keyCode, KeyEvent event ) {

					// Reacts on ACTION_UP so it runs once per press; it restores the title and
					// overflow menu for screen 9 and clears the picture caches, and returning
					// false lets back navigation go ahead.
					if( event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK ) {
						// handle back button
						if(getActivity()!=null) {
							getActivity().setTitle(Html.fromHtml(NavigationUtils.getTitle(9, rootFragment)));

							if (getActivity() != null)
								((MenuActivity) getActivity()).showHideMenu(R.id.menu_overflow, NavigationUtils.isMenuVisible(9, rootFragment));
						}

						pictureProfileLoader.clearAlbumCache();
						pictureProfileLoader.clearPictureCache();
					}

					return false;
				}
			} );
		}

		// The assignment inside the condition refreshes the GPS flag; the location manager starts
		// only when GPS is on.
		if(getActivity()!=null && (isActivatedGPS= ((MenuActivity)getActivity()).isGPSActivated())) {
			if(getActivity()!=null)
				((MenuActivity)getActivity()).initLocationManager();
		}
		// Skipped once a marker animation has finished, so coming back from a profile keeps the
		// drawn map.
		if(!isAddingMarker)
			checkLocationPermission();
	}

	private void initMenuOption() {
		if(getActivity()!=null) {
			((MenuActivity)getActivity()).showHideMenu(R.id.menu_search, false);

			// For root 9 the filters show unless the app is for men only, where the overflow is
			// disabled; an LGBT-only app hides the "all" entry. Other roots disable the overflow.
			if (rootFragment == 9) {

				
				if (manager.isAppOnlyForMan()) {
					((MenuActivity)getActivity()).setEnabledMenu(R.id.menu_overflow, false);
				}else {
					((MenuActivity)getActivity()).showHideMenu(R.id.menu_overflow, true);

					ArrayList<Integer> listIdToShow = new ArrayList();
					if (!manager.isAppOnlyLGBT())
						listIdToShow.add(R.id.action_all);

					listIdToShow.add(R.id.action_man);
					listIdToShow.add(R.id.action_woman);

					((MenuActivity)getActivity()).showHideSubMenu(listIdToShow, true);

					ArrayList<Integer> listIdToHide = new ArrayList<>();
					if (manager.isAppOnlyLGBT())
						listIdToHide.add(R.id.action_all);
					((MenuActivity)getActivity()).showHideSubMenu(listIdToHide, false);
				}

			} else {
				((MenuActivity)getActivity()).setEnabledMenu(R.id.menu_overflow, false);
			}
			
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Runs on each menu preparation, so item visibility follows the current root and app mode.
		initMenuOption();

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Reading GPS again means location turned on in the settings takes effect without
		// rebuilding the view.
		int id = item.getItemId();
		if(getActivity()!=null)
			isActivatedGPS = ((MenuActivity)getActivity()).isGPSActivated();
		
		if (id == R.id.action_all) {
			if (!isActivatedGPS)
				showDialogMap();
			else {
				// loadType is set after the thread starts, yet addMarker still sees the new value,
				// because it runs from a main-thread message handled only after this method
				// returns.
				loadBoth();
				loadType = LOAD_ALL;

				if(getActivity()!=null) {
					((MenuActivity)getActivity()).displayInterstitial();
					((MenuActivity)getActivity()).isRatingDialogReady();
				}
			}

			// The item counts as handled even when only the settings dialog was shown.
			return true;
		} else if (id == R.id.action_man) {
			if (!isActivatedGPS)
				showDialogMap();
			else {
				loadMan();

				loadType = LOAD_MAN;

				if(getActivity()!=null) {
					((MenuActivity)getActivity()).displayInterstitial();
					((MenuActivity)getActivity()).isRatingDialogReady();
				}
			}

			return true;
		} else if (id == R.id.action_woman) {
			if (!isActivatedGPS)
				showDialogMap();
			else {
				loadWoman();

				loadType = LOAD_WOMAN;

				if(getActivity()!=null) {
					(((MenuActivity)getActivity())).isRatingDialogReady();
					((MenuActivity)getActivity()).displayInterstitial();
				}
			}

			return true;
		}

		// Items not matched here are left to the host.
		return false;
	}

	private void addMarker() {
		// Clears old markers before drawing, even when there are no users, since every load
		// rebuilds listMarkerUser with new random ids.
		if(googleMap!=null)
			googleMap.clear();
		// With a null or empty list the map is only cleared, the camera stays put and
		// listMarkerUser keeps its previous groups.
		if(listUser!=null && listUser.size()>0) {

			LatLngBounds.Builder builder = new LatLngBounds.Builder();

			// Users close to an existing marker are grouped into it
			listMarkerUser = new ArrayList<>();
			for (User user : listUser) {
				// Users without coordinates are skipped; the coordinates are strings, and
				// Double.parseDouble throws NumberFormatException on non-numeric text.
				if(user.getLatitude() !=null && user.getLongitude()!=null) {

					LatLng itemPosition = new LatLng(Double.parseDouble(user.getLatitude()), Double.parseDouble(user.getLongitude()));

					boolean isNewMarker = true;
					// The loop does not stop at the first match, so a user within 100 m of two
					// markers is added to both and counted in each.
					for(MarkerUser markerUser : listMarkerUser) {
						if(markerUser.isNearPosition(itemPosition)) {
							markerUser.addUser(user);
							isNewMarker = false;
						}
					}

					if(isNewMarker)
						listMarkerUser.add(new MarkerUser(itemPosition, user));
				}
			}

			if(listMarkerUser!=null && listMarkerUser.size()>0) {
				for (MarkerUser markerUser : listMarkerUser) {
                    Bitmap bitmap = null;

                    // A single user gets an icon by sex: 0 is man, 1 or 2 is woman; any other
                    // value leaves bitmap null and adds no marker.
                    if(markerUser.getNbUser()==1) {
                        switch (markerUser.getUser(0).getSex()) {
                            case 0:
                                bitmap = BitmapFactory.decodeResource(ChatApplication.getInstance().getResources(), R.drawable.btn_map_man);
                                break;
                            case 1:
                                bitmap = BitmapFactory.decodeResource(ChatApplication.getInstance().getResources(), R.drawable.btn_map_woman);
                                break;
                            case 2:
                                bitmap = BitmapFactory.decodeResource(ChatApplication.getInstance().getResources(), R.drawable.btn_map_woman);
                                break;
                        }
                    }else {
                        // A group gets its count drawn on a cluster image chosen by loadType,
                        // copied into a new ARGB_8888 bitmap because BitmapFactory returns
                        // immutable bitmaps by default.
                        Resources resources = ChatApplication.getInstance().getResources();
						int idImageCluster = R.drawable.map_cluster_marker;
						switch (loadType) {
							case LOAD_ALL :
								idImageCluster = R.drawable.map_cluster_marker;
								break;
							case LOAD_MAN :
								idImageCluster = R.drawable.map_cluster_marker_men;
								break;
							case LOAD_WOMAN :
								idImageCluster = R.drawable.map_cluster_marker_women;
								break;
						}

						Bitmap bmNbUser = BitmapFactory.decodeResource(resources, idImageCluster);
                        bitmap = Bitmap.createBitmap(bmNbUser.getWidth(), bmNbUser.getHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap);
                        Rect bounds = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
                        Paint paint = new Paint();

                        canvas.drawBitmap(bmNbUser, 0, 0, paint);
                        paint.setColor(Color.WHITE);

                        // The font asset is loaded for each group marker, with the bold style
                        // applied on top.
                        Typeface face = Typeface.create(Typeface.createFromAsset(ChatApplication.getInstance().getAssets(), "fonts/font.ttf"), Typeface.BOLD);

                        paint.setTypeface(face);
                        // Text size is 16 dp in pixels, from convertToPixels.
                        paint.setTextSize(convertToPixels());

                        // text width
                        Rect rectBounds = new Rect();
                        int measureText;
                        String data = Integer.toString(markerUser.getNbUser());
                        paint.getTextBounds(data, 0, data.length(), rectBounds);
                        measureText = (int) paint.measureText(data);
                        int h = rectBounds.height();

                        // Centres the count with a small nudge: on a 100x100 image with text 20 px
                        // wide and 14 px high, x = 50 - 10 - 2 = 38 and y = 50 + 7 - 4 = 53.
                        canvas.drawText(data, (bounds.centerX() - measureText / 2.0f) - 2.0f, (bounds.centerY() + h / 2.0f) - 4.0f, paint);
                    }

                    if (bitmap != null) {
						BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(bitmap);

						if(googleMap != null) {
                            Marker marker = googleMap.addMarker(new MarkerOptions()
                                    .position(markerUser.getPosition())
                                    .title(markerUser.getId())
                                    .icon(icon));

                            // Only markers that were actually added extend the bounds.
                            if (marker != null)
                                builder.include(marker.getPosition());// Extend the bounds with the new marker position.
                        }
					}

				}

				// Building the LatLngBounds object.
				final LatLngBounds bounds = builder.build();

				try{
					CameraUpdate cu;

					// With GPS on and known own coordinates, the camera zooms to level 5 on the
					// own position; otherwise it fits all markers with 5 px of padding.
					if(isActivatedGPS && manager.getUser()!=null && !TextUtils.isEmpty(manager.getUser().getLatitude()) && !TextUtils.isEmpty(manager.getUser().getLongitude()))
						cu = CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(manager.getUser().getLatitude()), Double.parseDouble(manager.getUser().getLongitude())), 5f);
					else
						cu= CameraUpdateFactory.newLatLngBounds(bounds, 5);

					// onFinish marks the map as drawn; a cancelled animation leaves isAddingMarker
					// unchanged.
					googleMap.animateCamera(cu, new GoogleMap.CancelableCallback() {
						@Override
						public void onFinish() {
							isAddingMarker = true;
						}

						@Override
						public void onCancel() {}
					});

				}catch(IllegalStateException e) {
					googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
						@Override
						public void onMapLoaded() {

							CameraUpdate cu;
							if(isActivatedGPS && manager.getUser()!=null && !TextUtils.isEmpty(manager.getUser().getLatitude()) && !TextUtils.isEmpty(manager.getUser().getLongitude()))
								cu = CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(manager.getUser().getLatitude()), Double.parseDouble(manager.getUser().getLongitude())), 5f);
							else
								cu= CameraUpdateFactory.newLatLngBounds(bounds, 5);

							googleMap.animateCamera(cu, new GoogleMap.CancelableCallback() {
								@Override
								public void onFinish() {
									isAddingMarker = true;
								}

								@Override
								public void onCancel() {}
							});
						}
					});
				}
			}
		}
	}

	/**
	 * Converts 16 dp to pixels with rounding: density 2.625 gives 42.0 + 0.5, truncated to 42;
	 * density 3 gives 48.
	 */
	private static int convertToPixels() {
		int SIZE_IN_DP = 16;
		final float scale = ChatApplication.getInstance().getResources().getDisplayMetrics().density;
		return  (int) (SIZE_IN_DP * scale + 0.5f);
	}

	/**
	 * Reloads with the current filter; any other loadType value starts nothing.
	 */
	private void loadUser() {
		switch (loadType) {
			case LOAD_ALL:
				loadBoth();
				break;
			case LOAD_MAN:
				loadMan();
				break;
			case LOAD_WOMAN:
				loadWoman();
				break;
		}
	}

	/**
	 * Makes two requests, sex 0 and then sex 1, each capped at 25, and appends both into one list,
	 * so up to 50 users are drawn. A session error triggers a reconnect without error text, so the
	 * second request still runs.
	 */
	private void loadBoth() {
		startLoading();
		// Captured after startLoading, so this is the fresh list that updateView compares with
		// listUser.
		final ArrayList<User> users = listUser;

		new Thread(new Runnable() {
			@Override
			public void run() {
				// Locks on the fragment, so load threads run one at a time over the shared
				// criteriaUser and manager result list.
				synchronized (CustomMapFragment.this) {
				try {
					String error = "";
					int returnCode;

					criteriaUser.setSex(0);
					criteriaUser.setMax(25);
					returnCode = manager.getUsersAndBotsWithCriteriaToLive(0, criteriaUser, getResources().getConfiguration().locale.getISO3Country());

					if (returnCode != 0) {
						if (returnCode == Constants.HTTP_RESPONSE_CODE_ERROR_SESSION_INVALID || returnCode == Constants.HTTP_RESPONSE_CODE_ERROR_USER_NOT_CONNECTED) {
							manager.reconnectUser(getActivity(), pictureProfileLoader);
						} else {
							error = getString(R.string.httpFailure);
						}
					}else {
						// clone makes a shallow copy of the manager's result list before its next
						// request.
						users.addAll((ArrayList)manager.getUsersWithCriteriaToLiveList().clone());
					}

					if (error.length() > 0) {
						Message message = new Message();
						message.arg1 = MSG_TYPE_TOAST_WITH_END_LOADING;
						message.obj = error;
						if(getHandler()!=null)
							getHandler().sendMessage(message);
					} else {
						criteriaUser.setSex(1);
						criteriaUser.setMax(25);
						returnCode = manager.getUsersAndBotsWithCriteriaToLive(0, criteriaUser, getResources().getConfiguration().locale.getISO3Country());

						if (returnCode != 0) {
							if (returnCode == Constants.HTTP_RESPONSE_CODE_ERROR_SESSION_INVALID || returnCode == Constants.HTTP_RESPONSE_CODE_ERROR_USER_NOT_CONNECTED) {
								manager.reconnectUser(getActivity(), pictureProfileLoader);
							} else {
								error = getString(R.string.httpFailure);
							}
						}else {
							users.addAll((ArrayList)manager.getUsersWithCriteriaToLiveList().clone());
						}

						if (error.length() > 0) {
							Message message = new Message();
							message.arg1 = MSG_TYPE_TOAST_WITH_END_LOADING;
							message.obj = error;
							if(getHandler()!=null)
								getHandler().sendMessage(message);
						}else {
							Message message = new Message();
							message.arg1 = MSG_TYPE_LOAD_USER;
							message.obj = users;
							if(getHandler()!=null)
								getHandler().sendMessage(message);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();

					Message message = new Message();
					message.arg1 = MSG_TYPE_END_LOADING;
					if(getHandler()!=null)
						getHandler().sendMessage(message);
				}
				}
			}
		}).start();
	}

	/**
	 * One request for sex 0 capped at 50; a reconnect path still posts LOAD_USER with the empty
	 * list, which clears the map.
	 */
	private void loadMan() {
		startLoading();
		final ArrayList<User> users = listUser;

		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (CustomMapFragment.this) {
				try {
					String error = "";
					int returnCode;

					criteriaUser.setSex(0);
					criteriaUser.setMax(50);
					returnCode = manager.getUsersAndBotsWithCriteriaToLive(0, criteriaUser, getResources().getConfiguration().locale.getISO3Country());

					if (returnCode != 0) {
						if (returnCode == Constants.HTTP_RESPONSE_CODE_ERROR_SESSION_INVALID || returnCode == Constants.HTTP_RESPONSE_CODE_ERROR_USER_NOT_CONNECTED) {
							manager.reconnectUser(getActivity(), pictureProfileLoader);
						} else {
							error = getString(R.string.httpFailure);
						}
					}else {
						users.addAll((ArrayList)manager.getUsersWithCriteriaToLiveList().clone());
					}

					if (error.length() > 0) {
						Message message = new Message();
						message.arg1 = MSG_TYPE_TOAST_WITH_END_LOADING;
						message.obj = error;
						if(getHandler()!=null)
							getHandler().sendMessage(message);
					}else {
						Message message = new Message();
						message.arg1 = MSG_TYPE_LOAD_USER;
						message.obj = users;
						if(getHandler()!=null)
							getHandler().sendMessage(message);
					}

				} catch (Exception e) {
					e.printStackTrace();

					Message message = new Message();
					message.arg1 = MSG_TYPE_END_LOADING;
					if(getHandler()!=null)
						getHandler().sendMessage(message);
				}
				}
			}
		}).start();
	}

	/**
	 * One request for sex 1 capped at 50; it reports back the same way as loadMan.
	 */
	private void loadWoman() {
		startLoading();
		final ArrayList<User> users = listUser;

		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (CustomMapFragment.this) {
				try {
					String error = "";
					int returnCode;

					criteriaUser.setSex(1);
					criteriaUser.setMax(50);
					returnCode = manager.getUsersAndBotsWithCriteriaToLive(0, criteriaUser, getResources().getConfiguration().locale.getISO3Country());

					if (returnCode != 0) {
						if (returnCode == Constants.HTTP_RESPONSE_CODE_ERROR_SESSION_INVALID || returnCode == Constants.HTTP_RESPONSE_CODE_ERROR_USER_NOT_CONNECTED) {
							manager.reconnectUser(getActivity(), pictureProfileLoader);
						} else {
							error = getString(R.string.httpFailure);
						}
					}else {
						users.addAll((ArrayList)manager.getUsersWithCriteriaToLiveList().clone());
					}

					if (error.length() > 0) {
						Message message = new Message();
						message.arg1 = MSG_TYPE_TOAST_WITH_END_LOADING;
						message.obj = error;
						if(getHandler()!=null)
							getHandler().sendMessage(message);
					}else {
						Message message = new Message();
						message.arg1 = MSG_TYPE_LOAD_USER;
						message.obj = users;
						if(getHandler()!=null)
							getHandler().sendMessage(message);
					}

				} catch (Exception e) {
					e.printStackTrace();

					Message message = new Message();
					message.arg1 = MSG_TYPE_END_LOADING;
					if(getHandler()!=null)
						getHandler().sendMessage(message);
				}
				}
			}
		}).start();
	}

	/**
	 * A fresh list each time serves both as the new target and as the key that makes earlier
	 * results stale.
	 */
	private void startLoading() {
		listUser = new ArrayList<>();

		// Location may have been enabled after the view was created
		if (criteriaUser == null)
			initSearchCriteria();

		isLoading = true;
		ViewUtils.activeProgressBar(progressBarWait, true);
	}

	private void stopLoading() {
		// Called only from handler messages, which run on the main thread.
		isLoading = false;
		ViewUtils.activeProgressBar(progressBarWait, false);
	}

	private void goToProfil(final User user){
		ArrayList<User> users = new ArrayList<>();
		users.add(user);
		
		hidePopupWindow();

		ArrayList<com.m123.chat.android.library.bean.Dialog> dialogs = new ArrayList<>();
		// The user's existing conversation, if any, is passed; otherwise the pager gets an empty
		// list.
		com.m123.chat.android.library.bean.Dialog dialog = manager.getDialog(users.get(0));
		if(dialog!=null)
			dialogs.add(dialog);

		ChatPagerFragment chatPagerFragment = ChatPagerFragment.newInstance(dialogs, 0, 9, "PROFILE");

		if(getActivity()!=null) {
			FragmentManager fragmentManager;
			fragmentManager = getActivity().getSupportFragmentManager();

			if (!chatPagerFragment.isAdded()) {
				try {
					// This fragment is hidden and the pager is added on the back stack, so back
					// returns to the map.
					fragmentManager.beginTransaction()
							.setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right)
							.hide(this)
							.add(R.id.content_frame, chatPagerFragment)
							.addToBackStack(null)
							.commit();
				} catch (IllegalStateException e) {
					// The fallback adds the pager without hiding this fragment and allows state
					// loss.
					fragmentManager.beginTransaction()
							.setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right)
							.add(R.id.content_frame, chatPagerFragment)
							.addToBackStack(null)
							.commitAllowingStateLoss();
				}
			}
		}
	}

	private void createInfoWindow(View viewPopUp, final User user) {
		// The whole popup and, below, the detail icon both open the profile.
		viewPopUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View viewPopUp) {
				goToProfil(user);
			}
		});

		WindowManager wm = null;
		if(getActivity()!=null) {
			wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
			if (wm != null) {
				Display display = wm.getDefaultDisplay();
				Point size = new Point();
				display.getSize(size);
			}
		}
		RoundedImageView imageViewProfile = (RoundedImageView)viewPopUp.findViewById(R.id.imageViewProfile);
		// Shows the profile picture at size 100 when the user has content, otherwise the avatar.
		if(user.getContent()!=null)
			UserUtils.updateProfilePictureImageView(user, 100, pictureProfileLoader, imageViewProfile);
		else
			UserUtils.updateProfileWithAvatarImageView(user, imageViewProfile);

		UserUtils.updateVipImageView(user, (ImageView) viewPopUp.findViewById(R.id.imageViewVip));
		UserUtils.updateStatusImageView(user, (ImageView) viewPopUp.findViewById(R.id.imageViewStatus));
		TextView textViewNickanme = (TextView)viewPopUp.findViewById(R.id.textViewNickname);
		UserUtils.updatePseudoTextView(user, textViewNickanme);
		TextView textViewSexAge = (TextView)viewPopUp.findViewById(R.id.textViewSexAge);
		UserUtils.updateGenderAndAgeTextView(manager, user, textViewSexAge);
		TextView textViewCountry = (TextView)viewPopUp.findViewById(R.id.textViewCountry);
		textViewCountry.setText(user.getCountryLabel());
		TextView textViewDepartment = (TextView)viewPopUp.findViewById(R.id.textViewDepartment);
		// The department gets a leading space and is empty when absent.
		textViewDepartment.setText((user.getDepartment()!=null && user.getDepartment().length()>0 ? (" "+user.getDepartment()) : ""));

		ImageView imageViewDetailProfile = (ImageView) viewPopUp.findViewById(R.id.imageViewDetailProfile);
		imageViewDetailProfile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				goToProfil(user);
			}
		});

		ImageView imageViewSearch = (ImageView) viewPopUp.findViewById(R.id.imageViewSearch);
		// In a men-only app the dating-sex icon is left as inflated.
		if(!manager.isAppOnlyForMan())
			UserUtils.updateDatingSexImageView(user, imageViewSearch);

		TextView textViewDetail = (TextView)viewPopUp.findViewById(R.id.textViewDetail);

		ArrayList<TextView> listSupport = new ArrayList(Arrays.asList(new TextView[]{
			textViewNickanme,
			textViewSexAge,
			textViewCountry,
			textViewDetail
		}));

		ViewUtils.updateTypeFace(listSupport);
		listSupport.clear();
	}

	private void createListInfoWindow(View viewPopUp, final ArrayList<User> listMapUser) {
		ListView listView = (ListView)viewPopUp.findViewById(R.id.listViewUser);

		if(getActivity()!=null) {
			// The adapter gets this fragment along with the group's users; without an activity the
			// list stays empty.
			MapUserAdapter mapUserAdapter = new MapUserAdapter(listMapUser, getActivity(), manager, pictureProfileLoader, this);

			listView.setAdapter(mapUserAdapter);
		}		
	}

	/**
	 * Static, holding the fragment weakly so queued messages do not keep it alive; bound to the
	 * main looper so updateView runs on the UI thread even when loader threads post.
	 */
	private static class WeakRefHandler extends Handler {
		private WeakReference<CustomMapFragment> weakReference;

		private WeakRefHandler(CustomMapFragment customMapFragment) {
			super(Looper.getMainLooper());
			weakReference = new WeakReference<>(customMapFragment);
		}

		private void setTarget(CustomMapFragment customMapFragment) {
			// The old reference is cleared before it is pointed at the new fragment.
			weakReference.clear();
			weakReference = new WeakReference<>(customMapFragment);
		}

		@Override
		public void handleMessage(Message msg) {
			// get() returns null once the fragment is collected; the message is then dropped.
			CustomMapFragment fragment = weakReference.get();
			if (fragment != null) {
				fragment.updateView(msg);
			}
		}
	}
	
	private Handler getHandler() {
		return weakRefHandler;
	}
	
	@Override
	public void startActivityForResult(Intent intent, int requestCode){
		// Any exception from launching, such as ActivityNotFoundException when no activity handles
		// the intent, is logged and not rethrown.
		try{
			super.startActivityForResult(intent, requestCode);
		} catch (Exception e) {
		     Log.e("CustomMapFragment", "Error on startActivityForResult(): "+e.toString());
		}
	}

	/**
	 * Only connected users aged 18 to 99; sex and max are set by each load.
	 */
	private void initSearchCriteria() {
		criteriaUser = new CriteriaUser();
		criteriaUser.setOnlyConnected(true);
		criteriaUser.setAgeMax(99);
		criteriaUser.setAgeMin(18);
	}

	/**
	 * A group of users shown as one marker; its position stays that of the first user, and its
	 * random id becomes the marker title.
	 */
	public class MarkerUser {
		private String id;
		private LatLng position;
		private ArrayList<User> listUser;

		MarkerUser(LatLng position, User user) {
			// A new UUID on each draw means ids from earlier draws never match current markers.
			this.id = UUID.randomUUID().toString();
			this.position = position;
			listUser = new ArrayList<>();
			listUser.add(user);
		}

		// True when the given position is less than 100 meters from this marker
		boolean isNearPosition(LatLng positionUser) {
			// The provider names only label the Location objects used for the distance.
			Location locationMarker = new Location("StartPosition");
			locationMarker.setLatitude(position.latitude);
			locationMarker.setLongitude(position.longitude);
			Location locationUser = new Location("EndPosition");
			locationUser.setLatitude(positionUser.latitude);
			locationUser.setLongitude(positionUser.longitude);
			// Distance is measured from the first user's position, not a centre: users at 0, 80
			// and 160 m along a line give a group of two and then a new marker.
			float length = locationMarker.distanceTo(locationUser);
			return length < 100;
		}

		void addUser(User user) {
			listUser.add(user);
		}

		public User getUser(int position) {
			// Zero-based; single-user markers read index 0.
			return listUser.get(position);
		}

		int getNbUser() {
			return listUser.size();
		}

		public LatLng getPosition() {
			return position;
		}

		public String getId() {
			return id;
		}

		ArrayList<User> getListUser() {
			// Returns the group's own list, not a copy.
			return listUser;
		}
	}
}
