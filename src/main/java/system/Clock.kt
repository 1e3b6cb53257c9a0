/*
 * Declares a clock type that has no members to implement.
 */
package system

interface Clock
