package app.di.modules

import org.koin.core.module.Module

internal class NamedServiceDefinition(val name: String?) : Function1<Module, Unit> {

    override fun invoke(module: Module) {
        // A null name leaves the module empty, and no FileLoggerFactory is registered.
        if (name != null) {
            module.single(definition = FileLoggerFactory(this))
        }
    }
}
