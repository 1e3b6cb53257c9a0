/*
 * Supplies a concrete Clock that adds no members or behaviour.
 */
package system

class DefaultClock : Clock
