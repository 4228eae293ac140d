/*
 * Runnable that hides the activity's menu button, disables sliding of its menu and shows the
 * action bar's up arrow. JavascriptBridge posts it for "showBackButton".
 */
package app.session.jsbridge;

import android.view.View;

import app.belmetra.BaseWebActivity;

public final class HideAndLockTask implements Runnable {

  public final BaseWebActivity activity;

  public HideAndLockTask(BaseWebActivity baseWebActivity) {
    this.activity = baseWebActivity;
  }

  @Override
  public final void run() {
    activity.mMenuBtn.setVisibility(View.GONE);
    activity.mMenuPresenter.slidingMenu.setSlidingEnabled(false);
    activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
  }
}
