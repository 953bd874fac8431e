/*
 * Robolectric tests of BitmapLoaderV2 showing an image from a cache-file path. Native graphics is
 * used so that bitmaps keep real pixels. Each test image is a one-colour PNG written to a temp
 * file, and its file URI is given to ArticleAdapter.getCacheFile as the image URL. The colour
 * shown then tells whether the cache file or the downloaded URL was used. load starts a load and
 * waits until the ImageView shows a bitmap.
 */
package de.cybefen.android_365steps;

import static de.cybefen.android_365steps.TestFeed.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import de.cybefen.android_365steps.ArticleAPI.ArticleAdapter;
import de.cybefen.android_365steps.ArticleAPI.BitmapLoaderV2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** Loading an article image with BitmapLoaderV2 and MainActivity's memory cache. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLoadTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** A small PNG of one colour made here. */
    private static File png(int color) throws Exception {
        // The image is 40 by 20 pixels, which the later width check of 40 matches.
        Bitmap image = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        image.eraseColor(color);
        File f = File.createTempFile("image", ".png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            // PNG is lossless, so the colours read back exactly.
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /** Loads the image as the app does and returns the bitmap that the ImageView shows. */
    private Bitmap load(File cacheFile) throws Exception {
        ImageView view = new ImageView(app);
        new BitmapLoaderV2(view).loadBitmap(view, null, cacheFile.getPath(), "title", "real title");
        // The drawable is set after loadBitmap returns, so the test waits for a BitmapDrawable
        // that has a bitmap.
        await(() -> view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap() != null);
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void imageShowsFromCacheFileOrDownloadedFromItsUrl() throws Exception {
        // The cached file is shown as it is, not downloaded again from its URL's blue image.
        File present = ArticleAdapter.getCacheFile(png(Color.BLUE).toURI().toString(), app);
        // The cache file for the blue image's URL is filled with a red bitmap; a red pixel at (5,
        // 5) then shows the file was used instead of the URL.
        ArticleAdapter.cacheBitmap(present, BitmapFactory.decodeFile(png(Color.RED).getPath()), app);
        assertEquals(Color.RED, load(present).getPixel(5, 5));

        // No cache file exists for this red image's URL, so the loader has to fetch it, show it at
        // its full 40-pixel width and write the cache file.
        File missing = ArticleAdapter.getCacheFile(png(Color.RED).toURI().toString(), app);
        Bitmap shown = load(missing);
        assertEquals(40, shown.getWidth());
        assertEquals(Color.RED, shown.getPixel(5, 5));
        assertTrue(missing.exists());
    }

    @Test
    public void imageThatCanNeitherBeReadNorDownloadedCrashesNothing() throws Exception {
        Throwable[] crash = new Throwable[1];
        // A crash on a loader thread would go uncaught; recording it in this handler lets the test
        // fail on it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            // Neither this cache file nor its URL yields an image, so both sources fail.
            File missing = ArticleAdapter.getCacheFile("https://api.dailywalk.example/img/none.png", app);
            ImageView view = new ImageView(app);
            new BitmapLoaderV2(view).loadBitmap(view, null, missing.getPath(), "title", "real title");
            // Loads run one after another, so the first has ended once this one shows.
            load(png(Color.RED));
        } finally {
            // The global handler is reset so later tests get the default crash behaviour.
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
        assertNull(crash[0]);
    }

    @Test
    public void secondLoadOfSamePathComesFromMemoryCache() throws Exception {
        File file = ArticleAdapter.getCacheFile(png(Color.RED).toURI().toString(), app);
        Bitmap first = load(file);
        ImageView again = new ImageView(app);
        new BitmapLoaderV2(again).loadBitmap(again, null, file.getPath(), "title", "real title");
        // Nothing is awaited here: the memory-cache hit sets the drawable during loadBitmap, and
        // assertSame requires the very bitmap of the first load.
        assertSame(first, ((BitmapDrawable) again.getDrawable()).getBitmap());
    }
}
