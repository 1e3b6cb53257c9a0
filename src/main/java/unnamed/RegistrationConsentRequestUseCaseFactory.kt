/*
 * Dagger factory: each get builds a new RegistrationConsentRequestUseCaseImpl on the module's
 * activity.
 */
package unnamed

import dagger.internal.Factory

class RegistrationConsentRequestUseCaseFactory(
    private val module: ActivityModule,
) : Factory<RegistrationConsentRequestUseCase> {
    override fun get(): RegistrationConsentRequestUseCase = RegistrationConsentRequestUseCaseImpl(module.activity)
}
