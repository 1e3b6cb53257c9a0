/*
 * Checks whether a named class can be loaded, returning false and logging the cause on any failure
 * instead of throwing.
 */
package com.almedex.fadskit.sdk.ads;

import com.almedex.fadskit.sdk.logs.LogManager;
import com.almedex.fadskit.sdk.logs.LogMessages;

/**
 * checking the classes for availability
 */
public final class CheckThatClassExists {

	private CheckThatClassExists() {
	}

	public synchronized static boolean checkThatClassExists(String className) {
		try {
			// Loading also runs static initializers, so a failing initializer also reports false.
			Class.forName(className);
			return true;
		} catch (Throwable error) {
			LogManager.Companion.log(LogMessages.BIDDING_CLASS_NOT_FOUND.getText(), error.getLocalizedMessage());
			return false;
		}
	}
}
