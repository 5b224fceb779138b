/*
 * Drives the app's FCM service directly, and drives the in-app messaging listener through
 * Firebase's test display hook, then checks their visible effects under Robolectric. Before each
 * test both static screen flags are cleared, and a fresh service and preferences object are built
 * over the shared application, so a push is posted unless a test changes a flag or a preference.
 * The push test goes through notifications off, then on with a screen resumed, then on with the
 * screen paused, and expects a notification only in the last case. The other two tests read back
 * the stored token and the captured log lines.
 */
package com.m123.chat.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.google.firebase.inappmessaging.FirebaseInAppMessaging;
import com.google.firebase.inappmessaging.model.Action;
import com.google.firebase.inappmessaging.model.BannerMessage;
import com.google.firebase.inappmessaging.model.CampaignMetadata;
import com.google.firebase.inappmessaging.model.Text;
import com.google.firebase.messaging.RemoteMessage;
import com.m123.chat.android.library.activity.MainActivity;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.notification.FirebaseMessagingService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Map;

/** The app's FCM service, and the in-app messaging listener the application registers. */
public class PushJobTest extends AppTestBase {

    private FirebaseMessagingService service;
    private AppPreferences preferences;

    @Before
    public void setUpService() {
        // the screen flags are static: other tests may leave them set
        ChatApplication.activityPaused();
        ChatApplication.activityDestroyed();
        // create() runs the service's onCreate, as the system would, before any callback is called
        // on it.
        service = Robolectric.buildService(FirebaseMessagingService.class).create().get();
        // Writes the same preference keys whose effect on the service the tests then check.
        preferences = new AppPreferences(app);
    }

    @Test
    public void aPushIsNotifiedOnlyWithNotificationsOnAndNoScreenShown() {
        RemoteMessage push = new RemoteMessage(Map.of("title", "Nouveau message", "text", "Alice vous a écrit"));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);

        // With the preference stored as false, nothing is posted even though no screen is shown.
        preferences.setBooleanPrefs("PREFERENCES_PROFILE_NOTIFICATIONS", false);
        service.onMessageReceived(push);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        // Clearing the key rather than setting it true checks that an absent key counts as on, so
        // here only the resumed screen blocks the push.
        preferences.clearPrefs("PREFERENCES_PROFILE_NOTIFICATIONS"); // a fresh install: Settings shows them on
        ChatApplication.activityResumed();
        service.onMessageReceived(push);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        // Only now are both conditions met, so exactly one notification is expected, built from
        // the title and text of the push's data map.
        ChatApplication.activityPaused();
        service.onMessageReceived(push);
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("Nouveau message", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Alice vous a écrit", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification must use the app's default channel, and its tap intent must open
        // MainActivity.
        assertEquals(app.getString(R.string.default_notification_channel_id), notification.getChannelId());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aRefreshedTokenIsKeptOnlyWithNotificationsOn() {
        preferences.setBooleanPrefs("PREFERENCES_PROFILE_NOTIFICATIONS", false);
        // With notifications off the refreshed token isn't kept, so the stored value reads back
        // empty.
        service.onNewToken("token-off");
        assertEquals("", preferences.getStringPrefs("PREFERENCES_NOTIFICATIONS_TOKEN_ID"));
        // With the key cleared the default of on applies, and the new token is then stored.
        preferences.clearPrefs("PREFERENCES_PROFILE_NOTIFICATIONS");
        service.onNewToken("token-on");
        assertEquals("token-on", preferences.getStringPrefs("PREFERENCES_NOTIFICATIONS_TOKEN_ID"));
    }

    @Test
    public void anInAppMessageIsLoggedByTheListenerTheApplicationRegisters() {
        // Drops earlier log lines so the checks below see only what this display logs.
        ShadowLog.clear();
        Action action = new Action("https://example.org/offre");
        BannerMessage banner = new BannerMessage(new CampaignMetadata("c1", "Printemps"), new Text("Offre"), null, null,
                action, Map.of("promo", "42"));
        // The hook shows the banner and reports the action as clicked, so both the impression
        // callback and the click callback of the registered listener are expected to fire.
        FirebaseInAppMessaging.getInstance().displayMessageForTest(banner, action);

        // The messages under this tag must match exactly, with the message type, the action URL
        // and the campaign id and name in the formats checked below.
        List<String> logged = ShadowLog.getLogsForTag("FIAM").stream().map(log -> log.msg).toList();
        assertTrue(logged.contains("inAppMessage impressionDetected - messageType: BANNER"));
        assertTrue(logged.contains("inAppMessage messageClicked - messageType: BANNER"));
        assertTrue(logged.contains("inAppMessage - actionUrl: https://example.org/offre"));
        assertTrue(logged.contains("inAppMessage - campaignMetadata id: c1, name: Printemps"));
    }
}
