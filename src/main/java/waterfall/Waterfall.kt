/*
 * Immutable value pairing an ad unit with an id, compared by both fields.
 */
package waterfall

internal data class Waterfall(val adUnit: String, val id: String)
