/*
 * Exposes static device, audio, screen, memory, network and input queries for Unity, each read
 * from Android services or the current activity at call time. Missing values mostly fall back to
 * 0, false, null or -1. The object keeps two pieces of state: startupTimestamp, set by
 * captureStartupTimestamp, and a lazily cached page size. Trim-memory levels are filtered and
 * forwarded through callbacks.
 */
package com.unity3d.player

import android.app.ActivityManager
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Rect
import android.media.AudioManager
import android.net.TrafficStats
import android.os.BatteryManager
import android.os.Build
import android.os.Process
import android.os.StatFs
import android.provider.Settings
import android.system.Os
import android.system.OsConstants
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.inputmethod.InputMethodManager
import androidx.core.view.WindowInsetsCompat
import com.unity3d.player.UnityPlayer.currentActivity
import java.io.File
import java.io.FileNotFoundException

object AndroidNative {
    @JvmStatic
    var callbacks: AndroidNativeCallbacks = NullCallbacks()
        set(value) {
            // Every assigned value is wrapped in ThreadedCallbacks before it is stored, so reads
            // return the wrapper rather than the object passed in.
            field = ThreadedCallbacks(value)
        }

    @JvmStatic
    fun getAvailableSpace(path: String?): Double {
        val stat = StatFs(path)
        // Free bytes as a Double, e.g. 1000 available blocks of 4096 bytes give 4096000.0.
        return stat.availableBlocksLong * stat.blockSizeLong.toDouble()
    }

    @JvmStatic
    fun getTouchX(id: Int): Float = MotionEventTracker.getTouchX(id)
    @JvmStatic
    fun getTouchY(id: Int): Float = MotionEventTracker.getTouchY(id)

    @JvmStatic
    fun getManufacturer(): String = Build.MANUFACTURER

    @JvmStatic
    fun getDeviceModel(): String = Build.MODEL

    @JvmStatic
    fun getSdkVersion(): Int = Build.VERSION.SDK_INT

    @JvmStatic
    fun getSystemVolume(): Float = getAudioManager()?.getVolumePercentage(AudioManager.STREAM_SYSTEM) ?: 0f

    @JvmStatic
    fun getMusicVolume(): Float = getAudioManager()?.getVolumePercentage(AudioManager.STREAM_MUSIC) ?: 0f

    @JvmStatic
    fun isSilentMode(): Boolean {
        val audioManager = getAudioManager() ?: return true
        // Only the normal ringer mode counts as audible. Any other or unknown mode, and a missing
        // AudioManager, report silent.
        return when(audioManager.ringerMode) {
            AudioManager.RINGER_MODE_NORMAL -> false
            AudioManager.RINGER_MODE_SILENT -> true
            AudioManager.RINGER_MODE_VIBRATE -> true
            else -> true
        }
    }

    @JvmStatic
    fun isMusicActive(): Boolean = getAudioManager()?.isMusicActive ?: false

    @JvmStatic
    fun getFilesDir(): String = currentActivity.filesDir.absolutePath

    @JvmStatic
    fun getScreenWidth(): Int = ScreenResolution.width

    @JvmStatic
    fun getScreenHeight(): Int = ScreenResolution.height

    @JvmStatic
    fun getDpi(): Float = ScreenResolution.dpi

    @JvmStatic
    fun loadAdvertisingId(callback: AsyncCallback): Unit = AdvertisingId.load(callback)

    @JvmStatic
    fun getAdvertisingId(): StringResult = AdvertisingId.id

    @JvmStatic
    fun getIsLimitAdTrackingEnabled(): BooleanResult = AdvertisingId.isLimitAdTrackingEnabled

    @JvmStatic
    fun getNanoTimeSinceStartup(): Long {
        // Depends on captureStartupTimestamp having run first. Until then startupTimestamp is 0
        // and this returns the raw nanoTime value.
        return System.nanoTime() - startupTimestamp
    }

    @JvmStatic
    fun getKeyboardHeight(includeInput: Boolean): Int {
        val activity = HappyColorActivity.instance ?: return 0
        val view = activity.getUnityPlayer().view ?: return 0
        val rect = Rect()

        // Fills rect with the window area not covered by the keyboard or system bars. For example,
        // a 2400-pixel screen with a 1500-pixel frame gives 900. Returns 0 when no activity or
        // view exists.
        view.getWindowVisibleDisplayFrame(rect)

        // diff = realScreenHeight - windowVisibleHeight
        return getScreenHeight() - rect.height()
    }

