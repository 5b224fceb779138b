/*
 * Hosts a two-tab contact screen. onCreateView inflates the layout and builds a FragmentTabHost
 * with two tabs: a ContactFragment for favourites and a FollowersFragment for followers. Each
 * tab's fragment is told its contact type through a bundle. The followers tab opens first when the
 * manager reports new followers. While the screen is resumed, releasing the back key clears the
 * picture loader's album and picture caches, and the overflow menu item stays disabled.
 */
package com.m123.chat.android.library.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.view.PictureLoader;

public class ContactTabBarFragment extends Fragment {

    private ViewGroup rootView;

    /**
     * Fetched in onCreate and again in onResume. initTabHost reads it to pick the opening tab.
     */
    private Manager manager;

    private FragmentTabHost fragmentTabHost;


    public static ContactTabBarFragment newInstance() {
        return new ContactTabBarFragment();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        manager = ChatApplication.getInstance().getManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_contact_tab_bar, container,
                false);

        if (getActivity() != null) {
            getActivity().setTitle(Html.fromHtml(ChatApplication.getInstance().getString(R.string.contactFragementTitle)));
        }

        // Needed so that onPrepareOptionsMenu is called and can disable the overflow item.
        setHasOptionsMenu(true);

        initTabHost();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        manager = ChatApplication.getInstance().getManager();

        if (getActivity() != null) {
            ((MenuActivity) getActivity()).manageBannerAdVisibility();
        }
        if (getView() != null) {
            // The root view must be focusable and focused, or it never receives key events and the
            // back-key listener below never fires.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() { // A new OnKeyListener added on the current fragment
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP && (keyCode == KeyEvent.KEYCODE_BACK)) {
                        PictureLoader pictureLoader = PictureLoader.getInstance(getActivity());
                        pictureLoader.clearAlbumCache();
                        pictureLoader.clearPictureCache();
                    }
                    // Returning false leaves the back key unconsumed, so normal back navigation
                    // still happens after the caches are cleared.
                    return false;
                }
            });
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
     * Init the FragmentTabHost and its tabs
     */
    private void initTabHost() {
        fragmentTabHost = (FragmentTabHost) rootView.findViewById(android.R.id.tabhost);

        // Without an activity, no setup, tabs or tab selection happen.
        if(getActivity() == null){
            return;
        }

        if (fragmentTabHost != null) {
            fragmentTabHost.setup(getActivity(), getChildFragmentManager(), android.R.id.tabcontent);
        }

        // Tabs are indexed in the order they are added, so favourites is index 0 and followers is
        // index 1, whatever contact type each one carries.
        addTab(0, "favoris", R.string.buddytitle, R.drawable.custom_tab_icon_buddy);
        addTab(2, "followers", R.string.followertitle, R.drawable.custom_tab_icon_follower);

        // Example: 3 new followers selects tab 1, followers. 0 selects tab 0, favourites.
        fragmentTabHost.setCurrentTab(manager.getNbNewFollowers() != 0 ? 1 : 0);
    }

    private void addTab(int contactType, String tag, int stringTitle,
                        int drawableIcon) {
        Class<?> _class;
        Bundle bundle = new Bundle();

        // FragmentTabHost hands this bundle to the tab's fragment as its arguments, which is how
        // that fragment gets TYPE_CONTACT.
        bundle.putInt("TYPE_CONTACT", contactType);

        if (getActivity() != null) {
            // Type 2 maps to FollowersFragment. Every other type, here 0, maps to ContactFragment.
            if (contactType == 2) {
                _class = FollowersFragment.class;
                fragmentTabHost.addTab(fragmentTabHost.newTabSpec(tag).setIndicator(createTabView(getActivity(), getString(stringTitle), drawableIcon)), _class, bundle);
            } else {
                _class = ContactFragment.class;
                fragmentTabHost.addTab(fragmentTabHost.newTabSpec(tag).setIndicator(createTabView(getActivity(), getString(stringTitle), drawableIcon)), _class, bundle);
            }
        }
    }

    private View createTabView(final Context context, final String text, int iconID) {
        // Inflated with no parent because the tab host attaches the view itself as the tab
        // indicator.
        View v = LayoutInflater.from(context).inflate(R.layout.custom_tab_header, null);
        TextView textView = (TextView) v.findViewById(R.id.textViewTitle);

        textView.setText(text);

        ImageView iconImageView = (ImageView) v.findViewById(R.id.imageViewTitle);

        iconImageView.setImageResource(iconID);

        return v;
    }
}
