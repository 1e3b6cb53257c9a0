/*
 * Holds the count in a plain field that starts at -1 until assigned.
 */
package usecase

internal class FAdsCountDaysFromInstallUseCaseImpl : FAdsCountDaysFromInstallUseCase {

    override var count: Int = -1
}
