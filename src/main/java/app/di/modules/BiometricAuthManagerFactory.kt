/*
 * Builds a BiometricAuthManager from the Context and the shared SecurePrefs single.
 */
package app.di.modules

import android.content.Context
import app.session.BiometricAuthManager
import app.session.SecurePrefs
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object BiometricAuthManagerFactory : Function2<Scope, DefinitionParameters, BiometricAuthManager> {
    override fun invoke(scope: Scope, params: DefinitionParameters): BiometricAuthManager {
        // Registered as a factory, so every request gets a new manager; resolution fails if no
        // Context is bound.
        return BiometricAuthManager(
            scope.get<Context>(Context::class, null, null),
            scope.get<SecurePrefs>(SecurePrefs::class, null, null)
        )
    }
}
