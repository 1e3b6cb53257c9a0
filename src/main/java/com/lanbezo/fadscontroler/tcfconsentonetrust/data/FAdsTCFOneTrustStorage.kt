/*
 * Caches the OneTrust banner JSON and vendor list JSON and extracts display texts from the banner
 * JSON. Storing the banner string under the object lock immediately parses it twice: once for
 * summary texts and ShowAlertNotice, once for button and title texts, each in its own try so one
 * failing does not stop the other. Parse errors are only logged and leave earlier values in place.
 * Getters read volatile fields without locking and map null to an empty string.
 */
package com.lanbezo.fadscontroler.tcfconsentonetrust.data

import com.lanbezo.fadscontroler.FadsProxyLogs
import org.json.JSONObject

/**
 * FAds TCF Consent Cache Storage for OneTrust banner and vendor list data
 */
object FAdsTCFOneTrustStorage {
    
    @Volatile private var oneTrustJSONBannerData: String? = null
    @Volatile private var oneTrustJSONVendorListUIData: JSONObject? = null
    /**
     * Null means not yet parsed or cleared, as distinct from an explicit false.
     */
    @Volatile private var showAlertNotice: Boolean? = null
    
    /**
     * Parsed texts start as empty strings, so getters return "" before any banner data arrives.
     */
    @Volatile private var oneTrustBannerDataText: String? = ""
    @Volatile private var oneTrustBannerDPDTitle: String? = ""
    @Volatile private var oneTrustBannerDPDDescription: String? = ""
    @Volatile private var oneTrustBannerAcceptTextBtn: String? = ""
    @Volatile private var oneTrustBannerLearMoreTextBtn: String? = ""
    @Volatile private var oneTrustBannerLogoTitle: String? = ""
    
    @Synchronized
    fun setUpShowAlertNotice(showAlertNotice: Boolean?) {
        this.showAlertNotice = showAlertNotice
    }
    
    @Synchronized
    fun getShowAlertNotice(): Boolean? {
        return showAlertNotice
    }
    
    /**
     * Stores the OneTrust banner JSON and parses the banner texts from it
     */
    fun setOneTrustJSONDBannerData(oneTrustJSONBannerData: String?) {
        // Storing and parsing happen as one step relative to other locked members; the
        // synchronized calls made inside re-enter the same lock.
        synchronized(this) {
            this.oneTrustJSONBannerData = oneTrustJSONBannerData
            
            parseMobileDataText()
            parseDomainGroupData()
        }
    }
    
    /**
     * Stores the OneTrust vendor list UI JSON
     */
    fun setOneTrustJSONVendorListUI(oneTrustJSONVendorListUIData: JSONObject?) {
        synchronized(this) {
            this.oneTrustJSONVendorListUIData = oneTrustJSONVendorListUIData
        }
    }
    
    fun getOneTrustJSONDBannerData(): String? {
        synchronized(this) {
            return this.oneTrustJSONBannerData
        }
    }
    
    fun getOneTrustBannerDataText(): String {
        // Read without the lock, so a call made during a parse can see some texts new and others
        // still old.
        return oneTrustBannerDataText.run { this ?: "" }
    }
    
    fun getOneTrustBannerIABTitle(): String {
        return oneTrustBannerDPDTitle.run { this ?: "" }
    }
    
    fun getOneTrustBannerIABDescription(): String {
        return oneTrustBannerDPDDescription.run { this ?: "" }
    }
    
    fun getOneTrustBannerAcceptTextBtn(): String {
        return oneTrustBannerAcceptTextBtn.run { this ?: "" }
    }
    
    fun getOneTrustBannerLearMoreTextBtn(): String {
        return oneTrustBannerLearMoreTextBtn.run { this ?: "" }
    }
    
    fun getOneTrustBannerLogoTitle(): String {
        return oneTrustBannerLogoTitle.run { this ?: "" }
    }
    
    /**
     *  Parse JSON oneTrust data
     */
    private fun parseMobileDataText() {
        try {
            // A null banner string becomes the text "null", which JSONObject rejects, so all texts
            // keep their previous values.
            val cultureJSON = getCultureJSON(JSONObject(getOneTrustJSONDBannerData().toString()))
            val mobileData = getMobileData(cultureJSON)
            val bannerData = getBannerData(mobileData)
            // getJSONObject throws when "summary" is missing, whereas missing culture, MobileData
            // or bannerData just yields null and empty texts.
            val summaryData = getSummaryData(bannerData)
            // Assignments happen one by one: if "description" parses but "dpdTitle" is missing,
            // the description is updated while the title and ShowAlertNotice stay as before.
            oneTrustBannerDataText = getBannerText(summaryData, "description")
            oneTrustBannerDPDTitle = getBannerText(summaryData, "dpdTitle")
            oneTrustBannerDPDDescription = getBannerText(summaryData, "dpdDescription")

            // getBoolean throws when the key is absent or not a boolean; a missing culture or
            // DomainData instead stores null.
            val showAlertNotice = getDomainData(cultureJSON)?.getBoolean("ShowAlertNotice")
            setUpShowAlertNotice(showAlertNotice)
        } catch (err: Throwable) {
            handleException(err, FAdsTCFOneTrustStorage::parseMobileDataText.name)
        }
    }
    
