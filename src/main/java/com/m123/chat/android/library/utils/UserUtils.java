/*
 * Static helpers turn a User bean's fields into text and images for list and profile views. They
 * read strings, colors and drawables through the ChatApplication singleton, so that instance must
 * exist before most of them run. Each update method writes straight into the view it is given,
 * usually showing it when there is something to display and hiding it with GONE otherwise. The
 * location and interest helpers build display text from several fields with fallbacks, and
 * getInterestsByLanguage also rewrites the user's interest list in place. No state is kept between
 * calls.
 */
package com.m123.chat.android.library.utils;

import android.content.res.Resources;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.view.PictureLoader;

public class UserUtils {

    /**
     * Extracts the number after the 12-character prefix "TchatchePass", so "TchatchePass42" gives
     * 42. Returns 0 when the prefix is absent, nothing follows it, or the rest is not a valid int,
     * such as "TchatchePassAB" or a value beyond int range. userId must not be null, since
     * startsWith is called on it directly.
     */
    public static int getProfileId(final String userId) {

        int id = 0;

        if (userId.startsWith("TchatchePass") && userId.length() > 12) {

            try {
                id = Integer.parseInt(userId.substring(12));
            } catch (NumberFormatException e) {
            }

        }

        return id;

    }

    /**
     * Capitalizes the first character, lowercases the rest and wraps the result in bold HTML, so
     * "jOHN" becomes a bold "John". Null or empty input returns a plain empty string instead of a
     * Spanned.
     */
    public static CharSequence getPseudoToDisplay(final String pseudo) {

        String reformatedPseudo = "";
        if (!TextUtils.isEmpty(pseudo)) {

            reformatedPseudo = pseudo.substring(0, 1).toUpperCase().concat(pseudo.substring(1).toLowerCase());

            return Html.fromHtml("<b>" + reformatedPseudo + "</b>");
        } else {
            return "";
        }
    }

