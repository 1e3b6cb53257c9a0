/*
 * Dagger factory that asks the provided Retrofit instance to create a ConsentApi implementation on
 * each get(). checkNotNullFromProvides rejects a null result.
 */
package unnamed

import dagger.internal.DaggerGenerated
import dagger.internal.Factory
import dagger.internal.Preconditions
import dagger.internal.QualifierMetadata
import dagger.internal.ScopeMetadata
import javax.inject.Provider
import retrofit2.Retrofit

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
class ConsentApiFactory(
    val module: ActivityModule,
    val retrofit: Provider<Retrofit>,
) : Factory<ConsentApi> {
    public override fun `get`(): ConsentApi =
        Preconditions.checkNotNullFromProvides(
            retrofit.get().create(ConsentApi::class.java))
}
