/*
 * Shows a dialog that offers the premium pack and up to three add-on options with their monthly
 * prices, and starts a purchase when one is tapped. newInstance stores the two pack codes as
 * arguments, onCreate reads them back along with the Manager, and onCreateView builds the screen.
 * It does this by calling initComponents (binding views, texts and prices through setPriceText and
 * setAdvantagePriceText), then updateTextAndVisibility, then onClickListener. That order matters
 * because the later two methods use the view fields that initComponents assigns. Taps go to
 * purchase, which hands off to the host MenuActivity, and onActivityResult forwards billing
 * results to that activity's helper.
 */
package com.m123.chat.android.library.fragment.dialog;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.BillingProductConf;
import com.m123.chat.android.library.bean.Configuration;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The host activity must be a MenuActivity, because purchase and onActivityResult cast
 * getActivity() to it and the cast throws otherwise.
 */
public class MyAdvantagesDialogFragment extends DialogFragment {

    /**
     * Chooses the title and which option blocks updateTextAndVisibility shows first; without
     * arguments it stays 0 and falls to that switch's default branch.
     */
    private int packPurchase;
    /**
     * Read only when packPurchase is 3, where 31, 32 or 33 picks one of three titles; any other
     * value leaves the title untouched.
     */
    private int subPackPurchase;

    /**
     * Source of the billing configuration, the stored prices and the subscription flags; assigned
     * in onCreate, so it is ready before onCreateView runs.
     */
    private Manager manager;

    /**
     * Views kept as fields because updateTextAndVisibility, setPriceText or the click listeners
     * use them after initComponents; titles and descriptions stay local there because they are
     * written only once.
     */
    TextView textTitle;
    TextView textOr;
    TextView textPPPrice;
    TextView textPPFreePeriodPrice;
    TextView textVoicePrice;
    TextView textVoiceFreePeriodPrice;
    TextView textTMPrice;
    TextView textTMFreePeriodPrice;
    TextView textNAPrice;
    TextView textNAFreePeriodPrice;
    TextView textUnsubscribeLink;
    TextView textCGU;

    /**
     * Clickable option blocks: updateTextAndVisibility shows or hides each one, and
     * onClickListener maps each to a purchase code.
     */
    LinearLayout linearPPremium;
    LinearLayout linearVoice;
    LinearLayout linearTM;
    LinearLayout linearNA;

    /**
     * Shown and hidden in step with linearVoice, linearTM and linearNA respectively.
     */
    View viewVoice;
    View viewTM;
    View viewNA;

    /**
     * Stores both codes under the same keys onCreate reads, so the values also come back when the
     * system recreates the fragment from its arguments.
     */
    public static MyAdvantagesDialogFragment newInstance(int packPurchase, int subPackPurchase) {
        MyAdvantagesDialogFragment myAdvantagesDialogFragment = new MyAdvantagesDialogFragment();
        Bundle args = new Bundle();
        args.putInt("PACK_PURCHASE", packPurchase);
        args.putInt("BUNDLE_PACK_OPTION_SUB_OPTION", subPackPurchase);
        myAdvantagesDialogFragment.setArguments(args);
        return myAdvantagesDialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments both codes keep their default of 0.
        if (getArguments() != null) {
            packPurchase = getArguments().getInt("PACK_PURCHASE");
            subPackPurchase = getArguments().getInt("BUNDLE_PACK_OPTION_SUB_OPTION");
        }

        manager = ChatApplication.getInstance().getManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // requestFeature has to be called before the dialog window gets content, so it runs ahead
        // of the inflate below; the null checks and the catch let view creation go on when there
        // is no dialog window.
        try {
            if (getDialog() != null && getDialog().getWindow() != null) {
                getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            }
        } catch (NullPointerException e) {
        }

        View root = inflater.inflate(R.layout.dialog_fragment_my_advantages, container);

        // initComponents must come first, since both following calls read the view fields it
        // assigns.
        initComponents(root);
        updateTextAndVisibility();
        onClickListener();

        return root;
    }

