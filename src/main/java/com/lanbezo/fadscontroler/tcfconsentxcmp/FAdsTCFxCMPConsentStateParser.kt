package com.lanbezo.fadscontroler.tcfconsentxcmp

import android.content.Context
import android.content.SharedPreferences

import androidx.annotation.VisibleForTesting
import androidx.preference.PreferenceManager

import com.lanbezo.fadscontroler.FadsProxyLogs
import com.dalmelio.xcmp.data.common.remote.dto.FormError
import com.dalmelio.xcmp.domain.ConsentInformation

/* TAGS FOR ParserTCF */
const val KEY_TCF_STATUS_UNKNOWN = 0
const val KEY_TCF_STATUS_NOT_REQUIRED = 1
const val KEY_TCF_STATUS_REQUIRED = 2
const val KEY_TCF_STATUS_OBTAINED = 3
const val KEY_TCF_STATUS_TIMEOUT = 4
const val KEY_TCF_STATUS_CUSTOM_CHOICES = 5
const val KEY_TCF_STATUS_OBTAINED_ALL = 6
const val KEY_TCF_STATUS_REJECT_ALL = 7
/**
 * Returned for any xCMP status outside 0..3.
 */
const val KEY_TCF_STATUS_UNDEFINED = -1

/* TAGS FOR SHAREDPREFERENCES */
private const val FADS_XCMP_TCF_KEY_STORAGE = "xCMP_internal"
private const val FADS_XCMP_TCF_CONSENT_TYPE = "x_consent_type"

/* TAGS FOR XCMP HELPER PARSE GDPR CONTEXT */
private const val FADS_XCMP_TCF_KEY_OBTAINED_ALL = "obtained-all"
private const val FADS_XCMP_TCF_KEY_OBTAINED_CHOICES = "obtained-choices"
private const val FADS_XCMP_TCF_KEY_DECLINE = "reject-all"
private const val FADS_XCMP_TCF_CONSENT_TYPE_NONE = ""

class FAdsTCFxCMPConsentStateParser private constructor() {

