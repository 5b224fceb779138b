/*
 * Shows an information screen with HTML-formatted texts, the app version, contact and privacy
 * entries, social buttons and a native ad. onCreate takes the application's manager. onCreateView
 * inflates the layout, then initComponents fills the views, loadAds requests the native ad with
 * the manager, and onClickListener wires handlers onto views that initComponents stored in fields,
 * so that order must be kept. onResume fetches the manager again, records the screen view, sets
 * the title and asks the host for its rating, banner and interstitial handling. The host activity
 * is cast to MenuActivity wherever it is used.
 */
package com.m123.chat.android.library.fragment;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.fragment.dialog.ContactHotlineDialogFragment;
import com.m123.chat.android.library.utils.AdvertisingUtils;
import com.m123.chat.android.library.utils.AnalyticsUtils;
import com.m123.chat.android.library.utils.NavigationUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.mngads.views.MAdvertiseNativeContainer;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Only views that the click handlers need later are kept in fields; the rest stay local to
 * initComponents.
 */
public class AboutFragment extends Fragment {
    TextView textAboutMail;
    TextView textAboutConfidentialityTitle;
    ImageView imageViewFacebook;
    ImageView imageViewTwitter;
    ImageView imageViewInstagram;

    //ad part
    MAdvertiseNativeContainer mMAdvertiseNativeContainer;

    /**
     * Set in onCreate before onCreateView runs, which matters because loadAds passes it to the
     * native ad request.
     */
    private Manager manager;

    /**
     * Takes no arguments, since the screen reads everything from resources and the application.
     */
    public static AboutFragment newInstance() {
        return new AboutFragment();
    }

    /*
     * Constructors
     */
    public AboutFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.manager = ChatApplication.getInstance().getManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        ViewGroup view;
        view = (ViewGroup) inflater.inflate(R.layout.fragment_about, container, false);

        // Without this call onPrepareOptionsMenu is not invoked, and the overflow entry would stay
        // enabled on this screen.
        setHasOptionsMenu(true);

        // init component of the fragment
        initComponents(view);

        // load ads
        loadAds();

        // events part
        onClickListener();

