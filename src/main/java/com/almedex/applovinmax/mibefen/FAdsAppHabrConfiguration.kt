/*
 * Turns an FAdsMibeFenDataModel into an AHSdkConfiguration. Debug mode applies only the debug
 * settings with the model's block-all flag. Otherwise it applies the targeted networks and, when
 * set, the time limits, muting and ignored house-campaign creative IDs. Exceptions and the listed
 * linkage errors are logged instead of thrown. After any of them, build() is called again on the
 * same builder, so the caller still gets a configuration.
 */
package com.almedex.applovinmax.mibefen

import com.mibefen.sdk.configuration.AHSdkConfiguration
import com.mibefen.sdk.configuration.AHSdkDebug
import com.mibefen.sdk.engine.AdSdk
import com.almedex.applovinmax.logs.LogManager
import com.almedex.applovinmax.mibefen.data.FAdsMibeFenDataModel
import com.almedex.applovinmax.trySafety

class FAdsAppHabrConfiguration {
    fun createConfiguration(model: FAdsMibeFenDataModel): AHSdkConfiguration {
        var configuration: AHSdkConfiguration? = null
        val configBuilder = AHSdkConfiguration.Builder(model.key)
        try {
            // In debug mode every option in the else branch is skipped, including the time limits
            // and creative IDs.
            when (model.isDebugMode) {
                true -> {
                    configBuilder.withDebugConfig(AHSdkDebug(true).withBlockAll(model.isBlockAll))
                }
                else -> {
                    setUpTargetedNetworks(configBuilder, model)
                    // Zero or negative limits skip the setter. For example, interstitialTimeLimit
                    // 0 sets nothing, while 30 is passed through.
                    if (model.interstitialTimeLimit > 0) {
                        configBuilder.withInterstitialAdTimeLimit(model.interstitialTimeLimit)
                    }
                    if (model.rewardedTimeLimit > 0) {
                        configBuilder.withRewardAdTimeLimit(model.rewardedTimeLimit)
                    }
                    if (model.mute) {
                        configBuilder.withMuteAd(true)
                    }
                    if (model.creativeIds.isNotEmpty()) {
                        configBuilder.withIgnoreHouseCampaignCreativeIds(model.creativeIds)
                    }
                }
            }
            configuration = configBuilder.build()
        } catch (ex: Exception) {
            LogManager.writeLogs(
                "trySafetyOrReturnNull error: %s ", ex.localizedMessage
            )
        } catch (nsm: NoSuchMethodError) {
            LogManager.writeLogs(
                "trySafetyOrReturnNull error: %s ", nsm.localizedMessage
            )
        } catch (nsf: NoSuchFieldError) {
            LogManager.writeLogs(
                "trySafetyOrReturnNull error: %s ", nsf.localizedMessage
            )
        } catch (nsf: NoClassDefFoundError) {
            LogManager.writeLogs(
                "trySafetyOrReturnNull error: %s ", nsf.localizedMessage
            )
        } catch (nsf: AssertionError) {
            LogManager.writeLogs(
                "trySafetyOrReturnNull error: %s", nsf.localizedMessage
            )
        }
        // Non-null unless one of the catches ran. This retry is outside the try, so anything
        // build() throws here reaches the caller.
        if (configuration == null) {
            configuration = configBuilder.build()
        }
        return configuration
    }

    /**
     * Each name in blockByNetwork is converted with AdSdk.valueFrom before anything is set. If any
     * conversion throws, withTargetedNetworks is never called, and an empty list skips it too.
     */
    private fun setUpTargetedNetworks(configBuilder: AHSdkConfiguration.Builder, model: FAdsMibeFenDataModel) {
        trySafety {
            if (model.blockByNetwork.isNotEmpty()) {
                val sdkList = mutableListOf<AdSdk>().apply {
                    for (item in model.blockByNetwork) {
                        this.add(AdSdk.valueFrom(item))
                    }
                }
                configBuilder.withTargetedNetworks(*sdkList.toTypedArray())
            }
        }
    }
}
