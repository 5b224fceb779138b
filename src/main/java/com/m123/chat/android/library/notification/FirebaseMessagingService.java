/*
 * Receives Firebase Cloud Messaging callbacks: a new token is saved to preferences when
 * notifications are enabled, and an incoming message becomes a system notification only when
 * notifications are enabled and the app has no running or visible activity. The notification is
 * built from the message's data map, with the title, text, expandable text and two images
 * (downloaded over HTTP by getBitmapfromUrl) each applied only when present. Both callbacks share
 * a lazily created AppPreferences field. onMessageReceived must set notificationManager before
 * setupChannels runs, because setupChannels registers the channel through that field.
 */
package com.m123.chat.android.library.notification;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MainActivity;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Random;

/**
 * FCM service class.
 */

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

    @SuppressLint("UnknownNullness")
    @Override
    public void onNewToken(String s) {
        // The superclass call comes first, before the token is stored.
        super.onNewToken(s);
        // Save the new token if notifications are enabled
        if (appPreferences == null) {
            // Either callback may run first, so each creates the preferences object when it is
            // still null.
            appPreferences = new AppPreferences(ChatApplication.getContext());
        }
        // The preference defaults to true, so the token is saved unless the user turned
        // notifications off; when they are off the new token is dropped and the stored one stays
        // as it was.
        if (appPreferences.getBooleanPrefs("PREFERENCES_PROFILE_NOTIFICATIONS", true)) {
            appPreferences.setStringPrefs("PREFERENCES_NOTIFICATIONS_TOKEN_ID", s);
        }
    }

    private static final String ADMIN_CHANNEL_ID = "admin_channel";

    /**
     * Assigned in onMessageReceived and read by setupChannels, which skips channel creation while
     * it is null.
     */
    private NotificationManager notificationManager;
    /**
     * Created on first use by whichever callback runs first, then reused.
     */
    private AppPreferences appPreferences; // Preferences

    @SuppressLint("UnknownNullness")
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        if (appPreferences == null) {
            appPreferences = new AppPreferences(ChatApplication.getContext());
        }

        // If notifications are enabled and app is in "background" send a push notification (in "foreground" app will handle notifications itself)
        if (appPreferences.getBooleanPrefs("PREFERENCES_PROFILE_NOTIFICATIONS", true) && !ChatApplication.isActivityRunning() && !ChatApplication.isActivityVisible()) {
            // Fetched before setupChannels is called, since that method reads this field.
            notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) { // devices running Android O (API level 26) or higher must use channels
                // Runs on every qualifying message; registering a channel whose id already exists
                // does not create a second channel.
                setupChannels();
            }

            // A random id in 0 to 59999 makes each notification separate in most cases; two
            // messages that draw the same id show only the later one.
            final int NOTIFICATION_ID = new Random().nextInt(60000);

            String channelId = getString(R.string.default_notification_channel_id);
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // Uses the same channel id that setupChannels registers; with an empty data map the
            // notification keeps only these defaults.
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this, channelId)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setAutoCancel(true) //Automatically delete the notification
                            .setSound(defaultSoundUri);

            // If data is available overwrite notification's content with provided values
            if ((remoteMessage.getData() != null) && (remoteMessage.getData().size() > 0)) {
                // Get provided values
                String title = remoteMessage.getData().get("title");
                if (!TextUtils.isEmpty(title)) {
                    notificationBuilder.setContentTitle(title);
                }
                String text = remoteMessage.getData().get("text");
                if (!TextUtils.isEmpty(text)) {
                    notificationBuilder.setContentText(text);
                }
                String largeIconUrl = remoteMessage.getData().get("large-icon-url");
                // Null or empty URLs and failed downloads give null, and the large icon is then
                // left unset; the download blocks this callback until it finishes.
                Bitmap largeIcon = getBitmapfromUrl(largeIconUrl);
                if (largeIcon != null) {
                    notificationBuilder.setLargeIcon(largeIcon);
                }
                String expandableText = remoteMessage.getData().get("expandable-text");
                if (!TextUtils.isEmpty(expandableText)) {
                    // The text is parsed as HTML, so markup in the payload is rendered, not shown
                    // literally.
                    notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(Html.fromHtml(expandableText)));
                }
                String expandableImageUrl = remoteMessage.getData().get("expandable-image");
                Bitmap expandableImage = getBitmapfromUrl(expandableImageUrl);
                if (expandableImage != null) {
                    // setStyle replaces any style set before, so when both expandable text and an
                    // expandable image are sent the picture style wins.
                    notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(expandableImage));
                }
            }

            // Add visibility secret (this will hide the notification if the user set his device as ‘screen is locked’)
            notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_SECRET);

            Intent intent = new Intent(ChatApplication.getContext(), MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Opens MainActivity, with CLEAR_TOP removing activities above an existing instance;
            // FLAG_ONE_SHOT lets the pending intent fire only once.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
            notificationBuilder.setContentIntent(pendingIntent);

            // Posted under the random id, with auto-cancel removing it once tapped.
            notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void setupChannels() {
        CharSequence adminChannelName = getString(R.string.default_notification_channel_name);
        // Uses the same string resource as the builder's channel id, at default importance.
        NotificationChannel adminChannel = new NotificationChannel(getString(R.string.default_notification_channel_id), adminChannelName, NotificationManager.IMPORTANCE_DEFAULT);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(adminChannel);
        }
    }

    /**
     * Transform an Url into a Bitmap object.
     *
     * @param strUrl Image Url to be transformed
     * @return Transformed Bitmap
     */
    private Bitmap getBitmapfromUrl(String strUrl) {
        // Empty or null URLs return null at once without opening a connection.
        if (!TextUtils.isEmpty(strUrl)) {
            try {
                URL url = new URL(strUrl);
                // The connection is wrapped for Firebase Performance monitoring and cast back to
                // HttpURLConnection; a URL that does not yield an HTTP connection throws here and
                // ends in the catch.
                HttpURLConnection connection = (HttpURLConnection) (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                // decodeStream returns null when the bytes are not a decodable image, which
                // callers treat like a failed download.
                return BitmapFactory.decodeStream(input);
            } catch (Exception e) {
                // Any failure, such as a malformed URL, an I/O error or a bad cast, is logged and
                // turned into null.
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }
}
