/*
 * Builds a SessionLogout from Context, the session manager and the request queue.
 */
package app.di.modules

import android.content.Context
import app.session.SessionLogout
import app.session.SessionManager
import com.android.volley.RequestQueue
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object SessionLogoutFactory : Function2<Scope, DefinitionParameters, SessionLogout> {
    override fun invoke(scope: Scope, params: DefinitionParameters): SessionLogout {
        // Registered as a factory, so each request gets a new object that shares the
        // SessionManager and RequestQueue singles; note the order differs from SessionChecker.
        return SessionLogout(
            scope.get<Context>(Context::class, null, null),
            scope.get<SessionManager>(SessionManager::class, null, null),
            scope.get<RequestQueue>(RequestQueue::class, null, null)
        )
    }
}
