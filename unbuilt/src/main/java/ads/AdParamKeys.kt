/*
 * Holds string constants used as parameter keys attached to ad events: error details, identifiers,
 * latency, revenue, size, placement, touch position and source data. All members are compile-time
 * constants with no behaviour, so a renamed value changes what downstream consumers receive.
 */
package ads

/**
 * Many keys may have no reader in this module, so unused and visibility warnings are silenced for
 * the whole object.
 */
@Suppress("MemberVisibilityCanBePrivate", "unused")
object AdParamKeys {
    const val ERROR             = "error"
    const val ERROR_CODE        = "error_code"

    const val TAG = "tag"
    /**
     * The trailing semicolons here and on PRECISION have no effect in Kotlin.
     */
    const val TYPE = "type";

    const val PRECISION = "precision";

    // Ids
    const val CONFIG_ID                 = "config_id"

    const val ADAPTERS                  = "adapters"
    const val AD_UNIT                   = "adUnit"

    // Latency
    const val LINE_ITEM_LATENCY         = "lineitem_latency"
    const val WATERFALL_LATENCY         = "waterfall_latency"
    const val AMAZON_BID_LATENCY        = "amazon_bid_latency"

    const val CREATIVE_ID               = "creative_id"
    const val OK_CACHE                  = "ok_cache"
    const val REVENUE                   = "revenue"
    const val MEDIATION                 = "mediation"
    const val AMAZON_RESPONSE_TYPE      = "amazon_response_type"
    const val WIDTH                     = "width"
    const val HEIGHT                    = "height"

    const val CONSENT_STATE             = "consent_state"
    const val MS_FROM_BACKGROUND        = "ms_from_background"
    const val MS_FROM_COORDINATES       = "ms_from_coordinates"
    /**
     * The key text "lastx" and "lasty" differs from the constant names, so searching emitted data
     * means searching for the value, not the name.
     */
    const val LAST_TOUCH_X              = "lastx"
    const val LAST_TOUCH_Y              = "lasty"

    const val PLACEMENT                 = "placement"
    const val AB_GROUP_NAME              = "ab_group_name"
    const val USER_ID                   = "user_id"
    const val AD_SOURCE_NAME            = "ad_source_name"
    const val AD_SOURCE_ID              = "ad_source_id"
    const val AD_SOURCE_INSTANCE_NAME   = "ad_source_instance_name"
    const val AD_SOURCE_INSTANCE_ID     = "ad_source_instance_id"
    const val NETWORK                   = "network"

    /**
     * Sends the bare key "x"; there is no matching Y constant in this object.
     */
    const val COORDINATE_X              = "x"

    const val OK_DOWNLOADED             = "ok_downloaded"

    const val SIZE                      = "size"
    /**
     * The emitted key is "id", not "object_id".
     */
    const val OBJECT_ID                 = "id"
    const val STATE                     = "state"
    const val CONNECTION                = "connection"
    const val SDK_VERSION               = "sdk_version"
    /**
     * A separator used to join text, not a key.
     */
    const val PATH_SEPARATOR            = "/"
    const val WEBVIEW                   = "webview"
    const val UDGID                     = "udgid"

}
