package com.almedex.applovinmax.logs

import logging.Logger

/**
 * LogManager's debug printer: logging.Logger's printer under the module's tag.
 */
class TimberLog private constructor() {
    companion object Forest : Logger.BaseLogger(FADS_TAG) {
        fun prepareLogDebug(message: String?, vararg args: Any?) = printLog(message, *args)
    }
}
