package app.session;

import android.provider.Settings;

import timber.log.Timber;

public final class FcmTokenRegistration implements Runnable {
    public final TokenRegistrar session;
    public final String token;

    public FcmTokenRegistration(TokenRegistrar session, String token) {
        this.session = session;
        this.token = token;
    }

    @Override public final void run() {
        String deviceId = Settings.Secure.getString(session
                .context
                .getContentResolver(),
                Settings.Secure.ANDROID_ID);
        Timber.d("Device ID: %s", deviceId);
        Timber.d("Calling turbolinks adapter registerFcmTokenForUser");
        session.loginStore.webView.evaluateJavascript("TurbolinksAdapter.registerFcmTokenForUser" +
                "('" + token + "', '" + deviceId + "');", null);
    }
}
