/*
 * Builds the SessionChecker single from Context, the request queue, the session manager and the
 * login state.
 */
package app.di.modules

import android.content.Context
import app.session.LoginState
import app.session.SessionChecker
import app.session.SessionManager
import com.android.volley.RequestQueue
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object SessionCheckerFactory : Function2<Scope, DefinitionParameters, SessionChecker> {
    override fun invoke(scope: Scope, params: DefinitionParameters): SessionChecker {
        // Resolving this first creates any of the RequestQueue, SessionManager and LoginState
        // singles not yet made; the arguments must stay in the constructor's positional order.
        return SessionChecker(
            scope.get<Context>(Context::class, null, null),
            scope.get<RequestQueue>(RequestQueue::class, null, null),
            scope.get<SessionManager>(SessionManager::class, null, null),
            scope.get<LoginState>(LoginState::class, null, null)
        )
    }
}
