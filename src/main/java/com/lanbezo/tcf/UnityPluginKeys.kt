/*
 * Holds the string names of the Unity-side manager object and of the callback methods that report
 * consent events.
 */
package com.lanbezo.tcf

object UnityPluginKeys {
    const val UNITY_TCF_BEHAVIOR_MANAGER = "TcfMonoBehaviourManager"
    const val UNITY_TCF_BEHAVIOR_RECEIVED = "TcfConsentReceived"
    const val UNITY_TCF_METHOD_ON_SHOW_CONSENT_SCREEN = "TcfConsentOnShowConsentScreen"
    const val UNITY_TCF_METHOD_ON_SHOW_PREFERENCE_CENTER = "TcfConsentOnShowPreferenceCenter"
    const val UNITY_TCF_METHOD_ON_DISMISSED = "TcfConsentOnDismissed"
}
