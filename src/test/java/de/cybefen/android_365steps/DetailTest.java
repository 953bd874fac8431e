/*
 * Robolectric tests of DetailLauncher, started with intents built the way the app builds them;
 * each test begins with an empty in-memory archive. After an activity is built the main looper is
 * idled, so posted work such as fragment views and menus has run before any assertion.
 * TestFeed.await waits for results that arrive later, such as images and toasts. The helpers open,
 * launch and nextStarted are also used by LinkAndMenuTest.
 */
package de.cybefen.android_365steps;

import static de.cybefen.android_365steps.TestFeed.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import de.cybefen.android_365steps.ArticleAPI.Article;
import de.cybefen.android_365steps.ArticleAPI.ArticleProvider;
import de.cybefen.android_365steps.detail.DetailFragment;
import de.cybefen.android_365steps.detail.DetailLauncher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Map;

/** The detail screen: opening, archiving and sharing an article. */
@RunWith(RobolectricTestRunner.class)
public class DetailTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void emptyArchive() {
        // SAVE is a static list, so it is cleared here; otherwise an article archived in one test
        // would still count as archived in the next.
        ArticleProvider.SAVE.clear();
    }

    /** Opens the detail screen as a tap on the article's card does. */
    static DetailLauncher open(Article a) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), DetailLauncher.class);
        // The extras are the argument bundle from newInstance, so the launcher receives exactly
        // the keys the fragment reads: text, title, image and the article as JSON.
        i.putExtras(DetailFragment.newInstance(a.getText(), a.getTitle(), a.getImage(), a).getArguments());
        return launch(i);
    }

    static DetailLauncher launch(Intent i) {
        // setup runs the activity through create, start, resume and becoming visible; the idle
        // that follows runs anything those steps posted.
        DetailLauncher detail = Robolectric.buildActivity(DetailLauncher.class, i).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return detail;
    }

    static Intent nextStarted(Activity activity, Class<?> expected) {
        // getNextStartedActivity takes the intent off the shadow's queue, so successive calls see
        // successive starts.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void tapOnCardOpensArticleWithTitleAndScreenView() throws Exception {
        TestFeed.write(app, "articles", TestFeed.articles());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) MainScreenTest.tab(main, 0).getView().findViewById(R.id.list);
        // Child 1 is the second card of the steps tab, "Ein Glas Wasser", in the order
        // MainScreenTest lists them; the click goes to its header view.
        list.getChildAt(1).findViewById(R.id.header).performClick();

        // The click only records a start intent; launch builds the detail activity from that
        // intent, as the system would.
        DetailLauncher detail = launch(nextStarted(main, DetailLauncher.class));
        TextView text = (TextView) detail.findViewById(R.id.text);
        assertTrue(text.getText().toString().contains("Beginne den Tag mit einem Glas Wasser."));
        ImageView image = (ImageView) detail.findViewById(R.id.image);
        // The image arrives after onCreateView returns, so the test waits for a drawable rather
        // than checking at once.
        await(() -> image.getDrawable() != null);
        // The title is read from the action bar's custom view, not from the default title.
        TextView title = (TextView) detail.getActionBar().getCustomView().findViewById(R.id.title);
        assertEquals("Ein Glas Wasser", title.getText().toString());
        assertNotNull(title.getTypeface());
        // The first recorded hit's "&cd" value, the screen name parameter, must be the article
        // title.
        Map<String, String> hit = ((STEPSApplication) app).getTracker(STEPSApplication.TrackerName.APP_TRACKER).hits.get(0);
        assertEquals("Ein Glas Wasser", hit.get("&cd"));
    }

    @Test
    public void withoutTitleShowsNotAvailableAndStartsMain() {
        // An intent carrying only an id and no title is handled as an article that is no longer
        // there: a toast, a start of MainActivity, and the detail screen finishing.
        DetailLauncher detail = launch(new Intent(app, DetailLauncher.class).putExtra("id", 2));
        assertEquals("Der Artikel ist nicht mehr verfügbar.", ShadowToast.getTextOfLatestToast());
        nextStarted(detail, MainActivity.class);
        assertTrue(detail.isFinishing());
    }

    @Test
    public void archiveItemArchivesAndArchiveTabShowsItAfterRestart() throws Exception {
        Article article = TestFeed.article(2);
        DetailLauncher detail = open(article);
        shadowOf(detail).clickMenuItem(R.id.menu_archivate);
        // The toast is awaited because it may appear after the menu click has returned.
        await(() -> "Artikel archiviert.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Archivierung aufheben", shadowOf(detail).getOptionsMenu().findItem(R.id.menu_archivate).getTitle());
        // The archive file must now hold exactly this article; list equality compares articles by
        // id.
        assertEquals(Collections.singletonList(article), TestFeed.read(app, "archive"));

        // Clearing the in-memory archive makes the new MainActivity read it back from the file, as
        // after a restart.
        ArticleProvider.SAVE.clear();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // Page 3 is the archive tab.
        pager.setCurrentItem(3, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("Ein Glas Wasser"), MainScreenTest.cardTitles(main, pager));
    }

    @Test
    public void archivedArticleOpensWithUnarchiveItemThatRemovesIt() throws Exception {
        Article article = TestFeed.article(2);
        // Putting the article in SAVE before opening makes the menu start in its archived state.
        ArticleProvider.SAVE.add(article);
        DetailLauncher detail = open(article);
        assertEquals("Archivierung aufheben", shadowOf(detail).getOptionsMenu().findItem(R.id.menu_archivate).getTitle());
        shadowOf(detail).clickMenuItem(R.id.menu_archivate);
        await(() -> "Archivierung aufgehoben.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Archivieren", shadowOf(detail).getOptionsMenu().findItem(R.id.menu_archivate).getTitle());
        assertFalse(ArticleProvider.SAVE.contains(article));
        // Unarchiving must update both the in-memory list and the archive file.
        assertEquals(Collections.emptyList(), TestFeed.read(app, "archive"));
    }

    /** Shares the article through the share dialog's button and returns the chooser's text. */
    private static String share(DetailLauncher detail, DialogAction button) {
        shadowOf(detail).clickMenuItem(R.id.menu_item_share);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Artikel teilen...", dialog.getTitleView().getText().toString());
        // The two buttons choose different share texts; the resulting chooser wraps the send
        // intent whose text is returned.
        dialog.getActionButton(button).performClick();
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareDialogSharesLinkOrText() throws Exception {
        DetailLauncher detail = open(TestFeed.article(2));
        // The positive button shares the quoted title followed by the share link.
        assertEquals("»Ein Glas Wasser« https://share.dailywalk.example/art.php?id=2", share(detail, DialogAction.POSITIVE));
        // The negative button shares the article's plain text; it must hold the body sentence,
        // must not hold the checked word, and must end with the open-in-app line.
        String text = share(detail, DialogAction.NEGATIVE);
        assertTrue(text, text.contains("Beginne den Tag mit einem Glas Wasser."));
        assertFalse(text, text.contains("ernaehrung"));
        assertTrue(text, text.endsWith("\nIn der App öffnen: https://share.dailywalk.example/art.php?id=2"));
    }
}
