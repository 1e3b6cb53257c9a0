/*
 * Declares an empty abstract base type with no members of its own.
 */
package com.lanbezo.admobmediation;

public abstract class AdNetworkBase {
}
