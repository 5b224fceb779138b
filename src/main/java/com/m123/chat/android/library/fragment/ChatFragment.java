/*
 * Builds one page of the chat pager for a single dialog. newInstance packs the dialog, the page
 * positions and the display mode into arguments; onCreate reads them and swaps in the manager's
 * stored dialog when there is one. onCreateView wires the views, the message adapter with its send
 * handler, and the profile child fragment, then loads the other user on a worker thread. Worker
 * threads and manager calls report back through a main-looper handler that holds the fragment
 * weakly and routes each Message to updateView by what or arg1. While the page is resumed, its
 * dialog is the manager's current one and a receiver reacts to chat broadcasts.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.adapter.ChatMessagesAdapter;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.bean.Dialog;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.fragment.dialog.AlbumContentSelectDialogFragment;
import com.m123.chat.android.library.fragment.dialog.MyAdvantagesDialogFragment;
import com.m123.chat.android.library.fragment.dialog.RecordMessageDialogFragment;
import com.m123.chat.android.library.fragment.dialog.ReportAbuseDialogFragment;
import com.m123.chat.android.library.handler.SendMessageHandler;
import com.m123.chat.android.library.utils.AnalyticsUtils;
import com.m123.chat.android.library.utils.PixelUtil;
import com.m123.chat.android.library.utils.UserUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.view.PictureLoader;
import com.makeramen.roundedimageview.RoundedImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One page of the chat pager: the other user's header with the buddy, block and report buttons,
 * then either the profile (ProfileDetailFragment, read mode) or the conversation with its input
 * bar, as the display mode says.
 */
public class ChatFragment extends Fragment {
    /**
     * These arg1 tags tell the worker results apart in updateView. They share arg1 with
     * NOTIFICATION_CAPTCHA_REPORTABUSE_PROFILE, so a new tag must not take that value.
     */
    private static final int MSG_TYPE_USER_LOADED = 1;
    private static final int MSG_TYPE_CONTACT_ADDED = 2;

    private Manager manager;
    private PictureLoader pictureLoader;
    /**
     * Created once per fragment instance. When the view is recreated, initHandler points the
     * existing handler back at this fragment instead of making a new one.
     */
    private WeakRefHandler weakRefHandler;
    private ReceiverMessage receiverMessage;
    /**
     * Stops registerReceiver from registering the same receiver twice between onResume and
     * onPause.
     */
    private boolean isReceiverRegistered = false;

    private Dialog selectedDialog;
    private User otherUser;
    /**
     * This page's index in the pager, passed to the adapter together with visibleDialogPosition so
     * the adapter can compare the two.
     */
    private int dialogPosition;
    private int visibleDialogPosition;
    /**
     * Compared case-insensitively with DISPLAY_MODE_CHAT; any other value, including null, means
     * profile mode.
     */
    private String displayMode;
    /**
     * Stays false until the child profile reports that its map is ready; while it is false,
     * onResume asks the child to load the map.
     */
    private boolean isMapLoaded = false;

    private ChatMessagesAdapter chatMessagesAdapter;
    private SendMessageHandler sendMessageHandler;
    private ProfileDetailFragment profileDetailFragment;

    private RoundedImageView imageViewPhoto;
    private ImageView imageViewStatus, imageViewVip;
    private TextView textViewLogin, textViewAgeCountry, textViewLastCnxDate;
    private Button buttonDisplayMode, buttonBuddy, buttonBlock, buttonAbuse, buttonSend, buttonVoice, buttonPicture;
    private View frameLayoutDetail;
    private LinearLayout linearLayoutChat;
    private ListView listViewChat;
    private EditText editTextMessage;
    private ProgressBar progressBarWait;

