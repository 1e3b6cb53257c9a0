/*
 * Holds string constants naming Unity-side TCF consent callbacks and objects. As static final
 * constants with literal values, they are inlined into any code that reads them, so changing one
 * means recompiling that code.
 */
package com.almedex.fadscontroler.tcfconsent;

public final class UnityPluginKeys {
    // MONO_BEHAVIOUR
        // method list
    public final static  String UNITY_TCF_METHOD_ON_SHOW_CONSENT_SCREEN = "TcfConsentOnShowConsentScreen";
    public final static  String UNITY_TCF_METHOD_ON_SHOW_PREFERENCE_CENTER = "TcfConsentOnShowPreferenceCenter";
    public final static  String UNITY_TCF_METHOD_ON_DISMISSED = "TcfConsentOnDismissed";

        // other keys
    public final static  String UNITY_TCF_BEHAVIOR_MANAGER = "TcfMonoBehaviourManager";
    public final static  String UNITY_TCF_BEHAVIOR_RECEIVED = "TcfConsentReceived";
// END MONO_BEHAVIOUR
}
