/*
 * Holds the library's shared constants: log and asset paths, store links, date formats, country
 * codes, input-validation patterns, numeric outcome and error codes, event and screen identifiers,
 * bundle keys, search and profile bounds, and product codes. Every member is a public static final
 * field, so each value is fixed when the class loads and is read directly by name. The class has
 * no methods, and its only objects are the three shared date formatters. Several groups reuse the
 * same small integers for different meanings, so a number only makes sense together with the group
 * it came from.
 */
package com.m123.chat.android.library;

import java.text.SimpleDateFormat;

/**
 * Nothing here needs an instance, since every field is static; read the values through the class
 * name.
 */
public class Constants {

    public static final String LOG_TAG = "chat-android-library";
    public static final String PATH_CUSTOM_FONT = "fonts/font.ttf";
    /**
     * The suffixes include the leading dot, so they are appended straight to a base name: photo
     * gives photo.jpg, and clip gives clip.3gp.
     */
    public static final String PICTURE_EXTENSION = ".jpg";
    public static final String VIDEO_EXTENSION = ".3gp";
    public static final String VIP_PART = "TchatchePass";
    /**
     * The value ends at id=, so an application package name is appended to form the store link.
     * The market scheme opens the store app, while the https form below opens in a browser.
     */
    public static final String GOOGLEPLAY_APP = "market://details?id=";
    public static final String GOOGLEPLAY_URL_APP = "https://play.google.com/store/apps/details?id=";
    /**
     * The value holds the literal tokens {sku} and {package}, which have to be replaced by a
     * product identifier and a package name before the text forms a usable link.
     */
    public static final String GOOGLEPLAY_URL_SUBSCRIPTION = "https://play.google.com/store/account/subscriptions?sku={sku}&package={package}";
    /**
     * The value ends at hl=, the query parameter that takes a language code, so a code such as fr
     * is appended.
     */
    public static final String GOOGLEPLAY_URL_UNSUBSCRIPTION_DETAIL = "https://support.google.com/googleplay/answer/7018481?hl=";
    public static final int REQUEST_CODE_GOOGLEPLAY_BILLING = 1010;
    public static final int MSG_TYPE_END_IAB_PURCHASE = 100;
    public static final String SCROLL_DIRECTION_UP = "UP";
    public static final String SCROLL_DIRECTION_DOWN = "DOWN";
    /**
     * This pattern produces eight digits with no separators: four for the year, two for the month
     * and two for the day. Each formatter is a single shared instance built with the device's
     * default locale and time zone.
     */
    public static final SimpleDateFormat HTTP_DATE_FORMATER = new SimpleDateFormat("yyyyMMdd");
    /**
     * This pattern gives a full timestamp: a literal T between date and time, a 24-hour clock
     * through HH, seconds included and no zone offset. The birthdate pattern below keeps only the
     * date part of this layout, with dashes.
     */
    public static final SimpleDateFormat HTTP_TIME_FORMATER = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    public static final SimpleDateFormat HTTP_BIRTHDATE_FORMATER = new SimpleDateFormat("yyyy-MM-dd");

    public static final String COUNTRY_FRANCE_LABEL = "France";
    /**
     * The country codes here are three-letter uppercase strings. Spain, India and China each have
     * more than one constant, so a check for one of those countries must test every alias, for
     * example both ESP and SPA for Spain.
     */
    public static final String COUNTRY_ITALY_ISO3 = "ITA";
    public static final String COUNTRY_FRANCE_ISO3 = "FRA";
    public static final String COUNTRY_SPAIN_ISO3 = "ESP";
    public static final String COUNTRY_SPAIN_ISO3_EN = "SPA";
    public static final String COUNTRY_ENGLAND = "GBR";
    public static final String COUNTRY_INDIA_ISO3 = "IND";
    public static final String COUNTRY_INDIA_ISO3_OTHER = "HIN";
    public static final String COUNTRY_THAILAND_ISO3 = "THA";
    public static final String COUNTRY_CHINA_ISO3 = "ZHO";
    public static final String COUNTRY_CHINA_ISO3_OTHER = "CHN";
    /**
     * This is two letters rather than three, so no three-letter code ever equals it.
     */
    public static final String COUNTRY_CHINA_ISO2 = "ZH";

