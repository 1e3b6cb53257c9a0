/*
 * Dagger factory for KeyStorageRepository: each get() takes a CommonSharedPreferencesStore from
 * its provider and wraps it in a new KeyStorageRepositoryImpl, so every call yields a fresh
 * instance.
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
class CommonStorageRepositoryFactory(
    private val module: ActivityModule2,
    private val commonSharedPrefProvider: Provider<CommonSharedPreferencesStore>,
) : Factory<KeyStorageRepository> {
    override fun get(): KeyStorageRepository {
        val commonSharedPref = commonSharedPrefProvider.get()
        // checkNotNullFromProvides throws if the value is null, so callers never receive null.
        return Preconditions.checkNotNullFromProvides(
            KeyStorageRepositoryImpl(commonSharedPref)
        )
    }
}
