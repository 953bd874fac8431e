/*
 * Shows one tab of article cards in a pull-to-refresh list and reloads the article feed when the
 * user pulls. newInstance stores the tab index in the arguments, onCreate reads it back, and
 * onCreateView binds the matching static ArticleProvider list to a new ArticleAdapter, which it
 * also registers in the static adapters list. onRefresh fetches JSON on a worker thread, caches it
 * to a private file and sorts the articles by type. It then posts a swap of the shared lists to
 * the main thread and notifies every registered adapter, so all tabs update together.
 */
package de.cybefen.android_365steps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.cybefen.android_365steps.ArticleAPI.Article;
import de.cybefen.android_365steps.ArticleAPI.ArticleAdapter;
import de.cybefen.android_365steps.ArticleAPI.ArticleProvider;
import de.cybefen.android_365steps.ArticleAPI.ArticleService;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedList;
import java.util.List;

public class CardFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    /**
     * Collects the adapters of all CardFragments across every tab, added in onCreateView;
     * onRefresh notifies each of them after refilling the shared lists.
     */
    public static List<ArticleAdapter> adapters = new LinkedList<>();

    private static final String ARG_POSITION = "position";

    private int position;
    private SwipeRefreshLayout layout;

    /**
     * The tab index travels in the argument bundle, which Android keeps when it recreates the
     * fragment, so position survives a configuration change; 0 to 3 select steps, news, events and
     * archive.
     */
    public static CardFragment newInstance(int position) {
        CardFragment f = new CardFragment();
        Bundle b = new Bundle();
        b.putInt(ARG_POSITION, position);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        position = getArguments().getInt(ARG_POSITION);

        // mAdapter is only assigned in onCreateView, so on a newly built instance this check is
        // false and nothing is notified.
        if(mAdapter!= null) mAdapter.notifyDataSetChanged();
    }

    /**
     * The Adapter which handles the creation of the cards
     */
    private ArticleAdapter mAdapter;

    /**
     * The list that shows the cards
     */
    private RecyclerView mRecyclerView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent because the fragment manager attaches the returned view to the
        // pager itself.
        layout = (SwipeRefreshLayout) inflater.inflate(R.layout.cards, null, false);
        layout.setOnRefreshListener(this);
        mRecyclerView = (RecyclerView) layout.findViewById(R.id.list);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));

        mRecyclerView.setItemAnimator(new DefaultItemAnimator());


        // For a position outside 0 to 3 the tab keeps this NOTHING_FOUND() result, and since
        // onRefresh only refills STEPS, NEWS and EVENTS, a refresh never changes it.
        LinkedList<Article> articles = ArticleProvider.NOTHING_FOUND();
        switch(position) {
            case 0:
                articles = ArticleProvider.STEPS;
                break;
            case 1:
                articles = ArticleProvider.NEWS;
                break;
            case 2:
                articles = ArticleProvider.EVENTS;
                break;
            case 3:
                articles = ArticleProvider.SAVE;
                break;
        }

        // The adapter gets the shared static list. onRefresh clears and refills these same list
        // objects and then notifies the adapters, so the fields must keep pointing at the same lists.
        mAdapter = new ArticleAdapter(articles, R.layout.card, getActivity().getApplicationContext());

        adapters.add(mAdapter);
        mRecyclerView.setAdapter(mAdapter);
        return layout;
    }

    @Override
    public void onRefresh() {
       // Android forbids network access on the main thread, so the read runs here and results are
       // handed back through the main looper.
       new Thread(new Runnable() {
           @Override
           public void run() {
               layout.setRefreshing(true);
               Gson gson = new Gson();
               LinkedList<Article> list = null;
               try {
                   // The anonymous TypeToken keeps the generic element type, so Gson builds
                   // Article objects rather than generic maps.
                   list =  gson.fromJson(ArticleService.readUrl("https://api.dailywalk.example/get365.php?rt=android"), new TypeToken<LinkedList<Article>>(){}.getType());
               } catch (Exception e) {
                   // A thrown fetch only stops the spinner here; list stays null, so the check
                   // below posts the same stop again and returns.
                   Handler mainHandler = new Handler(layout.getContext().getMainLooper());

                   Runnable myRunnable = new Runnable() {
                       @Override
                       public void run() {
                           layout.setRefreshing(false);
                       }
                   };
                   mainHandler.post(myRunnable);
               }
               // Covers a thrown fetch as well as a response that Gson turns into null, such as an
               // empty body.
               if (list == null) {
                   Handler mainHandler = new Handler(layout.getContext().getMainLooper());

                   Runnable myRunnable = new Runnable() {
                       @Override
                       public void run() {
                           layout.setRefreshing(false);
                       }
                   };
                   mainHandler.post(myRunnable);
                   return;
               }
               try {
                   // The whole list is cached to "articles" before it is sorted, and
                   // MainActivity.onCreate reads it back at startup.
                   // The layout's context stays when the tab is closed meanwhile and getActivity()
                   // is null.
                   FileOutputStream stream = layout.getContext().getApplicationContext().openFileOutput("articles", Context.MODE_PRIVATE);
                   ObjectOutputStream os = new ObjectOutputStream(stream);
                   os.writeObject(list);
                   os.close();
                   stream.close();
                   // Sorted into new lists here; the UI thread, which lays the tabs out from the
                   // shared lists, swaps them in below.
                   final LinkedList<Article> steps = new LinkedList<>(), news = new LinkedList<>(), events = new LinkedList<>();
                   // Only the three known type strings are sorted; an article of any other type is
                   // left out of the tabs but stays in the cached file.
                   for (Article art : list) {
                       switch (art.getType()) {
                           case "365STEPS":
                               steps.add(art);
                               break;
                           case "News":
                               news.add(art);
                               break;
                           case "Events":
                               events.add(art);
                               break;
                       }
                   }

                   // An empty category gets the placeholder so its tab is never blank; for
                   // example, a feed of only News articles leaves steps and events each holding
                   // the NOTHING_FOUND() entries.
                   if (steps.size() == 0) steps.addAll(ArticleProvider.NOTHING_FOUND());
                   if (news.size() == 0) news.addAll(ArticleProvider.NOTHING_FOUND());
                   if (events.size() == 0) events.addAll(ArticleProvider.NOTHING_FOUND());
                   new Handler(layout.getContext().getMainLooper()).post(new Runnable() {
                       @Override
                       public void run() {
                           // SAVE, the archive tab's list, is not touched by a refresh.
                           ArticleProvider.STEPS.clear();
                           ArticleProvider.EVENTS.clear();
                           ArticleProvider.NEWS.clear();
                           ArticleProvider.STEPS.addAll(steps);
                           ArticleProvider.EVENTS.addAll(events);
                           ArticleProvider.NEWS.addAll(news);
                           // Every tab shows one of these lists, not only this one.
                           for (ArticleAdapter adapter : adapters) adapter.notifyDataSetChanged();
                       }
                   });
               } catch (Exception e) {
                   // Also reached when the cache write fails; because the write comes before
                   // sorting, the tabs then keep their old lists and only the spinner stops.
                   new Handler(layout.getContext().getMainLooper()).post(new Runnable() {
                       @Override
                       public void run() {

                       layout.setRefreshing(false);

                       Toast.makeText(layout.getContext().getApplicationContext(), "Ein Fehler ist aufgetreten.", Toast.LENGTH_LONG).show();
                       Log.i("loading-error", e.getMessage());

                       }
                   });
               } finally {
                   // Runs after success and failure alike to stop the spinner and refresh this tab
                   // on the UI thread; skipped once the fragment is detached and getActivity()
                   // returns null.
                   if (getActivity() != null) {
                       getActivity().runOnUiThread(new Runnable() {
                           @Override
                           public void run() {
                               if(layout != null && mAdapter != null) {
                                   layout.setRefreshing(false);
                                   mAdapter.notifyDataSetChanged();
                               }
                           }
                       });
                   }

               }
           }
       }).start();
    }

    @Override
    public void onClick(View v) {
    }
}
