/*
 * Loads article images into ImageViews off the UI thread, and each view's placeholder drawable
 * holds a weak link to the task that is filling it. loadBitmap first calls cancelPotentialWork to
 * skip duplicate work. A hit in MainActivity's memory cache is shown at once; otherwise a new task
 * is wrapped in an AsyncDrawable and executed with the same params array. doInBackground decodes
 * the file at params[0], downloading it first when it can't be read, and caches the result under
 * that path. onPostExecute sets the image only if the view still points at that task.
 */
package de.cybefen.android_365steps.ArticleAPI;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;

import de.cybefen.android_365steps.MainActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.Arrays;

/**
 * Callers must pass at least three strings: the file path at index 0, then the two titles that
 * doInBackground copies into the result.
 */
public class BitmapLoaderV2
   extends AsyncTask<String,Void,ArticleAdapter.BitmapWorkerTask.ArtBitmap> {
   /**
    * Held weakly so a running task doesn't keep its view alive; a cleared reference means
    * onPostExecute has nothing to update.
    */
   private final WeakReference<ImageView> imageViewReference;
   /**
    * Taken from the view at construction so the background decode can still reach the window
    * service after the view is gone.
    */
   private final Context                  context;
   /**
    * The params this task was started with, compared by Arrays.equals in cancelPotentialWork; it
    * stays null unless loadBitmap sets it.
    */
   private       String[] data;

   public BitmapLoaderV2( ImageView imageView ) {
      imageViewReference = new WeakReference<ImageView>( imageView );
      context = imageView.getContext();
   }

   /**
    * The work never runs on the receiving instance but on a fresh task. The cache lookup uses
    * params[0], the same key doInBackground stores under, so a path that was already decoded skips
    * the task entirely.
    */
   public void loadBitmap( ImageView imageView, Bitmap placeholder, String... params ) {
      if ( cancelPotentialWork( params, imageView ) ) {
         Bitmap bitmap = MainActivity.getBitmapFromMemCache( params[0] );
         if ( bitmap != null ) {
            imageView.setImageBitmap( bitmap );
         } else {
            final BitmapLoaderV2 task = new BitmapLoaderV2( imageView );
            // Set before the placeholder is installed, so a later request with equal params counts
            // as a duplicate instead of cancelling this task.
            task.data = params;
            final AsyncDrawable asyncDrawable = new AsyncDrawable( imageView.getResources(), placeholder, task );
            imageView.setImageDrawable( asyncDrawable );
            task.execute( params );
         }
      }

   }

   /**
    * Returns true when the caller should start new work. Example: the view's task holds {a, t, r}
    * and the request is {b, t, r}; the arrays differ, so the old task is cancelled with
    * interruption and true is returned. Equal arrays return false.
    */
   public static boolean cancelPotentialWork( String[] data, ImageView imageView ) {
      final BitmapLoaderV2 bitmapWorkerTask = getBitmapWorkerTask( imageView );
      if ( bitmapWorkerTask != null ) {
         final String[] bitmapData = bitmapWorkerTask.data;
         // If bitmapData is not yet set or it differs from the new data
         if ( bitmapData == null || !Arrays.equals( bitmapData, data ) ) {
            // Cancel previous task
            bitmapWorkerTask.cancel( true );
         } else {
            // The same work is already in progress
            return false;
         }
      }
      // No task associated with the ImageView, or an existing task was
      // cancelled
      return true;
   }

   /**
    * Returns null for a null view, for a drawable that isn't an AsyncDrawable, or for a task
    * already collected through the weak reference.
    */
   private static BitmapLoaderV2 getBitmapWorkerTask( ImageView imageView ) {
      if ( imageView != null ) {
         final Drawable drawable = imageView.getDrawable();
         if ( drawable instanceof AsyncDrawable ) {
            final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
            return asyncDrawable.getBitmapWorkerTask();
         }
      }
      return null;
   }


   /**
    * The view's drawable is the only link from a view to its task, and it is weak, so it never
    * keeps a finished task alive.
    */
   static class AsyncDrawable
      extends BitmapDrawable {
      private final WeakReference<BitmapLoaderV2> bitmapWorkerTaskReference;

      public AsyncDrawable( Resources res, Bitmap bitmap, BitmapLoaderV2 bitmapWorkerTask ) {
         super( res, bitmap );
         bitmapWorkerTaskReference = new WeakReference<BitmapLoaderV2>( bitmapWorkerTask );
      }

      public BitmapLoaderV2 getBitmapWorkerTask() {
         return bitmapWorkerTaskReference.get();
      }
   }


   @Override
   protected ArticleAdapter.BitmapWorkerTask.ArtBitmap doInBackground( String... params ) {
      final ArticleAdapter.BitmapWorkerTask.ArtBitmap ab = new ArticleAdapter.BitmapWorkerTask.ArtBitmap();
      ab.setTitle( params[1] );
      ab.real_title = params[2];
      // Runs on the worker thread, including any download. Whatever comes back is passed to the
      // cache as is, null included.
      final Bitmap bitmap = getBitmapFromFile( new File( params[0] ), context );
      MainActivity.addBitmapToMemoryCache( params[0], bitmap );
      ab.setBitmap( bitmap );
      return ab;
   }

   @Override
   protected void onPostExecute( ArticleAdapter.BitmapWorkerTask.ArtBitmap bitmap ) {
      // A cancelled task discards its result, but the bitmap was already cached in doInBackground,
      // so a later request finds it there.
      if ( isCancelled() ) {
         bitmap = null;
      }
      if ( imageViewReference != null ) {
         if ( bitmap != null ) {
            if ( bitmap.getBitmap() != null ) {
               final ImageView imageView = imageViewReference.get();
               final BitmapLoaderV2 bitmapWorkerTask = getBitmapWorkerTask( imageView );
               // Only the task the view currently points to may set the image, so a task
               // superseded by a newer request leaves the newer placeholder alone.
               if ( this == bitmapWorkerTask && imageView != null ) {
                  imageView.setImageBitmap( bitmap.getBitmap() );
               }
            }
         }
      }
   }

   protected Bitmap getBitmapFromFile( File f, Context context ) {
      final BitmapFactory.Options options = new BitmapFactory.Options();
      options.inJustDecodeBounds = true;
      Bitmap btmp = BitmapFactory.decodeFile( f.getAbsolutePath(), options );
      // A bounds-only decode returns no bitmap; the width stays 0 for a missing file and is -1 for
      // one that can't be read, and only then is the image downloaded.
      if ( options.outWidth <= 0 ) {
         // The download URL is looked up by the File key, and ArticleAdapter.cacheBitmap writes
         // the image to that file before the bounds decode is repeated.
         try ( InputStream in = new URL( ArticleAdapter.fileToURL.get( f ) ).openStream() ) {
            ArticleAdapter.cacheBitmap(
               f,
               BitmapFactory.decodeStream( in ),
               context
            );
            btmp = BitmapFactory.decodeFile( f.getAbsolutePath(), options );
         } catch ( IOException e ) {
            // A failed download is only logged; the final decode then returns null if the file
            // still can't be decoded.
            e.printStackTrace();
         }
      }
      // The decodes above are bounds-only, so btmp stays null and this default is the value that
      // reaches the height formula.
      int imageWidth = 100;

      if ( btmp != null ) {
         imageWidth = btmp.getWidth();
      }

      final WindowManager wm = (WindowManager) context.getSystemService( Context.WINDOW_SERVICE );
      final Display display = wm.getDefaultDisplay();

      final Point p = new Point();
      display.getSize( p );
      final int newWidth = p.x;
      // imageWidth / imageWidth is 1 for any nonzero value, so the requested box is the screen
      // width squared, e.g. 1080 x 1080.
      final int newHeight = ( imageWidth / imageWidth ) * newWidth;
      return decodeSampledBitmapFromResource( f, newWidth, newHeight );
   }

   /**
    * The first pass reads only the dimensions, and the second decodes at the computed power-of-two
    * reduction, so the full-size pixels are never loaded.
    */
   public static Bitmap decodeSampledBitmapFromResource(
      File f,
      int reqWidth, int reqHeight ) {

      // First decode with inJustDecodeBounds=true to check dimensions
      final BitmapFactory.Options options = new BitmapFactory.Options();
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeFile( f.getAbsolutePath(), options );

      // Calculate inSampleSize
      options.inSampleSize = calculateInSampleSize( options, reqWidth, reqHeight );

      // Decode bitmap with inSampleSize set
      options.inJustDecodeBounds = false;
      return BitmapFactory.decodeFile( f.getAbsolutePath(), options );
   }

   /**
    * Example: a 4000 x 3000 image against a 1080 x 1080 box gives halves of 2000 and 1500. Both
    * exceed 1080 at 1, so the size becomes 2. At 2 the halves are 1000 and 750, which fail, so 2
    * is returned. A missing file has dimensions 0 or -1 and returns 1.
    */
   public static int calculateInSampleSize( BitmapFactory.Options options, int reqWidth, int reqHeight ) {
      // Raw height and width of image
      final int height = options.outHeight;
      final int width = options.outWidth;
      int inSampleSize = 1;

      if ( height > reqHeight || width > reqWidth ) {

         final int halfHeight = height / 2;
         final int halfWidth = width / 2;

         // Calculate the largest inSampleSize value that is a power of 2 and keeps both
         // height and width larger than the requested height and width.
         while (
            ( halfHeight / inSampleSize ) > reqHeight
               && ( halfWidth / inSampleSize ) > reqWidth
            ) {
            inSampleSize *= 2;
         }
      }

      return inSampleSize;
   }
}
