package com.almedex.fadskit.sdk.factories

/**
 * Creates adapter classes named in the config.
 */
internal object FadsKitReflection {
    /**
     * className must name a subclass of superclass with a no-arg constructor, which may be
     * private. Reflection failures propagate to the caller.
     */
    fun <T> instantiateClassWithEmptyConstructor(className: String, superclass: Class<T>): T {
        val constructor = Class.forName(className).asSubclass(superclass).getDeclaredConstructor()
        constructor.isAccessible = true
        return constructor.newInstance()
    }
}
