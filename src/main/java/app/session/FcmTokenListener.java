/*
 * Receives the Firebase token from a task and, when both the token and the registrar's session
 * exist, hands registration to the main thread. Otherwise the token is dropped after logging.
 */
package app.session;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnSuccessListener;

import timber.log.Timber;

public final class FcmTokenListener implements OnSuccessListener<String> {
    public final TokenRegistrar registrar;

    public FcmTokenListener(TokenRegistrar registrar) {
        this.registrar = registrar;
    }

    @Override public final void onSuccess(String token) {
        Timber.d("Latest firebase token: %s", token);
        if (token != null && registrar.session != null){
            // The registration calls into a WebView, which must be used on the main thread.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new FcmTokenRegistration(registrar, token));
        }
    }
}
