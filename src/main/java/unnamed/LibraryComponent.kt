/*
 * Wires the consent pieces from the modules. Two preference stores feed the key repositories, and
 * those feed the local repository. A Retrofit instance and the user id use case feed the data
 * source on the IO dispatcher. That feeds the state use case and the main-dispatcher view model,
 * which feeds the ConsentInformation provider. Fields are initialised in declaration order and
 * each uses only fields above it.
 */
package unnamed

import com.dalmelio.xcmp.domain.ConsentInformation
import dagger.internal.DoubleCheck
import dagger.internal.Provider
import kotlinx.coroutines.Dispatchers
import okhttp3.OkHttpClient

/**
 * The SDK's object graph, as Dagger would generate it: one instance of each store, repository,
 * use case and view model for the component's lifetime.
 */
class LibraryComponent(
    val activityModule: ActivityModule,
    val contextModule: ActivityModule2,
    val routerModule: RouterModule,
) {
    /**
     * Both stores use the context module's context: the common one backs the key repository,
     * consent mode and region, and the private one backs the SDK's own values and the user id.
     */
    private val commonSharedPref = single(Provider { CommonSharedPreferencesStore(contextModule.context) })
    private val privateSharedPref = single(Provider { PrivateSharedPreferencesStore(contextModule.context) })
    val keyStorageRepositoryProvider = single(CommonStorageRepositoryFactory(contextModule, commonSharedPref))
    val internalKeyStorageRepositoryProvider =
        single(InternalKeyStorageRepositoryFactory(contextModule, privateSharedPref))
    private val localRepository = single(LocalRepositoryFactory(activityModule, internalKeyStorageRepositoryProvider))
    /**
     * The one OkHttp client passes every request through a RequestCopyInterceptor.
     */
    private val retrofit = single(ProvideRetrofitFactory {
        OkHttpClient.Builder().addInterceptor(RequestCopyInterceptor()).build()
    })
    /**
     * Not passed through single, so the data source and ConsentInformation factories each get this
     * factory as it is.
     */
    private val userIdUseCase = UserIdUseCaseFactory(activityModule, privateSharedPref)
    private val dataSource = single(
        ConsentDataSourceFactory(activityModule, ConsentApiFactory(activityModule, retrofit), userIdUseCase, DispatcherFactory(Dispatchers.IO))
    )
    private val stateUseCase = single(
        ConsentStateUseCaseFactory(
            activityModule, dataSource, localRepository, Provider { ResponseErrorMapperImpl() }, keyStorageRepositoryProvider
        )
    )
    /**
     * The request-building use cases come in as factories, not memoized by single.
     */
    val stateViewModelProvider = single(
        ConsentViewModelFactory(
            activityModule,
            stateUseCase,
            localRepository,
            StateRequestUseCaseFactory(activityModule, keyStorageRepositoryProvider, localRepository),
            RegistrationConsentRequestUseCaseFactory(activityModule),
            ConsentActionFactory(activityModule, internalKeyStorageRepositoryProvider, keyStorageRepositoryProvider, localRepository),
            DispatcherFactory(Dispatchers.Main)
        )
    )
    val consentInformationProvider: javax.inject.Provider<ConsentInformation> = single(
        ConsentInformationFactory(
            activityModule,
            stateViewModelProvider,
            userIdUseCase,
            GoogleConsentModeFactory(activityModule, commonSharedPref),
            UserRegionFactory(activityModule, commonSharedPref)
        )
    )

    /**
     * DoubleCheck builds the instance on the first get, under a lock, and returns that same
     * instance on later gets.
     */
    private fun <T : Any> single(provider: Provider<T>): javax.inject.Provider<T> = DoubleCheck.provider<Provider<T>, T>(provider)
}
