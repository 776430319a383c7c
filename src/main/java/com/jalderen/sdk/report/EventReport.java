package com.jalderen.sdk.report;

import android.content.Context;

/**
 * 持有宿主App传入的Context，供各工具类使用。
 */
public class EventReport {

    private static volatile EventReport instance;
    private Context context;

    private EventReport() {

    }

    public static EventReport getInstance() {
        // Double-checked locking: volatile on instance keeps another thread from seeing it before
        // construction has finished.
        if (instance == null) {
            synchronized (EventReport.class) {
                if (instance == null) {
                    instance = new EventReport();
                }
            }
        }
        return instance;
    }

    /**
     * The app hands in its Context here before any other call; the application context is kept.
     */
    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        // Null until init has run.
        return context;
    }
}
