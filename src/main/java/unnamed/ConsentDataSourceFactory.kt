/*
 * Dagger factory that builds a new ConsentRepository, as the ConsentDataSource, from the
 * ConsentApi, a UserIdUseCase and a coroutine dispatcher. The user-id and dispatcher factories are
 * taken as concrete types but kept only as Providers.
 */
package unnamed

import dagger.internal.DaggerGenerated
import dagger.internal.Factory
import dagger.internal.Preconditions
import dagger.internal.QualifierMetadata
import dagger.internal.ScopeMetadata
import javax.inject.Provider
import kotlinx.coroutines.CoroutineDispatcher

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
class ConsentDataSourceFactory(
    val module: ActivityModule,
    val stateApi: Provider<ConsentApi>,
    userIdUseCaseFactory: UserIdUseCaseFactory,
    dispatcherFactory: DispatcherFactory,
) : Factory<ConsentDataSource> {
    /**
     * Because get() calls this provider each time, every ConsentRepository receives its own
     * UserIdUseCaseImpl from UserIdUseCaseFactory.
     */
    val getUserIdUseCase: Provider<UserIdUseCase> = userIdUseCaseFactory
    val dispatcher: Provider<CoroutineDispatcher> = dispatcherFactory

    public override fun `get`(): ConsentDataSource =
        Preconditions.checkNotNullFromProvides(
            ConsentRepository(stateApi.get(), getUserIdUseCase.get(), dispatcher.get()))
}
