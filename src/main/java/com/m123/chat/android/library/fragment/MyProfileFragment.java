/*
 * Shows the signed-in user's own profile. When the view is created, two background threads start:
 * one refreshes the user's data through the manager, and one asks whether the profile picture is
 * censored. Each thread posts a Message whose arg1 picks a branch in updateView, which runs on the
 * main thread through a handler that holds the fragment only weakly. The data branch fills in the
 * pictures and the name, wires the picture views to the picture dialog and embeds a
 * ProfileDetailFragment. The censored branch may show a tips dialog. A receiver registered in
 * onResume and removed in onPause reacts to picture upload and delete events.
 */
package com.m123.chat.android.library.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.fragment.dialog.ContentDialogFragment;
import com.m123.chat.android.library.utils.AnalyticsUtils;
import com.m123.chat.android.library.utils.DialogUtils;
import com.m123.chat.android.library.utils.PixelUtil;
import com.m123.chat.android.library.utils.UserUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.view.PictureLoader;
import com.makeramen.roundedimageview.RoundedImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

public class MyProfileFragment extends Fragment {

    /**
     * Message codes carried in Message.arg1, set by the worker threads and matched by the switch
     * in updateView.
     */
    private static final int MSG_LOAD_DATA_USER = 1;
    private static final int MSG_PROFILE_PICTURE_CENSORED = 2;

    // Layout

    private RoundedImageView imageViewProfil;
    private ImageView imageViewProfilPictureEdit;
    private TextView textViewLogin;
    private ProgressBar progressBarWait;
    private ImageView backgroundProfileImageView;

    // Data

    private User selectedUser;

    /**
     * Fetched in onCreate and again in each onResume; both worker threads call it without a null
     * check, so a null manager makes them throw into their catch and post nothing.
     */
    private Manager manager;

    /**
     * Keeps onResume from registering twice; it is set only after both filters are registered and
     * cleared only when unregistering succeeds.
     */
    private boolean isReceiverRegistered = false;
    private ReceiverMessage receiverMessage;

    /**
     * Stays null if no activity is attached when the view is created; it is handed to UserUtils
     * when pictures are loaded.
     */
    private PictureLoader pictureProfileLoader;

    // Preferences

    private AppPreferences appPreferences;

    // Handler

    private Handler handler;

    /**
     * Inner class including WeakReference
     */
    private static class WeakRefHandler extends Handler {

        /**
         * A weak reference means a queued message does not keep a destroyed fragment alive; once
         * the reference is cleared, handleMessage drops the message.
         */
        private WeakReference<MyProfileFragment> weakReference;

        /**
         * Bound to the main looper, so updateView runs on the UI thread even though the messages
         * are sent from worker threads.
         */
        private WeakRefHandler(MyProfileFragment fragment) {
            super(Looper.getMainLooper());
            weakReference = new WeakReference<>(fragment);
        }

        /**
         * Used when initHandler runs again for a recreated view, so the existing handler delivers
         * to this instance rather than to an old target.
         */
        private void setTarget(MyProfileFragment fragment) {
            weakReference.clear();
            weakReference = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            MyProfileFragment fragment = weakReference.get();
            if (fragment != null) {
                fragment.updateView(msg);
            }
        }
    }

