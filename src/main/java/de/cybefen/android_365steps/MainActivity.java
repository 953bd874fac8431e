/*
 * Hosts the tabbed article screen along with process-wide helpers. onCreate starts push
 * registration when Google Play services is present and reads an article id from a shared-article
 * link. It restores the cached feed and archive from private files into the ArticleProvider lists,
 * then builds a ViewPager of CardFragments with a tab strip and a tinted action bar, opening the
 * linked article directly if the cache holds it. A static LRU cache keeps bitmaps by key for the
 * whole process, and two static helpers store the notification setting as the presence of a
 * private file; the options menu toggles that setting or opens fixed pages.
 */
package de.cybefen.android_365steps;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.astuetz.PagerSlidingTabStrip;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import de.cybefen.android_365steps.ArticleAPI.Article;
import de.cybefen.android_365steps.ArticleAPI.ArticleProvider;
import de.cybefen.android_365steps.detail.DetailFragment;
import de.cybefen.android_365steps.detail.DetailLauncher;
import de.cybefen.android_365steps.gcm.QuickstartPreferences;
import de.cybefen.android_365steps.gcm.RegistrationIntentService;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class MainActivity extends FragmentActivity {

    /**
     * Request code given to the error dialog in showErrorDialog; onActivityResult acts on results
     * that carry it.
     */
    static final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 1001;
    /**
     * Holds the activity whose onCreate ran last, reachable from any class.
     */
    public static MainActivity instance;
    private BroadcastReceiver mRegistrationBroadcastReceiver;

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with reportActivityStop in onStop, so analytics sees when the activity becomes
        // visible and when it stops.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onPause() {
        // Registered in onResume and removed here, so the receiver only hears the registration
        // broadcast while the activity is resumed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter(QuickstartPreferences.REGISTRATION_COMPLETE));
    }

    /**
     * Bitmaps by file path, an eighth of the available memory measured in bytes. Created with the
     * class, so it is there before any MainActivity is.
     */
    private static LruCache<String, Bitmap> mMemoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            // Sizes entries in bytes to match the byte budget; with a 256 MB heap limit the cache
            // holds 32 MB, and a 1000 by 1000 bitmap at 4 bytes per pixel counts 4,000,000, so
            // about eight fit.
            return bitmap.getByteCount();
        }
    };
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;




    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    public static void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // A failed load has no bitmap, and the cache takes none.
        if (bitmap != null && getBitmapFromMemCache(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    public static Bitmap getBitmapFromMemCache(String key) {
        // Returns null on a miss; a hit marks the entry as recently used, which moves it to the
        // back of the eviction order.
        return mMemoryCache.get(key);
    }



    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent intent) {
        // Only the Play services recovery code is handled here: a cancelled recovery shows a toast
        // and closes the activity, any other result just returns, and every other code goes to
        // super.
        switch (requestCode) {
            case REQUEST_CODE_RECOVER_PLAY_SERVICES:
                if (resultCode == RESULT_CANCELED) {
                    Toast.makeText(this, "Google Play Services must be installed.",
                            Toast.LENGTH_SHORT).show();
                    finish();
                }
                return;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private boolean checkPlayServices() {
        // Returns true only for SUCCESS; a recoverable error shows the resolution dialog and
        // returns false with the activity still open, while an unrecoverable one logs and finishes
        // the activity.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i("MAIN", "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    void showErrorDialog(int code) {
        GooglePlayServicesUtil.getErrorDialog(code, this,
                REQUEST_CODE_RECOVER_PLAY_SERVICES).show();
    }

    private Drawable oldBackground = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here so it exists before onResume registers it; on each broadcast it reads the
        // sent-token flag from the default preferences.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SharedPreferences sharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(context);
                boolean sentToken = sharedPreferences
                        .getBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false);
            }
        };


        // The registration service is started only when Play services is available.
        if (checkPlayServices()) {
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }

        // A link to the share host carries the article id, which is stored as an int extra so the
        // cache loop below can look the article up.
        if(getIntent().getData() != null && getIntent().getData().toString().toLowerCase().contains("share.dailywalk.example")) {
            int id = -1;
            try {
                Pattern p = Pattern.compile("id=([^&]+)");
                Matcher m = p.matcher(getIntent().getData().toString());
                // For a link whose query holds id=42, the match is id=42 and id becomes 42; a
                // non-numeric value throws NumberFormatException, which ends the loop and leaves
                // id at the last parsed value, or -1 if there was none.
                while (m.find()) {
                    if(m.group().startsWith("id=")) {
                        id = Integer.parseInt(m.group().replace("id=", ""));
                    }
                    System.out.println(m.group());
                }
            } catch ( PatternSyntaxException ex ) {}
            catch(NumberFormatException e) {}

            if(id == -1) {
                Toast.makeText(this, "Der Artikle konnte nicht gefunden werden.", Toast.LENGTH_LONG).show();
            } else {
                getIntent().putExtra("id", id);
            }
        }

        ((STEPSApplication) getApplication()).getTracker(STEPSApplication.TrackerName.APP_TRACKER);



        instance = this;
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View v = inflater.inflate(R.layout.activity_main, null, false);


        ActionBar actionBar = getActionBar();
        actionBar.setCustomView(R.layout.actionbar_custom_view_home);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        Intent startArticleDirect = null;


        // Restores the feed cached by CardFragment.onRefresh; a missing file throws before the
        // lists are cleared, so they keep their contents and the catch only prints the trace.
        try (FileInputStream stream = this.getApplicationContext().openFileInput("articles");
             ObjectInputStream is = new ObjectInputStream(stream)) {
            @SuppressWarnings("unchecked")
            List<Article> list = (List<Article>)  is.readObject();
            ArticleProvider.STEPS.clear();
            ArticleProvider.EVENTS.clear();
            ArticleProvider.NEWS.clear();
            // Sorted by the same three type strings as onRefresh, so the tabs look the same after
            // a restart as after a refresh.
            for (Article art : list) {
                switch (art.getType()) {
                    case "365STEPS":
                        ArticleProvider.STEPS.add(art);
                        break;
                    case "News":
                        ArticleProvider.NEWS.add(art);
                        break;
                    case "Events":
                        ArticleProvider.EVENTS.add(art);
                        break;
                }

                // Checked for every article, so when several share the id the last match is the
                // one that is opened.
                if (getIntent().hasExtra("id") && getIntent().getExtras().getInt("id") == art.getId()) {

                    startArticleDirect = new Intent(this, DetailLauncher.class);
                    startArticleDirect.putExtras(DetailFragment.newInstance(art.getText(), art.getTitle(), art.getImage(), art).getArguments());

                }

            }

            // The same placeholder rule as onRefresh keeps empty categories from showing blank
            // tabs.
            if (ArticleProvider.STEPS.size() == 0) ArticleProvider.STEPS.addAll(ArticleProvider.NOTHING_FOUND());
            if (ArticleProvider.NEWS.size() == 0) ArticleProvider.NEWS.addAll(ArticleProvider.NOTHING_FOUND());
            if (ArticleProvider.EVENTS.size() == 0) ArticleProvider.EVENTS.addAll(ArticleProvider.NOTHING_FOUND());

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The archive file fills SAVE, the list behind the fourth tab; when the file is missing, a
        // message is printed and SAVE keeps its current contents.
        try (FileInputStream stream = this.getApplicationContext().openFileInput("archive");
             ObjectInputStream is = new ObjectInputStream(stream)) {

            @SuppressWarnings("unchecked")
            List<Article> list = (List<Article>)  is.readObject();

            ArticleProvider.SAVE.clear();
            for (Article art : list) {
                ArticleProvider.SAVE.add(art);
                Log.i("Archiv", "Added "+ art.getTitle());
            }
            if (ArticleProvider.SAVE.size() == 0) ArticleProvider.SAVE.addAll(ArticleProvider.NOTHING_FOUND());

        } catch (Exception e) {
            System.err.println("Kein Archiv");
        }

        // One tab per list, in CardFragment's order: steps, news, events, archive.
        final String[] titles = getResources().getStringArray(R.array.tab_titles);
        ViewPager pager = (ViewPager) v.findViewById(R.id.pager);
        // FragmentPagerAdapter creates each page once through newInstance and keeps it; the page
        // count comes from the title array, so a fifth title would produce a page showing only the
        // NOTHING_FOUND() placeholder.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return CardFragment.newInstance(position);
            }

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) v.findViewById(R.id.tabs);
        tabs.setViewPager(pager);
        // On this first call oldBackground is null, so the bar takes the app colour at once,
        // without a fade.
        changeColor(getResources().getColor(R.color.app_color), new Handler(), tabs);

        setContentView(v);
        // The linked article opens only after the main layout is set; if an id was given but not
        // found in the cache, a toast reports that instead.
        if (startArticleDirect != null) {
            startActivity(startArticleDirect);
        } else {
            if(getIntent().hasExtra("id")) {
                Toast.makeText(this, "Der Artikle konnte nicht gefunden werden.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Below API 17 the background reaches the bar through invalidateDrawable, so each frame of a
     * transition is applied; frame scheduling goes through the given handler.
     */
    private Drawable.Callback drawableCallback(final Handler handler) {
        return new Drawable.Callback() {
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            @Override
            public void invalidateDrawable(Drawable who) {
                getActionBar().setBackgroundDrawable(who);
            }

            @Override
            public void scheduleDrawable(Drawable who, Runnable what, long when) {
                handler.postAtTime(what, when);
            }

            @Override
            public void unscheduleDrawable(Drawable who, Runnable what) {
                handler.removeCallbacks(what);
            }
        };
    }


    /**
     * Tints the tab indicator on every API level but changes the action bar only from Honeycomb
     * on. The first call puts the new colour, layered under the noicon drawable, in place
     * directly; later calls cross-fade from the previous layer to the new one over 200 ms.
     * oldBackground then keeps the new layer for the next call.
     */
    public void changeColor(final int newColor, Handler handler, PagerSlidingTabStrip tabs) {
        tabs.setIndicatorColor(newColor);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            final Drawable colorDrawable = new ColorDrawable(newColor);
            final Drawable bottomDrawable = getResources().getDrawable(R.drawable.noicon);
            final LayerDrawable ld = new LayerDrawable(new Drawable[]{colorDrawable, bottomDrawable});

            if (oldBackground == null) {

                // The callback is attached only below API 17 (JELLY_BEAN_MR1); from 17 on the bar takes
                // the drawable directly.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    ld.setCallback(drawableCallback(handler));

                } else {
                    getActionBar().setBackgroundDrawable(ld);
                }

            } else {
                TransitionDrawable td = new TransitionDrawable(new Drawable[]{oldBackground, ld});
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    td.setCallback(drawableCallback(handler));
                } else {
                    getActionBar().setBackgroundDrawable(td);
                }
                td.startTransition(200);
            }

            oldBackground = ld;

            // Toggle the title so the action bar is redrawn
            getActionBar().setDisplayShowTitleEnabled(false);
            getActionBar().setDisplayShowTitleEnabled(true);

        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Notifications count as off while a private file named nonotify exists, matched without
     * regard to case; this check does not read the file's contents.
     */
    public static boolean isNotificationEnabled(Context con) {

        for(String s: con.fileList()) {
            if(s.equalsIgnoreCase("nonotify")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes or deletes the file only when the requested state differs from the current one, so
     * repeating a value does nothing; a failed write is printed and leaves notifications on.
     */
    public static void setNotificationSetting(Context con, boolean isEnabled) {
        if(isNotificationEnabled(con) && !isEnabled) {
            try {
                ObjectOutputStream s = new ObjectOutputStream(con.openFileOutput("nonotify", Context.MODE_PRIVATE));
                s.writeBoolean(true);
                s.flush();
                s.close();
            } catch (IOException e) {
                e.printStackTrace();
            }



        } else if(!isNotificationEnabled(con) && isEnabled) {
            con.deleteFile("nonotify");

        }
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The positive button turns notifications on, the negative button turns them off, and the
        // neutral one only closes; the title shows the state at the moment the dialog opened.
        if(item.getItemId() == R.id.action_settings) new MaterialDialog.Builder(this).title("Benachrichtigungen: " + (isNotificationEnabled(getApplicationContext())?"Aktiv":"Deaktiviert")).positiveText("Aktivieren").negativeText("Deaktivieren").neutralText("Schließen").callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                setNotificationSetting(getApplicationContext(), true);
                Toast.makeText(getApplicationContext(), "Benachrichtigungen werden nun angezeigt.", Toast.LENGTH_LONG).show();
                super.onPositive(dialog);
            }

            @Override
            public void onNegative(MaterialDialog dialog) {
                setNotificationSetting(getApplicationContext(), false);
                Toast.makeText(getApplicationContext(), "Benachrichtigungen werden nun nicht mehr angezeigt.", Toast.LENGTH_LONG).show();

                super.onNegative(dialog);
            }

            @Override
            public void onAny(MaterialDialog dialog) {

                super.onAny(dialog);
            }
        }).show();
        // Each page item opens DetailLauncher with a title and a position extra made of the load~
        // prefix followed by the page's address.
        if(item.getItemId() == R.id.privacy) {
            Intent load = new Intent(this, DetailLauncher.class);
            load.putExtra("title", "Datenschutz");
            load.putExtra("position", "load~http://dailywalk.example/privacy.html");
            startActivity(load);
        }

        if(item.getItemId() == R.id.impress) {
            Intent load = new Intent(this, DetailLauncher.class);
            load.putExtra("title", "Impressum");
            load.putExtra("position", "load~http://dailywalk.example/impress.html");
            startActivity(load);
        }

        if(item.getItemId() == R.id.feedback) {
            Intent load = new Intent(this, DetailLauncher.class);
            load.putExtra("title", "Feedback");
            load.putExtra("position", "load~http://dailywalk.example/feedback.php");
            startActivity(load);
        }
        // Every item, handled above or not, is also passed on to the superclass.
        return super.onOptionsItemSelected(item);
    }
}
