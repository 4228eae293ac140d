/*
 * Runnable that opens the main activity as the root of a fresh task, clearing the back stack, with
 * a showMenuIcon extra taken from feature flag 3.
 */
package app.session;

import android.content.Intent;

import app.core.BaseApplication;
import app.flags.FeatureFlag;

public final class DashboardLauncher implements Runnable {
    public final JavascriptBridge host;

    public DashboardLauncher(JavascriptBridge host) {
        this.host = host;
    }

    @Override public final void run() {
        Intent dashboard = new Intent(host.context, BaseApplication.getMainActivityClass());
        // NEW_TASK lets a non-activity context start it, and CLEAR_TASK needs NEW_TASK to take
        // effect.
        dashboard.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        dashboard.putExtra("showMenuIcon", FeatureFlag.isEnabled(3, host.context));
        host.context.startActivity(dashboard);
    }
}
