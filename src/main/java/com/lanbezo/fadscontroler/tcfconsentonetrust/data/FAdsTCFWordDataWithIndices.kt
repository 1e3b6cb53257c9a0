/*
 * Pairs a word with the start and end indices recorded for it.
 */
package com.lanbezo.fadscontroler.tcfconsentonetrust.data

internal data class FAdsTCFWordDataWithIndices(
    val word: String,
    val startIndexOfWord: Int,
    val endIndexOfWord: Int,
)
