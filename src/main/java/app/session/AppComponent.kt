/*
 * Resolves the context, session manager and request queue from Koin lazily. Each is fetched on
 * first access and then cached, and the synchronized lazies let concurrent first reads resolve
 * only once.
 */
package app.session

import android.content.Context
import com.android.volley.RequestQueue
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/** Serves as a component, fetching services from Koin. */
class AppComponent : KoinComponent {

    private val contextLazy = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { get<Context>() }

   val context: Context by contextLazy

    private val sessionStoreLazy =
        lazy(LazyThreadSafetyMode.SYNCHRONIZED) { get<SessionManager>() }

    val sessionStore: SessionManager
        get() = sessionStoreLazy.value

    /**
     * Exposed as the Lazy itself, so callers read value to resolve the queue.
     */
    val requestQueueLazy = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { get<RequestQueue>() }
}
