/*
 * Shows one user's profile (description, location with a map, dating preferences, height and
 * weight, interests and album thumbnails) in a read-only layout or an editable one, chosen by the
 * profile action argument. newInstance packs the user and two flags into arguments, onCreate reads
 * them back, and onCreateView binds the views, wires the listeners and, unless lazy loading was
 * asked for, fills the views at once. In lazy mode a caller hands the user over later through
 * lazyLoadUserData. Description edits run on background threads and report to the main thread
 * through a handler that holds the fragment weakly, while in edit mode a broadcast receiver keeps
 * the cached album lists and thumbnail rows in step with changes made in dialogs.
 */
package com.m123.chat.android.library.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.fragment.dialog.AlbumDialogFragment;
import com.m123.chat.android.library.fragment.dialog.ContentAlbumDialogFragment;
import com.m123.chat.android.library.fragment.dialog.ContentDialogFragment;
import com.m123.chat.android.library.fragment.dialog.PersonalDataDialogFragment;
import com.m123.chat.android.library.fragment.dialog.SettingDialogFragment;
import com.m123.chat.android.library.utils.DialogUtils;
import com.m123.chat.android.library.utils.KeyboardUtils;
import com.m123.chat.android.library.utils.UserUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.view.PictureLoader;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * The map is never built while the views are being filled: the fill methods only set mustInitMap,
 * and the map is created later by a delayed post in onResume or lazyLoadUserData, or by an
 * explicit loadMap call.
 */
public class ProfileDetailFragment extends Fragment
{
	/**
	 * These values travel in Message.arg1 from the description threads to updateView. A toast
	 * message carries its text in obj, while an error message makes updateView show
	 * errorUpdateDescriptionTextViewDescription.
	 */
	private static final int MSG_TYPE_TOAST = 1;
	private static final int MSG_TYPE_ERROR = 2;

	/**
	 * One handler survives view recreation because initHandler retargets it instead of replacing
	 * it. receiverMessage is the instance handed to registerReceiver and later to
	 * unregisterReceiver.
	 */
	private WeakRefHandler weakRefHandler;
	private ReceiverMessage receiverMessage;

	private RelativeLayout relativeLayoutAlbum;
	private RelativeLayout relativeLayoutMap;
	private RelativeLayout relativeLayoutAlbumPublic, relativeLayoutAlbumPrivate;
	private LinearLayout linearLayoutAlbumPhotoPublicContent, linearLayoutAlbumVideoPublicContent, linearLayoutAlbumPhotoPrivateContent, linearLayoutAlbumVideoPrivateContent;
	private Button buttonEditInterests, buttonEditPersonalData, buttonEditSetting;
	private ImageView imageViewAlbumPublic, imageViewAlbumPrivate;
	private Button buttonEditAlbumPrivate, buttonEditAlbumPublic, buttonAlbumPublicHelp, buttonAlbumPrivateHelp, buttonValidateDescription;
	private TextView textViewDescription, textViewLocationLabel, textViewLocationNr, textViewSettingLabel, textViewSettingNr, textViewPersonalDataLabel, textViewPersonalDataNr, textViewInterestsLabel, textViewInterestsNr, textViewAlbumPublicLabel, textViewAlbumPublicNr, textViewAlbumPrivateLabel, textViewAlbumPrivateNr, errorUpdateDescriptionTextView;
	private EditText editTextDescription;
	private ProgressBar progressBarLocation, progressBarUpdate;

	private Manager manager;
	private HorizontalScrollView horizontalScrollViewAlbumVideoPublicContent, horizontalScrollViewAlbumPhotoPublicContent, horizontalScrollViewAlbumVideoPrivateContent, horizontalScrollViewAlbumPhotoPrivateContent;
	private AlertDialog dialogDisconnect;
	private User selectedUser;
	private GoogleMap googleMap;
	/**
	 * These four album lists are filled only in edit mode. The receiver edits them in place on
	 * delete and move events so the rows can be rebuilt without reloading the user; in read-only
	 * mode they stay null.
	 */
	private ArrayList<Content> contentPublicAlbumPhotosDataWriteMode;
	private ArrayList<Content> contentPublicAlbumVideosDataWriteMode;
	private ArrayList<Content> contentPrivateAlbumPhotosDataWriteMode;
	private ArrayList<Content> contentPrivateAlbumVideosDataWriteMode;
	private SupportMapFragment mMapFragment;
	/**
	 * isReceiverRegistered stops a second registration and guards unregistering. mustInitMap is
	 * set by the fill methods when a latitude or longitude exists and tells onResume,
	 * lazyLoadUserData and loadMap whether to create the map.
	 */
	private boolean isReceiverRegistered = false, mustInitMap = false;
	/**
	 * The update thread writes this field and updateView reads it on the main thread.
	 * resetDisplayError clears it before each validation, so an earlier error is not shown again.
	 */
	private String errorUpdateDescriptionTextViewDescription;
	private PictureLoader pictureProfileLoader;
	/**
	 * A value of 0 picks the read-only fill (loadUserData) and any other value picks the editable
	 * fill. Only the value 1 registers the broadcast receiver in onResume.
	 */
	private int profileAction;
	/**
	 * When true, onCreateView leaves the sections showing their default labels until
	 * lazyLoadUserData supplies the user.
	 */
	private boolean lazyLoading;

