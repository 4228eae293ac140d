package app.di.modules

import b.h.a.v
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object HttpClientFactory : Function2<Scope, DefinitionParameters, v> {
    override fun invoke(scope: Scope, params: DefinitionParameters): v {
        // Declared single, so this instance is built once and reused everywhere.
        return v(v.a())
    }
}
