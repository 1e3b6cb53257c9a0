/*
 * Declares one mutable integer count that implementations store and callers read or change.
 */
package usecase

internal interface FAdsCountDaysFromInstallUseCase {

    var count: Int
}
