/*
 * Tracks whether the app is in the background and stores that in private shared preferences under
 * app_in_background, so isAppInBackground can read it back. onCreate opens the preferences before
 * it registers the lifecycle callbacks. Those callbacks count the started activities and write the
 * flag on each transition.
 */
package com.quatalio.miraair.bop2;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class AGApplication extends Application {
    public static final String TAG = AGApplication.class.getSimpleName();

    public SharedPreferences statusPreferences;
    /**
     * Activities started and not yet stopped.
     */
    public int startedActivities = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        // This must come before registration, because every callback writes through
        // statusPreferences.
        statusPreferences = getSharedPreferences("appStatus", MODE_PRIVATE);

        // Created, started and resumed clear the flag, while paused sets it and stopping the last
        // started activity sets it. An activity that stops after another has come up leaves the
        // flag clear.
        this.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
                Log.w(TAG, "onActivityCreated");
                setAppInBackground(AGApplication.this, false);
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
                Log.w(TAG, "onActivityStarted");
                // The count reaches 0 only after the last started activity stops. For example, A
                // starts (1), B starts (2) and A stops (1), which leaves the flag as B's resume
                // set it.
                startedActivities++;
                setAppInBackground(AGApplication.this, false);
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                Log.w(TAG, "onActivityResumed");
                setAppInBackground(AGApplication.this, false);
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
                Log.w(TAG, "onActivityPaused");
                setAppInBackground(AGApplication.this, true);
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
                Log.w(TAG, "onActivityStopped");
                startedActivities--;
                if (startedActivities == 0) {
                    setAppInBackground(AGApplication.this, true);
                }
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {

            }
        });
    }

    public boolean isAppInBackground() {
        // Returns false until the flag is first written.
        return statusPreferences.getBoolean("app_in_background", false);
    }

    public static void setAppInBackground(AGApplication application, boolean inBackground) {
        SharedPreferences.Editor editor = application.statusPreferences.edit();
        editor.putBoolean("app_in_background", inBackground);
        // apply updates the in-memory value at once and writes to disk later, so isAppInBackground
        // sees the change immediately.
        editor.apply();
    }
}