    /* Message type */
    public static final int MESSAGE_TYPE_TEXT = 0;
    public static final int MESSAGE_TYPE_PROMO = 10;

    /**
     * The value is negative, so it can't equal any count or index of zero or more held in the same
     * int.
     */
    public static final int USER_LIST_EMPTY = -100;

    /* REGEXP */
    public static final String ACCOUNT_PSEUDO_REGEXP = "^([a-zA-Z0-9]){3,15}$";
    /**
     * Both account patterns are anchored at both ends. The pseudo pattern above takes 3 to 15
     * ASCII letters or digits, so ab fails on length and a_b fails on the underscore. This one
     * takes 6 to 25 word characters, which Java by default treats as ASCII letters, digits and
     * underscore, so abc_12 passes and abc-12 fails.
     */
    public static final String ACCOUNT_PASSWORD_REGEXP = "^\\w{6,25}$";
    /**
     * The leading lookahead rejects input with 101 or more characters before a line end. Next, one
     * word character and at least one more letter, digit, dot, underscore or hyphen must come
     * before the at sign, so a one-character local part fails. After it come domain labels and a
     * final suffix of 2 to 4 letters, so a five-letter suffix fails.
     */
    public static final String ACCOUNT_EMAIL_REGEXP = "^(?!.{101})[^\\W][a-zA-Z0-9_.-]+(\\.[a-zA-Z0-9_]+)*\\@[a-zA-Z0-9_-]+(\\.[a-zA-Z0-9_]+)*\\.[a-zA-Z]{2,4}$";

    /* CODE RETOUR HTTP */
    public static final int HTTP_RESPONSE_CODE_OK = 0;
    /**
     * Codes 0 to 2 are the library's own outcome values. The server error codes below lie apart
     * from them, between 1001 and 4004, except 142.
     */
    public static final int HTTP_RESPONSE_CODE_FAILURE = 1;
    public static final int HTTP_RESPONSE_NO_CONFIGURATION = 2;

    public static final int HTTP_RESPONSE_CODE_ERROR_LOGIN_INVALID = 2011;
    /**
     * Age, password and birthdate errors each have two codes (2001 and 2015, 2007 and 2013, 2002
     * and 2014), so a check for one of those errors must compare against both.
     */
    public static final int HTTP_RESPONSE_CODE_ERROR_AGE_NOT_ALLOWED = 2001;
    public static final int HTTP_RESPONSE_CODE_ERROR_AGE_NOT_ALLOWED_2 = 2015;
    public static final int HTTP_RESPONSE_CODE_ERROR_PASSWORD_INVALID = 2007;
    public static final int HTTP_RESPONSE_CODE_ERROR_PASSWORD_INVALID_2 = 2013;
    public static final int HTTP_RESPONSE_CODE_ERROR_BIRTHDATE_INVALID = 2002;
    public static final int HTTP_RESPONSE_CODE_ERROR_BIRTHDATE_INVALID_2 = 2014;
    public static final int HTTP_RESPONSE_CODE_ERROR_LOGIN_ALREADY_EXIST = 2003;
    public static final int HTTP_RESPONSE_CODE_ERROR_SEX_INVALID = 2008;
    public static final int HTTP_RESPONSE_CODE_ERROR_EMAIL_INVALID = 2004;
    public static final int HTTP_RESPONSE_CODE_ERROR_EMAIL_ALREADY_EXIST = 2005;
    public static final int HTTP_RESPONSE_CODE_ERROR_ACCOUNT_UNKNOWN = 2033;
    public static final int HTTP_RESPONSE_CODE_ERROR_EMAIL_UNKNOWN = 2016;
    public static final int HTTP_RESPONSE_CODE_ERROR_SESSION_INVALID = 1001;
    public static final int HTTP_RESPONSE_CODE_ERROR_COMMENT_INVALID = 2017;
    public static final int HTTP_RESPONSE_CODE_ERROR_SUBSCRIPTION_ACCOUNT_INPROGRESS_DELETING = 2035;
    public static final int HTTP_RESPONSE_CODE_ERROR_USER_NOT_CONNECTED = 3001;
    public static final int HTTP_RESPONSE_CODE_ERROR_UPLOAD_PICTURE_ALREADY_EXIST = 142;
    public static final int HTTP_RESPONSE_CODE_ERROR_UPLOAD_PICTURE_ALREADY_MODERATION = 4003;
    public static final int HTTP_RESPONSE_CODE_ERROR_UPLOAD_PICTURE_MAX_MEDIA = 4004;
    public static final int HTTP_RESPONSE_CODE_ERROR_USER_GOPS = 3037;
    public static final int HTTP_RESPONSE_CODE_ERROR_SENDER_INHIBED = 3908;
    public static final int HTTP_RESPONSE_CODE_ERROR_PROFILE_CENSORED = 2096;
    public static final int HTTP_RESPONSE_CODE_ERROR_PROFILE_DELETED_BY_USER = 2095;
    public static final int HTTP_RESPONSE_CODE_ERROR_PROFILE_SUSPENDED = 2098;


