/*
 * Creates the shared Volley request queue.
 */
package app.di.modules

import android.content.Context
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object RequestQueueFactory : Function2<Scope, DefinitionParameters, RequestQueue> {
    override fun invoke(scope: Scope, params: DefinitionParameters): RequestQueue {
        val context = scope.get<Context>(Context::class, null, null)
        // Volley.newRequestQueue also starts the queue, and as a single it is shared by
        // SessionChecker and SessionLogout.
        return Volley.newRequestQueue(context)
    }
}
