/*
 * Receives push messages handed over by GcmBroadcastReceiver and runs them on the IntentService
 * worker thread. Ordinary data messages become a status-bar notification that opens MainActivity_.
 * Send-error and deleted message types are recognised but produce nothing. After handling, the
 * wake lock that the receiver took for the intent is released through completeWakefulIntent.
 */
package com.velrevex.linergo.notification;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.velrevex.linergo.MainActivity_;
import com.velrevex.linergo.R;
import com.velrevex.linergo.utils.StringUtils;

public class GcmIntentService extends IntentService {

    public static final String TAG = "CounterApp";
    /**
     * Every notification is posted under this same id, so a newer message replaces the one already
     * shown instead of adding a second entry.
     */
    public static final int    NOTIFICATION_ID = 1;

    private NotificationManager mNotificationManager;
    NotificationCompat.Builder  builder;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An empty bundle skips all message handling, but execution still falls through to the
        // wake lock release at the end.
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);
        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            /**
             * Filter messages based on message type; only regular GCM
             * messages produce a notification, everything else is ignored.
             */

            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
                    .equals(messageType)) {

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                    .equals(messageType)) {
                Log.i(TAG, "Completed work @ " + SystemClock.elapsedRealtime());
                // Post notification of received message.
                sendNotification(extras);
                Log.i(TAG, "Received: " + extras.toString());
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);

    }

    /**
     * Takes the text from the "gcm.notification.body" extra and uses a fixed reminder text when
     * that extra is missing or empty. The same text is set both as the collapsed content text and
     * as the BigTextStyle text, so long messages are readable when the notification is expanded.
     */
    private void sendNotification(Bundle msg) {
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent resultIntent = new Intent(this, MainActivity_.class);
        // Request code 0 and flags 0 make repeated calls reuse a matching existing PendingIntent
        // rather than creating a distinct one per message.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(this, 0, resultIntent, 0);

        String message = msg.getString("gcm.notification.body");
        String messageText = StringUtils.isEmpty(message) ? "Пора подать показания счетчиков" : message;
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.notification)
                        .setContentTitle("Linergo")
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(messageText))
                        .setContentText(messageText);

        mBuilder.setContentIntent(resultPendingIntent);
        // Posting with the shared NOTIFICATION_ID overwrites any earlier notification from this
        // service.
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

}
