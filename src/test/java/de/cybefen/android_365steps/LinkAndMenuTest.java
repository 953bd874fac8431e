/*
 * Robolectric tests of how MainActivity handles an incoming article link and two main-menu items.
 * A link is first resolved through the package manager, so the manifest's filter is checked, and
 * MainActivity is then built with the VIEW intent over the cached full feed. The settings tests
 * drive the notification dialog and check the nonotify marker file. The privacy test follows the
 * started intent into DetailLauncher and inspects its WebView.
 */
package de.cybefen.android_365steps;

import static de.cybefen.android_365steps.DetailTest.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import de.cybefen.android_365steps.detail.DetailLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Opening a shared link and the main menu. */
@RunWith(RobolectricTestRunner.class)
public class LinkAndMenuTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Opens the link as the system does: with the activity that the manifest's filters pick. */
    private MainActivity openLink(String link) throws Exception {
        TestFeed.write(app, "articles", TestFeed.articles());
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        // Fails if the manifest's browsable filter sends this link to any other activity.
        assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        return Robolectric.buildActivity(MainActivity.class, view).setup().get();
    }

    @Test
    public void sharedLinkOpensCachedArticle() throws Exception {
        // Id 21 is in the cached feed, so the detail screen starts with that article's title.
        MainActivity main = openLink("https://share.dailywalk.example/art.php?id=21");
        assertEquals("Stadtlauf am Sonntag", nextStarted(main, DetailLauncher.class).getStringExtra("title"));
    }

    @Test
    public void linkWithoutNumericIdOrUnknownIdShowsNotFound() throws Exception {
        // A non-numeric id and an id missing from the feed must both end with the same toast and
        // no started activity.
        for (String link : new String[] {"https://share.dailywalk.example/art.php?id=abc", "https://share.dailywalk.example/art.php?id=99"}) {
            MainActivity main = openLink(link);
            assertEquals("Der Artikle konnte nicht gefunden werden.", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(main).getNextStartedActivity());
        }
    }

    /** Opens the settings dialog from the main menu and presses a button. */
    private static void settings(MainActivity main, String expectedTitle, DialogAction button) {
        shadowOf(main).clickMenuItem(R.id.action_settings);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(expectedTitle, dialog.getTitleView().getText().toString());
        dialog.getActionButton(button).performClick();
    }

    @Test
    public void settingsDialogTurnsNotificationsOffAndOn() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Notifications count as off exactly while this file exists in the app's files directory.
        File marker = new File(app.getFilesDir(), "nonotify");
        // The negative button turns notifications off, and the dialog title shows the state it
        // starts from.
        settings(main, "Benachrichtigungen: Aktiv", DialogAction.NEGATIVE);
        assertTrue(marker.exists());
        assertFalse(MainActivity.isNotificationEnabled(app));
        assertEquals("Benachrichtigungen werden nun nicht mehr angezeigt.", ShadowToast.getTextOfLatestToast());
        // The neutral button leaves the off state as it is.
        settings(main, "Benachrichtigungen: Deaktiviert", DialogAction.NEUTRAL);
        assertTrue(marker.exists());
        // The positive button turns notifications back on by removing the marker.
        settings(main, "Benachrichtigungen: Deaktiviert", DialogAction.POSITIVE);
        assertFalse(marker.exists());
        assertTrue(MainActivity.isNotificationEnabled(app));
    }

    @Test
    public void privacyItemLoadsPageInDetailScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.privacy);
        DetailLauncher detail = DetailTest.launch(nextStarted(main, DetailLauncher.class));
        // The view of the first fragment must be the WebView that the page form of DetailFragment
        // creates.
        WebView web = (WebView) detail.getSupportFragmentManager().getFragments().get(0).getView();
        // The WebView must have loaded the privacy page's address, so the detail screen received
        // the load prefix followed by that address.
        assertEquals("http://dailywalk.example/privacy.html", shadowOf(web).getLastLoadedUrl());
    }
}
