/*
 * Keeps the OneTrust banner JSON string and the vendor-list JSON, and reads the displayed banner
 * texts out of the banner JSON once, at the moment it is set. setOneTrustJSONDBannerData stores
 * the raw string and then runs two independent parse passes, one over
 * culture.MobileData.bannerData.summary and one over culture.DomainData. Each pass fills its own
 * cached fields, so a failure in one pass does not stop the other. The getters only read these
 * cached fields and turn null into "". clearAllFields resets every field under the same lock the
 * setters use.
 */
package com.almedex.fadscontroler.tcfconsentonetrust.data

import com.almedex.fadscontroler.FadsProxyLogs
import org.json.JSONObject

internal object FAdsTCFOneTrustStorage {

    @Volatile
    private var oneTrustJSONBannerData: String? = null

    @Volatile
    private var oneTrustJSONVendorListUIData: JSONObject? = null

    /**
     * Null means the flag was never parsed, or was cleared, or DomainData was absent in the last
     * parse.
     */
    @Volatile
    private var showAlertNotice: Boolean? = null

    /**
     * Nullable, but it starts as "" and is reset to ""; the getters map any null back to "".
     */
    @Volatile
    private var oneTrustBannerDataText: String? = ""

    @Volatile
    private var oneTrustBannerDPDTitle: String? = ""

    @Volatile
    private var oneTrustBannerDPDDescription: String? = ""

    @Volatile
    private var oneTrustBannerAcceptTextBtn: String? = ""

    @Volatile
    private var oneTrustBannerLearMoreTextBtn: String? = ""

    @Volatile
    private var oneTrustBannerLogoTitle: String? = ""

    @Synchronized
    fun setUpShowAlertNotice(showAlertNotice: Boolean?) {
        this.showAlertNotice = showAlertNotice
    }

    @Synchronized
    fun getShowAlertNotice(): Boolean? {
        return this.showAlertNotice
    }

    fun setOneTrustJSONDBannerData(oneTrustJSONBannerData: String?) {
        // Both parse passes run while this lock is held, so a concurrent set or clear cannot
        // change the raw string between storing it and parsing it.
        synchronized(this) {
            this.oneTrustJSONBannerData = oneTrustJSONBannerData
            this.parseMobileDataText()
            this.parseDomainGroupData()
        }
    }

    fun setOneTrustJSONVendorListUI(oneTrustJSONVendorListUIData: JSONObject?) {
        synchronized(this) {
            this.oneTrustJSONVendorListUIData = oneTrustJSONVendorListUIData
        }
    }

    fun getOneTrustJSONDBannerData(): String? {
        synchronized(this) {
            return oneTrustJSONBannerData
        }
    }

    fun getOneTrustBannerDataText(): String {
        return oneTrustBannerDataText ?: ""
    }

    fun getOneTrustBannerIABTitle(): String {
        return oneTrustBannerDPDTitle ?: ""
    }

    fun getOneTrustBannerIABDescription(): String {
        return oneTrustBannerDPDDescription ?: ""
    }

    fun getOneTrustBannerAcceptTextBtn(): String {
        return oneTrustBannerAcceptTextBtn ?: ""
    }

    fun getOneTrustBannerLearMoreTextBtn(): String {
        return oneTrustBannerLearMoreTextBtn ?: ""
    }

    fun getOneTrustBannerLogoTitle(): String {
        return oneTrustBannerLogoTitle ?: ""
    }

    /**
     * Counts the top-level keys of the vendor-list JSON, for example {"a":…,"b":…,"c":…} gives
     * "3"; with no JSON set it gives "".
     */
    fun getVendorListCount(): String {
        return oneTrustJSONVendorListUIData?.length()?.toString() ?: ""
    }

    /**
     * showAlertNotice is reset to null as well.
     */
    fun clearAllFields() {
        synchronized(this) {
            this.oneTrustJSONBannerData = null
            this.showAlertNotice = null
            this.oneTrustJSONVendorListUIData = null
            this.oneTrustBannerDataText = ""
            this.oneTrustBannerDPDTitle = ""
            this.oneTrustBannerDPDDescription = ""
            this.oneTrustBannerAcceptTextBtn = ""
            this.oneTrustBannerLearMoreTextBtn = ""
            this.oneTrustBannerLogoTitle = ""
        }
    }

