/*
 * Shows a paged two-column grid of connected users, filtered by sex, with native ads spliced in,
 * and opens a chat pager when a user is tapped. onCreateView reads the saved sex filter, wires the
 * views, starts a ConnectedCountThread and calls loadContents. loadContents starts a worker thread
 * that fetches men and/or women through Manager into the static lists and posts messages to
 * WeakRefHandler on the main looper. updateView then merges those lists into the static objects
 * list, inserts ad placeholders and binds the adapter. Scrolling near the end bumps page and
 * fetches again, gated by isLoading and isMaxResult; pull-to-refresh resets the paging and the
 * counter thread.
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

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
import com.m123.chat.android.library.business.thread.ConnectedCountThread;
import com.m123.chat.android.library.listener.ItemClickListener;
import com.m123.chat.android.library.utils.AdvertisingUtils;
import com.m123.chat.android.library.utils.AnalyticsUtils;
import com.m123.chat.android.library.utils.PictureUtils;
import com.m123.chat.android.library.utils.PixelUtil;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.view.PictureLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Two codings run through the class: rootFragment is 0 for men, 1 for all and 2 for women, while
 * sex values passed to the thread, the activity and loadUsers are 0 for men, 1 for women and -1
 * for all.
 */
@SuppressWarnings("ConstantConditions")
public class UserListFragment extends Fragment {

    private static final String TAG = "UserListFragment";

    /**
     * These codes travel in Message.arg1 and are dispatched by updateView on the main thread; the
     * counter thread's count arrives through the same switch under its own code.
     */
    private static final int MSG_TYPE_TOAST_WITH_END_LOADING = 0;
    private static final int MSG_TYPE_LOAD_GRIDVIEW_USER = 1;
    private static final int MSG_TYPE_END_LOADING = 2;
    private static final int MSG_TYPE_RELOAD_GRIDVIEW_USER = 3;

    private Manager manager;
    private int rootFragment;

    private UserAdapter userAdapter;
    private PictureLoader pictureProfileLoader;
    private ItemClickListener itemClickListener;

    private WeakRefHandler weakRefHandler;

    private SwipeRefreshLayout swipeRefreshLayoutUsers;
    private RecyclerView recyclerViewUsers;
    private ProgressBar progressBarUsersWait;
    private Button buttonUsersTop;

    /**
     * Page index sent with each fetch; it is 0 for the first page, and addNativeAds inserts ads
     * only while it is still 0.
     */
    private int page = 0;
    /**
     * Set by startLoading and cleared by stopLoading or by the scroll listener when the item count
     * grows; while true it blocks item clicks, further page loads and the scroll-to-top button.
     */
    private Boolean isLoading = false;

    /**
     * First visible position at the previous scroll callback, compared with the current one to
     * tell scrolling down from scrolling up.
     */
    private int tmpFirstItemVisible = 0;
    /**
     * Last visible position recorded when the end-of-list toast fired; scrolling back above it
     * re-arms the toast.
     */
    private int tmpLastPositionVisible = 0;
    /**
     * Set by the load thread when the last fetch came back empty or short, and stops the scroll
     * listener from requesting more pages.
     */
    private Boolean isMaxResult = false;
    /**
     * Keeps the end-of-list toast to one showing until scrolling up re-arms it.
     */
    private Boolean isVisibleToastEndList = false;

    /**
     * Static, so it is shared by every instance and survives filter switches; it holds User
     * entries, NativeAd entries and null ad placeholders in display order, and the adapter reads
     * it.
     */
    private static ArrayList<Object> objects;
    /**
     * Each holds only the most recently fetched page for one sex and is replaced on every fetch;
     * the worker thread writes them and the main thread reads them.
     */
    private static ArrayList<User> listMan;
    private static ArrayList<User> listWoman;
    private boolean isReceiverRegistered = false;
    private ReceiverMessage receiverMessage;
    /**
     * Size of objects before a page was appended, so picture preloading starts at the first new
     * entry; refresh sets it back to 0.
     */
    private int lastIndexListUser = 0;

    private ConnectedCountThread connectedCountThread;

    private CriteriaUser criteriaUser = null;
    /**
     * Furthest last-visible position reached while scrolling; it is reported with the users_click
     * event and then reset to 0.
     */
    private int maxLastPositionVisible;
    private AppPreferences appPreferences;

    /**
     * Creates an empty adapter so userAdapter is never null before the first load;
     * loadGridViewUsers replaces it on each first load.
     */
    public UserListFragment() {
        this.userAdapter = new UserAdapter();
    }

