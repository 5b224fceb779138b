/*
 * Checks the MenuActivity shell from a signed-in account. It covers the drawer and Back
 * navigation, unread badges, the floating widget shown while paused, position updates, ending a
 * session, recovering a lost one, starting with no user, ads and the rating dialog. Other accounts
 * act as second Managers or straight server calls, and the test server's hooks force events such
 * as a disconnection. Simulated locations make the menu call the server, which is how the
 * session-ending tests get the app to notice a change. Dialogs, started services, windows and
 * toasts are read back through Robolectric shadows, with the main looper idled first.
 */
package com.m123.chat.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.fragment.AboutFragment;
import com.m123.chat.android.library.fragment.ContactTabBarFragment;
import com.m123.chat.android.library.fragment.CustomMapFragment;
import com.m123.chat.android.library.fragment.DialogFragment;
import com.m123.chat.android.library.fragment.MessageFragment;
import com.m123.chat.android.library.fragment.MyAdvantagesFragment;
import com.m123.chat.android.library.fragment.SearchFragment;
import com.m123.chat.android.library.fragment.SettingsFragment;
import com.m123.chat.android.library.fragment.UserListFragment;
import com.m123.chat.android.library.http.live.GetUsersCounterWithCriteriaToLive;
import com.m123.chat.android.library.widget.FloatingWidgetService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

import chatserver.ChatServer;

/** Jobs of the menu shell (MenuActivity): navigation, badges, widget, position, session, ads, rating. */
public class MenuJobTest extends AppTestBase {

    @Test
    public void drawerItemsOpenTheirScreensAndBackLeadsToDisconnection() {
        MenuActivity menu = signIn(registerOtherUser("nav", Constants.USER_SEX_MAN), "secret1");
        // Drawer positions 0 to 8 map in order to these screens, the mapping the other tests rely
        // on, such as 5 for the map.
        Class<?>[] screens = {UserListFragment.class, MyAdvantagesFragment.class, SearchFragment.class,
                MessageFragment.class, DialogFragment.class, CustomMapFragment.class, ContactTabBarFragment.class,
                SettingsFragment.class, AboutFragment.class};
        // Opened from last to first, so the loop ends on position 0, the users list.
        for (int position = screens.length - 1; position >= 0; position--) {
            openDrawerItem(menu, position);
            assertTrue("drawer item " + position, screens[position].isInstance(currentFragment(menu)));
        }
        // The drawer header opens the settings, and the new-message badge opens the messages.
        click(menu.findViewById(R.id.headerLeftDrawerRelativeLayout));
        assertTrue(currentFragment(menu) instanceof SettingsFragment);
        click(menu.findViewById(R.id.buttonBadgeNewMessage));
        assertTrue(currentFragment(menu) instanceof MessageFragment);
        // Back from any other screen returns to the users, and from there asks to disconnect
        menu.onBackPressed();
        settle(100);
        assertTrue(currentFragment(menu) instanceof UserListFragment);
        // A second Back on the users list shows the disconnect dialog instead of leaving.
        menu.onBackPressed();
        assertEquals(app.getString(R.string.disconnectUserTitle), shadowOf(latestDialog()).getTitle().toString());
    }

    @Test
    public void messagesFromAConnectedUserRaiseTheBadgesCappedAt99() {
        String sender = registerOtherUser("sender", Constants.USER_SEX_WOMAN);
        MenuActivity menu = signIn(registerOtherUser("reader", Constants.USER_SEX_MAN), "secret1");
        // 100 messages are sent, one more than the badges may show, so both must read "99".
        sendMessages(connectOther(sender), 100);
        Button badge = menu.findViewById(R.id.buttonBadgeNewMessage);
        waitUntil("the action bar badge", () -> badge.getVisibility() == View.VISIBLE);
        assertEquals("99", badge.getText().toString());
        ListView drawer = menu.findViewById(R.id.listViewLeftDrawer);
        // Drawer item 3 is the new-messages entry, rebuilt from the adapter to read its badge.
        View newMessagesItem = drawer.getAdapter().getView(3, null, drawer);
        assertEquals("99", ((TextView) newMessagesItem.findViewById(R.id.textViewBadge)).getText().toString());
    }