    public static final int MEDIA_BOT_I = 105;
    public static final int HOTLINE_MAIL_MESSAGE_CARACTER_MAX = 15;

    /* SIZE */
    public static final int REQUIRED_SIZE_PROFILE_THUMB_DP = 90;
    /**
     * The two sizes use different units. The thumbnail size above is in density-independent pixels
     * and scales with screen density, so at density 2.0 it is 180 px, while this one is in raw
     * pixels.
     */
    public static final int REQUIRED_SIZE_ALBUM_FULLSCREEN_PX = 450;

    /* PROFILE */
    public static final int PROFILE_ORIGIN_CONTENT = 1;
    /**
     * Origins 1 and 2 share numbers with the read and write actions 0 and 1 and with album types 1
     * and 2, so a value of 1 means something different in each group.
     */
    public static final int ALBUM_ORIGIN_CONTENT = 2;
    public static final int PROFILE_ACTION_READ = 0;
    public static final int PROFILE_ACTION_WRITE = 1;
    public static final int ALBUM_TYPE_PRIVATE = 1;
    public static final int ALBUM_TYPE_PUBLIC = 2;
    public static final int PROFILE_DISTANCE_MAX_DISPLAY = 600;
    public static final String BUNDLE_PACK_OPTION_SUB_OPTION = "BUNDLE_PACK_OPTION_SUB_OPTION";

    /* NOTIFICATIONS ID == TYPE D'EVENEMENT */
    public static final int NOTIFICATION_HTTP_REQUEST_FAILURE = 999000;
    /**
     * Event ids sit in a band that starts at 999000. Each value is distinct but not in declaration
     * order, since 999008 follows 999009 and 999013 comes last, so a new id must avoid all eleven
     * values used here.
     */
    public static final int NOTIFICATION_DIALOGS_UPDATED = 999004;
    public static final int NOTIFICATION_DIALOG_DELETED = 999009;
    public static final int NOTIFICATION_MESSAGE_SENT = 999008;
    public static final int NOTIFICATION_BUDDY_DELETED_FROM_LIST = 999011;
    public static final int NOTIFICATION_ACTIVATION_ALERT_DIALOG = 999015;
    public static final int NOTIFICATION_REFRESH_INTERSTITIEL = 999014;
    public static final int NOTIFICATION_BLOCKED_USER_DELETED_FROM_LIST = 999012;
    public static final int NOTIFICATION_CAPTCHA_REPORTABUSE_PROFILE = 999017;
    public static final int NOTIFICATION_CAPTCHA_REPORTABUSE_MEDIA = 999018;

