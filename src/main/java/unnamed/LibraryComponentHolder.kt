/*
 * Holds one process-wide LibraryComponent; null until something assigns it.
 */
package unnamed

object LibraryComponentHolder {
    var libraryComponent: LibraryComponent? = null
}
