/*
 * Maps the signed-in user's profile, subscriptions, app version, consent answers and in-app
 * actions onto Firebase Analytics user properties and events, using static methods only. The
 * property setters all end in updateUserProperty. It drops any call with a null analytics object,
 * an empty name or an empty value, so a property whose source is missing keeps whatever value was
 * set before. updateAccountUserProperties walks the profile properties one by one through
 * updateAccountUserProperty, which builds each value from the User and swallows any exception.
 * Each track method builds an optional Bundle of parameters and logs one named event, or none when
 * its inputs match no known case; screen views also fire an in-app messaging trigger named after
 * the screen.
 */
package com.m123.chat.android.library.utils;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.inappmessaging.FirebaseInAppMessaging;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.DatingInformations;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.ogury.cm.OguryChoiceManager;

/**
 * Holds nothing but string constants, so each method depends only on its arguments and on the
 * shared Firebase, preferences, package and consent objects it reads; callers pass the
 * FirebaseAnalytics instance on every call.
 */
public class AnalyticsUtils {

    /** Logs custom analytics events for authentication */

    public static final String FIREBASE_SCREEN_NAME_HOME = "Home";
    /**
     * Screen-name strings; when given to trackScreenView, a value is sent both as the screen_view
     * name parameter and as an in-app messaging trigger, so renaming one changes the analytics
     * report and any campaign keyed to that string.
     */
    public static final String FIREBASE_SCREEN_NAME_LOGIN = "Log in";
    public static final String FIREBASE_SCREEN_NAME_CREATE_ACCOUNT = "Create Account";
    public static final String FIREBASE_SCREEN_NAME_CREATE_ACCOUNT_FB = "Create Account (FB)";
    public static final String FIREBASE_SCREEN_NAME_CREATE_ACCOUNT_GOOGLE = "Create Account (G)";

    /**
     * Event names logged by trackChoiceManagerAnswerEvent, one for each consent answer it
     * recognises; full approval, no answer and refusal are logged with no parameters.
     */
    public static final String FIREBASE_EVENT_CMP_FULL_APPROVAL = "cmp_full_approval";
    public static final String FIREBASE_EVENT_CMP_NO_ANSWER = "cmp_no_answer";
    public static final String FIREBASE_EVENT_CMP_REFUSAL = "cmp_refusal";
    public static final String FIREBASE_EVENT_CMP_PARTIAL_APPROVAL = "cmp_partial_approval";
    /**
     * Boolean parameter keys attached only to the partial-approval event. The first ten each hold
     * a result of isPurposeAccepted and the last two a result of isSpecialFeatureAccepted, each
     * queried with the value paired with that key in trackChoiceManagerAnswerEvent.
     */
    public static final String FIREBASE_EVENT_CMP_PARTIAL_APPROVAL_PARAM_P_STORE_INFO = "cmp_partial_approval_p_store_info";
    public static final String FIREBASE_EVENT_CMP_PARTIAL_APPROVAL_PARAM_P_SELECT_BASIC_ADS = "cmp_partial_approval_p_select_basic_ads";
    public static final String FIREBASE_EVENT_CMP_PARTIAL_APPROVAL_PARAM_P_CREATE_PERSO_ADS = "cmp_partial_approval_p_create_perso_ads";
    public static final String FIREBASE_EVENT_CMP_PARTIAL_APPROVAL_PARAM_P_SELECT_PERSO_ADS = "cmp_partial_approval_p_select_perso_ads";
    public static final String FIREBASE_EVENT_CMP_PARTIAL_APPROVAL_PARAM_P_CREATE_PERSO_CONT = "cmp_partial_approval_p_create_perso_cont";
    public static final String FIREBASE_EVENT_CMP_PARTIAL_APPROVAL_PARAM_P_SELECT_PERSO_CONT = "cmp_partial_approval_p_select_perso_cont";
    public static final String FIREBASE_EVENT_CMP_PARTIAL_APPROVAL_PARAM_P_MEASURE_AD_PERF = "cmp_partial_approval_p_measure_ad_perf";
    public static final String FIREBASE_EVENT_CMP_PARTIAL_APPROVAL_PARAM_P_MEASURE_CONT_PERF = "cmp_partial_approval_p_measure_cont_perf";
    public static final String FIREBASE_EVENT_CMP_PARTIAL_APPROVAL_PARAM_P_MARKET_RESEARCH = "cmp_partial_approval_p_market_research";
    public static final String FIREBASE_EVENT_CMP_PARTIAL_APPROVAL_PARAM_P_DEV_PRODUCTS = "cmp_partial_approval_p_dev_products";
    public static final String FIREBASE_EVENT_CMP_PARTIAL_APPROVAL_PARAM_F_PRECISE_GEOLOC = "cmp_partial_approval_f_precise_geoloc";
    public static final String FIREBASE_EVENT_CMP_PARTIAL_APPROVAL_PARAM_F_SCAN_DEVICE = "cmp_partial_approval_f_scan_device";

