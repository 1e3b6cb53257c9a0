/*
 * Marker type with no members, used as the key for feature-enabled queries.
 */
package features

interface FAdsFeature
