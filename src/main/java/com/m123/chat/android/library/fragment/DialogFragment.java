/*
 * Shows the user's ongoing conversations in a RecyclerView, with up to two native ad slots mixed
 * in. A tap opens the conversation in a pager. Conversations can be deleted in two ways: select
 * several with a long press and confirm in a bottom bar, or swipe one row to reveal its own
 * buttons. The adapter, the click listener and the swipe detector all share the `objects` list and
 * the `actionInProgress` mode. While any mode other than `NO_ACTION` is active, the broadcast
 * receiver is unregistered so new messages cannot rebuild the list under the user. Delete requests
 * go through the manager with a main-looper handler, and their results come back to `updateView`.
 * `onResume` reloads the list, registers the receiver and starts the status thread; `onPause`
 * undoes the last two.
 */
package com.m123.chat.android.library.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.adapter.MessageAdapter;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Dialog;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.business.thread.UsersStatusThread;
import com.m123.chat.android.library.listener.CustomItemClickListener;
import com.m123.chat.android.library.utils.AdvertisingUtils;
import com.m123.chat.android.library.utils.AnalyticsUtils;
import com.m123.chat.android.library.utils.PictureUtils;
import com.m123.chat.android.library.utils.PixelUtil;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.view.PictureLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/**
 * The hosting activity must be a MenuActivity, because `onResume`, `onPrepareOptionsMenu` and
 * `updateView` cast `getActivity()` to it without a check.
 */
public class DialogFragment extends Fragment {
    private RecyclerView recyclerViewDialog;
    private LinearLayout linearLayoutItemSwipe;
    private TextView textViewNoMessage, textViewCount;
    private RelativeLayout relativeLayoutDelete;
    private Button buttonDelete, buttonCancel;
    private ReceiverMessage receiverMessage;
    private MessageAdapter dialogAdapter;
    private CustomItemClickListener customItemClickListener;
    /**
     * Backing list, shared by reference with the adapter, so in-place changes only need a notify.
     * It holds cloned Dialog entries plus ad slots, each a NativeAd or null. Indexes here are
     * adapter positions, so every ad slot shifts the dialog entries after it by one.
     */
    private ArrayList<Object> objects;
    /**
     * Keeps `registerReceiver` from registering twice and `unregisterReceiver` from removing a
     * receiver that is not registered.
     */
    private boolean isReceiverRegistered = false;
    private Manager manager;
    private PictureLoader pictureProfileLoader;
    private WeakRefHandler weakRefHandler;
    /**
     * Current gesture mode. Any value other than `NO_ACTION` means the receiver has been
     * unregistered and incoming events are ignored until the mode returns to `NO_ACTION`.
     */
    private Action actionInProgress;
    /**
     * `itemSwipePosition` is -1 while no row is being dragged. `nbDialogToDelete` counts the
     * delete results still expected after a long-click confirm.
     */
    private int itemSwipePosition = -1, rootFragment, nbDialogToDelete = 0;
    private ProgressBar progressBarWait;
    private SwipeDetector swipeDetector = null;
    private UsersStatusThread usersStatusThread;
    /**
     * Filled asynchronously by `preLoadNativeAds`, in the order the loads finish. Index 0 serves
     * the slot at position 3 or lower, and index 1 serves any later slot.
     */
    private ArrayList<NativeAd> NativeAds = new ArrayList<>();

    public static DialogFragment newInstance() {
        return new DialogFragment();
    }