    /**
     * Property names matched by the switch in updateAccountUserProperty; a name with no case there
     * is ignored by that method, so adding a profile property needs both a constant and a case.
     */
    public static final String FIREBASE_USER_PROPERTY_AGE = "user_age";
    // FIREBASE_USER_PROPERTY_GENDER uses constants 'male' & 'female'
    public static final String FIREBASE_USER_VALUE_GENDER_MALE = "male";
    public static final String FIREBASE_USER_VALUE_GENDER_FEMALE = "female";
    public static final String FIREBASE_USER_PROPERTY_GENDER = "user_gender";
    public static final String FIREBASE_USER_PROPERTY_COUNTRY = "user_country";
    public static final String FIREBASE_USER_PROPERTY_DEPARTMENT = "user_department";
    public static final String FIREBASE_USER_PROPERTY_WITH_PHOTO = "user_with_photo";
    public static final String FIREBASE_USER_PROPERTY_WITH_COMMENT = "user_with_comment";
    /**
     * Package-private unlike its neighbours; within this class only updateAppVersionUserProperties
     * sets it, from the installed package's versionName.
     */
    static final String FIREBASE_USER_PROPERTY_APP_VERSION = "user_app_version";
    // FIREBASE_USER_PROPERTY_DATING_GENDER combines gender and dating gender as 1+2
    // 'male_both' would mean: me on male looking for users of both genders
    // 'male_male' would mean: me on male looking for male users
    // 'male_female' would mean: me on male looking for female users
    // 'female_both' would mean: me on female looking for users of both genders
    // 'female_male' would mean: me on female looking for male users
    // 'female_female' would mean: me on female looking for female users
    public static final String FIREBASE_USER_VALUE_DATING_GENDER_MALE_BOTH = "male_both";
    public static final String FIREBASE_USER_VALUE_DATING_GENDER_MALE_MALE = "male_male";
    public static final String FIREBASE_USER_VALUE_DATING_GENDER_MALE_FEMALE = "male_female";
    public static final String FIREBASE_USER_VALUE_DATING_GENDER_FEMALE_BOTH = "female_both";
    public static final String FIREBASE_USER_VALUE_DATING_GENDER_FEMALE_MALE = "female_male";
    public static final String FIREBASE_USER_VALUE_DATING_GENDER_FEMALE_FEMALE = "female_female";
    public static final String FIREBASE_USER_PROPERTY_DATING_GENDER = "user_dating_gender";
    // FIREBASE_USER_PROPERTY_DATING_TYPE combines service type and dating type
    public static final String FIREBASE_USER_VALUE_DATING_TYPE_CHAT = "chat";
    /**
     * Values chosen in updateAccountUserProperty from the service type first (1 gives chat
     * whatever the dating type) and then from the dating type 1, 2 or 3; any other pair sets
     * nothing.
     */
    public static final String FIREBASE_USER_VALUE_DATING_TYPE_FUN = "fun";
    public static final String FIREBASE_USER_VALUE_DATING_TYPE_SERIOUS = "serious";
    public static final String FIREBASE_USER_VALUE_DATING_TYPE_CHAT_FUN = "chat_fun";
    public static final String FIREBASE_USER_VALUE_DATING_TYPE_CHAT_SERIOUS = "chat_serious";
    public static final String FIREBASE_USER_VALUE_DATING_TYPE_SERIOUS_FUN = "serious_fun";
    public static final String FIREBASE_USER_VALUE_DATING_TYPE_ALL = "all";
    public static final String FIREBASE_USER_PROPERTY_DATING_TYPE = "user_dating_type";

    /**
     * Sign-up method values for trackSignupEvent, which puts whatever string it receives into the
     * standard METHOD parameter without comparing it to these.
     */
    public static final String FIREBASE_EVENT_SIGN_UP_METHOD_BY_MAIL = "email";
    public static final String FIREBASE_EVENT_SIGN_UP_METHOD_BY_FACEBOOK = "facebook";
    public static final String FIREBASE_EVENT_SIGN_UP_METHOD_BY_GOOGLE = "google";

    /**
     * Login method values for trackLoginEvent; the facebook and google strings equal their sign-up
     * counterparts, so only the event name tells a login from a sign-up.
     */
    public static final String FIREBASE_EVENT_LOGIN_METHOD_BY_AUTO_LOGIN = "auto_login";
    public static final String FIREBASE_EVENT_LOGIN_METHOD_BY_LOGIN_SCREEN = "screen_login";
    public static final String FIREBASE_EVENT_LOGIN_METHOD_BY_FACEBOOK_CONNECTION = "facebook";
    public static final String FIREBASE_EVENT_LOGIN_METHOD_BY_GOOGLE_CONNECTION = "google";

    /**
     * Property set by updateSubscriptionsUserProperties; its value is either premium alone or a
     * space-separated list of the other three in the fixed order directcall, topmessage, nopub.
     */
    public static final String FIREBASE_USER_PROPERTY_ADVANTAGES_SUBSCRIPTION = "user_advantages_sub";
    public static final String FIREBASE_USER_VALUE_ADVANTAGES_SUBSCRIPTION_NOPUB = "nopub";
    public static final String FIREBASE_USER_VALUE_ADVANTAGES_SUBSCRIPTION_TOPMESSAGE = "topmessage";
    public static final String FIREBASE_USER_VALUE_ADVANTAGES_SUBSCRIPTION_DIRECTCALL = "directcall";
    public static final String FIREBASE_USER_VALUE_ADVANTAGES_SUBSCRIPTION_PREMIUM = "premium";

    /**
     * Event and parameter used by trackRatingEvent, which logs the integer rating exactly as the
     * caller passes it.
     */
    public static final String FIREBASE_EVENT_RATING_REVIEW = "rating";
    public static final String FIREBASE_EVENT_RATING_REVIEW_PARAM_VALUE = "rating_value";

    /**
     * Event names chosen by trackLifecycleEvent from its boolean; neither carries parameters.
     */
    public static final String FIREBASE_EVENT_APP_FOREGROUND = "foreground";
    public static final String FIREBASE_EVENT_APP_BACKGROUND = "background";

    /**
     * Logged by trackChatProfileEvent with the caller's swipe count as its only integer parameter.
     */
    public static final String FIREBASE_EVENT_CHAT_PROFILE = "chat_profile";
    public static final String FIREBASE_EVENT_CHAT_PROFILE_PARAM_SWIPE_COUNT = "chat_profile_swipe_count";

