/*
 * Application-wide lifecycle listener that logs every activity transition and keeps weak
 * references to live activities. On the first activity created in a process it can relaunch the
 * app from its launcher entry. That check runs once, guarded by a static flag that the first
 * onActivityCreated clears. It fires when that activity is being restored from saved state or,
 * with feature flag 4 on, when Crashlytics reports a crash in the previous run. Destroy events
 * remove the matching reference and prune cleared ones.
 */
package app.session;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import app.core.DeviceUtils;
import app.flags.FeatureFlag;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    public final boolean restartOnCrash;
    /**
     * Weak references mean tracking never keeps a finished activity alive; entries whose referent
     * was collected are pruned lazily in onActivityDestroyed.
     */
    public final List<WeakReference<Activity>> trackedActivities = new ArrayList<>();
    /**
     * Static, so every instance shares it, and it stays cleared for good after the first activity
     * creation in the process.
     */
    public static boolean restartPending = true;

    public static class InstanceHolder {
        /**
         * The shared instance always has restart enabled; the holder class defers creating it
         * until getInstance is first called.
         */
        public static final ActivityTracker INSTANCE = new ActivityTracker(true);
    }

    public ActivityTracker(boolean restartOnCrash) {
        this.restartOnCrash = restartOnCrash;
    }

    public static ActivityTracker getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Safe view of tracking to avoid concurrent modification exceptions
     */
    public List<WeakReference<Activity>> getTrackedActivities() {
        // Callers get a shallow copy, so they can iterate while lifecycle callbacks add or remove
        // entries.
        return new ArrayList<>(trackedActivities);
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        trackedActivities.add(new WeakReference<>(activity));
        Timber.i("lifecycle=created %s", DeviceUtils.describeActivity(activity));
        // Only the first created activity reaches this check, because restartPending is cleared
        // below whatever the outcome.
        if (restartPending && restartOnCrash) {
            // Crashlytics is consulted only when flag 4 is enabled for this activity; otherwise a
            // prior crash never triggers the restart.
            boolean didCrashOnPreviousExecution = FeatureFlag.isEnabled(4, activity)
                    ? FirebaseCrashlytics.getInstance().didCrashOnPreviousExecution()
                    : false;
            // A non-null saved state on the process's first activity means it is being recreated
            // rather than freshly launched.
            if (savedInstanceState != null || didCrashOnPreviousExecution) {
                Timber.i("lifecycle=restartAfterProcessDeath");
                Intent intent = activity
                        .getPackageManager()
                        .getLaunchIntentForPackage(activity.getPackageName());
                // NEW_TASK with CLEAR_TASK discards the existing back stack so the app restarts
                // from its launch activity, and finish removes the restored one.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(intent);
                activity.finish();
            }
        }
        restartPending = false;
    }

    @Override public void onActivityStarted(Activity activity) {
        Timber.i("lifecycle=started %s", DeviceUtils.describeActivity(activity));
    }

    @Override public void onActivityResumed(Activity activity) {
        Timber.i("lifecycle=resumed %s", DeviceUtils.describeActivity(activity));
    }

    @Override public void onActivityPaused(Activity activity) {
        Timber.i("lifecycle=paused %s", DeviceUtils.describeActivity(activity));
    }

    @Override public void onActivityStopped(Activity activity) {
        Timber.i("lifecycle=stopped %s", DeviceUtils.describeActivity(activity));
    }

    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Timber.i("lifecycle=saveInstanceState %s", DeviceUtils.describeActivity(activity));
    }

    @Override public void onActivityDestroyed(Activity activity) {
        // Walks backwards so that removing an index never shifts entries not yet visited. Cleared
        // references met before the match are dropped, and the loop stops at the first match.
        for (int i = trackedActivities.size() - 1; i >=0 ; i--) {
            Activity tracked = trackedActivities.get(i).get();
            if (tracked == null) {
                trackedActivities.remove(i);
            } else if (tracked == activity) {
                trackedActivities.remove(i);
                break;
            }
        }
        Timber.i("lifecycle=destroyed %s", DeviceUtils.describeActivity(activity));
    }
}