    private void initComponents(View root) {
        textTitle = (TextView) root.findViewById(R.id.textTitle);
        textOr = (TextView) root.findViewById(R.id.textOr);
        TextView textVPTitle = (TextView) root.findViewById(R.id.textPPTitle);
        TextView textVPDescription = (TextView) root.findViewById(R.id.textPPDescription);
        textPPPrice = (TextView) root.findViewById(R.id.textPPPrice);
        textPPFreePeriodPrice = (TextView) root.findViewById(R.id.textPPFreePeriodPrice);
        TextView textVoiceTitle = (TextView) root.findViewById(R.id.textVoiceTitle);
        TextView textVoiceDescription = (TextView) root.findViewById(R.id.textVoiceDescription);
        textVoicePrice = (TextView) root.findViewById(R.id.textVoicePrice);
        textVoiceFreePeriodPrice = (TextView) root.findViewById(R.id.textVoiceFreePeriodPrice);
        TextView textTMTitle = (TextView) root.findViewById(R.id.textTMTitle);
        TextView textTMDescription = (TextView) root.findViewById(R.id.textTMDescription);
        textTMPrice = (TextView) root.findViewById(R.id.textTMPrice);
        textTMFreePeriodPrice = (TextView) root.findViewById(R.id.textTMFreePeriodPrice);
        TextView textNATitle = (TextView) root.findViewById(R.id.textNATitle);
        TextView textNADescription = (TextView) root.findViewById(R.id.textNADescription);
        textNAPrice = (TextView) root.findViewById(R.id.textNAPrice);
        textNAFreePeriodPrice = (TextView) root.findViewById(R.id.textNAFreePeriodPrice);
        TextView textTerms = (TextView) root.findViewById(R.id.textTerms);
        textUnsubscribeLink = (TextView) root.findViewById(R.id.textUnsubscribeLink);
        textCGU = (TextView) root.findViewById(R.id.textCGU);

        linearPPremium = (LinearLayout) root.findViewById(R.id.linearPP);
        linearVoice = (LinearLayout) root.findViewById(R.id.linearVoice);
        linearTM = (LinearLayout) root.findViewById(R.id.linearTM);
        linearNA = (LinearLayout) root.findViewById(R.id.linearNA);

        viewVoice = root.findViewById(R.id.viewVoice);
        viewTM = root.findViewById(R.id.viewTM);
        viewNA = root.findViewById(R.id.viewNA);

        // Html.fromHtml renders any markup contained in these string resources instead of showing
        // it as raw text.
        textVPTitle.setText(Html.fromHtml(ChatApplication.getInstance().getString(R.string.pp_title)));
        textVoiceTitle.setText(Html.fromHtml(ChatApplication.getInstance().getString(R.string.voice_title)));
        textTMTitle.setText(Html.fromHtml(ChatApplication.getInstance().getString(R.string.tm_title)));
        textNATitle.setText(Html.fromHtml(ChatApplication.getInstance().getString(R.string.na_title)));
        textVPDescription.setText(Html.fromHtml(ChatApplication.getInstance().getString(R.string.promoPPDescription)));
        textVoiceDescription.setText(Html.fromHtml(ChatApplication.getInstance().getString(R.string.promoVoiceDescription)));
        textTMDescription.setText(Html.fromHtml(ChatApplication.getInstance().getString(R.string.promoTMDescription)));
        textNADescription.setText(Html.fromHtml(ChatApplication.getInstance().getString(R.string.promoNADescription)));

        textTerms.setText(Html.fromHtml(getString(R.string.promoTerms)));
        textUnsubscribeLink.setText(Html.fromHtml(getString(R.string.promoUnsubscribeLink)));
        textCGU.setText(Html.fromHtml(getString(R.string.promoCGU)));

        // Writes the four price lines, choosing between the regular and the free-period view for
        // each; see setAdvantagePriceText.
        setPriceText();

        // Every text view built here except textTerms goes to ViewUtils.updateTypeFace; the list
        // is cleared right afterwards because it serves only that call.
        ArrayList<TextView> textViewArrayList = new ArrayList<>(Arrays.asList(textTitle, textOr, textVPTitle, textVPDescription, textPPPrice, textPPFreePeriodPrice,
                textVoiceTitle, textVoiceDescription, textVoicePrice, textVoiceFreePeriodPrice, textTMTitle, textTMDescription, textTMPrice, textTMFreePeriodPrice,
                textNATitle, textNADescription, textNAPrice, textNAFreePeriodPrice, textUnsubscribeLink, textCGU));
        ViewUtils.updateTypeFace(textViewArrayList);
        textViewArrayList.clear();

        // Titles in bold
        Typeface tf = textTitle.getTypeface();
        textTitle.setTypeface(tf, Typeface.BOLD);
        textOr.setTypeface(tf, Typeface.BOLD);
        textVPTitle.setTypeface(tf, Typeface.BOLD);
        textVPTitle.setTypeface(tf, Typeface.BOLD);
        textVoiceTitle.setTypeface(tf, Typeface.BOLD);
        textTMTitle.setTypeface(tf, Typeface.BOLD);
        textNATitle.setTypeface(tf, Typeface.BOLD);
    }

