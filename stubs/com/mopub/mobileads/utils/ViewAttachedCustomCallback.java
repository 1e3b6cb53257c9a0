// Stand-in for the callback of MoPub's Ogury adapter (the adapter can't be had here): told when its banner view is attached.
package com.mopub.mobileads.utils;

public interface ViewAttachedCustomCallback {
    void onViewAttached();
}
