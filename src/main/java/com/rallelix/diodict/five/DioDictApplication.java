package com.rallelix.diodict.five;

import android.app.Application;
import android.content.Context;
import android.util.Log;

/**
 * The app's Application: keeps the application context for the code that has no other (callers read it
 * as DioDictApplication.context from Kotlin and getContext() from Java-style calls), and the app's log.
 */
public class DioDictApplication extends Application {
    /**
     * Null until onCreate runs; code reading it earlier gets null.
     */
    public static Context context;
    public static DioDictApplication instance;

    public static Context getContext() {
        return context;
    }

    public static void logI(String tag, String msg) {
        // Info lines are written only in debug builds; logE always writes.
        if (BuildConfig.DEBUG) Log.i(tag, msg);
    }

    public static void logE(String tag, String msg) {
        Log.e(tag, msg);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        context = getApplicationContext();
    }
}