    /**
     * The arguments survive fragment recreation, which is why the dialog is stored as a Parcelable
     * rather than kept in a field.
     */
    public static ChatFragment newInstance(Dialog dialog, int dialogPosition, int visibleDialogPosition, String displayMode) {
        ChatFragment fragment = new ChatFragment();
        Bundle args = new Bundle();
        args.putParcelable(Constants.BUNDLE_DATA_DIALOG, dialog);
        args.putInt(Constants.BUNDLE_DATA_DIALOG_POSITION, dialogPosition);
        args.putInt(Constants.BUNDLE_DATA_VISIBLE_DIALOG_POSITION, visibleDialogPosition);
        args.putString(Constants.BUNDLE_DATA_MODE_DISPLAY, displayMode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        manager = ChatApplication.getInstance().getManager();
        if (getArguments() != null) {
            selectedDialog = getArguments().getParcelable(Constants.BUNDLE_DATA_DIALOG);
            dialogPosition = getArguments().getInt(Constants.BUNDLE_DATA_DIALOG_POSITION);
            visibleDialogPosition = getArguments().getInt(Constants.BUNDLE_DATA_VISIBLE_DIALOG_POSITION);
            displayMode = getArguments().getString(Constants.BUNDLE_DATA_MODE_DISPLAY);
        }
        // otherUser comes from the argument dialog and is kept even when the stored dialog
        // replaces selectedDialog below.
        otherUser = selectedDialog.getOtherUser();
        // The manager's own dialog is used when there is one, so the messages sent and received
        // here are the ones the other screens see.
        Dialog storedDialog = manager.getDialog(otherUser.getPersistentId());
        if (storedDialog != null) {
            selectedDialog = storedDialog;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_chat, container, false);
        // The order matters. The picture loader must exist before the adapter and displayUser use
        // it. The handler must exist before the listeners and loadUserData post to it. The views
        // must be found before anything touches them. The child profile must be added before the
        // loaded user arrives.
        initPictureLoader();
        initHandler();
        initComponents(view);
        onClickListener();
        initChatAdapter();
        displayUser();
        updateDisplayMode();
        addProfileDetail();
        loadUserData();
        return view;
    }

    private void initPictureLoader() {
        // With no activity, pictureLoader stays null and later users receive null.
        if (getActivity() != null) {
            pictureLoader = PictureLoader.getInstance(getActivity());
        }
    }

    private void initHandler() {
        if (weakRefHandler == null) {
            weakRefHandler = new WeakRefHandler(this);
        } else {
            // The retargeted handler delivers results that arrive after recreation to this
            // instance.
            weakRefHandler.setTarget(ChatFragment.this);
        }
    }

    private void initComponents(ViewGroup view) {
        imageViewPhoto = view.findViewById(R.id.imageViewPhoto);
        imageViewStatus = view.findViewById(R.id.imageViewStatus);
        imageViewVip = view.findViewById(R.id.imageViewVip);
        textViewLogin = view.findViewById(R.id.textViewLogin);
        textViewAgeCountry = view.findViewById(R.id.textViewAgeCountry);
        textViewLastCnxDate = view.findViewById(R.id.textViewLastCnxDate);
        buttonDisplayMode = view.findViewById(R.id.buttonDisplayMode);
        buttonBuddy = view.findViewById(R.id.buttonBuddy);
        buttonBlock = view.findViewById(R.id.buttonBlock);
        buttonAbuse = view.findViewById(R.id.buttonAbuse);
        frameLayoutDetail = view.findViewById(R.id.detail_frame);
        linearLayoutChat = view.findViewById(R.id.linearLayoutChat);
        listViewChat = view.findViewById(R.id.listViewChat);
        editTextMessage = view.findViewById(R.id.editTextMessage);
        buttonSend = view.findViewById(R.id.buttonSend);
        buttonVoice = view.findViewById(R.id.buttonVoice);
        buttonPicture = view.findViewById(R.id.buttonPicture);
        progressBarWait = view.findViewById(R.id.progressBarWait);
        // The progress bar starts hidden; addContact shows it, and updateView hides it again.
        ViewUtils.activeProgressBar(progressBarWait, false);

        // These views get the application typeface; the temporary list is cleared once it has been
        // applied.
        ArrayList<TextView> textViews = new ArrayList<>(Arrays.asList(textViewLogin, textViewAgeCountry, textViewLastCnxDate,
                buttonDisplayMode, buttonBuddy, buttonBlock, buttonAbuse, editTextMessage, buttonSend, buttonVoice, buttonPicture));
        ViewUtils.updateTypeFace(textViews);
        textViews.clear();
    }

    /**
     * The adapter and the send handler go together, because the handler refreshes the adapter of
     * the dialog it adds the sent message to.
     */
    private void initChatAdapter() {
        // The messages are sorted before the adapter is built, so the first drawing is already in
        // date order.
        selectedDialog.orderbyMessageDate();
        if (getActivity() != null) {
            // The adapter keeps this dialog instance, so whenever selectedDialog is replaced,
            // initChatAdapter must run again, as reloadDialog and the report branch do.
            chatMessagesAdapter = new ChatMessagesAdapter(getActivity(), selectedDialog, manager, dialogPosition, visibleDialogPosition, pictureLoader);
            listViewChat.setAdapter(chatMessagesAdapter);
            sendMessageHandler = new SendMessageHandler(manager, this, chatMessagesAdapter);
        }
    }

    private void displayUser() {
        if (otherUser.getContent() != null) {
            // The profile picture is requested at 90 dp, converted to pixels for the current
            // screen density.
            UserUtils.updateProfilePictureImageView(otherUser, PixelUtil.dpToPx(90), pictureLoader, imageViewPhoto);
        } else {
            UserUtils.updateProfileWithAvatarImageView(otherUser, imageViewPhoto);
        }
        UserUtils.updateStatusImageView(otherUser, imageViewStatus);
        UserUtils.updatePseudoTextView(otherUser, textViewLogin);
        UserUtils.updateLocationAndAgeTextView(otherUser, textViewAgeCountry);
        UserUtils.updateLastConnectionDateTextView(otherUser, textViewLastCnxDate);
        // A VIP bot is shown as a VIP user.
        imageViewVip.setVisibility(otherUser.isVip() || manager.isVIPBot(otherUser) ? View.VISIBLE : View.GONE);
        updateContactButtons();
    }

    private void updateContactButtons() {
        // Each label shows the action a tap would take: remove when the user is already in that
        // list, add otherwise.
        buttonBuddy.setText(manager.isBuddy(otherUser.getPersistentId()) ? R.string.chatBuddyRemove : R.string.chatBuddyAdd);
        buttonBlock.setText(manager.isBlocked(otherUser.getPersistentId()) ? R.string.chatBlockRemove : R.string.chatBlockAdd);
    }

    private boolean isChatMode() {
        // The constant is on the left, so a null displayMode simply gives false.
        return Constants.DISPLAY_MODE_CHAT.equalsIgnoreCase(displayMode);
    }

    private void updateDisplayMode() {
        frameLayoutDetail.setVisibility(isChatMode() ? View.GONE : View.VISIBLE);
        linearLayoutChat.setVisibility(isChatMode() ? View.VISIBLE : View.GONE);
        buttonDisplayMode.setText(isChatMode() ? R.string.chatShowProfile : R.string.chatShowChat);
    }

    /**
     * Title, banner and screen tracking of the page on screen, by display mode.
     */
    private void displayScreen() {
        if (getActivity() != null) {
            // This cast assumes the host activity is a MenuActivity.
            MenuActivity menuActivity = (MenuActivity) getActivity();
            // The banner is hidden in chat mode while the pager is the current screen.
            menuActivity.manageBannerAdVisibility(displayMode);
            if (isChatMode()) {
                menuActivity.setTitle(Html.fromHtml(ChatApplication.getInstance().getString(R.string.discussFragementTitle)));
                AnalyticsUtils.trackScreenView(menuActivity.getFirebaseAnalytics(), AnalyticsUtils.FIREBASE_SCREEN_NAME_CHAT, getClass().getSimpleName());
            } else {
                menuActivity.setTitle(Html.fromHtml(ChatApplication.getInstance().getString(R.string.profileFragmentTitle)));
                AnalyticsUtils.trackScreenView(menuActivity.getFirebaseAnalytics(), AnalyticsUtils.FIREBASE_SCREEN_NAME_PROFILE, getClass().getSimpleName());
            }
        }
    }

    /**
     * The profile is a child fragment filled once the user's data is loaded; it calls
     * setMapLoaded on this fragment.
     */
    private void addProfileDetail() {
        profileDetailFragment = (ProfileDetailFragment) getChildFragmentManager().findFragmentById(R.id.detail_frame);
        // After recreation, the child fragment manager restores the earlier child into
        // detail_frame, so it is reused instead of being added a second time.
        if (profileDetailFragment == null) {
            profileDetailFragment = ProfileDetailFragment.newInstance(otherUser, Constants.PROFILE_ACTION_READ, true);
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.detail_frame, profileDetailFragment)
                    .commit();
        }
    }

