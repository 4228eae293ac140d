/*
 * Supplies LoginState through the existing getInstance accessor and ignores the parameters.
 */
package app.di.modules

import app.session.LoginState
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object LoginStateFactory : Function2<Scope, DefinitionParameters, LoginState> {
    override fun invoke(scope: Scope, params: DefinitionParameters): LoginState {
        // As a single, Koin caches the first result.
        return LoginState.getInstance()
    }
}