	/**
	 * The argument keys written here must match the keys onCreate reads. The same fragment class
	 * serves both the read-only and the editable profile.
	 */
	public static ProfileDetailFragment newInstance(User user, int profileAction, boolean waitingLoading)
	{
		ProfileDetailFragment profileDetailFragment = new ProfileDetailFragment();
		Bundle args = new Bundle();
		args.putParcelable("USER", user);
		args.putInt("PROFILE_ACTION", profileAction);
		args.putBoolean("PROFILE_WAITING_LOADING", waitingLoading);
		profileDetailFragment.setArguments(args);

		return profileDetailFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The manager is fetched here and again in onResume, so each resume sees the application's
		// current instance.
		manager = ChatApplication.getInstance().getManager();

		// Without arguments, selectedUser stays null, profileAction is 0 and lazyLoading is false.
		// Both fill methods then do nothing because they check for a null user.
		if (getArguments() != null)
		{
			selectedUser = getArguments().getParcelable("USER");
			profileAction = getArguments().getInt("PROFILE_ACTION");
			lazyLoading = getArguments().getBoolean("PROFILE_WAITING_LOADING");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
	{
		// The order below matters. The picture loader must exist before any thumbnail is loaded,
		// and initComponents must bind the views before setTitleLabel, the listeners and the fill
		// methods touch them.
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_profile_detail, container, false);
		initPictureLoader();
		initComponents(rootView);
		initHandler();
		onClickEvent();
		setTitleLabel();

		// With lazy loading on, nothing is filled here and the sections keep the labels set by
		// setTitleLabel.
		if (!lazyLoading)
		{
			if (profileAction == 0)
				loadUserData();
			else
				loadUserDataWriteMode();
		}

		return rootView;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		manager = ChatApplication.getInstance().getManager();

		// If a map fragment already exists, this brings back the map area that onPause hid, but
		// only when both coordinates are present.
		if (mMapFragment != null)
		{
			if (selectedUser.getLatitude() != null && selectedUser.getLongitude() != null)
				relativeLayoutMap.setVisibility(View.VISIBLE);
		}
		else
		{
			// When no map exists yet but the user has a location, the parent ChatFragment is told
			// the map is not loaded, and initMap runs one second later on the main looper. With no
			// location, the parent is told right away that nothing is pending.
			if (mustInitMap)
			{
				if ((getParentFragment() != null) && (getParentFragment() instanceof ChatFragment))
					((ChatFragment)getParentFragment()).setMapLoaded(false);

				Handler handler = new Handler(Looper.getMainLooper());
				handler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						initMap();
					}
				}, 1000);
			}
			else
			{
				if ((getParentFragment() != null) && (getParentFragment() instanceof ChatFragment))
					((ChatFragment)getParentFragment()).setMapLoaded(true);
			}
		}
		// Only profile action 1 listens for these events. One receiver instance is registered
		// under five actions, and onReceive tells them apart by the action string.
		if (profileAction == 1)
		{
			receiverMessage = new ReceiverMessage();
			if (getActivity() != null && !isReceiverRegistered)
			{
				getActivity().registerReceiver(receiverMessage, new IntentFilter("com.m123.chat.android.library.ChangeUserDatingInfosEvent"));
				getActivity().registerReceiver(receiverMessage, new IntentFilter("com.m123.chat.android.library.ChangeUserPersonalInfosEvent"));
				getActivity().registerReceiver(receiverMessage, new IntentFilter("com.m123.chat.android.library.ContentAlbumDeleteEvent"));
				getActivity().registerReceiver(receiverMessage, new IntentFilter("com.m123.chat.android.library.ContentAlbumMoveEvent"));
				getActivity().registerReceiver(receiverMessage, new IntentFilter("com.m123.chat.android.library.ContentAlbumUploadEvent"));
				isReceiverRegistered = true;
			}
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// The map fragment is paused along with this fragment, and its area is hidden. onResume
		// shows the area again when both coordinates exist.
		if (mMapFragment != null && mMapFragment.isAdded())
		{
			mMapFragment.onPause();
			if (relativeLayoutMap.getVisibility() == View.VISIBLE)
				relativeLayoutMap.setVisibility(View.GONE);
		}
		unregisterReceiver();
	}

	/**
	 * A single unregisterReceiver call removes every filter registered for the receiver, which
	 * covers all five actions. If there is no activity, the flag stays true, so a later call tries
	 * again. The IllegalArgumentException Android throws for a receiver that is not registered is
	 * caught and printed.
	 */
	private void unregisterReceiver()
	{
		if (isReceiverRegistered && (receiverMessage != null))
		{
			try
			{
				if (getActivity() != null)
				{
					getActivity().unregisterReceiver(receiverMessage);
					isReceiverRegistered = false;
				}
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * With no activity the loader stays unset; every thumbnail load goes through this single
	 * instance.
	 */
	private void initPictureLoader()
	{
		if (getActivity() != null)
			pictureProfileLoader = PictureLoader.getInstance(getActivity());
	}

	/**
	 * Binds every view this fragment touches and applies shared styling. It runs once per view
	 * creation, and no other method looks up views.
	 */
	private void initComponents(ViewGroup rootViewProfile)
	{
		textViewDescription = rootViewProfile.findViewById(R.id.textViewDescription);
		textViewAlbumPrivateLabel = rootViewProfile.findViewById(R.id.textViewAlbumPrivateLabel);
		textViewAlbumPrivateNr = rootViewProfile.findViewById(R.id.textViewAlbumPrivateNr);
		textViewAlbumPublicLabel = rootViewProfile.findViewById(R.id.textViewAlbumPublicLabel);
		textViewAlbumPublicNr = rootViewProfile.findViewById(R.id.textViewAlbumPublicNr);
		textViewLocationLabel = rootViewProfile.findViewById(R.id.textViewLocationLabel);
		textViewLocationNr = rootViewProfile.findViewById(R.id.textViewLocationNr);
		textViewSettingLabel = rootViewProfile.findViewById(R.id.textViewSettingLabel);
		textViewSettingNr = rootViewProfile.findViewById(R.id.textViewSettingNr);
		textViewPersonalDataLabel = rootViewProfile.findViewById(R.id.textViewPersonalDataLabel);
		textViewPersonalDataNr = rootViewProfile.findViewById(R.id.textViewPersonalDataNr);
		textViewInterestsLabel = rootViewProfile.findViewById(R.id.textViewInterestsLabel);
		textViewInterestsNr = rootViewProfile.findViewById(R.id.textViewInterestsNr);
		errorUpdateDescriptionTextView = rootViewProfile.findViewById(R.id.errorUpdateDescriptionTextView);
		progressBarLocation = rootViewProfile.findViewById(R.id.progressBarLocation);

		progressBarUpdate = rootViewProfile.findViewById(R.id.progressBarUpdate);
		// The update spinner starts inactive and is switched on only while a description request
		// is running.
		ViewUtils.activeProgressBar(progressBarUpdate, false);

		horizontalScrollViewAlbumVideoPublicContent = rootViewProfile.findViewById(R.id.horizontalScrollViewAlbumVideoPublicContent);
		horizontalScrollViewAlbumPhotoPublicContent = rootViewProfile.findViewById(R.id.horizontalScrollViewAlbumPhotoPublicContent);
		horizontalScrollViewAlbumVideoPrivateContent = rootViewProfile.findViewById(R.id.horizontalScrollViewAlbumVideoPrivateContent);
		horizontalScrollViewAlbumPhotoPrivateContent = rootViewProfile.findViewById(R.id.horizontalScrollViewAlbumPhotoPrivateContent);

		linearLayoutAlbumPhotoPublicContent = rootViewProfile.findViewById(R.id.linearLayoutAlbumPhotoPublicContent);
		linearLayoutAlbumVideoPublicContent = rootViewProfile.findViewById(R.id.linearLayoutAlbumVideoPublicContent);
		linearLayoutAlbumPhotoPrivateContent = rootViewProfile.findViewById(R.id.linearLayoutAlbumPhotoPrivateContent);
		linearLayoutAlbumVideoPrivateContent = rootViewProfile.findViewById(R.id.linearLayoutAlbumVideoPrivateContent);

		relativeLayoutAlbum = rootViewProfile.findViewById(R.id.relativeLayoutAlbum);
		RelativeLayout relativeLayoutLocation = rootViewProfile.findViewById(R.id.relativeLayoutLocation);
		relativeLayoutMap = rootViewProfile.findViewById(R.id.relativeLayoutMap);
		relativeLayoutAlbumPrivate = rootViewProfile.findViewById(R.id.relativeLayoutAlbumPrivate);
		relativeLayoutAlbumPublic = rootViewProfile.findViewById(R.id.relativeLayoutAlbumPublic);

		editTextDescription = rootViewProfile.findViewById(R.id.editTextDescription);
		buttonValidateDescription = rootViewProfile.findViewById(R.id.buttonValidateDescription);

		buttonEditAlbumPrivate = rootViewProfile.findViewById(R.id.buttonEditAlbumPrivate);
		buttonEditAlbumPublic = rootViewProfile.findViewById(R.id.buttonEditAlbumPublic);
		buttonAlbumPublicHelp = rootViewProfile.findViewById(R.id.buttonAlbumPublicHelp);
		buttonAlbumPrivateHelp = rootViewProfile.findViewById(R.id.buttonAlbumPrivateHelp);

		buttonEditSetting = rootViewProfile.findViewById(R.id.buttonEditSetting);
		buttonEditPersonalData = rootViewProfile.findViewById(R.id.buttonEditPersonalData);
		buttonEditInterests = rootViewProfile.findViewById(R.id.buttonEditInterests);

		imageViewAlbumPublic = rootViewProfile.findViewById(R.id.imageViewAlbumPublic);
		imageViewAlbumPrivate = rootViewProfile.findViewById(R.id.imageViewAlbumPrivate);

		// The shared typeface is applied to the labels, the counters and the description field.
		// The list exists only for this call and is cleared right after.
		ArrayList<TextView> listTextView = new ArrayList<>(Arrays.asList(textViewDescription, textViewAlbumPrivateLabel, textViewAlbumPrivateNr, textViewAlbumPublicLabel, textViewAlbumPublicNr, textViewLocationLabel, textViewLocationNr, textViewSettingLabel, textViewSettingNr, textViewPersonalDataLabel, textViewPersonalDataNr, textViewInterestsLabel, textViewInterestsNr, editTextDescription));
		ViewUtils.updateTypeFace(listTextView);
		listTextView.clear();

		// On releases whose version string starts with "4.0", the whole location block is hidden;
		// on all others it is shown.
		if (android.os.Build.VERSION.RELEASE.startsWith("4.0"))
		{
			relativeLayoutLocation.setVisibility(View.GONE);
		}
		else
		{
			relativeLayoutLocation.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sets the default section labels. The fill methods replace them whenever the user has
	 * matching data.
	 */
	private void setTitleLabel()
	{
		textViewLocationLabel.setText(ChatApplication.getInstance().getString(R.string.profileLocationLabel));
		textViewSettingLabel.setText(ChatApplication.getInstance().getString(R.string.profilePreferenceLabel));
		textViewPersonalDataLabel.setText(ChatApplication.getInstance().getString(R.string.profileInfosLabel));
		textViewInterestsLabel.setText(ChatApplication.getInstance().getString(R.string.profileInterestsLabel));
		textViewAlbumPrivateLabel.setText(ChatApplication.getInstance().getString(R.string.dialogHelpAlbumPrivateTitle));
		textViewAlbumPublicLabel.setText(ChatApplication.getInstance().getString(R.string.dialogHelpAlbumPublicTitle));
	}

	/**
	 * Every dialog opens through the activity's support fragment manager. Exceptions from show are
	 * swallowed, for example the IllegalStateException a commit raises after the activity has
	 * saved its state, so a late tap does nothing.
	 */
	private void onClickEvent()
	{
		buttonEditAlbumPublic.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (getActivity() != null)
				{
					FragmentManager fm = getActivity().getSupportFragmentManager();
					try
					{
						// The argument 2 means the public album and 1 means the private one, the
						// same status values used by the album lists and the receiver.
						ContentDialogFragment changeProfilPicture = ContentDialogFragment.newInstance(2);
						changeProfilPicture.show(fm, "fragment_picture_profile");
					}
					catch (Exception e)
					{
						//do nothing
					}
				}
			}
		});

		buttonEditAlbumPrivate.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (getActivity() != null)
				{
					FragmentManager fm = getActivity().getSupportFragmentManager();
					try
					{
						ContentDialogFragment changeProfilPicture = ContentDialogFragment.newInstance(1);
						changeProfilPicture.show(fm, "fragment_picture_profile");
					}
					catch (Exception e)
					{
						//do nothing
					}
				}
			}
		});

		buttonAlbumPublicHelp.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// dialogDisconnect holds the last help dialog. A new one opens only when none is
				// showing, so repeated taps do not stack dialogs.
				if (dialogDisconnect == null || !dialogDisconnect.isShowing())
				{
					showDialogAlertHelpAlbum(2);
				}
			}
		});

		buttonAlbumPrivateHelp.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (dialogDisconnect == null || !dialogDisconnect.isShowing())
				{
					showDialogAlertHelpAlbum(1);
				}
			}
		});

		buttonEditSetting.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (getActivity() != null)
				{
					FragmentManager fm = getActivity().getSupportFragmentManager();
					try
					{
						SettingDialogFragment changeProfilPicture = SettingDialogFragment.newInstance();
						changeProfilPicture.show(fm, "fragment_setting");
					}
					catch (Exception e)
					{
						//do nothing
					}
				}
			}
		});

		buttonEditPersonalData.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (getActivity() != null)
				{
					FragmentManager fm = getActivity().getSupportFragmentManager();
					try
					{
						PersonalDataDialogFragment changeProfilPicture = PersonalDataDialogFragment.newInstance();
						changeProfilPicture.show(fm, "fragment_setting");
					}
					catch (Exception e)
					{
						//do nothing
					}
				}
			}
		});

        buttonEditInterests.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The interests button only shows a "coming soon" alert; it opens no editor.
                ViewUtils.alert(ChatApplication.getInstance().getString(R.string.comingSoon));
            }
        });

		// Validation first clears any earlier error and closes the keyboard. Non-empty text is
		// sent only when it differs from both the stored comment and the placeholder string
		// editPresentation. Empty text deletes the description only if the user has one. Example:
		// stored "Hi" and field "Hi" sends nothing, while stored "Hi" and an empty field calls
		// deleteDescription.
		buttonValidateDescription.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				resetDisplayError();
				KeyboardUtils.close(editTextDescription);

				if (editTextDescription.getText() != null && !TextUtils.isEmpty(editTextDescription.getText().toString()))
				{
					String newDescription = editTextDescription.getText().toString();
					String currentDescription = selectedUser.getComment();
					String initialDescription = getString(R.string.editPresentation);

					if (!newDescription.equals(currentDescription) && !newDescription.equals(initialDescription))
					{
						updateDescription();
					}

				}
				else
				{
					if (!TextUtils.isEmpty(selectedUser.getComment()))
					{
						deleteDescription();
					}
				}
			}
		});
	}

	/**
	 * This is the public entry point for lazy mode and must be called after onCreateView, because
	 * it writes to the views. It always uses the read-only fill, whatever profileAction is, then
	 * schedules initMap one second later if that fill found a location.
	 */
	public void lazyLoadUserData(User user)
	{
		selectedUser = user;
		loadUserData();

		if (mustInitMap)
		{
			Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					initMap();
				}
			}, 1000);
		}
	}

	/**
	 * Fills the read-only layout: description, location, preferences, personal data, interests and
	 * the public albums. Private albums are never shown in this mode. Sections without data show
	 * their "Nr" placeholder.
	 */
	private void loadUserData()
	{
		if (selectedUser != null)
		{
			// The description view is shown only when there is text, and that text is trimmed. An
			// empty comment leaves the view in its layout state.
			if (!TextUtils.isEmpty(selectedUser.getComment()))
			{
				textViewDescription.setText(selectedUser.getComment().trim());
				textViewDescription.setVisibility(View.VISIBLE);
			}

			// update informations location
			if ((selectedUser.getLatitude() != null) || (selectedUser.getLongitude() != null))
			{
				// One coordinate is enough to show the location text and map area here. This also
				// sets mustInitMap, which later decides whether the map is created.
				UserUtils.updateLocationInformationsTextView(selectedUser, manager.getUser(), textViewLocationLabel);
				textViewLocationNr.setVisibility(View.GONE);
				relativeLayoutMap.setVisibility(View.VISIBLE);
				mustInitMap = true;
			}
			else
			{
				relativeLayoutMap.setVisibility(View.GONE);
				textViewLocationNr.setVisibility(View.VISIBLE);
                mustInitMap = false;
			}

			// Preferences need a positive service type plus a non-empty gender and type. If any of
			// these is missing, the default label and its placeholder are shown. Apps limited to
			// men show only the type line.
			if (selectedUser.getServiceType() != null && selectedUser.getServiceType() > 0)
			{
				String datingType = getDatingType();
				String datingGender = getDatingGender();

				if (!TextUtils.isEmpty(datingGender) && !TextUtils.isEmpty(datingType))
				{
					if (!TextUtils.isEmpty(datingType))
					{
						textViewSettingNr.setVisibility(View.GONE);
						if (manager.isAppOnlyForMan())
						{
							textViewSettingLabel.setText(ChatApplication.getInstance().getString(R.string.profileDatingSearchType) + " " + datingType);
						}
						else
						{
							textViewSettingLabel.setText(ChatApplication.getInstance().getString(R.string.profileDatingSearchGender) + " " + datingGender + "\n" + getString(R.string.profileDatingSearchType) + " " + datingType);
						}

					}
				}
				else
				{
					textViewSettingNr.setVisibility(View.VISIBLE);
					textViewSettingLabel.setText(ChatApplication.getInstance().getString(R.string.profilePreferenceLabel));
				}
			}
			else
			{
				textViewSettingNr.setVisibility(View.VISIBLE);
				textViewSettingLabel.setText(ChatApplication.getInstance().getString(R.string.profilePreferenceLabel));
			}

			// update informations personal
			String textSize = "";
			// Height is divided by 100 and formatted with two decimals using the default locale.
			// For example, 178 becomes "1.78", or "1,78" in locales that use a comma separator.
			if (selectedUser.getHeight() != null && selectedUser.getHeight() > 0)
			{
				float sizeM = (float)selectedUser.getHeight() / 100.0f;
				DecimalFormat decimalFormat = new DecimalFormat("0.00");
				textSize = String.format(ChatApplication.getInstance().getString(R.string.profileSize), decimalFormat.format(sizeM));
			}
			String textWeight = "";
			if (selectedUser.getWeight() != null && selectedUser.getWeight() > 0)
				textWeight = String.format(ChatApplication.getInstance().getString(R.string.profileWeight), Integer.toString(selectedUser.getWeight()));

			// When both parts exist they are joined with " - "; otherwise the one present is
			// shown. If neither exists, the default label and placeholder come back.
			if (textSize.length() > 0 || textWeight.length() > 0)
			{
				if (textSize.length() > 0 && textWeight.length() > 0)
				{
					String textLabel = textSize + " - " + textWeight;
					textViewPersonalDataLabel.setText(textLabel);
				}
				else
				{
					if (textSize.length() > 0)
						textViewPersonalDataLabel.setText(textSize);
					else
						textViewPersonalDataLabel.setText(textWeight);
				}
				textViewPersonalDataNr.setVisibility(View.GONE);
			}
			else
			{
				textViewPersonalDataLabel.setText(ChatApplication.getInstance().getString(R.string.profileInfosLabel));
				textViewPersonalDataNr.setVisibility(View.VISIBLE);
			}

			// update interests
			if (selectedUser.getInterests() != null && selectedUser.getInterests().size() > 0)
			{
				// Read-only mode builds the interests text through UserUtils, while edit mode
				// joins the raw values itself.
				String textInterests = UserUtils.getInterestsByLanguage(selectedUser);
				textViewInterestsLabel.setText(textInterests);
				textViewInterestsNr.setVisibility(View.GONE);
			}
			else
			{
				textViewInterestsLabel.setText(ChatApplication.getInstance().getString(R.string.profileInterestsLabel));
				textViewInterestsNr.setVisibility(View.VISIBLE);
			}

			// Public photos
			final ArrayList<Content> contentAlbumPhotos = selectedUser.getContentsAlbums(2, 0);
			// Public photos are album status 2 and type 0. The row is cleared and rebuilt on each
			// call, so calling again does not duplicate thumbnails.
			if (contentAlbumPhotos != null && contentAlbumPhotos.size() > 0)
			{
				relativeLayoutAlbum.setVisibility(View.VISIBLE);
				linearLayoutAlbumPhotoPublicContent.setVisibility(View.VISIBLE);
				horizontalScrollViewAlbumPhotoPublicContent.setVisibility(View.VISIBLE);
				linearLayoutAlbumPhotoPublicContent.removeAllViews();
				for (Content content : contentAlbumPhotos)
				{
					ImageView imageViewAlbum = getImageViewForAlbum(content, 0);

					int sizePx = getSizePxForImageView();
					// The tag set in getImageViewForAlbum holds the sized URL. It is used both as
					// the URL to load and, in the click listener, to find which item was tapped.
					imageViewClickEvent(imageViewAlbum, contentAlbumPhotos, sizePx);

					if (imageViewAlbum != null)
						pictureProfileLoader.displayImage((String)imageViewAlbum.getTag(), imageViewAlbum, sizePx, -1);
					linearLayoutAlbumPhotoPublicContent.addView(imageViewAlbum);
				}
			}
			else
			{
				linearLayoutAlbumPhotoPublicContent.setVisibility(View.GONE);
				horizontalScrollViewAlbumPhotoPublicContent.setVisibility(View.GONE);
			}

			// Public videos
			final ArrayList<Content> contentAlbumVideos = selectedUser.getContentsAlbums(2, 1);
			// For each video, the thumbnail is followed by a play icon whose negative left margin
			// pulls it back over that thumbnail.
			if (contentAlbumVideos != null && contentAlbumVideos.size() > 0)
			{
				relativeLayoutAlbum.setVisibility(View.VISIBLE);
				horizontalScrollViewAlbumVideoPublicContent.setVisibility(View.VISIBLE);
				linearLayoutAlbumVideoPublicContent.setVisibility(View.VISIBLE);
				linearLayoutAlbumVideoPublicContent.removeAllViews();
				for (Content content : contentAlbumVideos)
				{
					ImageView imageViewAlbumPlay = getImageViewPlayForAlbum();
					ImageView imageViewAlbum = getImageViewForAlbum(content, 1);

					int sizePx = getSizePxForImageView();
					imageViewClickEvent(imageViewAlbum, contentAlbumVideos, sizePx);

					if (imageViewAlbum != null)
						pictureProfileLoader.displayImage((String)imageViewAlbum.getTag(), imageViewAlbum, sizePx, -1);
					linearLayoutAlbumVideoPublicContent.addView(imageViewAlbum);
					linearLayoutAlbumVideoPublicContent.addView(imageViewAlbumPlay);
				}
			}
			else
			{
				horizontalScrollViewAlbumVideoPublicContent.setVisibility(View.GONE);
				linearLayoutAlbumVideoPublicContent.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Fills the editable layout. The description field and its validate button always show, even
	 * when empty. All four album lists are cached in fields, so the receiver can later change them
	 * and rebuild their rows.
	 */
	private void loadUserDataWriteMode()
	{
		if (selectedUser != null)
		{
			if (!TextUtils.isEmpty(selectedUser.getComment()))
			{
				editTextDescription.setText(selectedUser.getComment().trim());
			}
			editTextDescription.setVisibility(View.VISIBLE);
			buttonValidateDescription.setVisibility(View.VISIBLE);

			// update informations location
			if ((selectedUser.getLatitude() != null) || (selectedUser.getLongitude() != null))
			{
				// This mirrors the read-only location logic: either coordinate turns the map area
				// on and sets mustInitMap.
				UserUtils.updateLocationInformationsTextView(selectedUser, manager.getUser(), textViewLocationLabel);
				textViewLocationNr.setVisibility(View.GONE);
				relativeLayoutMap.setVisibility(View.VISIBLE);
				mustInitMap = true;
			}
			else
			{
				relativeLayoutMap.setVisibility(View.GONE);
				textViewLocationNr.setVisibility(View.VISIBLE);
				mustInitMap = false;
			}

			//setting
			displayPreferences();

			//personal data
			displayPersonalInformations();

			//interests
			if (selectedUser.getInterests() != null && selectedUser.getInterests().size() > 0)
			{
				// Interests are joined with " - " using each element's string form.
				String textInterests = TextUtils.join(" - ", selectedUser.getInterests());
				textViewInterestsLabel.setText(textInterests);
				textViewInterestsNr.setVisibility(View.GONE);
			}
			else
			{
				textViewInterestsLabel.setText(ChatApplication.getInstance().getString(R.string.profileInterestsLabel));
				textViewInterestsNr.setVisibility(View.VISIBLE);
			}
			buttonEditInterests.setVisibility(View.VISIBLE);

			// Public photos
			contentPublicAlbumPhotosDataWriteMode = selectedUser.getContentsAlbums(2, 0);
			// The last two arguments are the content type (0 photo, 1 video) and the album status
			// (2 public, 1 private). The touch listener passes that status on to the content
			// dialog.
			displayContentList(contentPublicAlbumPhotosDataWriteMode, linearLayoutAlbumPhotoPublicContent, horizontalScrollViewAlbumPhotoPublicContent, 0, 2);

			// Public videos
			contentPublicAlbumVideosDataWriteMode = selectedUser.getContentsAlbums(2, 1);
			displayContentList(contentPublicAlbumVideosDataWriteMode, linearLayoutAlbumVideoPublicContent, horizontalScrollViewAlbumVideoPublicContent, 1, 2);

			// Private photos
			contentPrivateAlbumPhotosDataWriteMode = selectedUser.getContentsAlbums(1, 0);
			displayContentList(contentPrivateAlbumPhotosDataWriteMode, linearLayoutAlbumPhotoPrivateContent, horizontalScrollViewAlbumPhotoPrivateContent, 0, 1);

			// Private videos
			contentPrivateAlbumVideosDataWriteMode = selectedUser.getContentsAlbums(1, 1);
			displayContentList(contentPrivateAlbumVideosDataWriteMode, linearLayoutAlbumVideoPrivateContent, horizontalScrollViewAlbumVideoPrivateContent, 1, 1);

			//album
			relativeLayoutAlbum.setVisibility(View.VISIBLE);
			// In edit mode both album sections and their edit and help buttons always show.
			// setVisibility then shows each album's placeholder only when both its photo list and
			// its video list are empty.
			relativeLayoutAlbumPrivate.setVisibility(View.VISIBLE);
			relativeLayoutAlbumPublic.setVisibility(View.VISIBLE);
			buttonEditAlbumPublic.setVisibility(View.VISIBLE);
			textViewAlbumPublicLabel.setVisibility(View.VISIBLE);
			buttonAlbumPublicHelp.setVisibility(View.VISIBLE);
			buttonAlbumPrivateHelp.setVisibility(View.VISIBLE);
			imageViewAlbumPublic.setVisibility(View.VISIBLE);

			buttonEditAlbumPrivate.setVisibility(View.VISIBLE);
			textViewAlbumPrivateLabel.setVisibility(View.VISIBLE);
			imageViewAlbumPrivate.setVisibility(View.VISIBLE);

			setVisibility(contentPublicAlbumPhotosDataWriteMode, contentPublicAlbumVideosDataWriteMode, textViewAlbumPublicNr);
			setVisibility(contentPrivateAlbumPhotosDataWriteMode, contentPrivateAlbumVideosDataWriteMode, textViewAlbumPrivateNr);
		}
	}

	/**
	 * The thumbnail edge is a quarter of the screen width after a 100 px margin. For example, a
	 * width of 1080 gives (1080 - 100) / 4 = 245. With no activity, the width stays 0 and the
	 * result is -25.
	 */
	private int getSizePxForImageView()
	{
		DisplayMetrics metrics = new DisplayMetrics();

		if (getActivity() != null)
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int width = metrics.widthPixels;
		int size = 4;
		int marge = 100;

		return (width - marge) / size;
	}

	/**
	 * Returns null when the fragment has no activity. For a non-empty URL, it appends "&h=<size>",
	 * and for videos also "&f=jpg&masterVideo=True", then stores the result as the tag. Example:
	 * URL X at size 245 for a video becomes X&h=245&f=jpg&masterVideo=True. An empty URL yields a
	 * view with no tag and no layout params.
	 */
	private ImageView getImageViewForAlbum(Content content, int contentType)
	{
		if (getActivity() != null)
		{
			ImageView imageView = new ImageView(getActivity());
			String picturePathProfile = content.getExternalUrl();

			if (!TextUtils.isEmpty(picturePathProfile))
			{
				int sizePx = getSizePxForImageView();
				picturePathProfile += "&h=" + sizePx;
				if (contentType == 1)
					picturePathProfile += "&f=jpg&masterVideo=True";
				imageView.setTag(picturePathProfile);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(sizePx, sizePx);
				// Thumbnails get a 10 px left gap and no right gap. The play icon depends on this
				// when it places itself over the thumbnail's right edge.
				int paddingTop = 5;
				int paddingBottom = 5;
				int paddingRight = 0;
				int paddingLeft = 10;
				layoutParams.setMargins(paddingLeft, paddingTop, paddingRight, paddingBottom);
				imageView.setLayoutParams(layoutParams);
			}

			return imageView;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Same formula as the thumbnail size but divided by 12, so the icon is about a third of a
	 * thumbnail. For example, a width of 1080 gives 980 / 12 = 81.
	 */
	private int getSizePxForImageViewPlay()
	{
		DisplayMetrics metrics = new DisplayMetrics();

		if (getActivity() != null)
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int width = metrics.widthPixels;
		int size = 12;
		int marge = 100;

		return (width - marge) / size;
	}

	/**
	 * Builds the play overlay. The left margin of minus the size minus 5 pulls the icon back over
	 * the thumbnail just added: at size 81 the margin is -86, so it sits 5 px inside that
	 * thumbnail's right edge. The top margin of 15, against the thumbnail's 5, drops it lower.
	 */
	private ImageView getImageViewPlayForAlbum()
	{
		ImageView imageView = new ImageView(getActivity());
		int sizePx = getSizePxForImageViewPlay();
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(sizePx, sizePx);
		int paddingTop = 15;
		int paddingBottom = 5;
		int paddingRight = 0;
		int paddingLeft = (-sizePx) - 5;
		layoutParams.setMargins(paddingLeft, paddingTop, paddingRight, paddingBottom);
		imageView.setLayoutParams(layoutParams);

		Drawable drawable = ResourcesCompat.getDrawable(ChatApplication.getInstance().getResources(), R.drawable.play, ChatApplication.getInstance().getTheme());
		imageView.setBackground(drawable);
		return imageView;
	}

	/**
	 * Rebuilds one album row in edit mode. It clears the row, then adds each thumbnail (plus a
	 * play icon for videos) and attaches the touch listener that tells a short press from a long
	 * one. A null or empty list hides both the row and its scroll view.
	 */
	private void displayContentList(ArrayList<Content> contents, LinearLayout linearLayoutAlbumContent, HorizontalScrollView horizontalScrollViewAlbumContent, int contentType, int status)
	{
		if (contents != null && contents.size() > 0)
		{
			linearLayoutAlbumContent.setVisibility(View.VISIBLE);
			horizontalScrollViewAlbumContent.setVisibility(View.VISIBLE);
			linearLayoutAlbumContent.removeAllViews();
			linearLayoutAlbumContent.invalidate();
			for (Content content : contents)
			{
				ImageView imageViewAlbum = getImageViewForAlbum(content, contentType);

				// The size is computed again here to match the "&h=" value already placed in the
				// tag, so the loader requests the same size.
				int sizePx = getSizePxForImageView();
				if (imageViewAlbum != null)
					pictureProfileLoader.displayImage((String)imageViewAlbum.getTag(), imageViewAlbum, sizePx, -1);
				linearLayoutAlbumContent.addView(imageViewAlbum);
				if (contentType == 1)
				{
					ImageView imageViewPlay = getImageViewPlayForAlbum();
					linearLayoutAlbumContent.addView(imageViewPlay);
				}
				imageViewTouchEvent(imageViewAlbum, contents, sizePx, status, contentType);
			}
		}
		else
		{
			linearLayoutAlbumContent.setVisibility(View.GONE);
			horizontalScrollViewAlbumContent.setVisibility(View.GONE);
		}
	}

	/**
	 * longClickDuration is the press length in ms that counts as long. then holds the time of the
	 * last ACTION_DOWN on any thumbnail, because one field is shared by all of them.
	 */
	private int longClickDuration = 500;
	private long then;

	/**
	 * Returning true for ACTION_DOWN keeps the gesture's later events coming to this listener. On
	 * ACTION_UP, a press longer than 500 ms opens ContentAlbumDialogFragment for that item with
	 * its album status, and a shorter press opens AlbumDialogFragment at the item's position.
	 * Example: a 700 ms hold gives 700 > 500 and opens the content dialog.
	 */
	private void imageViewTouchEvent(final ImageView imageViewContent, final ArrayList<Content> contents, final int sizePx, final int status, final int contentType)
	{
		imageViewContent.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					then = System.currentTimeMillis();
				}
				else if (event.getAction() == MotionEvent.ACTION_UP)
				{
					long now = System.currentTimeMillis();
					if (now - then > longClickDuration)
					{
						// Finds the pressed item by rebuilding each item's sized URL the same way
						// getImageViewForAlbum did and comparing it, ignoring case, with the
						// view's tag. If nothing matches, the position stays 0.
						int posSelectedContent = 0;
						for (int i = 0; i < contents.size(); i++)
						{
							String url = contents.get(i).getExternalUrl();
							url = url.concat("&h=" + sizePx);
							if (!TextUtils.isEmpty(url))
							{
								if (contentType == 1)
									url += "&f=jpg&masterVideo=True";
								if (url.equalsIgnoreCase((String)imageViewContent.getTag()))
								{
									posSelectedContent = i;
									break;
								}
							}
						}

						if (getActivity() != null)
						{
							FragmentManager fm = getActivity().getSupportFragmentManager();
							try
							{
								ContentAlbumDialogFragment contentAlbum = ContentAlbumDialogFragment.newInstance(contents.get(posSelectedContent), status);
								contentAlbum.show(fm, "fragment_contentalbum");
							}
							catch (Exception e)
							{
								//do nothing
							}
						}

						return false;
					}

					int posSelectedContent = 0;

					// The short-press path uses the same URL match to find the start position for
					// the album viewer.
					for (int i = 0; i < contents.size(); i++)
					{
						String url = contents.get(i).getExternalUrl();
						url = url.concat("&h=" + sizePx);
						if (!TextUtils.isEmpty(url))
						{
							if (contentType == 1)
								url += "&f=jpg&masterVideo=True";
							if (url.equalsIgnoreCase((String)imageViewContent.getTag()))
							{
								posSelectedContent = i;
								break;
							}
						}
					}

					if (getActivity() != null)
					{
						FragmentManager fm = getActivity().getSupportFragmentManager();
						try
						{
							AlbumDialogFragment albumDisplay = AlbumDialogFragment.newInstance(selectedUser, contents, posSelectedContent, 2);
							albumDisplay.show(fm, "fragment_album");
						}
						catch (Exception e)
						{
							//do nothing
						}
					}

					return true;

				}

				return true;
			}
		});
	}

	/**
	 * In read-only mode a plain click opens the album viewer at the tapped item. Here the video
	 * suffix comes from each item's own type, because this listener is given no content type.
	 */
	private void imageViewClickEvent(final ImageView imageViewContent, final ArrayList<Content> contents, final int sizePx)
	{
		imageViewContent.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				int posSelectedContent = 0;
				for (int i = 0; i < contents.size(); i++)
				{
					int contentType = contents.get(i).getType();
					String url = contents.get(i).getExternalUrl();
					url = url.concat("&h=" + sizePx);
					if (!TextUtils.isEmpty(url))
					{
						if (contentType == 1)
							url += "&f=jpg&masterVideo=True";
						if (url.equalsIgnoreCase((String)imageViewContent.getTag()))
						{
							posSelectedContent = i;
							break;
						}
					}
				}

				if (getActivity() != null)
				{
					FragmentManager fm = getActivity().getSupportFragmentManager();
					try
					{
						// The last argument is 2, the same value the edit-mode short press passes.
						AlbumDialogFragment albumDisplay = AlbumDialogFragment.newInstance(selectedUser, contents, posSelectedContent, 2);
						albumDisplay.show(fm, "fragment_album");
					}
					catch (Exception e)
					{
						//do nothing
					}
				}

			}
		});
	}

	/**
	 * Creates the map only once: a SupportMapFragment is added to frameLayoutMap through the child
	 * fragment manager. commitAllowingStateLoss lets the add go through even after state is saved.
	 * The parent is told the map is loaded only inside onMapReady.
	 */
	private void initMap()
	{
		try
		{

			if (mMapFragment == null)
			{
				if ((getParentFragment() != null) && (getParentFragment() instanceof ChatFragment))
					((ChatFragment)getParentFragment()).setMapLoaded(false);
				mMapFragment = SupportMapFragment.newInstance();
				FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

				if (mMapFragment != null)
					if (!mMapFragment.isAdded())
					{
						try
						{
							transaction.add(R.id.frameLayoutMap, mMapFragment);
							transaction.commitAllowingStateLoss();
						}
						catch (Exception e)
						{
						}

					}

				if (googleMap == null)
				{
					mMapFragment.getMapAsync(new OnMapReadyCallback()
					{
						@Override
						public void onMapReady(GoogleMap map)
						{
							googleMap = map;

							if (googleMap == null)
							{
								ViewUtils.alert("Sorry! unable to create maps");
							}
							else
							{
								if (getParentFragment() instanceof ChatFragment)
									((ChatFragment)getParentFragment()).setMapLoaded(true);

								// Zoom and scroll gestures and the toolbar are switched off, so
								// the map acts as a fixed preview of the location.
								googleMap.getUiSettings().setZoomControlsEnabled(false);
								googleMap.getUiSettings().setCompassEnabled(true);
								googleMap.getUiSettings().setMyLocationButtonEnabled(true);
								googleMap.getUiSettings().setMapToolbarEnabled(false);
								googleMap.getUiSettings().setZoomGesturesEnabled(false);
								googleMap.getUiSettings().setScrollGesturesEnabled(false);
								if (selectedUser != null)
									if (selectedUser.getLatitude() != null && selectedUser.getLongitude() != null)
									{
										// Latitude and longitude are strings parsed here. If
										// parsing fails, the exception is swallowed, and the map
										// still shows but with no marker and no camera move.
										try
										{
											googleMap.addMarker(new MarkerOptions().position(new LatLng(Double.parseDouble(selectedUser.getLatitude()), Double.parseDouble(selectedUser.getLongitude()))).title(selectedUser.getNickname()));
											googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(selectedUser.getLatitude()), Double.parseDouble(selectedUser.getLongitude())), 8));
										}
										catch (Exception e)
										{
										}
									}

								// A zoom to level 8 is animated over 2000 ms. The location spinner
								// is switched off when this animation ends or when the map reports
								// it has loaded, whichever comes first.
								googleMap.animateCamera(CameraUpdateFactory.zoomTo(8), 2000, new GoogleMap.CancelableCallback()
								{
									@Override
									public void onFinish()
									{
										ViewUtils.activeProgressBar(progressBarLocation, false);
									}

									@Override
									public void onCancel()
									{

									}
								});

								googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback()
								{
									@Override
									public void onMapLoaded()
									{
										ViewUtils.activeProgressBar(progressBarLocation, false);
									}
								});
							}
						}
					});
				}
			}
		}
		catch (Exception e)
		{
			//do nothing
		}
	}

	/**
	 * Public hook that lets a caller create the map on demand. It does nothing unless a fill
	 * method found a location.
	 */
	public void loadMap()
	{
		if (mustInitMap)
			initMap();
	}

	/**
	 * The button is disabled and the spinner shown until updateView handles the result. The
	 * network call runs on a new thread, and the outcome comes back through the handler. Return
	 * code 0 gives a success toast whose text depends on VIP status. Session codes trigger
	 * reconnectUser with no message. An invalid comment or any other code fills the error text.
	 */
	private void updateDescription()
	{
		buttonValidateDescription.setEnabled(false);
		ViewUtils.activeProgressBar(progressBarUpdate, true);
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					int returnCode = manager.updateDescriptionProfile(editTextDescription.getText().toString());
					String message = "";
					switch (returnCode)
					{
						case 0:
							if (manager.isVIPUser(manager.getUser()))
							{
								message = getString(R.string.descriptionValidateVIP);
							}
							else
							{
								message = getString(R.string.descriptionValidate);
							}
							break;

						case Constants.HTTP_RESPONSE_CODE_ERROR_SESSION_INVALID:
							manager.reconnectUser(getActivity(), pictureProfileLoader);
							break;

						case Constants.HTTP_RESPONSE_CODE_ERROR_COMMENT_INVALID:
							errorUpdateDescriptionTextViewDescription = getString(R.string.commentInvalid);
							break;

						case Constants.HTTP_RESPONSE_CODE_ERROR_USER_NOT_CONNECTED:
							manager.reconnectUser(getActivity(), pictureProfileLoader);
							break;

						default:
							errorUpdateDescriptionTextViewDescription = getString(R.string.httpFailure);
							break;
					}

					// A success message goes out as a toast message. updateView then re-enables
					// the button and stops the spinner.
					if (!TextUtils.isEmpty(message))
					{
						Message messageToast = new Message();
						messageToast.arg1 = MSG_TYPE_TOAST;
						messageToast.obj = message;
						Handler handler = getHandler();
						if (handler != null)
						{
							getHandler().sendMessage(messageToast);
						}
					}

					// An error is signalled with MSG_TYPE_ERROR, and updateView reads the text to
					// show from errorUpdateDescriptionTextViewDescription.
					if (!TextUtils.isEmpty(errorUpdateDescriptionTextViewDescription))
					{
						Message messageError = new Message();
						messageError.arg1 = MSG_TYPE_ERROR;
						messageError.obj = message;
						Handler handler = getHandler();
						if (handler != null)
						{
							getHandler().sendMessage(messageError);
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Called at the start of each validation, so only the result of the latest request is shown.
	 */
	private void resetDisplayError()
	{
		errorUpdateDescriptionTextViewDescription = null;
		errorUpdateDescriptionTextView.setVisibility(View.GONE);
	}

	/**
	 * Follows the same thread-and-handler pattern as updateDescription. Here both success and
	 * failure go out as toast messages, and the inline error line is never used. Session codes
	 * call reconnectUser and send nothing.
	 */
	private void deleteDescription()
	{
		buttonValidateDescription.setEnabled(false);
		ViewUtils.activeProgressBar(progressBarUpdate, true);
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					int returnCode = manager.deleteDescription();
					String message = "";
					switch (returnCode)
					{
						case 0:
							message = getString(R.string.descriptionValidate);
							break;

						case Constants.HTTP_RESPONSE_CODE_ERROR_SESSION_INVALID:
							manager.reconnectUser(getActivity(), pictureProfileLoader);
							break;

						case Constants.HTTP_RESPONSE_CODE_ERROR_USER_NOT_CONNECTED:
							manager.reconnectUser(getActivity(), pictureProfileLoader);
							break;

						default:
							message = getString(R.string.httpFailure);
							break;
					}

					if (!TextUtils.isEmpty(message))
					{
						Message messageToast = new Message();
						messageToast.arg1 = MSG_TYPE_TOAST;
						messageToast.obj = message;
						Handler handler = getHandler();
						if (handler != null)
						{
							getHandler().sendMessage(messageToast);
						}
					}

				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Reuses the existing handler across view recreation, pointing its weak reference at this
	 * fragment.
	 */
	private void initHandler()
	{
		if (weakRefHandler == null)
		{
			weakRefHandler = new WeakRefHandler(this);
		}
		else
		{
			weakRefHandler.setTarget(this);
		}
	}

	/**
	 * Runs on the main thread through the handler. Both cases re-enable the validate button and
	 * stop the spinner. A toast message shows its text as an alert, while an error message shows
	 * the stored error text below the field. Any other arg1 is ignored.
	 */
	private void updateView(Message message)
	{
		if (message != null)
		{
			String textMessage;
			switch (message.arg1)
			{
				case MSG_TYPE_TOAST:
					textMessage = (String)message.obj;
					buttonValidateDescription.setEnabled(true);
					ViewUtils.activeProgressBar(progressBarUpdate, true);
					ViewUtils.activeProgressBar(progressBarUpdate, false);
					progressBarUpdate.setVisibility(View.GONE);
					ViewUtils.alert(textMessage);
					break;

				case MSG_TYPE_ERROR:

					buttonValidateDescription.setEnabled(true);
					ViewUtils.activeProgressBar(progressBarUpdate, true);
					ViewUtils.activeProgressBar(progressBarUpdate, false);
					errorUpdateDescriptionTextView.setVisibility(View.VISIBLE);
					errorUpdateDescriptionTextView.setText(errorUpdateDescriptionTextViewDescription);
					break;

				default:
					break;
			}

		}
	}

	/**
	 * Bound to the main looper, so messages sent from the worker threads are handled on the UI
	 * thread. The weak reference means a queued message does not keep the fragment reachable.
	 */
	private static class WeakRefHandler extends Handler
	{
		private WeakReference<ProfileDetailFragment> weakReference;

		private WeakRefHandler(ProfileDetailFragment pdf)
		{
			super(Looper.getMainLooper());
			this.weakReference = new WeakReference<>(pdf);
		}

		/**
		 * Drops the old target and points at the given fragment. The handler object stays the
		 * same, so messages already queued reach the new fragment.
		 */
		private void setTarget(ProfileDetailFragment pdf)
		{
			weakReference.clear();
			weakReference = new WeakReference<>(pdf);
		}

		@Override
		public void handleMessage(Message message)
		{
			// A message handled after the owning fragment is collected is dropped; updateView also
			// touches view fields that onCreateView sets.
			ProfileDetailFragment fragment = weakReference.get();
			if (fragment != null) {
				fragment.updateView(message);
			}
		}
	}

	/**
	 * This returns the shared handler, which stays non-null once onCreateView has run.
	 */
	private Handler getHandler()
	{
		return weakRefHandler;
	}

	/**
	 * Registered only in edit mode. As an inner class it reads and writes the fragment's fields
	 * directly. Dating and personal-info events reload selectedUser from the manager and redraw
	 * only their own section. Album delete and move events update the cached lists and rows, then
	 * refresh both album placeholders.
	 */
	public class ReceiverMessage extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Intents without an action are ignored, as are actions not listed below. The isAdded
			// checks skip the updates once the fragment is detached from its activity.
			if (intent != null)
				if (!TextUtils.isEmpty(intent.getAction()))
					if (intent.getAction().equals("com.m123.chat.android.library.ChangeUserDatingInfosEvent"))
					{
						if (isAdded())
						{
							selectedUser = manager.getUser();
							displayPreferences();
						}
					}
					else if (intent.getAction().equals("com.m123.chat.android.library.ChangeUserPersonalInfosEvent"))
					{
						if (isAdded())
						{
							selectedUser = manager.getUser();
							displayPersonalInformations();
						}
					}
					else if (intent.getAction().equals("com.m123.chat.android.library.ContentAlbumDeleteEvent"))
					{
						// The extras carry the content and the album status it was in. A missing
						// content does nothing. A missing status reads as 0, which is not 2, so it
						// is handled as the private album. Content type 0 picks the photo list;
						// any other type picks the video list.
						if (isAdded())
						{
							Bundle b = intent.getExtras();
							int status = 0;
							Content content = null;
							if (b != null)
							{
								content = (Content)b.get("BUNDLE_DATA_ALBUM_CONTENT");
								status = b.getInt("BUNDLE_DATA_ALBUM_CONTENT_STATUS");
							}

							if (content != null)
							{
								if (content.getType() == 0)
								{
									if (status == 2)
										removeContentAlbum(content, contentPublicAlbumPhotosDataWriteMode, linearLayoutAlbumPhotoPublicContent, horizontalScrollViewAlbumPhotoPublicContent, status);
									else
										removeContentAlbum(content, contentPrivateAlbumPhotosDataWriteMode, linearLayoutAlbumPhotoPrivateContent, horizontalScrollViewAlbumPhotoPrivateContent, status);
								}
								else
								{
									if (status == 2)
										removeContentAlbum(content, contentPublicAlbumVideosDataWriteMode, linearLayoutAlbumVideoPublicContent, horizontalScrollViewAlbumVideoPublicContent, status);
									else
										removeContentAlbum(content, contentPrivateAlbumVideosDataWriteMode, linearLayoutAlbumVideoPrivateContent, horizontalScrollViewAlbumVideoPrivateContent, status);
								}
								setVisibility(contentPublicAlbumPhotosDataWriteMode, contentPublicAlbumVideosDataWriteMode, textViewAlbumPublicNr);
								setVisibility(contentPrivateAlbumPhotosDataWriteMode, contentPrivateAlbumVideosDataWriteMode, textViewAlbumPrivateNr);
							}
						}
					}
					else if (intent.getAction().equals("com.m123.chat.android.library.ContentAlbumMoveEvent"))
					{
						// A move takes the content out of its current album (the status in the
						// extras) and appends it to the other one. Example: a photo with status 2
						// leaves the public photo row and is added at the end of the private photo
						// row.
						if (isAdded())
						{
							Bundle b = intent.getExtras();
							int status = 0;
							Content content = null;
							if (b != null)
							{
								content = (Content)b.get("BUNDLE_DATA_ALBUM_CONTENT");
								status = b.getInt("BUNDLE_DATA_ALBUM_CONTENT_STATUS");
							}

							if (content != null)
							{
								if (content.getType() == 0)
								{
									if (status == 2)
									{
										removeContentAlbum(content, contentPublicAlbumPhotosDataWriteMode, linearLayoutAlbumPhotoPublicContent, horizontalScrollViewAlbumPhotoPublicContent, 2);
										addContentAlbum(content, contentPrivateAlbumPhotosDataWriteMode, 1, linearLayoutAlbumPhotoPrivateContent, horizontalScrollViewAlbumPhotoPrivateContent);
									}
									else
									{
										removeContentAlbum(content, contentPrivateAlbumPhotosDataWriteMode, linearLayoutAlbumPhotoPrivateContent, horizontalScrollViewAlbumPhotoPrivateContent, 1);
										addContentAlbum(content, contentPublicAlbumPhotosDataWriteMode, 2, linearLayoutAlbumPhotoPublicContent, horizontalScrollViewAlbumPhotoPublicContent);
									}
								}
								else
								{
									if (status == 2)
									{
										removeContentAlbum(content, contentPublicAlbumVideosDataWriteMode, linearLayoutAlbumVideoPublicContent, horizontalScrollViewAlbumVideoPublicContent, 2);
										addContentAlbum(content, contentPrivateAlbumVideosDataWriteMode, 1, linearLayoutAlbumVideoPrivateContent, horizontalScrollViewAlbumVideoPrivateContent);
									}
									else
									{
										removeContentAlbum(content, contentPrivateAlbumVideosDataWriteMode, linearLayoutAlbumVideoPrivateContent, horizontalScrollViewAlbumVideoPrivateContent, 1);
										addContentAlbum(content, contentPublicAlbumVideosDataWriteMode, 2, linearLayoutAlbumVideoPublicContent, horizontalScrollViewAlbumVideoPublicContent);
									}
								}

								setVisibility(contentPublicAlbumPhotosDataWriteMode, contentPublicAlbumVideosDataWriteMode, textViewAlbumPublicNr);
								setVisibility(contentPrivateAlbumPhotosDataWriteMode, contentPrivateAlbumVideosDataWriteMode, textViewAlbumPrivateNr);
							}
						}
					}
					else if (intent.getAction().equals("com.m123.chat.android.library.ContentAlbumUploadEvent"))
					{
						// An upload only refreshes both album placeholders from the cached lists,
						// and only when the manager reports uploaded contents. The "uploaded"
						// alert is shown in every case.
						List<Content> contentsUploaded = manager.getContentsUploaded();
						if (contentsUploaded != null && contentsUploaded.size() > 0)
						{
							setVisibility(contentPublicAlbumPhotosDataWriteMode, contentPublicAlbumVideosDataWriteMode, textViewAlbumPublicNr);
							setVisibility(contentPrivateAlbumPhotosDataWriteMode, contentPrivateAlbumVideosDataWriteMode, textViewAlbumPrivateNr);
						}

						ViewUtils.alert(ChatApplication.getInstance().getString(R.string.textViewImageCaptureUploaded));
					}
		}
	}

	/**
	 * Removes the first item whose id equals the given content's id, then rebuilds the row. The
	 * rebuild happens even when nothing matched, and a null list just hides the row. The content's
	 * type decides whether the video suffix and play icons are used.
	 */
	private void removeContentAlbum(Content content, ArrayList<Content> contentAlbum, LinearLayout linearLayoutAlbum, HorizontalScrollView horizontalScrollViewAlbum, int status)
	{
		if (contentAlbum != null && contentAlbum.size() > 0)
		{
			for (int i = 0; i < contentAlbum.size(); i++)
			{
				if (contentAlbum.get(i).getId().equals(content.getId()))
				{
					contentAlbum.remove(i);
					break;
				}
			}
		}

		displayContentList(contentAlbum, linearLayoutAlbum, horizontalScrollViewAlbum, content.getType(), status);
	}

	/**
	 * A null list is replaced by a new list for this call only. The content goes at the end, so a
	 * moved item shows last in its new row.
	 */
	private void addContentAlbum(Content content, ArrayList<Content> contentAlbum, int status, LinearLayout linearLayoutAlbum, HorizontalScrollView horizontalScrollViewAlbum)
	{
		if (contentAlbum == null)
		{
			contentAlbum = new ArrayList<>();
		}

		contentAlbum.add(content);

		displayContentList(contentAlbum, linearLayoutAlbum, horizontalScrollViewAlbum, content.getType(), status);
	}

	/**
	 * The placeholder shows only when the photo list and the video list are both null or empty;
	 * one item in either list hides it.
	 */
	private void setVisibility(ArrayList<Content> contentAlbumPhotos, ArrayList<Content> contentAlbumVideos, TextView textViewNr)
	{
		if ((contentAlbumPhotos == null || contentAlbumPhotos.size() == 0) && (contentAlbumVideos == null || contentAlbumVideos.size() == 0))
		{
			textViewNr.setVisibility(View.VISIBLE);
		}
		else
		{
			textViewNr.setVisibility(View.GONE);
		}
	}

	/**
	 * Uses the same rules as the read-only preference code, and also shows the edit button.
	 * Example: service type 3, dating type 2 and sex 1 give searchTypeFriend / searchTypeSerious
	 * for the type and the man string for the gender. Both appear on two lines unless the app is
	 * limited to men.
	 */
	private void displayPreferences()
	{
		if (selectedUser.getServiceType() != null && selectedUser.getServiceType() > 0)
		{
			String datingType = getDatingType();
			String datingGender = getDatingGender();

			if (!TextUtils.isEmpty(datingGender) && !TextUtils.isEmpty(datingType))
			{
				if (!TextUtils.isEmpty(datingType))
				{
					textViewSettingNr.setVisibility(View.GONE);
					if (manager.isAppOnlyForMan())
					{
						textViewSettingLabel.setText(ChatApplication.getInstance().getString(R.string.profileDatingSearchType) + " " + datingType);
					}
					else
					{
						textViewSettingLabel.setText(ChatApplication.getInstance().getString(R.string.profileDatingSearchGender) + " " + datingGender + "\n" + getString(R.string.profileDatingSearchType) + " " + datingType);
					}

				}
			}
			else
			{
				textViewSettingNr.setVisibility(View.VISIBLE);
				textViewSettingLabel.setText(ChatApplication.getInstance().getString(R.string.profilePreferenceLabel));
			}
		}
		else
		{
			textViewSettingNr.setVisibility(View.VISIBLE);
			textViewSettingLabel.setText(ChatApplication.getInstance().getString(R.string.profilePreferenceLabel));
		}

		buttonEditSetting.setVisibility(View.VISIBLE);
	}

	/**
	 * Uses the same formatting as the read-only personal data code, and also shows the edit
	 * button. Example: height 178 and weight 75 give the size text with "1.78", then " - ", then
	 * the weight text with "75".
	 */
	private void displayPersonalInformations()
	{
		String textSize = "";
		if (selectedUser.getHeight() != null && selectedUser.getHeight() > 0)
		{
			float sizeM = (float)selectedUser.getHeight() / 100.0f;
			DecimalFormat decimalFormat = new DecimalFormat("0.00");
			textSize = String.format(ChatApplication.getInstance().getString(R.string.profileSize), decimalFormat.format(sizeM));
		}
		String textWeight = "";
		if (selectedUser.getWeight() != null && selectedUser.getWeight() > 0)
			textWeight = String.format(ChatApplication.getInstance().getString(R.string.profileWeight), Integer.toString(selectedUser.getWeight()));

		if (textSize.length() > 0 || textWeight.length() > 0)
		{
			if (textSize.length() > 0 && textWeight.length() > 0)
			{
				String textLabel = textSize + " - " + textWeight;
				textViewPersonalDataLabel.setText(textLabel);
			}
			else
			{
				if (textSize.length() > 0)
					textViewPersonalDataLabel.setText(textSize);
				else
					textViewPersonalDataLabel.setText(textWeight);
			}
			textViewPersonalDataNr.setVisibility(View.GONE);
		}
		else
		{
			textViewPersonalDataLabel.setText(ChatApplication.getInstance().getString(R.string.profileInfosLabel));
			textViewPersonalDataNr.setVisibility(View.VISIBLE);
		}

		buttonEditPersonalData.setVisibility(View.VISIBLE);
	}

	/**
	 * The value 2 picks the public album's help text and any other value picks the private one.
	 * The single button only cancels the dialog. The dialog is kept in dialogDisconnect, so the
	 * help buttons can tell whether it is still showing.
	 */
	private void showDialogAlertHelpAlbum(int contentType)
	{
		String title;
		String message;

		if (contentType == 2)
		{
			title = getString(R.string.dialogHelpAlbumPublicTitle);
			message = getString(R.string.dialogHelpAlbumPublicMsg);
		}
		else
		{
			title = getString(R.string.dialogHelpAlbumPrivateTitle);
			message = getString(R.string.dialogHelpAlbumPrivateMsg);
		}

		String textPositive = getString(R.string.dialogHelpAlbumPositiveButton);

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
			}
		};

		if (getActivity() != null)
		{
			dialogDisconnect = DialogUtils.createStandardAlertDialog(getActivity(), title, message, textPositive, dialogClickListener, false);
			if (dialogDisconnect != null)
				dialogDisconnect.show();
		}
	}

	/**
	 * Sex 1 maps to the man string, 2 to the woman string and 3 to both, joined as "woman / man".
	 * A missing value or any other value returns "", which makes the preference section fall back
	 * to its placeholder.
	 */
	private String getDatingGender()
	{
		if (selectedUser.getDatingInformations() != null && selectedUser.getDatingInformations().getSex() != null)
		{
			int sex = selectedUser.getDatingInformations().getSex();
			if (sex == 1)
				return getString(R.string.man);
			else if (sex == 2)
				return getString(R.string.woman);
			else if (sex == 3)
				return getString(R.string.woman) + " / " + getString(R.string.man);
		}

		return "";
	}

	/**
	 * Service types 1 and 3 add the friend string. Types 2 and 3 add the dating type: 2 is
	 * serious, 1 is fun and 3 is serious / fun, joined to any earlier part with " / ". Example:
	 * service 3 with dating type 3 gives friend / serious / fun. Service 2 with no dating type, or
	 * any other service value, gives "".
	 */
	private String getDatingType()
	{
		String datingType = "";

		if (Objects.equals(selectedUser.getServiceType(), 1) || Objects.equals(selectedUser.getServiceType(), 3))
		{
			datingType = getString(R.string.searchTypeFriend);
		}

		if (Objects.equals(selectedUser.getServiceType(), 2) || Objects.equals(selectedUser.getServiceType(), 3))
		{
			if (selectedUser.getDatingInformations() != null && selectedUser.getDatingInformations().getType() != null)
			{
				if (Objects.equals(selectedUser.getDatingInformations().getType(), 2))
				{
					if (!TextUtils.isEmpty(datingType))
					{
						datingType += " / " + getString(R.string.searchTypeSerious);
					}
					else
					{
						datingType = getString(R.string.searchTypeSerious);
					}
				}
				else
				{
					if (Objects.equals(selectedUser.getDatingInformations().getType(), 1))
					{
						if (!TextUtils.isEmpty(datingType))
						{
							datingType += " / " + getString(R.string.searchTypeFun);
						}
						else
						{
							datingType = getString(R.string.searchTypeFun);
						}
					}
					else
					{
						if (Objects.equals(selectedUser.getDatingInformations().getType(), 3))
						{
							if (!TextUtils.isEmpty(datingType))
							{
								datingType += " / " + getString(R.string.searchTypeSerious) + " / " + getString(R.string.searchTypeFun);
							}
							else
							{
								datingType = getString(R.string.searchTypeSerious) + " / " + getString(R.string.searchTypeFun);
							}
						}
					}
				}
			}
		}

		return datingType;
	}
}
