/*
 * Runnable that reverses HideAndLockTask: it shows the menu button, hides the up arrow and
 * re-enables menu sliding. The bridge runs it for "showMenuButton".
 */
package app.session.jsbridge;

import android.view.View;

import app.belmetra.BaseWebActivity;

public final class ShowAndUnlockTask implements Runnable {

  public final BaseWebActivity activity;

  public ShowAndUnlockTask(BaseWebActivity baseWebActivity) {
    this.activity = baseWebActivity;
  }

  @Override
  public final void run() {
    BaseWebActivity activity = this.activity;
    activity.mMenuBtn.setVisibility(View.VISIBLE);
    activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    activity.mMenuPresenter.slidingMenu.setSlidingEnabled(true);
  }
}
