/*
 * Main-thread task that reads the device's ANDROID_ID and calls the page's
 * TurbolinksAdapter.registerFcmTokenForUser with the token and that ID as single-quoted string
 * arguments.
 */
package app.session;

import android.provider.Settings;

import timber.log.Timber;

public final class FcmTokenRegistration implements Runnable {
    public final TokenRegistrar registrar;
    public final String token;

    public FcmTokenRegistration(TokenRegistrar registrar, String token) {
        this.registrar = registrar;
        this.token = token;
    }

    @Override public final void run() {
        String deviceId = Settings.Secure.getString(registrar
                .context
                .getContentResolver(),
                Settings.Secure.ANDROID_ID);
        Timber.d("Device ID: %s", deviceId);
        Timber.d("Calling turbolinks adapter registerFcmTokenForUser");
        // The null result callback means the script's return value is ignored; the bridge's
        // registerFcmTokenForUserResponse case only logs whatever is posted back.
        registrar.session.webView.evaluateJavascript("TurbolinksAdapter.registerFcmTokenForUser" +
                "('" + token + "', '" + deviceId + "');", null);
    }
}
