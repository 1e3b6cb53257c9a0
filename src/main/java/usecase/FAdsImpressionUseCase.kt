package usecase

import com.lanbezo.applovinmax.FAdsApplovinMaxListener

/**
 * Reports an ad's paid impression (FAdsImpressionUseCaseImpl).
 */
interface FAdsImpressionUseCase {
    fun loadAd(adSource: String?, adUnitName: String?, adFormat: String?, adValue: Double?, listener: FAdsApplovinMaxListener?)
}
