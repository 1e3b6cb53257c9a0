/*
 * Dagger factory that assembles a ConsentInteractor, exposed as ConsentStateUseCase, from four
 * injected providers: data source, local repository, error mapper and key storage.
 */
package unnamed

import dagger.internal.DaggerGenerated
import dagger.internal.Factory
import dagger.internal.Preconditions
import dagger.internal.QualifierMetadata
import dagger.internal.ScopeMetadata
import javax.inject.Provider

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
class ConsentStateUseCaseFactory(
    private val module: ActivityModule,
    private val dataSourceProvider: Provider<ConsentDataSource>,
    private val stateLocalRepositoryProvider: Provider<LocalRepository>,
    private val generateFormErrorUseCaseProvider: Provider<ResponseErrorMapper>,
    private val keyStorageRepositoryProvider: Provider<KeyStorageRepository>
) : Factory<ConsentStateUseCase> {

    /**
     * Each call fetches all four dependencies from their providers and builds a new
     * ConsentInteractor, so nothing is cached by this factory.
     */
    override fun get(): ConsentStateUseCase {
        // Providers are queried in constructor-argument order, and each provider decides whether
        // it returns a shared instance or a new one.
        val dataSource = dataSourceProvider.get()
        val stateLocalRepository = stateLocalRepositoryProvider.get()
        val generateFormErrorUseCase = generateFormErrorUseCaseProvider.get()
        val keyStorageRepository = keyStorageRepositoryProvider.get()
        // checkNotNullFromProvides returns its argument when it is non-null and throws a
        // NullPointerException otherwise.
        return Preconditions.checkNotNullFromProvides(
            ConsentInteractor(
                dataSource,
                stateLocalRepository,
                generateFormErrorUseCase,
                keyStorageRepository
            )
        )
    }
}