    public static final int NOTIFICATION_USERS_CONNECTED_COUNTER = 999013;

    /* FRAGMENTS */
    public static final int FRAGMENT_USER_MAN = 0;
    /**
     * The user-list tabs are numbered by sex filter: man 0, all 1, woman 2. This order differs
     * from the sex codes further down, where woman is 1.
     */
    public static final int FRAGMENT_USER_ALL = 1;
    public static final int FRAGMENT_USER_WOMAN = 2;

    /* FRAGMENTS */
    public static final int FRAGMENT_PROFILE = 3;
    /**
     * Screen ids run from 3 to 16 without reusing the tab values 0 to 2, and the settings account
     * screen stands apart at 122.
     */
    public static final int FRAGMENT_SEARCH = 4;
    public static final int FRAGMENT_RESULT = 5;
    public static final int FRAGMENT_MESSAGE = 6;
    public static final int FRAGMENT_DIALOG = 7;
    public static final int FRAGMENT_CHAT = 8;
    public static final int FRAGMENT_MAP = 9;
    public static final int FRAGMENT_CONTACT = 10;
    public static final int FRAGMENT_MYPROFILE = 11;
    public static final int FRAGMENT_SETTINGS = 12;
    public static final int FRAGMENT_ABOUT = 14;
    public static final int FRAGMENT_MYACCOUNT = 15;
    public static final int FRAGMENT_MYADVANTAGES = 16;

    /* FRAGMENTS */
    public static final int FRAGMENT_SETTINGS_ACCOUNT = 122;

