/*
 * Ad object base whose subclasses expose an Android View, possibly null.
 */
package com.almedex.applovinmax.networks.bidmachine

import android.view.View

abstract class FAdsViewAdObject : FAdsAdObject() {
    abstract val view: View?
}
