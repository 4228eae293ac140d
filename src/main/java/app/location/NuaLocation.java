/*
 * Wraps a navigation target as a normalized string plus a parsed URI, and decides whether a link
 * leaves the current page's host. Both constructors keep a usable string even when parsing fails.
 * In that case the URI stays null and the location is treated as external.
 */
package app.location;

import android.webkit.WebView;

import app.core.UrlUtils;

import java.net.URI;
import java.net.URISyntaxException;

import timber.log.Timber;

public class NuaLocation {
    public URI mUri;
    public String mLocation;

    public NuaLocation(String location) {
        try {
            // If normalizing or parsing throws, the catch stores the raw input and leaves mUri
            // null.
            mLocation = UrlUtils.normalizeUrl(location);
            mUri = new URI(mLocation);
        } catch (URISyntaxException e) {
            mLocation = location;
            Timber.e(e, "Unable to create a NuaLocation, location = %s", location);
        }

    }

    public NuaLocation(String location, String relativePath) {
        try {
            // On failure the relative path is dropped, and mLocation falls back to the base
            // location alone.
            mLocation = UrlUtils.joinUrl(location, relativePath);
            mUri = new URI(mLocation);
        } catch (URISyntaxException e) {
            mLocation = location;
            Timber.e(e, "Unable to create a NuaLocation, location = %s", location);
        }
    }

    public boolean shouldOpenExternally(WebView webView) {
        if (mUri != null && mUri.getAuthority() != null) {
            // Internal means the current page URL contains the authority text anywhere; for
            // example, authority host:8080 matches any page URL holding that substring.
            return !webView.getUrl().contains(mUri.getAuthority());
        } else {
            Timber.w("Unable to determine if we should openInExternalBrowser, mLocation = %s", mLocation);
            // Without a parsed authority the link cannot be compared, so it is sent outside.
            return true;
        }
    }

    public String getUrl() {
        return mLocation;
    }

    @Override public String toString() {
        return getUrl();
    }

    public URI getUri() {
        return mUri;
    }
}
