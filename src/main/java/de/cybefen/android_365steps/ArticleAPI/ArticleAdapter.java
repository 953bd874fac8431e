/*
 * Binds a list of articles to RecyclerView rows: each row gets a title, a teaser, a header image
 * loaded with Picasso and two icons, and tapping the row, its header or its title opens
 * DetailLauncher for that article. BitmapWorkerTask is a separate image path. It takes a source
 * string and two titles, and first reads the bitmap from the file cache given by getCacheFile. On
 * a miss it downloads or Base64-decodes the image and writes it to that file, then sets it on a
 * weakly held ImageView along with a click listener. Any task needs the static con to be set
 * first, because the cache file is derived from it.
 */
package de.cybefen.android_365steps.ArticleAPI;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.util.LruCache;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.cybefen.android_365steps.R;
import de.cybefen.android_365steps.detail.DetailFragment;
import de.cybefen.android_365steps.detail.DetailLauncher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class ArticleAdapter extends RecyclerView.Adapter<ArticleAdapter.ViewHolder> {
    /**
     * Context that BitmapWorkerTask uses for its cache files; while it is null, getCacheFile
     * returns null.
     */
    public static Context con;
    /**
     * The URL of each image cache file handed out by getCacheFile, so a missing file can be
     * downloaded again.
     */
    public static Map<File, String> fileToURL = new HashMap<>();
    /**
     * The rows in order: position n binds articles.get(n), which on a LinkedList walks from the
     * nearer end of the list.
     */
    public LinkedList<Article> articles;
    /**
     * Layout inflated for each row; it must contain the ids that ViewHolder and onBindViewHolder
     * look up, including crel and relativ.
     */
    private int rowLayout;
    private Context mContext;

    public ArticleAdapter(LinkedList<Article> arts, int rowLayout, Context context) {
        this.articles = arts;
        this.rowLayout = rowLayout;
        this.mContext = context;
        // The memory class is the app's heap limit in megabytes; with a class of 64, cacheSize is
        // 1024 * 1024 * 64 / 8 = 8,388,608.
        final int memClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        // Use an eighth of the available memory class for the cache
        final int cacheSize = 1024 * 1024 * memClass / 8;
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize);
    }

    /**
     * Executed with three strings: the image source, a title and a real title, so the caller must
     * pass all three. The titles travel in the ArtBitmap result to the click listener that
     * onPostExecute installs.
     */
    static class BitmapWorkerTask extends AsyncTask<String, Void, BitmapWorkerTask.ArtBitmap> {
        /**
         * Held weakly so the running task does not keep the view alive; onPostExecute skips a view
         * that has been collected.
         */
        private final WeakReference<ImageView> imageViewReference;
        private String data = "WRONG URL!";

        public BitmapWorkerTask(ImageView imageView) {
            imageViewReference = new WeakReference<>(imageView);
        }

        /**
         * Returns the largest power of two that keeps both halved dimensions above the request.
         * For a 4000x3000 image and a 500x500 request, the halves are 2000 and 1500: step 1 gives
         * 2, step 2 gives 4, and then 1500 / 4 = 375 is not above 500, so the result is 4 (a
         * 1000x750 decode).
         */
        private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
            final int height = options.outHeight;
            final int width = options.outWidth;
            int inSampleSize = 1;

            if (height > reqHeight || width > reqWidth) {
                final int halfHeight = height / 2;
                final int halfWidth = width / 2;
                while ((halfHeight / inSampleSize) > reqHeight
                        && (halfWidth / inSampleSize) > reqWidth) {
                    inSampleSize *= 2;
                }
            }

            return inSampleSize;
        }

        @Override
        protected ArtBitmap doInBackground(String... params) {
            data = params[0];
            Log.i("URLX", data);
            if (!data.startsWith("http") && !data.equalsIgnoreCase("")) data = "http://" + data;
            Bitmap bm;
            ArtBitmap ab = new ArtBitmap();
            ab.setTitle(params[1]);
            ab.real_title = params[2];
            // The cache file is tried first, and a hit skips the network entirely. The file is
            // decoded once for the check and again for the result.
            if (uncacheBitmap(data, con) != null) {
                ab.setBitmap(uncacheBitmap(data, con));
            } else {

                try {
                    // Any source containing "base64" is decoded as inline data with the URL-safe
                    // alphabet, from after the comma that ends a data URI's header. Everything
                    // else is fetched as a URL.
                    if (!data.contains("base64")) {
                        final BitmapFactory.Options opts = new BitmapFactory.Options();
                        opts.inDither = false;
                        opts.inPurgeable = true;
                        opts.inInputShareable = true;
                        opts.inTempStorage = new byte[1024 * 1024];
                        // The stream is closed even when decoding fails. Data that BitmapFactory
                        // cannot decode gives a null bm.
                        try (InputStream in = new URL(data).openStream()) {
                            bm = BitmapFactory.decodeStream(in, null, opts);
                        }


                    } else {
                        // URL_SAFE expects '-' and '_' in place of '+' and '/'. With no comma,
                        // indexOf gives -1 and the whole string is decoded.
                        byte[] decodedString = Base64.decode(data.substring(data.indexOf(',') + 1), Base64.URL_SAFE);
                        bm = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

                        Log.i("Image", "Using BASE64");
                    }


                    // The file is written only if none decodes yet. Because this runs before
                    // ab.setBitmap, an exception while caching (as from a null bm or a null cache
                    // file) reaches the catch below, and the result keeps no bitmap.
                    if (uncacheBitmap(data, con) == null) {
                        cacheBitmap(data, bm, con);

                    }

                    ab.setBitmap(bm);

                } catch (Exception e) {
                    System.err.println(e.getMessage());
                    Log.e("URLX", data);
                }
            }
            return ab;
        }

        /**
         * An IOException is printed, not rethrown, so the loaded bitmap is still shown even when
         * the file was not written.
         */
        private void cacheBitmap(String data, Bitmap bm, Context con) {
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(getCacheFile(data, con));
                bm.compress(Bitmap.CompressFormat.PNG, 100, out);
                // PNG is a lossless format, the compression factor (100) is ignored
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Returns null when there is no context, no file, or a file that does not decode. Each
         * getCacheFile call also records the file's URL in fileToURL.
         */
        private Bitmap uncacheBitmap(String data, Context con) {
            Bitmap bm = null;
            if (getCacheFile(data, con) != null && getCacheFile(data, con).exists()) {
                bm = BitmapFactory.decodeFile(getCacheFile(data, con).getAbsolutePath());
            }
            return bm;
        }

        /**
         * Runs on the UI thread. A result without a bitmap leaves the view as it was, including
         * any click listener it already had.
         */
        @Override
        protected void onPostExecute(ArtBitmap bitmap) {
            // Once complete, see if ImageView is still around and set bitmap.
            if (imageViewReference != null && bitmap.getBitmap() != null) {
                final ImageView imageView = imageViewReference.get();
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap.getBitmap());
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent i = new Intent(view.getContext(), DetailLauncher.class);
                            i.putExtras(DetailFragment.newInstance(bitmap.getTitle(), bitmap.real_title).getArguments());
                            view.getContext().startActivity(i);
                        }
                    });
                }
            }
        }

        /**
         * Result of one task: the bitmap, which is null when loading failed, plus the two titles
         * for the detail screen.
         */
        public static class ArtBitmap {
            public String real_title;
            private Bitmap bitmap;
            private String title;

            public Bitmap getBitmap() {
                return bitmap;
            }

            public void setBitmap(Bitmap bitmap) {
                this.bitmap = bitmap;
            }

            public String getTitle() {
                return title;
            }

            public void setTitle(String title) {
                this.title = title;
            }
        }
    }

    Set<SoftReference<Bitmap>> mReusableBitmaps;
    private LruCache<String, Bitmap> mMemoryCache;

    /**
     * Weighs entries in bytes through getByteCount, so maxSize is a byte budget rather than an
     * entry count.
     */
    public class ImageCache extends LruCache<String, Bitmap> {
        public ImageCache(int maxSize) {
            super(maxSize);
        }

        @Override
        protected int sizeOf(String key, Bitmap value) {
            // The cache size will be measured in bytes rather than
            // number of items.
            return value.getByteCount();
        }

        @Override
        protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
            // LruCache calls this for evictions, removals and replacements alike, so a bitmap must
            // not be drawn after it leaves the cache.
            oldValue.recycle();
        }
    }

    /**
     * The image cache file for a URL, in the folder that ArticleService cleans. Its name never
     * contains "articles", so the cleanup never takes the article list. Null without a context.
     */
    public static File getCacheFile(String url, Context con) {
        if (con == null) return null;
        // The folder is chosen on each call: the app's external folder while storage is mounted,
        // otherwise the internal files folder. A change in storage state therefore changes where
        // files are looked for.
        File dir = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
                ? con.getExternalFilesDir(null) : con.getFilesDir();
        // Named from the URL's String hashCode, so two URLs with equal hashes share one file.
        File f = new File(dir, "img_" + Integer.toHexString(url.hashCode()));
        fileToURL.put(f, url);
        return f;
    }

    /**
     * Writes the bitmap as PNG to the file.
     */
    public static void cacheBitmap(File f, Bitmap bm, Context con) throws IOException {
        // Unlike the task's private cacheBitmap, an IOException reaches the caller here; the
        // stream is closed either way.
        FileOutputStream out = new FileOutputStream(f);
        try {
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }

    /**
     * getIdentifier gives 0 when no resource matches; -1 comes back only if the lookup itself
     * throws.
     */
    public static int getResourceId(String pVariableName, String pResourcename, String pPackageName, Context c) {
        int r = -1;
        try {
            r = c.getResources().getIdentifier(pVariableName, pResourcename, pPackageName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return r;
    }

    @Override
    public ArticleAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        // Inflated with attachToRoot false, because RecyclerView attaches the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        final Article art = articles.get(position);

        // A skipped row keeps whatever it showed before, because recycled holders are not cleared.
        if (art == null || art.getType() == null) return;
        holder.title.setText(art.getTitle());
        try {
            int drawableID;

            // For "365STEPS" articles, the placeholder is the drawable named after the category.
            // If none exists, the id is 0, and Picasso's error or placeholder throws
            // IllegalArgumentException, as load does for an empty path; the catch below logs it
            // and no image is requested.
            if (art.getType().equalsIgnoreCase("365STEPS")) {
                drawableID = getResourceId(art.getCategory(), "drawable", "de.cybefen.android_365steps", holder.header.getContext());
            } else {
                drawableID = R.drawable.footer_lodyas;
            }
            Picasso.with(holder.header.getContext()).load(art.getImage()).error(drawableID).placeholder(drawableID).into(holder.header);
        } catch (IllegalArgumentException e) {
            Log.e("Picasso", "IDErr! " + art.getCategory() + " " + art.getTitle() + " ResID: " + getResourceId(art.getCategory(), "drawable", "de.cybefen.android_365steps", holder.header.getContext()));
        }

        holder.teaser.setText(art.getTeaser());
        if (art.getType().equalsIgnoreCase("365STEPS")) {
            // The drawables "icon_<category>" and "lesedauer_<duration>". A missing one yields id
            // 0, which leaves the icon empty.
            holder.icon.setImageResource(getResourceId("icon_" + art.getCategory(), "drawable", "de.cybefen.android_365steps", holder.header.getContext()));
            holder.icon_duration.setImageResource(getResourceId("lesedauer_" + art.getDuration(), "drawable", "de.cybefen.android_365steps", holder.header.getContext()));
        } else {
            holder.icon.setImageDrawable(holder.header.getContext().getResources().getDrawable(R.drawable.noicon));
            holder.icon_duration.setImageDrawable(holder.header.getContext().getResources().getDrawable(R.drawable.noicon));

        }
        // The same detail screen opens from three places: the header inside crel, the title inside
        // crel/relativ, and the whole row. Each listener captures this position's article and is
        // replaced when the holder is bound again.
        View v = holder.view;
        v.findViewById(R.id.crel).findViewById(R.id.header).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(view.getContext(), DetailLauncher.class);
                // The fragment is built only for its argument bundle, which becomes the Intent's
                // extras.
                i.putExtras(DetailFragment.newInstance(art.getText(), art.getTitle(), art.getImage(), art).getArguments());
                view.getContext().startActivity(i);
            }
        });
        v.findViewById(R.id.crel).findViewById(R.id.relativ).findViewById(R.id.title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(view.getContext(), DetailLauncher.class);
                i.putExtras(DetailFragment.newInstance(art.getText(), art.getTitle(), art.getImage(), art).getArguments());
                view.getContext().startActivity(i);
            }
        });
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(view.getContext(), DetailLauncher.class);
                i.putExtras(DetailFragment.newInstance(art.getText(), art.getTitle(), art.getImage(), art).getArguments());
                view.getContext().startActivity(i);
            }
        });

    }

    @Override
    public int getItemCount() {

        // A null list counts as zero rows.
        return articles == null ? 0 : articles.size();
    }

    /**
     * Looks up the row's views once per inflated row so that binding needs no searches; an id
     * missing from the layout leaves its field null.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public ImageView header;
        public TextView teaser;
        public ImageView icon;
        public ImageView icon_duration;
        public View view;
        public ViewHolder(View itemView) {
            super(itemView);

            title = (TextView) itemView.findViewById(R.id.title);
            header = (ImageView) itemView.findViewById(R.id.header);
            teaser = (TextView) itemView.findViewById(R.id.teaser);
            icon = (ImageView) itemView.findViewById(R.id.type_icon);
            icon_duration = (ImageView) itemView.findViewById(R.id.time_icon);
            view = itemView;
        }
    }
}
