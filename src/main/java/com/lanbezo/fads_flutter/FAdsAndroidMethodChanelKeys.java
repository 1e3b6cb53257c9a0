/*
 * Declares an empty, package-private final class with no members.
 */
package com.lanbezo.fads_flutter;

final class FAdsAndroidMethodChanelKeys
{
}
