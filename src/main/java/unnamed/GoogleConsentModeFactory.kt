package unnamed

import com.dalmelio.xcmp.domain.gcm.GoogleConsentMode
import dagger.internal.DaggerGenerated
import dagger.internal.Factory
import dagger.internal.Preconditions
import dagger.internal.QualifierMetadata
import dagger.internal.ScopeMetadata
import javax.inject.Provider

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
class GoogleConsentModeFactory(
    private val commonSharedPrefFactoryParam: ActivityModule,
    private val commonSharedPrefProvider: Provider<CommonSharedPreferencesStore>
) : Factory<GoogleConsentMode> {

    /**
     * Each call fetches the store from its provider and builds a fresh GoogleConsentModeStore; this
     * factory does no caching.
     */
    override fun get(): GoogleConsentMode {
        val commonSharedPref = commonSharedPrefProvider.get()
        return Preconditions.checkNotNullFromProvides(GoogleConsentModeStore(commonSharedPref))
    }
}
