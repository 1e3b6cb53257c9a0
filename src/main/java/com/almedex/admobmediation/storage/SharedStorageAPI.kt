/*
 * Contract for the two consent queries that SharedStorage implements.
 */
package com.almedex.admobmediation.storage

internal interface SharedStorageAPI {
    fun isAnyConsentExistsOnDisk(): Boolean
    fun isConsentGrantedByUser(): Boolean
}
