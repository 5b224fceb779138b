/*
 * Shows the user's followers split into a "new" list and a list of the rest. onCreateView binds
 * the views, takes the manager's new-follower count and resets it, then loadFollowers fetches
 * contacts on a worker thread and splits them into newFollowers and lastFollowers, with connected
 * users moved to the front of each. followers is then rebuilt as new followers followed by the
 * rest. The worker posts a message to a main-looper handler that holds the fragment weakly, and
 * updateView then shows either the empty text or fills both lists through an AdapterListener.
 * Tapping a row opens a chat pager whose position is mapped into the combined followers order.
 */
package com.m123.chat.android.library.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.adapter.ContactAdapter;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Dialog;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.AnalyticsUtils;
import com.m123.chat.android.library.utils.PictureUtils;
import com.m123.chat.android.library.utils.PixelUtil;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.view.PictureLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FollowersFragment extends Fragment {
    private static final int MSG_TYPE_END_LOADING = 0;
    private Manager manager;
    private LinearLayout linearLayoutNewFollowers;
    private LinearLayout linearLayoutFollowers;
    private TextView textViewNoContact;
    private List<User> newFollowers = null;
    private List<User> lastFollowers = null;
    // all followers (newFollowers + lastFollowers)
    private List<User> followers = null;
    private ListView listViewNewFollowers;
    private ListView listViewLastFollowers;
    private TextView textViewNewFollowers;
    private ProgressBar progressBarFollowers;
    private WeakRefHandler weakRefHandler;
    private PictureLoader pictureProfileLoader;
    /**
     * Count of new followers taken from the manager when the view is created; it decides how many
     * leading contacts form the new list and whether the new-follower header text is set.
     */
    private int nbNewFollowers = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        manager = ChatApplication.getInstance().getManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_followers, container, false);
        initPictureLoader();
        initComponents(view);
        initListView();
        initHandler();
        // The count must be read before the manager's value is reset to zero on the next line, or
        // it would always be zero here.
        nbNewFollowers = manager.getNbNewFollowers();
        manager.setNbNewFollowers(0);
        loadFollowers();
        return view;
    }

    private void initPictureLoader() {
        if (getActivity() != null) {
            pictureProfileLoader = PictureLoader.getInstance(getActivity());
        }
    }

    private void initComponents(ViewGroup view) {
        linearLayoutNewFollowers = view.findViewById(R.id.linearLayoutNewFollowers);
        linearLayoutFollowers = view.findViewById(R.id.linearLayoutFollowers);
        textViewNoContact = view.findViewById(R.id.textViewNoContact);
        listViewNewFollowers = view.findViewById(R.id.listViewNewFollowers);
        listViewLastFollowers = view.findViewById(R.id.listViewFollowers);
        textViewNewFollowers = view.findViewById(R.id.textViewNewFollowers);
        progressBarFollowers = view.findViewById(R.id.progressBarFollowers);
        TextView textViewFollowers = view.findViewById(R.id.textViewFollowers);

        linearLayoutNewFollowers.setVisibility(View.GONE);
        linearLayoutFollowers.setVisibility(View.GONE);

        ArrayList<TextView> textViewArrayList = new ArrayList<>();
        textViewArrayList.add(textViewNoContact);
        textViewArrayList.add(textViewNewFollowers);
        textViewArrayList.add(textViewFollowers);
        ViewUtils.updateTypeFace(textViewArrayList);
        textViewArrayList.clear();
    }

    private void initListView() {
        listViewNewFollowers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Positions in the new list match indexes in followers, because followers starts
                // with newFollowers.
                goToChatFragment(position);
            }
        });

        listViewLastFollowers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Rows in the second list come after the new ones in followers, so the position is
                // offset; e.g. with 3 new followers, row 1 here becomes position 4.
                int newUsersSize = 0;
                if (nbNewFollowers > 0) {
                    newUsersSize = newFollowers.size();
                }
                position = newUsersSize + position;
                goToChatFragment(position);
            }
        });
    }

    /**
     * Collects one dialog per follower in followers order, skipping users without one, and opens
     * the pager at the given position.
     */
    private void goToChatFragment(int position) {
        ArrayList<Dialog> listDialog = new ArrayList<>();
        for (User user : followers) {
            Dialog dialog = manager.getDialog(user);
            if (dialog != null) {
                listDialog.add(dialog);
            }
        }

        ChatPagerFragment fragment = ChatPagerFragment.newInstance(listDialog, position, 10, "PROFILE");
        if (getActivity() != null) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            if (!fragment.isAdded()) {
                // A normal commit hides this fragment under the pager; if it throws
                // IllegalStateException, the fallback adds the pager without hiding and allows
                // state loss.
                try {
                    fragmentManager.beginTransaction()
                            .hide(FollowersFragment.this)
                            .add(R.id.content_frame, fragment)
                            .addToBackStack(null)
                            .commit();
                } catch (IllegalStateException e) {
                    fragmentManager.beginTransaction()
                            .add(R.id.content_frame, fragment)
                            .addToBackStack(null)
                            .commitAllowingStateLoss();
                }
            }
        }
    }

    /**
     * The handler outlives view recreation, so an existing one is pointed at this fragment instead
     * of being replaced.
     */
    private void initHandler() {
        if (weakRefHandler == null) {
            weakRefHandler = new WeakRefHandler(FollowersFragment.this);
        } else {
            weakRefHandler.setTarget(FollowersFragment.this);
        }
    }

    /**
     * The three lists are reset on the main thread before the worker starts, so they are empty
     * rather than null if the fetch fails.
     */
    private void loadFollowers() {
        progressBarFollowers.setVisibility(View.VISIBLE);
        followers = new ArrayList<>();
        newFollowers = new ArrayList<>();
        lastFollowers = new ArrayList<>();

        (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Replaces followers from the worker thread with contacts of type 2, passing
                    // the ISO3 country of the current locale.
                    followers = manager.getContacts(2, getResources().getConfiguration().locale.getISO3Country());
                    List<User> listNewFollowers = new ArrayList<>();
                    if (followers != null && followers.size() > 0) {
                        PictureUtils.preLoadProfilePicture(pictureProfileLoader, followers, PixelUtil.dpToPx(90));
                        List<User> oldUsers;

                        // Splits only when the count lies in 1..size; e.g. 3 new of 10 fetched
                        // gives 3 new and 7 old, while a count of 12 with 10 fetched treats all 10
                        // as old.
                        if (nbNewFollowers > 0 && nbNewFollowers <= followers.size()) {
                            listNewFollowers = followers.subList(0, nbNewFollowers);
                            oldUsers = followers.subList(nbNewFollowers, followers.size());
                        } else {
                            oldUsers = followers;
                        }

                        // The sublists above are views of the fetched list, so the combined list
                        // is rebuilt as a fresh list instead of being edited in place.
                        followers = new ArrayList<>();
                        if (listNewFollowers.size() > 0) {
                            Iterator<User> iterator = listNewFollowers.iterator();
                            while (iterator.hasNext()) {
                                User user = iterator.next();
                                // Connected users go to the front, so connected ones end up in
                                // reverse fetch order, followed by the rest in fetch order; e.g.
                                // A(on), B(off), C(on) becomes C, A, B.
                                if (user.getConnected()) {
                                    // New followers are stored as clones, while old followers
                                    // below keep the fetched instances.
                                    newFollowers.add(0, (User) user.clone());
                                } else {
                                    newFollowers.add((User) user.clone());
                                }
                            }
                            followers.addAll(newFollowers);
                        }

                        if (oldUsers.size() > 0) {
                            Iterator<User> iterator = oldUsers.iterator();
                            while (iterator.hasNext()) {
                                User user = iterator.next();
                                if (user.getConnected()) {
                                    lastFollowers.add(0, user);
                                } else {
                                    lastFollowers.add(user);
                                }
                            }
                            followers.addAll(lastFollowers);
                        }
                    }
                } catch (Exception e) {
                    // Errors are only printed; control still reaches the end message, so the
                    // progress bar is always hidden.
                    e.printStackTrace();
                }

                // Sending through the handler makes updateView run on the main thread.
                Message msg = new Message();
                msg.arg1 = MSG_TYPE_END_LOADING;
                weakRefHandler.sendMessage(msg);
            }
        })).start();
    }

    /**
     * Delivers worker results on the main looper while holding the fragment weakly; messages are
     * dropped once the fragment has been collected.
     */
    private static class WeakRefHandler extends Handler {
        private WeakReference<FollowersFragment> weakReference;

        private WeakRefHandler(FollowersFragment fragment) {
            super(Looper.getMainLooper());
            weakReference = new WeakReference<>(fragment);
        }

        private void setTarget(FollowersFragment fragment) {
            this.weakReference.clear();
            this.weakReference = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            FollowersFragment fragment = weakReference.get();
            if (fragment != null) {
                fragment.updateView(msg);
            }
        }
    }

    private void updateView(Message msg) {
        if (msg.arg1 == MSG_TYPE_END_LOADING) {
            // Hides the loader, then shows the no-follower text when followers is null or empty;
            // otherwise the lists are filled.
            progressBarFollowers.setVisibility(View.GONE);
            if (followers == null || followers.size() == 0) {
                textViewNoContact.setText(ChatApplication.getInstance().getString(R.string.contactNoFollower));
                textViewNoContact.setVisibility(View.VISIBLE);
                linearLayoutNewFollowers.setVisibility(View.GONE);
                linearLayoutFollowers.setVisibility(View.GONE);
            } else {
                // The listener is filled at once and also registered; registering replays
                // ON_CREATE when the fragment is already created, and the started flag keeps the
                // lists from being filled twice.
                AdapterListener adapterListener = new AdapterListener();
                adapterListener.initializeAdapter();
                getLifecycle().addObserver(adapterListener);
            }
        }
    }

    /**
     * Fills both lists once the fragment's lifecycle is at least CREATED, either directly or on
     * the ON_CREATE callback.
     */
    class AdapterListener implements LifecycleObserver {
        private boolean started = false;

        @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
        void onCreate() {
            initializeAdapter();
        }

        void initializeAdapter() {
            // The started flag makes setup run at most once per listener.
            if (!started && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
                started = true;
                ContactAdapter contactAdapterNewFollowers = new ContactAdapter(newFollowers, getActivity(), manager, pictureProfileLoader, null);
                ContactAdapter contactAdapterFollowers = new ContactAdapter(lastFollowers, getActivity(), manager, pictureProfileLoader, null);
                listViewNewFollowers.setAdapter(contactAdapterNewFollowers);
                listViewLastFollowers.setAdapter(contactAdapterFollowers);
                contactAdapterNewFollowers.notifyDataSetChanged();
                contactAdapterFollowers.notifyDataSetChanged();
                textViewNoContact.setVisibility(View.GONE);
                linearLayoutNewFollowers.setVisibility(newFollowers != null && newFollowers.size() != 0 ? View.VISIBLE : View.GONE);
                // The second section is shown whenever the combined followers list is non-empty.
                linearLayoutFollowers.setVisibility(followers != null && followers.size() != 0 ? View.VISIBLE : View.GONE);
                if (nbNewFollowers > 0) {
                    // Builds the header with the plural form chosen by the new-follower count,
                    // which is also the formatted value.
                    String text = ChatApplication.getInstance().getResources().getQuantityString(R.plurals.newFollower_plurals, nbNewFollowers, nbNewFollowers);
                    textViewNewFollowers.setText(text);
                }
            }
        }
    }

    @Override
    public void onResume() {
        // Fetches the manager again, logs the screen view, and calls the activity's rating and
        // interstitial hooks; the activity is cast to MenuActivity.
        super.onResume();
        if (getActivity() != null) {
            AnalyticsUtils.trackScreenView(((MenuActivity)getActivity()).getFirebaseAnalytics(), "Contacts", getClass().getSimpleName());
        }
        manager = ChatApplication.getInstance().getManager();
        if (getActivity() != null) {
            ((MenuActivity)getActivity()).isRatingDialogReady();
            ((MenuActivity)getActivity()).displayInterstitial();
        }
    }
}