    /* BUNDLE DATA */
    public static final String BUNDLE_DATA = "BUNDLE_DATA";
    /**
     * Keys are case-sensitive strings, and their values follow no single style: some repeat the
     * BUNDLE_DATA_ prefix, some drop it, and the message keys are lower camel case. DIALOG and
     * dialogs are distinct keys, as are CONTACT_TYPE and TYPE_CONTACT, so the code that writes a
     * key and the code that reads it must use the same constant.
     */
    public static final String BUNDLE_DATA_ACTIVATION_REMINDER_PROFILE_REMINDER = "BUNDLE_DATA_ACTIVATION_REMINDER_PROFILE_REMINDER";
    public static final String BUNDLE_DATA_USER_PERSISTENT_ID = "USER_PERSISTENT_ID";
    public static final String BUNDLE_DATA_USER_DISCONNECTED = "USER_DISCONNECTED";
    public static final String BUNDLE_DATA_MODE_DISPLAY = "MODE_DISPLAY";
    public static final String BUNDLE_DATA_ROOT_FRAGMENT = "ROOT_FRAGMENT";
    public static final String BUNDLE_DATA_LIST_USER = "LIST_USER";
    public static final String BUNDLE_DATA_DIALOG = "DIALOG";
    public static final String BUNDLE_DATA_DIALOGS = "dialogs";
    public static final String BUNDLE_DATA_BLOCK_MODE_DISPLAY = "BLOCK_MODE_DISPLAY";
    public static final String BUNDLE_DATA_DIALOG_POSITION = "DIALOG_POSITION";
    public static final String BUNDLE_DATA_MODE_PROFILE_DESCRIPTION_DISPLAY = "MODE_PROFILE_DESCRIPTION_DISPLAY";
    public static final String BUNDLE_DATA_FORCE_LOAD_MAP = "FORCE_LOAD_MAP";
    public static final String BUNDLE_DATA_USER = "USER";
    public static final String BUNDLE_DATA_POSITION = "POSITION";
    public static final String BUNDLE_DATA_SEARCH_DPT_SELECTED_IDENTIFIER = "SEARCH_DPT_SELECTED_IDENTIFIER";
    public static final String BUNDLE_DATA_SEARCH_DPT_SELECTED_LABEL = "SEARCH_DPT_SELECTED_LABEL";
    public static final String BUNDLE_DATA_SEARCH_COUNTRY_SELECTED = "SEARCH_COUNTRY_SELECTED";
    public static final String BUNDLE_DATA_LIST_COUNTRIES_FILTERED = "LIST_COUNTRIES_FILTERED";
    public static final String BUNDLE_DATA_FACEBOOK_INFOS = "FACEBOOK_INFOS";
    public static final String BUNDLE_DATA_FACEBOOK_INFOS_FIRSTNAME = "FACEBOOK_INFOS_FIRSTNAME";
    public static final String BUNDLE_DATA_FACEBOOK_INFOS_EMAIL = "FACEBOOK_INFOS_EMAIL";
    public static final String BUNDLE_DATA_FACEBOOK_INFOS_GENDER = "FACEBOOK_INFOS_GENDER";
    public static final String BUNDLE_DATA_FACEBOOK_INFOS_LATITUDE = "FACEBOOK_INFOS_LATITUDE";
    public static final String BUNDLE_DATA_FACEBOOK_INFOS_LONGITUDE = "FACEBOOK_INFOS_LONGITUDE";
    public static final String BUNDLE_DATA_REPORT_ABUSE_USER = "REPORTABUSE_USER";
    public static final String BUNDLE_DATA_REPORT_ABUSE_PSEUDO = "REPORTABUSE_PSEUDO";
    public static final String BUNDLE_DATA_REPORT_ABUSE_MESSAGE = "REPORTABUSE_MESSAGE";
    public static final String BUNDLE_DATA_REPORT_ABUSE_CONTENT = "REPORTABUSE_CONTENT";
    public static final String BUNDLE_DATA_VISIBLE_DIALOG_POSITION = "VISIBLE_DIALOG_POSITION";
    public static final String BUNDLE_DATA_PROFILE_ACTION = "PROFILE_ACTION";
    public static final String BUNDLE_DATA_PROFILE_WAITING_LOADING = "PROFILE_WAITING_LOADING";
    public static final String BUNDLE_DATA_CONTACT_TYPE = "CONTACT_TYPE";
    public static final String BUNDLE_DATA_TYPE_CONTACT = "TYPE_CONTACT";
    public static final String BUNDLE_DATA_ALBUM = "ALBUM";
    public static final String BUNDLE_DATA_FLOATING_SERVICE_MSG_COUNTER = "FLOATING_SERVICE_MSG_COUNTER";
    public static final String BUNDLE_DATA_INFO_WINDOW_CLICKABLE = "INFO_WINDOW_CLICKABLE";
    public static final String BUNDLE_DATA_ALBUM_CONTENT = "BUNDLE_DATA_ALBUM_CONTENT";
    public static final String BUNDLE_DATA_ALBUM_CONTENT_SELECTED = "ALBUMCONTENTSELECTED";
    public static final String BUNDLE_DATA_ALBUM_CONTENT_STATUS = "BUNDLE_DATA_ALBUM_CONTENT_STATUS";
    public static final String BUNDLE_DATA_ORIGIN_CONTENT = "ORIGIN_CONTENT";
    public static final String BUNDLE_DATA_PACK_PURCHASE = "PACK_PURCHASE";
    public static final String BUNDLE_DATA_LIST_ALBUM = "LIST_ALBUM";
    public static final String BUNDLE_DATA_MESSAGE = "message";
    public static final String BUNDLE_DATA_MESSAGE_CONTENTS = "messageContents";
    public static final String BUNDLE_DATA_MESSAGE_TEXT = "messageText";
    public static final String BUNDLE_DATA_MESSAGE_AUTOMATIC = "messageAutomatic";
    public static final String BUNDLE_DATA_MESSAGE_ID = "messageId";
    public static final String BUNDLE_DATA_MESSAGE_RECEIVER_PSEUDO = "messageReceiverPseudo";
    public static final String BUNDLE_DATA_LIST_DIALOG = "LIST_DIALOG";

