/*
 * Observable singleton holding whether the user is logged in; it notifies observers only through
 * setLoggedIn.
 */
package app.session;

import java.util.Observable;

public class LoginState extends Observable {

    public static final int DEFAULT_VALUE = 0;

    @SuppressWarnings("FieldCanBeLocal")
    public Boolean loggedIn = false;

    public static class InstanceHolder {
        public static final LoginState INSTANCE = new LoginState();
    }

    public LoginState() {
    }

    public static LoginState getInstance() {
        return LoginState.InstanceHolder.INSTANCE;
    }

    public void logOut() {
        this.loggedIn = false;
    }

    public Boolean isLoggedIn() {
        return loggedIn;
    }

    /**
     * Observers are told only when a logged-in user becomes logged out.
     */
    public void setLoggedIn(Boolean loggedIn) {
        // Example: true then false notifies, while false then true does not. Because &&
        // short-circuits, a null argument throws on unboxing only when currently logged in.
        boolean loggedOut = this.loggedIn && !loggedIn;
        this.loggedIn = loggedIn;
        if (loggedOut) {
            setChanged();
            notifyObservers(this);
        }
    }
}
