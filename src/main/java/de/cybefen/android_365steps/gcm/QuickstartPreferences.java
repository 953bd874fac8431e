/*
 * Holds two string key constants for GCM registration status.
 */
package de.cybefen.android_365steps.gcm;

public class QuickstartPreferences {

    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";

}
