/*
 * Detects whether the previous app session ended in an ANR by using two separate signals, then
 * reports the result as an analytics event. When a feature flag allows it, startAnrDetector may
 * start an ANRWatchDog, whose ticks write the current time to a file in the app's files directory,
 * and then it checks the previous session. On API 30 and above, detectPreviousAnr scans the
 * system's process exit records for an ANR newer than the session time kept in shared preferences,
 * while readAnrTimestamp reads the watcher file on an IO coroutine. The callback on the main
 * thread sends the event, clears the file when its timestamp passes AnrTimestamps.isValid, and
 * refreshes the session time.
 */
package anr

import android.app.ActivityManager
import android.app.Application
import android.app.ApplicationExitInfo
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.lanbezo.applovinmax.AnrTimestamps
import com.lanbezo.applovinmax.FAdsConfigUtils
import com.lanbezo.applovinmax.FAdsEventPriority
import com.lanbezo.applovinmax.FAdsApplovinMaxListener
import com.lanbezo.applovinmax.trySafety
import com.github.anrwatchdog.ANRWatchDog
import features.Feature
import features.FeatureChecker
import logging.Logger
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AnrDetector(
    val listener: FAdsApplovinMaxListener?,
    val featureFlagProvider: FeatureChecker
) {
    /**
     * Set to true only at the end of startWatcher, so calls to startAnrDetector after a completed
     * start do nothing.
     */
    val watcherStarted = AtomicBoolean()

    /**
     * Holds a factory rather than a SharedPreferences instance because a Context is only available
     * per call, and every caller reaches the same "fads_storage" file.
     */
    val prefsProvider: Lazy<(Context) -> SharedPreferences> =
        lazy { { ctx -> ctx.getSharedPreferences("fads_storage", Context.MODE_PRIVATE) } }

    fun startAnrDetector(context: Context) {
        if (!isDetectorEnabled()) return

        if (!watcherStarted.get()) {
            trySafety { startWatcher(context) }
        }
    }

    fun isDetectorEnabled(): Boolean {
        return featureFlagProvider.isEnabled(Feature.IS_ANR_DETECTOR)
    }

    /**
     * The flag is inverted: the watcher runs unless the disable feature is on, and when it is on
     * readAnrTimestamp reports null, which makes detect_old_api "unsupported".
     */
    fun isWatcherEnabled(): Boolean {
        return !featureFlagProvider.isEnabled(Feature.IS_ANR_DETECTOR_WATCHER_DISABLE)
    }

    private fun startWatcher(context: Context) {
        if (isWatcherEnabled()) {
            val watcher = ANRWatchDog().setANRListener { onWatcherTick(context) }
            watcher.start()
        } else {
            Logger.printLog("[AnrDetector] Anr watcher disabled (based on config)")
        }

        // Runs even when the watcher is off, so the exit-record signal still works.
        scheduleAnrCheck(context)
        watcherStarted.set(true)
    }

    fun scheduleAnrCheck(context: Context) {
        // Runs synchronously on the calling thread before the file is read, and it reads the
        // session time before updateSessionTs replaces it in the callback.
        val apiResult: Boolean? = detectPreviousAnr(context)
        var eventAnrDetectOldApi: String = "0"
        var eventAnrDetectNewApi: String = "0"

        readAnrTimestamp(context) { lastAnrTimestamp ->
            if ((lastAnrTimestamp != null && AnrTimestamps.isValid(lastAnrTimestamp)) || apiResult == true) {
                if (lastAnrTimestamp != null && AnrTimestamps.isValid(lastAnrTimestamp)) {
                    Logger.printLog("[AnrDetector] ANR detected in last session [WATCHER]")
                    // Deleting the file keeps the same watcher timestamp from being reported again
                    // at the next launch.
                    clearTimestamp(context)
                    eventAnrDetectOldApi = "1"
                } else if (lastAnrTimestamp == null) {
                    eventAnrDetectOldApi = "unsupported"
                }

                if (apiResult == true) {
                    Logger.printLog("[AnrDetector] ANR detected in last session [API]")
                    eventAnrDetectNewApi = "1"
                } else if (apiResult == null) {
                    eventAnrDetectNewApi = "unsupported"
                }

                val params: HashMap<String, String?> = hashMapOf(
                    "event" to "anr_detector"
                )
                FAdsConfigUtils.putMediation(params)
                params["detect_old_api"] = eventAnrDetectOldApi
                params["detect_new_api"] = eventAnrDetectNewApi
                listener?.FAdsEvent("ad_sdk_data", params, FAdsEventPriority.DEFAULT.value)
            } else {
                Logger.printLog("[AnrDetector] No ANR detected in last session")
            }

            // Runs whether or not an ANR was found, so the next session skips every exit record
            // older than this moment.
            updateSessionTs(context)
        }
    }

    private fun onWatcherTick(context: Context) {
        saveTimestamp(context)
    }

    /**
     * Overwrites the file with 8 bytes holding the wall-clock milliseconds in ByteBuffer's default
     * big-endian order. The fd.sync call pushes them to disk so they survive if the process is
     * killed during the ANR.
     */
    fun saveTimestamp(context: Context) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val file = File(context.filesDir, "fads_anr.bin")
                FileOutputStream(file).use { stream ->
                    // write the current time
                    val now = System.currentTimeMillis()
                    val buf = ByteBuffer.allocate(java.lang.Long.BYTES)
                    buf.putLong(now)
                    // The flip sets the limit to 8 and the position to 0, so the write emits
                    // exactly the long that was just put.
                    buf.flip()
                    stream.channel.write(buf)
                    stream.fd.sync()
                }
            } catch (e: Exception) {
                Logger.printLog("[AnrDetector] Failed to save ANR timestamp")
            }
        }
    }

    fun updateSessionTs(context: Context) {
        prefsProvider.value(context)
            .edit()
            .putLong(LAST_ANR_MARKER_KEY, System.currentTimeMillis())
            .apply()
    }

    /**
     * Returns Long.MIN_VALUE when nothing has been stored, so on a first run every ANR exit record
     * counts as new.
     */
    fun getLastSessionTs(context: Context): Long {
        return prefsProvider.value(context)
            .getLong(LAST_ANR_MARKER_KEY, Long.MIN_VALUE)
    }

    fun clearTimestamp(context: Context) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val file = File(context.filesDir, "fads_anr.bin")
                if (file.exists()) {
                    val deleted = file.delete()
                    if (!deleted) {
                        Logger.printLog("[AnrDetector] File delete error")
                    }
                }
            } catch (e: Exception) {
                Logger.printLog("[AnrDetector] Failed to delete ANR timestamp: ${e.localizedMessage}")
            }
        }
    }

    /**
     * Always invokes the callback on Main, passing null when the watcher is disabled,
     * Long.MIN_VALUE when the file is missing or reading fails, and otherwise the stored long.
     */
    fun readAnrTimestamp(context: Context, callback: (Long?) -> Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            if (!isWatcherEnabled()) {
                withContext(Dispatchers.Main) { callback(null) }
                return@launch
            }

            try {
                val file = File(context.filesDir, "fads_anr.bin")
                val timestamp = if (!file.exists()) {
                    Long.MIN_VALUE
                } else {
                    FileInputStream(file).use { stream ->
                        val buffer = ByteBuffer.allocate(java.lang.Long.BYTES)
                        // This is a single read. If the file holds fewer than 8 bytes, buffer.long
                        // throws BufferUnderflowException after the flip, and the catch below
                        // turns that into Long.MIN_VALUE.
                        stream.channel.read(buffer)
                        buffer.flip()
                        buffer.long
                    }
                }

                withContext(Dispatchers.Main) {
                    callback(timestamp)
                }
            } catch (e: Exception) {
                Logger.printLog("[AnrDetector] Failed to read ANR timestamp: ${e.localizedMessage}")
                withContext(Dispatchers.Main) {
                    callback(Long.MIN_VALUE)
                }
            }
        }
    }

    /**
     * Returns null below API 30. It returns true for the first ANR record of this process whose
     * timestamp is at or after the last session time, and false otherwise or when an exception
     * occurs.
     */
    fun detectPreviousAnr(context: Context): Boolean? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                // The arguments null, 0, 0 ask for this app's own package, all pids and all
                // records.
                val exitReasons = am.getHistoricalProcessExitReasons(
                    null, 0, 0
                )
                // Checked against each record so that ANRs from other processes of the same app
                // are skipped.
                val currentProcessName = Application.getProcessName()

                exitReasons.forEach { exitInfo ->
                    if (exitInfo.reason == ApplicationExitInfo.REASON_ANR) {
                        if (exitInfo.processName == currentProcessName) {
                            if (exitInfo.timestamp < getLastSessionTs(context)) {
                                Logger.printLog("[AnrDetector] Skip old ANR. AnrTs: ${exitInfo.timestamp}, SessionTs: ${getLastSessionTs(context)}")
                            } else {
                                // Because forEach is inline, this is a non-local return from
                                // detectPreviousAnr and stops the scan.
                                return true
                            }
                        } else {
                            Logger.printLog("[AnrDetector] Skip ANR from other process: their ${exitInfo.processName} vs my $currentProcessName")
                        }
                    }
                }
            } catch (e: Exception) {
                Logger.printLog("[AnrDetector] Exception: $e")
            }
            return false
        }

        // unsupported
        return null
    }

    companion object {
        /**
         * Holds the time that updateSessionTs last wrote, which detectPreviousAnr uses as its
         * cutoff.
         */
        const val LAST_ANR_MARKER_KEY = "last_anr_check_session_ts"
    }
}
