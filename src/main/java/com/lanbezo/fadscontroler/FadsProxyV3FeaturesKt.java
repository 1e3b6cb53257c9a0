/*
 * Declares an empty final class with no fields, methods or behavior.
 */
package com.lanbezo.fadscontroler;

public final class FadsProxyV3FeaturesKt {
}
