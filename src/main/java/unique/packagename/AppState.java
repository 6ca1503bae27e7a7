package unique.packagename;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Whether the user has the app open: counts the started screens and the push screens still
 * waiting for an answer.
 */
public class AppState implements Application.ActivityLifecycleCallbacks {

    private int startedActivities;
    private int pendingPushes;

    /** A screen is started and no push waits for the user's answer. */
    public boolean isActive() {
        return startedActivities > 0 && pendingPushes == 0;
    }

    public void beforePushNotification() {
        pendingPushes++;
    }

    public void onPushHandled() {
        if (pendingPushes > 0) {
            pendingPushes--;
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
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
}
