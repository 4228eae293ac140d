/*
 * Observable singleton that announces cart changes. updateCart checks that the payload has
 * cart_path and quantity and then notifies; clear notifies the same way.
 */
package app.session;

import java.util.Observable;

import org.json.JSONException;
import org.json.JSONObject;

public class CartStore extends Observable {

    public static final int DEFAULT_VALUE = 0;

    public static class InstanceHolder {
        public static final CartStore INSTANCE = new CartStore();
    }

    private CartStore() {
    }

    public void updateCart(JSONObject json) throws JSONException {
        // throws when the cart payload lacks either field
        json.getString("cart_path");
        json.getInt("quantity");
        // Observable.notifyObservers does nothing unless setChanged is called first; observers
        // receive the store itself, not the cart values.
        setChanged();
        notifyObservers(this);
    }

    public void clear() {
        setChanged();
        notifyObservers(this);
    }
}
