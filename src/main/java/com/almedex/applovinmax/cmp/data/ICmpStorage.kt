/*
 * Lets CmpManagerRepository query storage through an interface; each V1 to V4 method targets one
 * named file, while read and save use a separate default store.
 */
package com.almedex.applovinmax.cmp.data

internal interface ICmpStorage {
    fun containsOnDiskValueV1Storage(key: String): Boolean
    fun containsOnDiskValueV2Storage(key: String): Boolean
    fun containsOnDiskValueV3Storage(key: String): Boolean
    fun containsOnDiskValueV4Storage(key: String): Boolean
    fun readFromV1Storage(key: String): Boolean
    fun readFromV2Storage(key: String): Boolean
    fun readFromV3Storage(key: String): Boolean
    fun readFromV4Storage(key: String): Boolean
    fun read(key: String) : Boolean
    fun save(key: String, value: Boolean)
}
