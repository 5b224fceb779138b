/*
 * Shows the four paid advantages (a premium pack and three single options) with their titles,
 * descriptions and monthly prices, and turns a tap on a price into a purchase started by the
 * hosting MenuActivity. onCreate fetches the Manager before onCreateView binds the views, fills
 * the static texts and lets setPriceText pick, per product, either a plain price or a free-period
 * price from the Manager's configuration. Each onResume then calls updateAdvantages, which
 * replaces the price of every subscribed product with a "subscribed" label. Purchases receive a
 * main-looper handler that holds the fragment weakly, and a message with arg1 100 sent back
 * through it reruns updateAdvantages.
 */
package com.m123.chat.android.library.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.BillingProductConf;
import com.m123.chat.android.library.bean.Configuration;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.AnalyticsUtils;
import com.m123.chat.android.library.utils.NavigationUtils;
import com.m123.chat.android.library.utils.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Class of My Advantages Fragment
 */
public class MyAdvantagesFragment extends Fragment {

    /**
     * Taken from the application singleton in onCreate, which runs before onCreateView, so
     * setPriceText can already read it; onResume fetches it again.
     */
    private Manager manager;

    /**
     * Created on the first view creation and only retargeted afterwards, so one handler serves
     * every view this fragment instance builds.
     */
    private WeakRefHandler weakRefHandler;

    /**
     * Each product has a plain price view and a free-period view; setAdvantagePriceText shows only
     * one of the pair, and both are bound by initComponents and reused by the click and update
     * code.
     */
    TextView textPPPrice;
    TextView textPPFreePeriodPrice;
    TextView textVoicePrice;
    TextView textVoiceFreePeriodPrice;
    TextView textTMPrice;
    TextView textTMFreePeriodPrice;
    TextView textNAPrice;
    TextView textNAFreePeriodPrice;
    /**
     * Link-like texts whose click handlers open external pages in a viewer app.
     */
    TextView textUnsubscribeLink;
    TextView textCGU;

    public MyAdvantagesFragment() {
    }