    @Test
    public void inTheBackgroundTheWidgetShowsTheUnreadCountAndItsCloseIsBroadcast() {
        String sender = registerOtherUser("sender", Constants.USER_SEX_MAN);
        MenuActivity menu = signIn(registerOtherUser("away", Constants.USER_SEX_WOMAN), "secret1");
        // Overlay permission is granted, then the menu is paused, so the messages arrive while the
        // app is in the background.
        ShadowSettings.setCanDrawOverlays(true);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(menu);
        sendMessages(connectOther(sender), 2);
        // the count may first be of one message, while the second is still on its way
        waitUntil("the widget to start with both", () -> startedWidget() != null
                && "2".equals(startedWidget().getStringExtra("FLOATING_SERVICE_MSG_COUNTER")));
        // startedWidget keeps the last matching start, so this is the intent that carries the
        // count of 2.
        Intent started = startedWidget();
        assertEquals("2", started.getStringExtra("FLOATING_SERVICE_MSG_COUNTER"));

        // The widget service is built from that same intent, then created and started.
        ServiceController<FloatingWidgetService> widget =
                Robolectric.buildService(FloatingWidgetService.class, started).create().startCommand(0, 1);
        WindowManager windows = (WindowManager) widget.get().getSystemService(Context.WINDOW_SERVICE);
        List<View> windowViews = ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews();
        // The floating view is the most recently added window.
        View floating = windowViews.get(windowViews.size() - 1);
        assertNotNull(find(floating, "2"));
        // The close view is found by its symbol text. Pressing it must stop the service by itself.
        click(find(floating, "\u2715"));
        assertTrue(shadowOf(widget.get()).isStoppedBySelf());
        widget.destroy();
        // The close has to be announced by a FloatingWidget broadcast with the force-close flag
        // set.
        Intent closed = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "android.intent.action.FloatingWidget".equals(i.getAction())).findFirst().orElse(null);
        assertNotNull(closed);
        assertTrue(closed.getBooleanExtra("floatingWidgetForceClose", false));
    }

    @Test
    public void aNewPositionIsSentAndLocationOffClearsIt() {
        MenuActivity menu = signIn(registerOtherUser("walker", Constants.USER_SEX_MAN), "secret1");
        Manager probe = connectOther(registerOtherUser("probe", Constants.USER_SEX_WOMAN));
        // probe reads walker's live data by persistent id, and the server returns the latitude as
        // a string.
        String walker = me().getPersistentId();
        moveTo(menu, 45.764, 4.8357);
        waitUntil("Lyon on the server", () -> "45.764".equals(probe.getUserToLive(walker).getLatitude()));
        // With location off, the map's resume sends 0;0 so that no distance is shown any more
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // Position 5 opens the map, whose resume sends the cleared position.
        openDrawerItem(menu, 5);
        waitUntil("the position to be cleared", () -> probe.getUserToLive(walker).getLatitude() == null);
    }

    @Test
    public void disconnectFromTheDrawerLogsOutAndClosesTheApp() {
        MenuActivity menu = signIn(registerOtherUser("leaver", Constants.USER_SEX_MAN), "secret1");
        String session = manager().getSessionIdentifier();
        // Position 9 asks to disconnect. The first answer is negative, and the menu must stay
        // open.
        openDrawerItem(menu, 9);
        click(latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE));
        assertFalse(menu.isFinishing());
        openDrawerItem(menu, 9);
        AlertDialog confirm = latestDialog();
        assertEquals(app.getString(R.string.disconnectUser), shadowOf(confirm).getMessage().toString());
        click(confirm.getButton(AlertDialog.BUTTON_POSITIVE));
        waitUntil("the menu to close", menu::isFinishing);
        assertFalse(new AppPreferences(app).getBooleanPrefs("PREFERENCES_AUTO_LOGIN"));
        // After logout the old session gets answer code 1001, where a live session gets 0.
        assertEquals(1001, callWithSession(session));
    }

    @Test
    public void aLostSessionIsRecoveredAndAFailedRecoveryClosesTheMenu() {
        MenuActivity menu = signIn(registerOtherUser("lost", Constants.USER_SEX_WOMAN), "secret1");
        String lost = manager().getSessionIdentifier();
        // Ending the session from outside leaves the app holding a session id the server no longer
        // knows. The move makes the app call the server and recover.
        forgetSession(lost);
        moveTo(menu, 43.2965, 5.3698);
        // Recovery counts as done once the app holds another id that the server answers with 0.
        waitUntil("a new live session", () -> !lost.equals(manager().getSessionIdentifier())
                && callWithSession(manager().getSessionIdentifier()) == 0);
        assertFalse(menu.isFinishing());
        // the user list's poll may have met the lost session too: its reconnect lands before the password changes
        settle(1000);
        assertFalse(menu.isFinishing());
        // When the saved credentials no longer sign in, the menu closes
        new AppPreferences(app).setStringPrefs("PREFERENCES_PASSWORD", "changed1");
        forgetSession(manager().getSessionIdentifier());
        moveTo(menu, 44.8378, -0.5792);
        waitUntil("the menu to close", menu::isFinishing);
    }

    @Test
    public void aForcedDisconnectionShowsTheDialogAndLogsOut() {
        String pseudo = registerOtherUser("banned", Constants.USER_SEX_MAN);
        MenuActivity menu = signIn(pseudo, "secret1");
        String session = manager().getSessionIdentifier();
        // The move that follows makes the app call the server, where it meets the forced
        // disconnection.
        server.forceDisconnection(pseudo);
        moveTo(menu, 47.2184, -1.5536);
        waitUntil("the forced disconnection dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && app.getString(R.string.GOPSTitle).equals(shadowOf(latestDialog()).getTitle().toString()));
        click(latestDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        waitUntil("the menu to close", menu::isFinishing);
        assertFalse(new AppPreferences(app).getBooleanPrefs("PREFERENCES_AUTO_LOGIN"));
        assertEquals(1001, callWithSession(session));
    }

    @Test
    public void theMenuOpenedWithoutAUserSignsInWithTheSavedCredentials() {
        String pseudo = registerOtherUser("restored", Constants.USER_SEX_WOMAN);
        AppPreferences prefs = new AppPreferences(app);
        // The saved login and password are the only source of the user, because MenuActivity is
        // built here without going through sign-in.
        prefs.setStringPrefs("PREFERENCES_LOGIN", pseudo);
        prefs.setStringPrefs("PREFERENCES_PASSWORD", "secret1");
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        waitUntil("the user list", () -> currentFragment(menu) instanceof UserListFragment);
        assertEquals(pseudo, me().getNickname());
        assertTrue(pseudo.equalsIgnoreCase(((TextView) menu.findViewById(R.id.pseudoHeaderLeftDrawerTextView)).getText().toString()));
        // The premium header must show the pp_title text with its StyleSpan markup kept.
        assertShowsMarkup(menu.findViewById(R.id.premiumHeaderLeftDrawerTextView), R.string.pp_title, StyleSpan.class);
        assertEquals(0, callWithSession(manager().getSessionIdentifier()));
    }

    @Test
    public void aBannerAdShowsAtTheBottomOfTheMenu() {
        MenuActivity menu = signIn(registerOtherUser("viewer", Constants.USER_SEX_MAN), "secret1");
        ViewGroup banner = menu.findViewById(R.id.frameLayoutAd);
        // The banner counts as shown once a text "Annonce" appears in the ad frame.
        waitUntil("the banner", () -> find(banner, "Annonce") != null);
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    @Test
    public void aLowRatingAsksForFeedbackThatReachesTheHotline() {
        MenuActivity menu = signIn(registerOtherUser("rater", Constants.USER_SEX_WOMAN), "secret1");
        // the dialog shows on every fourth session, 90 seconds after the menu opened
        new AppPreferences(app).setIntPrefs("PREFERENCES_RATING_REVIEW_DISPLAY_COUNT", 3);
        // A count of 3 makes this session the fourth, and 91 seconds passes the 90-second delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
        openDrawerItem(menu, 8);
        AlertDialog rating = latestDialog();
        ((RatingBar) rating.findViewById(R.id.ratingBar)).setRating(2);
        click(rating.getButton(AlertDialog.BUTTON_POSITIVE));

        AlertDialog feedback = latestDialog();
        EditText text = feedback.findViewById(R.id.editTextRatingFeedback);
        TextView error = feedback.findViewById(R.id.textViewRatingFeedbackError);
        Button send = feedback.getButton(AlertDialog.BUTTON_POSITIVE);
        // An empty text gives the empty error. "Trop lent" is still refused as invalid, and only
        // the full sentence is sent.
        click(send);
        assertEquals(app.getString(R.string.contactHotlineMessageEmpty), error.getText().toString());
        text.setText("Trop lent");
        click(send);
        assertEquals(app.getString(R.string.contactHotlineMessageInvalid), error.getText().toString());
        text.setText("Les profils se chargent trop lentement.");
        click(send);
        waitUntil("the thanks", () -> app.getString(R.string.ratingFeedbackMailSent).equals(ShadowToast.getTextOfLatestToast()));
        // The mail is found by the signed-in user's address as its sender. Its subject is
        // formatted with the rating of 2.
        ChatServer.Mail mail = server.mails().stream().filter(m -> me().getMail().equals(m.from())).findFirst().get();
        assertEquals(app.getString(R.string.hotlineMail), mail.to());
        assertEquals(String.format(app.getString(R.string.ratingFeedbackMailTitle), 2), mail.subject());
        assertTrue(mail.body().startsWith("Les profils se chargent trop lentement."));
    }

    @After
    public void defaultInterstitialTimes() {
        // Runs after every test, so the times set by one test do not carry over to the next.
        server.setInterstitialTimes(null);
    }

    /** Each configured time, once run out, loads an interstitial that the next screen shows until it is closed. */
    @Test
    public void eachInterstitialTimeShowsOneInterstitialOnTheNextScreen() {
        // Two times in the list, one for each round of the loop below.
        server.setInterstitialTimes("0 0");
        MenuActivity menu = signIn(registerOtherUser("adwatch", Constants.USER_SEX_WOMAN), "secret1");
        for (int i = 1; i <= 2; i++) {
            // The interstitial shows on the next screen opened, so each poll opens drawer item 8
            // again until one shows.
            waitUntil("interstitial " + i, () -> {
                openDrawerItem(menu, 8);
                return interstitial() != null;
            });
            // closing it starts the next time of the list
            interstitial().onBackPressed();
            settle(100);
            assertNull(interstitial());
        }
        // After the wait, another screen must show no third interstitial, since both times were
        // used.
        settle(1500);
        openDrawerItem(menu, 8);
        assertNull("the last time is used once", interstitial());
    }

    /** The interstitial placeholder showing over the menu, or null. */
    private static Dialog interstitial() {
        // Dialogs are kept when showing and holding an "Annonce" text, the same mark as the
        // banner.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing()
                && find(d.getWindow().getDecorView(), "Annonce") != null).findFirst().orElse(null);
    }

    private static void sendMessages(Manager from, int count) {
        for (int i = 0; i < count; i++) {
            // Each message is addressed to the signed-in user's volatile id, so it reaches the
            // menu's live session.
            from.sendMessage("Bonjour " + i, null, false, from.getUser().getPersistentId(), me().getVolatileId());
        }
    }

    /** The server forgets the session, as when it is closed from elsewhere. */
    static void forgetSession(String session) {
        // A separate Manager sharing only the session id logs it out, leaving the app's own
        // Manager untouched.
        Manager other = new Manager(app().getString(R.string.HTTP_CONFIGURATION_ID));
        other.setSessionIdentifier(session);
        other.logout();
    }

    /** The server's answer code to a live call made with this session. */
    static int callWithSession(String session) {
        // The call is sent synchronously, so the error code is read straight after it.
        GetUsersCounterWithCriteriaToLive call = new GetUsersCounterWithCriteriaToLive(
                app().getString(R.string.HTTP_CONFIGURATION_ID), session, -1);
        call.synchronousSend();
        return call.getErrorCode();
    }

    /** The menu listens to the position again (as on the map's resume) and the device moves. */
    private void moveTo(MenuActivity menu, double latitude, double longitude) {
        // The menu registers for location again before the shadow delivers the new GPS fix to it.
        menu.initLocationManager();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    private static void openDrawerItem(MenuActivity menu, int position) {
        ListView drawer = menu.findViewById(R.id.listViewLeftDrawer);
        // The drawer is clicked by position with no view, then the looper settles so the screen
        // change happens.
        drawer.performItemClick(null, position, position);
        settle(100);
    }

    private Intent startedWidget() {
        // The last matching intent wins, so a restart with a newer count replaces an older one.
        return shadowOf(app).getAllStartedServices().stream().filter(i -> i.getComponent() != null
                && FloatingWidgetService.class.getName().equals(i.getComponent().getClassName())).reduce((first, last) -> last).orElse(null);
    }

    /** The view under root that shows this text (in any case), or null. */
    static View find(View root, String text) {
        // The text match ignores case, and the search goes depth first, so the first match in
        // child order is returned.
        if (root instanceof TextView && text.equalsIgnoreCase(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static AlertDialog latestDialog() {
        // The looper is idled first, so a dialog posted to it is shown before the latest one is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        return dialog;
    }
}
