package app.session;

import android.os.Handler;
import android.os.Looper;

import timber.log.Timber;

public final class FcmTokenListener implements b.d.a.b.i.e {
    public final TokenRegistrar session;

    public FcmTokenListener(TokenRegistrar session) {
        this.session = session;
    }

    @Override public final void d(Object result) {
        String token = (String) result;
        Timber.d.a("Latest firebase token: %s", token);
        if (token != null && session.loginStore != null){
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new FcmTokenRegistration(session, token));
        }
    }
}
