package com.chartboost.sdk.impl

/**
 * Exceptions with a [code]
 */
class CodedException(message: String, code: Int? = 100) :
    BaseException(message, code)
