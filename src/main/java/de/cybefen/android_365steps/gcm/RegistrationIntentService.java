/*
 * Runs on the IntentService's worker thread. It asks InstanceID for a token for the configured
 * sender and logs it, then stores true under the sent-token preference. On an IOException it logs
 * the error and stores false instead. Either way it then sends the registration-complete action as
 * a local broadcast, so receivers must read the preference to learn which outcome occurred.
 */
package de.cybefen.android_365steps.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import de.cybefen.android_365steps.R;

import java.io.IOException;

/**
 * Gets the GCM registration token, records whether that worked and tells MainActivity.
 */
public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            String token = InstanceID.getInstance(this).getToken(getString(R.string.gcm_defaultSenderId),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE);
            Log.i("Registration", "GCM token: " + token);
            // apply updates the in-memory preferences at once and writes to disk later, so a
            // receiver of the broadcast below already reads the new value.
            sharedPreferences.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, true).apply();
        } catch (IOException e) {
            Log.e("Registration", "Token refresh failed", e);
            sharedPreferences.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false).apply();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(QuickstartPreferences.REGISTRATION_COMPLETE));
    }
}
