/*
 * A Koin definition function that builds a SessionPulse. It passes in the Handler registered under
 * the MainHandlerQualifier name and the SessionChecker definition, so both must be declared in
 * loaded modules.
 */
package app.di.modules

import android.os.Handler
import app.session.SessionChecker
import app.session.SessionPulse
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

internal object SessionPulseFactory : Function2<Scope, DefinitionParameters, SessionPulse> {
    override fun invoke(scope: Scope, params: DefinitionParameters): SessionPulse {
        return SessionPulse(
            scope.get<Handler>(Handler::class, named<MainHandlerQualifier>(), null),
            scope.get<SessionChecker>(SessionChecker::class, null, null)
        )
    }
}
