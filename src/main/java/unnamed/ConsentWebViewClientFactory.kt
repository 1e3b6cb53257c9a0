/*
 * Dagger factory that builds a new ConsentWebViewClient on each get(), binding the module's
 * activity to the provided consent view model and URL-scheme action use case.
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
class ConsentWebViewClientFactory(
    val module: ActivityModule,
    val stateViewModel: Provider<ConsentViewModel>,
    val urlSchemeActionUseCase: Provider<UrlSchemeActionUseCase>,
) : Factory<ConsentWebViewClient> {
    public override fun `get`(): ConsentWebViewClient =
        Preconditions.checkNotNullFromProvides(
            ConsentWebViewClient(module.activity, stateViewModel.get(),
                urlSchemeActionUseCase.get()))
}
