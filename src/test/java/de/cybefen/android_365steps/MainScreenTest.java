/*
 * Robolectric tests of the main screen built over seeded article and archive caches, with native
 * graphics so that drawn pixels are real. The first test reads the tab strip labels and visits
 * each of the four pager pages, idling the looper so each list is laid out. It then compares card
 * titles, draws the decor view to check one action-bar pixel and saves the image. tab and
 * cardTitles, shared with other tests, find a tab fragment by its position argument and read the
 * titles of the laid-out cards.
 */
package de.cybefen.android_365steps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.astuetz.PagerSlidingTabStrip;
import com.google.gson.Gson;

import de.cybefen.android_365steps.ArticleAPI.Article;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * The app's start (README): MainActivity from the launcher intent, with cached articles and an
 * archive; prints the tabs and cards it shows and saves a screenshot to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {

    @Test
    public void mainScreenShowsCachedArticlesInFourTabs() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestFeed.write(context, "articles", TestFeed.articles());
        // The archive holds only article 12, so the archive tab must show exactly that one card.
        TestFeed.write(context, "archive", new LinkedList<>(Arrays.asList(TestFeed.article(12))));

        // The intent comes from the package manager, so the activity receives what the launcher
        // would send it.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) activity.findViewById(R.id.tabs);
        // The strip's first child is the row holding one TextView per tab.
        ViewGroup tabRow = (ViewGroup) tabs.getChildAt(0);
        List<String> tabTitles = new ArrayList<>();
        for (int i = 0; i < tabRow.getChildCount(); i++) tabTitles.add(((TextView) tabRow.getChildAt(i)).getText().toString());
        System.out.println("Tabs: " + tabTitles);
        assertEquals(Arrays.asList("Schritte", "News", "Events", "Archiv"), tabTitles);
        assertEquals(activity.getResources().getColor(R.color.app_color), tabs.getIndicatorColor());

        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        List<List<String>> cards = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // Switching pages without smooth scrolling and then idling lets each page's
            // RecyclerView lay out before its children are read.
            pager.setCurrentItem(i, false);
            shadowOf(Looper.getMainLooper()).idle();
            cards.add(cardTitles(activity, pager));
            System.out.println(tabTitles.get(i) + ": " + cards.get(i));
        }
        assertEquals(Arrays.asList("Treppe statt Aufzug", "Ein Glas Wasser", "Abendrunde"), cards.get(0));
        assertEquals(Arrays.asList("Neue Laufstrecke", "Schrittzähler im Test"), cards.get(1));
        assertEquals(Arrays.asList("Stadtlauf am Sonntag", "Wandertag"), cards.get(2));
        // The archived article also still appears among the news cards.
        assertEquals(Arrays.asList("Schrittzähler im Test"), cards.get(3));

        pager.setCurrentItem(0, false);
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        // changeColor gives the action bar the app colour too.
        assertEquals(activity.getResources().getColor(R.color.app_color), shot.getPixel(shot.getWidth() - 80, 2));
        // The path is relative, so the file lands in the target folder under the working
        // directory.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void stepWithoutDrawablesForItsCategoryOrDurationStillShowsItsCard() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Gson parses a step with a category and a duration that have no drawables; fields missing
        // from the JSON, such as text and image, stay null.
        Article step = new Gson().fromJson("{\"id\": 4, \"type\": \"365STEPS\", \"title\": \"Dehnen\", \"category\": \"dehnen\", \"duration\": \"9\"}", Article.class);
        TestFeed.write(context, "articles", new LinkedList<>(Arrays.asList(step)));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Dehnen"), cardTitles(activity, (ViewPager) activity.findViewById(R.id.pager)));
    }

    static CardFragment tab(MainActivity activity, int position) {
        for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Pager fragments are matched by their position argument, not by their index in the
            // manager's list.
            if (f.getArguments().getInt("position") == position) return (CardFragment) f;
        }
        throw new AssertionError("no tab " + position);
    }

    /** The titles of the cards that the current tab's list shows. */
    static List<String> cardTitles(MainActivity activity, ViewPager pager) {
        // Only children the RecyclerView has laid out are read, so cards scrolled off screen are
        // left out of the result.
        RecyclerView list = (RecyclerView) tab(activity, pager.getCurrentItem()).getView().findViewById(R.id.list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }
}
