/*
 * Exposes the main-thread coroutine dispatcher to injection.
 */
package app.di.modules

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainCoroutineDispatcher
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object MainDispatcherFactory : Function2<Scope, DefinitionParameters, MainCoroutineDispatcher> {
    override fun invoke(scope: Scope, params: DefinitionParameters): MainCoroutineDispatcher {
        // It is bound as MainCoroutineDispatcher, a different type from the CoroutineDispatcher
        // entries, so those requests never receive it.
        return Dispatchers.Main
    }
}
