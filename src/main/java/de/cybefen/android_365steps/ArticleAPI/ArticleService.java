/*
 * Fetches the article list as JSON, parses it with Gson into Article objects and saves it by Java
 * serialization in the private file "articles". Both entry points do this on a thread they start
 * themselves and write the new list even when the previous one cannot be read. When onHandleIntent
 * can read the previous list, it also deletes every file in the storage folder whose name lacks
 * "articles", which clears the image cache files from ArticleAdapter.getCacheFile. syncAndNotify
 * instead hands each fetched article whose id equals a NotificationTask's id to that task.
 */
package de.cybefen.android_365steps.ArticleAPI;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * onHandleIntent only starts a thread and returns, so the service's own handling does not wait for
 * the fetch or the file work.
 */
@Deprecated
public class ArticleService extends IntentService {


    /**
     * IntentService uses this name for its worker thread.
     */
    public ArticleService() {
        super("365 STEPS - Aktualisierungs Dienst");
    }

    @Override
    public void onHandleIntent(Intent intent) {

        new Thread(new Runnable() {
            @Override
            public void run() {

                Gson gson = new Gson();
                LinkedList<Article> articles = null;
                try {
                    // readUrl returns null on any I/O failure, Gson turns null input into null,
                    // and parse errors are caught here. In every such case the null check ends the
                    // run with no file touched.
                    articles = gson.fromJson(readUrl("https://api.feed-service.example/get365.php?rl=android"), new TypeToken<LinkedList<Article>>() {
                    }.getType());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (articles == null) return;

                // If the old list is missing or unreadable, the exception skips the image
                // deletion, but the finally block still saves the new list.
                try (FileInputStream input = getApplicationContext().openFileInput("articles");
                     ObjectInputStream instream = new ObjectInputStream(input)) {
                    List<Article> articles_old = (List<Article>) instream.readObject();

                    List<Article> articles_diff = new LinkedList<Article>();

                    final String path;
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        path = getApplicationContext().getExternalFilesDir(null).getAbsolutePath();
                    } else {
                        path = getApplicationContext().getFilesDir().getAbsolutePath();
                    }
                    // Every stored file except the article list is a cached image
                    List<File> files = Arrays.asList(new File(path).listFiles(new FileFilter() {
                        @Override
                        public boolean accept(File pathname) {
                            // When external storage is not mounted, the path is the internal files
                            // folder, which also holds the "articles" file; this case-insensitive
                            // check keeps that file.
                            if (pathname.getName().toLowerCase().contains("articles")) {
                                return false;
                            }
                            return true;
                        }

                    }));
                    for (Article art : articles)
                        if (!articles_old.contains(art)) articles_diff.add(art);
                    for (File f : files) {
                        Log.i("IMGCACHE", "Deleted:" + f.getName());
                        f.delete();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {


                        // Replaces the saved list. Article must be Serializable, or writeObject
                        // throws NotSerializableException, which is caught below as an
                        // IOException.
                        FileOutputStream fos = getApplicationContext().openFileOutput("articles", Context.MODE_PRIVATE);
                        ObjectOutputStream oos = new ObjectOutputStream(fos);

                        oos.writeObject(articles);

                        oos.close();
                        fos.close();

                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Fetches with a different query and saves the list as onHandleIntent does, but deletes no
     * files. It then calls nt.run on the fetching thread for each article whose id equals nt.id,
     * so the call may happen never or several times. The callback runs only after a successful
     * write and off the UI thread.
     */
    public static void syncAndNotify(final Context c, final NotificationTask nt) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Gson gson = new Gson();
                LinkedList<Article> articles = null;
                try {
                    articles = gson.fromJson(readUrl("https://api.feed-service.example/get365.php?rt=notification"), new TypeToken<LinkedList<Article>>() {
                    }.getType());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (articles == null) return;

                try (FileInputStream input = c.openFileInput("articles");
                     ObjectInputStream instream = new ObjectInputStream(input)) {
                    List<Article> articles_old = (List<Article>) instream.readObject();

                    final String path;
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        path = c.getExternalFilesDir(null).getAbsolutePath();
                    } else {
                        path = c.getFilesDir().getAbsolutePath();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {


                        FileOutputStream fos = c.openFileOutput("articles", Context.MODE_PRIVATE);
                        ObjectOutputStream oos = new ObjectOutputStream(fos);

                        oos.writeObject(articles);

                        oos.close();
                        fos.close();
                        for (Article a : articles) {
                            System.out.println(a.getId() + " =? " + nt.id );
                            if (a.getId() == nt.id) {
                                nt.run(a);
                            }
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Reads the whole response in 1024-char chunks with the platform default charset. On a
     * malformed URL or any I/O error it prints the error and returns null. The call blocks, so it
     * must run off the UI thread.
     */
    public static String readUrl(String urlString) {
        BufferedReader reader = null;
        try {
            URL url = new URL(urlString);
            reader = new BufferedReader(new InputStreamReader(url.openStream()));
            StringBuffer buffer = new StringBuffer();
            int read;
            char[] chars = new char[1024];
            while ((read = reader.read(chars)) != -1)
                buffer.append(chars, 0, read);

            return buffer.toString();

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null)
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        return null;
    }

    /**
     * Callback for syncAndNotify, keyed by the article id it waits for; run receives each matching
     * article.
     */
    public static abstract class NotificationTask {
        public final int id;

        public NotificationTask(int id) {
            this.id = id;
        }

        public abstract void run(Article a);
    }
}
