package app.session;

import android.app.Activity;

import app.belmetra.BaseTurbolinksActivity;

public final class HideBackButtonTask implements Runnable {
    public final Activity activity;

    public HideBackButtonTask(Activity activity) {
        this.activity = activity;
    }

    @Override public final void run() {
        Activity activity = this.activity;
        if (activity instanceof BaseTurbolinksActivity) {
            BaseTurbolinksActivity turbolinksActivity = (BaseTurbolinksActivity) activity;
            turbolinksActivity.backButtonHidden = true;
            f.b.d.a actionBar = turbolinksActivity.y();
            if (actionBar != null) {
                actionBar.n(false);
            }
        }
    }
}
