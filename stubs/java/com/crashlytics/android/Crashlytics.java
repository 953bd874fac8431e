// Stand-in for Crashlytics (not served here): a kit that Fabric is started with; it reports nothing.
package com.crashlytics.android;

public class Crashlytics {
}
