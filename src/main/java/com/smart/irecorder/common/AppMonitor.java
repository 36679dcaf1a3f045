/*
 * Counts started activities through the application's lifecycle callbacks and fires
 * onAppForeground on every transition from 0 to 1. A rotation does not fire it: the new activity
 * starts before the old one stops, so the count goes 1, 2, 1. Call initialize before register,
 * because the first initialize (and any later one with a new application) clears the callback
 * list.
 */
package com.smart.irecorder.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells registered callbacks when the app comes to the foreground: the number of started
 * activities goes from 0 to 1. Callbacks run on the main thread, inside that activity's onStart.
 */
public class AppMonitor {
    private static final AppMonitor instance = new AppMonitor();

    /**
     * Copy-on-write, so register may run while the foreground loop is iterating.
     */
    private final List<CallbackAdapter> callbacks = new CopyOnWriteArrayList<>();
    private Application application;
    /**
     * Reset to 0 by initialize; changed only by the start and stop callbacks.
     */
    private int startedCount;

    public static AppMonitor get() {
        return instance;
    }

    private AppMonitor() {}

    /**
     * Registers once per application; a later call with the same application does nothing.
     */
    public synchronized void initialize(Context context) {
        Application app = (Application) context.getApplicationContext();
        if (app == application) {
            return;
        }
        if (application != null) {
            application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        }
        application = app;
        startedCount = 0;
        callbacks.clear();
        app.registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    public void register(CallbackAdapter callback) {
        callbacks.add(callback);
    }

    private final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityStarted(Activity activity) {
            startedCount++;
            if (startedCount == 1) {
                for (CallbackAdapter callback : callbacks) {
                    callback.onAppForeground();
                }
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // The guard stops the count going negative when an activity that started before
            // initialize later stops; otherwise the next start would not reach 1.
            if (startedCount > 0) {
                startedCount--;
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    /**
     * Extend it and override onAppForeground; the default does nothing.
     */
    public static class CallbackAdapter {
        public void onAppForeground() {
        }
    }
}
