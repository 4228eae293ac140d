/*
 * Builds the SessionManager single from Context and SecurePrefs.
 */
package app.di.modules

import android.content.Context
import app.session.SecurePrefs
import app.session.SessionManager
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object SessionManagerFactory : Function2<Scope, DefinitionParameters, SessionManager> {
    override fun invoke(scope: Scope, params: DefinitionParameters): SessionManager {
        // Resolving it creates the SecurePrefs single first if needed, so both see the same
        // preferences instance.
        return SessionManager(
            scope.get<Context>(Context::class, null, null),
            scope.get<SecurePrefs>(SecurePrefs::class, null, null)
        )
    }
}