        return view;

    }

    @Override
    public void onResume() {
        super.onResume();

        //firebase
        if (getActivity() != null)
            AnalyticsUtils.trackScreenView(((MenuActivity) getActivity()).getFirebaseAnalytics(), "About", this.getClass().getSimpleName());

        // Fetched again on each resume, so the field follows whatever manager the application
        // holds at that time.
        this.manager = ChatApplication.getInstance().getManager();
        if (getActivity() != null) {
            // The about menu label is shown bold and in upper case as the screen title.
            getActivity().setTitle(NavigationUtils.getBoldAndUpperCaseScreenTitle(ChatApplication.getInstance().getString(R.string.aboutMenu)));
            ((MenuActivity) this.getActivity()).isRatingDialogReady();
            // check Ad visibility
            ((MenuActivity) this.getActivity()).manageBannerAdVisibility();

            ((MenuActivity) this.getActivity()).displayInterstitial();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // When detached there is no host menu to change, but the super call still runs.
        if (getActivity() != null) {
            ((MenuActivity) getActivity()).setEnabledMenu(R.id.menu_overflow, false);
        }
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Init components.
     */
    private void initComponents(ViewGroup view) {
        // textAboutInfos is left out of the typeface list below, so it keeps the typeface from the
        // layout while the other texts are updated.
        TextView textAboutInfos = (TextView) view.findViewById(R.id.textAboutInfos);
        TextView textAboutInfos2 = (TextView) view.findViewById(R.id.textAboutInfos2);
        TextView textAboutAddress = (TextView) view.findViewById(R.id.textAboutAddress);
        TextView textAboutPhoneTitle = (TextView) view.findViewById(R.id.textAboutPhoneTitle);
        TextView textAboutPhone = (TextView) view.findViewById(R.id.textAboutPhone);
        TextView textAboutMailTitle = (TextView) view.findViewById(R.id.textAboutMailTitle);
        this.textAboutMail = (TextView) view.findViewById(R.id.textAboutMail);
        this.textAboutConfidentialityTitle = (TextView) view.findViewById(R.id.textAboutConfidentialityTitle);
        TextView textAboutApVersion = (TextView) view.findViewById(R.id.textAboutApVersion);
        this.imageViewFacebook = (ImageView) view.findViewById(R.id.buttonFacebook);
        this.imageViewTwitter = (ImageView) view.findViewById(R.id.buttonTwitter);
        this.imageViewInstagram = (ImageView) view.findViewById(R.id.buttonInstagram);

        //ad part
        mMAdvertiseNativeContainer = (MAdvertiseNativeContainer) view.findViewById(R.id.native_container);
        // Format with HTML tags
        textAboutInfos.setText(Html.fromHtml(ChatApplication.getInstance().getString(R.string.aboutInfos)));
        textAboutInfos2.setText(Html.fromHtml(ChatApplication.getInstance().getString(R.string.aboutInfos2)));

        textAboutPhoneTitle.setText(Html.fromHtml(ChatApplication.getInstance().getString(R.string.aboutPhoneTitle)));

        textAboutMailTitle.setText(Html.fromHtml(ChatApplication.getInstance().getString(R.string.aboutMailTitle)));
        this.textAboutMail.setText(Html.fromHtml(ChatApplication.getInstance().getString(R.string.aboutMail)));

        this.textAboutConfidentialityTitle.setText(Html.fromHtml(ChatApplication.getInstance().getString(R.string.aboutConfidentialityTitle)));

        // pInfo stays null when the package lookup fails, and then the version view is hidden by
        // both the catch and the else branch. A versionName of "2.3" shows "Version: 2.3".
        PackageInfo pInfo = null;
        try {
            // getActivity must not be null here; this runs from onCreateView while
            // attached.
            pInfo = ChatApplication.getInstance().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            textAboutApVersion.setVisibility(View.GONE);
        }
        if(pInfo != null) {
            String version = pInfo.versionName;
            textAboutApVersion.setText("Version: " + version);
        } else {
            textAboutApVersion.setVisibility(View.GONE);
        }

        // list of all text view to change the typeface
        ArrayList<TextView> textViewList = new ArrayList<TextView>(Arrays.asList(textAboutInfos2, textAboutAddress, textAboutPhoneTitle, textAboutPhone, textAboutMailTitle, textAboutMail, textAboutConfidentialityTitle, textAboutApVersion));
        // change all typeface
        ViewUtils.updateTypeFace(textViewList);
        // reset the array list
        textViewList.clear();

        // hide phone if it null or empty
        int visibility = View.VISIBLE;
        // The phone title and number are shown or hidden together, driven only by whether the
        // phone number resource is empty.
        if(TextUtils.isEmpty(ChatApplication.getInstance().getString(R.string.aboutPhoneNumber))) {
            visibility = View.GONE;
        }
        textAboutPhoneTitle.setVisibility(visibility);
        textAboutPhone.setVisibility(visibility);

    }

    /**
     * Load all Ads.
     */
    private void loadAds() {
        //display ad part
        if (getActivity() != null) {
            ((MenuActivity) getActivity()).manageBannerAdVisibility();
            // native Ad
            AdvertisingUtils.requestNativeAd(((MenuActivity) getActivity()), this.manager, 14, -1, mMAdvertiseNativeContainer);
        }
    }

    /**
     * onClick Listener
     */
    private void onClickListener() {
        // The privacy link resource may contain the placeholder "{app_name}", which is replaced by
        // the app_name resource. For example, a link ending in "{app_name}" with app name "Chat"
        // ends in "Chat". An empty link skips the replace and is parsed as is. Unlike the social
        // handlers, it reads strings through the fragment, which needs the fragment attached.
        this.textAboutConfidentialityTitle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                String link = getString(R.string.privacyPolicyLink);
                // replace the keyword {app_name} by the real name of the app for privacy policy
                String privacyUrl = link;
                if(!TextUtils.isEmpty(link)) {
                    privacyUrl = link.replace("{app_name}", getString(R.string.app_name));
                }
                Intent externalPageIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(privacyUrl));
                startActivity(externalPageIntent);
            }
        });

        // Opens the contact dialog fragment under the tag "fragment_about" instead of an email
        // intent. Any exception from show is swallowed, so a failed show leaves the screen
        // unchanged.
        this.textAboutMail.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    try {
                        ContactHotlineDialogFragment.newInstance().show(fragmentManager, "fragment_about");
                    } catch (Exception ex) {

                    }
                }
            }
        });

        // Each social button opens a URL taken from its own string resource with ACTION_VIEW. The
        // resources are read through the application, so the lookup does not depend on the
        // fragment being attached.
        this.imageViewFacebook.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ChatApplication.getInstance().getString(R.string.facebookLink)));
                startActivity(intent);
            }
        });

        this.imageViewTwitter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ChatApplication.getInstance().getString(R.string.twitterLink)));
                startActivity(intent);
            }
        });

        this.imageViewInstagram.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ChatApplication.getInstance().getString(R.string.instagramLink)));
                startActivity(intent);
            }
        });
    }

}
