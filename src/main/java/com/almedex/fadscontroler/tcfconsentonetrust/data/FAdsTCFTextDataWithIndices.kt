/*
 * Holds a full text together with one word and that word's start and end indices.
 */
package com.almedex.fadscontroler.tcfconsentonetrust.data

internal data class FAdsTCFTextDataWithIndices(
    val fullText : String,
    val word : String,
    val startIndexOfWord : Int,
    val endIndexOfWord : Int
)
