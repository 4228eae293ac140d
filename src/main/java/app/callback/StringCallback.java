/*
 * Single-method callback that takes one string; CallbackDispatcher passes null to it on failure.
 */
package app.callback;

public interface StringCallback {

void accept(String value);
}
