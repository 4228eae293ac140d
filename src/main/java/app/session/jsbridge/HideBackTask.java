package app.session.jsbridge;

import app.belmetra.BaseWebActivity;

/**
 * Only calls getSupportActionBar().setDisplayHomeAsUpEnabled(false); the menu button and sliding menu stay as they were.
 */
public final class HideBackTask implements Runnable {

  public final BaseWebActivity activity;

  public HideBackTask(BaseWebActivity baseWebActivity) {
    this.activity = baseWebActivity;
  }

  @Override
  public final void run() {
    activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
  }
}
