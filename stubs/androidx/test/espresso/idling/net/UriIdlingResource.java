/*
 * Stand-in for Espresso's UriIdlingResource (androidx.test.espresso.idling:idling-net is not served here):
 * counts the URIs that are loading, from beginLoad to endLoad.
 */
package androidx.test.espresso.idling.net;

import java.util.concurrent.atomic.AtomicInteger;

public class UriIdlingResource {
    private final String name;
    private final long timeoutMs;
    private final AtomicInteger loading = new AtomicInteger();

    public UriIdlingResource(String name, long timeoutMs) {
        this.name = name;
        this.timeoutMs = timeoutMs;
    }

    public void beginLoad(String uri) {
        loading.incrementAndGet();
    }

    public void endLoad(String uri) {
        loading.updateAndGet(count -> Math.max(0, count - 1));
    }
}
