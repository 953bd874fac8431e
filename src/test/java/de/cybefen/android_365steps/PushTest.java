/*
 * Checks under Robolectric the push path. A GCM message intent resolves to GcmListener and starts
 * ArticleService. After that the article cache is written, and a notification for that article is
 * posted when the message carries notify and the notification setting is on. deliver builds and
 * hands over each message, and TestFeed.await pumps the main looper while the app's own threads
 * work. The last two tests check that MainActivity starts RegistrationIntentService only when a
 * Play services package is installed; otherwise it shows an error dialog and finishes on a
 * cancelled recovery.
 */
package de.cybefen.android_365steps;

import static de.cybefen.android_365steps.DetailTest.nextStarted;
import static de.cybefen.android_365steps.TestFeed.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.common.GooglePlayServicesUtil;

import de.cybefen.android_365steps.ArticleAPI.ArticleService;
import de.cybefen.android_365steps.detail.DetailLauncher;
import de.cybefen.android_365steps.gcm.GcmListener;
import de.cybefen.android_365steps.gcm.RegistrationIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Push messages and push registration. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadowed below to read posted notifications back by id; delivering article "2" is followed
     * by looking up notification 2.
     */
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);

    /** Delivers a GCM message for an article as the GCM host does, to the service that the manifest names. */
    private void deliver(String id, boolean notify) {
        // The action, package and extras shape the intent like one from the GCM host, and the id
        // extra picks the article.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("from", "000000000000").putExtra("message", "Neuer Beitrag").putExtra("id", id);
        // Without this extra the message is expected to post nothing, as the second test checks.
        if (notify) message.putExtra("notify", "1");
        // Fails if the manifest's intent filter no longer routes this action to GcmListener.
        assertEquals(GcmListener.class.getName(), app.getPackageManager().resolveService(message, 0).serviceInfo.name);
        // Runs onStartCommand with the message, as the system would when starting the service.
        Robolectric.buildService(GcmListener.class, message).create().startCommand(0, 1);
        // getNextStartedService also takes the intent off the queue, so each delivery checks its
        // own ArticleService start.
        assertEquals(ArticleService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void notifyMessageSyncsAndPostsNotificationThatOpensArticle() throws Exception {
        deliver("2", true);
        // The sync and the notification happen off the test thread, so await pumps the looper
        // until notification 2 appears, for up to 400 rounds of 50 ms.
        await(() -> shadowOf(notifications).getNotification(2) != null);
        Notification n = shadowOf(notifications).getNotification(2);
        assertEquals("Ein Glas Wasser", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Trinken nicht vergessen.", n.extras.getString(Notification.EXTRA_TEXT));
        Notification page = new NotificationCompat.WearableExtender(n).getPages().get(0);
        assertEquals("Ein Tipp zu : Beginne den Tag mit einem Glas Wasser.", page.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(R.drawable.ic_stat_steps_logo_iii_tab_bar, n.getSmallIcon().getResId());
        // After the sync, the cached articles file holds the whole feed list.
        assertEquals(TestFeed.articles(), TestFeed.read(app, "articles"));

        // A later notification for another article leaves this one's tap on its own article.
        deliver("3", true);
        await(() -> shadowOf(notifications).getNotification(3) != null);
        // The content intent is a PendingIntent, and its saved intent is what a tap would launch.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        // This would show article 3's title if posting notification 3 had replaced the extras of
        // the first notification's intent.
        assertEquals("Ein Glas Wasser", nextStarted(main, DetailLauncher.class).getStringExtra("title"));
    }

    @Test
    public void withoutNotifyOrWithNotificationsOffNothingIsPosted() throws Exception {
        deliver("2", false);
        // Turning the setting off between deliveries tests each reason alone: the first message
        // lacks notify, and the second has it while notifications are off.
        MainActivity.setNotificationSetting(app, false);
        deliver("2", true);
        // An absent notification can't be awaited, so the test waits a fixed 500 ms for the app's
        // threads, then runs pending main looper work before checking.
        Thread.sleep(500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void withPlayServicesMainActivityRegistersForPush() throws Exception {
        PackageInfo gms = new PackageInfo();
        gms.packageName = GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_PACKAGE;
        // With this package installed, isGooglePlayServicesAvailable reports success during
        // MainActivity's setup.
        shadowOf(app.getPackageManager()).installPackage(gms);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent registration = shadowOf(main).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), registration.getComponent().getClassName());
        // The activity only queued the registration intent, so it is started here by hand.
        Robolectric.buildService(RegistrationIntentService.class, registration).create().startCommand(0, 1);
        // Passes once registration has stored sentTokenToServer as true in the default
        // preferences.
        await(() -> PreferenceManager.getDefaultSharedPreferences(app).getBoolean("sentTokenToServer", false));
    }

    @Test
    public void withoutPlayServicesErrorDialogAndCancelledRecoveryFinishes() {
        // No Play services package is installed, so setup shows the error dialog instead of
        // starting registration.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(main).getNextStartedService());
        // Simulates the user backing out of the recovery that the dialog offers.
        main.onActivityResult(MainActivity.REQUEST_CODE_RECOVER_PLAY_SERVICES, Activity.RESULT_CANCELED, null);
        assertEquals("Google Play Services must be installed.", ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
    }
}
