// Stand-in for Fyber's request errors (the Fyber SDK can't be had here).
package com.fyber.inneractive.sdk.external;

public enum InneractiveErrorCode { CONNECTION_ERROR, CONNECTION_TIMEOUT, NO_FILL }
