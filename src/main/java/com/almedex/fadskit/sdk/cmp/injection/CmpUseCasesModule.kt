/*
 * Groups the CMP use cases built from an initialization use case and a repository. The manager use
 * case is created on first access and the same instance is returned afterwards.
 */
package com.almedex.fadskit.sdk.cmp.injection

import com.almedex.fadskit.sdk.cmp.FadsKitCmpManagerUseCase
import com.almedex.fadskit.sdk.cmp.ICmpManagerRepository
import com.almedex.fadskit.sdk.cmp.ICmpManagerUseCase
import com.almedex.fadskit.sdk.initialization.IFadsInitializationSDKUseCase

class CmpUseCasesModule(
    private val fadsInitializationSDKUseCase: IFadsInitializationSDKUseCase,
    private val repository: ICmpManagerRepository
) {
    val cmpManager: ICmpManagerUseCase by lazy {
        FadsKitCmpManagerUseCase(
            fadsInitializationSDKUseCase = fadsInitializationSDKUseCase,
            repository = repository
        )
    }
}