    /**
     * The only two event names trackUsersEvent accepts; any other name passed to it logs nothing.
     * The item_max parameter carries the integer the caller supplies.
     */
    public static final String FIREBASE_EVENT_SEARCHED_USERS_CLICK = "searched_users_click";
    public static final String FIREBASE_EVENT_USERS_CLICK = "users_click";
    public static final String FIREBASE_EVENT_USERS_PARAM_ITEM_MAX = "item_max";

    /**
     * Parameter keys and values of the search event; the gender values correspond to the stored
     * criterion -1, 0 or 1, and undefined covers every other number.
     */
    public static final String FIREBASE_EVENT_SEARCH_PARAM_BY_GENDER = "search_criterion_gender";
    public static final String FIREBASE_EVENT_SEARCH_PARAM_BY_GENDER_VALUE_BOTH = "both";
    public static final String FIREBASE_EVENT_SEARCH_PARAM_BY_GENDER_VALUE_MALE = "male";
    public static final String FIREBASE_EVENT_SEARCH_PARAM_BY_GENDER_VALUE_FEMALE = "female";
    public static final String FIREBASE_EVENT_SEARCH_PARAM_BY_GENDER_VALUE_UNDEFINED = "undefined";
    public static final String FIREBASE_EVENT_SEARCH_PARAM_BY_NEARBY = "search_criterion_nearby";
    public static final String FIREBASE_EVENT_SEARCH_PARAM_BY_COUNTRY_AND_DEPARTMENT = "search_criterion_country_department";
    public static final String FIREBASE_EVENT_SEARCH_PARAM_BY_COUNTRY = "search_criterion_country";
    public static final String FIREBASE_EVENT_SEARCH_PARAM_BY_DEPARTMENTS = "search_criterion_departments";
    public static final String FIREBASE_EVENT_SEARCH_PARAM_BY_AGE_MIN = "search_criterion_age_min";
    public static final String FIREBASE_EVENT_SEARCH_PARAM_BY_AGE_MAX = "search_criterion_age_max";
    public static final String FIREBASE_EVENT_SEARCH_PARAM_BY_DATING_TYPE = "search_criterion_dating_type";
    public static final String FIREBASE_EVENT_SEARCH_PARAM_BY_DATING_VALUE_CHAT = "chat";
    public static final String FIREBASE_EVENT_SEARCH_PARAM_BY_DATING_VALUE_FUN = "fun";
    public static final String FIREBASE_EVENT_SEARCH_PARAM_BY_DATING_VALUE_SERIOUS = "serious";
    public static final String FIREBASE_EVENT_SEARCH_PARAM_BY_DATING_VALUE_CHAT_FUN = "chat_fun";
    public static final String FIREBASE_EVENT_SEARCH_PARAM_BY_DATING_VALUE_CHAT_SERIOUS = "chat_serious";
    public static final String FIREBASE_EVENT_SEARCH_PARAM_BY_DATING_VALUE_SERIOUS_FUN = "serious_fun";
    public static final String FIREBASE_EVENT_SEARCH_PARAM_BY_DATING_VALUE_ALL = "all";
    public static final String FIREBASE_EVENT_SEARCH_PARAM_BY_PHOTO = "search_criterion_photo";
    public static final String FIREBASE_EVENT_SEARCH_PARAM_BY_ALBUM = "search_criterion_album";

    /**
     * Incentive events, of which trackAdvantagesIncentive logs at most one per call, picked by the
     * first true flag in its argument order.
     */
    public static final String FIREBASE_EVENT_PROFILE_CALL_BUTTON = "profile_call_button";
    public static final String FIREBASE_EVENT_ADVANTAGES_INCENTIVE_CHAT_MESSAGE_DIRECTCALL = "adv_incentive_chat_msg_dc";
    public static final String FIREBASE_EVENT_ADVANTAGES_INCENTIVE_CHAT_MESSAGE_TOPMESSAGE_FEATURE_PRIORITY = "adv_incentive_chat_msg_tm_priority";
    public static final String FIREBASE_EVENT_ADVANTAGES_INCENTIVE_CHAT_MESSAGE_TOPMESSAGE_FEATURE_READ = "adv_incentive_chat_msg_tm_read";
    public static final String FIREBASE_EVENT_ADVANTAGES_INCENTIVE_CHAT_MESSAGE_NOPUB = "adv_incentive_chat_msg_np";

    /**
     * Parameterless events, one for each of the two voice-message track methods.
     */
    public static final String FIREBASE_EVENT_VOICE_MESSAGE_SENT = "voice_msg_sent";
    public static final String FIREBASE_EVENT_VOICE_MESSAGE_LISTENED = "voice_msg_listened";

    public static final String FIREBASE_EVENT_SETTINGS_BIRTHDATE_CHANGE = "settings_birthdate_change";
    public static final String FIREBASE_EVENT_SETTINGS_DEPARTMENT_CHANGE = "settings_department_change";
    public static final String FIREBASE_EVENT_SETTINGS_PICTURE_ADD = "settings_picture_add";
    public static final String FIREBASE_EVENT_SETTINGS_NOTIFICATION_CHANGE = "settings_notification_change";
    public static final String FIREBASE_EVENT_SETTINGS_NOTIFICATION_CHANGE_PARAM_ACTIVATION = "activation";
    public static final String FIREBASE_EVENT_SETTINGS_ACCOUNT_DELETE = "settings_account_delete";

    public static final String FIREBASE_SCREEN_NAME_DIALOGS = "Conversations";
    public static final String FIREBASE_SCREEN_NAME_NEW_MSGS = "New Messages";
    public static final String FIREBASE_SCREEN_NAME_CONTACTS = "Contacts";

    public static final String FIREBASE_SCREEN_NAME_MAP = "Map";
    public static final String FIREBASE_SCREEN_NAME_USERS = "Users";
    public static final String FIREBASE_SCREEN_NAME_SEARCH = "Search";
    public static final String FIREBASE_SCREEN_NAME_SEARCHED_USERS = "SearchedUsers";

