/*
 * Treats two URL strings as the same when their authority and path match through
 * AppUtils.safeEquals, so scheme, query and fragment are ignored.
 */
package app.state;

import android.net.Uri;

import app.core.AppUtils;

public class UrlUtils {
  /**
   * Compares two URLs by their authority and path.
   */
  public static boolean sameUrl(String startedUrl, String loadedUrl) {
    Uri startUri = Uri.parse(startedUrl);
    Uri loadedUri = Uri.parse(loadedUrl);

    return AppUtils.safeEquals(startUri.getAuthority(), loadedUri.getAuthority())
        && AppUtils.safeEquals(startUri.getPath(), loadedUri.getPath());
  }
}
