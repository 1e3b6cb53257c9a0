/*
 * Adds an abstract reset() on top of AdObject for ad objects that support it.
 */
package ads

abstract class ResettableAdObject: AdObject() {

    abstract fun reset()
}
