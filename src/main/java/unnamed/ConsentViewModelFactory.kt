/*
 * Dagger factory that builds a ConsentViewModel from six dependencies. Two arrive as plain
 * providers. The other four arrive as concrete factory classes and are stored under their Provider
 * interfaces, which compiles only because each of those factories implements Provider of the
 * matching type. Every get call pulls each dependency afresh and constructs a new view model.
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
class ConsentViewModelFactory(
    private val module: ActivityModule,
    private val stateUseCaseProvider: Provider<ConsentStateUseCase>,
    private val stateLocalRepositoryProvider: Provider<LocalRepository>,
    stateRequestUseCaseFactory: StateRequestUseCaseFactory,
    registrationConsentRequestUseCaseFactory: RegistrationConsentRequestUseCaseFactory,
    resetUseCaseFactory: ConsentActionFactory,
    dispatcherFactory: DispatcherFactory
) : Factory<ConsentViewModel> {

    /**
     * Widened to Provider so that get treats all six dependencies the same way.
     */
    private val stateRequestUseCaseProvider: Provider<StateRequestUseCase> = stateRequestUseCaseFactory

    private val registrationConsentRequestUseCaseProvider: Provider<RegistrationConsentRequestUseCase> =
        registrationConsentRequestUseCaseFactory

    private val resetUseCaseProvider: Provider<ConsentAction> = resetUseCaseFactory

    /**
     * Supplies the dispatcher that ConsentDialogImpl uses when it launches consent registration on
     * the view model's scope.
     */
    private val dispatcherProvider: Provider<CoroutineDispatcher> = dispatcherFactory

    override fun get(): ConsentViewModel {
        val stateUseCase = stateUseCaseProvider.get()
        val stateLocalRepository = stateLocalRepositoryProvider.get()
        val stateRequestUseCase = stateRequestUseCaseProvider.get()
        val registrationConsentRequestUseCase = registrationConsentRequestUseCaseProvider.get()
        val resetUseCase = resetUseCaseProvider.get()
        val dispatcher = dispatcherProvider.get()
        // Arguments are passed by position, in the order the ConsentViewModel constructor declares
        // them.
        return Preconditions.checkNotNullFromProvides(
            ConsentViewModel(
                stateUseCase,
                stateLocalRepository,
                stateRequestUseCase,
                registrationConsentRequestUseCase,
                resetUseCase,
                dispatcher
            )
        )
    }
}
