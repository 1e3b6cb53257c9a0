/*
 * Defines the single operation time sources expose: current time in milliseconds.
 */
package system

interface TimeProvider {

    fun currentTimeMillis(): Long
}
