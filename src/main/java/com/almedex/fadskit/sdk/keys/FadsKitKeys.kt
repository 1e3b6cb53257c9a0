/*
 * String keys for per-network settings, bid fields and ad parameters, grouped under the headings
 * below. Several constants hold identical strings, for example placementId, appId, isTest and adm.
 * Such constants are equal at runtime and address the same map entry. Editing one of them leaves
 * its twins unchanged.
 */
package com.almedex.fadskit.sdk.keys

const val FADS_NETWORK_LIID = "liid_network"
/**
 * The constant names begin with HH_, but the string values begin with hb_.
 */
const val HH_BIDDER_NETWORK_NAME = "hb_bidder"
const val HH_PRICE_NETWORK_VALUE = "hb_price"
const val FADS_INSTANCE_ID = "instanceId"
const val FADS_APPLICATION_KEY = "applicationKey"

// Facebook
const val KEY_BID_TOKEN_PREBID = "buyeruid"
const val KEY_FB_CUSTOM_BID_PRICE = "bid_price"
const val KEY_FB_CUSTOM_BID_CURRENCY = "bid_currency"
const val KEY_FB_CUSTOM_BID_NAME = "bid_name"


// Vungle Key
const val KEY_VNG_NETWORK_ID_DEFAULT = "placementId"
const val KEY_VNG_APPLICATION_ID = "appId"
const val KEY_VNG_PIDS = "pids"
const val KEY_VNG_MIN_SPACE_INIT = "vng_min_space_init"
const val KEY_VNG_MIN_SPACE_LOAD_AD = "vng_min_space_load_ad"
const val KEY_VNG_PID = "pid"
const val KEY_VNG_DEVICE_ID_OPT_OUT = "vng_device_id_opt_out"
/**
 * Same string as KEY_VNG_NETWORK_ID_DEFAULT and KEY_ADS_PLACEMENT_ID, so all three address one map
 * entry.
 */
const val KEY_UNITY_PLACEMENT_ID = "placementId"

// UnityKey
const val KEY_UNITY_BANNER = "bannerads"
const val KEY_UNITY_INTERSTITIAL = "video"
const val KEY_UNITY_MEDIUM_RECTANGLE = "medium_rectangle"
const val KEY_UNITY_AD_FORMAT ="adunit_format"

const val KEY_BID_APPLICATION_ID = "appId"
const val KEY_BID_TEST = "isTest"
/**
 * The value keeps the spelling cashed, so lookups must use exactly that string.
 */
const val KEY_BID_CASHED_TIME = "bid_cashed_time"

// Prebid
const val KEY_PREBID_PRICE = "price"
const val KEY_PREBID_ADM = "adm"
const val KEY_PREBID_BIDDERS_TOKEN = "bid_token"
const val KEY_PREBID_BID_ID = "id"
const val KEY_PREBID_IMPID = "impid"



const val KEY_AMAZON_BID_LIVE = "bid_live"
const val KEY_AMAZON_BID_CONFIG_KEY = "pricemap"
const val KEY_AMAZON_APP_KEY = "appKey"
/**
 * Same isTest string as KEY_BID_TEST and KEY_IS_TEST.
 */
const val KEY_AMAZON_TEST = "isTest"
const val KEY_AMAZON_SLOT_UUID = "slotUUID"
const val KEY_AMAZON_IS_VIDEO = "isVideo"
const val KEY_SMA_UB_ID = "sma_ub_unique_id"

//AppLovin
const val KEY_CONFIG_KEY_APPLOVIN_SDK_KEY = "app_key"
const val KEY_ZONE_ID_KEY = "zone_id"
const val KEY_ALL_ZONE_IDS = "all_zone_ids"
/**
 * A single hyphen, the only key here made of punctuation rather than a field name.
 */
const val KEY_DASH = "-"
const val KEY_CUSTOM_TEST_MODE = "fads_is_test_mode"
const val KEY_CUSTOM_DATA = "adid"
const val KEY_CUSTOM_BID_PRICE = "custom_bid_price"
const val KEY_CUSTOM_BID_DATA_MODEL = "bid_data_model"
const val KEY_CUSTOM_BID_SDK = "custom_bid_sdk"


const val KEY_CLIENT_OPTIONS_KEY = "clientoptions"

const val KEY_GAME_ID_KEY = "gameId"
/**
 * Uses hyphens where the other keys use underscores or camel case.
 */
const val KEY_REWARDED_AD_CUSTOMER_ID_KEY = "rewarded-ad-customer-id"


const val KEY_IS_TEST = "isTest"
const val KEY_AD_SPACE_ID = "adSpaceId"
const val KEY_ADS_PARAMS_AD_UNIT_ID = "adUnitID"
/**
 * Differs from KEY_ADS_PARAMS_AD_UNIT_ID only in the case of Id versus ID, and string comparison
 * is case-sensitive, so they are distinct keys.
 */
const val KEY_ADS_PARAMS_MOPUB_AD_UNIT_ID = "adUnitId"
const val KEY_SELLER_ID = "sellerID"
const val KEY_ADS_PLACEMENT_ID = "placementId"
/**
 * Equal to KEY_VNG_APPLICATION_ID and KEY_BID_APPLICATION_ID, while KEY_EXTRA_APP_ID below is a
 * different string, app_id.
 */
const val KEY_EXTRA_APPLICATION_ID = "appId"
const val KEY_SITE_ID = "siteId"
const val KEY_EXTRA_APP_ID = "app_id"
const val KEY_EXTRA_SPOT_ID = "spotId"

/**
 * Same adm string as KEY_PREBID_ADM.
 */
const val FADS_ADM_KEY = "adm"
const val FADS_AD_WIDTH = "ad_width"
const val FADS_AD_HEIGHT = "ad_height"

const val KEY_USER_ID_CLIENT = "user_id_client"
const val KEY_LOCATION_KEY = "location_key"

const val KEY_PUBLISHER_ID = "publisherId"
