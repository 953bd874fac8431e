// Stand-in for Crashlytics Answers (not served here): usable once Fabric has been started with it;
// content views go to the log.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static Answers instance;

    public static void start(Answers answers) {
        instance = answers;
    }

    public static Answers getInstance() {
        if (instance == null) throw new IllegalStateException("Fabric has not been started with Answers");
        return instance;
    }

    public void logContentView(ContentViewEvent event) {
        Log.i("Answers", "content view: " + event.contentName);
    }
}
