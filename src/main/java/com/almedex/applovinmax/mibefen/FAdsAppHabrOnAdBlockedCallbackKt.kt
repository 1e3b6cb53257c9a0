/*
 * Formats the reason lists of FAdsMibeFenData as comma-separated text, for example [A, B] as "A,
 * B". A null list becomes "No reasons", but an empty list gives an empty string. logBlockedDetails
 * writes both lists to the log along with the caller's type tag, ad format and ad unit ID.
 */
@file:JvmName("FAdsAppHabrOnAdBlockedCallbackKt")

package com.almedex.applovinmax.mibefen

import com.mibefen.sdk.engine.AdBlockReason
import com.almedex.applovinmax.logs.LogManager

private const val KEY_APP_HABR_EMPTY_REASONS = "No reasons"

fun getAdBlockReasonDetails(data: FAdsMibeFenData): String =
    data.reportReasons?.joinToString(", ") { it.toString() } ?: KEY_APP_HABR_EMPTY_REASONS

fun getAllBlockedDetails(data: FAdsMibeFenData): String =
    data.reasons?.joinToString(", ") { it.toString() } ?: KEY_APP_HABR_EMPTY_REASONS

fun logBlockedDetails(data: FAdsMibeFenData, typeWTF: String) = with(data) {
    val all = reasons?.joinToString(", ") { it.toString() } ?: KEY_APP_HABR_EMPTY_REASONS
    val report = reportReasons?.joinToString(", ") { it.toString() } ?: KEY_APP_HABR_EMPTY_REASONS
    LogManager.writeLogs(
        "FAdsMibeFen: Blocked Callback Invoked, TypeWTF: %s, %s, %s, %s, %s",
        typeWTF,
        adFormat?.name,
        adUnitId,
        all,
        report
    )
}

/**
 * This array overload has no "No reasons" fallback, so an empty array yields an empty string.
 */
fun getAdBlockReasonDetails(reasons: Array<AdBlockReason>): String =
    reasons.joinToString(separator = ", ") { adBlockReason -> adBlockReason.toString() }
