package com.almedex.admobmediation

/**
 * A higher number marks a more important level: DEBUG is 1 and IMPORTANT is 3.
 */
enum class FAdsV4LogLevel(val level: Int) {

    /**
     * Debug log level
     */
    DEBUG(1),

    /**
     * Default log level
     */
    DEFAULT(2),

    /**
     * Important log level
     */
    IMPORTANT(3);
}
