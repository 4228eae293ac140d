/*
 * Provides a Handler bound to the main looper.
 */
package app.di.modules

import android.os.Handler
import android.os.Looper
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object MainHandlerFactory : Function2<Scope, DefinitionParameters, Handler> {
    override fun invoke(scope: Scope, params: DefinitionParameters): Handler {
        // Runnables posted to it run on the main thread, whichever thread posts them.
        return Handler(Looper.getMainLooper())
    }
}
