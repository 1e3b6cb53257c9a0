/*
 * Small extension helpers for lookups with a fallback, replacing the whole contents of maps or
 * deques, and rendering collections as debug text or JSON arrays.
 */
package com.almedex.fadskit.sdk.common

import com.almedex.fadskit.sdk.models.LineItemNetworksModel

import java.util.concurrent.LinkedBlockingDeque

import org.json.JSONArray

@Synchronized
fun <E, V> Map<E, V>.getValueOrDefault(key: E, value: V): V {
    // Uses containsKey rather than a null check, so a key mapped to null returns that null instead
    // of the default.
    return if (containsKey(key)) {
        this.getValue(key)
    } else value
}

fun <E, V> MutableMap<E, V>.clearAddAll(models: Map<E, V>) {
    // Clearing first means keys absent from models are dropped, not kept.
    this.clear()
    this.putAll(models)
}

/**
 * An empty deque gives -1.
 */
fun <E> LinkedBlockingDeque<E>.lastIndex() = size - 1

fun <E> LinkedBlockingDeque<E>.clearAddAll(models: List<E>) {
    this.clear()
    this.addAll(models)
}

@Synchronized
@Throws(Exception::class)
fun LinkedBlockingDeque<LineItemNetworksModel>.toFormattedString(): String {
    // The list's toString joins the pieces with ", " inside brackets, and the replace then strips
    // every comma, including any inside field values.
    return buildList<String> {
        this@toFormattedString.forEach {
            add(" \n {")
            add("network: " + it.network + " \n")
            add("liid: " + it.liid + " \n")
            add("revenue: " + it.revenue + " \n")
            add("orderRevenue: " + it.orderRevenue + " \n")
            add("useBidding: " + it.useBidding + " \n")
            add("biddingPrice: " + it.biddingPrice + " \n")
            add("delayExpired: " + it.delayExpired + " \n")
            add("params: " + it.readServerLineItemParams())
            add("} \n")
        }
    }.toString()
        // drops the list separators
        .replace(",","")
}

@Synchronized
@Throws(Exception::class)
fun <E> List<E>.toJsonArray(): JSONArray {
    // Items are copied into a fresh list, and the JSONArray is built from that list.
    val jsonArray = JSONArray(buildList {
                    this@toJsonArray.forEach { add(it) }
                })
    return jsonArray
}
