/*
 * Receives Firebase Cloud Messaging data messages, shows each one as a system notification, and
 * adds it to a history of notices kept in shared preferences. onMessageReceived reads the payload
 * keys, builds an optional deep-link Uri and calls sendNotification. sendNotification makes sure
 * the notification channel exists on Android O and later before it posts. Tapping a notification
 * opens the deep link when one was sent, and the splash screen otherwise. The history is a single
 * string that grows by one record for each message.
 */
package com.cytalix.fantasy;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.cytalix.fantasy.components.PublicSettings;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Date;
import java.util.Map;

public class EPLGcmListenerService extends FirebaseMessagingService {

    public static final int NOTIFICATION_ID = 1;
    private final String CHANNEL_ID = "cytalix";

    private NotificationManager mNotificationManager;
    Notification.Builder builder;
    private static final String TAG = "EPLGcmListenerService";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        remoteMessage.getFrom();
        Map<String, String> data = remoteMessage.getData();

        // Only data payloads are handled. A message with empty data shows nothing and stores
        // nothing.
        if (!data.isEmpty()) {
            // A missing key becomes an empty string, so every stored record always has all four
            // fields.
            String message = data.containsKey("message") ? data.get("message") : "";
            String contentTitle = data.containsKey("contentTitle") ? data.get("contentTitle") : "";
            String contentText = data.containsKey("contentText") ? data.get("contentText") : "";
            String link = data.containsKey("page") ? data.get("page") : "";
            String expireIn = data.containsKey("expireIn") ? data.get("expireIn") : "";

            Uri webpage = null;
            // The deep link is built from the app's scheme resource, "://" and the page value,
            // e.g. page "team/5" gives <scheme>://team/5. With no page, the notification opens the
            // splash screen.
            if(!TextUtils.isEmpty(link))
                webpage = Uri.parse(getString(R.string.deeplink_protocol_scheme) + "://" + link);
            sendNotification(message, contentTitle, webpage);

            Log.i(TAG, "Received: " + message);

            // Stored notices are separated by "__p__", their fields by "__d__"
            String notifications = PublicSettings.getSharedPreferenseString("notifications", "", getApplicationContext());
            // The record separator goes only between records, so the first notice has none. A
            // second notice turns "T1__d__M1__d__C1__d__E1" into
            // "T1__d__M1__d__C1__d__E1__p__T2__d__…".
            if (!TextUtils.isEmpty(notifications)) {
                notifications += "__p__";
            }
            // Fields are always stored in this order: title, message, content text, expiry.
            notifications += contentTitle + "__d__" + message + "__d__" + contentText + "__d__" + expireIn;
            PublicSettings.setSharedPreferenseString("notifications", notifications, getApplicationContext());

        }
    }

    private void createNotificationChannel() {
        // Notification channels exist only from API 26 onwards. Older devices skip this step, and
        // the builder's channel id has no effect there.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Initialize NotificationChannel
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = notificationManager.getNotificationChannel(CHANNEL_ID);
            // Once the channel exists, later calls return here, so its settings are only set the
            // first time it is created.
            if(channel!=null) {
                return;
            }

            CharSequence name = "EPL Manager Fantasy";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            channel = new NotificationChannel(CHANNEL_ID, name, importance);


            channel.setDescription("EPL Notifications");
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Create and show a simple notification containing the received message.
     *
     * @param message message received.
     */
    private void sendNotification(String message, String contentTitle, Uri link) {

        createNotificationChannel();

        // The channel is ensured before this null check, so an early return still leaves the
        // channel in place.
        mNotificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        if(message == null)
            return;

        // The default tap action opens the splash screen. It is replaced below when a deep link
        // was parsed.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, SplashScreen.class), 0);

        try {

            // If building the view intent throws, the splash-screen intent stays in place.
            if(link != null) {
                Log.i("Notification", "Uri scheme: " + link.getScheme() + "; Uri host: " +  link.getHost());
                contentIntent = PendingIntent.getActivity(this, 0,
                        new Intent(Intent.ACTION_VIEW, link), 0);
            }

        } catch (Exception e) {

        }

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setSmallIcon(R.drawable.logo_16_x_16)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(),
                                R.drawable.ic_launcher))
                        .setContentTitle(contentTitle)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(message))
                        .setAutoCancel(true)
                        .setSound(alarmSound)
                        .setContentText(message)
                        .setColor(getResources().getColor(R.color.twilight_blue))
                ;

        mBuilder.setContentIntent(contentIntent);
        // The id comes from the current time, e.g. 1234567890123 ms % 1000000000 = 567890123. Each
        // message therefore gets its own notification instead of replacing the last one, and
        // because the value stays below 10^9 it fits in an int.
        mNotificationManager.notify((int) (new Date().getTime() % 1000000000L), mBuilder.build());
    }

}
