/*
 * Builds the BiometricController single around one BiometricAuthManager.
 */
package app.di.modules

import app.session.BiometricAuthManager
import app.session.BiometricController
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object BiometricControllerFactory : Function2<Scope, DefinitionParameters, BiometricController> {
    override fun invoke(scope: Scope, params: DefinitionParameters): BiometricController {
        // The manager is a factory, so the controller keeps the one manager created when it was
        // first resolved.
        return BiometricController(
            scope.get<BiometricAuthManager>(
                BiometricAuthManager::class,
                null,
                null
            )
        )
    }
}
