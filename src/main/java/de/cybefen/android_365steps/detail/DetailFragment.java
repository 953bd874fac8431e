/*
 * Builds the detail view from one of two argument sets. The article form stores text, title, image
 * URL and the whole article as Gson JSON. The page form stores a position string and a title.
 * onCreateView checks the position first: a value with the load prefix becomes a WebView showing
 * the address after it. Any other value, including a missing one, inflates the detail layout,
 * loads the image with Picasso and renders the text as HTML.
 */
package de.cybefen.android_365steps.detail;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import de.cybefen.android_365steps.ArticleAPI.Article;
import de.cybefen.android_365steps.R;

/**
 * Shows an article's image above its text, or, when "position" is "load~" and a URL, that page.
 */
public class DetailFragment extends Fragment {

    /**
     * The prefix is five characters long, so everything from index 5 on is taken as the address to
     * load.
     */
    private static final String LOAD = "load~";

    public static DetailFragment newInstance(String text, String title, String image, Article article) {
        Bundle b = new Bundle();
        b.putString("text", text);
        b.putString("title", title);
        b.putString("image", image);
        b.putString("article", new Gson().toJson(article));
        DetailFragment f = new DetailFragment();
        f.setArguments(b);
        return f;
    }

    /**
     * The first argument is stored as the position, so callers pass the load prefix plus an
     * address here; the second is the title.
     */
    public static DetailFragment newInstance(String title, String realTitle) {
        Bundle b = new Bundle();
        b.putString("position", title);
        b.putString("title", realTitle);
        DetailFragment f = new DetailFragment();
        f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The article form sets no position, so the empty default sends it to the layout branch.
        String position = getArguments().getString("position", "");
        if (position.startsWith(LOAD)) {
            WebView web = new WebView(getActivity());
            web.loadUrl(position.substring(LOAD.length()));
            return web;
        }
        View v = inflater.inflate(R.layout.fragment_detail, container, false);
        Picasso.with(getActivity()).load(getArguments().getString("image")).into((ImageView) v.findViewById(R.id.image));
        ((TextView) v.findViewById(R.id.text)).setText(Html.fromHtml(getArguments().getString("text")));
        return v;
    }
}
