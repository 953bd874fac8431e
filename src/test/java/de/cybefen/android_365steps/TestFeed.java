package de.cybefen.android_365steps;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.cybefen.android_365steps.ArticleAPI.Article;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The feed replacement's data as the app's Articles, and the app's cache files written from it. */
public class TestFeed {

    public static LinkedList<Article> articles() throws IOException {
        String json = new String(Files.readAllBytes(Paths.get("stubs/feed/get365.json")), "UTF-8");
        return new Gson().fromJson(json, new TypeToken<LinkedList<Article>>() {}.getType());
    }

    public static Article article(int id) throws IOException {
        for (Article a : articles()) if (a.getId() == id) return a;
        throw new IllegalArgumentException("no article " + id);
    }

    /** Writes a list as CardFragment and DetailLauncher write the "articles" and "archive" files. */
    public static void write(Context context, String file, LinkedList<Article> list) throws IOException {
        try (ObjectOutputStream os = new ObjectOutputStream(context.openFileOutput(file, Context.MODE_PRIVATE))) {
            os.writeObject(list);
        }
    }

    /** The list in a cache file, or null while it is missing or being written. */
    @SuppressWarnings("unchecked")
    public static List<Article> read(Context context, String file) {
        try (ObjectInputStream is = new ObjectInputStream(context.openFileInput(file))) {
            return (List<Article>) is.readObject();
        } catch (Exception e) {
            return null;
        }
    }

    /** Runs the main looper until the condition holds, while the app's own threads work. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        fail("timed out");
    }
}
