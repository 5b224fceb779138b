/*
 * Shows a rate-the-app dialog built from a custom layout, gated by two values kept in
 * AppPreferences: a stored access count and a flag that suppresses the dialog for good. Callers
 * set texts, buttons, the threshold and listeners through the chained setters, then call
 * displayAfter or displayFrequency. Both of these bump the count and may call display, which
 * checks the flag and builds a fresh dialog each time. Button clicks come back to onClick, which
 * resets the count, marks the dialog as never to show again, or routes the rating to the store
 * page or to the negative listener.
 */
package com.m123.chat.android.library.view.alertDialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.RatingBar;
import android.widget.TextView;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.listener.rating.NegativeRatingReviewListener;
import com.m123.chat.android.library.listener.rating.RatingReviewListener;

/**
 * Dialog asking the user to rate the application
 */
public class RatingReviewDialog implements DialogInterface.OnClickListener {

    /**
     * Preference key of the flag that, once true, stops display from building or showing the
     * dialog; it is set by the positive and neutral buttons and nothing here clears it.
     */
    private static final String PREFERENCES_RATING_REVIEW_NOT_DISPLAY = "PREFERENCES_RATING_REVIEW_NOT_DISPLAY";
    /**
     * Preference key of the stored access counter used by the display count helpers; because it
     * lives in preferences, counting carries across app launches.
     */
    private static final String PREFERENCES_RATING_REVIEW_DISPLAY_COUNT = "PREFERENCES_RATING_REVIEW_DISPLAY_COUNT";

    private final Context context;
    private final AppPreferences appPreferences;

    private String title = null;
    private String rateTitle = null;
    private String rateText = null;

    /**
     * Ratings below this value go to the negative listener instead of the store; with the default
     * of 4, ratings of 4 and above open the store.
     */
    private int upperBound = 4;

    private String negativeButtonText;
    private String neutralButtonText;
    private String positiveButtonText;

    private RatingReviewListener reviewListener;

    /**
     * Assigned in build and read by the positive button branch, so onClick relies on build having
     * run for the current dialog.
     */
    private RatingBar ratingBar;
    private AlertDialog alertDialog;

    private NegativeRatingReviewListener negativeReviewListener;

    public RatingReviewDialog(Context context) {
        this.context = context;
        appPreferences = new AppPreferences(context);
    }

    private void build() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with a null parent because the AlertDialog attaches the view itself; the lint
        // warning about that is suppressed for this reason.
        @SuppressLint("InflateParams")
        View view = inflater.inflate(R.layout.rating_review, null);

        TextView textRatingTitle = view.findViewById(R.id.textRatingTitle);
        // Title and body are parsed as HTML, so callers can pass markup in the rate texts.
        textRatingTitle.setText(Html.fromHtml(rateTitle));

        TextView textRatingText = view.findViewById(R.id.textRatingText);
        textRatingText.setText(Html.fromHtml(rateText));

        ratingBar = view.findViewById(R.id.ratingBar);

        builder.setTitle(title)
                .setView(view);

        // Each button is added only when its text is non-empty, so an unset text leaves that
        // button out and its branch in onClick can never fire.
        if (!TextUtils.isEmpty(negativeButtonText)) {
            builder.setNegativeButton(negativeButtonText, this);
        }

        if (!TextUtils.isEmpty(positiveButtonText)) {
            builder.setPositiveButton(positiveButtonText, this);
        }

        if (!TextUtils.isEmpty(neutralButtonText)) {
            builder.setNeutralButton(neutralButtonText, this);
        }

        alertDialog = builder.create();

        // Without a title, the window title area is removed so that no empty header is shown.
        if (TextUtils.isEmpty(title)) {
            //No title
            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
    }

    private void display() {
        // The flag is checked first, so a dialog the user has already answered is never rebuilt;
        // each call otherwise builds a new dialog and replaces the ratingBar and alertDialog
        // fields.
        if (!appPreferences.getBooleanPrefs(PREFERENCES_RATING_REVIEW_NOT_DISPLAY)) {
            build();

            alertDialog.show();
        }
    }

