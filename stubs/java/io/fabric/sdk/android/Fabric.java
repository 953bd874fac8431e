// Stand-in for Fabric (not served here): starting it with an Answers kit makes Answers usable.
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.answers.Answers;

public class Fabric {
    public static void with(Context context, Object... kits) {
        for (Object kit : kits) {
            if (kit instanceof Answers) Answers.start((Answers) kit);
        }
    }
}
