package com.dalmelio.xcmp.presentation.dialog

import android.app.Activity
import com.dalmelio.xcmp.data.common.remote.dto.FormError

/**
 * A loaded consent form; the listener gets null when the user completed it.
 */
interface ConsentDialog {
    fun show(activity: Activity, onConsentDialogDismissedListener: ((FormError?) -> Unit))
}
