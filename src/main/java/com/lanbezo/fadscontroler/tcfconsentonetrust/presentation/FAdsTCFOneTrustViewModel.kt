/*
 * Serves the OneTrust consent banner. A click becomes an event on the shared observable manager,
 * and each text is fetched fresh on every call, with nothing cached in the view model.
 */
package com.lanbezo.fadscontroler.tcfconsentonetrust.presentation

import com.almedex.fadscontroler.tcfconsentonetrust.data.FAdsTCFOneTrustClickedStates
import com.almedex.fadscontroler.tcfconsentonetrust.data.FAdsTCFTextDataWithIndices
import com.lanbezo.fadscontroler.tcfconsentonetrust.data.FAdsTCFOneTrustObservableManager
import com.lanbezo.fadscontroler.tcfconsentonetrust.data.FAdsTCFOneTrustStorage
import com.lanbezo.fadscontroler.tcfconsentonetrust.domain.FAdsTCFOneTrustUseCase

/**
 * The banner's link to this facade's OneTrust flow: a click is published to
 * FAdsTCFOneTrustObservableManager, the texts come from the use case and FAdsTCFOneTrustStorage.
 */
internal class FAdsTCFOneTrustViewModel(private val fAdsTCFOneTrustUseCase: FAdsTCFOneTrustUseCase) {

    fun invokeState(clickedState: FAdsTCFOneTrustClickedStates) {
        // Setting the published event is the whole send; whatever observes the manager reacts to
        // the new state.
        FAdsTCFOneTrustObservableManager.publishEvent = clickedState
    }

    /**
     * Only the banner body is nullable and comes through the use case; the titles and button texts
     * below are read straight from storage.
     */
    fun getOneTrustBannerData(): FAdsTCFTextDataWithIndices? = fAdsTCFOneTrustUseCase.getOneTrustBannerData()

    fun getOneTrustBannerIABTitle(): String = FAdsTCFOneTrustStorage.getOneTrustBannerIABTitle()

    fun getOneTrustBannerAcceptTextBtn(): String = FAdsTCFOneTrustStorage.getOneTrustBannerAcceptTextBtn()

    fun getOneTrustBannerLearMoreTextBtn(): String = FAdsTCFOneTrustStorage.getOneTrustBannerLearMoreTextBtn()

    fun getOneTrustBannerLogoTitle(): String = FAdsTCFOneTrustStorage.getOneTrustBannerLogoTitle()
}
