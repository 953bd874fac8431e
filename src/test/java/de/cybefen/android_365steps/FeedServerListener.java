package de.cybefen.android_365steps;

import de.cybefen.feedstub.FeedServer;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/** Starts the feed replacement once, before Robolectric's first sandbox changes the JVM's TLS. */
public class FeedServerListener extends RunListener {
    @Override
    public void testRunStarted(Description description) throws Exception {
        FeedServer.start();
    }
}