    public static final String FIREBASE_SCREEN_NAME_PROFILE = "Profile";
    public static final String FIREBASE_SCREEN_NAME_CHAT = "Chat";
    public static final String FIREBASE_SCREEN_NAME_VOICE_RECORD = "Voice Record";

    public static final String FIREBASE_SCREEN_NAME_SETTINGS = "Settings";
    public static final String FIREBASE_SCREEN_NAME_SETTINGS_ACCOUNT = "Account Settings";
    public static final String FIREBASE_SCREEN_NAME_SETTINGS_PROFILE = "Profile Settings";
    public static final String FIREBASE_SCREEN_NAME_ADVANTAGES = "Advantages";
    public static final String FIREBASE_SCREEN_NAME_ABOUT = "About";

    // Utils

    /**
     * Update AccountUserProperties
     * @param firebaseAnalytics  Firebase Analytics object
     * @param manager current account manager from where to get user properties
     */
    public static void updateAccountUserProperties(FirebaseAnalytics firebaseAnalytics, Manager manager) {
        // Reads the user once and hands the same object to every property update; with no user
        // nothing is sent, and all previously set profile properties stay as they were.
        User user = manager.getUser();

        if (user != null) {
            // The calls are independent, because updateAccountUserProperty catches its own
            // exceptions, so failing to compute one property does not stop the ones after it.
            // Subscriptions and app version are set by their own methods, not here.
            updateAccountUserProperty(firebaseAnalytics, user, FIREBASE_USER_PROPERTY_AGE);
            updateAccountUserProperty(firebaseAnalytics, user, FIREBASE_USER_PROPERTY_GENDER);
            updateAccountUserProperty(firebaseAnalytics, user, FIREBASE_USER_PROPERTY_COUNTRY);
            updateAccountUserProperty(firebaseAnalytics, user, FIREBASE_USER_PROPERTY_DEPARTMENT);
            updateAccountUserProperty(firebaseAnalytics, user, FIREBASE_USER_PROPERTY_WITH_PHOTO);
            updateAccountUserProperty(firebaseAnalytics, user, FIREBASE_USER_PROPERTY_WITH_COMMENT);
            updateAccountUserProperty(firebaseAnalytics, user, FIREBASE_USER_PROPERTY_DATING_GENDER);
            updateAccountUserProperty(firebaseAnalytics, user, FIREBASE_USER_PROPERTY_DATING_TYPE);
        }
    }

    /**
     * Update any AccountUserProperty
     * @param firebaseAnalytics  Firebase Analytics object
     * @param user current user object from where to get information
     * @param propertyName the property to be updated in firebase
     */
    public static void updateAccountUserProperty(FirebaseAnalytics firebaseAnalytics, User user, String propertyName) {

        // Stays null for any case that cannot produce a value; the empty check after the switch
        // turns that into no update at all.
        String value = null;

        try {
            // With a null analytics object, a null user or an empty name the switch is skipped and
            // value stays null; an unknown name likewise matches no case.
            if ((firebaseAnalytics != null) && (user != null) && (!TextUtils.isEmpty(propertyName))) {
                switch (propertyName) {
                    case FIREBASE_USER_PROPERTY_AGE:
                        // An age of zero or below is treated as unknown and leaves the property
                        // unchanged; an age of 27 becomes the string 27.
                        if (user.getAge() > 0) {
                            value = Integer.toString(user.getAge());
                        }
                        break;

                    case FIREBASE_USER_PROPERTY_GENDER:
                        // Only sex 0 maps to male; every other number, not just 1, is reported as
                        // female.
                        if (user.getSex() == 0) {
                            value = FIREBASE_USER_VALUE_GENDER_MALE;
                        } else {
                            value = FIREBASE_USER_VALUE_GENDER_FEMALE;
                        }
                        break;

                    case FIREBASE_USER_PROPERTY_COUNTRY:
                        // Country and department are sent verbatim in whatever form the User holds
                        // them; null or empty strings are skipped rather than cleared.
                        if (!TextUtils.isEmpty(user.getCountry())) {
                            value = user.getCountry();
                        }
                        break;

                    case FIREBASE_USER_PROPERTY_DEPARTMENT:
                        if (!TextUtils.isEmpty(user.getDepartment())) {
                            value = user.getDepartment();
                        }
                        break;

                    case FIREBASE_USER_PROPERTY_WITH_PHOTO:
                        // Any non-null content counts as a photo. Unlike the cases above, this one
                        // and the comment case always produce the string true or false, so they
                        // overwrite the property on every update.
                        boolean withPhoto = (user.getContent() != null);
                        value = Boolean.valueOf(withPhoto).toString();
                        break;

                    case FIREBASE_USER_PROPERTY_WITH_COMMENT:
                        boolean withComment = (!TextUtils.isEmpty(user.getComment()));
                        value = Boolean.valueOf(withComment).toString();
                        break;

                    case FIREBASE_USER_PROPERTY_DATING_GENDER:
                        // Combines the user's own sex (0 as male, anything else female) with the
                        // searched sex 1, 2 or 3. With no dating information, a null searched sex
                        // or another number, nothing is set. Example: a user with sex 1 searching
                        // 3 gives female_both.
                        DatingInformations datingInformations = user.getDatingInformations();
                        if (datingInformations != null) {
                            if (datingInformations.getSex() != null) {
                                switch (datingInformations.getSex()) {
                                    case 1:
                                        // searching for: male
                                        if (user.getSex() == 0) {
                                            // me: male, looking for: male
                                            value = FIREBASE_USER_VALUE_DATING_GENDER_MALE_MALE;
                                        } else {
                                            // me: female, looking for: male
                                            value = FIREBASE_USER_VALUE_DATING_GENDER_FEMALE_MALE;
                                        }
                                        break;
                                    case 2:
                                        // searching for: female
                                        if (user.getSex() == 0) {
                                            // me: male, looking for: female
                                            value = FIREBASE_USER_VALUE_DATING_GENDER_MALE_FEMALE;
                                        } else {
                                            // me: female, looking for: female
                                            value = FIREBASE_USER_VALUE_DATING_GENDER_FEMALE_FEMALE;
                                        }
                                        break;
                                    case 3:
                                        // searching for: both
                                        if (user.getSex() == 0) {
                                            // me: male, looking for: both
                                            value = FIREBASE_USER_VALUE_DATING_GENDER_MALE_BOTH;
                                        } else {
                                            // me: female, looking for: both
                                            value = FIREBASE_USER_VALUE_DATING_GENDER_FEMALE_BOTH;
                                        }
                                        break;
                                }
                            }
                        }

                        break;

                    case FIREBASE_USER_PROPERTY_DATING_TYPE:
                        // The service type is checked first: 1 yields chat without looking at
                        // dating information, while 2 and 3 also need a dating type of 1, 2 or 3.
                        // Example: service 3 with type 2 gives chat_serious; service 2 with type 4
                        // sets nothing.
                        switch (user.getServiceType()) {
                            case 1:
                                // dating users
                                value = FIREBASE_USER_VALUE_DATING_TYPE_CHAT;
                                break;
                            case 2:
                                // service users
                                datingInformations = user.getDatingInformations();
                                if (datingInformations != null) {
                                    switch (datingInformations.getType()) {
                                        case 1:
                                            value = FIREBASE_USER_VALUE_DATING_TYPE_FUN;
                                            break;
                                        case 2:
                                            value = FIREBASE_USER_VALUE_DATING_TYPE_SERIOUS;
                                            break;
                                        case 3:
                                            value = FIREBASE_USER_VALUE_DATING_TYPE_SERIOUS_FUN;
                                            break;
                                    }
                                }
                                break;
                            case 3:
                                // dating and service users
                                datingInformations = user.getDatingInformations();
                                if (datingInformations != null) {
                                    switch (datingInformations.getType()) {
                                        case 1:
                                            value = FIREBASE_USER_VALUE_DATING_TYPE_CHAT_FUN;
                                            break;
                                        case 2:
                                            value = FIREBASE_USER_VALUE_DATING_TYPE_CHAT_SERIOUS;
                                            break;
                                        case 3:
                                            value = FIREBASE_USER_VALUE_DATING_TYPE_ALL;
                                            break;
                                    }
                                }
                                break;
                        }
                        break;
                }
            }
            // Only a non-empty value reaches Firebase; updateUserProperty repeats the null and
            // empty checks before calling setUserProperty.
            if (!TextUtils.isEmpty(value)) {
                updateUserProperty(firebaseAnalytics, propertyName, value);
            }
        } catch (Exception e) {
            // fail silently
        }
    }

