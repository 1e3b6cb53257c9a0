/*
 * Declares an empty class whose companion object has no members here.
 */
package com.lanbezo.fadscontroler

class FadsProxyV3Features {
    companion object
}
