/*
 * Holds the API base URL, normalized to carry a scheme and a trailing slash, and builds the app's
 * user agent string. init stores the instance in AppUtils.apiConfig, where getInstance reads it,
 * so init must run first.
 */
package app.state;

import android.content.Context;
import android.os.Build;

import app.core.AppUtils;
import app.core.BaseApplication;

import app.flags.FeatureFlag;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiConfig {
  public final String baseUrl;
  public final Pattern versionPattern = Pattern.compile("^([0-9.]+).*");

  public ApiConfig(Context context, String baseUrl) {
    // With flag 10 on, a URL saved under KEY_BASE_URL in the "dev-settings" preferences replaces
    // the argument; if none is saved, the argument is used.
    if (!FeatureFlag.isEnabled(10, context)) {
      this.baseUrl = normalizeUrl(baseUrl);
    } else {
      String devBaseUrl = context.getSharedPreferences("dev-settings", 0).getString("KEY_BASE_URL", null);
      if (devBaseUrl != null) {
        this.baseUrl = normalizeUrl(devBaseUrl);
      } else {
        this.baseUrl = normalizeUrl(baseUrl);
      }
    }
  }

  /**
   * Create the singleton instance
   */
  public static void init(Context context, String baseUrl) {
    AppUtils.apiConfig = new ApiConfig(context, baseUrl);
  }

  public static ApiConfig getInstance() {
    return AppUtils.apiConfig;
  }
  public String getBaseUrl() {
    return baseUrl;
  }

  public final String normalizeUrl(String url) {
    StringBuilder normalizedUrl = new StringBuilder();

    if (!url.startsWith("http")) {
      normalizedUrl.append("https://");
    }
    normalizedUrl.append(url);

    if (!url.endsWith("/")) {
      normalizedUrl.append('/');
    }

    return normalizedUrl.toString();
  }

  public String getUserAgent(Context context) {
    return buildUserAgent(context, null);
  }

  public String buildUserAgent(Context context, String optionalToken) {

    final String model = AppUtils.sanitize(Build.MODEL);
    final String manufacturer = AppUtils.sanitize(Build.MANUFACTURER);
    final String deviceDescription = model + "; " + manufacturer;


    String name = ((BaseApplication) context.getApplicationContext()).getUserAgentName();
    String version = ((BaseApplication) context.getApplicationContext()).getUserAgentVersion();

    // Remove any pre-release information from the version. i.e.. 10.1.0_beta1 -> 10.1.0
    final Matcher matcher = versionPattern.matcher(version);
    // A version that does not start with a digit or a dot fails to match and is used unchanged.
    if (matcher.matches()) {
      version = matcher.group(1);
    }

    // Shape: "name/10.1.0 (model; manufacturer) Android/release".
    String userAgent = name + "/" + version + " (" + deviceDescription + ") Android/" + Build.VERSION.RELEASE;

    // The token is appended after a space only when it is non-null and non-empty.
    if (optionalToken != null && !optionalToken.equalsIgnoreCase("")) {
      userAgent = userAgent + " " + optionalToken;
    }
    return userAgent;
  }
}
