/*
 * Dagger factory that builds a new ConsentInformationImpl on each get() from the consent view
 * model, the user-id use case, Google consent mode and user region. The latter two factories are
 * accepted as concrete types and stored as Providers. None of the dependencies is cached here;
 * each comes fresh from its provider.
 */
package unnamed

import com.dalmelio.xcmp.domain.ConsentInformation
import com.dalmelio.xcmp.domain.gcm.GoogleConsentMode
import com.dalmelio.xcmp.domain.region.UserRegion
import dagger.internal.DaggerGenerated
import dagger.internal.Factory
import dagger.internal.Preconditions
import dagger.internal.QualifierMetadata
import dagger.internal.ScopeMetadata
import javax.inject.Provider

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
class ConsentInformationFactory(
    val module: ActivityModule,
    val stateViewModel: Provider<ConsentViewModel>,
    val getUserIdUseCase: Provider<UserIdUseCase>,
    googleConsentModeFactory: GoogleConsentModeFactory,
    userRegionFactory: UserRegionFactory,
) : Factory<ConsentInformation> {
    /**
     * Dagger's Factory extends Provider, so the concrete factories can be assigned directly.
     */
    val googleConsentMode: Provider<GoogleConsentMode> = googleConsentModeFactory
    val userRegion: Provider<UserRegion> = userRegionFactory

    public override fun `get`(): ConsentInformation = Preconditions.checkNotNullFromProvides(
    ConsentInformationImpl(stateViewModel.get(), getUserIdUseCase.get(), googleConsentMode.get(),
        userRegion.get()))
  }
