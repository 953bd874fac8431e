/*
 * Shows one article on a detail screen and offers archiving and sharing from its action bar.
 * onCreate reads the launching intent's extras: "title" gates the whole screen, "article" is
 * parsed with Gson into the Article the menu actions use, and all extras go to a DetailFragment
 * placed in the main frame. The archive item toggles the article's membership in the shared
 * ArticleProvider.SAVE collection on a worker thread. It then serializes the whole collection to
 * the private "archive" file and retitles the item on the UI thread. Sharing offers a link or
 * plain text through a chooser, and analytics events are sent at creation, start and stop.
 */
package de.cybefen.android_365steps.detail;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.ShareActionProvider;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;

import de.cybefen.android_365steps.ArticleAPI.Article;
import de.cybefen.android_365steps.ArticleAPI.ArticleProvider;
import de.cybefen.android_365steps.MainActivity;
import de.cybefen.android_365steps.R;
import de.cybefen.android_365steps.STEPSApplication;
import de.cybefen.android_365steps.utils.Dumper;
import de.cybefen.android_365steps.utils.HtmlUtils;

import io.fabric.sdk.android.Fabric;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

public class DetailLauncher
   extends FragmentActivity {

   private static final int CONTENT_VIEW_ID = 10101010;
   /**
    * Assigned only on the title branch of onCreate. contains and remove on SAVE depend on Article
    * equality to decide whether the toggle treats it as archived.
    */
   private              Article art;
   /**
    * Kept from onCreateOptionsMenu so the archive threads can retitle the item after saving; it is
    * null until the menu has been created.
    */
   Menu             mMenu;
   ShareActionProvider mShareActionProvider;

   @Override
   protected void onCreate( Bundle savedInstanceState ) {
      super.onCreate( savedInstanceState );

      // Without a "title" extra a message is shown and MainActivity is started instead of building
      // the detail screen, which is closed.
      if ( !getIntent().getExtras().containsKey( "title" ) ) {
         Toast.makeText(
            this,
            "Der Artikel ist nicht mehr verfügbar.",
            Toast.LENGTH_SHORT
         ).show();
         startActivity( new Intent( this, MainActivity.class ) );
         finish();
      } else {
         Tracker t = ( (STEPSApplication) getApplication() ).getTracker(
            STEPSApplication.TrackerName.APP_TRACKER
         );

         // If logging throws IllegalStateException, Fabric is set up with Answers and Crashlytics
         // and the event is logged once more; an exception from that retry is not caught.
         try {
            Answers.getInstance().logContentView( new ContentViewEvent()
               .putContentName( getIntent().getExtras().getString( "title" ) )
            );
         } catch ( IllegalStateException e ) {
            Fabric.with( this, new Answers(), new Crashlytics() );
            Answers.getInstance().logContentView( new ContentViewEvent()
                  .putContentName( getIntent().getExtras().getString( "title" ) )
            );
         }

         // The screen name must be on the tracker before the screen-view hit below is built and
         // sent, since the hit takes the tracker's current screen name.
         t.setScreenName(
            getIntent().getExtras().getString( "title" )
         );
         // Gson rebuilds the Article from the JSON string in the "article" extra; without that
         // extra art is null.
         art = new Gson().fromJson( getIntent().getExtras().getString( "article" ), Article.class );

         t.send( new HitBuilders.ScreenViewBuilder().build() );

         // The mainframe container exists only after setContentView. The fragment receives the
         // full extras bundle as its arguments.
         setContentView( R.layout.activity_detail ); {
            FrameLayout parent = (FrameLayout) findViewById( R.id.mainframe );
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction trans = manager.beginTransaction();
            DetailFragment frag = new DetailFragment();
            frag.setArguments( getIntent().getExtras() );
            trans.add( parent.getId(), frag );
            trans.commit();
         }

         // The up arrow this enables is handled as android.R.id.home in onOptionsItemSelected.
         getActionBar().setDisplayHomeAsUpEnabled( true );

         {
            // The built-in title is hidden and replaced by a custom view whose title TextView
            // shows the article title in white, in a font loaded from assets.
            ActionBar actionBar = getActionBar();
            actionBar.setCustomView( R.layout.actionbar_custom_view_detail );
            actionBar.setDisplayShowTitleEnabled( false );
            actionBar.setDisplayShowCustomEnabled( true );

            ( (TextView) actionBar.getCustomView().findViewById( R.id.title ) ).setText(
               getIntent().getExtras().getString( "title" )
            );
            ( (TextView) actionBar.getCustomView().findViewById( R.id.title ) )
               .setTypeface(
                  Typeface.createFromAsset( getAssets(), "fonts/TitilliumWeb-Regular.ttf" )
               );

            ( (TextView) actionBar.getCustomView().findViewById( R.id.title ) ).setTextColor(
               Color.WHITE
            );
         }
      }
   }

   @Override
   protected void onStart() {
      super.onStart();
      GoogleAnalytics.getInstance( this ).reportActivityStart( this );
   }

   @Override
   protected void onStop() {
      super.onStop();
      GoogleAnalytics.getInstance( this ).reportActivityStop( this );
   }

   /**
    * Returns true for the three handled items and defers to the superclass for any other item.
    */
   @Override
   public boolean onOptionsItemSelected( final MenuItem item ) {
      boolean retval = true;
      switch ( item.getItemId() ) {
         // Up acts like back, returning to the previous screen instead of starting a parent
         // activity.
         case android.R.id.home:
            super.onBackPressed();
            break;
         case R.id.menu_archivate:
            Log.i( "Archivate",
                Dumper.dump( ArticleProvider.SAVE )
            );
            // Membership is checked on the UI thread, but the add or remove happens on a worker
            // thread. Each toggle rewrites the whole SAVE collection, and MODE_PRIVATE replaces
            // the previous "archive" file.
            if ( ArticleProvider.SAVE.contains( art ) ) {
               new Thread( new Runnable() {
                  @Override
                  public void run() {
                     FileOutputStream outputStream = null;
                     try {
                        // The collection changes before the file is opened. If writing fails, only
                        // a stack trace is printed: the change stays in memory, with no toast and
                        // no retitle.
                        ArticleProvider.SAVE.remove(
                           art
                        );
                        Log.i(
                           "Archivate",
                           Dumper.dump( ArticleProvider.SAVE )
                        );
                        outputStream = getApplicationContext().openFileOutput(
                           "archive",
                           Context.MODE_PRIVATE
                        );
                        // writeObject needs the collection and its Article entries to be
                        // serializable; otherwise it throws NotSerializableException, an
                        // IOException caught below.
                        ObjectOutputStream os = new ObjectOutputStream( outputStream );
                        os.writeObject( ArticleProvider.SAVE );
                        os.close();
                        outputStream.close();
                        // The toast and the menu change must run on the UI thread, so they are
                        // posted back from the worker.
                        runOnUiThread( new Runnable() {
                           @Override
                           public void run() {
                              Toast.makeText(
                                 getApplicationContext(),
                                 "Archivierung aufgehoben.",
                                 Toast.LENGTH_LONG
                              ).show();
                              // Switches the item back to the archive action, so the next tap adds
                              // the article again.
                              mMenu.findItem( R.id.menu_archivate ).setTitle("Archivieren");
                           }
                        } );
                     } catch ( FileNotFoundException e ) {
                        e.printStackTrace();
                     } catch ( IOException e ) {
                        e.printStackTrace();
                     }

                  }
               } ).start();
            } else {
               new Thread( new Runnable() {
                  @Override
                  public void run() {
                     FileOutputStream outputStream = null;
                     try {
                        // After adding, the item offers to undo the archive, the same title
                        // onCreateOptionsMenu shows when SAVE already holds the article.
                        ArticleProvider.SAVE.add(
                           art
                        );
                        Log.i(
                           "Archivate",
                           Dumper.dump( ArticleProvider.SAVE )
                        );
                        outputStream = getApplicationContext().openFileOutput(
                           "archive",
                           Context.MODE_PRIVATE
                        );
                        ObjectOutputStream os = new ObjectOutputStream( outputStream );
                        os.writeObject( ArticleProvider.SAVE );
                        os.close();
                        outputStream.close();
                        runOnUiThread( new Runnable() {
                           @Override
                           public void run() {
                              Toast.makeText(
                                 getApplicationContext(),
                                 "Artikel archiviert.",
                                 Toast.LENGTH_LONG
                              ).show();
                              mMenu.findItem( R.id.menu_archivate ).setTitle( "Archivierung aufheben");
                           }
                        } );
                     } catch ( FileNotFoundException e ) {
                        e.printStackTrace();
                     } catch ( IOException e ) {
                        e.printStackTrace();
                     }
                  }
               } ).start();
            }
            break;
         case R.id.menu_item_share:

            // Positive shares a link line, negative shares the article body as plain text with a
            // link appended, and neutral only closes the dialog.
            new MaterialDialog.Builder( this )
               .title( "Artikel teilen..." )
               .positiveText( "als Link" )
               .negativeText( "als Text" )
               .neutralText( "Abbrechen" )
               .callback( new MaterialDialog.ButtonCallback() {
                  @Override
                  public void onAny( MaterialDialog dialog ) {
                     super.onAny( dialog );
                  }

                  @Override
                  public void onNegative( MaterialDialog dialog ) {
                     final Intent mShareIntent = new Intent();
                     mShareIntent.setAction( Intent.ACTION_SEND );
                     mShareIntent.setType( "text/plain" );
                     // The result of HtmlUtils.escapeHtml(text, title) has every "\n\n-" sequence
                     // and every occurrence of the category string removed before the app link
                     // with the article id is appended.
                     mShareIntent.putExtra( Intent.EXTRA_TEXT,
                           HtmlUtils.escapeHtml(
                              art.getText(),
                              art.getTitle()
                           )
                           .replace( "\n\n-", "" )
                           .replace( art.getCategory(), "" ) +
                              "\nIn der App öffnen: " +
                                 "https://share.dailywalk.example/art.php?id=" +
                                    art.getId()
                     );
                     startActivity( Intent.createChooser( mShareIntent, "Als Text teilen..." ) );
                     super.onNegative( dialog );
                  }

                  @Override
                  public void onPositive( MaterialDialog dialog ) {
                     final Intent mShareIntent = new Intent();
                     mShareIntent.setAction( Intent.ACTION_SEND );
                     mShareIntent.setType( "text/plain" );
                     // Example: title Foo and id 42 give »Foo« followed by the share link ending
                     // in id=42.
                     mShareIntent.putExtra( Intent.EXTRA_TEXT,
                              "»" + art.getTitle() + "«" +
                                 " https://share.dailywalk.example/art.php?id=" +
                                    art.getId() );
                     startActivity( Intent.createChooser( mShareIntent, "Als Link teilen..." ) );
                     super.onPositive( dialog );
                  }
               } )
               .show();
            break;
         default:
            retval = super.onOptionsItemSelected( item );
      }
      return retval;
   }

   @Override
   public boolean onCreateOptionsMenu( Menu menu ) {
      getMenuInflater().inflate( R.menu.menu_detail, menu );

      mMenu = menu;

      MenuItem menuItem = menu.findItem( R.id.menu_item_share );
      menuItem.setIcon( getResources().getDrawable( R.drawable.share ) );
      if( ArticleProvider.SAVE.contains( art ) ) {
         menu.findItem( R.id.menu_archivate ).setTitle( "Archivierung aufheben" );
      }
      return super.onCreateOptionsMenu( menu );
   }
}
