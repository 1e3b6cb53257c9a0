/*
 * Ranks log levels by priority, from DEBUG at 1 up to IMPORTANT at 3.
 */
package com.almedex.applovinmax

enum class FAdsLogLevel(val priority: Int) {
	DEBUG(1),
	DEFAULT(2),
	IMPORTANT(3)
}