    /**
     * Builds one line of location text for user as seen by currentUser. When the two countries
     * differ, it shows the country label (or the country code when the label is null), plus ",
     * department" when known. In the same country it shows the locationLessOneKm text for "0", the
     * begin/distance/end text for a parsed distance of at most 600, and the country-and-department
     * text in every other case.
     */
    public static void updateLocationInformationsTextView(final User user, final User currentUser, final TextView textViewToUpdate) {

        // Hiding here does not return, so the code below may still build text for a non-null user
        // and make the view visible again.
        if (user == null || currentUser == null) {
            textViewToUpdate.setVisibility(View.GONE);
        }

        String txt = null;
        if (user != null && !TextUtils.isEmpty(user.getCountry()) && currentUser != null && !TextUtils.isEmpty(currentUser.getCountry())) {

            // check if the user is in the same country as the current user
            if (!user.getCountry().equalsIgnoreCase(currentUser.getCountry())) {

                if (user.getCountryLabel() != null) {
                    txt = user.getCountryLabel();
                } else {
                    txt = user.getCountry();
                }

                if (!TextUtils.isEmpty(user.getDepartment())) {
                    // txt cannot be null here, because the enclosing check guarantees a non-empty
                    // country, and that country is used whenever the label is null.
                    txt = txt.concat(", ").concat(user.getDepartment());
                }

            }
            // same country: the distance from the current user is shown when it is known
            else if (user.getDistanceFromCurrentUser() != null && ChatApplication.getInstance() != null) {
                // "0" is matched before parsing, so a zero distance shows the locationLessOneKm
                // text rather than "0" between the begin and end labels.
                if (user.getDistanceFromCurrentUser().equalsIgnoreCase("0")) {
                    txt = (String) ChatApplication.getInstance().getResources().getText(R.string.locationLessOneKm);
                } else {
                    try {
                        // Example: "25" gives locationbegin + " 25 " + locationend, while "700"
                        // exceeds the 600 limit and falls back to country text. A non-numeric
                        // value such as "12.5" throws and lands in the catch below, which gives
                        // the same fallback.
                        int distance = Integer.parseInt(user.getDistanceFromCurrentUser());
                        if (distance <= 600) {
                            txt = ChatApplication.getInstance().getResources().getText(R.string.locationbegin)
                                    + " " + user.getDistanceFromCurrentUser() + " " + ChatApplication.getInstance().getResources().getText(R.string.locationend);
                        } else {

                            // In this case, you take the label of the country and the department
                            if (user.getCountryLabel() != null) {
                                txt = user.getCountryLabel();
                            } else {
                                txt = user.getCountry();
                            }

                            if (!TextUtils.isEmpty(user.getDepartment())) {
                                txt = txt.concat(", ").concat(user.getDepartment());
                            }
                        }
                    } catch (Exception e) {


                        // In this case, you take the label of the country and the department
                        if (user.getCountryLabel() != null) {
                            txt = user.getCountryLabel();
                        } else {
                            txt = user.getCountry();
                        }

                        if (!TextUtils.isEmpty(user.getDepartment())) {
                            txt = txt.concat(", ").concat(user.getDepartment());
                        }
                    }
                }

            } else {


                // In this case, you take the label of the country and the department
                if (user.getCountryLabel() != null) {
                    txt = user.getCountryLabel();
                } else {
                    txt = user.getCountry();
                }

                if (!TextUtils.isEmpty(user.getDepartment())) {
                    txt = txt.concat(", ").concat(user.getDepartment());
                }
            }

        } else if (user != null) {

            // Reached only when user is non-null and either user or currentUser has an empty
            // country; txt can be null here, which is why the department append below checks for
            // it.
            if (user.getCountryLabel() != null) {
                txt = user.getCountryLabel();
            } else {
                txt = user.getCountry();
            }

            if (!TextUtils.isEmpty(user.getDepartment())) {
                txt = (txt == null) ? user.getDepartment() : txt.concat(", ").concat(user.getDepartment());
            }

        }

        // The view is only touched when text exists. With empty text, its visibility and content
        // stay as they were before this call, except for the GONE set above when a user was null.
        if (!TextUtils.isEmpty(txt)) {
            textViewToUpdate.setVisibility(View.VISIBLE);
            textViewToUpdate.setText(txt);
        }
    }

