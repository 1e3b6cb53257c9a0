/*
 * Dagger factory that wraps the provided InternalKeyStorageRepository in a new
 * ConsentStateRepositoryImpl, which it returns as the LocalRepository on each get().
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
class LocalRepositoryFactory(
    val module: ActivityModule,
    val internalKeyStorageRepository: Provider<InternalKeyStorageRepository>,
) : Factory<LocalRepository> {
    public override fun `get`(): LocalRepository =
        Preconditions.checkNotNullFromProvides(
            ConsentStateRepositoryImpl(internalKeyStorageRepository.get()))
}
