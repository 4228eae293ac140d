package app.session;

import android.content.Context;

import app.turbo.Session;

import com.google.firebase.messaging.FirebaseMessaging;

import feature.flags.core.ActivityTracker;

import timber.log.Timber;

/**
 * Requests the messaging token only for a logged-in user; the token arrives asynchronously in
 * FcmTokenListener. loginStore stays null when built with the one-argument constructor.
 */
public class TokenRegistrar {
  public final Context context;
  public final Session loginStore;

  public TokenRegistrar(Context context) {
    this.context = context;
    this.loginStore = null;
  }
  public TokenRegistrar(Context context, Session loginStore) {
    this.context = context;
    this.loginStore = loginStore;
  }

  public void registerTokenForUser() {
    // Returns without logging anything when this ActivityTracker check fails.
    if (!ActivityTracker.isEnabled(14, context)) {
      return;
    }

    Timber.d.a("start registerTokenForUser ");
    if (LoginState.Holder.INSTANCE.loggedIn) {
      Timber.d.a("User is loggedIn");

      try {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new FcmTokenListener(this));
      }
      catch (IllegalStateException exception) {
        Timber.d.d(exception, "Firebase not initialised, push notifications not enabled.");
      }
    }
    Timber.d.a("end registerTokenForUser");
  }
}
