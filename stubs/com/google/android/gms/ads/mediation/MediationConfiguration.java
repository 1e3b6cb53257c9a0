// Stand-in for Google Mobile Ads' MediationConfiguration: one of the network's ad units in the app's
// mediation setup.
package com.google.android.gms.ads.mediation;

public class MediationConfiguration {
}
