/*
 * Provides the UrlLimiter single.
 */
package app.di.modules

import android.content.Context
import com.obvono.nuaandroid.services.UrlLimiter
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object UrlLimiterFactory : Function2<Scope, DefinitionParameters, UrlLimiter> {
    override fun invoke(scope: Scope, params: DefinitionParameters): UrlLimiter {
        // Only the Context is injected, so one limiter is shared by every caller.
        return UrlLimiter(scope.get<Context>(Context::class, null, null))
    }
}
