/*
 * Adapts a success flag and a payload into one string callback: success yields the prefix joined
 * to the data, and failure yields null.
 */
package app.session;

import app.callback.StringCallback;

public final class CallbackDispatcher {
    public final StringCallback callback;
    public final String prefix;

    public CallbackDispatcher(StringCallback callback, String prefix) {
        this.callback = callback;
        this.prefix = prefix;
    }

    public final void dispatch(boolean success, String data) {
        if (success) callback.accept(prefix + data);
        else callback.accept(null);
    }
}
