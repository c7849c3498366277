/*
 * Lifecycle callbacks keep three pieces of state that static helpers read through APP.instance2:
 * the live activity list, a started counter and the name of the resumed activity. The counter
 * rises on each start and falls on each stop, and every change is passed on to WifiVisibility.
 */
package de.ralteto.rgbled.newmodule;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.syvara.wificonnhelperlib.utils.WifiVisibility;

import java.util.ArrayList;
import java.util.List;

/**
 * Follows the app's activities: which are alive, how many are started (the app is visible while
 * one is), and the name of the one last resumed. It also tells the Wi-Fi helpers whether the app
 * is visible, since they query the Wi-Fi only then.
 */
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {

    private final List<Activity> activities = new ArrayList<>();
    private int startedCount;
    public String currentActivityName = "";

    public static boolean isVisible() {
        // Sees only the tracker held by APP.instance2; the counts of any other instance are not
        // read here.
        return APP.instance2.activityTracker.startedCount > 0;
    }

    public static void finishAll() {
        // Loops over a copy, so removals made by onActivityDestroyed cannot disturb the iteration.
        for (Activity activity : new ArrayList<>(APP.instance2.activityTracker.activities)) {
            activity.finish();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activities.add(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
        WifiVisibility.getInstance().setVisible(true);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivityName = activity.getLocalClassName();
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedCount--;
        // When one activity opens another, the new one starts before the old one stops, so the
        // count stays above zero and visibility does not drop in between.
        WifiVisibility.getInstance().setVisible(startedCount > 0);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activities.remove(activity);
    }
}
