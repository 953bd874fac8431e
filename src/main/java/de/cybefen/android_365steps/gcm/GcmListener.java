/*
 * Handles each incoming GCM push message by starting ArticleService and, when the payload has a
 * "notify" key and notifications are enabled, passing a NotificationTask for the payload's "id" to
 * ArticleService.syncAndNotify. The task's run(Article) builds a phone notification with a Wear
 * background, icon and a second text page, and posts it under the article id so a tap opens
 * MainActivity with that id.
 */
package de.cybefen.android_365steps.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import de.cybefen.android_365steps.ArticleAPI.Article;
import de.cybefen.android_365steps.ArticleAPI.ArticleAdapter;
import de.cybefen.android_365steps.ArticleAPI.ArticleService;
import de.cybefen.android_365steps.MainActivity;
import de.cybefen.android_365steps.R;
import de.cybefen.android_365steps.utils.HtmlUtils;

public class GcmListener extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        // The "message" value is only logged; the notification content comes from the Article
        // given to run instead.
        String message = data.getString("message");
        Log.d("GCMListener", "From: " + from);
        Log.d("GCMListener", "Message: " + message);


        // ArticleService is started for every message, including ones that produce no
        // notification.
        startService(new Intent(this, ArticleService.class));

        if (data.containsKey("notify") && MainActivity.isNotificationEnabled(getApplicationContext())) {
            // The "id" value must be a decimal integer string, because Integer.parseInt throws on
            // null or any other text.
            ArticleService.syncAndNotify(this,new ArticleService.NotificationTask(Integer.parseInt(data.getString("id"))) {
                @Override
                public void run(Article article) {
                    // For 365STEPS articles the Wear background is the drawable named exactly like
                    // the category; other types use a fixed footer image.
                    int bg;
                    if (article.getType().equalsIgnoreCase("365STEPS"))
                        bg = ArticleAdapter.getResourceId(article.getCategory(), "drawable", "de.cybefen.android_365steps", GcmListener.this);
                    else bg = R.drawable.footer_lodyas;

                    int icon;

                    // Same rule for the Wear content icon: a category "walk" would resolve the
                    // drawable "icon_walk".
                    if (article.getType().equalsIgnoreCase("365STEPS"))
                        icon = ArticleAdapter.getResourceId("icon_" + article.getCategory(), "drawable",
                                "de.cybefen.android_365steps", GcmListener.this);
                    else icon = R.drawable.ic_launcher;

                    NotificationCompat.BigTextStyle secondPageStyle = new NotificationCompat.BigTextStyle();
                    secondPageStyle.setSummaryText(article.getTeaser());

                    // Keeps only the text before the first "\n\nDieser Beitrag " marker, then
                    // removes every "\n\n-" and every occurrence of the category name, so "xx
                    // Body\n\nDieser Beitrag rest" becomes "xx Body" and substring(2) below leaves
                    // " Body".
                    String text = HtmlUtils.escapeHtml(article.getText(), article.getTitle()).split("\n\nDieser Beitrag ")[0].replace("\n\n-", "").replace(article.getCategory(), "");

                    secondPageStyle.setBigContentTitle(article.getTitle());
                    secondPageStyle.bigText(text.substring(2));
                    // This notification is never posted by itself; it only shows as the extra Wear
                    // page added below.
                    Notification secondPageNotification =
                            new android.support.v7.app.NotificationCompat.Builder(GcmListener.this)
                                    .setStyle(secondPageStyle)
                                    .build();

                    NotificationCompat.WearableExtender extender = new NotificationCompat.WearableExtender()
                            .setHintHideIcon(true)
                            .setBackground(BitmapFactory.decodeResource(GcmListener.this.getResources(), bg))
                            .setContentIcon(icon)
                            .addPage(secondPageNotification);

                    // Auto-cancel removes the notification once tapped, and the shared group
                    // bundles all article notifications together.
                    NotificationCompat.Builder mBuilder =
                            new android.support.v7.app.NotificationCompat.Builder(GcmListener.this)
                                    .setSmallIcon(R.drawable.ic_stat_steps_logo_iii_tab_bar)
                                    .setLargeIcon(BitmapFactory.decodeResource(GcmListener.this.getResources(), R.drawable.ic_launcher))
                                    .setContentTitle(article.getTitle())
                                    .setContentText(article.getTeaser())
                                    .setTicker(article.getTeaser())
                                    .setAutoCancel(true)
                                    .setGroup("365STEPS")
                                    .extend(extender)
                                    .setDefaults(Notification.DEFAULT_ALL);

                    // Creates an explicit intent for an Activity in your app
                    Intent resultIntent = new Intent(GcmListener.this.getApplicationContext(), MainActivity.class);
                    // NEW_TASK with CLEAR_TASK makes the tap start MainActivity in a fresh task,
                    // replacing any of the app's activities already open.
                    resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    resultIntent.putExtra("id", article.getId());

                    // The article id as request code gives each article's notification its own
                    // PendingIntent; FLAG_UPDATE_CURRENT only refreshes that article's extras.
                    PendingIntent resultPendingIntent =
                            PendingIntent.getActivity(GcmListener.this.getApplicationContext(), article.getId(), resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    mBuilder.setContentIntent(resultPendingIntent);

                    NotificationManager mNotificationManager =
                            (NotificationManager) GcmListener.this.getSystemService(Context.NOTIFICATION_SERVICE);

                    // Using the article id as notification id means a later message for the same
                    // article replaces this notification instead of adding one.
                    mNotificationManager.notify(article.getId(), mBuilder.build());
                    System.out.println("Notification sent.");

                }
            });
        } else System.err.println("Diese GCM-Message ist sinnlos!");
    }

}