    /**
     * Use this factory method to create a new instance of this fragment
     * @return A new instance of fragment MyAdvantagesFragment.
     */
    public static MyAdvantagesFragment newInstance() {
        // Needs no arguments because all displayed data comes from string resources and the
        // Manager.
        return new MyAdvantagesFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.manager = ChatApplication.getInstance().getManager();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            // The cast assumes the host activity is a MenuActivity; any other host would throw
            // ClassCastException here and in the other casts below.
            AnalyticsUtils.trackScreenView(((MenuActivity) getActivity()).getFirebaseAnalytics(), "Advantages", getClass().getSimpleName());
        }
        // Fetched again in case the application's manager changed while the fragment was paused.
        this.manager = ChatApplication.getInstance().getManager();
        if (getActivity() != null) {
            getActivity().setTitle(NavigationUtils.getBoldAndUpperCaseScreenTitle(ChatApplication.getInstance().getString(R.string.myAdvantagesMenu)));
            // Start rating process
            ((MenuActivity) getActivity()).isRatingDialogReady();
            // Manage ad visibility
            ((MenuActivity) getActivity()).manageBannerAdVisibility();
            // Display interstitial ad
            ((MenuActivity) getActivity()).displayInterstitial();
        }
        // Runs after onCreateView in the fragment lifecycle, so the price views are bound;
        // subscriptions made while paused are reflected here.
        updateAdvantages();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment.
        // This Fragment has its own menu so setHasOptionsMenu must be set to true.
        final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_my_advantages, container, false);
        // Without this flag onPrepareOptionsMenu would not be called for this fragment.
        super.setHasOptionsMenu(true);
        // Views must be bound before onClickListener attaches listeners, otherwise the price
        // fields would be null and setOnClickListener would throw.
        initComponents(rootView);
        initHandler();
        onClickListener();
        return rootView;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Disables the activity's overflow item while this screen is shown.
        if (getActivity() != null) {
            ((MenuActivity) getActivity()).setEnabledMenu(R.id.menu_overflow, false);
        }
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Looks up every text view of the layout, keeps in fields only those later changed or clicked,
     * fills titles, descriptions and links from string resources, sets prices, and applies the
     * shared typeface to all twenty views.
     */
    private void initComponents(final ViewGroup rootView) {
        TextView textIntro = (TextView) rootView.findViewById(R.id.textIntro);
        TextView textTerms = (TextView) rootView.findViewById(R.id.textTerms);
        textUnsubscribeLink = (TextView) rootView.findViewById(R.id.textUnsubscribeLink);
        textCGU = (TextView) rootView.findViewById(R.id.textCGU);
        TextView textPPTitle = (TextView) rootView.findViewById(R.id.textPPTitle);
        TextView textPPDescription = (TextView) rootView.findViewById(R.id.textPPDescription);
        textPPPrice = (TextView) rootView.findViewById(R.id.textPPPrice);
        textPPFreePeriodPrice = (TextView) rootView.findViewById(R.id.textPPFreePeriodPrice);
        TextView textVoiceTitle = (TextView) rootView.findViewById(R.id.textVoiceTitle);
        TextView textVoiceDescription = (TextView) rootView.findViewById(R.id.textVoiceDescription);
        textVoicePrice = (TextView) rootView.findViewById(R.id.textVoicePrice);
        textVoiceFreePeriodPrice = (TextView) rootView.findViewById(R.id.textVoiceFreePeriodPrice);
        TextView textTMTitle = (TextView) rootView.findViewById(R.id.textTMTitle);
        TextView textTMDescription = (TextView) rootView.findViewById(R.id.textTMDescription);
        textTMPrice = (TextView) rootView.findViewById(R.id.textTMPrice);
        textTMFreePeriodPrice = (TextView) rootView.findViewById(R.id.textTMFreePeriodPrice);
        TextView textNATitle = (TextView) rootView.findViewById(R.id.textNATitle);
        TextView textNADescription = (TextView) rootView.findViewById(R.id.textNADescription);
        textNAPrice = (TextView) rootView.findViewById(R.id.textNAPrice);
        textNAFreePeriodPrice = (TextView) rootView.findViewById(R.id.textNAFreePeriodPrice);
        // promoIntro is a format string whose single argument is the app name.
        textIntro.setText(String.format(ChatApplication.getInstance().getString(R.string.promoIntro),
                ChatApplication.getInstance().getString(R.string.app_name)));
        // Html.fromHtml renders the markup stored in these resources, such as bold or links,
        // instead of showing raw tags.
        textPPTitle.setText(Html.fromHtml(ChatApplication.getInstance().getString(R.string.pp_title)));
        textPPDescription.setText(Html.fromHtml(ChatApplication.getInstance().getString(R.string.pp_description)));
        textVoiceTitle.setText(Html.fromHtml(ChatApplication.getInstance().getString(R.string.voice_title)));
        textVoiceDescription.setText(Html.fromHtml(getString(R.string.voice_description)));
        textTMTitle.setText(Html.fromHtml(ChatApplication.getInstance().getString(R.string.tm_title)));
        textTMDescription.setText(Html.fromHtml(getString(R.string.tm_description)));
        textNATitle.setText(Html.fromHtml(ChatApplication.getInstance().getString(R.string.na_title)));
        textNADescription.setText(Html.fromHtml(getString(R.string.na_description)));
        textTerms.setText(Html.fromHtml(getString(R.string.promoTerms)));
        textUnsubscribeLink.setText(Html.fromHtml(getString(R.string.promoUnsubscribeLink)));
        textCGU.setText(Html.fromHtml(getString(R.string.promoCGU)));
        // Must follow the lookups above because it writes into the price view fields.
        setPriceText();
        ArrayList<TextView> allTextviews = new ArrayList<>(Arrays.asList(
                textPPTitle, textPPDescription, textPPPrice, textPPFreePeriodPrice,
                textVoiceTitle, textVoiceDescription, textVoicePrice, textVoiceFreePeriodPrice,
                textTMTitle, textTMDescription, textTMPrice, textTMFreePeriodPrice,
                textNATitle, textNADescription, textNAPrice, textNAFreePeriodPrice,
                textIntro, textTerms, textUnsubscribeLink, textCGU));
        // The list exists only to hand all views to updateTypeFace at once and is emptied right
        // after.
        ViewUtils.updateTypeFace(allTextviews);
        allTextviews.clear();
    }

    /**
     * For each of the four products, looks up its billing configuration by the subscription id
     * resource and picks a display price: the Manager's price when non-empty, else the product's
     * default price resource. When the configuration is null nothing is set and the price views
     * keep their layout text.
     */
    private void setPriceText() {
        Configuration conf = manager.getConfiguration();
        if (conf != null) {
            // Pack Premium
            BillingProductConf packPremiumProduct = conf.getBillingProductConf(getString(R.string.PACKPREMIUM_SUBSCRIPTION_ID));
            String packPremiumDefaultPrice = !TextUtils.isEmpty(manager.getPremiumPrice())? manager.getPremiumPrice() : getString(R.string.ppPriceDefault);
            setAdvantagePriceText(packPremiumProduct, packPremiumDefaultPrice, textPPPrice, textPPFreePeriodPrice);
            // Option Voice
            BillingProductConf voiceProduct = conf.getBillingProductConf(getString(R.string.OPTIONVOICE_SUBSCRIPTION_ID));
            String voiceDefaultPrice = !TextUtils.isEmpty(manager.getVoicePrice())? manager.getVoicePrice() : getString(R.string.voicePriceDefault);
            setAdvantagePriceText(voiceProduct, voiceDefaultPrice, textVoicePrice, textVoiceFreePeriodPrice);
            // Option Messenger
            BillingProductConf msgProduct = conf.getBillingProductConf(getString(R.string.OPTIONMSG_SUBSCRIPTION_ID));
            String msgDefaultPrice = !TextUtils.isEmpty(manager.getMsgPrice())? manager.getMsgPrice() : getString(R.string.tmPriceDefault);
            setAdvantagePriceText(msgProduct, msgDefaultPrice, textTMPrice, textTMFreePeriodPrice);
            // Option Ad Free
            BillingProductConf adProduct = conf.getBillingProductConf(getString(R.string.OPTIONPUB_SUBSCRIPTION_ID));
            String adDefaultPrice = !TextUtils.isEmpty(manager.getAdPrice())? manager.getAdPrice() : getString(R.string.naPriceDefault);
            setAdvantagePriceText(adProduct, adDefaultPrice, textNAPrice, textNAFreePeriodPrice);
        }
    }

    /**
     * In a free period the plain price is made INVISIBLE, keeping its space, and the free-period
     * view shows freePeriodPrice formatted with the day count and the price plus the per-month
     * suffix; for example 7 days and "4.99" give the arguments 7 and "4.99 " followed by
     * pricePerMonth. Otherwise the free-period view is GONE and the plain view shows the price
     * with the same suffix. A null configuration falls into the plain case.
     */
    private void setAdvantagePriceText(BillingProductConf productConf, String defaultPrice, TextView textViewPrice, TextView textViewFreePeriodPrice) {
        if ((productConf != null) && productConf.isCurrentFreePeriod()) {
            textViewPrice.setVisibility(View.INVISIBLE);
            textViewFreePeriodPrice.setVisibility(View.VISIBLE);
            textViewFreePeriodPrice.setText(String.format(ChatApplication.getInstance().getString(R.string.freePeriodPrice), productConf.getNbDayFreePeriod(),
                    defaultPrice + " " + getString(R.string.pricePerMonth)));
        } else {
            textViewFreePeriodPrice.setVisibility(View.GONE);
            textViewPrice.setVisibility(View.VISIBLE);
            textViewPrice.setText(defaultPrice + " " + getString(R.string.pricePerMonth));
        }
    }

    /**
     * Keeps an existing handler and points it at this fragment so messages from purchases already
     * in progress still reach the live instance.
     */
    private void initHandler() {
        if (weakRefHandler == null) {
            weakRefHandler = new WeakRefHandler(this);
        }
        else {
            weakRefHandler.setTarget(this);
        }

    }

    /**
     * Null messages and any arg1 other than 100 are ignored. Because the handler runs on the main
     * looper, runOnUiThread executes the update at once; without an attached activity the refresh
     * is dropped.
     */
    private void updateView(Message msg) {
        // 100: refresh request sent after a purchase
        if ((msg != null) && (msg.arg1 == 100)) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateAdvantages();
                    }
                });
            }
        }
    }

    /**
     * Subscription labels are applied only when the premium pack is available; a null manager
     * skips the update.
     */
    private void updateAdvantages() {
        if ((manager != null) && manager.isPackPremiumAvailable()) {
            updateAdvantagesView();
        }
    }

    /**
     * Only overwrites the price of subscribed products with the "subscribed" label and makes it
     * visible; unsubscribed products keep the text set by setPriceText.
     */
    private void updateAdvantagesView() {
        if (manager.isOptionPremiumSubscribed()) {
            this.textPPPrice.setVisibility(View.VISIBLE);
            this.textPPPrice.setText(ChatApplication.getInstance().getString(R.string.subscribed));
        }
        if (manager.isOptionVoiceSubscribed()) {
            this.textVoicePrice.setVisibility(View.VISIBLE);
            this.textVoicePrice.setText(ChatApplication.getInstance().getString(R.string.subscribed));
        }
        if (manager.isOptionMsgSubscribed()) {
            this.textTMPrice.setVisibility(View.VISIBLE);
            this.textTMPrice.setText(ChatApplication.getInstance().getString(R.string.subscribed));
        }
        if (manager.isOptionAdSubscribed()) {
            this.textNAPrice.setVisibility(View.VISIBLE);
            this.textNAPrice.setText(ChatApplication.getInstance().getString(R.string.subscribed));
        }
    }

    /**
     * Add onclicklistener
     */
    private void onClickListener() {
        // Go to purchase activity to subscribe
        textPPPrice.setOnClickListener(new View.OnClickListener() {
            // Plain and free-period views of a product share one handler, so a tap works whichever
            // of the two is showing.
            @Override public void onClick(View v) {
                onClickPremiumPackPrice();
            }
        });
        textPPFreePeriodPrice.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                onClickPremiumPackPrice();
            }
        });
        textVoicePrice.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                onClickVoiceAdvantagePrice();
            }
        });
        textVoiceFreePeriodPrice.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                onClickVoiceAdvantagePrice();
            }
        });
        textTMPrice.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                onClickMsgAdvantagePrice();
            }
        });
        textTMFreePeriodPrice.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                onClickMsgAdvantagePrice();
            }
        });
        textNAPrice.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                onClickAdAdvantagePrice();
            }
        });
        textNAFreePeriodPrice.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                onClickAdAdvantagePrice();
            }
        });
        // Open the Google Play help page about unsubscribing
        textUnsubscribeLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page language comes from the device locale: an ISO three-letter code equal
                // to FRA, in any case, gives fr, any other gives en, appended to the hl query
                // parameter.
                String googleHelpLink = "https://support.google.com/googleplay/answer/7018481?hl=";
                String languageLocal = getResources().getConfiguration().locale.getISO3Language().equalsIgnoreCase("FRA")? "fr" : "en";
                googleHelpLink = googleHelpLink + languageLocal;
                // ACTION_VIEW with a web URI lets the system pick an app able to display the page.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(googleHelpLink));
                startActivity(intent);
            }
        });
        // Open the terms of use page
        textCGU.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String link = getString(R.string.cguLink);
                // Replaces the {app_name} placeholder with the app name; an empty link is left as
                // is and still parsed into the intent.
                if (!TextUtils.isEmpty(link)) link = link.replace("{app_name}", getString(R.string.app_name));
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                startActivity(intent);
            }
        });
    }

    /**
     * Does nothing when the pack is already owned. Otherwise it alerts when every option is owned,
     * alerts when any single option is owned, and only with no option at all starts the pack
     * purchase.
     */
    private void onClickPremiumPackPrice() {
        if (!manager.isOptionPremiumSubscribed()) {
            if (manager.isAllOptionsSubscriber()) {
                ViewUtils.alert(ChatApplication.getInstance().getString(R.string.allAdvantagesSubscribed));
            }
            else if (manager.isOptionVoiceSubscribed() || manager.isOptionMsgSubscribed() || manager.isOptionAdSubscribed()) {
                ViewUtils.alert(ChatApplication.getInstance().getString(R.string.advantageAlreadySubscribed));
            }
            else {
                // 1: Pack Premium
                goToPurchase(1);
            }
        }
    }

    /**
     * Does nothing when voice is owned; when the premium pack is owned it alerts that the option
     * is already included, else it starts the voice purchase.
     */
    private void onClickVoiceAdvantagePrice() {
        if (!manager.isOptionVoiceSubscribed()) {
            if (manager.isOptionPremiumSubscribed()) {
                ViewUtils.alert(ChatApplication.getInstance().getString(R.string.advantageAlreadyInPP));
            }
            else {
                // 2: Option Voice
                goToPurchase(2);
            }
        }
    }

    /**
     * Same rules as the voice option, applied to the messenger option.
     */
    private void onClickMsgAdvantagePrice() {
        if (!manager.isOptionMsgSubscribed()) {
            if (manager.isOptionPremiumSubscribed()) {
                ViewUtils.alert(ChatApplication.getInstance().getString(R.string.advantageAlreadyInPP));
            }
            else {
                // 3: Option Messenger
                goToPurchase(3);
            }
        }
    }

    /**
     * Same rules as the voice option, applied to the ad-free option.
     */
    private void onClickAdAdvantagePrice() {
        if (!manager.isOptionAdSubscribed()) {
            if (manager.isOptionPremiumSubscribed()) {
                ViewUtils.alert(ChatApplication.getInstance().getString(R.string.advantageAlreadyInPP));
            }
            else {
                // 4: Option Ad Free
                goToPurchase(4);
            }
        }
    }

    /**
     * The handler is passed along so the purchase flow can post the arg1 100 refresh back to this
     * fragment; without an attached activity no purchase starts.
     */
    private void goToPurchase(int subscriptionProductStoreConst) {
        if (getActivity() != null) {
            ((MenuActivity) getActivity()).subscribePackPremium(getHandler(), subscriptionProductStoreConst);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Without an activity there is no billing helper to hand the result to.
        if (getActivity() == null) {
            return;
        }
        // Pass on the activity result to the helper for handling
        if (((MenuActivity) getActivity()).getmHelper() != null && !((MenuActivity) getActivity()).getmHelper().handleActivityResult(requestCode, resultCode, data)) {
            // Not handled -- send up to superclass
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Returned as a plain Handler so callers only post messages and cannot retarget it.
     */
    private Handler getHandler() {
        return weakRefHandler;
    }

    /**
     * {@link Handler} implementation to update the UI
     */
    private static class WeakRefHandler extends Handler {
        /**
         * A weak reference lets a destroyed fragment be collected even while the purchase flow
         * still holds the handler.
         */
        private WeakReference<MyAdvantagesFragment> weakReference;

        private WeakRefHandler(MyAdvantagesFragment fragment) {
            // Bound to the main looper so handleMessage, and the view updates it triggers, run on
            // the UI thread whatever thread sends the message.
            super(Looper.getMainLooper());
            this.weakReference = new WeakReference<>(fragment);
        }

        private void setTarget(MyAdvantagesFragment target) {
            // Clears the old reference before replacing it so the previous fragment instance is no
            // longer reachable through this handler.
            this.weakReference.clear();
            this.weakReference = new WeakReference<>(target);
        }

        @Override
        public void handleMessage(Message msg) {
            // Null once the fragment has been collected, in which case the message is silently
            // dropped.
            MyAdvantagesFragment fragment = weakReference.get();
            if (fragment != null) {
                fragment.updateView(msg);
            }
        }
    }
}
