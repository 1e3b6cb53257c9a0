/*
 * Exposes a static list holding one package name. The getter returns the same mutable list every
 * time, so a change by any caller is seen by all.
 */
package c;

import java.util.ArrayList;

import kotlin.collections.CollectionsKt;

public final class FAdsV4Packages {
    public static final ArrayList<String> ironSourcePackages = CollectionsKt.arrayListOf("com.ironsource");

    public static final ArrayList<String> getIronSourcePackages() {
        return ironSourcePackages;
    }
}