    /**
     * Handles a click on one of the dialog buttons
     *
     * @param dialog The current dialog
     * @param which  What kind of button has been pressed
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            // Setting the counter back to 0 restarts the countdown: with displayAfter(5), the
            // dialog is offered again only on the fifth access after this.
            case AlertDialog.BUTTON_NEGATIVE: // -2
                resetDisplayCount();
                break;
            case AlertDialog.BUTTON_POSITIVE: // -1
                // The float rating is compared as is but passed to listeners truncated: with
                // upperBound 4, a rating of 3.5 is below the bound and reaches the negative
                // listener as 3, while 4.0 opens the store.
                if (ratingBar.getRating() < upperBound) {
                    if(negativeReviewListener != null) {
                        negativeReviewListener.onNegativeReview((int) ratingBar.getRating());
                    }
                } else {
                    openGooglePlay();
                }
                // Any positive answer, low or high, suppresses all future displays.
                doNotDisplay();

                if (reviewListener != null) {
                    reviewListener.onReview((int) ratingBar.getRating());
                }

                break;
            case AlertDialog.BUTTON_NEUTRAL: // -3
                doNotDisplay();
                break;
        }

        // Runs for every button, after the preference updates.
        alertDialog.hide();
    }

    private void resetDisplayCount() {
        appPreferences.setIntPrefs(PREFERENCES_RATING_REVIEW_DISPLAY_COUNT, 0);
    }

    /**
     * Reads the stored count, adds one, saves it and returns the new value; displayAfter and
     * displayFrequency both decide on this returned value.
     */
    private int incrementDisplayCount() {
        int displayCount = appPreferences.getIntPrefs(PREFERENCES_RATING_REVIEW_DISPLAY_COUNT) + 1;
        appPreferences.setIntPrefs(PREFERENCES_RATING_REVIEW_DISPLAY_COUNT, displayCount);
        return displayCount;
    }

    private void doNotDisplay() {
        appPreferences.setBooleanPrefs(PREFERENCES_RATING_REVIEW_NOT_DISPLAY, true);
    }

    /**
     * Tries the market scheme first; if no app handles it, ActivityNotFoundException is caught and
     * the same package is opened on the Play Store website.
     */
    private void openGooglePlay() {
        final String packageName = context.getPackageName();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * Increments the display count and shows the dialog once it is reached
     *
     * @param numberOfAccess When this number of access is reached, the dialog is displayed
     */
    public void displayAfter(int numberOfAccess) {
        // The count grows on every call, even once the suppress flag is set, and the test is >=.
        // With numberOfAccess 3, the dialog is offered on calls 3, 4, 5 and so on, until a
        // negative click resets the count or suppression takes effect.
        int displayCount = incrementDisplayCount();

        if (displayCount >= numberOfAccess) {
            display();
        }
    }

    /**
     * Increments the display count and shows the dialog every given number of accesses
     *
     * @param frequency Number of accesses between two displays of the dialog
     */
    public void displayFrequency(int frequency) {
        int displayCount = incrementDisplayCount();

        // Offers the dialog on each multiple of frequency: with 3, on counts 3, 6 and 9. The
        // frequency must be non-zero, since the modulo would throw ArithmeticException.
        if (displayCount % frequency == 0) {
            display();
        }
    }

    public RatingReviewDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public RatingReviewDialog setRateTitle(String rateTitle) {
        this.rateTitle = rateTitle;
        return this;
    }

    public RatingReviewDialog setRateText(String rateText) {
        this.rateText = rateText;
        return this;
    }

    public RatingReviewDialog setUpperBound(int upperBound) {
        this.upperBound = upperBound;
        return this;
    }

    public RatingReviewDialog setPositiveButtonText(String positiveButtonText) {
        this.positiveButtonText = positiveButtonText;
        return this;
    }

    public RatingReviewDialog setNegativeButtonText(String negativeButtonText) {
        this.negativeButtonText = negativeButtonText;
        return this;
    }

    public RatingReviewDialog setNeutralButton(String neutralButtonText) {
        this.neutralButtonText = neutralButtonText;
        return this;
    }

    public RatingReviewDialog setNegativeReviewListener(NegativeRatingReviewListener negativeReviewListener) {
        this.negativeReviewListener = negativeReviewListener;
        return this;
    }

    public RatingReviewDialog setReviewListener(RatingReviewListener reviewListener) {
        this.reviewListener = reviewListener;
        return this;
    }
}