    private fun parseMobileDataText() {
        try {
            // A null raw string becomes the text "null", which JSONObject does not accept as an
            // object, so the pass is logged and every field it assigns keeps its old value.
            val oneTrustJSONBannerDataJSON = JSONObject(getOneTrustJSONDBannerData().toString())
            val cultureJSON = getCultureJSON(oneTrustJSONBannerDataJSON)
            val mobileDataJSON = getMobileData(cultureJSON)
            val bannerDataJSON = getBannerData(mobileDataJSON)
            val summaryJSON = getSummaryData(bannerDataJSON)
            // Fields are assigned one by one: if a later lookup throws, the fields already
            // assigned keep their new values and the rest keep their old ones.
            this.oneTrustBannerDataText = getBannerText(summaryJSON, "description")
            this.oneTrustBannerDPDTitle = getBannerText(summaryJSON, "dpdTitle")
            this.oneTrustBannerDPDDescription =
                getBannerText(summaryJSON, "dpdDescription")
            val domainData = getDomainData(cultureJSON)
            // Called while this lock is already held, which is allowed because the lock is
            // reentrant. If DomainData is present but lacks ShowAlertNotice, getBoolean throws.
            this.setUpShowAlertNotice(
                domainData?.getBoolean("ShowAlertNotice")
            )
        } catch (e: Throwable) {
            handleException(e, "parseMobileDataText")
        }
    }

    private fun getCultureJSON(oneTrustJSONBannerDataJSON: JSONObject): JSONObject? {
        // A missing culture makes every later lookup null, so the three summary texts become ""
        // instead of the pass failing.
        return if (oneTrustJSONBannerDataJSON.has("culture")) {
            oneTrustJSONBannerDataJSON.getJSONObject("culture")
        } else null
    }

    private fun getMobileData(cultureJSON: JSONObject?): JSONObject? {
        return if (cultureJSON?.has("MobileData") == true) {
            return cultureJSON.getJSONObject("MobileData")
        } else null
    }

    private fun getBannerData(mobileDataJSON: JSONObject?): JSONObject? {
        return if (mobileDataJSON?.has("bannerData") == true) mobileDataJSON.getJSONObject("bannerData") else null
    }

    private fun getSummaryData(bannerDataJSON: JSONObject?): JSONObject? {
        // Unlike the steps before it, this throws when bannerData exists but has no summary.
        return bannerDataJSON?.getJSONObject("summary")
    }

    private fun getBannerText(summaryJSON: JSONObject?, key: String): String {
        // Throws if the key or its "text" entry is missing; it yields "" only when summaryJSON is
        // null.
        return summaryJSON?.getJSONObject(key)?.getString("text") ?: ""
    }

    private fun parseDomainGroupData() {
        try {
            val oneTrustJSONBannerDataJSON = JSONObject(getOneTrustJSONDBannerData().toString())
            val cultureJSON = getCultureJSONFromDomainGroupData(oneTrustJSONBannerDataJSON)
            val domainData = getDomainData(cultureJSON)
            this.oneTrustBannerAcceptTextBtn =
                getStringOrEmptyData(domainData, "AlertAllowCookiesText")
            this.oneTrustBannerLearMoreTextBtn =
                getStringOrEmptyData(domainData, "CookieSettingButtonText")
            this.oneTrustBannerLogoTitle = getStringOrEmptyData(domainData, "BannerTitle")
        } catch (e: Throwable) {
            handleException(e, "parseDomainGroupData")
        }
    }

    private fun getCultureJSONFromDomainGroupData(oneTrustJSONBannerDataJSON: JSONObject): JSONObject? {
        // optJSONObject returns null both when culture is missing and when it is not an object.
        return oneTrustJSONBannerDataJSON.optJSONObject("culture")
    }

    private fun getDomainData(cultureJSON: JSONObject?): JSONObject? {
        return cultureJSON?.optJSONObject("DomainData")
    }

    private fun getStringOrEmptyData(domainData: JSONObject?, key: String): String {
        // optString returns "" for a missing key and the text form of non-string values, for
        // example true gives "true".
        return domainData?.optString(key) ?: ""
    }

    private fun handleException(e: Throwable, where: String) {
        // The message goes in as a format argument, and it may be null for exceptions without a
        // message.
        FadsProxyLogs.writeLogs("FAdsTCFCmpOneTrustSDK:  + error in $where %s: ", e.localizedMessage)
    }
}