    public DialogFragment() {
        actionInProgress = Action.NO_ACTION;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        manager = ChatApplication.getInstance().getManager();
        // This value is only forwarded to `ChatPagerFragment.newInstance` when a conversation is
        // opened.
        rootFragment = 7;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_dialog, container, false);
        // The order matters. The handler and the click listener must exist before `loadMessages`
        // builds the adapter. The views must be bound before `loadView` touches them. Ad requests
        // start first, but they may still be pending when the slots are placed, in which case a
        // slot holds null.
        setHasOptionsMenu(true);
        initPictureLoader();
        initHandler();
        startThread();
        initComponents(view);
        preLoadNativeAds();
        initItemClickListener();
        loadMessages();
        onClickListener();
        return view;
    }

    private void initPictureLoader() {
        if (getActivity() != null) {
            pictureProfileLoader = PictureLoader.getInstance(getActivity());
        }
    }

    private void startThread() {
        // `onCreateView` and `onResume` both call this on first display. The null check keeps that
        // to a single thread, and `onPause` clears the field so the next resume starts a fresh
        // one.
        if (usersStatusThread == null) {
            usersStatusThread = new UsersStatusThread();
            usersStatusThread.start();
        }
    }

    private void stopThread() {
        if (usersStatusThread != null) {
            // The reference is dropped after shutdown so that `startThread` creates a new thread
            // rather than reusing this one.
            usersStatusThread.shutdown();
            usersStatusThread = null;
        }
    }

    private void initComponents(ViewGroup aViewGroup) {
        relativeLayoutDelete = aViewGroup.findViewById(R.id.relativeLayoutDelete);
        buttonDelete = aViewGroup.findViewById(R.id.buttonDelete);
        buttonCancel = aViewGroup.findViewById(R.id.buttonCancel);
        textViewCount = aViewGroup.findViewById(R.id.textViewCount);
        textViewNoMessage = aViewGroup.findViewById(R.id.textViewNoMessage);
        progressBarWait = aViewGroup.findViewById(R.id.progressBarWait);
        recyclerViewDialog = aViewGroup.findViewById(R.id.recyclerViewDialog);
        if (getActivity() != null) {
            // The title string resource is parsed as HTML before being set.
            getActivity().setTitle(Html.fromHtml(ChatApplication.getInstance().getString(R.string.dialogFragementTitle)));
        }
        ArrayList<TextView> textViews = new ArrayList<>(Arrays.asList(textViewCount, textViewNoMessage, buttonCancel, buttonDelete));
        ViewUtils.updateTypeFace(textViews);
        // Only the temporary list is cleared. The views keep the typeface they were given.
        textViews.clear();
    }

    private void initItemClickListener() {
        if (swipeDetector == null) {
            // The detector is kept across view recreation because the same instance is handed to
            // the adapter and consulted by `onItemLongClick`.
            swipeDetector = new SwipeDetector();
        }
        customItemClickListener = new CustomItemClickListener() {
            @Override
            public void onClick(View aView, int position) {
                try {
                    if (objects != null && objects.size() > 0 && position < objects.size()) {
                        Object object = objects.get(position);
                        if (object instanceof Dialog) {
                            Dialog dialog = ((Dialog) object);
                            // A row already marked for deletion, by long press or by swipe, does
                            // not open on tap.
                            if (dialog.getOtherUser() != null && !dialog.getOtherUser().isSelectedForDeletionByLongClick() && !dialog.getOtherUser().isSelectedForDeletionBySwipe()) {
                                ArrayList<Dialog> dialogs = new ArrayList<>();
                                int count = 0;
                                for (int i = 0; i < objects.size(); i++) {
                                    Object obj = objects.get(i);
                                    if (obj instanceof Dialog) {
                                        Dialog d = ((Dialog) obj);
                                        if (d.getOtherUser() != null) {
                                            dialogs.add(d);
                                        }
                                    } else if (position > i) {
                                        count ++;
                                    }
                                }
                                if (count > 0) {
                                    position -= count;
                                }
                                if (dialogs.size() > 0 && position < dialogs.size() && getActivity() != null && isAdded()) {
                                    // The whole dialog list is passed, so the pager can move
                                    // between conversations starting from the tapped one.
                                    ChatPagerFragment chatPagerFragment = ChatPagerFragment.newInstance(dialogs, position, rootFragment,"CHAT");
                                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                    try {
                                        // This fragment is hidden rather than removed, and the
                                        // transaction goes on the back stack so that back brings
                                        // the list into view again.
                                        fragmentManager.beginTransaction()
                                                .setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right)
                                                .hide(DialogFragment.this)
                                                .add(R.id.content_frame, chatPagerFragment)
                                                .addToBackStack(null)
                                                .commit();
                                    } catch (Exception e) {
                                        // If the normal commit throws, the transaction is retried
                                        // with `commitAllowingStateLoss`, and this time this
                                        // fragment is not hidden.
                                        fragmentManager.beginTransaction()
                                                .setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right)
                                                .add(R.id.content_frame, chatPagerFragment)
                                                .addToBackStack(null)
                                                .commitAllowingStateLoss();
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception aE) {
                    // Nothing to do
                }
            }

            @Override
            public void onDeleteItemClick(View aView, int aPosition) {
                // Acts only on a row already in swipe-delete state. The result arrives later
                // through the handler and `updateView` removes the row.
                if (aPosition < objects.size()) {
                    Object object = objects.get(aPosition);
                    if (object instanceof Dialog) {
                        Dialog dialog = ((Dialog) object);
                        if (dialog.getOtherUser() != null && dialog.getOtherUser().isSelectedForDeletionBySwipe()) {
                            manager.deleteDialog(dialog.getOtherUser(), getHandler());
                        }
                    }
                }
            }

            @Override
            public boolean onItemLongClick(View view, int position) {
                // Selection mode starts only when the current touch was not recognised as a swipe.
                // Returning false leaves the long press unconsumed.
                if (swipeDetector.swipeNotDetected()) {
                    startLongClickAction();
                    updateSelectedItem(position);
                    return true;
                } else {
                    return false;
                }
            }
        };
    }

    private void loadMessages() {
        // Builds a new list of clones of the manager's dialogs, then places ad slots and binds
        // through `loadView`.
        ArrayList<Dialog> dialogs = manager.getDialogsInProgressOrderedByNewMessages();
        objects = new ArrayList<>();
        if (dialogs != null && dialogs.size() > 0) {
            for (Dialog dialog : dialogs) {
                objects.add(dialog.clone());
            }
        }
        loadView();
    }

    private void addNativeAds() {
        // Ad slot placement. With 3 or fewer entries, one ad is appended at the end: 2 dialogs
        // gives an ad at index 2. Otherwise an ad goes at index 3, and a second at index 9 once
        // the list has at least 9 entries. Example: 10 dialogs give ads at 3 and 9; 8 dialogs
        // become 9 entries after the first insert, so the second ad is appended at 9.
        if (AdvertisingUtils.isAdVisible(manager)) {
            if (objects.size() <= 3) {
                addNative(objects.size());
            } else {
                addNative(3);
                if (objects.size() >= 9) {
                    addNative(9);
                }
            }
        }
    }

    private void addNative(int position) {
        // When the target index already holds a non-Dialog entry (an ad or a null slot), nothing
        // is inserted. This stops repeated `loadView` calls from stacking ads at the same place.
        if (objects.size() > position) {
            if (objects.get(position) instanceof Dialog) {
                loadNativeAds(position);
            }
        } else {
            loadNativeAds(objects.size());
        }
    }

    private void preLoadNativeAds() {
        if (getActivity() != null && AdvertisingUtils.isAdVisible(manager)) {
            // Earlier ads are discarded, then one request is made for each slot. `limit` is 3 or
            // 9, matching the two slot positions, and is passed when choosing the ad unit.
            NativeAds.clear();
            for (int i = 0; i < 2; i++) { // Preload two Native Ads
                int limit = i == 0 ? 3 : 9;
                AdLoader adLoader = null;
                AdLoader.Builder builder = new AdLoader.Builder(getActivity(), AdvertisingUtils.getNativeAdUnitId(7, limit));
                builder.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd NativeAd) {
                        // Ads are appended as they arrive, so index 0 is whichever load finished
                        // first, not necessarily the one requested with limit 3.
                        NativeAds.add(NativeAd);
                    }
                });
                VideoOptions videoOptions = new VideoOptions.Builder()
                        .setStartMuted(true)
                        .build();
                NativeAdOptions adOptions = new NativeAdOptions.Builder()
                        .setVideoOptions(videoOptions)
                        .build();
                builder.withNativeAdOptions(adOptions);
                adLoader = builder.withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError aLoadAdError) {
                        // A failure is only logged. The pool then holds fewer ads, and the
                        // matching slot is filled with null.
                        Log.e("DialogFragment", "Admob Native onAdFailedToLoad: '" + aLoadAdError.getDomain() + "', '" + aLoadAdError.getCode() + "', '" + aLoadAdError.getMessage() + "', '" + aLoadAdError.getCause() + "'");
                    }
                }).build();
                adLoader.loadAd(AdvertisingUtils.getAdmobRequest(manager, 3));
            }
        }
    }

    private void loadNativeAds(final int position) {
        if (getActivity() != null) {
            NativeAd nativeAd = null;
            // Example: a slot at index 9 with only one ad loaded gets null, and any slot gets null
            // while no ad has loaded yet.
            if (position <= 3 && NativeAds.size() > 0) {
                nativeAd = NativeAds.get(0);
            } else if (NativeAds.size() > 1) {
                nativeAd = NativeAds.get(1);
            }
            // Inserting shifts every later entry one index to the right. This is why `onClick`
            // subtracts the slots before it looks up a dialog.
            objects.add(position, null);
            objects.set(position, nativeAd);
            recyclerViewDialog.invalidate();
            // The current child views are dropped so the rows are laid out again from the changed
            // list.
            recyclerViewDialog.removeAllViews();
        }
    }

    private void updateSelectedItem(int aPosition) {
        // The selection flag is stored on the dialog's User object, which the adapter reads when
        // binding. The header count and the rows are refreshed even when the entry is an ad slot.
        if (aPosition < objects.size()) {
            if (objects.get(aPosition) != null) {
                Object object = objects.get(aPosition);
                if (object instanceof Dialog) {
                    Dialog dialog = ((Dialog) object);
                    if (dialog.getOtherUser() != null) {
                        dialog.getOtherUser().setSelectedForDeletionByLongClick(true);
                    }
                }
            }
            countNbUserToDelete();
            if (dialogAdapter != null) {
                dialogAdapter.notifyDataSetChanged();
            }
        }
    }

    private void reloadMessages() {
        // Reuses the User objects already in `objects` for matching dialogs, so long-click and
        // swipe flags survive a refresh. When the manager returns no dialogs, the list is emptied
        // and `loadView` shows the empty state.
        ArrayList<Dialog> dialogs = manager.getDialogsInProgressOrderedByNewMessages();
        if (dialogs != null && dialogs.size() > 0) {
            if (objects == null) {
                objects = new ArrayList<>();
            }
            ArrayList<Dialog> temp = new ArrayList<>();
            for (Dialog d : dialogs) {
                for (Object obj : objects) {
                    if (obj instanceof Dialog) {
                        Dialog dialogObj = ((Dialog) obj);
                        // Users are matched with `User.equals`. The matched instance replaces the
                        // other user on the manager's dialog before it is cloned.
                        if (dialogObj.getOtherUser() != null && d.getOtherUser().equals(dialogObj.getOtherUser())) {
                            d.setOtherUser(dialogObj.getOtherUser());
                        }
                    }
                }
                temp.add((Dialog) d.clone());
            }
            objects.clear();
            objects.addAll(temp);
        } else if (objects != null && objects.size() > 0) {
            objects.clear();
        }
        loadView();
    }

    private void loadView() {
        // The adapter is created once, bound to the same list object, with a linear layout and
        // scrolled to the top. Later calls only notify it. When the list is empty but ads are
        // enabled, `addNativeAds` appends a slot at index 0, so the list can show an ad on its
        // own.
        if (objects != null && objects.size() > 0) {
            addNativeAds();
            // Profile pictures are preloaded at 90dp, converted to pixels for this screen.
            PictureUtils.preLoadProfilePicture(pictureProfileLoader, objects, PixelUtil.dpToPx(90));
            if (getActivity() != null && isAdded() && dialogAdapter == null) {
                dialogAdapter = new MessageAdapter(objects, getActivity(), manager, pictureProfileLoader, customItemClickListener, null, swipeDetector, 2);
                if (recyclerViewDialog != null) {
                    recyclerViewDialog.setAdapter(dialogAdapter);
                    RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
                    recyclerViewDialog.setLayoutManager(mLayoutManager);
                    if (recyclerViewDialog.getLayoutManager() != null) {
                        recyclerViewDialog.getLayoutManager().scrollToPosition(0);
                    }
                }
            } else {
                dialogAdapter.notifyDataSetChanged();
            }
        } else if (AdvertisingUtils.isAdVisible(manager)) {
            addNativeAds();
            if (getActivity() != null && isAdded() && dialogAdapter == null) {
                dialogAdapter = new MessageAdapter(objects, getActivity(), manager, pictureProfileLoader, customItemClickListener, null, swipeDetector, 2);
                if (recyclerViewDialog != null) {
                    recyclerViewDialog.setVisibility(View.VISIBLE);
                    recyclerViewDialog.setAdapter(dialogAdapter);
                    RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
                    recyclerViewDialog.setLayoutManager(mLayoutManager);
                }
            } else {
                dialogAdapter.notifyDataSetChanged();
            }
        }
        if (objects != null && objects.size() > 0) {
            if (recyclerViewDialog != null) {
                recyclerViewDialog.setVisibility(View.VISIBLE);
            }
        } else {
            if (recyclerViewDialog != null) {
                recyclerViewDialog.setVisibility(View.GONE);
            }
        }
        // The empty-state text is also shown when the only entry is a null ad slot or a Dialog
        // without another user. Example: no dialogs, ads enabled and no ad loaded yet gives
        // [null], which shows the text.
        if (objects != null && objects.size() != 0) {
            textViewNoMessage.setVisibility(View.GONE);
            if (objects.size() == 1 && (objects.get(0) == null
                    || (objects.get(0) instanceof Dialog && ((Dialog) objects.get(0)).getOtherUser() == null))) {
                textViewNoMessage.setVisibility(View.VISIBLE);
            }
        } else {
            textViewNoMessage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reloads triggered by broadcasts run only while the fragment resolved for `content_frame` is
     * a DialogFragment that is added.
     */
    private boolean isCurrentFragment() {
        boolean currentFragment = false;
        if (getActivity() != null) {
            Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.content_frame);
            if (fragment instanceof DialogFragment && fragment.isAdded()) {
                currentFragment = true;
            }
        }
        return currentFragment;
    }

    /**
     * Counts entries marked by long press and puts the number into the `selected` format string in
     * the bottom bar.
     */
    private void countNbUserToDelete() {
        int count = 0;
        for (int i = 0; i < objects.size(); i++) {
            Object object = objects.get(i);
            if (object instanceof Dialog && ((Dialog) object).getOtherUser() != null && ((Dialog) object).getOtherUser().isSelectedForDeletionByLongClick()) {
                count = count + 1;
            }
        }
        textViewCount.setText(ChatApplication.getInstance().getString(R.string.selected, count));
    }

    private void onClickListener() {
        // Delete confirms the long-press selection and Cancel clears it. Both do nothing outside
        // `LONG_CLICK` mode.
        buttonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopLongClickAction(true);
            }
        });
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopLongClickAction(false);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            // A screen view is recorded under the name "Conversations" with this class's simple
            // name.
            AnalyticsUtils.trackScreenView(((MenuActivity) getActivity()).getFirebaseAnalytics(), "Conversations", getClass().getSimpleName());
        }
        manager = ChatApplication.getInstance().getManager();
        startThread();
        if (getActivity() != null) {
            setHasOptionsMenu(true);
            ((MenuActivity) getActivity()).isRatingDialogReady();
            ((MenuActivity) getActivity()).manageBannerAdVisibility();
            ((MenuActivity) getActivity()).displayInterstitial();
            getActivity().setTitle(Html.fromHtml(ChatApplication.getInstance().getString(R.string.dialogFragementTitle)));
        }
        // The receiver is registered again only when no selection or swipe is active. Returning to
        // the screen in the middle of an action keeps updates paused.
        if (actionInProgress == Action.NO_ACTION) {
            registerReceiver();
        }
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            // The listener always returns false, so key events are never consumed here and pass
            // through to the default handling.
            getView().setOnKeyListener( new View.OnKeyListener() {
                @Override
                public boolean onKey( View v, int keyCode, KeyEvent event ) {
                    return false;
                }
            });
        }
        // The list is rebuilt on every resume to pick up changes made while the fragment was not
        // shown.
        reloadMessages();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with `onResume`, so the receiver and the thread only run while the fragment is
        // resumed.
        unregisterReceiver();
        stopThread();
    }

    private void initHandler() {
        if (weakRefHandler == null) {
            // The handler is created once. Later view creations only point its weak reference at
            // this instance.
            weakRefHandler = new WeakRefHandler(this);
        } else {
            weakRefHandler.setTarget(DialogFragment.this);
        }
    }

    private void updateView(Message aMessage) {
        if (aMessage != null) {
            switch (aMessage.what) {
                // Message code 999009 carries a Dialog in `obj`. Every list entry whose other user
                // equals that dialog's other user is removed.
                case 999009:
                    Dialog dialog = (Dialog) aMessage.obj;
                    for (Iterator<Object> iterator = objects.iterator(); iterator.hasNext(); ) {
                        Object obj = iterator.next();
                        if (obj instanceof Dialog) {
                            Dialog d = (Dialog) obj;
                            if (d.getOtherUser() != null && d.getOtherUser().equals(dialog.getOtherUser())) {
                                iterator.remove();
                            }
                        }
                    }
                    dialogAdapter.notifyDataSetChanged();
                    // Outside long-click mode, the receiver is reset once no row is left in
                    // swipe-delete state, and the activity refreshes its new-message count. In
                    // long-click mode, each result lowers the outstanding count. Example: 3
                    // selected gives `nbDialogToDelete` = 3; results one and two bring it to 2 and
                    // then 1, and the third closes the bar, restores the receiver and sets the
                    // mode back to `NO_ACTION`.
                    if (actionInProgress != Action.LONG_CLICK) {
                        boolean isDialogToDeleteDeleted = true;
                        for (Iterator<Object> iterator = objects.iterator(); iterator.hasNext(); ) {
                            Object obj = iterator.next();
                            if (obj instanceof Dialog) {
                                Dialog currDialog = (Dialog) obj;
                                if (currDialog.getOtherUser() != null && currDialog.getOtherUser().isSelectedForDeletionBySwipe()) {
                                    isDialogToDeleteDeleted = false;
                                    break;
                                }
                            }
                        }
                        if (isDialogToDeleteDeleted) {
                            // The receiver is unregistered first because `registerReceiver` skips
                            // when the flag is set. This guarantees a fresh registration.
                            unregisterReceiver();
                            registerReceiver();
                        }
                        if (getActivity() != null) {
                            ((MenuActivity) getActivity()).forceUpdateNewMsgThread();
                        }
                    } else {
                        if (nbDialogToDelete > 1) {
                            nbDialogToDelete = nbDialogToDelete - 1;
                        } else {
                            relativeLayoutDelete.setVisibility(View.GONE);
                            unregisterReceiver();
                            registerReceiver();
                            actionInProgress = Action.NO_ACTION;
                            ViewUtils.activeProgressBar(progressBarWait, false);
                            nbDialogToDelete = 0;
                        }
                    }
                    break;
            }
        }
    }

    private void startLongClickAction() {
        // Selection can start only from idle. Incoming events are paused and the bottom delete bar
        // is shown.
        if (actionInProgress == Action.NO_ACTION) {
            unregisterReceiver();
            actionInProgress = Action.LONG_CLICK;
            relativeLayoutDelete.setVisibility(View.VISIBLE);
        }
    }

    private void stopLongClickAction(Boolean aMustDeleteObject) {
        if (actionInProgress == Action.LONG_CLICK) {
            if (aMustDeleteObject) {
                ViewUtils.activeProgressBar(progressBarWait, true);
                ArrayList<Dialog> dialogToDelete = new ArrayList<>();
                for (int i = 0; i < objects.size(); i++) {
                    Object object = objects.get(i);
                    if (object instanceof Dialog) {
                        Dialog dialog = ((Dialog) object);
                        if (dialog.getOtherUser() != null && dialog.getOtherUser().isSelectedForDeletionByLongClick()) {
                            dialogToDelete.add(dialog);
                        }
                    }
                }
                // The count is recorded before any request is sent, because each result handled in
                // `updateView` decrements it.
                nbDialogToDelete = dialogToDelete.size();
                for (Dialog dialog : dialogToDelete) {
                    if (dialog != null && dialog.getOtherUser() != null) {
                        manager.deleteDialog(dialog.getOtherUser(), getHandler());
                    }
                }
            } else {
                // Cancel clears every long-press flag, hides the bar and restores the receiver. It
                // also asks the manager and the activity to run the new-message count update
                // before the mode returns to idle.
                for (int i = 0; i < objects.size(); i++) {
                    Object object = objects.get(i);
                    if (object instanceof Dialog) {
                        Dialog dialog = ((Dialog) object);
                        if (dialog.getOtherUser() != null) {
                            dialog.getOtherUser().setSelectedForDeletionByLongClick(false);
                        }
                    }
                }
                dialogAdapter.notifyDataSetChanged();
                relativeLayoutDelete.setVisibility(View.GONE);
                unregisterReceiver();
                registerReceiver();
                manager.setNewMessagesCountThreadForceRun(true);
                if (getActivity() != null) {
                    ((MenuActivity) getActivity()).forceUpdateNewMsgThread();
                }
                actionInProgress = Action.NO_ACTION;
            }
        }
    }

    private void startSwipeAction(int aSwipeItemPosition, LinearLayout aLinearLayout) {
        // A swipe can start only from idle. It records the row position and the inner layout that
        // will be moved.
        if (actionInProgress == Action.NO_ACTION) {
            unregisterReceiver();
            actionInProgress = Action.SWIPE_ITEM;
            itemSwipePosition = aSwipeItemPosition;
            linearLayoutItemSwipe = aLinearLayout;
        }
    }

    private void stopSwipeAction() {
        if (actionInProgress == Action.SWIPE_ITEM) {
            actionInProgress = Action.NO_ACTION;
            itemSwipePosition = -1;
            linearLayoutItemSwipe = null;
        }
    }

    private void registerReceiver() {
        // One receiver instance is registered under three action filters, so a single unregister
        // removes all three.
        if (getActivity() != null && !isReceiverRegistered) {
            receiverMessage = new ReceiverMessage();
            getActivity().registerReceiver(receiverMessage, new IntentFilter("com.m123.chat.android.library.NewMessageEvent"));
            getActivity().registerReceiver(receiverMessage, new IntentFilter("com.m123.chat.android.library.AddContactEvent"));
            getActivity().registerReceiver(receiverMessage, new IntentFilter("com.m123.chat.android.library.RemoveContactEvent"));
            isReceiverRegistered = true;
        }
    }

    private void unregisterReceiver() {
        // `unregisterReceiver` throws `IllegalArgumentException` for a receiver that is not
        // registered. Here that is caught and printed. Without an activity, the flag stays set.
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
    public void onPrepareOptionsMenu(Menu menu) {
        if (getActivity() != null) {
            ((MenuActivity) getActivity()).setEnabledMenu(R.id.menu_overflow, false);
        }
        super.onPrepareOptionsMenu(menu);
    }

    private Handler getHandler() {
        return weakRefHandler;
    }

    public class ReceiverMessage extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Events are ignored while an action is in progress. Add or remove contact events with
            // `CONTACT_TYPE` 0 only refresh the rows, and only when a listed user's persistent id
            // matches; such events with any other type do nothing. Every other action reloads the
            // list, but only while this fragment is the current one.
            if (actionInProgress == Action.NO_ACTION) {
                if (intent != null && !TextUtils.isEmpty(intent.getAction()) && (intent.getAction().equals("com.m123.chat.android.library.AddContactEvent") || intent.getAction().equals("com.m123.chat.android.library.RemoveContactEvent"))) {
                    if (intent.getExtras() != null && intent.getExtras().getInt("CONTACT_TYPE") == 0) {
                        String persistentId = intent.getExtras().getString("USER_PERSISTENT_ID");
                        if (objects != null && objects.size() > 0) {
                            for (Object obj : objects) {
                                if (obj instanceof Dialog) {
                                    User user = ((Dialog) obj).getOtherUser();
                                    if (user != null && !TextUtils.isEmpty(user.getPersistentId()) && user.getPersistentId().equals(persistentId)) {
                                        dialogAdapter.notifyDataSetChanged();
                                        break;
                                    }
                                }
                            }
                        }
                    }
                } else if (isCurrentFragment()) {
                    reloadMessages();
                }
            }
        }
    }

    /**
     * Direction of the latest drag. `None` means the current touch has not been recognised as a
     * swipe, which is what allows a long press.
     */
    public enum SwipeAction {
        LR, // Left to Right
        RL, // Right to Left
        None // None
    }

    /**
     * Runs on the main looper and holds the fragment weakly so pending delete results do not keep
     * a destroyed fragment alive. A message delivered after the fragment is collected is dropped.
     */
    private static class WeakRefHandler extends Handler {
        private WeakReference<DialogFragment> weakReference;

        /**
         * Bound to the main looper, so `updateView` runs on the UI thread whichever thread sends
         * the message.
         */
        private WeakRefHandler(DialogFragment aDialogFragment) {
            super(Looper.getMainLooper());
            this.weakReference = new WeakReference<>(aDialogFragment);
        }

        private void setTarget(DialogFragment aDialogFragment) {
            // The old reference is cleared before the new instance is targeted.
            weakReference.clear();
            weakReference = new WeakReference<>(aDialogFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            DialogFragment dialogFragment = weakReference.get();
            if (dialogFragment != null) {
                dialogFragment.updateView(msg);
            }
        }
    }

    public class SwipeDetector implements View.OnTouchListener {
        /**
         * Deltas are down position minus current position, so a positive `deltaX` means the finger
         * moved left.
         */
        float downX, upX, deltaX, downY, upY, deltaY;
        /**
         * Both values are in pixels. `MIN_MOVE` decides whether a move counts as horizontal, and
         * `MIN_SWIPE` is the distance needed at release to commit a swipe.
         */
        int MIN_MOVE = 30;
        int MIN_SWIPE = 200;
        /**
         * Set on the first touch to the screen width, or 1500 when the reported width is 0. A
         * committed swipe slides the row by this distance.
         */
        private int MAX_SWIPE = 0;
        private SwipeAction mSwipeDetected = SwipeAction.None;

        boolean swipeNotDetected() {
            return mSwipeDetected == SwipeAction.None;
        }

        /**
         * Moves the row by setting opposite margins, so it shifts without changing width. Example:
         * `swipeValue` -50 gives leftMargin -50 and rightMargin 50, moving the row 50 px left.
         */
        private void swipe(View v, int swipeValue) {
            if (v != null) {
                RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) v.getLayoutParams();
                if (param != null) {
                    param.rightMargin = -swipeValue;
                    param.leftMargin = swipeValue;
                }
                v.setLayoutParams(param);
            }
        }

        /**
         * Both margins animate together from their current values to the target over 300 ms. The
         * adapter is notified at the end so the rows are bound again.
         */
        private void swipeAnimation(final View v, final int swipeValue) {
            if (v != null) {
                final RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) v.getLayoutParams();
                ValueAnimator rightAnimator = ValueAnimator.ofInt(param.rightMargin, -swipeValue);
                rightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        param.rightMargin = (Integer) valueAnimator.getAnimatedValue();
                        v.requestLayout();
                    }
                });
                rightAnimator.setDuration(300);
                ValueAnimator leftAnimator = ValueAnimator.ofInt(param.leftMargin, swipeValue);
                leftAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        param.leftMargin = (Integer) valueAnimator.getAnimatedValue();
                        v.requestLayout();
                    }
                });
                leftAnimator.setDuration(300);
                AnimatorSet animators = new AnimatorSet();
                animators.play(rightAnimator).with(leftAnimator);
                animators.start();
                animators.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        dialogAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });
            }
        }

        @Override
        public boolean onTouch(View aView, MotionEvent aEvent) {
            // The screen width is read lazily, and only once a non-zero value has been stored.
            if (MAX_SWIPE == 0 && getActivity() != null) {
                WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
                if (wm != null) {
                    Display display = wm.getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    MAX_SWIPE = size.x > 0 ? size.x : 1500;
                }
            }
            // Converts the adapter position into a child index by subtracting the first visible
            // position. Example: position 12 with first visible 10 gives child 2.
            int position = recyclerViewDialog.getChildAdapterPosition(aView);
            View rowView = null;
            if (recyclerViewDialog.getLayoutManager() != null) {
                int firstVisiblePosition = ((LinearLayoutManager) recyclerViewDialog.getLayoutManager()).findFirstVisibleItemPosition();
                rowView = recyclerViewDialog.getChildAt(position - firstVisiblePosition);
            }
            if (rowView != null && position < objects.size() && objects.get(position) != null) {
                Object object = objects.get(position);
                if (object instanceof Dialog) {
                    Dialog dialog = ((Dialog) object);
                    User user = dialog.getOtherUser();
                    // Rows already marked for deletion do not react to gestures.
                    if (user != null && !user.isSelectedForDeletionByLongClick() && !user.isSelectedForDeletionBySwipe()) {
                        switch (aEvent.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                downX = aEvent.getX();
                                downY = aEvent.getY();
                                // The direction is reset on every down, so a long press after an
                                // earlier swipe still counts as not swiped. Returning false lets
                                // the click and long-click handling see the event.
                                mSwipeDetected = SwipeAction.None;
                                return false;
                            case MotionEvent.ACTION_MOVE:
                                upX = aEvent.getX();
                                upY = aEvent.getY();
                                deltaX = downX - upX;
                                deltaY = downY - upY;
                                // A drag counts as a swipe when it moves at least 30 px
                                // horizontally, less than 30 px vertically, and no selection is
                                // active. Example: `deltaX` 45 and `deltaY` 10 start a swipe;
                                // `deltaY` 35 leaves the gesture to the list.
                                if (actionInProgress != Action.LONG_CLICK && Math.abs(deltaX) >= MIN_MOVE && Math.abs(deltaY) < MIN_MOVE) {
                                    LinearLayout linearLayout = rowView.findViewById(R.id.linearLayoutItem);
                                    startSwipeAction(position, linearLayout);
                                    // left or right
                                    if (deltaX > 0) {
                                        mSwipeDetected = SwipeAction.RL;
                                    } else if (deltaX < 0) {
                                        mSwipeDetected = SwipeAction.LR;
                                    } else return false;
                                    // Only the row that started the swipe follows the finger,
                                    // offset by `-deltaX`. A finger 80 px left of its start
                                    // (`deltaX` 80) shifts the row 80 px left.
                                    if (actionInProgress == Action.SWIPE_ITEM && itemSwipePosition == position) {
                                        swipe(linearLayoutItemSwipe, -(int) deltaX);
                                    }
                                    return true;
                                }
                                return false;
                            case MotionEvent.ACTION_UP:
                                upX = aEvent.getX();
                                deltaX = downX - upX;
                                if (actionInProgress == Action.SWIPE_ITEM) {
                                    // A release at 200 px or more commits the swipe. The user is
                                    // marked for swipe deletion, the row slides off by the full
                                    // width in the drag direction, and its own Cancel and Delete
                                    // buttons fade in. The receiver stays unregistered;
                                    // `updateView` registers it again once no row is left in
                                    // swipe-delete state.
                                    if (Math.abs(deltaX) >= MIN_SWIPE) {
                                        if (dialog.getOtherUser() != null) {
                                            dialog.getOtherUser().setSelectedForDeletionBySwipe(true);
                                        }
                                        // swipe
                                        int swipeValue = 0;
                                        if (deltaX < 0) {
                                            mSwipeDetected = SwipeAction.LR;
                                            swipeValue = MAX_SWIPE;
                                        } else if (deltaX > 0) {
                                            mSwipeDetected = SwipeAction.RL;
                                            swipeValue = -MAX_SWIPE;
                                        } else return false;
                                        swipeAnimation(linearLayoutItemSwipe, swipeValue);
                                        stopSwipeAction();
                                        Animation animationFadeIn = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
                                        Button buttonCancel = rowView.findViewById(R.id.buttonCancel);
                                        buttonCancel.setAnimation(animationFadeIn);
                                        buttonCancel.setVisibility(View.VISIBLE);
                                        Button buttonDelete = rowView.findViewById(R.id.buttonDelete);
                                        buttonDelete.setAnimation(animationFadeIn);
                                        buttonDelete.setVisibility(View.VISIBLE);
                                        return true;
                                    }
                                    // remove animation
                                    swipeAnimation(linearLayoutItemSwipe, 0);
                                    stopSwipeAction();
                                    registerReceiver();
                                    Animation animationFadeOut = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
                                    Button buttonCancel = rowView.findViewById(R.id.buttonCancel);
                                    buttonCancel.setAnimation(animationFadeOut);
                                    buttonCancel.setVisibility(View.GONE);
                                    Button buttonDelete = rowView.findViewById(R.id.buttonDelete);
                                    buttonDelete.setAnimation(animationFadeOut);
                                    buttonDelete.setVisibility(View.GONE);
                                    return true;
                                } else {
                                    return false;
                                }
                        }
                        return false;
                    }
                }
            }
            return false;
        }
    }

    /**
     * `LONG_CLICK` covers multi-selection with the bottom bar. `SWIPE_ITEM` lasts only while a row
     * is being dragged.
     */
    private enum Action {
        LONG_CLICK, // Long click
        SWIPE_ITEM, // Item swipe
        NO_ACTION // Nothing
    }
}