    private fun getCultureJSON(cultureJSONObj: JSONObject): JSONObject? {
        return if (cultureJSONObj.has("culture")) {
            cultureJSONObj.getJSONObject("culture")
        } else {
            null
        }
    }
    
    private fun getMobileData(cultureJSONObj: JSONObject?): JSONObject? {
        return cultureJSONObj?.let {
            if (it.has("MobileData")) {
                it.getJSONObject("MobileData")
            } else {
                null
            }
        }
    }
    
    private fun getBannerData(mobileData: JSONObject?): JSONObject? {
        return mobileData?.let {
            if (mobileData.has("bannerData")) {
                mobileData.getJSONObject("bannerData")
            } else {
                null
            }
        }
    }
    
    private fun getSummaryData(bannerData: JSONObject?): JSONObject? {
        return bannerData?.getJSONObject("summary")
    }
    
    private fun getBannerText(summaryData: JSONObject?, key: String): String? {
        // Always returns non-null despite the type; getString throws if the key object has no
        // "text", which the caller's catch handles.
        return summaryData?.let { it.getJSONObject(key)?.getString("text") } ?: ""
    }
    
    // Button texts and banner title from the DomainData group
    private fun parseDomainGroupData() {
        try {
            // The string is parsed again here, so a failure in parseMobileDataText does not
            // prevent the button texts from updating.
            val cultureJSONObj = JSONObject(getOneTrustJSONDBannerData().toString())
            val domainDataJSONObj = getCultureJSONFromDomainGroupData(cultureJSONObj)
            val domainData = getDomainData(domainDataJSONObj)
            
            oneTrustBannerAcceptTextBtn = getStringOrEmptyData(domainData, "AlertAllowCookiesText")
            oneTrustBannerLearMoreTextBtn = getStringOrEmptyData(domainData, "CookieSettingButtonText")
            oneTrustBannerLogoTitle = getStringOrEmptyData(domainData, "BannerTitle")
        } catch (err: Throwable) {
            handleException(err, FAdsTCFOneTrustStorage::parseDomainGroupData.name)
        }
    }
    
    private fun getCultureJSONFromDomainGroupData(domainDataJSONObje: JSONObject): JSONObject? {
        return domainDataJSONObje.optJSONObject("culture")
    }
    
    private fun getDomainData(cultureJSONObjFromDomainGroupData: JSONObject?): JSONObject? {
        return cultureJSONObjFromDomainGroupData?.optJSONObject("DomainData")
    }
    
    private fun getStringOrEmptyData(domainData: JSONObject?, key: String): String? {
        // optString returns "" for a missing key, and a null DomainData also gives "".
        return domainData?.optString(key) ?: ""
    }
    
    private fun handleException(err: Throwable, executedFunctionName: String) {
        // Errors are swallowed after logging; callers of the setter never see a parse failure.
        FadsProxyLogs.writeLogs("FAdsTCFCmpOneTrustSDK:  + error in $executedFunctionName %s: ", err.localizedMessage)
    }
    
    /**
     * Get Vendor List Count
     */
    fun getVendorListCount(): String {
        // Counts the top-level keys of the vendor list object, e.g. two keys give "2"; with no
        // data it returns "".
        return oneTrustJSONVendorListUIData?.length()?.run { this.toString() } ?: ""
    }
    
    /*
     * Remove All banner/Vendor list data
     */
    fun clearAllFields() {
        // showAlertNotice is reset to null as well.
        synchronized(this) {
            // Texts go back to "" rather than null, matching their initial state, while
            // showAlertNotice returns to null.
            oneTrustJSONBannerData = null
            showAlertNotice = null
            oneTrustJSONVendorListUIData = null
            oneTrustBannerDataText = ""
            oneTrustBannerDPDTitle = ""
            oneTrustBannerDPDDescription = ""
            oneTrustBannerAcceptTextBtn = ""
            oneTrustBannerLearMoreTextBtn = ""
            oneTrustBannerLogoTitle = ""
        }
    }
}
