// Stand-in for the MibeFen SDK's reasons for blocking an ad.
package com.mibefen.sdk.engine;

public enum AdBlockReason { UNKNOWN, AUTO_REDIRECT, MALVERTISING, INAPPROPRIATE, TIMEOUT }
