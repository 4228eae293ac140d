/*
 * Single-method callback that receives one boolean result.
 */
package app.callback;

public interface BooleanCallback {
    void accept(boolean value);
}