    /**
     * Update subscriptions user properties
     * @param firebaseAnalytics  Firebase Analytics object
     * @param manager current instance of manager from where to get options
     */
    public static void updateSubscriptionsUserProperties(FirebaseAnalytics firebaseAnalytics, Manager manager) {
        // Builds one string from the manager's subscription flags; null means no subscription and
        // leads to no update, so a value set earlier is not cleared when the user holds no option.
        String subscriptions = null;

        // premium supersedes other subscriptions
        boolean premium = manager.isOptionPremiumSubscribed();

        // When premium is true, the three other flags are not queried at all, and the property
        // holds premium alone.
        if (premium){
            subscriptions = FIREBASE_USER_VALUE_ADVANTAGES_SUBSCRIPTION_PREMIUM;
        } else {
            // directCall?
            boolean directcall = manager.isOptionVoiceSubscribed();
            // Direct call, when present, is always the first word of the list.
            if (directcall) {
                subscriptions = FIREBASE_USER_VALUE_ADVANTAGES_SUBSCRIPTION_DIRECTCALL;
            }

            // topMessage?
            boolean topmessage = manager.isOptionMsgSubscribed();
            if (topmessage) {
                // Each later option is appended after a single space, so voice and ad
                // subscriptions without the message option give directcall nopub, and all three
                // give directcall topmessage nopub.
                if(TextUtils.isEmpty(subscriptions)) {
                    subscriptions = FIREBASE_USER_VALUE_ADVANTAGES_SUBSCRIPTION_TOPMESSAGE;
                } else {
                    subscriptions = subscriptions + " " + FIREBASE_USER_VALUE_ADVANTAGES_SUBSCRIPTION_TOPMESSAGE;
                }
            }

            // noPub?
            boolean nopub = manager.isOptionAdSubscribed();
            if (nopub) {
                if(TextUtils.isEmpty(subscriptions)) {
                    subscriptions = FIREBASE_USER_VALUE_ADVANTAGES_SUBSCRIPTION_NOPUB;
                } else {
                    subscriptions = subscriptions + " " + FIREBASE_USER_VALUE_ADVANTAGES_SUBSCRIPTION_NOPUB;
                }
            }
        }

        // Sends the combined string under the single subscription property; a user with one option
        // gets that word alone, with no separator.
        if(!TextUtils.isEmpty(subscriptions)) {
            updateUserProperty(firebaseAnalytics, FIREBASE_USER_PROPERTY_ADVANTAGES_SUBSCRIPTION, subscriptions);
        }
    }

    /**
     * update App Version User Property
     * @param firebaseAnalytics  Firebase Analytics object
     * @param packageName name of the application according to current context
     */
    public static void updateAppVersionUserProperties(FirebaseAnalytics firebaseAnalytics, String packageName) {
        // Looks the package up through the application instance's package manager with no flags;
        // an unknown name raises NameNotFoundException, which leaves pInfo null and the property
        // untouched.
        PackageInfo pInfo = null;
        try {
            pInfo = ChatApplication.getInstance().getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException ignore) {
        }

        if(pInfo != null) {
            // versionName can be null for a package that declares none; updateUserProperty then
            // skips the call.
            updateUserProperty(firebaseAnalytics, FIREBASE_USER_PROPERTY_APP_VERSION, pInfo.versionName);
        }
    }

