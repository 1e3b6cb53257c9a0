package com.almedex.applovinmax

/**
 * The trailing space lets text be appended directly.
 */
const val KEY_TAG = "DalvaVel: "