    /**
     * Init the view
     */
    public static MyProfileFragment newInstance(int rootFragment) {
        MyProfileFragment fragment = new MyProfileFragment();
        Bundle args = new Bundle();
        args.putInt("ROOT_FRAGMENT", rootFragment);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // manager
        manager = ChatApplication.getInstance().getManager();

        // check manager user
        if (manager != null) {
            // Initial user taken from the manager; it stays null if the manager is null and is
            // replaced later by the result of getUserData.
            selectedUser = manager.getUser();
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        // The host is cast to MenuActivity here and below, so any other host activity would throw
        // ClassCastException.
        if (getActivity() != null) {
            // Analytics
            AnalyticsUtils.trackScreenView(((MenuActivity) getActivity()).getFirebaseAnalytics(), "Profile Settings",getClass().getSimpleName());
        }

        // manager
        manager = ChatApplication.getInstance().getManager();

        // Preferences
        appPreferences = new AppPreferences(ChatApplication.getContext());

        // check if the ratingDialog is available
        if (getActivity() != null) {
            ((MenuActivity) getActivity()).isRatingDialogReady();
            ((MenuActivity) getActivity()).manageBannerAdVisibility();
            ((MenuActivity) getActivity()).displayInterstitial();
        }

        // Instanciate receiver
        receiverMessage = new ReceiverMessage();

        // Listen to events
        if ((getActivity() != null) && !isReceiverRegistered) {
            // The same receiver is registered with two filters; the single unregisterReceiver call
            // in unregisterReceiver removes both registrations.
            getActivity().registerReceiver(receiverMessage, new IntentFilter("com.m123.chat.android.library.PictureProfileUploadEvent"));
            getActivity().registerReceiver(receiverMessage, new IntentFilter("com.m123.chat.android.library.PictureProfileDeleteEvent"));
            isReceiverRegistered = true;
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver();
    }

    /**
     * Unregister receiver
     */
    private void unregisterReceiver() {
        try {
            // The flag is checked so that onPause before a successful registration does not try to
            // remove a receiver that was never added.
            if (null != receiverMessage && isReceiverRegistered && getActivity() != null) {
                getActivity().unregisterReceiver(receiverMessage);
                isReceiverRegistered = false;
            }
        } catch (IllegalArgumentException e) {
            // Android throws IllegalArgumentException for a receiver that is not registered; it is
            // printed, and the flag stays true.
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment framework adds the returned view
        // to the container itself.
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_my_profile, container, false);

        // set menu
        setHasOptionsMenu(true);

        // Components
        initComponents(v);
        // The views, loader and handler must exist before updateSelectedUser starts, because its
        // message goes through getHandler and then touches these views and the loader.
        initPictureLoader();
        initHandler();

        // update user
        updateSelectedUser();

        // update title
        if (getActivity() != null) {
            // The title is upper-cased and wrapped in bold markup that Html.fromHtml turns into
            // styled text.
            String title = getString(R.string.settingsMyProfileLabel).toUpperCase();
            getActivity().setTitle(Html.fromHtml("<b>" + title + "<b>"));
        }

        // check profile picture is censored
        getProfilePictureCensored();

        return v;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Disables the activity's overflow menu item every time the options menu is prepared while
        // this fragment is showing.
        if (getActivity() != null ) {
            ((MenuActivity) getActivity()).setEnabledMenu( R.id.menu_overflow , false);
        }
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Add profile detail
     */
    private void addFragmentDetail() {
        // Built from selectedUser as it stands after the background refresh, since this runs only
        // from the MSG_LOAD_DATA_USER branch.
        ProfileDetailFragment fragment = ProfileDetailFragment.newInstance(selectedUser, 1, false);
        FragmentManager fragmentManager = null;
        try {
            // getChildFragmentManager throws when the fragment is not attached; the catch turns
            // that into null, and the embed is then skipped.
            fragmentManager = getChildFragmentManager();
        } catch (Exception e) {
            fragmentManager = null;
        }

        if (null != fragmentManager) {
            try {
                try {
                    // commit throws IllegalStateException once the host has saved its state; the
                    // retry with commitAllowingStateLoss still embeds the detail but may be lost
                    // on restore, and any other failure is ignored.
                    fragmentManager.beginTransaction()
                            .replace(R.id.detail_frame, fragment)
                            .commit();
                } catch (IllegalStateException e) {
                    fragmentManager.beginTransaction()
                            .replace(R.id.detail_frame, fragment)
                            .commitAllowingStateLoss();
                }
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Init cells
     */
    private void initComponents(ViewGroup v) {
        // views
        backgroundProfileImageView = (ImageView) v.findViewById(R.id.backgroundProfileImageView);
        imageViewProfil = (RoundedImageView) v.findViewById(R.id.imageViewProfil);
        imageViewProfilPictureEdit = (ImageView) v.findViewById(R.id.imageViewProfilPictureEdit);
        textViewLogin = (TextView) v.findViewById(R.id.textViewLogin);

        // progressbar
        progressBarWait = (ProgressBar) v.findViewById(R.id.progressBarWait);
        // Hidden at first; the two background loaders show it again when they start.
        ViewUtils.activeProgressBar(progressBarWait, false);

        // update font
        ArrayList<TextView> arrayListTextView = new ArrayList<TextView>();
        arrayListTextView.add(textViewLogin);
        ViewUtils.updateTypeFace(arrayListTextView);
        arrayListTextView.clear();
    }

    /**
     * Init picture loader
     */
    private void initPictureLoader() {
        if (getActivity() != null) {
            pictureProfileLoader = PictureLoader.getInstance(getActivity());
        }
    }

    /**
     * Init handler
     */
    private void initHandler() {
        // The handler outlives view recreation, so it is created once and later only retargeted.
        if (null == handler) {
            handler = new WeakRefHandler(this);
        } else {
            ((WeakRefHandler) handler).setTarget(this);
        }
    }

    /**
     * Update view
     */
    private void updateView(Message msg) {
        if (null != msg) {
            // arg1 picks the branch; any other value is ignored.
            switch (msg.arg1) {
                case MSG_LOAD_DATA_USER:
                    // update view
                    ViewUtils.activeProgressBar(progressBarWait, false);

                    // update user picture profile
                    Intent intent = new Intent("com.m123.chat.android.library.PictureProfileMenuUpdate");
                    if (getActivity() != null) {
                        getActivity().sendBroadcast(intent);
                    }
                    // Views are filled before the detail fragment is embedded; both read the
                    // refreshed selectedUser.
                    loadUserData();
                    addFragmentDetail();
                    break;
                case MSG_PROFILE_PICTURE_CENSORED:
                    if (getActivity() != null) {
                        // The property is written as false whenever this result arrives; only the
                        // dialog below depends on the value in msg.obj.
                        AnalyticsUtils.updateUserProperty(((MenuActivity) getActivity()).getFirebaseAnalytics(), "user_with_photo", Boolean.FALSE.toString());
                    }
                    ViewUtils.activeProgressBar(progressBarWait, false);
                    // msg.obj holds the Boolean boxed by the worker thread and is unboxed here.
                    if ((boolean) msg.obj) {
                        displayProfilePictureCensoredDialog();
                    }
                    break;
            }
        }
    }

    /**
     * Update selected user
     */
    private void updateSelectedUser() {
        // Without this check getResources would fail at once; if the fragment is detached before
        // the thread runs, getResources throws, the catch prints it, no message is sent and the
        // progress bar stays visible.
        if (isAdded()) {
            ViewUtils.activeProgressBar(progressBarWait, true);
            // load data for the current user
            Thread loadDemandsThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // get user data
                        selectedUser = manager.getUserData(selectedUser, getResources().getConfiguration().locale.getISO3Country());
                        // send message
                        Message message = new Message();
                        message.arg1 = MSG_LOAD_DATA_USER;
                        getHandler().sendMessage(message);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            loadDemandsThread.start();
        }
    }

    /**
     * Get profile picture censored
     */
    private void getProfilePictureCensored() {
        // Same guard and threading pattern as updateSelectedUser, but the result travels in
        // msg.obj.
        if (isAdded()) {
            ViewUtils.activeProgressBar(progressBarWait, true);
            // check the censorship state in background
            Thread loadDemandsThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // get censorship state
                        boolean isProfilePictureCensored = manager.isProfilePictureCensored();
                        // send message
                        Message message = new Message();
                        message.arg1 = MSG_PROFILE_PICTURE_CENSORED;
                        message.obj = isProfilePictureCensored;
                        getHandler().sendMessage(message);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            loadDemandsThread.start();
        }
    }

    /**
     * Load user data
     */
    private void loadUserData() {
        // With no user loaded, the views and click listeners are left untouched.
        if (selectedUser != null) {
            if (selectedUser.getContent() != null) {
                // Target height in pixels for both image loads, derived from 90 dp.
                int height = PixelUtil.dpToPx(90);
                // Picture profil
                UserUtils.updateProfilePictureImageView(selectedUser, height, pictureProfileLoader, imageViewProfil);
                UserUtils.updateProfilePictureImageView(selectedUser, height, pictureProfileLoader, backgroundProfileImageView);
            } else {
                // Without picture content, only the round view gets the avatar; the background
                // view keeps whatever it had.
                UserUtils.updateProfileWithAvatarImageView(selectedUser, imageViewProfil);
            }

            // Listeners are set again on each data load. Opening the picture dialog resets the
            // hide preference to false, so a later censorship result can show the tips dialog
            // again.
            imageViewProfil.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // update preferences
                    appPreferences.setBooleanPrefs("PREFERENCES_PROFILE_PICTURE_CENSORED_NOT_SHOW", false);

                    // display fragment picture
                    if (getActivity() != null) {
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        try {
                            // Showing the dialog can throw once the activity state is saved; the
                            // failure is swallowed and nothing opens.
                            ContentDialogFragment.newInstance().show(fragmentManager, "fragment_picture_profile");
                        } catch (Exception e) {
                            // do nothing
                        }
                    }
                }
            });

            imageViewProfilPictureEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // update preferences
                    appPreferences.setBooleanPrefs("PREFERENCES_PROFILE_PICTURE_CENSORED_NOT_SHOW", false);

                    // display fragment picture
                    if (getActivity() != null) {
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        try {
                            ContentDialogFragment.newInstance().show(fragmentManager, "fragment_picture_profile");
                        } catch (Exception e) {
                            // do nothing
                        }
                    }
                }
            });

            // update profile textView
            UserUtils.updatePseudoTextView(selectedUser, textViewLogin);
        }
    }