    /**
     * Update any User Property
     * @param firebaseAnalytics  Firebase Analytics object
     * @param name name of the property to update
     * @param value value of the property to update
     */
    public static void updateUserProperty(FirebaseAnalytics firebaseAnalytics, String name, String value) {
        // return immediately if there's no firebase instance or no updates to make
        if ((firebaseAnalytics != null) && (!TextUtils.isEmpty(name)) && (!TextUtils.isEmpty(value))) {
            // The name and value reach Firebase unchanged, with no length or character checks in
            // this method.
            firebaseAnalytics.setUserProperty(name, value);
        }
    }


    /**
     * Logs custom analytics events for different CMP events
     */

    public static void trackChoiceManagerAnswerEvent(FirebaseAnalytics firebaseAnalytics, OguryChoiceManager.Answer answer) {
        // A null answer logs nothing. The switch compares the enum constant's name as a string, so
        // an answer whose name is none of the four cases falls to the default branch and is
        // ignored.
        if (answer != null) {
            switch (answer.name()) {
                case "FULL_APPROVAL":
                    firebaseAnalytics.logEvent(FIREBASE_EVENT_CMP_FULL_APPROVAL, null);
                    break;
                case "NO_ANSWER":
                    firebaseAnalytics.logEvent(FIREBASE_EVENT_CMP_NO_ANSWER, null);
                    break;
                case "PARTIAL_APPROVAL":
                    // The partial-approval parameters come from static TcfV2 queries, not from the
                    // answer object, so they reflect whatever consent state that class holds when
                    // this method runs.
                    Bundle bundle = new Bundle();
                    // Each purpose query takes its own power of two, doubling from 2 to 1024
                    // across the ten calls; when editing, keep each key paired with its value.
                    bundle.putBoolean(FIREBASE_EVENT_CMP_PARTIAL_APPROVAL_PARAM_P_STORE_INFO, OguryChoiceManager.TcfV2.isPurposeAccepted(2));
                    bundle.putBoolean(FIREBASE_EVENT_CMP_PARTIAL_APPROVAL_PARAM_P_SELECT_BASIC_ADS, OguryChoiceManager.TcfV2.isPurposeAccepted(4));
                    bundle.putBoolean(FIREBASE_EVENT_CMP_PARTIAL_APPROVAL_PARAM_P_CREATE_PERSO_ADS, OguryChoiceManager.TcfV2.isPurposeAccepted(8));
                    bundle.putBoolean(FIREBASE_EVENT_CMP_PARTIAL_APPROVAL_PARAM_P_SELECT_PERSO_ADS, OguryChoiceManager.TcfV2.isPurposeAccepted(16));
                    bundle.putBoolean(FIREBASE_EVENT_CMP_PARTIAL_APPROVAL_PARAM_P_CREATE_PERSO_CONT, OguryChoiceManager.TcfV2.isPurposeAccepted(32));
                    bundle.putBoolean(FIREBASE_EVENT_CMP_PARTIAL_APPROVAL_PARAM_P_SELECT_PERSO_CONT, OguryChoiceManager.TcfV2.isPurposeAccepted(64));
                    bundle.putBoolean(FIREBASE_EVENT_CMP_PARTIAL_APPROVAL_PARAM_P_MEASURE_AD_PERF, OguryChoiceManager.TcfV2.isPurposeAccepted(128));
                    bundle.putBoolean(FIREBASE_EVENT_CMP_PARTIAL_APPROVAL_PARAM_P_MEASURE_CONT_PERF, OguryChoiceManager.TcfV2.isPurposeAccepted(256));
                    bundle.putBoolean(FIREBASE_EVENT_CMP_PARTIAL_APPROVAL_PARAM_P_MARKET_RESEARCH, OguryChoiceManager.TcfV2.isPurposeAccepted(512));
                    bundle.putBoolean(FIREBASE_EVENT_CMP_PARTIAL_APPROVAL_PARAM_P_DEV_PRODUCTS, OguryChoiceManager.TcfV2.isPurposeAccepted(1024));
                    // Special features are queried through a separate method with their own values
                    // 2 and 4, which are independent of the purpose values above.
                    bundle.putBoolean(FIREBASE_EVENT_CMP_PARTIAL_APPROVAL_PARAM_F_PRECISE_GEOLOC, OguryChoiceManager.TcfV2.isSpecialFeatureAccepted(2));
                    bundle.putBoolean(FIREBASE_EVENT_CMP_PARTIAL_APPROVAL_PARAM_F_SCAN_DEVICE, OguryChoiceManager.TcfV2.isSpecialFeatureAccepted(4));
                    // Logged with twelve boolean parameters, one for each query above.
                    firebaseAnalytics.logEvent(FIREBASE_EVENT_CMP_PARTIAL_APPROVAL, bundle);
                    break;
                case "REFUSAL":
                    firebaseAnalytics.logEvent(FIREBASE_EVENT_CMP_REFUSAL, null);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Logs custom analytics events for different user actions to signup:
     * by Mail, FB or Google
     */
    public static void trackSignupEvent(FirebaseAnalytics firebaseAnalytics, String signupMethod) {
        Bundle bundle = new Bundle();
        // The method string goes into the predefined METHOD parameter of the standard sign-up
        // event, logged as received.
        bundle.putString(FirebaseAnalytics.Param.METHOD, signupMethod);
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, bundle);
    }

    /**
     * Logs custom analytics events for different user actions to login:
     * auto login, login screen, FB or Google
     */
    public static void trackLoginEvent(FirebaseAnalytics firebaseAnalytics, String loginMethod) {
        Bundle bundle = new Bundle();
        // Same shape as the sign-up event: the caller's method string is logged unchanged in the
        // METHOD parameter of the standard login event.
        bundle.putString(FirebaseAnalytics.Param.METHOD, loginMethod);
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, bundle);
    }

    /**
     * Logs the search criteria stored in the preferences
     *
     * criteria:
     * - search_criterion_gender -> "both" (-1), "male" (0), "female" (1), otherwise "undefined"
     * - search_criterion_nearby -> PREFERENCES_CRITERIA_BYDISTANCE (bool)
     * - search_criterion_country_department -> PREFERENCES_CRITERIA_BYCOUNTRYANDDPT (bool)
     * - search_criterion_country -> PREFERENCES_CRITERIA_COUNTRY_IOS3 (string)
     * - search_criterion_departments -> PREFERENCES_CRITERIA_DEPARTMENT_IDENTIFIER (string)
     * - search_criterion_age_min -> PREFERENCES_CRITERIA_MINAGE (int)
     * - search_criterion_age_max -> PREFERENCES_CRITERIA_MAXAGE (int)
     * - search_criterion_dating_type -> combines PREFERENCES_SERVICE_TYPE and PREFERENCES_CRITERIA_TYPE; only sent if known
     * - search_criterion_photo -> PREFERENCES_CRITERIA_PROFIL_PICTURE (bool)
     * - search_criterion_album -> PREFERENCES_CRITERIA_NLY_WITH_ALBUMS (bool)
     */
    public static void trackSearchCriteriaEvent(FirebaseAnalytics firebaseAnalytics, AppPreferences appPreferences) {
        Bundle bundle = new Bundle();

        // The sex criterion is stored as a string preference and parsed to an int before mapping:
        // -1 becomes both, 0 male, 1 female, and any other number undefined.
        int sex = Integer.parseInt(appPreferences.getStringPrefs("PREFERENCES_CRITERIA_SEX"));
        String sexCriterion;
        switch (sex) {
            case -1:
                sexCriterion = "both";
                break;
            case 0:
                sexCriterion = "male";
                break;
            case 1:
                sexCriterion = "female";
                break;
            default:
                sexCriterion = "undefined";
                break;
        }
        bundle.putString("search_criterion_gender", sexCriterion);

        // Booleans and ints are copied straight from preferences into the bundle, and the country
        // and department strings are passed through unchanged.
        boolean byDistance = appPreferences.getBooleanPrefs("PREFERENCES_CRITERIA_BYDISTANCE");
        bundle.putBoolean("search_criterion_nearby", byDistance);

        boolean byCountryAndDepartment = appPreferences.getBooleanPrefs("PREFERENCES_CRITERIA_BYCOUNTRYANDDPT");
        bundle.putBoolean("search_criterion_country_department", byCountryAndDepartment);

        String criterionCountry = appPreferences.getStringPrefs("PREFERENCES_CRITERIA_COUNTRY_IOS3");
        bundle.putString("search_criterion_country", criterionCountry);

        String criterionDepartments = appPreferences.getStringPrefs("PREFERENCES_CRITERIA_DEPARTMENT_IDENTIFIER");
        bundle.putString("search_criterion_departments", criterionDepartments);

        int criterionMinAge = appPreferences.getIntPrefs("PREFERENCES_CRITERIA_MINAGE");
        bundle.putInt("search_criterion_age_min", criterionMinAge);

        int criterionMaxAge = appPreferences.getIntPrefs("PREFERENCES_CRITERIA_MAXAGE");
        bundle.putInt("search_criterion_age_max", criterionMaxAge);

        // Service type and criterion type combine as in the dating-type user property: service 1
        // gives chat whatever the criterion, while 2 and 3 need a criterion of 1 to 3. Example:
        // service 2 with criterion 3 gives serious_fun.
        int serviceType = appPreferences.getIntPrefs("PREFERENCES_SERVICE_TYPE");
        int criterionType = appPreferences.getIntPrefs("PREFERENCES_CRITERIA_TYPE");
        String criterionDatingType = null;

        switch (serviceType) {
            case 1: // dating users
                criterionDatingType = "chat";
                break;
            case 2: // service users
                switch (criterionType) {
                    case 1:
                        criterionDatingType = "fun";
                        break;
                    case 2:
                        criterionDatingType = "serious";
                        break;
                    case 3:
                        criterionDatingType = "serious_fun";
                        break;
                }
                break;
            case 3: // dating and service users
                switch (criterionType) {
                    case 1:
                        criterionDatingType = "chat_fun";
                        break;
                    case 2:
                        criterionDatingType = "chat_serious";
                        break;
                    case 3:
                        criterionDatingType = "all";
                        break;
                }
                break;
        }
        // An unmatched pair leaves the parameter out of the bundle, so the search event then has
        // one key fewer instead of an empty value.
        if (!TextUtils.isEmpty(criterionDatingType)) {
            bundle.putString("search_criterion_dating_type", criterionDatingType);
        }

        boolean criterionWithProfilePicture = appPreferences.getBooleanPrefs("PREFERENCES_CRITERIA_PROFIL_PICTURE");
        bundle.putBoolean("search_criterion_photo", criterionWithProfilePicture);

        boolean criterionWithAlbum = appPreferences.getBooleanPrefs("PREFERENCES_CRITERIA_NLY_WITH_ALBUMS");
        bundle.putBoolean("search_criterion_album", criterionWithAlbum);

        // All criteria go out together as one standard search event.
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SEARCH, bundle);
    }

