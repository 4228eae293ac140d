/*
 * Provides one shared Moshi instance.
 */
package app.di.modules

import com.squareup.moshi.Moshi
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object MoshiFactory : Function2<Scope, DefinitionParameters, Moshi> {
    override fun invoke(scope: Scope, params: DefinitionParameters): Moshi {
        // No adapters are added, so only Moshi's built-in ones are available.
        return Moshi.Builder().build()
    }
}