    /**
     * rootFragment goes into the arguments so it survives recreation by the framework; onCreate
     * reads it back.
     */
    public static UserListFragment newInstance(int rootFragment) {
        UserListFragment userListFragment = new UserListFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("ROOT_FRAGMENT", rootFragment);
        userListFragment.setArguments(bundle);

        return userListFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Taken from the application singleton; onResume fetches it again.
        this.manager = ChatApplication.getInstance().getManager();

        Bundle bundle = getArguments();
        if (bundle != null) {
            // Without arguments rootFragment keeps its default 0, the men filter.
            this.rootFragment = bundle.getInt("ROOT_FRAGMENT");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_user_list, container, false);

        //init menu
        setHasOptionsMenu(true);

        // Order matters: criteria must exist before loadContents starts a fetch that uses
        // criteriaUser, and the handler must exist before the counter thread and the loader post
        // to it.
        initSearchCriteria();
        initComponents(view);
        initPictureLoader();
        initItemClickListener();
        initHandler();
        startThread();

        loadContents(true);

        onClickListener();

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A visible progress bar means a load is running, so menu choices are ignored and false
        // leaves the item unconsumed.
        if (progressBarUsersWait.getVisibility() == View.VISIBLE) {
            return false;
        }

        // Example: action_woman gives sex 1 and rootFragment 2. Any other item leaves both at -1,
        // so -1 is still pushed to the thread and the activity, but no fragment is swapped and
        // false is returned.
        int sex = -1;
        int rootFragment = -1;
        int id = item.getItemId();

        if (id == R.id.action_all) {
            rootFragment = 1;
        } else if (id == R.id.action_man) {
            sex = 0;
            rootFragment = 0;
        } else if (id == R.id.action_woman) {
            sex = 1;
            rootFragment = 2;
        }

        if (connectedCountThread != null) {
            connectedCountThread.setSex(sex);
        }
        if (getActivity() != null) {
            ((MenuActivity) getActivity()).setSavedSex(sex);
        }

        // The filter change replaces this fragment with a new instance; that instance's
        // onCreateView runs a first load, which rebuilds the shared objects list.
        if (rootFragment > -1) {
            //display user list with filtered sex
            Fragment fragment = UserListFragment.newInstance(rootFragment);
            if (getActivity() != null) {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                // commit throws IllegalStateException once the activity state is saved; the
                // fallback commits the same replace while allowing the state loss.
                try {
                    fragmentManager.beginTransaction()
                            .replace(R.id.content_frame, fragment)
                            .commit();
                } catch (IllegalStateException e) {
                    fragmentManager.beginTransaction()
                            .replace(R.id.content_frame, fragment)
                            .commitAllowingStateLoss();
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Man-only apps get the overflow menu disabled. Otherwise the overflow is shown with the man
     * and woman entries, "all" is added unless the app is LGBT-only, and in that case "all" is
     * explicitly hidden.
     */
    private void initMenuOption() {
        if (getActivity() != null) {
            if (manager.isAppOnlyForMan()) {
                ((MenuActivity) getActivity()).setEnabledMenu(R.id.menu_overflow, false);
            } else {
                ((MenuActivity) getActivity()).showHideMenu(R.id.menu_overflow, true);

                ArrayList<Integer> menuIdList = new ArrayList<>();
                if (!manager.isAppOnlyLGBT()) {
                    menuIdList.add(R.id.action_all);
                }
                menuIdList.add(R.id.action_man);
                menuIdList.add(R.id.action_woman);
                ((MenuActivity) getActivity()).showHideSubMenu(menuIdList, true);

                menuIdList = new ArrayList<>();
                if (manager.isAppOnlyLGBT()) {
                    menuIdList.add(R.id.action_all);
                }
                ((MenuActivity) getActivity()).showHideSubMenu(menuIdList, false);
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is prepared, so item visibility follows the current Manager
        // flags.
        initMenuOption();

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Fixed criteria: only connected users aged 18 to 99, starting at page 0. The sex set here is
     * overwritten by loadUsersByGender before each request.
     */
    private void initSearchCriteria() {
        criteriaUser = new CriteriaUser();
        criteriaUser.setOnlyConnected(true);
        page = 0;
        criteriaUser.setAgeMax(99);
        criteriaUser.setAgeMin(18);

        appPreferences = new AppPreferences(ChatApplication.getContext());
        //init sex criteria
        int sex = -1;
        // A missing or empty preference keeps -1, and a non-numeric value makes parseInt throw, so
        // the catch also falls back to -1.
        try {
            String value = appPreferences.getStringPrefs("PREFERENCES_CONNECTED_LIST_GENDER");
            if (!TextUtils.isEmpty(value)) {
                sex = Integer.parseInt(value);
            }
            criteriaUser.setSex(sex);
        } catch (Exception e) {
            criteriaUser.setSex(sex);
        }
    }

    private void initComponents(ViewGroup view) {
        swipeRefreshLayoutUsers = view.findViewById(R.id.swipeRefreshLayoutUsers);
        buttonUsersTop = view.findViewById(R.id.buttonUsersTop);
        progressBarUsersWait = view.findViewById(R.id.progressBarUsersWait);
        recyclerViewUsers = view.findViewById(R.id.recyclerViewUsers);

        // Hidden at start; the scroll listener shows it only while scrolling up away from the top.
        buttonUsersTop.setVisibility(View.INVISIBLE);
    }

    private void initPictureLoader() {
        pictureProfileLoader = PictureLoader.getInstance(getActivity());
    }

    /**
     * Adapter positions count ad entries, but the chat pager takes an index into the dialogs built
     * from User entries, so the click position is translated before the pager opens.
     */
    private void initItemClickListener() {
        itemClickListener = new ItemClickListener() {
            @Override
            public void onClick(View view, int position) {
                try {
                    // Clicks during a load or outside the list are dropped silently.
                    if (!isLoading && objects != null && objects.size() > 0 && position < objects.size()) {
                        ArrayList<Dialog> userDialogs = new ArrayList<>();
                        Dialog dialog;
                        User user;

                        // Counts non-User entries (ads or null placeholders) before the clicked
                        // slot. Example: objects [U, U, ad, U], click at 3: one entry counted, so
                        // position becomes 2.
                        int notUserPosition = 0;
                        for (int i = 0; i < objects.size(); i++) {
                            Object object = objects.get(i);
                            if (object instanceof User) {
                                user = (User) object;
                                dialog = manager.getDialog(user);
                                if (dialog != null) {
                                    userDialogs.add(dialog);
                                }
                            } else if (position > i) {
                                //++ the position number in viewpager to adjust because user list can contains ads
                                ++notUserPosition;
                            }
                        }

                        if (notUserPosition > 0) {
                            position -= notUserPosition;
                        }

                        if (isAdded()) {
                            ArrayList<Dialog> dialogsToDisplayToChat = new ArrayList<>();
                            // With more than 40 dialogs only a window of up to 40 starting at the
                            // clicked one is passed, and the pager opens at 0. Example: 100
                            // dialogs, position 10: pageNumber 0, 100 is not below 40, so
                            // subList(10, 50) passes 40 dialogs. With 40 or fewer, all are passed
                            // with the translated position.
                            if (userDialogs.size() > 40) {
                                //get dialogs to display
                                int pageNumber = position / 40;
                                if (userDialogs.size() < (pageNumber + 1) * 40) {
                                    dialogsToDisplayToChat.addAll(userDialogs.subList(position, userDialogs.size()));
                                } else {
                                    dialogsToDisplayToChat.addAll(userDialogs.subList(position, Math.min(position + 40, userDialogs.size())));
                                }

                                position = 0;
                            } else {
                                dialogsToDisplayToChat = new ArrayList<>(userDialogs);
                            }

                            // The counter thread stops while the chat is shown; onResume restarts
                            // it through startThread.
                            stopThread();

                            if (getActivity() != null) {
                                AnalyticsUtils.trackUsersEvent(((MenuActivity) getActivity()).getFirebaseAnalytics(), "users_click", maxLastPositionVisible);
                            }
                            maxLastPositionVisible = 0;

                            ChatPagerFragment chatPagerFragment = ChatPagerFragment.newInstance(dialogsToDisplayToChat, position, rootFragment, "PROFILE");
                            if (getActivity() != null) {
                                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                // hide plus add with a back stack entry keeps this list alive
                                // underneath, so popping returns to it. The state-loss fallback
                                // adds the pager without the hide step.
                                try {
                                    fragmentManager.beginTransaction()
                                            .setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right)
                                            .hide(UserListFragment.this)
                                            .add(R.id.content_frame, chatPagerFragment)
                                            .addToBackStack(null)
                                            .commit();
                                } catch (IllegalStateException e) {
                                    fragmentManager.beginTransaction()
                                            .setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right)
                                            .add(R.id.content_frame, chatPagerFragment)
                                            .addToBackStack(null)
                                            .commitAllowingStateLoss();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        };
    }

    /**
     * The handler holds the fragment only weakly, so pending messages do not keep it alive;
     * messages that arrive after it is collected are dropped. An existing handler is pointed at
     * this instance.
     */
    private void initHandler() {
        if (weakRefHandler == null) {
            weakRefHandler = new WeakRefHandler(this);
        } else {
            weakRefHandler.setTarget(this);
        }
    }

    /**
     * Only one counter thread exists at a time, and one starts only when findFragmentById for
     * content_frame returns a UserListFragment.
     */
    private void startThread() {
        if (connectedCountThread == null) {
            if (getActivity() != null) {
                Fragment currentChatFragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.content_frame);
                if (currentChatFragment instanceof UserListFragment) {
                    connectedCountThread = new ConnectedCountThread(weakRefHandler, ((MenuActivity) getActivity()).getSavedSex());
                    connectedCountThread.start();
                }
            }
        }
    }

    /**
     * The field is cleared after shutdown so that the next startThread creates a fresh thread.
     */
    private void stopThread() {
        if (connectedCountThread != null) {
            connectedCountThread.shutdown();
            connectedCountThread = null;
        }
    }

    /**
     * Chooses title and sex from rootFragment, using the plural title only when the matching list
     * holds more than one user; rootFragment 1 falls to the default, with sex -1. With load true
     * it resets isMaxResult and starts a fetch. With load false, from onResume, it only refreshes
     * the title, the thread filter and the saved sex.
     */
    private void loadContents(boolean load) {
        String title;
        int sex = -1;

        if (load) {
            isMaxResult = false;
        }

        switch (rootFragment) {
            case 0:
                if (listMan != null && listMan.size() > 1) {
                    title = getString(R.string.connectedFragementTitleMan);
                } else {
                    title = getString(R.string.connectedFragementTitleManSingular);
                }
                sex = 0;
                break;
            case 2:
                if (listWoman != null && listWoman.size() > 1) {
                    title = getString(R.string.connectedFragementTitleWoman);
                } else {
                    title = getString(R.string.connectedFragementTitleWomanSingular);
                }
                sex = 1;
                break;
            default:
                title = getString(R.string.connectedFragementTitleConnected);
                break;
        }

        if (connectedCountThread != null) {
            connectedCountThread.setSex(sex);
        }

        if (load) {
            // keepMaxResultValue false makes the result arrive as MSG_TYPE_LOAD_GRIDVIEW_USER, a
            // first-load rebuild of the grid.
            loadUsers(false, sex);
        }

        if (getActivity() != null) {
            int finalSex = sex;
            // Html.fromHtml lets markup in the string resource render in the title.
            getActivity().setTitle(Html.fromHtml(title));
            ((MenuActivity) getActivity()).setSavedSex(finalSex);
        }
    }

    /**
     * Always runs on the main thread, through WeakRefHandler, so it is where worker results reach
     * the views.
     */
    private void updateView(Message msg) {
        if (msg != null) {
            switch (msg.arg1) {
                case MSG_TYPE_TOAST_WITH_END_LOADING:
                    String errorMessage = (String) msg.obj;
                    if (!TextUtils.isEmpty(errorMessage)) {
                        ViewUtils.alert(errorMessage);
                    }
                    stopLoading();
                    break;
                case MSG_TYPE_LOAD_GRIDVIEW_USER:
                    loadGridViewUsers(true);
                    break;
                case MSG_TYPE_END_LOADING:
                    stopLoading();
                    break;
                case MSG_TYPE_RELOAD_GRIDVIEW_USER:
                    loadGridViewUsers(false);
                    break;
                // connected count sent by ConnectedCountThread
                case 999013:
                    // The connected count updates the title only while a UserListFragment occupies
                    // content_frame.
                    if (getActivity() != null) {
                        Fragment currentChatFragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.content_frame);
                        if (currentChatFragment instanceof UserListFragment) {
                            int connectedCount = (Integer) msg.obj;
                            refreshTitle(connectedCount);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Keeps isLoading and the spinner in step; onOptionsItemSelected reads the spinner's
     * visibility as the loading signal.
     */
    private void startLoading() {
        isLoading = true;
        ViewUtils.activeProgressBar(progressBarUsersWait, true);
    }

    private void stopLoading() {
        isLoading = false;
        ViewUtils.activeProgressBar(progressBarUsersWait, false);
    }

    private void onClickListener() {
        //listener scroll event
        recyclerViewUsers.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Item count at the moment loading was last cleared here; it lives in this listener,
            // so it starts again at 0 for a new view.
            private int mPreviousTotal = 0;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int visibleItemCount = recyclerView.getChildCount();
                // The cast to LinearLayoutManager holds for the GridLayoutManager set in
                // loadGridViewUsers, which extends it.
                int totalItemCount = recyclerView.getLayoutManager() != null ? recyclerView.getLayoutManager().getItemCount() : 0;
                int firstVisibleItem = recyclerView.getLayoutManager() != null ? ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition() : 0;
                int visibleThreshold = 5;

                // A larger item count than last time is taken as the load having landed, clearing
                // isLoading before stopLoading runs.
                if (isLoading) {
                    if (totalItemCount > mPreviousTotal) {
                        isLoading = false;
                        mPreviousTotal = totalItemCount;
                    }
                }

                // Moving down, or sitting at the top, hides the top button and preloads pictures
                // below the first visible item.
                if (firstVisibleItem > tmpFirstItemVisible || firstVisibleItem == 0) {
                    //hiding button to go to the top
                    buttonUsersTop.setVisibility(View.INVISIBLE);

                    PictureUtils.preLoadProfilePicture(pictureProfileLoader, objects, PixelUtil.dpToPx(90), firstVisibleItem, "DOWN");
                }

                // Moving up away from the top shows the button and preloads above; if the last
                // visible item is now above the spot where the end toast fired, the toast is
                // re-armed.
                if (firstVisibleItem < tmpFirstItemVisible && firstVisibleItem > 0) {
                    if (tmpLastPositionVisible > ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition()) {
                        isVisibleToastEndList = false;
                    }

                    //display button to go to the top
                    buttonUsersTop.setVisibility(View.VISIBLE);

                    PictureUtils.preLoadProfilePicture(pictureProfileLoader, objects, PixelUtil.dpToPx(90), firstVisibleItem, "UP");
                }

                tmpFirstItemVisible = firstVisibleItem;

                // load the next page when the end of the list is near
                if (!isLoading) {
                    // Triggers when at most 5 items remain past the visible ones. Example: 40
                    // items, 8 visible, first visible 27: 40 - 8 = 32 and 27 + 5 = 32, so the next
                    // page loads.
                    if ((totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
                        if (!isMaxResult) {
                            // page is incremented before loadUsers so the fetch asks for the new
                            // page; true makes the result arrive as MSG_TYPE_RELOAD_GRIDVIEW_USER,
                            // which appends.
                            page++;
                            switch (rootFragment) {
                                case 0:
                                    loadUsers(true, 0);
                                    break;
                                case 1:
                                    loadUsers(true, -1);
                                    break;
                                case 2:
                                    loadUsers(true, 1);
                                    break;
                                default:
                                    loadUsers(false, -1);
                                    break;
                            }

                            isLoading = true;
                        } else {
                            int lastVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                            // Shown once when the last item is visible and the list holds more
                            // than 40 entries. Example: 45 items, last visible 44: 44 + 1 equals
                            // 45, so the toast fires.
                            if ((lastVisibleItem == totalItemCount || (lastVisibleItem + 1) == totalItemCount) && !isVisibleToastEndList && totalItemCount > 40) {
                                isVisibleToastEndList = true;
                                tmpLastPositionVisible = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                                ViewUtils.alert(ChatApplication.getInstance().getString(com.m123.chat.android.library.R.string.endList));
                            }
                        }
                    }
                }

                // Tracks the deepest scroll position for the users_click analytics event.
                int lastVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                if (lastVisibleItem > maxLastPositionVisible) {
                    maxLastPositionVisible = lastVisibleItem;
                }
            }
        });

        //reload user list
        swipeRefreshLayoutUsers.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh drops the shared list and paging state, restarts the counter thread with
                // the current saved sex, then runs a first load. The swipe spinner is hidden at
                // once, and progressBarUsersWait shows the load instead.
                page = 0;
                isMaxResult = false;
                objects = null;
                lastIndexListUser = 0;
                swipeRefreshLayoutUsers.setRefreshing(false);

                stopThread();

                startThread();

                loadContents(true);
            }
        });

        //on click go to the top
        buttonUsersTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored while loading.
                if (!isLoading && recyclerViewUsers.getLayoutManager() != null) {
                    recyclerViewUsers.getLayoutManager().scrollToPosition(0);
                }
            }
        });
    }

    /**
     * The spinner starts on the calling main thread and the fetch runs on a new thread. For all
     * users, men are fetched first without posting a result, and women second with posting, so the
     * grid updates once. isMaxResult is true only when both lists are empty; for a single sex it
     * is true when fewer than 40 users came back.
     */
    private void loadUsers(final Boolean keepMaxResultValue, final int gender) {
        startLoading();

        Thread loadUserListThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (gender == -1) {
                    //load man
                    loadUsersByGender(keepMaxResultValue, 0, false);

                    //load woman
                    loadUsersByGender(keepMaxResultValue, 1, true);

                    // Example: 0 men and 3 women keeps paging on; 0 men and 0 women stops it.
                    isMaxResult = (listWoman == null || listWoman.size() == 0) && (listMan == null || listMan.size() == 0);
                } else {
                    loadUsersByGender(keepMaxResultValue, gender, true);

                    if (gender == 1) {
                        isMaxResult = listWoman == null || listWoman.size() < 40;
                    } else {
                        isMaxResult = listMan == null || listMan.size() < 40;
                    }
                }
            }
        });
        loadUserListThread.start();
    }

    /**
     * Runs on the worker thread. Response 0 copies the Manager's list into listMan or listWoman,
     * using an empty list when there are none. Session-invalid and not-connected codes trigger a
     * reconnect and post no error. Any other code posts the httpFailure string.
     */
    private void loadUsersByGender(final Boolean keepMaxResultValue, final int gender, final boolean displayResults) {
        String errorMessage;

        try {
            criteriaUser.setSex(gender);
            // The request carries the current page, the criteria with this sex, and the ISO3
            // country of the configuration locale.
            int responseCode = manager.getUsersAndBotsWithCriteriaToLive(page, criteriaUser, getResources().getConfiguration().locale.getISO3Country());

            switch (responseCode) {
                case 0:
                    ArrayList<User> users = new ArrayList<>();

                    if (manager.getUsersWithCriteriaToLiveList() != null && manager.getUsersWithCriteriaToLiveList().size() > 0) {
                        users = new ArrayList<>(manager.getUsersWithCriteriaToLiveList());
                    }

                    //init user list
                    if (gender == 0) {
                        listMan = new ArrayList<>(users);
                    } else if (gender == 1) {
                        listWoman = new ArrayList<>(users);
                    }

                    errorMessage = "";
                    break;
                case Constants.HTTP_RESPONSE_CODE_ERROR_SESSION_INVALID:
                case Constants.HTTP_RESPONSE_CODE_ERROR_USER_NOT_CONNECTED:
                    manager.reconnectUser(getActivity(), pictureProfileLoader);
                    errorMessage = "";
                    break;
                default:
                    errorMessage = getString(R.string.httpFailure);
                    break;
            }

            //send message
            Message msg = new Message();
            // An error posts a toast with end of loading. Otherwise a message is posted only when
            // displayResults is true, as a reload (append) or a load (rebuild) depending on
            // keepMaxResultValue.
            if (errorMessage.length() > 0) {
                msg.arg1 = MSG_TYPE_TOAST_WITH_END_LOADING;
                msg.obj = errorMessage;

                if (weakRefHandler != null) {
                    weakRefHandler.sendMessage(msg);
                }
            } else if (displayResults) {
                msg.arg1 = keepMaxResultValue ? MSG_TYPE_RELOAD_GRIDVIEW_USER : MSG_TYPE_LOAD_GRIDVIEW_USER;

                if (weakRefHandler != null) {
                    weakRefHandler.sendMessage(msg);
                }
            }
        } catch (Exception e) {
            // Any exception posts MSG_TYPE_END_LOADING so the spinner stops without a toast;
            // Fragment.getResources and getString throw IllegalStateException when the fragment is
            // not attached to a context.
            e.printStackTrace();

            Message msg = new Message();
            msg.arg1 = MSG_TYPE_END_LOADING;

            if (weakRefHandler != null) {
                weakRefHandler.sendMessage(msg);
            }
        }
    }

    /**
     * A first load rebuilds objects, the adapter and the layout manager. A reload records the old
     * size in lastIndexListUser, appends the new page and notifies the existing adapter.
     */
    private void loadGridViewUsers(boolean isFirstLoad) {
        if (!isFirstLoad) {
            lastIndexListUser = objects != null ? objects.size() : 0;
        }

        switch (rootFragment) {
            case 0:
                loadGridViewByGender(0, isFirstLoad);
                break;
            case 1:
                loadGridViewByGender(-1, isFirstLoad);
                break;
            case 2:
                loadGridViewByGender(1, isFirstLoad);
                break;
            default:
            // Other rootFragment values leave objects untouched.
            case -1:
                break;
        }

        addNativeAds();
        // Preloading starts at lastIndexListUser, which is 0 on a first load after refresh or at
        // the old size on a reload.
        PictureUtils.preLoadProfilePicture(pictureProfileLoader, objects, PixelUtil.dpToPx(90), lastIndexListUser);

        if (getActivity() != null && isAdded()) {
            if (isFirstLoad) {
                // The adapter receives the current objects reference.
                userAdapter = new UserAdapter(objects, getActivity(), manager, pictureProfileLoader, itemClickListener);
            } else {
                userAdapter.notifyDataSetChanged();
            }
        }

        if (isFirstLoad && recyclerViewUsers != null) {
            // Two columns; while ads are visible, positions 2, 17 and 32 span both columns, the
            // same slots addNativeAds fills.
            GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2, GridLayoutManager.VERTICAL, false);
            //native ads take the full row
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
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
            recyclerViewUsers.setLayoutManager(layoutManager);

            if (recyclerViewUsers.getLayoutManager() != null) {
                recyclerViewUsers.getLayoutManager().scrollToPosition(0);
            }
            recyclerViewUsers.setAdapter(userAdapter);
        }

        stopLoading();
    }

    /**
     * Builds the users for the current filter and replaces or extends objects. An empty first
     * page leaves objects empty; an empty later page leaves it as it is.
     */
    private void loadGridViewByGender(int gender, boolean isFirstLoad) {
        // Example for all users: men [M1, M2, M3] and women [W1] interleave to M1, W1, M2, M3; men
        // [M1] and women [W1, W2] give M1, W1. Women alone are added in order.
        ArrayList<User> userListToAdd = new ArrayList<>();

        if (gender == 0) {
            //display only man thumbnails
            if (listMan != null && listMan.size() > 0) {
                userListToAdd = new ArrayList<>(listMan);
            }
        } else if (gender == 1) {
            //display only woman thumbnails
            if (listWoman != null && listWoman.size() > 0) {
                userListToAdd = new ArrayList<>(listWoman);
            }
        } else if (listMan != null && listMan.size() > 0) {
            //display man AND woman thumbnails
            for (int i = 0; i < listMan.size(); i++) {
                userListToAdd.add(listMan.get(i));

                if (listWoman != null && listWoman.size() > 0 && i < listWoman.size()) {
                    userListToAdd.add(listWoman.get(i));
                }
            }
        } else if (listWoman != null && listWoman.size() > 0) {
            userListToAdd.addAll(listWoman);
        }

        if (userListToAdd.size() == 0 && isFirstLoad) {
            objects = new ArrayList<>();
        } else {
            // Later pages are appended at the end.
            if (objects == null || isFirstLoad) {
                objects = new ArrayList<>();
            }
            objects.addAll(objects.size(), userListToAdd);
        }
    }

    /**
     * Ads are inserted only on page 0 while ads are visible. Size 0 puts a slot at 0, size 1 puts
     * none, and size 2 appends at 2. Larger lists get slot 2, then 17 and 32 when the list is long
     * enough. Each insertion grows the list by one first: with 16 users, inserting at 2 makes 17,
     * so addNative(17) appends at the end.
     */
    private void addNativeAds() {
        if (AdvertisingUtils.isAdVisible(manager) && page == 0) {
            if (objects.size() <= 2) {
                if (objects.size() == 0 || objects.size() == 2) {
                    addNative(objects.size());
                }
            } else {
                addNative(2);

                if (objects.size() >= 17) {
                    addNative(17);
                }

                if (objects.size() >= 32) {
                    addNative(32);
                }
            }
        }
    }
    /**
     * Inserts at the position only when that slot holds a User, which skips slots already holding
     * an ad or a null placeholder; a shorter list gets the ad slot appended at its end.
     */
    private void addNative(int position) {
        if (objects.size() > position) {
            if (objects.get(position) instanceof User) { // add only on User object
                loadNativeAds(position);
            }
        } else {
            loadNativeAds(objects.size());
        }
    }

    /**
     * The ad unit is chosen from rootFragment and the position, and video starts muted. A null
     * placeholder is inserted at once; when the ad arrives it replaces that slot if the index is
     * still inside the list. Load failures are only logged, and the null stays.
     */
    private void loadNativeAds(final int position) {
        if (getActivity() != null) {

            String adunitId = AdvertisingUtils.getNativeAdUnitId(rootFragment, position);

            AdLoader.Builder builder = new AdLoader.Builder(getActivity(), adunitId);

            // OnNativeAdLoadedListener implementation.
            builder.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                @Override
                public void onNativeAdLoaded(NativeAd nativeAd) {
                    // Show the ad.
                    if (objects != null && position < objects.size()) {
                        objects.set(position, nativeAd);
                        // invalidate and removeAllViews make the RecyclerView rebuild its children
                        // so the slot is rebound as an ad.
                        recyclerViewUsers.invalidate();
                        recyclerViewUsers.removeAllViews();
                    }
                }
            });

            VideoOptions videoOptions = new VideoOptions.Builder()
                    .setStartMuted(true)
                    .build();

            NativeAdOptions adOptions = new NativeAdOptions.Builder()
                    .setVideoOptions(videoOptions)
                    .build();

            builder.withNativeAdOptions(adOptions);

            AdLoader adLoader = builder.withAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    Log.e(TAG, "Admob Native onAdFailedToLoad: '" + loadAdError.getDomain() + "', '" + loadAdError.getCode() + "', '" + loadAdError.getMessage() + "', '" + loadAdError.getCause() + "'");
                }
            }).build();

            // The placeholder shifts later users down by one, which the click handler corrects by
            // counting non-User entries.
            objects.add(position, null);
            adLoader.loadAd(AdvertisingUtils.getAdmobRequest(manager, 3));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null) {
            // Each resume records a "Users" screen view.
            AnalyticsUtils.trackScreenView(((MenuActivity) getActivity()).getFirebaseAnalytics(), "Users", getClass().getSimpleName());
        }

        manager = ChatApplication.getInstance().getManager();
        // Restarts the counter thread that onPause stopped.
        startThread();

        if (getActivity() != null) {
            ((MenuActivity) getActivity()).isRatingDialogReady();
            ((MenuActivity) getActivity()).manageBannerAdVisibility();
            ((MenuActivity) getActivity()).displayInterstitial();

            // rootFragment is 0, 1 or 2 when it comes from newInstance, so this refresh of title
            // and filter runs without a new fetch.
            if (rootFragment >= 0) {
                loadContents(false);
            }
        }
        registerReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The sex saved here as a string is what initSearchCriteria reads the next time a list is
        // created.
        stopThread();

        if (getActivity() != null) {
            appPreferences.setStringPrefs("PREFERENCES_CONNECTED_LIST_GENDER", Integer.toString(((MenuActivity) getActivity()).getSavedSex()));
        }
        unregisterReceiver();
    }

    private void registerReceiver() {
        // The flag keeps a resume from registering a second receiver; one receiver instance
        // listens for both contact actions.
        if (getActivity() != null && !isReceiverRegistered) {
            receiverMessage = new ReceiverMessage();
            getActivity().registerReceiver(receiverMessage, new IntentFilter("com.m123.chat.android.library.AddContactEvent"));
            getActivity().registerReceiver(receiverMessage, new IntentFilter("com.m123.chat.android.library.RemoveContactEvent"));
            isReceiverRegistered = true;
        }
    }

    public void unregisterReceiver() {
        if (isReceiverRegistered && receiverMessage != null && getActivity() != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered; it is logged, and the flag is left as it was.
                getActivity().unregisterReceiver(receiverMessage);
                isReceiverRegistered = false;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Built on the main looper, so handleMessage runs on the UI thread even though loaders and the
     * counter thread post from their own threads.
     */
    private static class WeakRefHandler extends Handler {
        private WeakReference<UserListFragment> weakReference;

        private WeakRefHandler(UserListFragment reference) {
            super(Looper.getMainLooper());
            weakReference = new WeakReference<>(reference);
        }

        /**
         * Drops the old weak reference and points the handler at a new fragment instance.
         */
        private void setTarget(UserListFragment reference) {
            weakReference.clear();
            weakReference = new WeakReference<>(reference);
        }

        @Override
        public void handleMessage(Message msg) {
            UserListFragment fragment = weakReference.get();
            if (fragment != null) {
                fragment.updateView(msg);
            }
        }
    }

    /**
     * Inner class so it can reach userAdapter. On a contact add or remove with CONTACT_TYPE 0, it
     * refreshes the whole adapter once if any User in objects has the matching persistent id.
     */
    public class ReceiverMessage extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null && (intent.getAction().equals("com.m123.chat.android.library.AddContactEvent") || intent.getAction().equals("com.m123.chat.android.library.RemoveContactEvent")) && intent.getExtras() != null) {
                // Bundle.getInt returns 0 for a missing key, so an intent without CONTACT_TYPE is
                // handled as type 0.
                int contactType = intent.getExtras().getInt("CONTACT_TYPE");

                if (contactType == 0) {
                    String userPersistentId = intent.getExtras().getString("USER_PERSISTENT_ID");
                    User user;

                    if (objects != null && objects.size() > 0) {
                        for (Object object : objects) {
                            if (object instanceof User) {
                                user = (User) object;
                                if (!TextUtils.isEmpty(user.getPersistentId()) && user.getPersistentId().equals(userPersistentId)) {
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

    /**
     * Builds the title from the connected count and the activity's saved sex: 0 uses the man
     * strings, 1 the woman strings, and anything else the connected string. Any exception leaves
     * the title unchanged.
     */
    private void refreshTitle(int connectedCount) {
        String title;

        try {
            if (connectedCount > 1) {
                String connectedCountString = Integer.toString(connectedCount);

                // Counts of four digits or more get a space before the last three digits and a
                // leading bold tag. Example: 12345 becomes "<b>12 345"; 1234567 becomes "<b>1234
                // 567", since only the last three digits are split off.
                if (connectedCountString.length() >= 4) {
                    String text = "<b>";
                    text += connectedCountString.substring(0, connectedCountString.length() - 3);
                    text += " " + connectedCountString.substring(connectedCountString.length() - 3);
                    connectedCountString = text;
                }

                title = (connectedCountString + " " + getString(R.string.connectedFragementTitleConnected));

                if (getActivity() != null) {
                    switch (((MenuActivity) getActivity()).getSavedSex()) {
                        case 0:
                            title = connectedCountString + " " + getString(R.string.connectedFragementTitleMan);
                            break;
                        case 1:
                            title = connectedCountString + " " + getString(R.string.connectedFragementTitleWoman);
                            break;
                        default:
                            title = connectedCountString + " " + getString(R.string.connectedFragementTitleConnected);
                            break;
                    }
                }
            } else {
                // Counts below 2 take this branch, which writes a literal 0 with the singular man
                // and woman strings.
                title = "0 " + getString(R.string.connectedFragementTitleConnected);

                if (getActivity() != null) {
                    switch (((MenuActivity) getActivity()).getSavedSex()) {
                        case 0:
                            title = "0 " + getString(R.string.connectedFragementTitleManSingular);
                            break;
                        case 1:
                            title = "0 " + getString(R.string.connectedFragementTitleWomanSingular);
                            break;
                        default:
                            title = "0 " + getString(R.string.connectedFragementTitleConnected);
                            break;
                    }
                }
            }

            if (getActivity() != null) {
                // The whole title is wrapped in bold and rendered with Html.fromHtml.
                getActivity().setTitle(Html.fromHtml("<b>" + title + "</b>"));
            }
        } catch (Exception e) {
        }
    }
}
