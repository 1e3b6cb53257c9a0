/*
 * Dagger factory for InternalKeyStorageRepository: each get() takes a
 * PrivateSharedPreferencesStore from its provider and wraps it in a new
 * InternalKeyStorageRepositoryImpl, and Dagger throws if the result is null.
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
class InternalKeyStorageRepositoryFactory(
    private val module: ActivityModule2,
    private val privateSharedPrefProvider: Provider<PrivateSharedPreferencesStore>,
) : Factory<InternalKeyStorageRepository> {
    override fun get(): InternalKeyStorageRepository {
        val privateSharedPref = privateSharedPrefProvider.get()
        return Preconditions.checkNotNullFromProvides(
            InternalKeyStorageRepositoryImpl(privateSharedPref)
        )
    }
}
