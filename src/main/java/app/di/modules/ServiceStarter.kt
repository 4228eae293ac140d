package app.di.modules

import android.content.Context
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Registered for each named cache module. It replaces whatever b.f.a.a is held in the static field
 * b.f.a.a.a.
 */
internal class ServiceStarter(private val owner: NamedServiceDefinition) : Function2<Scope, DefinitionParameters, b.f.a.a> {
    override fun invoke(scope: Scope, params: DefinitionParameters): b.f.a.a {
        val context = scope.get<Context>(Context::class, null, null)
        val name = owner.name

        // Locking on the class keeps two resolutions from stopping the same previous instance at
        // once.
        synchronized(b.f.a.a::class.java) {
            val previous = b.f.a.a.a
            if (previous != null) {

                val worker = previous.b
                System.currentTimeMillis()
                // Wait until the previous instance's queue is drained, then stop its worker thread
                while (!worker.c.isEmpty()) {
                }
                val thread = worker.b_4
                thread.interrupt()
                worker.a_4 = false
            }
            // The new instance is stored inside the lock, so the next call finds it and stops it.
            return b.f.a.a(context, false, true, false, null, 0, name, true).also { b.f.a.a.a = it }
        }
    }
}
