package com.almedex.fadscontroler.tcfconsentonetrust.domain

import androidx.annotation.VisibleForTesting
import com.almedex.fadscontroler.FadsProxyLogs
import com.almedex.fadscontroler.tcfconsentonetrust.data.FAdsTCFOneTrustStorage
import com.almedex.fadscontroler.tcfconsentonetrust.data.FAdsTCFTextDataWithIndices
import com.almedex.fadscontroler.tcfconsentonetrust.data.FAdsTCFWordDataWithIndices
import com.almedex.fadscontroler.tcfconsentonetrust.data.arrayOfLocalization

internal class FAdsTCFOneTrustUseCase {

    fun getOneTrustBannerData(): FAdsTCFTextDataWithIndices? {
        val text = FAdsTCFOneTrustStorage.getOneTrustBannerDataText()
        val vendors = FAdsTCFOneTrustStorage.getVendorListCount()
        try {
            // text is filled
            val filledText = text.replace(KEY_VENDOR_PLACEMENT, vendors)

            // find the index of key word to make it a link
            val indices = findInTextKeyPartners(
                vendors,
                filledText,
                arrayOfLocalization
            )
            return if (indices != null) {
                FAdsTCFTextDataWithIndices(
                    combineAllIABDataTextsIntoOne(filledText),
                    indices.word,
                    indices.startIndexOfWord,
                    indices.endIndexOfWord
                )
            } else {
                FadsProxyLogs.writeLogs(
                    "FAdsTCFCmpOneTrustSDK:  %s ,\n text: %s,  vendors: %s",
                    "error in nextWordAfterVendorNumber",
                    text,
                    vendors
                )
                // Null when no sentence containing the vendor count holds any localized word.
                null
            }
        } catch (e: Throwable) {
            FadsProxyLogs.writeLogs(
                "FAdsTCFCmpOneTrustSDK:  + error in getOneTrustBannerDataText %s: ",
                e.localizedMessage
            )

            return null
        }
    }


    /**
     * combine all IAB data texts together
     */
    fun combineAllIABDataTextsIntoOne(text: String): String {
        val title =
            KEY_NEW_LINE_START_IAB_TITLE + FAdsTCFOneTrustStorage.getOneTrustBannerIABTitle() + KEY_NEW_LINE_END_IAB_TITLE
        val description = title + FAdsTCFOneTrustStorage.getOneTrustBannerIABDescription()
        return text + description
    }

    /**
     *  Finds, in the first sentence of the text that contains the key, a localized
     *  key partners word and returns it with its indices in the text
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    fun findInTextKeyPartners(
        key: String,
        text: String,
        arrayOfLocalization: ArrayList<String>
    ): FAdsTCFWordDataWithIndices? {

        // Splits after '.', '!' or '?' and drops the following whitespace, so each sentence is an
        // exact substring of text.
        return text.split(Regex("(?<=[.!?])\\s+")) // Split text into sentences
            .asSequence() // Use sequence for lazy evaluation
            .filter { it.contains(key, ignoreCase = true) } // Filter sentences containing the key
            .mapNotNull { sentence ->
                val cleanedSentence = normalizeText(sentence)
                // Localizations are tried in list order, and the first match wins.
                arrayOfLocalization.firstNotNullOfOrNull { languageText ->
                    findWordInNormalizedSentence(
                        cleanedSentence,
                        languageText,
                        sentence,
                        text
                    )
                }
            } // Filter for the first match
            .firstOrNull()
    }

    /**
     * Normalizes the input text by removing all whitespace and converting uppercase letters
     * to lowercase. This preprocessing step ensures consistent text comparison and
     * search operations.
     *
     * @param text The input text to be normalized
     * @return A new string with whitespace removed and uppercase letters converted to lowercase
     */
    fun normalizeText(text: String): String = buildString(text.length) {
        for (char in text) {
            if (!char.isWhitespace()) {
                // lowercaseChar yields exactly one char, so every non-whitespace char maps to one
                // normalized char, which the index mapping below relies on.
                append(if (char.isUpperCase()) char.lowercaseChar() else char)
            }
        }
    }

    fun findWordInNormalizedSentence(
        normalizedSentence: String,
        word: String,
        originalSentence: String,
        text: String
    ): FAdsTCFWordDataWithIndices? {
        val normalizedWord = word.replace(" ", "").lowercase()
        val index = normalizedSentence.indexOf(normalizedWord)

        if (index >= 0) {
            val beginningIndexInOriginalSentence =
                calculateBeginningIndexOfWordInSentence(originalSentence, index)
            // Uses the first occurrence of the sentence in text.
            val startIndexOfOriginalSentence = text.indexOf(originalSentence)
            // E.g. sentence at 10, word at 5 within it, "partners" (8 chars) gives 15 to 23.
            return FAdsTCFWordDataWithIndices(
                word,
                startIndexOfOriginalSentence + beginningIndexInOriginalSentence,
                startIndexOfOriginalSentence + beginningIndexInOriginalSentence + word.length
            )
        }
        return null
    }

    /**
     * Maps an index in the whitespace-free sentence back to the index in the original
     * sentence, or returns -1 if it is out of range.
     */
    fun calculateBeginningIndexOfWordInSentence(
        sentence: String,
        indexInNormalized: Int
    ): Int {
        // Counts only non-whitespace chars to map back, e.g. "our  partners" with normalized index
        // 3 gives 5.
        var currentIndex = 0
        var spacelessIndex = 0

        while (currentIndex < sentence.length) {
            if (!sentence[currentIndex].isWhitespace()) {
                if (spacelessIndex == indexInNormalized) {
                    return currentIndex
                }
                spacelessIndex++
            }
            currentIndex++
        }

        // Reached when the index is at least the count of non-whitespace chars.
        return -1
    }

}
