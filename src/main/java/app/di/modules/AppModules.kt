/*
 * Declares the Koin modules that wire session, networking, biometric and dispatcher objects.
 * Factory entries build a new object on every request, single entries keep one shared object per
 * container, and each factory object in this package pulls its own dependencies from the resolving
 * scope.
 */
package app.di.modules

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

object AppModules {

    val coreModule = module {

        factory(definition = BiometricAuthManagerFactory)
        factory(definition = MainDispatcherFactory)
        factory<CoroutineDispatcher> { Dispatchers.IO }
        // Both entries are bound to CoroutineDispatcher, so only the DispatcherQualifier name
        // selects Default; an unqualified request gets IO.
        factory<CoroutineDispatcher>(named<DispatcherQualifier>()) { Dispatchers.Default }
        factory(definition = SessionLogoutFactory)
        single(definition = MoshiFactory)
        single(definition = SessionManagerFactory)
        single(definition = SecurePrefsFactory)
        single(definition = SessionPulseFactory)
        single(definition = SessionCheckerFactory)
        single(definition = LoginStateFactory)
        single(definition = RequestQueueFactory)
        single(definition = BiometricControllerFactory)
        single(definition = UrlLimiterFactory)
    }

    val mainHandlerModule = module {

        single(named<MainHandlerQualifier>(), definition = MainHandlerFactory)
    }

    /**
     * Each call builds a fresh module whose FileLogger single is created with the given name.
     */
    val fileLoggerModuleProvider: (String) -> Module = { name ->
        module(moduleDeclaration = NamedServiceDefinition(name))
    }
}
