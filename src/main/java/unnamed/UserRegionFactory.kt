/*
 * Dagger factory that builds a new UserRegionImpl over the common preferences store on every get
 * call and exposes it as UserRegion. The provider decides whether the store itself is shared
 * between calls.
 */
package unnamed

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
class UserRegionFactory(
    private val module: ActivityModule,
    private val commonSharedPrefProvider: Provider<CommonSharedPreferencesStore>
) : Factory<UserRegion> {

    override fun get(): UserRegion {
        val commonSharedPref = commonSharedPrefProvider.get()
        return Preconditions.checkNotNullFromProvides(UserRegionImpl(commonSharedPref))
    }
}
