/*
 * Singleton list of menu-item sessions, used to decide whether a location belongs to a hosted app
 * by matching host and port. Feature flag 5 gates every lookup and clear. With it off, lookups
 * return null, routing always picks the main activity, and clearSessions does nothing.
 * findActivityClass goes through findSession, which delegates to findSessionByUrl.
 */
package app.session;

import android.app.Activity;
import android.webkit.WebView;

import app.core.BaseApplication;
import app.belmetra.HostedAppActivity;
import app.location.MenuItemSession;
import app.location.NuaLocation;
import app.core.UrlUtils;
import app.flags.FeatureFlag;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;

import timber.log.Timber;

public class HostedSessionRegistry {

    public final ArrayList<MenuItemSession> sessions = new ArrayList<>();

    public static class InstanceHolder {
        public static final HostedSessionRegistry INSTANCE = new HostedSessionRegistry();
    }

    private HostedSessionRegistry() {
    }

    public static HostedSessionRegistry getInstance() {
        return HostedSessionRegistry.InstanceHolder.INSTANCE;
    }

    public Class<? extends Activity> findActivityClass(NuaLocation location) {
        if (!FeatureFlag.isEnabled(5, BaseApplication.getAppContext())) {
            return BaseApplication.getMainActivityClass();
        }
        MenuItemSession foundMenuItem = findSession(location);
        if (foundMenuItem == null) {
            return BaseApplication.getMainActivityClass();
        } else if(foundMenuItem.menuItem.getTurbolinksEnabled()) {
            return BaseApplication.getMainActivityClass();
        }
        return HostedAppActivity.class;
    }

    public MenuItemSession findSession(NuaLocation location) {
        if (!FeatureFlag.isEnabled(5, BaseApplication.getAppContext())) {
            return null;
        }
        return findSessionByUrl(location.mLocation);
    }

    public MenuItemSession findSessionByUrl(String url) {
        if (!FeatureFlag.isEnabled(5, BaseApplication.getAppContext())) {
            return null;
        }
        MenuItemSession foundMenuItem = null;
        try {
            // Returns the first session in list order whose host matches case-insensitively and
            // whose port is equal; scheme and path are ignored.
            for (MenuItemSession session : sessions) {
                URL sessionUrl = new URL(UrlUtils.normalizeUrl(session.menuItem.getUrl()));
                // The target is parsed again on each pass, so with no sessions an invalid target
                // is never parsed and null comes back without an error.
                URL targetUrl = new URL(UrlUtils.normalizeUrl(url));
                if (sessionUrl.getHost().equalsIgnoreCase(targetUrl.getHost())
                        && sessionUrl.getPort() == targetUrl.getPort()) {
                    foundMenuItem = session;
                    break;
                }
            }
        } catch (MalformedURLException | URISyntaxException e) {
            // Any unparsable session or target URL ends the whole search, so later sessions are
            // not tried and the result is null.
            Timber.e(e, "Could not find hosted app");
        }

        return foundMenuItem;
    }

    public void clearSessions() {
        if (!FeatureFlag.isEnabled(5, BaseApplication.getAppContext())) {
            return;
        }
        for (MenuItemSession session : sessions) {
            // Items with platform nua keep their WebView untouched; a null platform counts as not
            // nua.
            if (session.menuItem.getPlatform() == null ? false : session.menuItem.getPlatform().equalsIgnoreCase("nua")) continue;
            WebView webView = session.getSession().webView;
            // Turning JavaScript off stops the removed sessions' pages from running script; every
            // session is removed afterwards, whatever its platform.
            webView.getSettings().setJavaScriptEnabled(false);
        }
        sessions.clear();
    }
}
