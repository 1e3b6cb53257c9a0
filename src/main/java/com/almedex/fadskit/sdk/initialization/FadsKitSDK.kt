package com.almedex.fadskit.sdk.initialization

import android.app.Activity
import android.content.Context

import com.almedex.fadskit.sdk.api.FAdsKitListener

/**
 * Public surface of the SDK: privacy flags, URLs, delegate, ad formats, and forwarding of host
 * activity lifecycle.
 */
interface FadsKitSDK {
    /**
     * Banner enabling takes a nullable Activity, while the interstitial and rewarded enable calls
     * take only the flag.
     */
    fun fAdsKitBannerEnable(activity: Activity?, enable: Boolean)

    /**
    @param[enableLogs] - включает логи
     */
    fun fAdsKitEnableLogs(enableLogs: Boolean)

    /**
     * @param[listener] - ссылка на listener
     */
    fun fAdsKitSetDelegate(listener: FAdsKitListener?)

    /**
    @param[isApply] - будет true, если пользователь находится в Европе
    @param[isConsented] -  будет true, если пользователь даст согласие на обработку его данных
     */
    fun fAdsKitSetGDPR(isApply: Boolean, isConsented: Boolean)

    /**
    @param[isApply] - будет true, если пользователь из Калифорнии
    @param[isOptOut] -  если пользователь из Калифорнии и не принимает правила, то этот флаг должен быть true
     */
    fun fAdsKitSetCCPA(isApply: Boolean, isOptOut: Boolean)

    /**
    @param[urlConfig] - адрес для получения конфигурации приложения
    @param[urlStat] - адрес отправки события статистики
     */
    fun fAdsKitSetURLs(urlConfig: String?, urlStat: String?)

    /**
    @param[abGroupName] - a/b группа
     */
    fun saveAbGroupName(abGroupName: String?)

    /**
    @param[context] - объект контекста
     */
    fun requestConfig(context: Context)

    /**
     * @param[isTablet] - true если рекламная платформа для таблетов
     */
    fun fAdsKitSetPad(isTablet: Boolean)

    /**
    @param[placement] - дополнительное значение от разработчика
    @param[tag] - дополнительное значение от разработчика
     */
    fun showBanner(activity: Activity, placement: String?, tag: String?)
    /**
     * Hiding needs no Activity, only the same placement and tag pair as showBanner.
     */
    fun hideBanner(placement: String?, tag: String?)

    /**
    @param[enable] - если true, то загружается следующий интерстишл
     */
    fun fAdsKitInterstitialEnable(enable: Boolean)

    /**
    @param[placement] - дополнительное значение от разработчика
    @param[tag] - дополнительное значение от разработчика
     */
    fun showInterstitial(placement: String?, tag: String?)

    /**
     * Ready state is returned as an Int code, not a Boolean.
     */
    fun fAdsKitInterstitialReadyState(): Int

    /**
    @param[enable] - если true, то будет загружен следующий rewarded
     */
    fun fAdsKitRewardedEnable(enable: Boolean)
    fun showRewardedVideo(placement: String?, tag: String?)
    fun fAdsKitRewardedReadyState(): Int

    /**
     *
     *  @param[userId] - id пользователя, которое установил разработчик
     * */
    fun fadsKitSetUserIdFromClient(userId: String?)


    fun initialize()

    /**
     * The caller supplies the cleanup action as a lambda.
     */
    fun subscribeOnActivityEvents(clearResource: () -> Unit)

     fun onStart(activityOnStart: Activity)

     fun onResume(activity: Activity)

    fun onPause(activity: Activity)
}
