/*
 * Holds one word with its start and end indices, without the surrounding text.
 */
package com.almedex.fadscontroler.tcfconsentonetrust.data

internal data class FAdsTCFWordDataWithIndices(
    val word : String,
    val startIndexOfWord : Int,
    val endIndexOfWord : Int
)
