/*
 * Declares an empty final class in the plugin package that holds no fields or methods.
 */
package fmp.androidutils;

public final class AndroidUtilsPlugin$$ExternalSyntheticApiModelOutline0 {}
