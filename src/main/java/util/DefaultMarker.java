/*
 * Implements the member-less Marker interface with no state or behavior of its own.
 */
package util;

public final class DefaultMarker implements Marker {
}
