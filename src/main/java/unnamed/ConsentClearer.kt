/*
 * Consent action that copies the written values from internal key storage into key storage, then
 * clears them and resets local state.
 */
package unnamed

class ConsentClearer(
    private val internalKeyStorageRepository: InternalKeyStorageRepository,
    private val keyStorageRepository: KeyStorageRepository,
    private val localRepository: LocalRepository
) : ConsentAction {

    override operator fun invoke() {

        internalKeyStorageRepository.getWrittenValues()?.let {
            keyStorageRepository.saveKeys(it)
        }

        // Clearing runs after the copy, so the values are saved before they are lost.
        internalKeyStorageRepository.clearWrittenValues()
        localRepository.reset()
    }
}