    /**
     * Each of the four products takes the same path: the BillingProductConf is looked up by its
     * subscription id resource, and the Manager's stored price is used unless it is empty or null,
     * in which case the default string resource is used. For example, if getVoicePrice returns "",
     * voicePriceDefault is used.
     */
    private void setPriceText() {
        Configuration configuration = manager.getConfiguration();

        // Premium pack
        BillingProductConf billingProductConfPremiumPack = configuration.getBillingProductConf(getString(R.string.PACKPREMIUM_SUBSCRIPTION_ID));
        String priceDefaultPremium = !TextUtils.isEmpty(manager.getPremiumPrice()) ? manager.getPremiumPrice() :getString(R.string.ppPriceDefault);
        setAdvantagePriceText(billingProductConfPremiumPack, priceDefaultPremium, textPPPrice, textPPFreePeriodPrice);

        // Voice pack
        BillingProductConf billingProductConfVoice = configuration.getBillingProductConf(getString(R.string.OPTIONVOICE_SUBSCRIPTION_ID));
        String priceDefaultVoice = !TextUtils.isEmpty(manager.getVoicePrice()) ? manager.getVoicePrice() :getString(R.string.voicePriceDefault);
        setAdvantagePriceText(billingProductConfVoice, priceDefaultVoice, textVoicePrice, textVoiceFreePeriodPrice);

        // Messaging pack
        BillingProductConf billingProductConfMsg = configuration.getBillingProductConf(getString(R.string.OPTIONMSG_SUBSCRIPTION_ID));
        String priceDefaultMsg = !TextUtils.isEmpty(manager.getMsgPrice()) ? manager.getMsgPrice() : getString(R.string.tmPriceDefault);
        setAdvantagePriceText(billingProductConfMsg, priceDefaultMsg, textTMPrice, textTMFreePeriodPrice);

        // Advertising pack
        BillingProductConf billingProductConfAd = configuration.getBillingProductConf(getString(R.string.OPTIONPUB_SUBSCRIPTION_ID));
        String priceDefaultAd = !TextUtils.isEmpty(manager.getAdPrice()) ? manager.getAdPrice() :getString(R.string.naPriceDefault);
        setAdvantagePriceText(billingProductConfAd, priceDefaultAd, textNAPrice, textNAFreePeriodPrice);
    }

