/*
 * Shows the dialogs that have new messages as a RecyclerView list, mixes native ad slots into it,
 * and lets the user delete dialogs by long-click multi-select or by swiping a single row. The rows
 * live in objects: loadMessages or reloadMessages rebuild it, and loadView renders it and sets the
 * filter banner texts. Deletions go through manager.deleteDialog together with a main-looper
 * handler whose messages land in updateView, which prunes the list and ends the action. While a
 * long-click or swipe action runs, the broadcast receiver is unregistered and
 * messageRefreshAllowed is false. Normal refreshing resumes when the receiver is registered again
 * and setValue(true) drives reloadMessages through the observer.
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
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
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
import com.m123.chat.android.library.fragment.dialog.MyAdvantagesDialogFragment;
import com.m123.chat.android.library.listener.CustomItemClickListener;
import com.m123.chat.android.library.utils.AdvertisingUtils;
import com.m123.chat.android.library.utils.AnalyticsUtils;
import com.m123.chat.android.library.utils.PictureUtils;
import com.m123.chat.android.library.utils.PixelUtil;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.view.PictureLoader;
import com.m123.chat.android.library.viewmodel.MessageViewModel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/**
 * The action state lives in actionInProgress, and a new long-click or swipe starts only from
 * NO_ACTION, so the two modes never overlap. Each way back to NO_ACTION also restores the receiver
 * and the refresh flag, except a committed swipe. That swipe leaves both off until updateView
 * removes a row and finds no other row still swipe-selected.
 */
public class MessageFragment extends Fragment {

    /**
     * NO_ACTION is the only state in which broadcasts reach the list and in which a new long-click
     * or swipe may begin.
     */
    private enum Action {LONG_CLICK, SWIPE_ITEM, NO_ACTION}

    /**
     * Direction of the last detected horizontal drag. LR means the finger moved right (downX minus
     * the current X is negative) and RL means it moved left. None is set on ACTION_DOWN and stays
     * until a drag passes the MIN_MOVE threshold.
     */
    public enum SwipeAction {
        LR,
        RL,
        None
    }

    /**
     * Taken from the activity's ViewModel store, so the message count read in loadView is the same
     * instance other fragments of that activity get for this class.
     */
    private MessageViewModel messageViewModel = null;

    /**
     * Runs on the main looper and holds the fragment only through a weak reference, so a handler
     * kept alive elsewhere does not retain the fragment. A message that arrives after the fragment
     * is gone is dropped instead of reaching updateView.
     */
    private static class WeakRefHandler extends Handler {
        private WeakReference<MessageFragment> weakReference;

        private WeakRefHandler(MessageFragment aFragment) {
            super(Looper.getMainLooper());
            weakReference = new WeakReference<>(aFragment);
        }

        /**
         * Used when the view is recreated, so the single handler instance, which may already have
         * been passed to deleteDialog, delivers to this fragment.
         */
        private void setTarget(MessageFragment aFragment) {
            weakReference.clear();
            weakReference = new WeakReference<>(aFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            MessageFragment fragment = weakReference.get();
            if (fragment != null) {
                fragment.updateView(msg);
            }
        }
    }

    /**
     * Set from PictureLoader.getInstance in onCreateView. It is handed both to the adapter and to
     * the profile picture preload in loadView, so it must exist before loadMessages runs.
     */
    private PictureLoader pictureProfileLoader;

    /**
     * Null tells loadView to build and attach a fresh adapter. loadMessages nulls it for that
     * reason, while reloadMessages keeps it, so only notifyDataSetChanged and the saved scroll
     * position are used.
     */
    private MessageAdapter messageAdapter;
    private RecyclerView recyclerViewMessage;
    private TextView textViewCount;
    private TextView textViewNoMessage;
    private ProgressBar progressBarWait;
    private Manager manager;

    private RelativeLayout relativeLayoutDelete;
    private Button buttonDelete;
    private Button buttonCancel;
    private MessageFragment.ReceiverMessage receiverMessage;
    /**
     * Guards registerReceiver and unregisterReceiver so the receiver is registered at most once at
     * a time; it becomes false only after a successful unregister.
     */
    private boolean isReceiverRegistered = false;
    private CustomItemClickListener customItemClickListener;
    private TextView textViewNumberFilteredMessages;
    private TextView textViewFilteredMessageViewLink;
    /**
     * The rows given to the adapter: Dialog entries plus native ad slots, where a slot holds a
     * NativeAd, or null when none was preloaded. The click, delete, long-click and touch handlers
     * all index it directly by adapter position.
     */
    private ArrayList<Object> objects;

    private LinearLayout linearLayoutItemSwipe;
    /**
     * Adapter position and item layout of the swipe being dragged, -1 and null when none is
     * active. They are fixed by the first qualifying move, so later moves over another row do not
     * retarget them.
     */
    private int itemSwipePosition = -1;

    /**
     * Created in onCreateView and onResume and shut down in onPause; the null check in startThread
     * keeps at most one instance per fragment.
     */
    private UsersStatusThread usersStatusThread;

    private WeakRefHandler weakRefHandler;

    /**
     * Long-click deletions still awaited. updateView counts it down and ends the long-click action
     * when it reaches the last one.
     */
    private int nbDialogToDelete = 0;

    /**
     * Created once and kept across view recreation. The same instance goes to the adapter and is
     * read by onItemLongClick to tell a swipe from a long press.
     */
    private SwipeDetector swipeDetector = null;

    /**
     * Acts as a trigger: the observer in onCreate reloads the list whenever true is set, even if
     * the value was already true, while false only marks that an action is running. Because it
     * starts as true, the observer also gets that value once the fragment is started.
     */
    private MutableLiveData<Boolean> messageRefreshAllowed = new MutableLiveData<>(true);

    /**
     * Passed unchanged to ChatPagerFragment.newInstance when a dialog is opened; assigned in
     * onCreate.
     */
    private int rootFragment;

    /**
     * Holds ads in the order their loads finished, not the order they were requested, so index 0
     * is not tied to the ad unit asked for position 3.
     */
    private ArrayList<NativeAd> nativeAds = new ArrayList<>();

