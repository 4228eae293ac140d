/*
 * Observable singleton that relays VisitAction navigation events. publish marks the state changed
 * and hands the action to every registered observer as the argument.
 */
package app.session;

import java.util.Observable;

import app.location.VisitAction;

public class NavigationEventBus extends Observable {

    public static final int DEFAULT_VALUE = 0;

    public static class InstanceHolder {
        public static final NavigationEventBus INSTANCE = new NavigationEventBus();
    }

    private NavigationEventBus() {
    }

    public static NavigationEventBus getInstance() {
        return NavigationEventBus.InstanceHolder.INSTANCE;
    }

    public void publish(VisitAction visitAction) {
        setChanged();
        notifyObservers(visitAction);
    }
}
