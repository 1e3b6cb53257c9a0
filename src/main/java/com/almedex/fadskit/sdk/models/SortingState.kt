/*
 * The three outcomes a sorting step can report.
 */
package com.almedex.fadskit.sdk.models

enum class SortingState {
    SORTED, EMPTY_DATA, ERROR
}
