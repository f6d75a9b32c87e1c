// Stand-in for Firebase Performance's app start trace (not served by any registry here): the launcher
// activity's lifecycle times are written to the log.
package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

public final class AppStartTrace {
    private AppStartTrace() {
    }

    public static void setLauncherActivityOnCreateTime(String activity) {
        log("onCreate", activity);
    }

    public static void setLauncherActivityOnStartTime(String activity) {
        log("onStart", activity);
    }

    public static void setLauncherActivityOnResumeTime(String activity) {
        log("onResume", activity);
    }

    private static void log(String stage, String activity) {
        Log.d("AppStartTrace", activity + " " + stage + " at " + SystemClock.elapsedRealtime());
    }
}
