/*
 * Maps a pair of integer tags to a localized screen title and to whether the menu shows. The first
 * tag is a root screen and the second is a target screen shown inside it. It also turns a title
 * into bold, upper-case styled text. An empty title from getTitle becomes null in
 * getBoldAndUpperCaseScreenTitle, so a caller that chains the two gets null when no title is
 * defined.
 */
package com.m123.chat.android.library.utils;

import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;

public class NavigationUtils {
    /**
     * Returns the screen title for the target fragment tag displayed inside the given root fragment tag,
     * or an empty string when there is none.
     */
    public static String getTitle(int root, int target) {
        // Root 3 covers the three connected lists and the search, discuss, contact and near-me
        // targets; any other target falls through to the empty string at the end.
        if (root == 3) {
            if (target == 1) {
                return ChatApplication.getInstance().getString(R.string.connectedFragementTitleConnected);
            } else if (target == 0) {
                return ChatApplication.getInstance().getString(R.string.connectedFragementTitleMan);
            } else if (target == 2) {
                return ChatApplication.getInstance().getString(R.string.connectedFragementTitleWoman);
            } else if (target == 5) {
                return ChatApplication.getInstance().getString(R.string.searchFragementTitle);
            } else if (target == 8) {
                return ChatApplication.getInstance().getString(R.string.discussFragementTitle);
            } else if (target == 10) {
                return ChatApplication.getInstance().getString(R.string.contactFragementTitle);
            } else if (target == 9) {
                return ChatApplication.getInstance().getString(R.string.nearMeFragmentTitle);
            }
        } else if (root == 12) {
            if (target == 1) {
                return ChatApplication.getInstance().getString(R.string.connectedFragementTitleConnected);
            } else if (target == 0) {
                return ChatApplication.getInstance().getString(R.string.connectedFragementTitleMan);
            } else if (target == 2) {
                return ChatApplication.getInstance().getString(R.string.connectedFragementTitleWoman);
            }
        } else if (root == 5) {
            if (target == 4) {
                return ChatApplication.getInstance().getString(R.string.searchFragementTitle);
            }
        } else if (root == 8) {
            // Root 8 accepts the widest set of targets, and both 4 and 5 resolve to the same
            // search title here, while under root 5 only target 4 does.
            if (target == 6) {
                return ChatApplication.getInstance().getString(R.string.newMessageFragementTitle);
            } else if(target == 7) {
                return ChatApplication.getInstance().getString(R.string.dialogFragementTitle);
            } else if (target == 3) {
                return ChatApplication.getInstance().getString(R.string.profileFragmentTitle);
            } else if (target == 1) {
                return ChatApplication.getInstance().getString(R.string.connectedFragementTitleConnected);
            } else if (target == 0) {
            return ChatApplication.getInstance().getString(R.string.connectedFragementTitleMan);
            } else if (target == 2) {
            return ChatApplication.getInstance().getString(R.string.connectedFragementTitleWoman);
            } else if (target == 5) {
            return ChatApplication.getInstance().getString(R.string.searchFragementTitle);
            } else if (target == 10) {
                return ChatApplication.getInstance().getString(R.string.contactFragementTitle);
            } else if (target == 4) {
                return ChatApplication.getInstance().getString(R.string.searchFragementTitle);
            } else if (target == 9) {
                return ChatApplication.getInstance().getString(R.string.nearMeFragmentTitle);
            }
        } else if (root == 9) {
            if (target == 8) {
                return ChatApplication.getInstance().getString(R.string.discussFragementTitle);
            }
        } else if (root == 11) {
            if (target == 12) {
                return ChatApplication.getInstance().getString(R.string.settingsFragmentTitle);
            }
        }
        // Reached for roots 3, 5, 8, 9, 11 and 12 when the target is unmatched, and for any root
        // not listed; for example, getTitle(11, 3) returns "".
        return "";
    }

    /**
     * Returns a boxed Boolean that is never null. Roots 3, 12 and 9 list the targets that show the
     * menu, but root 8 lists the three that hide it, so isMenuVisible(8, 12) is true while
     * isMenuVisible(3, 5) is false.
     */
    public static Boolean isMenuVisible(int root, int target) {
        if (root == 3) {
            return target == 1 || target == 0 ||
                    target == 2 || target == 8 ;
        } else if (root == 12) {
            return target == 1 || target == 0
            || target == 2;
        } else if (root == 8) {
            return target != 6 && target != 7 && target != 3;
        } else if (root == 9) {
            return target == 8;
        }
        // Roots 5 and 11 have titles above but always report a hidden menu here, as does any
        // unknown root.
        return false;
    }

    /**
     * Upper-cases the title with the default locale and wraps it in a b tag for Html.fromHtml.
     * Null or empty input returns null rather than an empty Spanned, so callers must check the
     * result before setting it on a view.
     */
    public static Spanned getBoldAndUpperCaseScreenTitle(String screenTitle) {
        if (!TextUtils.isEmpty(screenTitle)) {
            return Html.fromHtml("<b>" + screenTitle.toUpperCase() + "</b>");
        }
        return null;
    }
}