    companion object {

        /**
         * Флаг - что показывать кнопку в приложении для вызова GPDR необходимо
         * @param consentInformation - состояние GPDR системы
         * @return - true - нужно показывать
         */
        fun isConsentRequiredForUser(consentInformation: ConsentInformation?): Boolean {
            // 2 - состояние xCMP "required"
            return consentInformation != null && consentInformation.consentStatus() == 2
        }

        /**
         * Конвертируем состояние GCM состояния в состояние статуса
         * @param context - контекст приложения
         * @param consentStatus - - состояние GCM
         * @return - результат
         */
        fun convertConsentInformationToConsentStatus(
            context: Context?,
            consentStatus: Int
        ): Int {
            // Значения состояния xCMP: 0 - unknown, 1 - not required, 2 - required, 3 - obtained
            return when (consentStatus) {
                // xCMP statuses 0, 1 and 2 map to the KEY_TCF_STATUS constant with the same
                // number. Only 3 (obtained) needs a disk read to split it into custom choices,
                // obtained-all or reject-all.
                0 -> {
                    KEY_TCF_STATUS_UNKNOWN

                }

                1 -> {
                    KEY_TCF_STATUS_NOT_REQUIRED
                }

                2 -> {
                    KEY_TCF_STATUS_REQUIRED
                }

                3 -> {
                    // A null context still gives a result here: it ends as OBTAINED through the
                    // fallback path.
                    extractConsentStatusFromDisk(context)
                }

                else -> KEY_TCF_STATUS_UNDEFINED
            }
        }

        /**
         * Берем дополнительные Id по полю IABTCF_PurposeConsents
         * @param context - контекст приложения
         * @return - полученный статус consent
         */
        fun extractIABTCFPurposeConsentStatusFromDisk(context: Context?): Int {

            var resultStatus: Int
            try {
                if (context != null) {
                    //Берем здесь контекст приложения
                    val sharedPref: SharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
                    // A missing key reads as an empty string, which
                    // createTCFStatusFromBinaryString turns into OBTAINED.
                    val stringOnDisk: String? = sharedPref.getString("IABTCF_PurposeConsents", "")
                    resultStatus = createTCFStatusFromBinaryString(stringOnDisk)

                    FadsProxyLogs.writeLogs("FAdsTCFxCMPsdk IABTCF_PurposeConsents: onDisk: $stringOnDisk, resultStatus: $resultStatus")
                } else {
                    // With no context nothing is read; the result is OBTAINED.
                    resultStatus = defaultTCFStatusInCaeOBTAINED()
                }

            } catch (e: Exception) {
                FadsProxyLogs.writeLogs("FAdsTCFxCMPsdk error in extractIABTCFPurposeConsentStatusFromDisk ${e.localizedMessage}")
                // Any failure while reading also yields OBTAINED, so this method never throws.
                resultStatus = defaultTCFStatusInCaeOBTAINED()
            }
            return resultStatus
        }

        /**
         * Позволяем разобрать строку 1111111111110 для доп IDs
         * @return - полученный статус consent
         */
        @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
        fun createTCFStatusFromBinaryString(
            tcfPurposeString: String?
        ): Int {

            //Проверяем правильно ли задана строка
            if (tcfPurposeString.isNullOrEmpty()) {
                // Null or empty input is treated as OBTAINED rather than as an error.
                return defaultTCFStatusInCaeOBTAINED()
            }
            //По умолчанию если даже строка не прочитается,состояние consent-type будет Obtained
            //Нужно проверить ,выбран ли набор целей только по умолчанию
            /* первые 11 символов могут иметь значения:
            1 - согласие на соответсвующую цель,предоставлено
            0 - согласие на соответсвующую цель явно отозвано
             */

            //набор целей по умолчанию
            val isNotFullConsentPurpose: Boolean =
                tcfPurposeString.take(11).any { it != '1' }

            //проверка наличия derived enforcement
            val hasDerivedEnforcement: Boolean = tcfPurposeString.length >= 11

            //признак наличия доп Google vendor IDs
            val hasGooglePartners: Boolean = if (hasDerivedEnforcement) {
                // Everything from index 11 onward. For a string of exactly 11 characters this is
                // empty, so the value is false.
                tcfPurposeString.substring(11).any { it != '1' }
            } else {
                // Strings shorter than 11 characters have no tail to inspect.
                false
            }

            return when {
                // This branch is checked first. A string of 11 or more characters that is all '1'
                // gives OBTAINED_ALL; "111111111110" gives 5.
                hasDerivedEnforcement && !isNotFullConsentPurpose && !hasGooglePartners -> {
                    KEY_TCF_STATUS_OBTAINED_ALL
                }
                // Reached when the string is shorter than 11 characters or one of its characters
                // is not '1'. For example, "11110111111" gives 5 and "1111" gives 5.
                checkIsCustomChoice(
                    hasDerivedEnforcement,
                    hasGooglePartners,
                    isNotFullConsentPurpose
                ) -> {
                    KEY_TCF_STATUS_CUSTOM_CHOICES
                }
                else -> {
                    defaultTCFStatusInCaeOBTAINED()
                }
            }

        }

        /**
         * Статус выбранных purposes
         * @param hasDerivedEnforcement - признак наличия derived enforcement
         * @param hasGooglePartners - признак наличия Google Partners ID
         * @param isNotFullConsentPurpose - набор целей consent по умолчанию
         * @return - true значит custom choices
         */
        private fun checkIsCustomChoice(
            hasDerivedEnforcement: Boolean,
            hasGooglePartners: Boolean,
            isNotFullConsentPurpose: Boolean
        ): Boolean {
            // Any one condition is enough; a string shorter than 11 characters alone makes it
            // true.
            return (!hasDerivedEnforcement) || hasGooglePartners || isNotFullConsentPurpose
        }

        /**
         * Значение по умолчанию,если не удастся отсечь custom-choices
         * @return - статус Obtained
         */
        private fun defaultTCFStatusInCaeOBTAINED(): Int {
            // Shared fallback for null or empty input, a null context and caught exceptions.
            return KEY_TCF_STATUS_OBTAINED
        }

        /**
         * Берем состояние из записи SharedPreference xCMP
         * @param context - контекст приложения
         * @return - состояние consent
         */
        private fun extractConsentStatusFromDisk(context: Context?): Int {

            val consentType: String?
            var consentStatus: Int
            try {
                val sharedPref: SharedPreferences? = if (context != null) {
                    // With a null context, sharedPref stays null, so consentType below is null.
                    context.getSharedPreferences(FADS_XCMP_TCF_KEY_STORAGE, Context.MODE_PRIVATE)
                } else {
                    null
                }

                consentType = sharedPref?.getString(
                    FADS_XCMP_TCF_CONSENT_TYPE,
                    FADS_XCMP_TCF_CONSENT_TYPE_NONE
                )
                // A null result (no context) and an empty result (key absent) both fall back to
                // IABTCF_PurposeConsents.
                if (!consentType.isNullOrEmpty()) {
                    when (consentType) {
                        FADS_XCMP_TCF_KEY_OBTAINED_CHOICES -> {
                            consentStatus = KEY_TCF_STATUS_CUSTOM_CHOICES
                        }
                        FADS_XCMP_TCF_KEY_OBTAINED_ALL -> {
                            consentStatus = KEY_TCF_STATUS_OBTAINED_ALL
                        }
                        FADS_XCMP_TCF_KEY_DECLINE -> {
                            consentStatus = KEY_TCF_STATUS_REJECT_ALL
                        }
                        else -> {
                            FadsProxyLogs.writeLogs("FAdsTCFxCMPsdk protection,error in extractConsentStatusFromDisk!")
                            // An unrecognised consent type also falls back to parsing the
                            // IABTCF_PurposeConsents string.
                            consentStatus = extractIABTCFPurposeConsentStatusFromDisk(context)

                        }
                    }

                } else {
                    FadsProxyLogs.writeLogs("FAdsTCFxCMPsdk protection,error in extractConsentStatusFromDisk!")
                    consentStatus = extractIABTCFPurposeConsentStatusFromDisk(context)
                }


                FadsProxyLogs.writeLogs("FAdsTCFxCMPsdk extractConsentStatusFromDisk: onDisk: $consentType, resultStatus: $consentStatus")

            } catch (e: Exception) {
                FadsProxyLogs.writeLogs("FAdsTCFxCMPsdk error in extractConsentStatusFromDisk: ${e.localizedMessage}")
                // Any exception while reading ends as OBTAINED, never UNDEFINED.
                consentStatus = defaultTCFStatusInCaeOBTAINED()
            }

            return consentStatus
        }

        /**
         * Проверяем соответсвие формы
         * @param err - объект ошибок формы
         * @return - true: форма обработана корректно
         */
        fun isFormProcessedCorrectly(err: FormError?): Boolean {
            // Only a null error counts as success.
            return err == null
        }
    }
}