    /**
     * Exactly one of the two views ends up visible. A null configuration, or one not in a free
     * period, shows the plain price followed by a space and the pricePerMonth text. Otherwise the
     * freePeriodPrice format receives getNbDayFreePeriod, say 7, and that same "price per month"
     * string as its two arguments.
     */
    private void setAdvantagePriceText(BillingProductConf billingProductConf, String currentPriceText, TextView textViewPrice, TextView textViewPriceFreePeriod) {

        if (billingProductConf != null && billingProductConf.isCurrentFreePeriod()) {
            textViewPrice.setVisibility(View.GONE);
            textViewPriceFreePeriod.setVisibility(View.VISIBLE);
            textViewPriceFreePeriod.setText(String.format(ChatApplication.getInstance().getString(R.string.freePeriodPrice),
                    billingProductConf.getNbDayFreePeriod(), currentPriceText + " " + getString(R.string.pricePerMonth)));
        } else {
            textViewPriceFreePeriod.setVisibility(View.GONE);
            textViewPrice.setVisibility(View.VISIBLE);
            textViewPrice.setText(currentPriceText + " " + getString(R.string.pricePerMonth));
        }
    }

    /**
     * Runs in two passes. The switch sets the title and the starting visibility from packPurchase,
     * then the subscription checks below hide whatever the user already owns and can only hide
     * further.
     */
    private void updateTextAndVisibility() {
        switch (packPurchase) {
            case 2:
                textTitle.setText(ChatApplication.getInstance().getString(R.string.promoVoiceTitle));
                linearPPremium.setVisibility(View.VISIBLE);
                textOr.setVisibility(View.VISIBLE);
                linearVoice.setVisibility(View.VISIBLE);
                viewVoice.setVisibility(View.VISIBLE);
                linearTM.setVisibility(View.GONE);
                viewTM.setVisibility(View.GONE);
                linearNA.setVisibility(View.GONE);
                viewNA.setVisibility(View.GONE);
                break;
            // The title here is set only through subPackPurchase, so with any other sub code it
            // keeps the text from the layout.
            case 3:
                linearPPremium.setVisibility(View.VISIBLE);
                textOr.setVisibility(View.VISIBLE);
                linearVoice.setVisibility(View.GONE);
                viewVoice.setVisibility(View.GONE);
                linearTM.setVisibility(View.VISIBLE);
                viewTM.setVisibility(View.VISIBLE);
                linearNA.setVisibility(View.GONE);
                viewNA.setVisibility(View.GONE);

                if (subPackPurchase > 0) {
                    switch (subPackPurchase) {
                        case 31:
                            textTitle.setText(ChatApplication.getInstance().getString(R.string.promoTM1Title));
                            break;

                        case 32:
                            textTitle.setText(ChatApplication.getInstance().getString(R.string.promoTM2Title));
                            break;

                        case 33:
                            textTitle.setText(ChatApplication.getInstance().getString(R.string.promoTM3Title));
                            break;

                        default:
                            break;
                    }
                }

                break;
            case 4:
                textTitle.setText(ChatApplication.getInstance().getString(R.string.promoNATitle));
                linearPPremium.setVisibility(View.VISIBLE);
                textOr.setVisibility(View.VISIBLE);
                linearVoice.setVisibility(View.GONE);
                viewVoice.setVisibility(View.GONE);
                linearTM.setVisibility(View.GONE);
                viewTM.setVisibility(View.GONE);
                linearNA.setVisibility(View.VISIBLE);
                viewNA.setVisibility(View.VISIBLE);
                break;
            // Shows the premium block alone, with textOr hidden.
            case 1:
                textTitle.setText(ChatApplication.getInstance().getString(R.string.promoTitle));
                linearPPremium.setVisibility(View.VISIBLE);
                textOr.setVisibility(View.GONE);
                linearVoice.setVisibility(View.GONE);
                viewVoice.setVisibility(View.GONE);
                linearTM.setVisibility(View.GONE);
                viewTM.setVisibility(View.GONE);
                linearNA.setVisibility(View.GONE);
                viewNA.setVisibility(View.GONE);
                break;
            // Shows all four blocks; textOr is not touched here, so it keeps its visibility from
            // the layout.
            default:
                textTitle.setText(ChatApplication.getInstance().getString(R.string.promoTitle));
                linearPPremium.setVisibility(View.VISIBLE);
                linearVoice.setVisibility(View.VISIBLE);
                viewVoice.setVisibility(View.VISIBLE);
                linearTM.setVisibility(View.VISIBLE);
                viewTM.setVisibility(View.VISIBLE);
                linearNA.setVisibility(View.VISIBLE);
                viewNA.setVisibility(View.VISIBLE);
                break;
        }


        // Hide the options already subscribed
        if (manager.isOptionPremiumSubscribed()) {
            linearPPremium.setVisibility(View.GONE);
            textOr.setVisibility(View.GONE);
        }

        // Any subscribed add-on also hides the premium block and textOr, so premium stays visible
        // only when none of the four flags is set. For example, with packPurchase 2 and voice
        // subscribed, this hides the voice and premium blocks, and the message and ad blocks are
        // already gone from the switch.
        if (manager.isOptionVoiceSubscribed()) {
            linearVoice.setVisibility(View.GONE);
            viewVoice.setVisibility(View.GONE);
            linearPPremium.setVisibility(View.GONE);
            textOr.setVisibility(View.GONE);
        }

        if (manager.isOptionMsgSubscribed()) {
            linearTM.setVisibility(View.GONE);
            viewTM.setVisibility(View.GONE);
            linearPPremium.setVisibility(View.GONE);
            textOr.setVisibility(View.GONE);
        }

        if (manager.isOptionAdSubscribed()) {
            linearNA.setVisibility(View.GONE);
            viewNA.setVisibility(View.GONE);
            linearPPremium.setVisibility(View.GONE);
            textOr.setVisibility(View.GONE);
        }
    }

