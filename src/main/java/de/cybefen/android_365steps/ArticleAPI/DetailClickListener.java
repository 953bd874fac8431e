/*
 * Opens DetailLauncher on a click, using as extras the arguments of a DetailFragment built from
 * the stored title and real title, the same Intent that BitmapWorkerTask's listener builds after a
 * load.
 */
package de.cybefen.android_365steps.ArticleAPI;

import android.content.Intent;
import android.view.View;

import de.cybefen.android_365steps.detail.DetailFragment;
import de.cybefen.android_365steps.detail.DetailLauncher;

class DetailClickListener implements View.OnClickListener {
    final ArticleAdapter adapter;
    final String title;
    final String realTitle;

    DetailClickListener(ArticleAdapter adapter, String title, String realTitle) {
        this.adapter = adapter;
        this.title = title;
        this.realTitle = realTitle;
    }

    @Override
    public void onClick(View view) {
        Intent i = new Intent(view.getContext(), DetailLauncher.class);
        i.putExtras(DetailFragment.newInstance(title, realTitle).getArguments());
        view.getContext().startActivity(i);
    }
}
