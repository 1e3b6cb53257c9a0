/*
 * Builds the consent banner text and finds a localized keyword in it so the UI can make that word
 * clickable. getOneTrustBannerData puts the stored vendor count into the [VENDOR_NUMBER]
 * placeholder. findInTextKeyPartners then searches the sentence holding that count. Matching runs
 * on a lowercase, whitespace-free copy of the sentence, and
 * calculateBeginningIndexOfWordInSentence maps the hit back to a position in the real text. Any
 * failure is logged and yields null.
 */
package com.lanbezo.fadscontroler.tcfconsentonetrust.domain

import androidx.annotation.VisibleForTesting
import com.lanbezo.fadscontroler.FadsProxyLogs
import com.lanbezo.fadscontroler.tcfconsentonetrust.data.FAdsTCFOneTrustStorage
import com.almedex.fadscontroler.tcfconsentonetrust.data.FAdsTCFTextDataWithIndices
import com.lanbezo.fadscontroler.tcfconsentonetrust.data.FAdsTCFWordDataWithIndices
import com.lanbezo.fadscontroler.tcfconsentonetrust.data.arrayOfLocalization

internal class FAdsTCFOneTrustUseCase {

    fun getOneTrustBannerData(): FAdsTCFTextDataWithIndices? {
        val oneTrustBannerDataText = FAdsTCFOneTrustStorage.getOneTrustBannerDataText()
        val vendorsName = FAdsTCFOneTrustStorage.getVendorListCount()
        var result: FAdsTCFTextDataWithIndices? = null
        try {
            // The vendor count is also the search key below, so only sentences that received the
            // count are searched for a keyword.
            val oneTrustBannerDataTextWithPartnersNumber = oneTrustBannerDataText.replace(
                "[VENDOR_NUMBER]", vendorsName
            )

            val resultTempOfWordStartAndEndIndex = findInTextKeyPartners(
                vendorsName, oneTrustBannerDataTextWithPartnersNumber, arrayOfLocalization
            )

            resultTempOfWordStartAndEndIndex?.let {
                // The stored title and description are appended after the banner text, so the
                // indices found in the banner part stay valid in the combined string.
                result = FAdsTCFTextDataWithIndices(
                    combineAllIABDataTextsIntoOne(oneTrustBannerDataTextWithPartnersNumber),
                    it.word,
                    it.startIndexOfWord,
                    it.endIndexOfWord
                )
            } ?: run {
                FadsProxyLogs.writeLogs(
                    "FAdsTCFCmpOneTrustSDK:  %s ,\n text: %s,  vendors: %s",
                    "error in nextWordAfterVendorNumber",
                    oneTrustBannerDataText,
                    vendorsName
                )
            }
        } catch (e: Throwable) {
            FadsProxyLogs.writeLogs(
                "FAdsTCFCmpOneTrustSDK:  " + "+ error in getOneTrustBannerDataText %s: ", e.localizedMessage
            )
        }
        return result
    }

    /**
     * Banner text comes first, then blank lines, the stored title and the stored description; a
     * null argument is rendered as the text "null".
     */
    private fun combineAllIABDataTextsIntoOne(oneTrustBannerDataTextWithPartnersNumber: String?): String {
        var allIABText = "\n\n${FAdsTCFOneTrustStorage.getOneTrustBannerIABTitle()}\n\n\n"
        allIABText = allIABText + FAdsTCFOneTrustStorage.getOneTrustBannerIABDescription()
        allIABText = oneTrustBannerDataTextWithPartnersNumber + allIABText
        return allIABText
    }

    /**
     * Splits after ., ! or ? followed by whitespace and keeps sentences containing key, ignoring
     * case. It returns the first hit, trying localized words in list order. Example: text "We work
     * with 12 partners. You can change.", key "12", list ["partners"]. The first sentence
     * normalizes to "weworkwith12partners." and "partners" is found at 12. That maps to index 16,
     * giving start 16 and exclusive end 24.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun findInTextKeyPartners(
        key: String,
        text: String,
        arrayOfLocalization: ArrayList<String>
    ): FAdsTCFWordDataWithIndices? = Regex("(?<=[.!?])\\s+")
        .split(text)
        .asSequence()
        .filter { sentence ->
            sentence.contains(key, ignoreCase = true)
        }
        .mapNotNull { sentence ->
            val normalizedSentence = normalizeText(sentence)
            arrayOfLocalization.firstNotNullOfOrNull { localizedWord ->
                findWordInNormalizedSentence(
                    normalizedSentence = normalizedSentence,
                    localizedWord = localizedWord,
                    sentence = sentence,
                    inText = text
                )
            }
        }
        .firstOrNull()

    // Remove whitespaces and convert to lowercase in one pass
    private fun normalizeText(text: String) = buildString(text.length) {
        text.forEach { char ->
            if (!char.isWhitespace()) {
                append(if (char.isUpperCase()) char.lowercaseChar() else char)
            }
        }
    }

    // Handle word finding and position calculation
    private fun findWordInNormalizedSentence(
        normalizedSentence: String,
        localizedWord: String,
        sentence: String,
        inText: String
    ): FAdsTCFWordDataWithIndices? {
        // Only plain spaces are stripped from the localized word, while normalizeText drops every
        // kind of whitespace from the sentence.
        val normalizedLocalizedWord = localizedWord
            .replace(" ", "")
            .lowercase()

        val foundIndex = normalizedSentence.indexOf(normalizedLocalizedWord)
        if (foundIndex < 0) return null

        // foundIndex counts only non-whitespace characters, so it is converted back to an offset
        // in the sentence; indexOf then uses the first occurrence of that sentence in the full
        // text.
        val beginningIndexOfWord = calculateBeginningIndexOfWordInSentence(sentence, foundIndex)
        val startIndex = inText.indexOf(sentence) + beginningIndexOfWord

        // The end index is exclusive and uses the localized word's own length, spaces included.
        return FAdsTCFWordDataWithIndices(
            word = localizedWord,
            startIndexOfWord = startIndex,
            endIndexOfWord = startIndex + localizedWord.length
        )
    }

    // Calculate beginning index without regex
    private fun calculateBeginningIndexOfWordInSentence(sentence: String, targetIndex: Int): Int {
        // Counts non-whitespace characters until the count equals targetIndex and returns that
        // character's position; it returns -1 if the sentence has fewer such characters.
        var currentIndex = 0
        var wordCount = 0

        for (i in sentence.indices) {
            if (!sentence[i].isWhitespace()) {
                if (wordCount == targetIndex) return currentIndex
                wordCount++
            }
            currentIndex++
        }
        return -1
    }
}