    /**
     * Replaces each interest that matches one of the fixed labels below, ignoring case, with its
     * localized string, writing it back into the user's own list; the whole list is then joined
     * with " - ". Unmatched entries are kept, so ["Sports", "Foo"] becomes the interestSports text
     * + " - Foo". Returns null when the list is null or empty. Because the list is modified, a
     * second call only re-maps entries whose localized text still equals a label.
     */
    public static String getInterestsByLanguage(final User user) {

        String concatenateInterest = null;

        if (user.getInterests() != null && user.getInterests().size() > 0) {

            String currentInterest = null;

            for (int i = 0; i < user.getInterests().size(); i++) {

                currentInterest = user.getInterests().get(i);

                // Each branch compares against one fixed label, ignoring case only; any other
                // spelling reaches the final else, and that entry stays untranslated.
                if (currentInterest != null && currentInterest.equalsIgnoreCase("Autos // Motos")) {

                    currentInterest = ChatApplication.getInstance().getResources().getString(R.string.interestAutos);
                } else if (currentInterest != null && currentInterest.equalsIgnoreCase("T\u00ef\u00bf\u00bdl\u00ef\u00bf\u00bdcommunications")) {

                    currentInterest = ChatApplication.getInstance().getResources().getString(R.string.interestTelecom);
                } else if (currentInterest != null && currentInterest.equalsIgnoreCase("Voyage")) {

                    currentInterest = ChatApplication.getInstance().getResources().getString(R.string.interestVoyage);
                } else if (currentInterest != null && currentInterest.equalsIgnoreCase("Audio // Vid\u00ef\u00bf\u00bdo // TV")) {

                    currentInterest = ChatApplication.getInstance().getResources().getString(R.string.interestAudio);
                } else if (currentInterest != null && currentInterest.equalsIgnoreCase("Concours et Loteries")) {

                    currentInterest = ChatApplication.getInstance().getResources().getString(R.string.interestConcours);
                } else if (currentInterest != null && currentInterest.equalsIgnoreCase("Rencontres")) {

                    currentInterest = ChatApplication.getInstance().getResources().getString(R.string.interestRencontres);
                } else if (currentInterest != null && currentInterest.equalsIgnoreCase("Sorties")) {

                    currentInterest = ChatApplication.getInstance().getResources().getString(R.string.interestSorties);
                } else if (currentInterest != null && currentInterest.equalsIgnoreCase("Goodies")) {

                    currentInterest = ChatApplication.getInstance().getResources().getString(R.string.interestGoodies);
                } else if (currentInterest != null && currentInterest.equalsIgnoreCase("Animaux")) {

                    currentInterest = ChatApplication.getInstance().getResources().getString(R.string.interestAnimaux);
                } else if (currentInterest != null && currentInterest.equalsIgnoreCase("Bons Plans")) {

                    currentInterest = ChatApplication.getInstance().getResources().getString(R.string.interestBonPlan);
                } else if (currentInterest != null && currentInterest.equalsIgnoreCase("Lecture")) {

                    currentInterest = ChatApplication.getInstance().getResources().getString(R.string.interestLecture);
                } else if (currentInterest != null && currentInterest.equalsIgnoreCase("Informatique et Internet")) {

                    currentInterest = ChatApplication.getInstance().getResources().getString(R.string.interestInfo);
                } else if (currentInterest != null && currentInterest.equalsIgnoreCase("Famille")) {

                    currentInterest = ChatApplication.getInstance().getResources().getString(R.string.interestFamille);
                } else if (currentInterest != null && currentInterest.equalsIgnoreCase("Mode et Tendance")) {

                    currentInterest = ChatApplication.getInstance().getResources().getString(R.string.interestMode);
                } else if (currentInterest != null && currentInterest.equalsIgnoreCase("Economie et Finance")) {

                    currentInterest = ChatApplication.getInstance().getResources().getString(R.string.interestEconomie);
                } else if (currentInterest != null && currentInterest.equalsIgnoreCase("Beaut\u00ef\u00bf\u00bd // Sant\u00ef\u00bf\u00bd // Bien Etre")) {

                    currentInterest = ChatApplication.getInstance().getResources().getString(R.string.interestBeaute);
                } else if (currentInterest != null && currentInterest.equalsIgnoreCase("Cadeaux")) {

                    currentInterest = ChatApplication.getInstance().getResources().getString(R.string.interestCadeaux);
                } else if (currentInterest != null && currentInterest.equalsIgnoreCase("Maison et Jardin")) {

                    currentInterest = ChatApplication.getInstance().getResources().getString(R.string.interestMaison);
                } else if (currentInterest != null && currentInterest.equalsIgnoreCase("Musique")) {

                    currentInterest = ChatApplication.getInstance().getResources().getString(R.string.interestMusique);
                } else if (currentInterest != null && currentInterest.equalsIgnoreCase("Sports")) {

                    currentInterest = ChatApplication.getInstance().getResources().getString(R.string.interestSports);
                } else {
                    // Clearing currentInterest marks "no match", so the check below skips the
                    // write and the original entry is kept.
                    currentInterest = null;
                }

                // The length check also keeps the original entry when its localized resource is
                // empty.
                if (currentInterest != null && currentInterest.length() > 0) {
                    // Update List
                    user.getInterests().set(i, currentInterest);
                }
            }

            // CONCATENATE INTERESTS FOR DISPLAY
            concatenateInterest = TextUtils.join(" - ", user.getInterests());
        }

        return concatenateInterest;
    }


