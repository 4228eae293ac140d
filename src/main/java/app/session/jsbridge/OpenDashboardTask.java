package app.session.jsbridge;

import android.content.Intent;

import app.core.BaseApplication;

import app.flags.FeatureFlag;

/**
 * Starts the main activity from the bridge context. showMenuIcon carries the result of
 * FeatureFlag check 3 at launch time.
 */
public final class OpenDashboardTask implements Runnable {

  public final JavascriptBridge bridge;

  public OpenDashboardTask(JavascriptBridge javascriptBridge) {
    this.bridge = javascriptBridge;
  }

  @Override
  public final void run() {
    Intent intent = new Intent(bridge.context, BaseApplication.getMainActivityClass());
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    intent.putExtra("showMenuIcon", FeatureFlag.isEnabled(3, bridge.context));
    bridge.context.startActivity(intent);
  }
}
