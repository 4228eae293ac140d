/*
 * UI-thread task that hides the up arrow on a BaseTurbolinksActivity and records this in its
 * backButtonHidden flag; any other activity is left untouched.
 */
package app.session;

import android.app.Activity;

import androidx.appcompat.app.ActionBar;

import app.belmetra.BaseTurbolinksActivity;

public final class HideBackButtonTask implements Runnable {
    public final Activity activity;

    public HideBackButtonTask(Activity activity) {
        this.activity = activity;
    }

    @Override public final void run() {
        if (activity instanceof BaseTurbolinksActivity) {
            BaseTurbolinksActivity turbolinksActivity = (BaseTurbolinksActivity) activity;
            // The flag is set even when there is no action bar to update.
            turbolinksActivity.backButtonHidden = true;
            ActionBar actionBar = turbolinksActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(false);
            }
        }
    }
}
