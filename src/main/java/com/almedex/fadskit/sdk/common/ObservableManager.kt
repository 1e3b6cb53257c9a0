/*
 * Keeps listener lists and observable state properties for banner, interstitial and rewarded ads,
 * plus full-screen ad visibility and a queue of lifecycle listeners. Callers register listeners
 * through the subscribe methods. Whoever assigns a state property triggers its observable
 * callback, which calls every listener in the matching list synchronously on the assigning thread.
 * Enabled flags notify only when the value changes, while loading states and visibility notify on
 * every assignment. Subscribe, unsubscribe and clearAll lock on the manager instance, whereas each
 * notification locks on its own list.
 */
package com.almedex.fadskit.sdk.common

import com.almedex.fadskit.sdk.common.system.FadsKitLifecycleListener
import com.almedex.fadskit.sdk.models.BannerState
import com.almedex.fadskit.sdk.models.InterstitialState
import com.almedex.fadskit.sdk.models.RewardedState
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingDeque
import kotlin.properties.Delegates

class ObservableManager {

    /**
     * The lists are copy-on-write, so a notification loop walks a snapshot: a listener added or
     * removed during a callback only counts from the next assignment.
     */
    private val bannerLoadingStateListener = CopyOnWriteArrayList<BannerLoadingStateListener>()
    private val bannerEnabledListener = CopyOnWriteArrayList<BannerEnabledStateListener>()
    private val interstitialEnabledListener = CopyOnWriteArrayList<InterstitialEnabledStateListener>()
    private val interstitialLoadingsStateListener = CopyOnWriteArrayList<InterstitialLoadingsStateListener>()
    private val rewardedEnabledListener = CopyOnWriteArrayList<RewardedEnabledStateListener>()
    private val rewardedLoadingsStateListener = CopyOnWriteArrayList<RewardedLoadingsStateListener>()
    /**
     * Lifecycle listeners sit in a blocking deque instead of a list, and subscribeLifeCycleManager
     * hands this same deque out directly.
     */
    private val lifeCycleManager = LinkedBlockingDeque<FadsKitLifecycleListener>()
    private val fullAdVisibilityStateListener = CopyOnWriteArrayList<FullAdStateVisibility>()

    fun addLifeCycleManager(fadsKitLifecycleListener: FadsKitLifecycleListener?) {
        trySafety {
            // Null is ignored, and a listener already present is not added twice, since contains
            // compares with equals.
            if (fadsKitLifecycleListener != null && !lifeCycleManager.contains(fadsKitLifecycleListener)) {
                lifeCycleManager.add(fadsKitLifecycleListener)
            }
        }
    }

    @Synchronized
    fun clearAll() {
        // Empties the lifecycle deque and six listener lists. Subscribers in
        // fullAdVisibilityStateListener and the current value of every state property stay as they
        // are.
        lifeCycleManager.clear()
        bannerLoadingStateListener.clear()
        bannerEnabledListener.clear()
        interstitialEnabledListener.clear()
        interstitialLoadingsStateListener.clear()
        rewardedEnabledListener.clear()
        rewardedLoadingsStateListener.clear()
    }

    @Synchronized
    fun subscribeFullAdVisibilityStateListener(listener: FullAdStateVisibility) {
        // The contains check and the add both run under the manager's lock, so two threads cannot
        // both pass the check and register one listener twice; every subscribe method below
        // follows this pattern.
        if (!fullAdVisibilityStateListener.contains(listener)) {
            fullAdVisibilityStateListener.add(listener)
        }
    }

    /**
     * Returns the live deque rather than a copy, so anything a caller adds or removes through it
     * changes what this manager holds.
     */
    fun subscribeLifeCycleManager(): LinkedBlockingDeque<FadsKitLifecycleListener> {
        return lifeCycleManager
    }

    @Synchronized
    fun subscribeInterstitialState(listener: InterstitialEnabledStateListener) {
        if (!interstitialEnabledListener.contains(listener)) {
            interstitialEnabledListener.add(listener)
        }
    }

    @Synchronized
    fun subscribeBannerEnabledState(listener: BannerEnabledStateListener) {
        if (!bannerEnabledListener.contains(listener)) {
            bannerEnabledListener.add(listener)
        }
    }

    @Synchronized
    fun subscribeRewardedState(listener: RewardedEnabledStateListener) {
        if (!rewardedEnabledListener.contains(listener)) {
            rewardedEnabledListener.add(listener)
        }
    }

