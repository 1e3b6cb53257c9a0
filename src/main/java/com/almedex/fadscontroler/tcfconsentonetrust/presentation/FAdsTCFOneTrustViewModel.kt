/*
 * Thin presentation layer for the consent banner. Clicks come in through invokeState, which writes
 * the matching state into the shared static publishEvent of FAdsTCFOneTrustObservableManager, so
 * other code observing that manager sees the click. Banner text data comes from the injected use
 * case, while the title, description, button and logo strings are read straight from the static
 * FAdsTCFOneTrustStorage.
 */
package com.almedex.fadscontroler.tcfconsentonetrust.presentation

import com.almedex.fadscontroler.tcfconsentonetrust.data.FAdsTCFOneTrustClickedStates
import com.almedex.fadscontroler.tcfconsentonetrust.data.FAdsTCFOneTrustObservableManager
import com.almedex.fadscontroler.tcfconsentonetrust.data.FAdsTCFOneTrustStorage
import com.almedex.fadscontroler.tcfconsentonetrust.data.FAdsTCFTextDataWithIndices
import com.almedex.fadscontroler.tcfconsentonetrust.domain.FAdsTCFOneTrustUseCase

internal class FAdsTCFOneTrustViewModel(private val fAdsTCFOneTrustUseCase: FAdsTCFOneTrustUseCase) {

    /**
     * Only ACCEPT_ALL, MANAGE_SETTINGS, MANAGE_VENDORS and ERROR are published, each as itself;
     * any other state falls into the empty else branch and leaves publishEvent unchanged.
     */
    fun invokeState(manageSettings: FAdsTCFOneTrustClickedStates) {
        when (manageSettings) {
            FAdsTCFOneTrustClickedStates.ACCEPT_ALL -> {
                FAdsTCFOneTrustObservableManager.publishEvent = FAdsTCFOneTrustClickedStates.ACCEPT_ALL
            }

            FAdsTCFOneTrustClickedStates.MANAGE_SETTINGS -> {
                FAdsTCFOneTrustObservableManager.publishEvent = FAdsTCFOneTrustClickedStates.MANAGE_SETTINGS
            }

            FAdsTCFOneTrustClickedStates.MANAGE_VENDORS -> {
                FAdsTCFOneTrustObservableManager.publishEvent = FAdsTCFOneTrustClickedStates.MANAGE_VENDORS
            }

            FAdsTCFOneTrustClickedStates.ERROR -> {
                FAdsTCFOneTrustObservableManager.publishEvent = FAdsTCFOneTrustClickedStates.ERROR
            }

            else -> {
            }
        }
    }

    /**
     * Returns null whenever the use case does, so callers must handle a banner with no text data.
     */
    fun getOneTrustBannerData(): FAdsTCFTextDataWithIndices? {
        return fAdsTCFOneTrustUseCase.getOneTrustBannerData()
    }

    fun getOneTrustBannerIABTitle(): String {
        return FAdsTCFOneTrustStorage.getOneTrustBannerIABTitle()
    }

    fun getOneTrustBannerIABDescription(): String {
        return FAdsTCFOneTrustStorage.getOneTrustBannerIABDescription()
    }

    fun getOneTrustBannerAcceptTextBtn(): String {
        return FAdsTCFOneTrustStorage.getOneTrustBannerAcceptTextBtn()
    }

    fun getOneTrustBannerLearMoreTextBtn(): String {
        return FAdsTCFOneTrustStorage.getOneTrustBannerLearMoreTextBtn()
    }

    fun getOneTrustBannerLogoTitle(): String {
        return FAdsTCFOneTrustStorage.getOneTrustBannerLogoTitle()
    }
}
