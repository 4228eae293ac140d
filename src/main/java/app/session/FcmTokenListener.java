package app.session;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnSuccessListener;

import timber.log.Timber;

public final class FcmTokenListener implements OnSuccessListener<String> {
    public final TokenRegistrar session;

    public FcmTokenListener(TokenRegistrar session) {
        this.session = session;
    }

    @Override public final void onSuccess(String token) {
        Timber.d("Latest firebase token: %s", token);
        if (token != null && session.loginStore != null){
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new FcmTokenRegistration(session, token));
        }
    }
}
