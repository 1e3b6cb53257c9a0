// Stand-in for the MibeFen SDK's ad states.
package com.mibefen.sdk.engine;

public enum AdStateResult { UNKNOWN, VERIFIED, BLOCKED }
