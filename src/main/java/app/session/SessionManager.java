package app.session;

import android.content.Context;

import timber.log.Timber;

/**
 * Reads and clears the user's session data in storage.
 */
public class SessionManager {
  public final Context context;
  public final SecurePrefs storage;

  public SessionManager(Context context, SecurePrefs storage) {
    this.context = context;
    this.storage = storage;
  }

  /**
   * Check if user is logged in
   *
   * @return Is user logged in?
   */
  public boolean hasSession() {
    // Both the key and the id must be stored; userId is not checked.
    return getSessionKey() != null && getSessionId() != null;
  }

  /**
   * Clear session details
   */
  public void clearSession() {
    // userId is removed too, so a later hasSession() returns false.
    storage.removeSecureValue(context, "sessionKey");
    storage.removeSecureValue(context, "sessionId");
    storage.removeSecureValue(context, "userId");
    Timber.i("sessionData=removed");
  }

  public String getSessionId() {
    return storage.getSecureValue(context, "sessionId");
  }

  public String getSessionKey() {
    return storage.getSecureValue(context, "sessionKey");
  }
}
