package app.state;

import android.net.Uri;

import app.core.AppUtils;

public class UrlUtils {
  /**
   * Compares two URLs by their authority and path.
   */
  public static boolean sameUrl(String loadedUrls, String startedUrl) {
    Uri startUri = Uri.parse(loadedUrls);
    Uri loadedUri = Uri.parse(startedUrl);

    return AppUtils.safeEquals(startUri.getAuthority(), loadedUri.getAuthority())
        && AppUtils.safeEquals(startUri.getPath(), loadedUri.getPath());
  }
}
