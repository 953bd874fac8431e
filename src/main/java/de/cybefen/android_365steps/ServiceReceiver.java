/*
 * Starts ArticleService on every broadcast it receives, ignoring the incoming intent's action,
 * data and extras.
 */
package de.cybefen.android_365steps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.cybefen.android_365steps.ArticleAPI.ArticleService;

public class ServiceReceiver extends BroadcastReceiver {
    public ServiceReceiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, ArticleService.class));
    }
}
