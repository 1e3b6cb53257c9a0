// Stand-in for MoPub's mediation settings type (MoPub can't be had here): what an adapter's settings implement.
package com.mopub.common;

public interface MediationSettings {
}