    @Synchronized
    fun subscribeInterstitialLoadingState(listener: InterstitialLoadingsStateListener) {
        if (!interstitialLoadingsStateListener.contains(listener)) {
            interstitialLoadingsStateListener.add(listener)
        }
    }

    @Synchronized
    fun subscribeRewardedLoadingState(listener: RewardedLoadingsStateListener) {
        if (!rewardedLoadingsStateListener.contains(listener)) {
            rewardedLoadingsStateListener.add(listener)
        }
    }

    @Synchronized
    fun subscribeBannerState(listener: BannerLoadingStateListener) {
        if (!bannerLoadingStateListener.contains(listener)) {
            bannerLoadingStateListener.add(listener)
        }
    }

    /**
     * The callback runs after the new value is stored and on every assignment, so setting true
     * twice calls onVisibilityChanged(true) twice.
     */
    var fullAdVisibilityState by Delegates.observable(false) { _, _, newValue ->
        synchronized(fullAdVisibilityStateListener) {
            fullAdVisibilityStateListener.forEach { stateListener ->
                stateListener.onVisibilityChanged(newValue)
            }
        }
    }

    /**
     * Notifies on each assignment, even of an equal BannerState.
     */
    var bannerLoadingState by Delegates.observable(BannerState()) { _, _, newValue ->
        synchronized(bannerLoadingStateListener) {
            bannerLoadingStateListener.forEach { bannerState ->
                bannerState.onBannerState(newValue)
            }
        }
    }

    var bannerEnabledState by Delegates.observable(false) { _, oldValue, newValue ->
        synchronized(bannerEnabledListener) {
            // Example: going from false to true calls onBannerEnabled(true) once, and a second
            // assignment of true finds oldValue equal and notifies nobody.
            if (oldValue != newValue) {
                bannerEnabledListener.forEach { bannerState ->
                    bannerState.onBannerEnabled(newValue)
                }
            }
        }
    }

    var interstitialEnableState by Delegates.observable(false) { _, oldValue, newValue ->
        synchronized(interstitialEnabledListener) {
            // Follows the same change-only rule as bannerEnabledState.
            if (oldValue != newValue) {
                interstitialEnabledListener.forEach { interState ->
                    interState.onInterstitialEnabled(newValue)
                }
            }
        }
    }

    /**
     * Every assignment reaches all interstitial loading listeners, repeats included.
     */
    var interstitialLoadingState by Delegates.observable(InterstitialState()) { _, _, newValue ->
        synchronized(interstitialLoadingsStateListener) {
            interstitialLoadingsStateListener.forEach { bannerState ->
                bannerState.onInterstitialState(newValue)
            }
        }
    }

    var rewardedLoadingState by Delegates.observable(RewardedState()) { _, _, newValue ->
        synchronized(rewardedLoadingsStateListener) {
            // Every assignment reaches all rewarded loading listeners, repeats included.
            rewardedLoadingsStateListener.forEach { bannerState ->
                bannerState.onRewardedState(newValue)
            }
        }
    }

    var rewardedEnableState by Delegates.observable(false) { _, oldValue, newValue ->
        synchronized(rewardedEnabledListener) {
            // Follows the same change-only rule as bannerEnabledState.
            if (oldValue != newValue) {
                rewardedEnabledListener.forEach { rewardedState ->
                    rewardedState.onRewardedEnabled(newValue)
                }
            }
        }
    }

    @Synchronized
    fun unSubscribeBannerEnabledState(listener: BannerEnabledStateListener) {
        // Removing a listener that was never subscribed leaves the list unchanged.
        bannerEnabledListener.remove(listener)
    }

    @Synchronized
    fun unsubscribeInterstitialState(listener: InterstitialEnabledStateListener) {
        interstitialEnabledListener.remove(listener)
    }

    @Synchronized
    fun unsubscribeRewardedState(listener: RewardedEnabledStateListener) {
        rewardedEnabledListener.remove(listener)
    }

    @Synchronized
    fun unsubscribeInterstitialLoadingState(listener: InterstitialLoadingsStateListener) {
        interstitialLoadingsStateListener.remove(listener)
    }

    @Synchronized
    fun unsubscribeRewardedLoadingState(listener: RewardedLoadingsStateListener) {
        rewardedLoadingsStateListener.remove(listener)
    }

    @Synchronized
    fun unsubscribeBannerState(listener: BannerLoadingStateListener) {
        bannerLoadingStateListener.remove(listener)
    }
}