    /**
     * Rating review event
     * @param firebaseAnalytics  Firebase Analytics object
     * @param ratingValue the value from x stars of the rating
     */
    public static void trackRatingEvent(FirebaseAnalytics firebaseAnalytics, int ratingValue) {
        Bundle bundle = new Bundle();
        // The rating is stored as an int parameter exactly as passed.
        bundle.putInt(AnalyticsUtils.FIREBASE_EVENT_RATING_REVIEW_PARAM_VALUE, ratingValue);
        firebaseAnalytics.logEvent(AnalyticsUtils.FIREBASE_EVENT_RATING_REVIEW, bundle);
    }

    /**
     * AppForeground and BackgroundEvent
     * @param firebaseAnalytics  Firebase Analytics object
     * @param foreground boolean foreground or backgroud
     */
    public static void trackLifecycleEvent(FirebaseAnalytics firebaseAnalytics, boolean foreground) {
        String event;

        if (foreground) {
            event = FIREBASE_EVENT_APP_FOREGROUND;
        } else {
            event = FIREBASE_EVENT_APP_BACKGROUND;
        }

        // Logged without parameters; only the event name distinguishes foreground from background.
        firebaseAnalytics.logEvent(event, null);
    }

    /**
     * Advantages incentives events
     * @param firebaseAnalytics  Firebase Analytics object
     * @param message_dc boolean some incentives
     * @param message_tm_f_priority boolean some incentives
     * @param message_tm_f_read boolean some incentives
     * @param message_np  some incentives
     * @param button_call some incentives
     */
    public static void trackAdvantagesIncentive(FirebaseAnalytics firebaseAnalytics, boolean message_dc, boolean message_tm_f_priority,
                                                boolean message_tm_f_read, boolean message_np, boolean button_call) {
        String event = null;

        // The else-if chain picks only the first true flag in argument order. For example, tm_read
        // and button_call both true logs only the tm_read event; with no flag true nothing is
        // logged.
        if (message_dc) {
            event = FIREBASE_EVENT_ADVANTAGES_INCENTIVE_CHAT_MESSAGE_DIRECTCALL;
        } else if (message_tm_f_priority) {
            event = FIREBASE_EVENT_ADVANTAGES_INCENTIVE_CHAT_MESSAGE_TOPMESSAGE_FEATURE_PRIORITY;
        } else if (message_tm_f_read) {
            event = FIREBASE_EVENT_ADVANTAGES_INCENTIVE_CHAT_MESSAGE_TOPMESSAGE_FEATURE_READ;
        } else if (message_np) {
            event = FIREBASE_EVENT_ADVANTAGES_INCENTIVE_CHAT_MESSAGE_NOPUB;
        } else if (button_call) {
            event = FIREBASE_EVENT_PROFILE_CALL_BUTTON;
        }

        if (event != null) {
            firebaseAnalytics.logEvent(event, null);
        }
    }

