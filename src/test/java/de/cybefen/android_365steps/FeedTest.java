/*
 * Robolectric tests that fetch the feed from the replacement server. They cover a pull to refresh
 * on a tab, a refresh whose activity is destroyed before it ends, a download that returns
 * non-JSON, and the boot broadcast that starts ArticleService. Each test first seeds the
 * "articles" cache with TestFeed.write. It then waits, by polling the cache file or the views, for
 * the background download to land. ArticleProvider's static lists are the shared state the tests
 * read to see what the tabs hold.
 */
package de.cybefen.android_365steps;

import static de.cybefen.android_365steps.TestFeed.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;

import de.cybefen.android_365steps.ArticleAPI.Article;
import de.cybefen.android_365steps.ArticleAPI.ArticleAdapter;
import de.cybefen.android_365steps.ArticleAPI.ArticleProvider;
import de.cybefen.android_365steps.ArticleAPI.ArticleService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/** Refreshing a tab and the background sync against the feed replacement. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the main screen with only article 3 cached and pulls down its news tab. */
    private MainActivity startAndSwipeNews() throws Exception {
        // With only article 3, a steps article, in the cache, the news tab starts with just its
        // "Keine Beiträge" placeholder card.
        TestFeed.write(app, "articles", new LinkedList<>(Collections.singletonList(TestFeed.article(3))));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        // What the user's swipe does: the indicator spins and the tab's listener is called.
        CardFragment tab = MainScreenTest.tab(activity, 1);
        SwipeRefreshLayout layout = (SwipeRefreshLayout) tab.getView();
        layout.setRefreshing(true);
        tab.onRefresh();
        // The indicator turning off marks the refresh as finished; failedDownloadKeepsCacheAndTabs
        // relies on this happening after a failure too.
        await(() -> !layout.isRefreshing());
        return activity;
    }

    @Test
    public void swipeDownloadsFeedIntoCacheAndTabs() throws Exception {
        MainActivity activity = startAndSwipeNews();
        // The whole feed now replaces the single cached article.
        assertEquals(TestFeed.articles(), TestFeed.read(app, "articles"));
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // The pager is still on page 1 from the helper, so these are the news cards.
        assertEquals(Arrays.asList("Neue Laufstrecke", "Schrittzähler im Test"), MainScreenTest.cardTitles(activity, pager));
        // The neighbouring tab, kept alive by the pager, shows the new list too.
        pager.setCurrentItem(0, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Treppe statt Aufzug", MainScreenTest.cardTitles(activity, pager).get(0));
    }

    @Test
    public void refreshStoresFeedAfterItsTabClosedAndChangesListsOnlyOnUiThread() throws Exception {
        // Article 1 alone is cached, so STEPS holds only it until a refreshed list is applied.
        TestFeed.write(app, "articles", new LinkedList<>(Collections.singletonList(TestFeed.article(1))));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        CardFragment tab = MainScreenTest.tab(main.get(), 0);
        ((SwipeRefreshLayout) tab.getView()).setRefreshing(true);
        tab.onRefresh();
        // The activity is torn down right after the refresh starts, so the download has to finish
        // without its tab.
        main.pause().stop().destroy();
        List<Article> feed = TestFeed.articles();
        // Polls the cache file up to 400 times, 50 ms apart (about 20 seconds), without idling the
        // main looper.
        for (int i = 0; i < 400 && !feed.equals(TestFeed.read(app, "articles")); i++) Thread.sleep(50);
        // The tabs lay their lists out on the UI thread, which has not run since.
        Thread.sleep(200);
        // STEPS must still hold only the cached article, because the new list may only be swapped
        // in on the UI thread.
        assertEquals(Collections.singletonList(TestFeed.article(1)), ArticleProvider.STEPS);
        // Afterwards the three step articles of the feed must arrive.
        await(() -> ArticleProvider.STEPS.size() == 3);
    }

    @Test
    public void failedDownloadKeepsCacheAndTabs() throws Exception {
        File notJson = File.createTempFile("feed", ".txt");
        Files.write(notJson.toPath(), "kein JSON".getBytes("UTF-8"));
        // The feed.data property makes the server return text that is not JSON; it is cleared in
        // finally so later tests get the normal feed.
        System.setProperty("feed.data", notJson.getPath());
        try {
            startAndSwipeNews();
        } finally {
            System.clearProperty("feed.data");
        }
        // After the failed download, the cache file and STEPS must both still hold only article 3.
        assertEquals(Collections.singletonList(TestFeed.article(3)), TestFeed.read(app, "articles"));
        assertEquals(Collections.singletonList(TestFeed.article(3)), ArticleProvider.STEPS);
        // The news tab keeps only its placeholder card, since article 3 is not a news article.
        assertEquals(1, ArticleProvider.NEWS.size());
        assertEquals("Keine Beiträge", ArticleProvider.NEWS.get(0).getTitle());
    }

    @Test
    public void broadcastSyncsFeedAndDeletesCachedImages() throws Exception {
        TestFeed.write(app, "articles", new LinkedList<>(Collections.singletonList(TestFeed.article(1))));
        // An empty cache file for an image URL is created so the test can check that the sync
        // deletes cached images.
        File image = ArticleAdapter.getCacheFile("https://api.dailywalk.example/img/news.png", app);
        new FileOutputStream(image).close();

        // Robolectric only records service starts, so the test reads the requested intent and
        // builds and starts ArticleService itself.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ArticleService.class.getName(), started.getComponent().getClassName());
        // startCommand(0, 1) passes no flags and start id 1.
        Robolectric.buildService(ArticleService.class, started).create().startCommand(0, 1);

        List<Article> feed = TestFeed.articles();
        await(() -> feed.equals(TestFeed.read(app, "articles")));
        assertFalse(image.exists());
    }
}
