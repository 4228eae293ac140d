/*
 * Parses JSON messages from page script, chooses a handler by the "name" field and posts the
 * matching UI change to the activity's UI thread. JavascriptInterface calls arrive off the UI
 * thread, so views are never touched here directly.
 */
package app.session.jsbridge;

import android.content.Context;
import android.webkit.JavascriptInterface;

import app.belmetra.BaseWebActivity;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Addon for WebViews to provide an interface between the JS on the page and Android's webview.
 */
public class JavascriptBridge {

  public final Context context;

  public JavascriptBridge(Context context) {
    this.context = context;
  }

  @JavascriptInterface
  public void postMessage(String message) {
    try {
      JSONObject json = new JSONObject(message);
      String action = json.getString("name");
      // The context must be a BaseWebActivity; any other type throws ClassCastException, which
      // this method does not catch.
      BaseWebActivity baseActivity = (BaseWebActivity) context;
      switch (action) {
        case "hideBackButton":
          // A missing "data" or "result" throws JSONException, which is logged below. A false
          // result does nothing.
          if (json.getJSONObject("data").getBoolean("result")) {
            baseActivity.runOnUiThread(new HideBackTask(baseActivity));
          }
          break;

        case "returnToDashboard":
          baseActivity.runOnUiThread(new OpenDashboardTask(this));
          break;

        case "showBackButton":
          baseActivity.runOnUiThread(new HideAndLockTask(baseActivity));
          break;

        case "showMenuButton":
          baseActivity.runOnUiThread(new ShowAndUnlockTask(baseActivity));
          break;

        case "setTitle":
          if (json.has("data") && json.getJSONObject("data").has("title")) {
            final String title = json.getJSONObject("data").getString("title");
            baseActivity.runOnUiThread(() -> baseActivity.setTitleText(title));
          } else {
            Timber.w("Tried to set title but no title was passed.");
          }
          break;

        default:
          Timber.w("No handler found for action=%s", action);
      }
    } catch (JSONException e) {
      // Malformed JSON or a missing "name" ends here, and the whole raw message is logged.
      Timber.e(e, "An error occurred trying to parse JS message json='%s'", message);
    }
  }
}