    /**
     * Chat from profile event
     * @param firebaseAnalytics  Firebase Analytics object
     * @param swipeCount the value of swipe count
     */
    public static void trackChatProfileEvent(FirebaseAnalytics firebaseAnalytics, int swipeCount) {
        Bundle bundle = new Bundle();
        // The swipe count is sent as given, under the single parameter of the chat-profile event.
        bundle.putInt(FIREBASE_EVENT_CHAT_PROFILE_PARAM_SWIPE_COUNT, swipeCount);
        firebaseAnalytics.logEvent(FIREBASE_EVENT_CHAT_PROFILE, bundle);
    }

    /**
     * Track Searched Users Click and User Click events
     * @param firebaseAnalytics  Firebase Analytics object
     * @param userClickEvent the name of user click event
     * @param usersClickMax index position
     */
    public static void trackUsersEvent(FirebaseAnalytics firebaseAnalytics, String userClickEvent, int usersClickMax) {
        // track only "searched_users_click" and "users_click" events
        if (TextUtils.equals(userClickEvent, FIREBASE_EVENT_USERS_CLICK) ||
                TextUtils.equals(userClickEvent, FIREBASE_EVENT_SEARCHED_USERS_CLICK)) {
            // The caller's click event name becomes the logged event name, so the two allowed
            // names above are also the only events this method can produce.
            Bundle bundle = new Bundle();
            bundle.putInt(FIREBASE_EVENT_USERS_PARAM_ITEM_MAX, usersClickMax);
            firebaseAnalytics.logEvent(userClickEvent, bundle);
        }
    }

    /**
     * Logs Screen events with the help of Firebase Analytics object
     * @param firebaseAnalytics Firebase Analytics object
     * @param screenName Name of the screen
     * @param screenClass class of the screen
     */
    public static void trackScreenView(FirebaseAnalytics firebaseAnalytics, String screenName, String screenClass) {
        Bundle bundle = new Bundle();
        // The screen name and the caller-supplied class string go into the standard screen_view
        // event parameters.
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, screenClass);
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);

        // The same screen name doubles as an in-app messaging trigger, so campaigns set to fire on
        // that string can appear whenever the screen is logged.
        FirebaseInAppMessaging firebaseInAppMessaging = FirebaseInAppMessaging.getInstance();
        firebaseInAppMessaging.triggerEvent(screenName);
    }

    /**
     * Logs Voice messages send
     * @param firebaseAnalytics firebaseAnalytics Firebase Analytics object
     */
    public static void trackVoiceMessageSentEvent(FirebaseAnalytics firebaseAnalytics) {
        // Parameterless; each call counts one sent voice message.
        firebaseAnalytics.logEvent(FIREBASE_EVENT_VOICE_MESSAGE_SENT, null);
    }

    /**
     * Logs Voice messages listened
     * @param firebaseAnalytics Firebase Analytics object
     */
    public static void trackVoiceMessageListenedEvent(FirebaseAnalytics firebaseAnalytics) {
        // Parameterless; each call counts one listened voice message.
        firebaseAnalytics.logEvent(FIREBASE_EVENT_VOICE_MESSAGE_LISTENED, null);
    }
}
