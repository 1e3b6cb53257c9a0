/*
 * Reads mediation server parameters from a Bundle and keeps a per-app user ID in
 * SharedPreferences. The "parameter" string from getParametersFromBundle is passed to
 * getDistributorId and getPlacementName, which read it as a JSON object with case-insensitive
 * keys, or fall back to the whole string (or a default) when it is not JSON.
 * manageUserIdWithUserID compares a caller-supplied ID with the stored ID and a flag saying
 * whether that ID was generated. It then picks one of four cases and persists any new choice
 * through setStoredUserID.
 */
package com.draratix.android

import android.content.Context
import android.os.Bundle
import android.util.Log
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

// -----------------------------------------------
// Constants
// -----------------------------------------------
internal const val MEDIATION_DOMAIN = "DraraTix"
internal const val SERVER_PARAMETER_KEY = "parameter"
private const val TAG = "DraraTix"
private const val DISTRIBUTOR_ID_KEY = "distributorId"
private const val PLACEMENT_NAME_KEY = "placementName"

// -----------------------------------------------
// Helper methods
// -----------------------------------------------
/**
 * Retrieve JSON value from the JSONObject with a key. Ignores case.
 */
@Throws(JSONException::class)
internal fun getStringIgnoreCase(jsonObject: JSONObject, key: String): String? {
    // Keys are checked in iteration order and the first case-insensitive match wins, so
    // "DistributorId" and "distributorid" both match.
    val iterator = jsonObject.keys()
    while (iterator.hasNext()) {
        val next = iterator.next()
        if (next.equals(key, ignoreCase = true)) {
            return jsonObject.getString(next)
        }
    }
    // Null when no key matches, including for an empty object.
    return null
}

/**
 * Check for an invalid context and log a warning.
 */
internal fun isInvalidContext(context: Context?): Boolean {
    if (context == null) {
        Log.w(TAG, "Context cannot be null.")
        return true
    }

    return false
}

/**
 * Attempts to retrieve the "parameter" field out of a bundle. Logs a warning and returns null if it does not exist
 */
internal fun getParametersFromBundle(serverParameters: Bundle): String? {
    return serverParameters.getString(SERVER_PARAMETER_KEY) ?: run {
        Log.w(
            TAG,
            "HyprMarketplace requires the custom event in the AdMob setup to be your to have parameters."
        )
        null
    }
}

/**
 * Determines if the parameters represent a distributor ID or a json object
 */
internal fun getDistributorId(customParameters: String): String? {
    // Parsed JSON yields its distributorId value, or null if the key is absent; any non-JSON
    // string is itself the ID. For example, "abc123" gives "abc123", while {"DistributorId":"7"}
    // gives "7".
    return try {
        getStringIgnoreCase(JSONObject(customParameters), DISTRIBUTOR_ID_KEY)
    } catch (e: JSONException) {
        Log.d(TAG, "Error parsing server parameters, defaulting to old format of server parameters.")
        customParameters
    }
}

/**
 * Determines if the parameters represent a placement or a json object
 */
internal fun getPlacementName(customParameters: String, defaultName: String): String {
    return try {
        // Valid JSON without a placementName key also falls back to defaultName.
        getStringIgnoreCase(JSONObject(customParameters), PLACEMENT_NAME_KEY) ?: defaultName
    } catch (e: JSONException) {
        // placement name was default
        Log.d(
            TAG,
            "Error parsing server parameters, defaulting to old format of server parameters being a distributor ID, with placement name $defaultName"
        )
        return defaultName
    }
}

private fun setStoredUserID(context: Context, userID: String, userGenerated: Boolean) {
    // Both keys go in one edit, so the ID and its generated flag are written together; apply()
    // commits in the background.
    val editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
    editor.putString(USER_ID, userID)
    editor.putBoolean(GENERATED, userGenerated)
    editor.apply()
}

internal fun manageUserIdWithUserID(context: Context, userId: String?): UserIDResult {
    // A fresh UUID is created on every call, even when a branch below does not use it.
    val proposedIdentifier = UUID.randomUUID().toString()
    val storedUID = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(USER_ID, null)
    // A missing flag defaults to true, so an ID with no flag counts as generated.
    val wasUIDGenerated =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(GENERATED, true)

    // The order matters. A null userId with nothing stored, or a blank userId replacing a
    // caller-supplied stored ID, makes and saves a UUID. An invalid userId with a generated stored
    // ID reuses that ID. Given "a" with "b" stored, "a" is saved and the result is (true, "a",
    // "b"). The first argument is true only in the branches that write.
    return if (shouldUserIdBeGeneratedAndStored(userId, storedUID, wasUIDGenerated)) {
        Log.d(TAG, "Provided userId is invalid.  Providing a new one $proposedIdentifier")
        setStoredUserID(context, proposedIdentifier, true)
        UserIDResult(true, proposedIdentifier, storedUID)
    } else if (isUserIDInvalidAndStoredGeneratedOneExists(userId, storedUID, wasUIDGenerated)) {
        Log.d(TAG, "Using stored userId of $storedUID")
        // The non-null assertion holds because this case requires a non-blank stored ID.
        UserIDResult(false, storedUID!!)
    } else if (hasProvidedUIDChanged(userId, storedUID)) {
        Log.d(TAG, "provided userId has changed from $storedUID to $userId")
        // The non-null assertion holds because hasProvidedUIDChanged requires a valid userId.
        setStoredUserID(context, userId!!, false)
        UserIDResult(true, userId, storedUID)
    } else {
        Log.d(TAG, "Using stored userId of $storedUID")
        // Reached only when userId is valid and equals the stored ID.
        UserIDResult(false, userId!!)
    }
}

private fun shouldUserIdBeGeneratedAndStored(userId: String?, storedUID: String?, wasUIDGenerated: Boolean): Boolean {
    return (isNullOrBlankOrNullString(userId) && isNullOrBlankOrNullString(storedUID))
            || (isNullOrBlankOrNullString(userId) && !wasUIDGenerated)
}

private fun isUserIDInvalidAndStoredGeneratedOneExists(userId: String?, storedUID: String?, wasUIDGenerated: Boolean): Boolean {
    return isNullOrBlankOrNullString(userId) && !isNullOrBlankOrNullString(storedUID) && wasUIDGenerated
}

private fun hasProvidedUIDChanged(userId: String?, storedUID: String?): Boolean {
    return !isNullOrBlankOrNullString(userId) && storedUID != userId
}

private fun isNullOrBlankOrNullString(value: String?): Boolean {
    // The literal "null", in any letter case, counts as missing, just like null or blank.
    return value == null || value.isBlank() || value.equals("null", ignoreCase = true)
}

/**
 * Preference file name and keys shared by the user ID read and write paths.
 */
private const val PREFS = "DRARATIX_PREFS"
private const val USER_ID = "DRARATIX_USER_ID"
private const val GENERATED = "DRARATIX_USER_ID_GENERATED"
