/*
 * Dagger factory that builds a new ConsentClearer on each get(), as the ConsentAction, from the
 * internal key storage, key storage and local repositories. Each provider is resolved at call
 * time, and checkNotNullFromProvides throws if the result is null.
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
class ConsentActionFactory(
    val module: ActivityModule,
    val internalKeyStorageRepository: Provider<InternalKeyStorageRepository>,
    val keyStorageRepository: Provider<KeyStorageRepository>,
    val localRepository: Provider<LocalRepository>,
) : Factory<ConsentAction> {
    /**
     * Each call constructs a fresh ConsentClearer.
     */
    public override fun `get`(): ConsentAction =
        Preconditions.checkNotNullFromProvides(
            ConsentClearer(
                internalKeyStorageRepository.get(), keyStorageRepository.get(),
                localRepository.get()))
}