    /**
     * Maps the dating sex code to a drawable: 1 gives dating_search_man, 2 gives
     * dating_search_woman and 3 gives dating_search_both. Any other code still makes the view
     * visible but keeps whatever drawable it already had. Missing dating information or a missing
     * sex hides the view.
     */
    public static void updateDatingSexImageView(final User user, final ImageView imageViewToUpdate) {

        if (user.getDatingInformations() != null && user.getDatingInformations().getSex() != null) {

            imageViewToUpdate.setVisibility(View.VISIBLE);
            int datingSex = user.getDatingInformations().getSex().intValue();

            final Resources res = ChatApplication.getInstance().getResources();
            // Passing the application theme lets ResourcesCompat resolve theme attributes the
            // drawable refers to.
            final Resources.Theme theme = ChatApplication.getInstance().getTheme();

            if (datingSex == 1) {
                imageViewToUpdate.setImageDrawable(ResourcesCompat.getDrawable(res, R.drawable.dating_search_man, theme));
            } else if (datingSex == 2) {
                imageViewToUpdate.setImageDrawable(ResourcesCompat.getDrawable(res, R.drawable.dating_search_woman, theme));
            } else if (datingSex == 3) {
                imageViewToUpdate.setImageDrawable(ResourcesCompat.getDrawable(res, R.drawable.dating_search_both, theme));
            }

        } else {
            imageViewToUpdate.setVisibility(View.GONE);
        }
    }

    public static void updateVipImageView(final User user, final ImageView imageViewToUpdate) {

        if (user.isVip()) {
            imageViewToUpdate.setVisibility(View.VISIBLE);
        } else {
            imageViewToUpdate.setVisibility(View.GONE);
        }

    }

    /**
     * Applies the same capitalize-and-bold formatting as getPseudoToDisplay to the nickname; an
     * empty or null nickname hides the view.
     */
    public static void updatePseudoTextView(final User user, final TextView imageViewToUpdate) {

        if (TextUtils.isEmpty(user.getNickname())) {
            imageViewToUpdate.setVisibility(View.GONE);
        } else {
            imageViewToUpdate.setVisibility(View.VISIBLE);
            // The pseudo is shown in the color of the user's sex.
            String reformatedPseudo = user.getNickname().substring(0, 1).toUpperCase().concat(user.getNickname().substring(1).toLowerCase());
            imageViewToUpdate.setText(Html.fromHtml("<b>" + reformatedPseudo + "</b>"));

            // Any sex value other than 0 takes woman_sex, so unknown codes get the same color as 1
            // and 2.
            final int textColor = (user.getSex().intValue() == 0) ? R.color.man_sex : R.color.woman_sex;

            // Without an application instance, the text is still set but keeps its current color.
            if (ChatApplication.getInstance() != null) {
                imageViewToUpdate.setTextColor(ChatApplication.getInstance().getResources().getColor(textColor));
            }
        }
    }

    /**
     * When the manager reports a man-only app, only the age is shown through the year format
     * string. Otherwise sex 0 gives the man text and any other value the woman text, followed by
     * ", " and the formatted age.
     */
    public static void updateGenderAndAgeTextView(final Manager manager, final User user, final TextView textViewToUpdate) {

        if (manager.isAppOnlyForMan()) {
            textViewToUpdate.setText(ChatApplication.getInstance().getResources().getString(R.string.year, user.getAge()));

        } else {
            textViewToUpdate.setText(((user.getSex().intValue() == 0) ? ChatApplication.getInstance().getResources().getString(R.string.man) :
                    ChatApplication.getInstance().getResources().getString(R.string.woman))
                    + ", " + ChatApplication.getInstance().getResources().getString(R.string.year, user.getAge()));

        }
    }

    public static void updateLocationAndAgeTextView(final User user, final TextView textViewToUpdate) {

        final String age = ChatApplication.getInstance().getResources().getString(R.string.year, user.getAge());
        final String country = user.getCountryLabel() + ((!TextUtils.isEmpty(user.getDepartment()) ? (", " + user.getDepartment()) : ""));

        // With both parts present, an age text A, country label "France" and department "75" give
        // "A, France, 75".
        if (!TextUtils.isEmpty(age) && !TextUtils.isEmpty(country)) {
            textViewToUpdate.setText(age + ", " + country);
        } else {
            if (TextUtils.isEmpty(age)) {
                textViewToUpdate.setText(age);
            } else {
                textViewToUpdate.setText(country);
            }
        }

    }