    /**
     * Each block passes the same code as the packPurchase case that features it: premium 1, voice
     * 2, messaging 3, ad 4.
     */
    private void onClickListener() {

        linearPPremium.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                purchase(1);
            }
        });

        linearVoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                purchase(2);
            }
        });

        linearTM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                purchase(3);
            }
        });

        linearNA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                purchase(4);
            }
        });

        textUnsubscribeLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ISO 639-2 code of the current locale picks the help page language, so a
                // French locale gives fr and any other gives en.
                String language = MyAdvantagesDialogFragment.this.getResources().getConfiguration().locale.getISO3Language().equalsIgnoreCase("FRA") ? "fr" : "en";
                String url = "https://support.google.com/googleplay/answer/7018481?hl=" + language;
                Intent openLink = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(openLink);
            }
        });

        textCGU.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fills the {app_name} placeholder in the resource with the app_name string before
                // the link is opened.
                String cguLink = getString(R.string.cguLink);
                if (!TextUtils.isEmpty(cguLink)) {
                    cguLink = cguLink.replace("{app_name}", getString(R.string.app_name));
                }
                Intent openUrl = new Intent(Intent.ACTION_VIEW, Uri.parse(cguLink));
                startActivity(openUrl);
            }
        });

    }

    /**
     * Passes null and the product code to the host's subscribePackPremium. The dialog is dismissed
     * even when no activity is attached and nothing was started.
     */
    private void purchase(int productConstant) {
        if (getActivity() != null) {
            ((MenuActivity) getActivity()).subscribePackPremium(null, productConstant);
        }

        dismiss();
    }

    /**
     * Billing results go to the activity's helper first, and super runs only when the helper
     * reports them unhandled; if the activity or helper is missing, the result is dropped without
     * calling super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (getActivity() != null && ((MenuActivity) getActivity()).getmHelper() != null) {
            // Pass on the activity result to the helper for handling
            if (!((MenuActivity) getActivity()).getmHelper().handleActivityResult(requestCode, resultCode, data)) {
                // not handled by the helper, so let the fragment handle it
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

}
