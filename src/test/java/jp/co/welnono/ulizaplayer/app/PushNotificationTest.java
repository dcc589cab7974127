/*
 * Drives UlizaMessagingService directly through onMessageReceived and onNewToken, using
 * RemoteMessage objects built from Bundles. With AllowNotification off, the test expects no
 * notification and no stored token. After Env.set turns it on, it checks the token saved under
 * FcmnotificationToken and the notification's channel, title and text. It then follows the tap:
 * the content intent opens MainActivity2, which forwards the launch extra as a VIEW intent that
 * resolves to MovieActivity. A second message checks that each notification's PendingIntent keeps
 * its own extras.
 */
package jp.co.welnono.ulizaplayer.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import jp.co.welnono.ulizaplayer.Env;
import jp.co.welnono.ulizaplayer.MainActivity2;
import jp.co.welnono.ulizaplayer.MovieActivity;
import jp.co.welnono.ulizaplayer.StandIn;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;

/**
 * FCM hands UlizaMessagingService a message or a new token (Firebase itself, which the
 * service would be started by, is not initialised under Robolectric).
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
    @Rule public StandIn standIn = new StandIn();

    /**
     * gcm.n.e, gcm.n.title and gcm.n.body are the messaging library's keys for a displayed
     * notification. launch and campaign travel as data and come back below as extras of the tap
     * intent.
     */
    private static RemoteMessage message(String title, String launch) {
        Bundle bundle = new Bundle();
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", title);
        bundle.putString("gcm.n.body", "New episode");
        bundle.putString("launch", launch);
        bundle.putString("campaign", "c7");
        return new RemoteMessage(bundle);
    }

    @Test
    public void messageShowsANotificationThatOpensItsLaunchUri() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowNotificationManager notifications =
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        UlizaMessagingService service = Robolectric.buildService(UlizaMessagingService.class).create().get();
        String launch = "ulizaplayer://localhost/v/a.m3u8";

        // AllowNotification is false in raw/application: nothing is shown, no token kept
        service.onMessageReceived(message("Hidden", launch));
        service.onNewToken("token-0");
        assertEquals(0, notifications.size());
        assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString("FcmnotificationToken", null));

        // Only after this does onNewToken keep the token, so the order of these two lines matters.
        Env.set(RemoteEnv.KEY_ALLOW_NOTIFICATION, true);
        service.onNewToken("token-1");
        assertEquals("token-1", PreferenceManager.getDefaultSharedPreferences(app).getString("FcmnotificationToken", null));
        service.onMessageReceived(message("News", launch));
        assertEquals(1, notifications.size());
        Notification notification = notifications.getAllNotifications().get(0);
        // The message names no channel, so it goes to the library's fallback channel.
        assertEquals("fcm_fallback_notification_channel", notification.getChannelId());
        assertEquals("News", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New episode", notification.extras.getString(Notification.EXTRA_TEXT));

        // tapping it opens the launcher with the data as extras; its launch extra opens the URI
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity2.class.getName(), tap.getComponent().getClassName());
        assertEquals("c7", tap.getStringExtra("campaign"));
        // setup runs the activity through its lifecycle, so MainActivity2 has already acted on the
        // launch extra and started the VIEW intent read next.
        MainActivity2 main = Robolectric.buildActivity(MainActivity2.class, tap).setup().get();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(launch, view.getDataString());
        // Resolving through the package manager shows the manifest routes this ulizaplayer URI to
        // MovieActivity.
        assertEquals(MovieActivity.class.getName(),
                view.resolveActivity(app.getPackageManager()).getClassName());

        // a second message before the first is tapped: each notification keeps its own data
        service.onMessageReceived(message("More", "ulizaplayer://localhost/v/b.m3u8"));
        assertEquals(2, notifications.size());
        // The first notification must still hold a.m3u8; a single PendingIntent updated in place
        // would make it read b.m3u8.
        assertEquals(launch, shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("launch"));
        // Found by title rather than by index, so the test does not depend on the order of
        // getAllNotifications.
        Notification second = notifications.getAllNotifications().stream()
                .filter(n -> "More".equals(n.extras.getString(Notification.EXTRA_TITLE))).findFirst().get();
        assertEquals("ulizaplayer://localhost/v/b.m3u8",
                shadowOf(second.contentIntent).getSavedIntent().getStringExtra("launch"));
    }
}