    /**
     * Picks the online or offline status drawable from getConnected; the view's visibility is
     * never changed here.
     */
    public static void updateStatusImageView(final User user, final ImageView imageViewToUpdate) {

        int drawableId;
        if (user.getConnected()) {
            drawableId = R.drawable.user_status_online;
        } else {
            drawableId = R.drawable.user_status_offline;
        }

        final Resources res = ChatApplication.getInstance().getResources();
        final Resources.Theme theme = ChatApplication.getInstance().getTheme();
        imageViewToUpdate.setImageDrawable(ResourcesCompat.getDrawable(res, drawableId, theme));
    }

    /**
     * Hides the view when there is no connection date or when DateUtils returns empty text.
     * Otherwise it shows lastdatecnx directly followed by that text and a period, with no space
     * added between them.
     */
    public static void updateLastConnectionDateTextView(final User user, final TextView textViewToUpdate) {

        if(user.getConnectionDate() == null) {
            textViewToUpdate.setVisibility(View.GONE);
        } else {

            final String lastConnectionDate = DateUtils.getTextLastConnectionDate(user.getConnectionDate());

            if (!TextUtils.isEmpty(lastConnectionDate)) {
                final String completeDescription = ChatApplication.getInstance().getResources().getText(R.string.lastdatecnx) + lastConnectionDate + ".";
                textViewToUpdate.setVisibility(View.VISIBLE);
                textViewToUpdate.setText(completeDescription);
            } else {
                textViewToUpdate.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Convenience overload that passes crop as false, so the view's scale type is left unchanged.
     */
    public static void updateProfilePictureImageView(final User user,
                                                     final int imageAndTextSize, final PictureLoader imageLoader,
                                                     final ImageView imageViewToUpdate) {

        updateProfilePictureImageView(user, imageAndTextSize, imageLoader, imageViewToUpdate, false);
    }

    /**
     * Appends the square size as w and h parameters, so "x?id=7" with size 120 becomes
     * "x?id=7&w=120&h=120". The leading "&" expects the URL to already carry a query string.
     */
    public static void updateProfilePictureImageView(final User user,
                                                     final int imageAndTextSize, final PictureLoader imageLoader,
                                                     final ImageView imageViewToUpdate, final boolean crop) {
        // When the content or its URL is missing, the view is not touched and keeps whatever image
        // it had.
        if (user.getContent() != null) {
            final String URL = user.getContent().getExternalUrl();

            if (!TextUtils.isEmpty(URL)) {

                final String concatenatedUrl = URL.concat("&w=" + imageAndTextSize + "&h=" + imageAndTextSize);
                // The tag is set before displayImage, so it already holds the exact requested URL
                // when the loader runs.
                imageViewToUpdate.setTag(concatenatedUrl);
                if (crop) {
                    imageViewToUpdate.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
                imageLoader.displayImage(concatenatedUrl, imageViewToUpdate, imageAndTextSize, -1);
            }

        }
    }

    /**
     * Shows a placeholder avatar: a null user or sex 0 gives avatar_man, and 1 or 2 gives
     * avatar_woman. Other codes leave the image and scale type untouched but still set the
     * nickname as the tag. No tag is set for a null user.
     */
    public static void updateProfileWithAvatarImageView(final User user, final ImageView imageViewToUpdate) {

        if (user == null) {
            imageViewToUpdate.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageViewToUpdate.setImageResource(R.drawable.avatar_man);
        } else {

            imageViewToUpdate.setTag(user.getNickname());

            switch (user.getSex().intValue()) {
                case 0: // man
                    imageViewToUpdate.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageViewToUpdate.setImageResource(R.drawable.avatar_man);
                    break;
                case 1:
                    imageViewToUpdate.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageViewToUpdate.setImageResource(R.drawable.avatar_woman);
                    break;
                case 2: // woman
                    imageViewToUpdate.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageViewToUpdate.setImageResource(R.drawable.avatar_woman);
                    break;
                default:
                    break;
            }
        }

    }
}
