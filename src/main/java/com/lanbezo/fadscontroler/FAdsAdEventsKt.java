/*
 * Declares an empty final class with no fields or methods.
 */
package com.lanbezo.fadscontroler;

public final class FAdsAdEventsKt {
}
