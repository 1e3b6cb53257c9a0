/*
 * Describes a feature by an int key and an enabled flag.
 */
package com.lanbezo.admobmediation.featureprovider;

public interface FeatureEntry {
    int getKey();

    boolean isEnabled();
}
