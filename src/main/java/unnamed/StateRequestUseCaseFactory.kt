/*
 * Dagger factory: each get builds a new StateRequestUseCaseImpl from the module's activity and the
 * instances the key storage and local repository providers give at that moment.
 */
package unnamed

import dagger.internal.Factory
import javax.inject.Provider

class StateRequestUseCaseFactory(
    private val module: ActivityModule,
    private val keyStorageRepository: Provider<KeyStorageRepository>,
    private val stateLocalRepository: Provider<LocalRepository>,
) : Factory<StateRequestUseCase> {
    override fun get(): StateRequestUseCase =
        StateRequestUseCaseImpl(module.activity, keyStorageRepository.get(), stateLocalRepository.get())
}
