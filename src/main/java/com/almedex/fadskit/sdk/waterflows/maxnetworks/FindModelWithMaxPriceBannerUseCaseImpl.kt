/*
 * Chooses which banner network to try next from a price-sorted deque and keeps that choice in
 * FadsKitRepository as the banner max networks model. getNextNetworkWithMaxPrice checks the banner
 * loading state. After a failure it steps one place past the stored model. Otherwise it starts
 * again from the head of the deque. enableStateAllNetworksFailed moves the stored model to the
 * tail and passes the banner failure delays to the caller.
 */
package com.almedex.fadskit.sdk.waterflows.maxnetworks

import com.almedex.fadskit.sdk.common.lastIndex
import com.almedex.fadskit.sdk.models.LineItemNetworksModel
import com.almedex.fadskit.sdk.models.LoadingState
import com.almedex.fadskit.sdk.storage.FadsKitRepository
import java.util.concurrent.LinkedBlockingDeque

internal class FindModelWithMaxPriceBannerUseCaseImpl(private val fadsKitRepository: FadsKitRepository) :
	IFindModelWithMaxPriceUseCase {
	/**
	 * Stores the model, then returns what the repository reads back rather than the argument.
	 */
	private fun defaultSate(modelLineItem: LineItemNetworksModel) =
		this.apply { fadsKitRepository.setBannerMaxNetworksModel(modelLineItem) }.fadsKitRepository.getBannerMaxNetworksModel()

	private fun loadingState() = fadsKitRepository.getBannerLoadingState()

	/**
	 * Called when all networks failed
	 * @param callback how the callback behaves if all the networks were unsuccessful
	 * @param sortedNetworks sorted list of networks
	 */
	override fun enableStateAllNetworksFailed(
		callback: (ArrayList<Float>) -> Unit,
		sortedNetworks: LinkedBlockingDeque<LineItemNetworksModel>
	) {
		sortedNetworks.lastOrNull()?.let { modelLineItem ->
			defaultSate(modelLineItem)
		}
		// When the repository has no settings, the callback is never called.
		fadsKitRepository.getFadsSettings()?.let {
			callback.invoke(it.bannerFads.delayFailed)
		}
	}

	/**
	 * Get the next network to load from the sorted list
	 * @param sortedNetworks sorted list of networks
	 * @return next network
	 */
	@Synchronized
	override fun getNextNetworkWithMaxPrice(sortedNetworks: LinkedBlockingDeque<LineItemNetworksModel>): LineItemNetworksModel? {
		return if (loadingState() == LoadingState.TIMER_FAILED || loadingState() == LoadingState.FAILED) {
			with(sortedNetworks) {
				// If the stored model is not in the deque, indexOf gives -1, so newIndex is 0 and
				// the else branch stores the head instead.
				val index = indexOf(fadsKitRepository.getBannerMaxNetworksModel())
				val newIndex = index + 1
				when {
					index >= 0 && newIndex < lastIndex() -> {
						elementAt(newIndex).also {
							fadsKitRepository.setBannerMaxNetworksModel(it)
						}
					}
					index >= 0 && newIndex == lastIndex() -> {
						elementAt(newIndex).also {
							fadsKitRepository.setBannerMaxNetworksModel(it)
						}
					}
					else -> {
						this.firstOrNull()?.also { currentNetwork ->
							fadsKitRepository.setBannerMaxNetworksModel(currentNetwork)
						}
						fadsKitRepository.getBannerMaxNetworksModel()
					}
				}
			}
		} else {
			// With any loading state other than a failure, the search restarts at the
			// highest-priced entry, and an empty deque yields null.
			sortedNetworks.firstOrNull()?.let { currentNetwork ->
				defaultSate(currentNetwork)
			}
		}
	}
}
