/*
 * Hosts a swipeable pager of ChatFragment pages, one per dialog, from the list passed through
 * newInstance's arguments. onCreate reads those arguments back, and onCreateView wires the adapter
 * and jumps to the starting page without animation. Each later page change is counted and pushed
 * to every ChatFragment child. While the pager is resumed, it locks the activity's drawer and
 * watches for Back so it can restore the calling screen's title and menu; onDestroyView unlocks
 * the drawer again. Every activity call casts to MenuActivity, so the host activity must be one.
 */
package com.m123.chat.android.library.fragment;

import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.bean.Dialog;
import com.m123.chat.android.library.utils.NavigationUtils;
import com.m123.chat.android.library.view.PictureLoader;
import com.m123.chat.android.library.view.animation.ZoomOutPageTransformer;

import java.util.ArrayList;

/**
 * Pages through the given dialogs, one ChatFragment per dialog, starting at the tapped one. Each
 * page shows the other user's profile ("PROFILE") or the conversation ("CHAT").
 */
public class ChatPagerFragment extends Fragment {
    private ArrayList<Dialog> dialogs;
    private int position;
    private int rootFragment;
    private String displayMode;
    private ViewPager viewPager;
    /**
     * Number of pages swiped since the pager was opened, sent with the chat-from-profile event.
     */
    private int swipeCount = 0;

    /**
     * Arguments travel in a Bundle so they survive the fragment being recreated. displayMode is
     * handed unchanged to every page, and rootFragment is only given back to NavigationUtils when
     * Back is pressed.
     */
    public static ChatPagerFragment newInstance(ArrayList<Dialog> dialogs, int position, int rootFragment, String displayMode) {
        ChatPagerFragment fragment = new ChatPagerFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(Constants.BUNDLE_DATA_DIALOGS, dialogs);
        args.putInt(Constants.BUNDLE_DATA_POSITION, position);
        args.putInt(Constants.BUNDLE_DATA_ROOT_FRAGMENT, rootFragment);
        args.putString(Constants.BUNDLE_DATA_MODE_DISPLAY, displayMode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            dialogs = getArguments().getParcelableArrayList(Constants.BUNDLE_DATA_DIALOGS);
            position = getArguments().getInt(Constants.BUNDLE_DATA_POSITION);
            rootFragment = getArguments().getInt(Constants.BUNDLE_DATA_ROOT_FRAGMENT);
            displayMode = getArguments().getString(Constants.BUNDLE_DATA_MODE_DISPLAY);
        }
        // Missing arguments would leave dialogs null; an empty list makes getCount return 0
        // instead of throwing.
        if (dialogs == null) {
            dialogs = new ArrayList<>();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_chat_pager, container, false);
        setHasOptionsMenu(true);
        viewPager = view.findViewById(R.id.pager);
        viewPager.setPageTransformer(true, new ZoomOutPageTransformer());
        // Only the page on screen is resumed, so each ChatFragment knows it is visible from its own
        // onResume and onPause.
        viewPager.setAdapter(new ChatPagerAdapter());
        // Set before the listener is added, so jumping to the tapped dialog is not counted as a
        // swipe. With smoothScroll false, position 3 opens directly on page 3.
        viewPager.setCurrentItem(position, false);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int newPosition) {
                // Every selection counts, backward ones included: two swipes forward and one back
                // give 3.
                swipeCount++;
                // Every living ChatFragment child gets the new current index, not only the page on
                // screen, because off-screen neighbours are kept alive by the pager.
                for (Fragment fragment : getChildFragmentManager().getFragments()) {
                    if (fragment instanceof ChatFragment) {
                        ((ChatFragment) fragment).updateVisibleDialogPosition(newPosition);
                    }
                }
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            ((MenuActivity) getActivity()).isRatingDialogReady();
            ((MenuActivity) getActivity()).displayInterstitial(displayMode);
            // The drawer would catch the swipes meant for the pages, and the new-message badge
            // would leave the conversation.
            ((MenuActivity) getActivity()).setDrawerState(false);
            ((MenuActivity) getActivity()).showHideButtonMessage(false);
        }
        if (getView() != null) {
            // The root view must be focusable and focused to receive key events, which the Back
            // listener below depends on.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        // Gives back the title and menu of the screen the pager was opened from.
                        if (getActivity() != null) {
                            getActivity().setTitle(Html.fromHtml(NavigationUtils.getTitle(8, rootFragment)));
                            ((MenuActivity) getActivity()).showHideMenu(R.id.menu_overflow, NavigationUtils.isMenuVisible(8, rootFragment));
                            PictureLoader pictureLoader = PictureLoader.getInstance(getActivity());
                            // Both picture caches are emptied whenever the user leaves the pager
                            // with Back.
                            pictureLoader.clearAlbumCache();
                            pictureLoader.clearPictureCache();
                        }
                    }
                    // Returning false leaves the event unconsumed, so Back still goes on to its
                    // normal handling after the title and menu are restored.
                    return false;
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (getActivity() != null) {
            // Unlocking the drawer also shows the new-message badge again when there are new
            // messages.
            ((MenuActivity) getActivity()).setDrawerState(true);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (getActivity() != null) {
            ((MenuActivity) getActivity()).setEnabledMenu(R.id.menu_overflow, false);
        }
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Pages swiped since the pager was opened.
     */
    public int getSwipeCount() {
        return swipeCount;
    }

    /**
     * The state adapter destroys pages far from the current one and saves their state, so getItem
     * may build a page again later.
     */
    private class ChatPagerAdapter extends FragmentStatePagerAdapter {

        private ChatPagerAdapter() {
            super(getChildFragmentManager(), BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int pagePosition) {
            // Pages are created lazily, and each records the pager's current item at creation
            // time. For example, a neighbour built while page 2 is on screen receives 2, which
            // onPageSelected later updates.
            return ChatFragment.newInstance(dialogs.get(pagePosition), pagePosition, viewPager.getCurrentItem(), displayMode);
        }

        @Override
        public int getCount() {
            return dialogs.size();
        }
    }
}
