package app.di.modules

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

object AppModules {

    val coreModule = module {

        // Factories rebuild on every lookup; the singles below are created once per Koin
        // container.
        factory(definition = ClientFactory)
        factory(definition = DispatcherFactory)
        // An unqualified CoroutineDispatcher resolves to IO; the DispatcherQualifier-named one
        // resolves to Default.
        factory<CoroutineDispatcher> { Dispatchers.IO }
        factory<CoroutineDispatcher>(named<DispatcherQualifier>()) { Dispatchers.Default }
        factory(definition = RepositoryFactory)
        single(definition = HttpClientFactory)
        single(definition = SessionFactory)
        single(definition = StoreFactory)
        single(definition = HandlerFactory)
        single(definition = SyncServiceFactory)
        single(definition = DefaultSettingsFactory)
        single(definition = DownloadPoolFactory)
        single(definition = ProviderFactory)
        single(definition = UrlLimiterFactory)
    }

    val factoryModule = module {

        single(named<ModuleHolder>(), definition = MainHandlerFactory)
    }

    /**
     * Builds a separate module per name; a null name gives an empty module.
     */
    val namedCacheModuleProvider: (String) -> Module = { name ->
        module(moduleDeclaration = NamedServiceDefinition(name))
    }
}
