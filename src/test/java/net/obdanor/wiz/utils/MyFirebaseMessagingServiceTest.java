/*
 * Robolectric tests that hand RemoteMessages to MyFirebaseMessagingService.onMessageReceived and
 * read what it posts from the shadow NotificationManager. push builds each message from the bundle
 * keys a delivered FCM message carries. posted requires exactly one notification, so each test
 * pushes once. One test follows a tap on the notification through SplashActivity and
 * AdSplashActivity into MainActivity, and checks that the message body is shown there in a dialog.
 */
package net.obdanor.wiz.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import net.obdanor.wiz.TestNetwork;
import net.obdanor.wiz.activities.AdSplashActivity;
import net.obdanor.wiz.activities.MainActivity;
import net.obdanor.wiz.activities.SplashActivity;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    private NotificationManager notifications;

    @Before
    public void setUp() {
        notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Delivers a push as the FCM host would: a RemoteMessage made from the message's bundle.
     */
    private static void push(String title, String body, String url) {
        Bundle bundle = new Bundle();
        // "gcm.n.e" set to "1" makes RemoteMessage treat the bundle as a notification message, so
        // getNotification() is non-null. With a null title and body it is left out, and the
        // message is data-only.
        if (title != null || body != null) bundle.putString("gcm.n.e", "1");
        if (title != null) bundle.putString("gcm.n.title", title);
        if (body != null) bundle.putString("gcm.n.body", body);
        if (url != null) bundle.putString("url", url);
        // A fresh service is created for each push, and onMessageReceived is called on it
        // directly.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(bundle));
    }

    private Notification posted() {
        List<Notification> all = shadowOf(notifications).getAllNotifications();
        assertEquals(1, all.size());
        return all.get(0);
    }

    @Test
    public void tappingAPushOpensTheAppAndShowsTheMessage() {
        TestNetwork.offline();
        // This test does not share WebTabsTest's setUp, so it stores the same two flags itself
        // before MainActivity is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("first_time_firebase", false).putBoolean("tutorial_shown", true).commit();
        push("Agenda", "Jazz night at the old port", null);
        Notification notification = posted();
        // Posting on "default_channel" requires that channel to exist, so its creation is checked
        // too.
        assertEquals("default_channel", notification.getChannelId());
        assertNotNull(notifications.getNotificationChannel("default_channel"));
        assertEquals("Agenda", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Jazz night at the old port", notification.extras.getString(Notification.EXTRA_TEXT));

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, tap).setup().get();
        // Advancing the main looper clock runs the splash screens' delayed launches. Each next
        // activity is built from the intent the previous one started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        AdSplashActivity ad = Robolectric.buildActivity(AdSplashActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        Robolectric.buildActivity(MainActivity.class, shadowOf(ad).getNextStartedActivity()).setup();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Jazz night at the old port", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void anEmptyTitleFallsBackToTheAppName() {
        // An empty title counts as missing, and the title "Wiz Guide" is used instead.
        push("", "Market today", null);
        assertEquals("Wiz Guide", posted().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void aDataOnlyMessageWithAUrlPostsOneThatCarriesTheUrl() {
        // A message with only a "url" still posts a notification. Its tap intent carries the
        // address as the "url" extra that MainActivity reads.
        push(null, null, "https://portal.example/news/1");
        Intent tap = shadowOf(posted().contentIntent).getSavedIntent();
        assertEquals("https://portal.example/news/1", tap.getStringExtra("url"));
    }

    @Test
    public void aMessageWithNothingInItPostsNone() {
        // With no title, body or url, nothing is posted.
        push(null, null, null);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }
}
