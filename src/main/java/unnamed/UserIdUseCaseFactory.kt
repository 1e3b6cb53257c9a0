/*
 * Dagger factory that builds a new UserIdUseCaseImpl over the private shared-preferences store on
 * each get(). ConsentDataSourceFactory calls it for every ConsentRepository it creates.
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
class UserIdUseCaseFactory(
    val module: ActivityModule,
    val privateSharedPref: Provider<PrivateSharedPreferencesStore>,
) : Factory<UserIdUseCase> {
    public override fun `get`(): UserIdUseCase =
        Preconditions.checkNotNullFromProvides(
            UserIdUseCaseImpl(privateSharedPref.get()))
}
