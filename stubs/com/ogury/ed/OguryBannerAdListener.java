// Stand-in for Ogury's banner listener.
package com.ogury.ed;

public interface OguryBannerAdListener extends OguryAdListener {
}
