/*
 * Provides the SecurePrefs single.
 */
package app.di.modules

import app.session.SecurePrefs
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object SecurePrefsFactory : Function2<Scope, DefinitionParameters, SecurePrefs> {
    override fun invoke(scope: Scope, params: DefinitionParameters): SecurePrefs {
        // Built with no arguments, so BiometricAuthManager and SessionManager share this one
        // instance.
        return SecurePrefs()
    }
}
