/*
 * Shows one list of users for the tab whose contact type comes from the arguments. onCreateView
 * builds the views and starts loadContacts, whose worker thread posts the result to a main-looper
 * handler that holds the fragment only weakly. updateView then shows either the empty text or the
 * list through an adapter built once the lifecycle is at least CREATED. Deletions go through
 * manager.removeContact on the same handler and are announced by broadcast. A receiver registered
 * from onResume to onPause applies add and remove broadcasts for the same contact type.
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
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.adapter.ContactAdapter;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Dialog;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.listener.OnCustomItemClickListener;
import com.m123.chat.android.library.utils.AnalyticsUtils;
import com.m123.chat.android.library.utils.PictureUtils;
import com.m123.chat.android.library.utils.PixelUtil;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.view.PictureLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Tab of the contacts screen listing the buddies (TYPE_CONTACT 0) or the blocked users (1). A
 * horizontal swipe on a row uncovers its delete button; a tap opens the user's profile in the
 * chat pager.
 */
public class ContactFragment extends Fragment implements OnCustomItemClickListener {
    /**
     * This value, 0, equals the default arg1 of any Message. That is why updateView tests the
     * removal codes in what before testing this one.
     */
    private static final int MSG_TYPE_END_LOADING = 0;
    /** Same thresholds, in pixels, as the conversations' swipe. */
    private static final int MIN_MOVE = 30;
    private static final int MIN_SWIPE = 200;

    private Manager manager;
    private int typeContact;
    private ListView listViewContact;
    private TextView textViewNoContact;
    private ProgressBar progressBarWait;
    private List<User> contacts = new ArrayList<>();
    private ContactAdapter contactAdapter;
    private PictureLoader pictureProfileLoader;
    private WeakRefHandler weakRefHandler;
    private ReceiverMessage receiverMessage;
    private boolean isReceiverRegistered = false;
    /**
     * Position where the last touch went down, kept from ACTION_DOWN until ACTION_UP in the list's
     * touch listener.
     */
    private float downX, downY;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        manager = ChatApplication.getInstance().getManager();
        if (getArguments() != null) {
            typeContact = getArguments().getInt(Constants.BUNDLE_DATA_TYPE_CONTACT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_contact, container, false);
        initPictureLoader();
        initComponents(view);
        initListView();
        // The handler must exist before loadContacts, because its worker thread posts to it; the
        // picture loader above is likewise needed by that thread for preloading.
        initHandler();
        loadContacts();
        return view;
    }

    private void initPictureLoader() {
        if (getActivity() != null) {
            pictureProfileLoader = PictureLoader.getInstance(getActivity());
        }
    }

    private void initComponents(ViewGroup view) {
        listViewContact = view.findViewById(R.id.listViewContact);
        textViewNoContact = view.findViewById(R.id.textViewNoContact);
        progressBarWait = view.findViewById(R.id.progressBarWait);
        // The empty message stays hidden until a load or a removal leaves no users.
        textViewNoContact.setVisibility(View.GONE);

        ArrayList<TextView> textViewArrayList = new ArrayList<>();
        textViewArrayList.add(textViewNoContact);
        ViewUtils.updateTypeFace(textViewArrayList);
        textViewArrayList.clear();
    }