    /**
     * Display profile picture is censored dialog
     */
    private void displayProfilePictureCensoredDialog() {
        // check if has to display
        if (!appPreferences.getBooleanPrefs("PREFERENCES_PROFILE_PICTURE_CENSORED_NOT_SHOW")) {
            // Get the layout inflater
            LayoutInflater inflater = getLayoutInflater();

            // inflate and set the layout for the dialog
            // pass null as the parent view because its going in the dialog layout
            View view = inflater.inflate(R.layout.alertdialog_tips, null);

            // textView
            // message
            TextView textViewMessage = (TextView) view.findViewById(R.id.textViewMessage);
            textViewMessage.setText(ChatApplication.getInstance().getString(R.string.dialogMyProfilePictureProfileCensoredDescription));

            // not show
            final CheckBox checkBoxNotShow = (CheckBox) view.findViewById(R.id.checkBoxNotShow);
            TextView textViewNotShow = (TextView) view.findViewById(R.id.textViewNotShow);
            textViewNotShow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the label toggles the checkbox, so the whole line acts as one
                    // control.
                    checkBoxNotShow.setChecked(!checkBoxNotShow.isChecked());
                }
            });

            // update font
            ArrayList<TextView> arrayListTextView = new ArrayList<TextView>(Arrays.asList(textViewMessage, textViewNotShow));
            ViewUtils.updateTypeFace(arrayListTextView);
            arrayListTextView.clear();

            // Build an AlertDialog
            String title = getString(R.string.dialogMyProfilePictureProfileCensoredTitle);
            String cancelLabel = getString(R.string.cancel);
            String linkLabel = getString(R.string.dialogMyProfilePictureProfileCensoredLink);

            // Tied to the cancel label: it saves the checkbox state as the hide preference, then
            // closes the dialog.
            DialogInterface.OnClickListener onClickListenerPositive = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // update preferences
                    appPreferences.setBooleanPrefs("PREFERENCES_PROFILE_PICTURE_CENSORED_NOT_SHOW", checkBoxNotShow.isChecked());
                    dialog.cancel();
                }
            };

            // Tied to the link label: it saves the checkbox state, then opens the terms of use in
            // a browser.
            DialogInterface.OnClickListener onClickListenerNegative = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // update preferences
                    appPreferences.setBooleanPrefs("PREFERENCES_PROFILE_PICTURE_CENSORED_NOT_SHOW", checkBoxNotShow.isChecked());

                    // go to term of use link
                    String brandName = getString(R.string.app_name);
                    // Each "{brand}" in the link template is replaced with the app name before it
                    // is parsed as a Uri.
                    String url = getString(R.string.termOfUseLink).replace("{brand}", brandName);
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);
                }
            };

            // create the dialog
            AlertDialog customDialog = DialogUtils.createCustomMapAlertDialog(getActivity(), title, view, linkLabel, onClickListenerNegative, cancelLabel, onClickListenerPositive);

            // DialogUtils may return null, in which case nothing is shown.
            if (null != customDialog) {
                customDialog.show();
            }
        }

    }

    // Receiver

    public class ReceiverMessage extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Events that arrive without a host activity or an action are ignored.
            if (getActivity() != null && intent != null && intent.getAction() != null) {
                // Title reset from the plain label string, not upper-cased as in onCreateView.
                getActivity().setTitle(Html.fromHtml(ChatApplication.getInstance().getString(R.string.settingsMyProfileLabel)));
                // An upload only triggers a notice; the refreshed picture is expected through the
                // later data load or the menu update.
                if (intent.getAction().equals("com.m123.chat.android.library.PictureProfileUploadEvent")) {
                    // Display message
                    ViewUtils.alert(ChatApplication.getInstance().getString(R.string.textViewImageCaptureUploaded));
                } else if (intent.getAction().equals("com.m123.chat.android.library.PictureProfileDeleteEvent")) {
                    // update manager user
                    manager.getUser().setContent(null);
                    backgroundProfileImageView.setBackgroundColor(ChatApplication.getInstance().getResources().getColor(R.color.general_view));
                    // update imageView
                    UserUtils.updateProfileWithAvatarImageView(selectedUser, imageViewProfil);
                    // send message to update menu
                    Intent updatePictureProfileIntent = new Intent("com.m123.chat.android.library.PictureProfileMenuUpdate");
                    // Tells the menu to drop its copy of the deleted picture.
                    getActivity().sendBroadcast(updatePictureProfileIntent);
                }
            }
        }
    }

    // Getter

    private Handler getHandler() {
        // Called from the worker threads; the handler is always created in onCreateView before
        // either thread starts.
        return handler;
    }
}
