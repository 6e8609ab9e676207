/*
 * Sets up the process at start: it installs multidex, then in onCreate registers activity
 * lifecycle callbacks, stores the resources and application context in static fields, runs startup
 * tasks and app setup, and configures the rate-this-app prompt. Started activities are counted so
 * that the static ForegroundListener hears true when the count rises from 0 to 1 and false when it
 * falls back to 0.
 */
package com.allevan.music.burnaboy;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import hotchemi.android.rate.AppRate;

public class AndromoApplication extends AirBopApplication {
    public static ForegroundListener foregroundListener;
    private static Resources resources;

    /**
     * Forwards to ForegroundState. appContext is only assigned in onCreate, so a call before that
     * passes null to leave.
     */
    static void dispatchForeground(boolean foreground) {
        if (foreground) {
            ForegroundState.enter();
        } else {
            ForegroundState.leave(appContext);
        }
    }

    /**
     * Count of started, not yet stopped activities. Example: A starts (1, listener gets true), B
     * starts (2), A stops (1), B stops (0, listener gets false).
     */
    public int activityCount = 0;

    private static Context appContext;
    public static Context getAppContext() {
        return appContext;
    }

    public interface ForegroundListener {
        void onForeground(boolean state);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext so classes in secondary dex files can load before onCreate.
        android.support.multidex.MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Track foreground state.
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                activityCount += 1;
                if (activityCount == 1 && foregroundListener != null) {
                    foregroundListener.onForeground(true);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                activityCount -= 1;
                if (activityCount == 0 && foregroundListener != null) {
                    foregroundListener.onForeground(false);
                }
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });

        // Assigned before StartupTasks and AppSetup run, so getAppContext already returns this
        // context for any code they call.
        resources = getResources();
        appContext = getApplicationContext();

        StartupTasks.run();
        AppSetup.init(this);

        // Configure App Rater.
        AppRate rate = AppRate.with(this);
        rate.setInstallDays(1);
        rate.setLaunchTimes(0);
        rate.setRemindInterval(1);
        rate.setMessage(R.string.rate_popup_text);
        // The install date is written only while the stored value is 0 (first launch). Later
        // launches keep it. The launch count goes up once per process start, not per activity:
        // a stored 4 becomes 5.
        rate.monitor();
    }
}
