package app.session;

import android.content.Context;

import app.turbo.TurboVisitor;

import com.google.firebase.messaging.FirebaseMessaging;

import app.flags.FeatureFlag;

import timber.log.Timber;

/**
 * Requests the messaging token only for a logged-in user; the token arrives asynchronously in
 * FcmTokenListener. session stays null when built with the one-argument constructor.
 */
public class TokenRegistrar {
  public final Context context;
  public final TurboVisitor session;

  public TokenRegistrar(Context context) {
    this.context = context;
    this.session = null;
  }
  public TokenRegistrar(Context context, TurboVisitor session) {
    this.context = context;
    this.session = session;
  }

  public void registerTokenForUser() {
    // Returns without logging anything when this FeatureFlag check fails.
    if (!FeatureFlag.isEnabled(14, context)) {
      return;
    }

    Timber.d("start registerTokenForUser ");
    if (LoginState.InstanceHolder.INSTANCE.loggedIn) {
      Timber.d("User is loggedIn");

      try {
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new FcmTokenListener(this));
      }
      catch (IllegalStateException exception) {
        Timber.e(exception, "Firebase not initialised, push notifications not enabled.");
      }
    }
    Timber.d("end registerTokenForUser");
  }
}
