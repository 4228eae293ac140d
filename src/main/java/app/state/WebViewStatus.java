/*
 * Six possible results describing the installed WebView package and its version.
 */
package app.state;

public enum WebViewStatus {
  MISSING_WEB_VIEW_PACKAGE,
  UNKNOWN_WEB_VIEW_PACKAGE,
  UNMATCHED_VERSION,
  CHROME_VERSION_TOO_OLD,
  WEB_VIEW_VERSION_TOO_OLD,
  OK
}
