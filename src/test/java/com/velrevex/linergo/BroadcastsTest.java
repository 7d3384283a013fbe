/*
 * Checks the app's two broadcast receivers through Robolectric. A GCM receive intent must start
 * GcmIntentService, which posts a notification, and an install referrer must store its source and
 * prefill the registration dialog. push builds the GCM intent, delivers it, runs the service by
 * hand and checks that the wake lock was released before it returns the posted notifications.
 */
package com.velrevex.linergo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.content.SharedPreferences;

import com.velrevex.linergo.notification.GcmIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BroadcastsTest {

    /** Sends a GCM broadcast, runs the service it starts and returns the notifications posted. */
    private static List<Notification> push(String messageType, String body) {
        Application app = RuntimeEnvironment.getApplication();
        // setPackage makes the broadcast explicit to this app, so the receiver declared by the app
        // gets it.
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
        gcm.putExtra("from", "sender");
        if (messageType != null)
            gcm.putExtra("message_type", messageType);
        if (body != null)
            gcm.putExtra("gcm.notification.body", body);
        app.sendBroadcast(gcm);
        // Broadcast delivery is posted to the main looper, and idling it lets the receiver run and
        // start its service.
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        // The receiver must have started GcmIntentService. Its intent is then replayed through
        // handleIntent, because Robolectric only records started services and does not run them.
        assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildIntentService(GcmIntentService.class, service).handleIntent();
        // The wake lock taken for the service must no longer be held once the service has handled
        // the intent.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertFalse(wakeLock.isHeld());
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void gcmMessagesPostTheReminderThatOpensTheApp() {
        // The deleted-messages and send-error types post nothing, even when a body is present.
        assertTrue(push("deleted_messages", "x").isEmpty());
        assertTrue(push("send_error", "x").isEmpty());

        // With no message type the body becomes the notification text, and tapping the
        // notification opens the main activity.
        Notification notification = push(null, "Передайте показания до 25 числа").get(0);
        assertEquals("Передайте показания до 25 числа", shadowOf(notification).getContentText());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity_.class.getName(), tap.getComponent().getClassName());

        // A gcm type without a body falls back to the app's default reminder text.
        notification = push("gcm", null).get(0);
        assertEquals("Пора подать показания счетчиков", shadowOf(notification).getContentText());
    }

    @Test
    public void installReferrerPrefillsTheRegistration() {
        Application app = RuntimeEnvironment.getApplication();
        // The referrer is split at the slash: src is saved as the statistic preference, and
        // code=12&account=7 later fills the registration fields.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "src/code=12&account=7"));
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals("src", prefs.getString("statistic", null));

        // A fresh main activity shows the registration dialog, and its first two fields must hold
        // the referrer's code and account.
        Robolectric.buildActivity(MainActivity_.class).setup();
        assertEquals("12", TestSupport.dialogFields().get(0).getText().toString());
        assertEquals("7", TestSupport.dialogFields().get(1).getText().toString());
    }
}