    @JvmStatic
    fun getKeyboardLanguage(): String? {
        val imm = (currentActivity
            ?.getSystemService(Context.INPUT_METHOD_SERVICE)) as? InputMethodManager ?: return null
        // Returns null if reading the subtype fails, if there is no subtype, or if the value is
        // blank. API 24 and later use the language tag; older releases use the legacy locale
        // string.
        val sub = try {
            imm.currentInputMethodSubtype
        } catch (t: Throwable) {
            return null
        } ?: return null
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            sub.languageTag.takeIf { it.isNotBlank() }
        } else {
            @Suppress("DEPRECATION")
            sub.locale.takeIf { it.isNotBlank() }
        }
    }

    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun getMemoryUsed(): Long {
        // The page size is read once and cached, with 0 marking it as not yet fetched.
        if (pageSize == 0L) {
            pageSize = Os.sysconf(OsConstants._SC_PAGE_SIZE)
        }

        val file = File("/proc/${Process.myPid()}/statm")
        val ram = file.readText() // Resident Set Size (pages) is the second number in the statm file.
            .split(" ", "\t", "\n", ignoreCase = true, limit = 3)[1]
        return ram.toLong() * pageSize
    }

    @JvmStatic
    fun getMemoryUsedAccurate(): Long {
        val activityManager = currentActivity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memInfo = activityManager.getProcessMemoryInfo(intArrayOf(Process.myPid()))
        // The totals are in kilobytes, hence the factor 1024, e.g. 50000 dirty plus 10000 clean
        // gives 61440000 bytes.
        return (memInfo[0].totalPrivateDirty.toLong() + memInfo[0].totalPrivateClean.toLong()) * 1024
    }

    @JvmStatic
    fun isGestureNavigation(): Boolean {
        return try {
            // Returns false before API 29 and on any exception. TextUtils.equals also gives false
            // when the setting is null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val mode: String? = Settings.Secure.getString(currentActivity.contentResolver, "navigation_mode")
                android.text.TextUtils.equals(mode, "2")
            } else false
        }
        catch (e: Exception) {
            false
        }
    }

    @JvmStatic
    fun getNavbarHeight(): Int {
        var result = 0

        // API 30 and later read the bottom navigation inset ignoring visibility, so a hidden bar
        // still counts. Earlier releases use the framework navigation_bar_height dimension, but
        // only on devices without a hardware back key. Any exception leaves the result at 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                result = currentActivity.windowManager.currentWindowMetrics.windowInsets
                    .getInsetsIgnoringVisibility(android.view.WindowInsets.Type.navigationBars())
                    .bottom
            }
            catch (ex: Exception) {
                ex.printStackTrace()
            }
        } else { // Below 30 API
            try {
                val hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK)
                if (!hasBackKey) {
                    val resourceId = currentActivity.resources.getIdentifier("navigation_bar_height", "dimen", "android")
                    if (resourceId > 0) {
                        result = currentActivity.resources.getDimensionPixelSize(resourceId)
                    }
                }
            }
            catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        return result
    }

    @JvmStatic
    fun getStatusBarHeight(): Int {
        val sdkInt = Build.VERSION.SDK_INT
        val rootWindowInsets = currentActivity.window.decorView.rootWindowInsets

        // Cutout rects are only queried on API 28 and later with insets attached. Without any
        // cutout the height is reported as 0.
        var cutouts = if (sdkInt >= Build.VERSION_CODES.P && rootWindowInsets != null) rootWindowInsets.displayCutout?.boundingRects else null

        val result =
            if (cutouts.isNullOrEmpty())
                0
            else if (sdkInt >= Build.VERSION_CODES.R)
                rootWindowInsets?.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.systemBars())?.top
            else
                rootWindowInsets?.systemWindowInsetTop

        return result ?: 0
    }

    @JvmStatic
    fun dpToPixels(dp: Float): Float {
        val density = currentActivity.resources.displayMetrics.density
        return dp * density
    }

    fun onTrimMemory(level: Int) {
        // Only the two level names mapped by getTrimLevelName are forwarded; every other level is
        // dropped.
        getTrimLevelName(level)?.let { callbacks.onTrimMemory(it) }
    }

    fun captureStartupTimestamp() {
        startupTimestamp = System.nanoTime()
    }

    private fun getAudioManager(): AudioManager? =
        currentActivity.getSystemService(Context.AUDIO_SERVICE) as AudioManager?

    @Suppress("DEPRECATION")
    private fun getTrimLevelName(level: Int): String? {
        return when(level) {
            ComponentCallbacks2.TRIM_MEMORY_COMPLETE -> "TRIM_MEMORY_COMPLETE"
            ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL -> "TRIM_MEMORY_RUNNING_CRITICAL"
            else -> null;
        }
    }

    private fun AudioManager.getVolumePercentage(streamType: Int): Float {
        return getStreamVolume(streamType).toFloat() / getStreamMaxVolume(streamType)
    }

    @JvmStatic
    fun getBatteryTemperatureCelsius(): Float = try {
        // Registering a null receiver for the sticky battery broadcast returns its last Intent
        // without subscribing to further updates.
        val batteryStatus = UnityPlayer.currentContext.applicationContext.registerReceiver(
            null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val tempTenths = batteryStatus?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1) ?: -1
        // The extra is in tenths of a degree, so 312 becomes 31.2. A missing intent or extra, or
        // any exception, gives -1.
        if (tempTenths == -1) -1f else tempTenths / 10f
    } catch (e: Exception) {
        -1f
    }

    @JvmStatic
    fun getTotalReceivedBytes(): Long = try {
        TrafficStats.getUidRxBytes(Process.myUid())
    } catch (e: Exception) {
        -1L
    }

    @JvmStatic
    fun getTotalSentBytes(): Long = try {
        TrafficStats.getUidTxBytes(Process.myUid())
    } catch (e: Exception) {
        -1L
    }

    private var pageSize: Long = 0
    private var startupTimestamp: Long = 0
}
