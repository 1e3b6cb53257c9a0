/*
 * Portrait-only host activity for the consent screen. In onCreate it subscribes itself as delegate
 * to FAdsTCFObservableManager, gives FAdsTCFCmpSDK a callback that finishes it, and then asks the
 * SDK to show the dialog. onDestroy clears both the SDK screen data and the manager.
 */
package com.almedex.fadscontroler.tcfconsent

import android.annotation.SuppressLint
import android.app.Activity
import android.content.pm.ActivityInfo
import android.os.Bundle

import com.lanbezo.fadscontroler.R
import com.almedex.fadscontroler.tcfconsent.data.FAdsTCFObjectActivity

class FAdsTCFActivity : Activity(), FAdsTCFActivityDelegate {
    /**
     * Handed to FAdsTCFCmpSDK in onCreate so the SDK can close this screen by finishing the
     * activity.
     */
    private val closeActivityFunction = { finish() }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        setContentView(R.layout.fads_tcf_activity)
        FAdsTCFObservableManager.subscribeOnFAdsTCFActivityDelegate(this)
        FAdsTCFCmpSDK.setUpCloseScreenCallback(closeActivityFunction)
        FAdsTCFCmpSDK.fAdsShowTCFConsentDialog(FAdsTCFObjectActivity(this))
    }

    override fun onBackPressed() {
        // super is not called, so the back button cannot dismiss the consent screen.
        print("onBackPressed FAdsTCFActivity is blocked")
    }

    override fun onDestroy() {
        FAdsTCFCmpSDK.clearTCFConsentScreenData()
        FAdsTCFObservableManager.clear()
        super.onDestroy()
    }

    override fun clearTCFConsentScreenData() {
        // Reached through the delegate interface. The clearing is posted to the UI thread rather
        // than run on the caller's thread.
        runOnUiThread {
            FAdsTCFCmpSDK.clearTCFConsentScreenData()
        }
    }
}
