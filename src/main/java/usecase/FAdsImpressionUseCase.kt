package usecase

import com.lanbezo.applovinmax.FAdsApplovinMaxListener

/**
 * Reports a paid impression (FAdsImpressionUseCaseImpl) for the full-screen ad managers.
 */
interface FAdsImpressionUseCase {
    fun loadAd(adSource: String?, adUnitName: String?, adFormat: String?, adValue: Double?, listener: FAdsApplovinMaxListener?)
}