    /* SEARCH */
    public static final int SEARCH_MIN_AGE = 18;
    public static final int SEARCH_MAX_AGE = 99;
    public static final int SEARCH_MAX_NUMBER_PER_PAGE = 40;
    public static final int DISTANCE_MIN = 0;
    public static final int DISTANCE_MAX = 500000;

    /* SERVICE TYPE */
    public static final int SERVICE_TYPE_CHAT = 1;
    public static final int SERVICE_TYPE_DATING = 2;
    /**
     * All is 3, which is also the bitwise OR of chat 1 and dating 2.
     */
    public static final int SERVICE_TYPE_ALL = 3;

    /* SEX */
    public static final int USER_SEX_MAN = 0;
    /**
     * Couple is 2, while both and undefined are -1 and -2, so a test for a value of 0 or more
     * leaves those two out.
     */
    public static final int USER_SEX_WOMAN = 1;
    public static final int USER_SEX_COUPLE = 2;
    public static final int USER_SEX_BOTH = -1;
    public static final int USER_SEX_UNDEFINED = -2;

    /* HEIGHT & WEIGHT */
    public static final int ACCOUNT_HEIGHT_MIN = 140;
    public static final int ACCOUNT_HEIGHT_MAX = 220;
    public static final int ACCOUNT_WEIGHT_MIN = 40;
    public static final int ACCOUNT_WEIGHT_MAX = 150;

    /* DATING INFORMATIONS SEX */
    public static final int DATING_INFORMATIONS_SEX_MAN = 1;
    /**
     * Dating sex codes start at 1, not 0: man is 0 in the user sex group above but 1 here, and
     * man-and-woman is 3, the sum of 1 and 2. Values from the two groups can't be compared
     * directly.
     */
    public static final int DATING_INFORMATIONS_SEX_WOMAN = 2;
    public static final int DATING_INFORMATIONS_SEX_MAN_WOMAN = 3;

    /* DATING INFORMATIONS TYPE */
    public static final int DATING_INFORMATIONS_TYPE_FUN = 1;
    public static final int DATING_INFORMATIONS_TYPE_SERIOUS = 2;
    public static final int DATING_INFORMATIONS_TYPE_ALL = 3;

    /* ALBUM CONTENT TYPE */
    public static final int CONTENT_TYPE_PICTURE = 0;
    /**
     * The content types run from 0 to 2. Only picture and video have a file suffix declared at the
     * top of this class.
     */
    public static final int CONTENT_TYPE_VIDEO = 1;
    public static final int CONTENT_TYPE_SOUND = 2;

    /* INTERESTS */
    public static final String INTEREST_BEAUTE = "Beaut\u00ef\u00bf\u00bd // Sant\u00ef\u00bf\u00bd // Bien Etre";
    public static final String INTEREST_TELECOM = "T\u00ef\u00bf\u00bdl\u00ef\u00bf\u00bdcommunications";
    public static final String INTEREST_INFO = "Informatique et Internet";
    public static final String INTEREST_SPORTS = "Sports";
    public static final String INTEREST_BONPLAN = "Bons Plans";
    public static final String INTEREST_CONCOURS = "Concours et Loteries";
    public static final String INTEREST_MUSIQUE = "Musique";
    public static final String INTEREST_ANIMAUX = "Animaux";
    public static final String INTEREST_MODE = "Mode et Tendance";
    public static final String INTEREST_AUTOS = "Autos // Motos";
    public static final String INTEREST_FAMILLE = "Famille";
    public static final String INTEREST_RECONTRES = "Rencontres";
    public static final String INTEREST_LECTURE = "Lecture";
    public static final String INTEREST_AUDIO = "Audio // Vid\u00ef\u00bf\u00bdo // TV";
    public static final String INTEREST_SORTIES = "Sorties";
    public static final String INTEREST_ECONOMIE = "Economie et Finance";
    public static final String INTEREST_GOODIES = "Goodies";
    public static final String INTEREST_VOYAGE = "Voyage";
    public static final String INTEREST_CADEAUX = "Cadeaux";
    public static final String INTEREST_MAISON = "Maison et Jardin";