    public static MessageFragment newInstance() {
        MessageFragment fragment = new MessageFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The manager is fetched again in onResume, so both entry points work on the application's
        // current instance.
        manager = ChatApplication.getInstance().getManager();

        messageViewModel = ViewModelProviders.of(getActivity()).get(MessageViewModel.class);

        // Bound to this fragment's lifecycle, so changes are delivered only while it is at least
        // started, and the observer is removed when it is destroyed.
        messageRefreshAllowed.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aActionInProgress) {
                if(aActionInProgress){
                    reloadMessages();
                }
            }
        });

        rootFragment = 6;
    }

    @Override
    public View onCreateView(final LayoutInflater aInflater, final ViewGroup aContainer, Bundle aSavedInstanceState) {
        ViewGroup rootView = (ViewGroup) aInflater.inflate(R.layout.fragment_message, aContainer, false);
        setHasOptionsMenu(true);
        // The order matters: the picture loader, the views and the item listener must exist before
        // loadMessages, because loadView hands them to the adapter and writes the views. Ad
        // loading is asynchronous, so this first loadView may find no ad yet and insert a null
        // slot.
        initPictureLoader();
        startThread();
        initComponents(rootView);
        preLoadNativeAds();
        initHandler();
        onItemClickListener();
        loadMessages();
        // Attaches the button listeners and the scroll listener that feeds
        // firstCompletelyVisibleItemPosition, which only matters for later reloads.
        onClickListener();
        return rootView;
    }

    private void initPictureLoader() {
        if (getActivity() != null) {
            pictureProfileLoader = PictureLoader.getInstance(getActivity());
        }
    }

    private void startThread() {
        // Only creates a thread when none is held, so calling this from both onCreateView and
        // onResume starts one instance.
        if (usersStatusThread == null) {
            usersStatusThread = new UsersStatusThread();
            usersStatusThread.start();
        }
    }

    private void stopThread() {
        if (usersStatusThread != null) {
            // Clearing the field lets the next startThread create a new thread, since a shut-down
            // one is not reused.
            usersStatusThread.shutdown();
            usersStatusThread = null;
        }
    }

    private void initComponents(final ViewGroup aRootView) {
        relativeLayoutDelete = aRootView.findViewById(R.id.relativeLayoutDelete);
        buttonDelete = aRootView.findViewById(R.id.buttonDelete);
        buttonCancel = aRootView.findViewById(R.id.buttonCancel);
        textViewCount = aRootView.findViewById(R.id.textViewCount);
        textViewNoMessage = aRootView.findViewById(R.id.textViewNoMessage);
        progressBarWait = aRootView.findViewById(R.id.progressBarWait);
        textViewNumberFilteredMessages = aRootView.findViewById(R.id.textViewNumberFilteredMessages);
        textViewFilteredMessageViewLink = aRootView.findViewById(R.id.textViewFilteredMessageViewLink);
        recyclerViewMessage = aRootView.findViewById(R.id.recyclerViewMessage);

        if(getActivity() != null)
            getActivity().setTitle(Html.fromHtml(ChatApplication.getInstance().getString(R.string.newMessageFragementTitle)));

        ArrayList<TextView> views = new ArrayList<>(Arrays.asList(
                textViewCount,
                textViewNoMessage,
                buttonCancel,
                buttonDelete,
                textViewNumberFilteredMessages,
                textViewFilteredMessageViewLink
        ));
        // Applies the shared typeface to the six text views; the temporary list is cleared
        // afterwards.
        ViewUtils.updateTypeFace(views);
        views.clear();
    }

    private void initHandler() {
        // On a recreated view the existing handler is kept and only re-pointed at this fragment,
        // so it keeps working for deleteDialog calls that already hold it.
        if (weakRefHandler == null) {
            weakRefHandler = new WeakRefHandler(this);
        } else {
            weakRefHandler.setTarget(this);
        }
    }

    private Handler getHandler() {
        return weakRefHandler;
    }

    private void preLoadNativeAds() {
        if(getActivity() != null) {
            // Requests two native ads, for list positions 3 and 9, only when AdvertisingUtils
            // reports ads as visible. nativeAds is cleared first, so ads from an earlier view are
            // dropped and replaced by the new loads.
            if(AdvertisingUtils.isAdVisible(manager)) {
                nativeAds.clear();
                for (int i = 0; i < 2; i++) {
                    // i = 0 asks for the ad unit of position 3 and i = 1 for position 9; both
                    // loads use the same request from getAdmobRequest(manager, 3).
                    int position = i == 0 ? 3 : 9;
                    //Preload native ads
                    AdLoader.Builder builder = new AdLoader.Builder(getActivity(), AdvertisingUtils.getNativeAdUnitId(6, position))
                            .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                                @Override
                                public void onNativeAdLoaded(NativeAd nativeAd) {
                                    // Called asynchronously when a load completes, so the list can
                                    // grow after loadView has already placed its slots.
                                    nativeAds.add(nativeAd);
                                }
                            });
                    // Video ads start muted.
                    VideoOptions videoOptions = new VideoOptions.Builder()
                            .setStartMuted(true)
                            .build();
                    NativeAdOptions adOptions = new NativeAdOptions.Builder().setVideoOptions(videoOptions).build();
                    builder.withNativeAdOptions(adOptions);
                    AdLoader adLoader = builder.withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            // A failure is only logged and nothing is retried, so loadNativeAds
                            // may find fewer than two ads.
                            Log.e("MessageFragment", "Admob Native onAdFailedToLoad: '" + loadAdError.getDomain() + "', '" + loadAdError.getCode() + "', '" + loadAdError.getMessage() + "', '" + loadAdError.getCause() + "'");
                        }
                    }).build();

                    adLoader.loadAd(AdvertisingUtils.getAdmobRequest(manager, 3));
                }
            }
        }
    }

    /**
     * Places at most two ad slots. With three or fewer rows, one slot is appended at the end.
     * Otherwise one goes at index 3 and, if the list then holds nine or more rows, a second goes
     * at index 9. Example: ten dialogs get a slot at 3 (eleven rows), then index 9 holds a Dialog,
     * so a slot is inserted there. Eight dialogs get a slot at 3 and one appended at index 9. Two
     * dialogs get one slot at index 2.
     */
    private void addNativeAds() {
        if(AdvertisingUtils.isAdVisible(manager)) {
            if(objects.size() <= 3)
                addNative(objects.size());
            else{
                addNative(3);
                if(objects.size() >= 9)
                    addNative(9);
            }
        }
    }

    /**
     * Inserts at aPosition only when that index holds a Dialog, so an ad slot already there is not
     * doubled. When aPosition is past the end, it appends at objects.size() instead.
     */
    private void addNative(int aPosition){
        if(objects.size() > aPosition){
            if(objects.get(aPosition) instanceof Dialog)
                loadNativeAds(aPosition);
        }else
            loadNativeAds(objects.size());
    }

    /**
     * Slots at index 3 or lower take the first preloaded ad, and later slots take the second; if
     * that ad has not loaded, the slot is null. Example: with one ad loaded, index 3 gets it and
     * index 9 gets null; with none loaded, both slots are null. The same NativeAd objects are
     * placed again each time the list is rebuilt.
     */
    private void loadNativeAds(int aPosition){
        if (getActivity() != null) {
            NativeAd availableNativeAd = null;
            //Add available ads from preload
            if (aPosition <= 3 && nativeAds.size() > 0) {
                availableNativeAd = nativeAds.get(0);
            } else if (nativeAds.size() > 1) {
                availableNativeAd = nativeAds.get(1);
            }
            //Insert a slot, then fill it with the ad (may stay null when none is preloaded)
            objects.add(aPosition, null);
            objects.set(aPosition, availableNativeAd);
            recyclerViewMessage.invalidate();
            recyclerViewMessage.removeAllViews();
        }
    }

    /**
     * Builds the listener object handed to the adapter. The swipe detector is created only once,
     * so its touch state survives view recreation.
     */
    private void onItemClickListener() {
        if(swipeDetector == null)
            swipeDetector = new SwipeDetector();

        customItemClickListener = new CustomItemClickListener() {

            @Override
            public void onClick(View aView, int position) {
                // Opens the chat pager for a dialog row unless its user is marked for deletion.
                // Clicks on ad slots or positions past the list do nothing, and any exception is
                // swallowed.
                try {
                    if (objects != null && objects.size() > 0 && position < objects.size()) {
                        Object object = objects.get(position);
                        if (object instanceof Dialog) {
                            Dialog dialog = (Dialog) object;
                            if (dialog.getOtherUser() != null && !dialog.getOtherUser().isSelectedForDeletionByLongClick() && !dialog.getOtherUser().isSelectedForDeletionBySwipe()) {
                                // The pager list puts the clicked dialog first and the others in
                                // list order, skipping ad slots and dialogs without another user,
                                // which is why the pager opens at index 0. Example: rows [D1, ad,
                                // D2, D3] with D2 clicked give [D2, D1, D3].
                                ArrayList<Dialog> dialogList = new ArrayList<>();

                                for (int i = 0; i < objects.size(); i++) {
                                    object = objects.get(i);
                                    if (object instanceof Dialog) {
                                        Dialog dialogToBeAdded = (Dialog) object;
                                        if(dialogToBeAdded.getOtherUser() != null) {
                                            if (i == position)
                                                dialogList.add(0, dialogToBeAdded);
                                            else
                                                dialogList.add(dialogToBeAdded);
                                        }
                                    }
                                }

                                if (getActivity() != null && MessageFragment.this.isAdded()) {
                                    ChatPagerFragment chatPagerFragment = ChatPagerFragment.newInstance(dialogList, 0, rootFragment, "CHAT");

                                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                    // If commit throws, for example after the state has been
                                    // saved, the retry uses commitAllowingStateLoss and adds the
                                    // pager without hiding this fragment.
                                    try {
                                        fragmentManager.beginTransaction()
                                                .setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right)
                                                .hide(MessageFragment.this)
                                                .add(R.id.content_frame, chatPagerFragment)
                                                .addToBackStack(null)
                                                .commit();
                                    } catch (Exception e) {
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
                } catch (Exception ignored) {

                }
            }

            @Override
            public void onDeleteItemClick(View aView, int aPosition) {
                // Deletes only a dialog whose user was marked by a completed swipe. The fragment's
                // handler, whose messages go to updateView, is passed along.
                if(aPosition < objects.size()){
                    Object object = objects.get(aPosition);
                    if (object instanceof Dialog) {
                        Dialog dialog = (Dialog) object;
                        if (dialog.getOtherUser() != null && dialog.getOtherUser().isSelectedForDeletionBySwipe()){
                            manager.deleteDialog(dialog.getOtherUser(), getHandler());
                        }
                    }
                }
            }

            @Override
            public boolean onItemLongClick(View aView, int aPosition) {
                // A long press counts only when no swipe has been detected since the last
                // ACTION_DOWN, so a drag that became a swipe does not also start multi-select.
                // Returning true consumes the press.
                if (swipeDetector.swipeNotDetected()){
                    startLongClickAction();
                    updateSelectedItem(aPosition);
                    return true;
                }else
                    return false;
            }
        };
    }

    /**
     * Starts from scratch. The adapter is dropped, so loadView builds and attaches a new one
     * scrolled to the top. The list is filled with clones of the returned dialogs in their given
     * order, without the priority reordering reloadMessages applies.
     */
    private void loadMessages() {
        ArrayList<Dialog> dialogsFilteredWithNewMessages = manager.getDialogsFilteredWithNewMessages();

        messageAdapter = null;
        objects = new ArrayList<>();
        if (dialogsFilteredWithNewMessages != null && dialogsFilteredWithNewMessages.size() > 0) {
            for (Dialog dialog : dialogsFilteredWithNewMessages) {
                objects.add(dialog.clone());
            }
        }

        loadView();
    }

    /**
     * Fills the {gender} and {age} placeholders of the tip link. The women text is swapped for the
     * men text when sex is 0 and the app is men-only or LGBT-only, or when sex is 1 and the app is
     * not LGBT-only. The age replaces the default 25 only when it is above 18. Example: sex 1, not
     * LGBT-only, age 30 gives the men text and 30, while age 18 keeps 25.
     */
    private String getTextMessageTip(){
        String sFilteredMessageTipLink = getString(R.string.filteredMessageTipLink);
        String sFilteredMessageTipWomen = getString(R.string.filteredMessageTipWomen);
        String sFilteredMessageTipMen = getString(R.string.filteredMessageTipMen);
        String sAge = "25";
        if (manager.getUser() != null) {
            if (manager.getUser().getSex() != null) {
                switch (manager.getUser().getSex()) {
                    case 0:
                        if(manager.isAppOnlyForMan() || manager.isAppOnlyLGBT())
                            sFilteredMessageTipWomen = sFilteredMessageTipMen;
                        break;
                    case 1:
                        if(!manager.isAppOnlyLGBT())
                            sFilteredMessageTipWomen = sFilteredMessageTipMen;
                        break;
                    default:
                        break;
                }
            }
            if (manager.getUser().getAge() != null && manager.getUser().getAge() > 18) {
                sAge = Integer.toString(manager.getUser().getAge());
            }
        }
        sFilteredMessageTipLink = sFilteredMessageTipLink.replace("{gender}", sFilteredMessageTipWomen).replace("{age}", sAge);
        return sFilteredMessageTipLink;
    }

    /**
     * Turns objects into the screen state. It inserts ad slots, preloads profile pictures at 90
     * dp, and then either builds a new adapter (the first call after loadMessages) or notifies the
     * existing one and restores the saved scroll position. Finally it sets list visibility and the
     * filter banner texts.
     */
    private void loadView() {
        if (objects != null && objects.size() > 0) {

            // Slots are inserted before the adapter is built or notified, so the adapter first
            // sees the list with the ads already in place.
            addNativeAds();

            PictureUtils.preLoadProfilePicture(pictureProfileLoader, objects, PixelUtil.dpToPx(90));

            if (getActivity() != null && isAdded() && messageAdapter == null) {
                messageAdapter = new MessageAdapter(objects, getActivity(), manager, pictureProfileLoader, customItemClickListener, swipeDetector, null, 1);
                if (recyclerViewMessage != null) {
                    recyclerViewMessage.setAdapter(messageAdapter);

                    RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());

                    recyclerViewMessage.setLayoutManager(layoutManager);
                    if (recyclerViewMessage.getLayoutManager() != null) {
                        recyclerViewMessage.getLayoutManager().scrollToPosition(0);
                    }
                }
            } else {
                if (messageAdapter != null) {
                    messageAdapter.notifyDataSetChanged();
                }
                // The saved position is -1 when no row was fully visible and 0 at the top; both
                // skip the restore, which only acts once the user has scrolled down.
                if (firstCompletelyVisibleItemPosition > 0 && recyclerViewMessage.getLayoutManager() != null) {
                    recyclerViewMessage.getLayoutManager().scrollToPosition(firstCompletelyVisibleItemPosition);
                }
            }
        } else {
            // With no dialogs, the adapter is still built when ads are enabled, so an ad slot can
            // show; it keeps the listeners for the dialogs that arrive later in the same list.
            if (AdvertisingUtils.isAdVisible(manager)) {

                // With an empty list the slot is appended at index 0, so objects is no longer
                // empty when the visibility check below runs, and the list stays visible.
                addNativeAds();

                if (getActivity() != null && isAdded() && messageAdapter == null) {
                    messageAdapter = new MessageAdapter(objects, getActivity(), manager, pictureProfileLoader, customItemClickListener, swipeDetector, null, 1);
                    if (recyclerViewMessage != null) {
                        recyclerViewMessage.setVisibility(View.VISIBLE);
                        recyclerViewMessage.setAdapter(messageAdapter);

                        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
                        recyclerViewMessage.setLayoutManager(layoutManager);
                    }
                } else {
                    if (messageAdapter != null) {
                        messageAdapter.notifyDataSetChanged();
                    }
                }
            }
        }

       if (objects != null && objects.size() > 0) {
            if (recyclerViewMessage != null) {
                recyclerViewMessage.setVisibility(View.VISIBLE);
            }
        } else {
            if (recyclerViewMessage != null) {
                recyclerViewMessage.setVisibility(View.GONE);
            }
        }

        // Subscribers see the filter count banner instead of the no-message text; everyone else
        // sees the tip link built by getTextMessageTip.
        if(manager.isOptionPremiumSubscribed() || manager.isOptionMsgSubscribed()){
            int nbMessages = messageViewModel.getMessageCountValue();
            textViewNoMessage.setVisibility(View.GONE);
            textViewNumberFilteredMessages.setVisibility(View.VISIBLE);
            // A count of 0 shows the no-new-message text with the update link, whatever the
            // filtered count is.
            if(nbMessages == 0){
                String sMessageNoNewMessage = ChatApplication.getInstance().getString(R.string.messageNoNewMessage);
                textViewNumberFilteredMessages.setText(Html.fromHtml(sMessageNoNewMessage));

                String sFilteredmessageUpdateLink = ChatApplication.getInstance().getString(R.string.filteredmessageUpdateLink);
                textViewFilteredMessageViewLink.setText(Html.fromHtml(sFilteredmessageUpdateLink));
            }
            else{
                String sFilteredMessageNumberAfterFiltering;
                String sFilteredMessageTextLink;
                // More messages exist than pass the filters, so the link offers more messages and
                // the text gives how many remain after filtering. Example: 5 messages with 2
                // passing give the more-messages link and the plural text with {number} = 2. A
                // filtered count of 0 or 1 picks the singular text.
                if(nbMessages > manager.getNbNewMessagesFiltered()){
                    sFilteredMessageTextLink = getString(R.string.filteredmessageMoreMessagesLink);
                    if(manager.getNbNewMessagesFiltered() <= 1)
                        sFilteredMessageNumberAfterFiltering = getString(R.string.filteredMessageNumberAfterFilteringSingular);
                    else
                        sFilteredMessageNumberAfterFiltering = getString(R.string.filteredMessageNumberAfterFilteringPlurial);
                }
                else{
                    sFilteredMessageTextLink = getString(R.string.filteredmessageUpdateLink);
                    if(manager.getNbNewMessagesFiltered() <= 1)
                        sFilteredMessageNumberAfterFiltering = getString(R.string.filteredMessageNumberSingular);
                    else
                        sFilteredMessageNumberAfterFiltering = getString(R.string.filteredMessageNumberPlurial);
                }
                // If the chosen resource text is empty, the count view keeps whatever text it
                // showed before.
                if(!TextUtils.isEmpty(sFilteredMessageNumberAfterFiltering)) {
                    sFilteredMessageNumberAfterFiltering = sFilteredMessageNumberAfterFiltering
                            .replace("{number}", Integer.toString(manager.getNbNewMessagesFiltered()));
                    textViewNumberFilteredMessages.setText(sFilteredMessageNumberAfterFiltering);
                }
                textViewFilteredMessageViewLink.setText(Html.fromHtml(sFilteredMessageTextLink));
            }
        }
        else{
            textViewNumberFilteredMessages.setVisibility(View.GONE);
            textViewFilteredMessageViewLink.setText(Html.fromHtml(getTextMessageTip()));

            // The no-message text also shows when the only row is a null ad slot or a dialog
            // without another user; a single loaded NativeAd hides it.
            if(objects == null || objects.size() == 0)
                textViewNoMessage.setVisibility(View.VISIBLE);
            else {
                textViewNoMessage.setVisibility(View.GONE);
                if(objects.size() == 1 && (objects.get(0) == null || objects.get(0) instanceof Dialog && ((Dialog)objects.get(0)).getOtherUser() == null))
                    textViewNoMessage.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Refreshes the list in place and keeps the adapter. When the manager returns nothing, the
     * list is emptied, and loadView may then add just an ad slot.
     */
    private void reloadMessages() {
        ArrayList<Dialog> dialogsFilteredWithNewMessages = manager.getDialogsFilteredWithNewMessages();
        if (dialogsFilteredWithNewMessages != null && dialogsFilteredWithNewMessages.size() > 0) {
            if (objects == null)
                objects = new ArrayList<>();

            ArrayList<Dialog> dialogsFilteredWithNewMessagesForView = new ArrayList<>();
            for (Dialog dialog : dialogsFilteredWithNewMessages) {
                // Moves the User instance of a row already shown onto the fresh dialog when the
                // users are equal, so flags kept on that instance, such as deletion selection,
                // survive the reload.
                for (Object dialogView : objects) {
                    if(dialogView instanceof Dialog) {
                        Dialog dialogInView = (Dialog) dialogView;
                        if (dialogInView.getOtherUser() != null && dialog.getOtherUser().equals(dialogInView.getOtherUser())) {
                            dialog.setOtherUser(dialogInView.getOtherUser());
                        }
                    }
                }
                // Each dialog whose last message is a priority goes to the front, ahead of any
                // priority dialog added before it, so priority dialogs end up in reverse of the
                // returned order. Example: A (priority), B, C (priority) become C, A, B.
                if (dialog.isLastMessageIsPriority()) {
                    dialogsFilteredWithNewMessagesForView.add(0, (Dialog) dialog.clone());
                } else {
                    dialogsFilteredWithNewMessagesForView.add((Dialog) dialog.clone());
                }
            }
            // Clearing also drops the earlier ad slots; loadView inserts them again.
            objects.clear();
            objects.addAll(dialogsFilteredWithNewMessagesForView);
        } else {
            if (objects != null && objects.size() > 0) {
                objects.clear();
            }
        }
        loadView();
    }

    /**
     * findFragmentById returns the most recently added fragment in content_frame. Once a chat
     * pager or filter screen has been added on top, this is false and new-message broadcasts skip
     * the reload.
     */
    private boolean isCurrentFragment() {
        boolean result = false;
        if (getActivity() != null) {
            Fragment currentFragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.content_frame);
            if (currentFragment instanceof MessageFragment && currentFragment.isAdded()) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Handles only what 999009, with a Dialog in obj. Every row whose user equals that dialog's
     * user is removed, then the action state decides how normal refreshing resumes.
     */
    private void updateView(Message msg) {
        if (msg != null) {
            switch (msg.what) {
                case 999009:
                    Dialog dialog = (Dialog) msg.obj;
                    Iterator<Object> iterator = objects.iterator();
                    Object object;
                    while (iterator.hasNext()) {
                        object = iterator.next();
                        if(object instanceof Dialog) {
                            Dialog dialogInView = (Dialog) object;
                            if (dialogInView.getOtherUser() != null && dialogInView.getOtherUser().equals(dialog.getOtherUser())) {
                                iterator.remove();
                            }
                        }
                    }

                    if (messageAdapter != null) {
                        messageAdapter.notifyDataSetChanged();
                    }

                    // Outside long-click mode, the receiver and refreshing come back only when no
                    // other row is still swipe-selected, so a second pending swipe keeps the list
                    // frozen.
                    if(actionInProgress != Action.LONG_CLICK) {
                        //Check if another item is in deletion progress
                        boolean isNoActionInProgress = true;
                        for (Object itemInMessageList : objects) {
                            if (itemInMessageList instanceof Dialog) {
                                Dialog aDialog = (Dialog) itemInMessageList;
                                if (aDialog.getOtherUser() != null && aDialog.getOtherUser().isSelectedForDeletionBySwipe()) {
                                    isNoActionInProgress = false;
                                    break;
                                }
                            }
                        }
                        if(isNoActionInProgress) {
                            registerReceiver();
                            // While the observer is active, this runs reloadMessages right away,
                            // rebuilding the list without the removed dialog.
                            messageRefreshAllowed.setValue(true);
                        }
                        if(getActivity() != null) {
                            ((MenuActivity)getActivity()).forceUpdateNewMsgThread();
                        }
                    }
                    else {
                        // Counts down from the number set in stopLongClickAction, and a value of 1
                        // or less ends the action. Example: three selected rows set it to 3. The
                        // first two messages bring it to 1, and the third hides the delete bar,
                        // resumes refreshing and stops the progress bar.
                        if(nbDialogToDelete > 1){
                            nbDialogToDelete--;
                        }
                        else {
                            relativeLayoutDelete.setVisibility(View.GONE);
                            registerReceiver();
                            messageRefreshAllowed.setValue(true);
                            //Update the new message count once the last deletion is done
                            if(getActivity() != null) {
                                ((MenuActivity)getActivity()).forceUpdateNewMsgThread();
                            }

                            actionInProgress = Action.NO_ACTION;

                            ViewUtils.activeProgressBar(progressBarWait, false);

                            nbDialogToDelete = 0;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only ever marks a row and never unmarks it. A long press on an ad slot or a dialog without a
     * user just recounts and refreshes.
     */
    private void updateSelectedItem(int aPosition) {
        if (objects.get(aPosition) != null) {
            Object object = objects.get(aPosition);
            if (object instanceof Dialog) {
                Dialog dialog = (Dialog) object;
                if (dialog.getOtherUser() != null)
                    dialog.getOtherUser().setSelectedForDeletionByLongClick(true);
            }
        }
        countNbUserToDelete();
        if (messageAdapter != null) {
            messageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Recounts from the list every time rather than keeping a running total, so the shown number
     * always matches the flags on the rows.
     */
    private void countNbUserToDelete() {
        int result = 0;
        Object object;
        for (int i = 0; i < objects.size(); i++) {
            object = objects.get(i);
            if (object instanceof Dialog) {
                Dialog dialog = (Dialog) object;
                if (dialog.getOtherUser() != null && dialog.getOtherUser().isSelectedForDeletionByLongClick()) {
                    result++;
                }
            }
        }
        textViewCount.setText(ChatApplication.getInstance().getString(R.string.selected, result));
    }

    /**
     * The delete and cancel buttons both end long-click mode, with and without confirming the
     * deletion.
     */
    private void onClickListener() {
        buttonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                stopLongClickAction(true);
            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                stopLongClickAction(false);
            }
        });

        textViewFilteredMessageViewLink.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View aview){
                if(getActivity() != null){
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    // Subscribers get FiltersMessageFragment added on top of this one; everyone
                    // else gets MyAdvantagesDialogFragment, and any failure to show it is ignored.
                    if(manager.isOptionPremiumSubscribed() || manager.isOptionMsgSubscribed()) {
                        FiltersMessageFragment filtersMessageFragment = FiltersMessageFragment.newInstance();
                        fragmentManager = getActivity().getSupportFragmentManager();
                        try {
                            fragmentManager.beginTransaction()
                                    .setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right)
                                    .add(R.id.content_frame, filtersMessageFragment)
                                    .addToBackStack(null)
                                    .commit();
                        } catch (IllegalStateException e) {
                            fragmentManager.beginTransaction()
                                    .setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right)
                                    .add(R.id.content_frame, filtersMessageFragment)
                                    .addToBackStack(null)
                                    .commitAllowingStateLoss();
                        }
                    }
                    else{
                        try {
                            MyAdvantagesDialogFragment newFragmentPack = MyAdvantagesDialogFragment.newInstance(3, 33);
                            newFragmentPack.show(fragmentManager, "fragment_packs_promo");
                        } catch (Exception ignore) {

                        }
                    }
                }
            }
        });

        recyclerViewMessage.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Saved on every scroll so loadView can restore it after notifyDataSetChanged.
                // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible.
                firstCompletelyVisibleItemPosition = recyclerView.getLayoutManager() != null ?
                        ((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition() : 0;
            }
        });
    }

    private int firstCompletelyVisibleItemPosition = 0;

    @Override
    public void onResume() {
        // Beyond screen tracking, resuming refreshes the manager, restarts the status thread and
        // lets MenuActivity update its rating, banner and interstitial state.
        super.onResume();
        if(getActivity() != null) {
            AnalyticsUtils.trackScreenView(((MenuActivity) getActivity()).getFirebaseAnalytics(), "New Messages", getClass().getSimpleName());
        }
        manager = ChatApplication.getInstance().getManager();
        startThread();
        if (getActivity() != null) {
            setHasOptionsMenu(true);
            ((MenuActivity) getActivity()).isRatingDialogReady();
            ((MenuActivity) getActivity()).manageBannerAdVisibility();
            ((MenuActivity) getActivity()).displayInterstitial();
            getActivity().setTitle(Html.fromHtml(ChatApplication.getInstance().getString(R.string.newMessageFragementTitle)));
        }
        // A long-click or swipe action still open on resume keeps the receiver unregistered,
        // although reloadMessages still runs at the end.
        if(actionInProgress == Action.NO_ACTION){
            registerReceiver();
            messageRefreshAllowed.setValue(true);
        }
        // The view takes focus, and its key listener returns false, so no key is consumed here.
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View aView, int aKeyCode, KeyEvent aEvent) {
                    return false;
                }
            });
        }
        reloadMessages();
    }

    @Override
    public void onPause() {
        // Broadcasts stop while paused. Setting the flag to true clears a block left by an
        // unfinished action but leaves actionInProgress as it is, and may reload through the
        // observer if it is still active.
        super.onPause();
        unregisterReceiver();
        messageRefreshAllowed.setValue(true);
        stopThread();
    }

    private Action actionInProgress = Action.NO_ACTION;

    /**
     * Freezes the list before marking rows. The receiver is removed and the flag is set to false,
     * which does not reload, so broadcasts cannot rebuild objects and shift positions while rows
     * are selected.
     */
    private void startLongClickAction() {
        if(actionInProgress == Action.NO_ACTION) {
            unregisterReceiver();
            messageRefreshAllowed.setValue(false);
            actionInProgress = Action.LONG_CLICK;
            relativeLayoutDelete.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only acts in long-click mode. Confirming starts the deletions and leaves the end of the
     * action to updateView, while cancelling ends it here.
     */
    private void stopLongClickAction(Boolean aDeleteConfirmed) {
        if (actionInProgress == Action.LONG_CLICK) {
            if (aDeleteConfirmed) {
                ViewUtils.activeProgressBar(progressBarWait, true);
                ArrayList<Dialog> dialogs = new ArrayList<>();
                for (int i = 0; i < objects.size(); i++) {
                    Object object = objects.get(i);
                    if (object instanceof Dialog) {
                        Dialog dialog = (Dialog) object;
                        if (dialog.getOtherUser() != null && dialog.getOtherUser().isSelectedForDeletionByLongClick()) {
                            dialogs.add(dialog);
                        }
                    }
                }
                // Set before any deleteDialog call, so updateView counts down from the full number
                // of selected rows.
                nbDialogToDelete = dialogs.size();
                for (Dialog dialog : dialogs) {
                    if (dialog != null && dialog.getOtherUser() != null)
                        manager.deleteDialog(dialog.getOtherUser(), getHandler());
                }
            } else {
                // Cancelling clears the long-click mark on every dialog, then restores the
                // receiver and refreshing.
                for (int i = 0; i < objects.size(); i++) {
                    Object object = objects.get(i);
                    if (object instanceof Dialog) {
                        Dialog dialog = (Dialog) object;
                        if (dialog.getOtherUser() != null)
                            dialog.getOtherUser().setSelectedForDeletionByLongClick(false);
                    }
                }

                if (messageAdapter != null) {
                    messageAdapter.notifyDataSetChanged();
                }

                relativeLayoutDelete.setVisibility(View.GONE);

                registerReceiver();
                messageRefreshAllowed.setValue(true);
                //Update the new message count
                manager.setNewMessagesCountThreadForceRun(true);
                if(getActivity() != null) {
                    ((MenuActivity)getActivity()).forceUpdateNewMsgThread();
                }

                actionInProgress = Action.NO_ACTION;
            }
        }
    }

    /**
     * Called on every qualifying move, but only the first call from NO_ACTION records the row;
     * later calls are ignored until the swipe ends.
     */
    private void startSwipeAction(int aPosition, LinearLayout aLinearLayoutItem) {
        if(actionInProgress == Action.NO_ACTION) {
            unregisterReceiver();
            messageRefreshAllowed.setValue(false);
            actionInProgress = Action.SWIPE_ITEM;
            itemSwipePosition = aPosition;
            linearLayoutItemSwipe = aLinearLayoutItem;
        }
    }

    /**
     * Ends only the swipe state; each caller decides whether the receiver and the refresh flag
     * come back.
     */
    private void stopSwipeAction() {
        if (actionInProgress == Action.SWIPE_ITEM) {
            actionInProgress = Action.NO_ACTION;
            itemSwipePosition = -1;
            linearLayoutItemSwipe = null;
        }
    }


    /**
     * Passed to the adapter. Its onTouch resolves the touched view to an adapter position and
     * drags, commits or settles that row's linearLayoutItem.
     */
    public class SwipeDetector implements View.OnTouchListener {

        /**
         * Thresholds in touch-coordinate pixels. MIN_MOVE is the horizontal travel that starts a
         * swipe while vertical drift stays below it, and MIN_SWIPE is the travel at release that
         * keeps the row swiped out.
         */
        int MIN_MOVE = 30;
        int MIN_SWIPE = 200;
        private int MAX_SWIPE = 0; //Set from the screen width on first touch
        private float downX, downY;

        private SwipeAction mSwipeDetected = SwipeAction.None;

        /**
         * Measured as the down position minus the current one, so deltaX is positive when the
         * finger moves left.
         */
        float deltaX = 0, deltaY = 0;

        private SwipeDetector() {
        }

        /**
         * Stays false after a swipe until the next ACTION_DOWN resets the direction, which is what
         * blocks the long press that follows a drag.
         */
        boolean swipeNotDetected() {
            return mSwipeDetected == SwipeAction.None;
        }

        /**
         * Shifts the row sideways by aValue pixels while keeping its width, by setting the left
         * margin to aValue and the right margin to its negative. Example: a drag from x 400 to 350
         * gives deltaX 50 and swipe(-50), moving the row 50 px left.
         */
        private void swipe(View aView, int aValue){
            if(aView != null){
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)aView.getLayoutParams();
                if(layoutParams != null){
                    layoutParams.rightMargin = -aValue;
                    layoutParams.leftMargin = aValue;
                }
                aView.setLayoutParams(layoutParams);
            }
        }

        /**
         * Animates both margins from their current values to the same targets as swipe over 300
         * ms, together. 0 brings the row back, and plus or minus MAX_SWIPE pushes it a screen
         * width out. When the set ends, the adapter is notified so rows are rebound.
         */
        private void swipeAnimation(final View aView, final int aValue){
            if(aView != null){
                final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)aView.getLayoutParams();

                ValueAnimator rightMarginAnimator =
                        ValueAnimator.ofInt(layoutParams.rightMargin, -aValue);
                rightMarginAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        layoutParams.rightMargin = (Integer) valueAnimator.getAnimatedValue();
                        aView.requestLayout();
                    }
                });
                rightMarginAnimator.setDuration(300);

                final ValueAnimator leftMarginAnimator =
                        ValueAnimator.ofInt(layoutParams.leftMargin, aValue);
                leftMarginAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        layoutParams.leftMargin = (Integer) valueAnimator.getAnimatedValue();
                        aView.requestLayout();
                    }
                });
                leftMarginAnimator.setDuration(300);

                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.play(rightMarginAnimator).with(leftMarginAnimator);
                animatorSet.start();
                animatorSet.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (messageAdapter != null) {
                            messageAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            }
        }

        @Override
        public boolean onTouch(View aView, MotionEvent aMotionEvent) {
            // Reads the display width on the first touch, with 1500 as the fallback when the width
            // is not positive. With no activity or window manager it stays 0 and is read again on
            // the next touch.
            if(MAX_SWIPE == 0){
                if (getActivity() != null) {
                    WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
                    if (wm != null) {
                        Display display = wm.getDefaultDisplay();
                        Point point = new Point();
                        display.getSize(point);
                        MAX_SWIPE = point.x > 0 ? point.x : 1500;
                    }
                }
            }

            int position = recyclerViewMessage.getChildAdapterPosition(aView);

            View viewItem = null;
            if(recyclerViewMessage.getLayoutManager() != null) {
                // getChildAt takes an index among the attached children, so the adapter position
                // is offset by the first visible position.
                int firstPosition = ((LinearLayoutManager) recyclerViewMessage.getLayoutManager()).findFirstVisibleItemPosition();
                viewItem = recyclerViewMessage.getChildAt(position - firstPosition);
            }

            // Ad slots, positions past the list and rows already marked for deletion fall through
            // to return false, leaving the event to other handling.
            if(viewItem != null && position < objects.size() && objects.get(position) != null) {
                Object object = objects.get(position);
                if (object instanceof Dialog) {
                    Dialog dialog = (Dialog) object;
                    User otherUser = dialog.getOtherUser();
                    if (otherUser != null && !otherUser.isSelectedForDeletionByLongClick() && !otherUser.isSelectedForDeletionBySwipe()) {
                        switch (aMotionEvent.getAction()) {
                            case MotionEvent.ACTION_DOWN: {
                                downX = aMotionEvent.getX();
                                downY = aMotionEvent.getY();
                                mSwipeDetected = SwipeAction.None;
                                return false; // allow other events like Click to be processed
                            }
                            case MotionEvent.ACTION_MOVE: {
                                float currentX = aMotionEvent.getX();
                                float currentY = aMotionEvent.getY();
                                deltaX = downX - currentX;
                                deltaY = downY - currentY;
                                // A swipe starts only outside long-click mode, after at least
                                // MIN_MOVE px horizontally while vertical drift stays under
                                // MIN_MOVE, which leaves vertical scrolling to the RecyclerView.
                                // Example: down at (400, 500) and a move to (360, 510) give deltaX
                                // 40 and deltaY -10, which qualifies.
                                if(actionInProgress != Action.LONG_CLICK && Math.abs(deltaX) >= MIN_MOVE && Math.abs(deltaY) < MIN_MOVE) {

                                    LinearLayout linearLayoutItem = viewItem.findViewById(R.id.linearLayoutItem);

                                    startSwipeAction(position, linearLayoutItem);
                                    // Left / Right
                                    if (deltaX > 0 || deltaX < 0) {
                                        mSwipeDetected = deltaX < 0 ? SwipeAction.LR : SwipeAction.RL;
                                        // Only the row that started the swipe follows the finger.
                                        if(actionInProgress == Action.SWIPE_ITEM && itemSwipePosition == position)
                                            swipe(linearLayoutItemSwipe, -(int) deltaX);
                                    } else
                                        return false;
                                    return true;
                                } else {
                                    return false;
                                }
                            } case MotionEvent.ACTION_UP: {
                                float currentX = aMotionEvent.getX();
                                deltaX = downX - currentX;
                                if(actionInProgress == Action.SWIPE_ITEM) {
                                    // Released after MIN_SWIPE px or more, the user is marked as
                                    // swiped and the row slides a full screen width in the drag
                                    // direction. The swipe state then ends while the receiver and
                                    // refreshing stay off, and the row's cancel and delete buttons
                                    // fade in. Example: deltaX 250 gives RL and the target
                                    // -MAX_SWIPE.
                                    if (Math.abs(deltaX) >= MIN_SWIPE) {
                                        if(dialog.getOtherUser() != null)
                                            dialog.getOtherUser().setSelectedForDeletionBySwipe(true);
                                        if(deltaX < 0 || deltaX > 0) {
                                            mSwipeDetected = deltaX < 0 ? SwipeAction.LR : SwipeAction.RL;
                                            int value = deltaX < 0 ? MAX_SWIPE : -MAX_SWIPE;

                                            swipeAnimation(linearLayoutItemSwipe, value);
                                            stopSwipeAction();
                                            Animation animation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
                                            Button buttonSwipeCancel = viewItem.findViewById(R.id.buttonCancel);
                                            buttonSwipeCancel.setAnimation(animation);
                                            buttonSwipeCancel.setVisibility(View.VISIBLE);

                                            Button buttonSwipeDelete = viewItem.findViewById(R.id.buttonDelete);
                                            buttonSwipeDelete.setAnimation(animation);
                                            buttonSwipeDelete.setVisibility(View.VISIBLE);

                                            return true;
                                        }
                                    }
                                    else {
                                        // Shorter drags settle the row back to 0 and restore the
                                        // receiver and refreshing at once.
                                        swipeAnimation(linearLayoutItemSwipe, 0);
                                        stopSwipeAction();
                                        registerReceiver();
                                        messageRefreshAllowed.setValue(true);
                                        Animation animation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
                                        Button buttonSwipeCancel = viewItem.findViewById(R.id.buttonCancel);
                                        buttonSwipeCancel.setAnimation(animation);
                                        buttonSwipeCancel.setVisibility(View.GONE);

                                        Button buttonSwipeDelete = viewItem.findViewById(R.id.buttonDelete);
                                        buttonSwipeDelete.setAnimation(animation);
                                        buttonSwipeDelete.setVisibility(View.GONE);

                                        return true;
                                    }
                                }
                                // A release with no active swipe is not consumed, so the click can
                                // still be handled.
                                return false;
                            }
                        }
                    }
                }
            }
            return false;
        }
    }


    /**
     * Registers a new receiver instance for the three event actions; one unregisterReceiver call
     * with that instance later removes all three registrations.
     */
    private void registerReceiver() {
        if(getActivity() != null && !isReceiverRegistered){
            receiverMessage = new MessageFragment.ReceiverMessage();
            getActivity().registerReceiver(receiverMessage, new IntentFilter("com.m123.chat.android.library.NewMessageEvent"));
            getActivity().registerReceiver(receiverMessage, new IntentFilter("com.m123.chat.android.library.AddContactEvent"));
            getActivity().registerReceiver(receiverMessage, new IntentFilter("com.m123.chat.android.library.RemoveContactEvent"));
            isReceiverRegistered = true;
        }
    }

    private void unregisterReceiver() {
        // When the platform rejects the call with IllegalArgumentException, the error is printed
        // and isReceiverRegistered stays true.
        if(isReceiverRegistered && receiverMessage != null && getActivity() != null) {
            try {
                getActivity().unregisterReceiver(receiverMessage);
                isReceiverRegistered = false;
            } catch (IllegalArgumentException exception){
                exception.printStackTrace();
            }
        }
    }

    public class ReceiverMessage extends BroadcastReceiver {

        @Override
        public void onReceive(Context aContext, Intent aIntent) {
            // Every event is ignored while an action is in progress, so the list is not changed
            // under a selection or swipe.
            if(actionInProgress == Action.NO_ACTION){
                if(aIntent != null && !TextUtils.isEmpty(aIntent.getAction()) && (aIntent.getAction().equals("com.m123.chat.android.library.AddContactEvent") || aIntent.getAction().equals("com.m123.chat.android.library.RemoveContactEvent"))){
                    // Contact events only rebind the rows, and only when CONTACT_TYPE is 0 and a
                    // listed dialog belongs to the user with the given persistent id; other
                    // contact types do nothing.
                    if(aIntent.getExtras() != null && aIntent.getExtras().getInt("CONTACT_TYPE") == 0){
                        String persistenId = aIntent.getExtras().getString("USER_PERSISTENT_ID");
                        if(objects != null && objects.size() > 0){
                            for (Object object: objects) {
                                if(object instanceof Dialog) {
                                    Dialog dialog = (Dialog) object;
                                    if(dialog.getOtherUser() != null && !TextUtils.isEmpty(dialog.getOtherUser().getPersistentId())){
                                        if(dialog.getOtherUser().getPersistentId().equals(persistenId)) {
                                            messageAdapter.notifyDataSetChanged();
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    // Any other action, which with the filters registered means the new-message
                    // event, reloads only when this fragment is the top one in content_frame.
                    if (isCurrentFragment())
                        reloadMessages();
                }
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        //Disable the overflow menu
        if(getActivity() != null)
            ((MenuActivity)getActivity()).setEnabledMenu(R.id.menu_overflow, false);
        // The overflow item is disabled each time the menu is prepared, before the default
        // preparation runs.
        super.onPrepareOptionsMenu(menu);
    }
}