    private void loadUserData() {
        // The ISO 3166 alpha-3 country of the current locale (for example "FRA" for a French
        // locale) is read on the main thread before the worker starts.
        final String language = getResources().getConfiguration().locale.getISO3Country();
        new Thread(new Runnable() {
            @Override
            public void run() {
                User user = null;
                try {
                    // On any exception, user stays null, and updateView then falls back to
                    // otherUser.
                    user = manager.getUserData(otherUser, language);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Message msg = new Message();
                msg.arg1 = MSG_TYPE_USER_LOADED;
                msg.obj = user;
                // The message is posted even when loading failed, so the child profile is filled
                // in either case.
                weakRefHandler.sendMessage(msg);
            }
        }).start();
    }

    private void onClickListener() {
        buttonDisplayMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode flips each tap. Only the switch to chat is tracked, with the swipe
                // count taken from the parent pager when there is one.
                if (isChatMode()) {
                    displayMode = Constants.DISPLAY_MODE_PROFILE;
                } else {
                    displayMode = Constants.DISPLAY_MODE_CHAT;
                    if (getActivity() != null && getParentFragment() instanceof ChatPagerFragment) {
                        AnalyticsUtils.trackChatProfileEvent(((MenuActivity) getActivity()).getFirebaseAnalytics(), ((ChatPagerFragment) getParentFragment()).getSwipeCount());
                    }
                }
                updateDisplayMode();
                displayScreen();
            }
        });

        buttonBuddy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (manager.isBuddy(otherUser.getPersistentId())) {
                    // The manager answers on weakRefHandler; updateView then broadcasts
                    // RemoveContactEvent and refreshes the buttons.
                    manager.removeContact(Constants.TYPE_CONTACT_BUDDY, otherUser, weakRefHandler, Constants.NOTIFICATION_BUDDY_DELETED_FROM_LIST);
                } else {
                    addContact(Constants.TYPE_CONTACT_BUDDY);
                }
            }
        });

        buttonBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (manager.isBlocked(otherUser.getPersistentId())) {
                    manager.removeContact(Constants.TYPE_CONTACT_BLOCKED, otherUser, weakRefHandler, Constants.NOTIFICATION_BLOCKED_USER_DELETED_FROM_LIST);
                } else {
                    addContact(Constants.TYPE_CONTACT_BLOCKED);
                }
            }
        });

        buttonAbuse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once the captcha passes, the report comes back as arg1 999017 on the handler.
                if (getActivity() != null) {
                    ((MenuActivity) getActivity()).recaptchaVerification(buttonAbuse, weakRefHandler, true, false, false, null, null);
                }
            }
        });

        buttonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is trimmed, so whitespace-only input is not sent, and the field is
                // cleared only when a message was actually sent.
                String text = editTextMessage.getText().toString().trim();
                if (!TextUtils.isEmpty(text)) {
                    sendMessage(text, null);
                    editTextMessage.setText("");
                }
            }
        });

        buttonVoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    try {
                        // Voice messages come with the voice option or the premium pack; otherwise
                        // the voice option is offered.
                        if (manager.isOptionVoiceSubscribed() || manager.isOptionPremiumSubscribed()) {
                            RecordMessageDialogFragment recordMessageDialogFragment = RecordMessageDialogFragment.newInstance(otherUser);
                            recordMessageDialogFragment.show(fragmentManager, "fragment_record_message");
                        } else {
                            MyAdvantagesDialogFragment myAdvantagesDialogFragment = MyAdvantagesDialogFragment.newInstance(Constants.SUBSCRIPTION_PRODUCT_STORE_OPTIONVOICE, 0);
                            myAdvantagesDialogFragment.show(fragmentManager, "fragment_packs_promo");
                        }
                    } catch (Exception e) {
                        // do nothing
                    }
                }
            }
        });

        buttonPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    try {
                        // The chosen content comes back as an AlbumContentSelectedEvent broadcast,
                        // which ReceiverMessage sends with empty text.
                        AlbumContentSelectDialogFragment albumContentSelectDialogFragment = AlbumContentSelectDialogFragment.newInstance();
                        albumContentSelectDialogFragment.show(getActivity().getSupportFragmentManager(), "fragment_album_content_select");
                    } catch (Exception e) {
                        // do nothing
                    }
                }
            }
        });
    }

    /**
     * The send goes to the manager's current dialog, so this page's dialog is made current first.
     */
    private void sendMessage(String text, Content content) {
        if (sendMessageHandler != null) {
            // Without a send handler (no activity when the adapter was built), the message is
            // silently dropped.
            manager.setCurrentDialog(selectedDialog);
            manager.sendMessage(sendMessageHandler, text, content);
        }
    }

    /**
     * addContact waits for the server, so it runs on a worker thread; the lists are told on the
     * main thread.
     */
    private void addContact(final int contactType) {
        // The progress bar is shown on the main thread before the worker starts; it is hidden when
        // MSG_TYPE_CONTACT_ADDED reaches updateView.
        ViewUtils.activeProgressBar(progressBarWait, true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.arg1 = MSG_TYPE_CONTACT_ADDED;
                // arg2 carries the contact type back to updateView.
                msg.arg2 = contactType;
                try {
                    // Adding to one list takes the user out of the other one.
                    boolean wasInOtherList = contactType == Constants.TYPE_CONTACT_BUDDY ? manager.isBlocked(otherUser.getPersistentId()) : manager.isBuddy(otherUser.getPersistentId());
                    manager.addContact(contactType, otherUser);
                    // obj is set only after addContact returns. If it throws, obj stays null, so
                    // updateView broadcasts nothing but still hides the progress bar and refreshes
                    // the buttons.
                    msg.obj = wasInOtherList;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                weakRefHandler.sendMessage(msg);
            }
        }).start();
    }

    private void sendContactEvent(String action, int contactType) {
        if (getActivity() != null) {
            // The broadcast carries the contact type and the other user's persistent id for any
            // list that shows contacts.
            Intent intent = new Intent(action);
            intent.putExtra(Constants.BUNDLE_DATA_CONTACT_TYPE, contactType);
            intent.putExtra(Constants.BUNDLE_DATA_USER_PERSISTENT_ID, otherUser.getPersistentId());
            getActivity().sendBroadcast(intent);
        }
    }

    /**
     * Follows the manager's dialog with the other user: messages received since are shown, and a
     * dialog stored meanwhile replaces this one.
     */
    private void reloadDialog() {
        Dialog storedDialog = manager.getDialog(otherUser.getPersistentId());
        // The two dialogs are compared by identity. A different stored instance replaces this one
        // and gets a new adapter; the same instance, or none stored, is just re-sorted and
        // redrawn.
        if (storedDialog != null && storedDialog != selectedDialog) {
            selectedDialog = storedDialog;
            initChatAdapter();
        } else if (chatMessagesAdapter != null) {
            selectedDialog.orderbyMessageDate();
            chatMessagesAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Called by the pager when another page comes on screen; only the page on screen marks its
     * messages as read.
     */
    public void updateVisibleDialogPosition(int visibleDialogPosition) {
        // The value is kept even without an adapter, so a later initChatAdapter starts from the
        // latest position.
        this.visibleDialogPosition = visibleDialogPosition;
        if (chatMessagesAdapter != null) {
            chatMessagesAdapter.updateVisibleDialogPosition(visibleDialogPosition);
            chatMessagesAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Called by the child ProfileDetailFragment while its map loads (false) and once it is ready
     * (true).
     */
    public void setMapLoaded(boolean mapLoaded) {
        this.isMapLoaded = mapLoaded;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The manager is fetched again from the application on each resume rather than kept from
        // onCreate.
        manager = ChatApplication.getInstance().getManager();
        reloadDialog();
        // The dialog on screen is the current one: its new messages are not counted as new, and
        // the send handlers store into it.
        manager.setCurrentDialog(selectedDialog);
        registerReceiver();
        displayScreen();
        // The map is loaded only when the child is attached and has not yet reported its map as
        // ready.
        if (!isMapLoaded && profileDetailFragment != null && profileDetailFragment.isAdded()) {
            profileDetailFragment.loadMap();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver();
        // The current dialog is cleared only if it is still this page's; if another page has
        // already become current, it is left alone.
        if (manager.getCurrentDialog() == selectedDialog) {
            manager.setCurrentDialog(null);
        }
    }

    private void registerReceiver() {
        if (getActivity() != null && !isReceiverRegistered) {
            // A single receiver instance takes all six actions, so one unregisterReceiver call
            // removes all of them.
            receiverMessage = new ReceiverMessage();
            getActivity().registerReceiver(receiverMessage, new IntentFilter("com.m123.chat.android.library.UpdateChatMessageAdapterEvent"));
            getActivity().registerReceiver(receiverMessage, new IntentFilter("com.m123.chat.android.library.RecipientDisconnectedEvent"));
            getActivity().registerReceiver(receiverMessage, new IntentFilter("com.m123.chat.android.library.UpdateCurrentDialogEvent"));
            getActivity().registerReceiver(receiverMessage, new IntentFilter("com.m123.chat.android.library.SoundUploadedEvent"));
            getActivity().registerReceiver(receiverMessage, new IntentFilter("com.m123.chat.android.library.ReportAbuseMessageEvent"));
            getActivity().registerReceiver(receiverMessage, new IntentFilter("com.m123.chat.android.library.AlbumContentSelectedEvent"));
            isReceiverRegistered = true;
        }
    }

    private void unregisterReceiver() {
        // The flag is reset only after a successful unregister with an activity present; an
        // IllegalArgumentException for a receiver that is not registered is logged and swallowed.
        if (isReceiverRegistered && receiverMessage != null) {
            try {
                if (getActivity() != null) {
                    getActivity().unregisterReceiver(receiverMessage);
                    isReceiverRegistered = false;
                }
            } catch (IllegalArgumentException illegalArgumentException) {
                illegalArgumentException.printStackTrace();
            }
        }
    }

    /**
     * Only the page on screen is resumed, so only it has its receiver registered.
     */
    public class ReceiverMessage extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || TextUtils.isEmpty(intent.getAction())) {
                return;
            }
            String action = intent.getAction();
            if (action.equals("com.m123.chat.android.library.UpdateChatMessageAdapterEvent")) {
                if (chatMessagesAdapter != null) {
                    chatMessagesAdapter.notifyDataSetChanged();
                    // The list scrolls to the last row so the newest message is visible.
                    listViewChat.setSelection(chatMessagesAdapter.getCount() - 1);
                }
            } else if (action.equals("com.m123.chat.android.library.UpdateCurrentDialogEvent")) {
                reloadDialog();
            } else if (action.equals("com.m123.chat.android.library.RecipientDisconnectedEvent")) {
                // A missing user means the recipient is not connected.
                User userDisconnected = intent.getParcelableExtra(Constants.BUNDLE_DATA_USER_DISCONNECTED);
                // Otherwise the extra's user is compared with otherUser through equals, and a
                // disconnection of any other user is ignored.
                if (userDisconnected == null || userDisconnected.equals(otherUser)) {
                    // Only the local copy is marked offline; the status icon is then redrawn from
                    // it.
                    otherUser.setConnected(false);
                    UserUtils.updateStatusImageView(otherUser, imageViewStatus);
                    String toast = ChatApplication.getInstance().getString(R.string.chatRecipientDisconnected);
                    // The {pseudo} placeholder in the string is replaced by the nickname as
                    // displayed.
                    ViewUtils.alert(toast.replace("{pseudo}", UserUtils.getPseudoToDisplay(otherUser.getNickname())));
                }
            } else if (action.equals("com.m123.chat.android.library.SoundUploadedEvent")) {
                // The recorder leaves the uploaded sound in the manager. Its text is the name of a
                // string resource, which the chat list shows translated.
                List<Content> contents = manager.getContentsUploaded();
                if (contents != null && contents.size() > 0) {
                    // Only the first uploaded content is sent. getResourceEntryName gives the
                    // resource's name, here "chatVoiceMessage", as the text. Clearing the list
                    // afterwards stops the same sound from being sent again on the next broadcast.
                    sendMessage(getResources().getResourceEntryName(R.string.chatVoiceMessage), contents.get(0));
                    manager.setContentsUploaded(null);
                    if (getActivity() != null) {
                        AnalyticsUtils.trackVoiceMessageSentEvent(((MenuActivity) getActivity()).getFirebaseAnalytics());
                    }
                }
            } else if (action.equals("com.m123.chat.android.library.AlbumContentSelectedEvent")) {
                Content content = intent.getParcelableExtra(Constants.BUNDLE_DATA_ALBUM_CONTENT_SELECTED);
                if (content != null) {
                    // An album content is sent with empty text; a broadcast without the extra is
                    // ignored.
                    sendMessage("", content);
                }
            } else if (action.equals("com.m123.chat.android.library.ReportAbuseMessageEvent")) {
                // Reporting a message blocks its sender, takes them out of the buddies and deletes
                // the dialog with them.
                if (otherUser.getPersistentId().equals(intent.getStringExtra(Constants.BUNDLE_DATA_MESSAGE))) {
                    // A new empty dialog with the same user replaces the old one; the adapter is
                    // rebuilt for it, and it is made current so later messages land in it.
                    selectedDialog = new Dialog();
                    selectedDialog.setOtherUser(otherUser);
                    initChatAdapter();
                    manager.setCurrentDialog(selectedDialog);
                    updateContactButtons();
                }
            }
        }
    }

    private static class WeakRefHandler extends Handler {
        private WeakReference<ChatFragment> weakReference;

        private WeakRefHandler(ChatFragment fragment) {
            // Bound to the main looper, so handleMessage runs on the UI thread whichever thread
            // sends the message.
            super(Looper.getMainLooper());
            // The weak reference lets the fragment be collected even while messages are still
            // pending.
            weakReference = new WeakReference<>(fragment);
        }

        private void setTarget(ChatFragment fragment) {
            // The old reference is dropped, so results go only to the new target.
            weakReference.clear();
            weakReference = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            ChatFragment fragment = weakReference.get();
            // Once the fragment has been collected, its messages are dropped.
            if (fragment != null) {
                fragment.updateView(msg);
            }
        }
    }

    private void updateView(Message msg) {
        // A fragment that is no longer added ignores late results, which would otherwise reach its
        // child fragment manager and activity.
        if (!isAdded()) {
            return;
        }
        // removeContact answers with the what it was given; the other messages use arg1.
        if (msg.what == Constants.NOTIFICATION_BUDDY_DELETED_FROM_LIST) {
            sendContactEvent("com.m123.chat.android.library.RemoveContactEvent", Constants.TYPE_CONTACT_BUDDY);
            updateContactButtons();
        } else if (msg.what == Constants.NOTIFICATION_BLOCKED_USER_DELETED_FROM_LIST) {
            sendContactEvent("com.m123.chat.android.library.RemoveContactEvent", Constants.TYPE_CONTACT_BLOCKED);
            updateContactButtons();
        } else if (msg.arg1 == MSG_TYPE_USER_LOADED) {
            if (profileDetailFragment != null) {
                // The child was added with an asynchronous commit, so pending transactions are run
                // first to give it a view. If it still has none, the loaded data is dropped.
                getChildFragmentManager().executePendingTransactions();
                if (profileDetailFragment.getView() != null) {
                    profileDetailFragment.lazyLoadUserData(msg.obj != null ? (User) msg.obj : otherUser);
                }
            }
        } else if (msg.arg1 == MSG_TYPE_CONTACT_ADDED) {
            ViewUtils.activeProgressBar(progressBarWait, false);
            int contactType = msg.arg2;
            // A true obj means the user was in the other list, which addContact left. Example:
            // adding a buddy who was blocked broadcasts RemoveContactEvent with
            // TYPE_CONTACT_BLOCKED, then AddContactEvent with TYPE_CONTACT_BUDDY.
            if (msg.obj != null && (Boolean) msg.obj) {
                sendContactEvent("com.m123.chat.android.library.RemoveContactEvent", contactType == Constants.TYPE_CONTACT_BUDDY ? Constants.TYPE_CONTACT_BLOCKED : Constants.TYPE_CONTACT_BUDDY);
            }
            if (msg.obj != null) {
                sendContactEvent("com.m123.chat.android.library.AddContactEvent", contactType);
            }
            updateContactButtons();
        } else if (msg.arg1 == Constants.NOTIFICATION_CAPTCHA_REPORTABUSE_PROFILE) {
            if (getActivity() != null) {
                try {
                    // The dialog reports the profile itself, so no message is passed.
                    ReportAbuseDialogFragment reportAbuseFragment = ReportAbuseDialogFragment.newInstance(otherUser, null);
                    reportAbuseFragment.show(getActivity().getSupportFragmentManager(), "fragment_reportabuse_profile");
                } catch (Exception e) {
                    // do nothing
                }
            }
        }
    }
}