    /* TIPS AND WIDGET */
    public static final int TIPS_WIDGET_NEWMESSAGES = 9;

    /* CONTACT MANAGER */
    public static final int TYPE_CONTACT_BUDDY = 0;
    public static final int TYPE_CONTACT_BLOCKED = 1;
    public static final int TYPE_CONTACT_FOLLOWER = 2;

    /* NATIVE ADS */
    public static final int NATIVE_ITEM_FIRST_POSITION_USERS = 2;
    /**
     * Ad slots in the user and searched-user lists come every 15 items, at 2, 17 and 32. The
     * message and conversation lists use two slots 6 apart, at 3 and 9.
     */
    public static final int NATIVE_ITEM_SECOND_POSITION_USERS = 17;
    public static final int NATIVE_ITEM_THIRD_POSITION_USERS = 32;
    public static final int NATIVE_ITEM_FIRST_POSITION_SEARCHEDUSERS = 2;
    public static final int NATIVE_ITEM_SECOND_POSITION_SEARCHEDUSERS = 17;
    public static final int NATIVE_ITEM_THIRD_POSITION_SEARCHEDUSERS = 32;
    public static final int NATIVE_ITEM_FIRST_POSITION_NEWMESSAGES = 3;
    public static final int NATIVE_ITEM_SECOND_POSITION_NEWMESSAGES = 9;
    public static final int NATIVE_ITEM_FIRST_POSITION_CONVERSATIONS = 3;
    public static final int NATIVE_ITEM_SECOND_POSITION_CONVERSATIONS = 9;

    public static final int USERSLIST_SORTTYPE = 4;

    /* PACKS PREMIUM */
    public static final int SUBSCRIPTION_PRODUCT_STORE_PACKPREMIUM = 1;
    /**
     * Store product codes run from 1 to 4. The message option's sub-products below reuse its code
     * 3 as their tens digit, giving 31 to 33.
     */
    public static final int SUBSCRIPTION_PRODUCT_STORE_OPTIONVOICE = 2;
    public static final int SUBSCRIPTION_PRODUCT_STORE_OPTIONMSG = 3;
    public static final int SUBSCRIPTION_PRODUCT_STORE_OPTIONPUB = 4;

    // OPTIONMSG SUB PRODUCTS
    public static final int SUBSCRIPTION_PRODUCT_STORE_OPTIONMSG_SUBPRODUCT_MSG_PRIORITY = 31;
    public static final int SUBSCRIPTION_PRODUCT_STORE_OPTIONMSG_SUBPRODUCT_MSG_REPORT = 32;
    public static final int SUBSCRIPTION_PRODUCT_STORE_OPTIONMSG_SUBPRODUCT_MSG_FILTERED = 33;

    public static final int PACKPREMIUM_FUNCTIONS_NB = 5;
    public static final String DISPLAY_MODE_PROFILE = "PROFILE";
    public static final String DISPLAY_MODE_CHAT = "CHAT";

    public static final int DISPLAY_CHAT_FULL_PROFILE_DESCRIPTION = 0;
    /**
     * Full description is 0 and short is 1. This is an int switch, separate from the PROFILE and
     * CHAT string modes just above.
     */
    public static final int DISPLAY_CHAT_SHORT_PROFILE_DESCRIPTION = 1;

    public static final int ACTION_CREATE_SOCIAL_ACCOUNT = 4001;
    /**
     * Action codes 4001 and 4002 match none of the server error codes listed, although the upload
     * errors use the nearby numbers 4003 and 4004.
     */
    public static final int ACTION_VIP_ENTRANCE = 4002;
}