    private void initListView() {
        listViewContact.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // A row showing its delete button does not open the profile.
                if (position < contacts.size() && !contacts.get(position).isSelectedForDeletionBySwipe()) {
                    goToChatFragment(position);
                }
            }
        });

        // The touches are only watched, never consumed, so taps and scrolls work as usual.
        listViewContact.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getX();
                        downY = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        // Both distances are measured from the down point. Moving from x 50 to x
                        // 300 with 10 px of vertical drift marks the row; moving from 50 to 200
                        // does not, since 150 is below 200.
                        if (Math.abs(event.getX() - downX) >= MIN_SWIPE && Math.abs(event.getY() - downY) < MIN_MOVE) {
                            // The row is looked up at the down point, because the finger may end
                            // on another row or outside the list.
                            int position = listViewContact.pointToPosition((int) downX, (int) downY);
                            if (position != ListView.INVALID_POSITION && position < contacts.size() && contactAdapter != null) {
                                // The flag is kept on the User itself, so it survives the adapter
                                // redrawing its rows.
                                contacts.get(position).setSelectedForDeletionBySwipe(true);
                                contactAdapter.notifyDataSetChanged();
                            }
                        }
                        break;
                }
                return false;
            }
        });
    }

    private void goToChatFragment(int position) {
        // Every contact becomes a page, in list order, so the tapped position is also the index of
        // the user's page. Swiping in the pager then walks through the other contacts.
        ArrayList<Dialog> listDialog = new ArrayList<>();
        for (User user : contacts) {
            listDialog.add(manager.getDialog(user));
        }

        // The pager opens in profile mode. The 10 is only handed back to NavigationUtils when Back
        // is pressed there.
        ChatPagerFragment fragment = ChatPagerFragment.newInstance(listDialog, position, 10, "PROFILE");
        if (getActivity() != null) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            // This tab lives inside the contacts screen, which is the fragment to hide.
            Fragment shownFragment = getParentFragment() != null ? getParentFragment() : ContactFragment.this;
            // commit throws IllegalStateException once the activity's state has been saved. The
            // retry uses commitAllowingStateLoss and leaves the current screen unhidden.
            try {
                fragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right)
                        .hide(shownFragment)
                        .add(R.id.content_frame, fragment)
                        .addToBackStack(null)
                        .commit();
            } catch (IllegalStateException e) {
                fragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right)
                        .add(R.id.content_frame, fragment)
                        .addToBackStack(null)
                        .commitAllowingStateLoss();
            }
        }
    }

    private void initHandler() {
        // A rebuilt view reuses the existing handler, pointing it at this instance, so a load or
        // removal still in flight reports to the current views.
        if (weakRefHandler == null) {
            weakRefHandler = new WeakRefHandler(ContactFragment.this);
        } else {
            weakRefHandler.setTarget(ContactFragment.this);
        }
    }

    /**
     * getContacts waits for the server, so it runs on a worker thread; the list comes back in the
     * message.
     */
    private void loadContacts() {
        ViewUtils.activeProgressBar(progressBarWait, true);
        // getResources needs the fragment to be attached, so the country is read before the thread
        // starts and only the string is captured.
        final String language = getResources().getConfiguration().locale.getISO3Country();
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<User> users = null;
                try {
                    users = manager.getContacts(typeContact, language);
                    // A failure is only logged, and the message is sent anyway: it carries null if
                    // getContacts threw, or the list if only the 90 dp preload failed.
                    if (users != null && users.size() > 0) {
                        PictureUtils.preLoadProfilePicture(pictureProfileLoader, users, PixelUtil.dpToPx(90));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Message msg = new Message();
                msg.arg1 = MSG_TYPE_END_LOADING;
                msg.obj = users;
                // The handler is bound to the main looper, so updateView runs on the UI thread
                // even though the message is sent from the worker.
                weakRefHandler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Delete button of a swiped row: the user leaves the list (on the server too for VIP users),
     * and the answer comes back on the handler.
     */
    @Override
    public void OnDeleteItemClick(View view, int position) {
        // An index past the current list is ignored, for instance after a removal shrank it. Only
        // a row that was already swiped open can be deleted.
        if (position < contacts.size()) {
            User user = contacts.get(position);
            if (user.isSelectedForDeletionBySwipe()) {
                // The notification code depends on the tab and comes back as msg.what, where
                // updateView accepts either value.
                manager.removeContact(typeContact, user, weakRefHandler,
                        typeContact == Constants.TYPE_CONTACT_BLOCKED ? Constants.NOTIFICATION_BLOCKED_USER_DELETED_FROM_LIST : Constants.NOTIFICATION_BUDDY_DELETED_FROM_LIST);
            }
        }
    }

    private static class WeakRefHandler extends Handler {
        /**
         * Only a weak reference is held, so a queued message cannot keep a destroyed fragment
         * alive; messages arriving after the fragment is collected are dropped.
         */
        private WeakReference<ContactFragment> weakReference;

        private WeakRefHandler(ContactFragment fragment) {
            super(Looper.getMainLooper());
            weakReference = new WeakReference<>(fragment);
        }

        private void setTarget(ContactFragment fragment) {
            this.weakReference.clear();
            this.weakReference = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            ContactFragment fragment = weakReference.get();
            if (fragment != null) {
                fragment.updateView(msg);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void updateView(Message msg) {
        // removeContact answers with the what it was given; the loading end uses arg1.
        if (msg.what == Constants.NOTIFICATION_BUDDY_DELETED_FROM_LIST || msg.what == Constants.NOTIFICATION_BLOCKED_USER_DELETED_FROM_LIST) {
            // msg.obj must be the removed User, and its persistent id drives both the local
            // removal and the broadcast.
            User user = (User) msg.obj;
            removeUser(user.getPersistentId());
            if (getActivity() != null) {
                // While this fragment's own receiver is registered it gets this broadcast too, and
                // finds the user already removed.
                Intent intent = new Intent("com.m123.chat.android.library.RemoveContactEvent");
                intent.putExtra(Constants.BUNDLE_DATA_CONTACT_TYPE, typeContact);
                intent.putExtra(Constants.BUNDLE_DATA_USER_PERSISTENT_ID, user.getPersistentId());
                getActivity().sendBroadcast(intent);
            }
        } else if (msg.arg1 == MSG_TYPE_END_LOADING) {
            ViewUtils.activeProgressBar(progressBarWait, false);
            // A null list, which is what a failed load sends, is shown as an empty list.
            contacts = msg.obj != null ? (List<User>) msg.obj : new ArrayList<User>();
            if (contacts.size() == 0) {
                showNoContact();
            } else {
                // Each load creates a fresh listener whose started flag is false, so a reload
                // builds a new adapter over the replaced list.
                AddAdapterListener addAdapterListener = new AddAdapterListener();
                addAdapterListener.initializeAdapter();
                // If the lifecycle is not yet CREATED, the ON_CREATE callback sets up the adapter.
                getLifecycle().addObserver(addAdapterListener);
            }
        }
    }

    private void removeUser(String persistentId) {
        Iterator<User> iterator = contacts.iterator();
        while (iterator.hasNext()) {
            User user = iterator.next();
            // Users with an empty id never match. Every user with the given id is removed, so
            // duplicates all go, and the adapter is refreshed after each removal.
            if (!TextUtils.isEmpty(user.getPersistentId()) && user.getPersistentId().equals(persistentId)) {
                iterator.remove();
                if (contactAdapter != null) {
                    contactAdapter.notifyDataSetChanged();
                }
            }
        }
        // This is checked even when nothing matched, so an empty list shows its message again.
        if (contacts.size() == 0) {
            showNoContact();
        }
    }

    private void showNoContact() {
        // Blocked users get contactNoBlocked; every other contact type gets contactNoBuddy.
        textViewNoContact.setText(ChatApplication.getInstance().getString(typeContact == Constants.TYPE_CONTACT_BLOCKED ? R.string.contactNoBlocked : R.string.contactNoBuddy));
        textViewNoContact.setVisibility(View.VISIBLE);
        listViewContact.setVisibility(View.GONE);
    }

    public class AddAdapterListener implements LifecycleObserver {
        /**
         * Guards against building the adapter twice, once directly and once from the lifecycle
         * callback.
         */
        private boolean started = false;

        @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
        void onCreate() {
            initializeAdapter();
        }

        void initializeAdapter() {
            if (!started && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
                started = true;
                // The adapter shares the same list object as contacts, so removeUser's edits
                // appear after notifyDataSetChanged. The fragment is passed in to receive the
                // delete-button clicks.
                contactAdapter = new ContactAdapter(contacts, getActivity(), manager, pictureProfileLoader, ContactFragment.this);
                listViewContact.setAdapter(contactAdapter);
                contactAdapter.notifyDataSetChanged();
                textViewNoContact.setVisibility(View.GONE);
                listViewContact.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Contact changes made elsewhere, in the chat pager for instance: an added user reloads the
     * list, a removed one leaves it.
     */
    public class ReceiverMessage extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // getInt returns 0 when the type extra is missing, so an intent without that extra is
            // treated as contact type 0.
            if (intent != null && intent.getAction() != null && intent.getExtras() != null
                    && intent.getExtras().getInt(Constants.BUNDLE_DATA_CONTACT_TYPE) == typeContact) {
                if (intent.getAction().equals("com.m123.chat.android.library.AddContactEvent")) {
                    // An addition triggers a full reload from the server rather than a local
                    // insert.
                    loadContacts();
                } else if (intent.getAction().equals("com.m123.chat.android.library.RemoveContactEvent")) {
                    removeUser(intent.getExtras().getString(Constants.BUNDLE_DATA_USER_PERSISTENT_ID));
                }
            }
        }
    }

    private void registerReceiver() {
        // The flag stops a second registration while already registered. One receiver instance
        // listens for both actions.
        if (getActivity() != null && !isReceiverRegistered) {
            receiverMessage = new ReceiverMessage();
            getActivity().registerReceiver(receiverMessage, new IntentFilter("com.m123.chat.android.library.AddContactEvent"));
            getActivity().registerReceiver(receiverMessage, new IntentFilter("com.m123.chat.android.library.RemoveContactEvent"));
            isReceiverRegistered = true;
        }
    }

    private void unregisterReceiver() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; that exception is caught and logged.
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

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            AnalyticsUtils.trackScreenView(((MenuActivity) getActivity()).getFirebaseAnalytics(), AnalyticsUtils.FIREBASE_SCREEN_NAME_CONTACTS, getClass().getSimpleName());
        }
        // The manager is fetched again on every resume, replacing the one taken in onCreate.
        manager = ChatApplication.getInstance().getManager();
        registerReceiver();
        if (getActivity() != null) {
            ((MenuActivity) getActivity()).isRatingDialogReady();
            ((MenuActivity) getActivity()).displayInterstitial();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Receiving stops in onPause, so add or remove broadcasts sent while this tab is paused
        // are not applied to it.
        unregisterReceiver();
    }
}
