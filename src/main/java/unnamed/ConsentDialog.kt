/*
 * Full-screen, translucent dialog that hosts the consent web view on a white, window-filling
 * FrameLayout. onCreate builds the layout, then tries to hide the dialog's system bars. The bars
 * are hidden only when the host activity has already hidden its own, so the dialog matches the
 * activity. Any error from that step, including runtime linkage errors, is logged and the dialog
 * still shows with bars visible. onStart makes the dialog non-cancelable, so it can only be
 * dismissed from code.
 */
package unnamed

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.core.view.WindowInsetsCompat

class ConsentDialog(
    private val webViewClient: ConsentWebView,
    private val activity: Activity,
) : Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Turns on hardware acceleration for this dialog window, which the embedded web view draws
        // into.
        window?.setFlags(
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
        )

        val root = FrameLayout(context).apply {
            setBackgroundColor(Color.WHITE)
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            // Pads the root for system bar insets, so the web view stays clear of any bars that
            // remain visible.
            fitsSystemWindows = true
            // The web view from ConsentWebView must not already have a parent; Android's addView
            // throws IllegalStateException if it does.
            addView(webViewClient.getWebView())
        }
        setContentView(root)
        // Runs after setContentView, so the decor view exists. Exception does not cover Errors,
        // hence the separate catches for NoSuchMethodError, NoSuchFieldError and
        // NoClassDefFoundError, which the runtime raises when a referenced API cannot be linked.
        window?.run {
            try {
                hideSystemBars()
            } catch (e: Exception) {
                Logger.log("CMPDialog error in onCreate: ${e.localizedMessage}", null)
            } catch (e: NoSuchMethodError) {
                Logger.log("CMPDialog error in onCreate: ${e.localizedMessage}", null)
            } catch (e: NoSuchFieldError) {
                Logger.log("CMPDialog error in onCreate: ${e.localizedMessage}", null)
            } catch (e: NoClassDefFoundError) {
                Logger.log("CMPDialog error in onCreate: ${e.localizedMessage}", null)
            }
        }
    }

    /**
     * Hides the dialog's system bars only when the host activity already hides its own.
     */
    private fun Window.hideSystemBars() {
        // Hide both the status bar and the navigation bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Reads the host activity's insets, not the dialog's. When they are null (the decor
            // view is not attached yet), nothing is hidden.
            val inset = activity.window.decorView.rootWindowInsets
            if (inset != null) {
                val hasVisibleTopBar = inset.toWindowInsetsCompat()
                    .isVisible(WindowInsetsCompat.Type.statusBars())
                val hasVisibleBottomBar = inset.toWindowInsetsCompat()
                    .isVisible(WindowInsetsCompat.Type.navigationBars())
                // Example: the activity shows its status bar but hides its navigation bar;
                // hasVisibleTopBar is true, so the dialog keeps both bars.
                if (hasVisibleBottomBar || hasVisibleTopBar) return
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) setBackgroundDrawable(
                    ColorDrawable(Color.WHITE)
                )
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) attributes.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                // Swiping from an edge brings the hidden bars back temporarily instead of clearing
                // the immersive state.
                decorView.windowInsetsController?.run {
                    hide(WindowInsets.Type.systemBars())
                    systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                }
            }
        } else {
            // Below API 30, both HIDE_NAVIGATION and FULLSCREEN must be set on the activity.
            // Example: with only FULLSCREEN set, isSet is false and the dialog's flags stay
            // untouched.
            val isSet = (activity.window.decorView.systemUiVisibility
                    and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION == View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    && (activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN
                    == View.SYSTEM_UI_FLAG_FULLSCREEN))
            if (isSet) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) this.setBackgroundDrawable(
                    ColorDrawable(Color.WHITE)
                )
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) this.attributes.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                // Replaces the decor view's visibility flags wholesale, and IMMERSIVE_STICKY keeps
                // the bars hidden after a swipe reveals them.
                decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            }
        }

    }

    companion object {
        /**
         * Wraps platform insets so the dialog can query bar visibility through
         * WindowInsetsCompat.Type constants.
         */
        private fun WindowInsets.toWindowInsetsCompat(): WindowInsetsCompat {
            return WindowInsetsCompat.toWindowInsetsCompat(this)
        }
    }

    override fun onStart() {
        super.onStart()
        // Set on every start, so the back key and outside touches never dismiss the dialog.
        setCancelable(false)
    }
}
