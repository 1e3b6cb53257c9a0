/*
 * Records video from pixels supplied by a native library and shares the finished file through the
 * system share sheet. videoStart sizes a static pixel buffer, stores the output path and creates a
 * fresh VideoCoder on a lazily created singleton. Each videoAppendFrame has the native code fill
 * that buffer and passes it with its format to the coder. videoFinalize releases the coder but
 * keeps it, while videoReset releases it and drops it. shareVideo hands the file at the stored
 * path to other apps. videoStart must run before appending frames or sharing, because it sets both
 * the buffer and the path.
 */
package com.elbevio.videoshare;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.safedk.android.utils.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class VideoExtern {
    /**
     * Created on the first getInstance call; it holds the per-recording coder and file name, which
     * the static methods reach only through getInstance.
     */
    private static VideoExtern instance = null;

    static {
        // Runs once when the class is initialised, so the native method below is bound before any
        // static method can call it.
        System.loadLibrary("FVideoHelper");
    }

    private static VideoExtern getInstance() {
        if (instance == null)
            instance = new VideoExtern();
        return instance;
    }

    private VideoCoder videoCoder;
    /**
     * Shared between the native fill and the coder; it stays null until videoStart allocates it.
     */
    private static byte[] data;
    /**
     * A value of 1 means 4 bytes per pixel and any other value means 3; it is also passed to
     * addFrame with each frame.
     */
    private static int dataFormat;
    private String fileName;

    /**
     * Writes one frame of pixels into the given array, which must already have the size set by
     * videoStart.
     */
    public static native void FVideoHelperGetData(byte[] pixels);

    public static boolean videoStart(Activity activity, String fileName, int width, int height, int dataFormat) {
        VideoExtern.dataFormat = dataFormat;
        // For example, 640x480 takes 1,228,800 bytes with format 1 and 921,600 otherwise. This
        // runs before the checks, so the buffer is replaced even when the method returns false.
        VideoExtern.data = new byte[width * height * (dataFormat == 1 ? 4 : 3)];
        if (!isAvailableRecord()) {
            log("video recording isn't available");
            return false;
        }
        if (!VideoUtils.isPermitted(activity)) {
            log("no WRITE_EXTERNAL_STORAGE permission");
            return false;
        }
        VideoExtern.getInstance().fileName = fileName;
        // videoFinalize releases the old coder before it is replaced, so a second videoStart does
        // not leave the previous encoder open.
        if (VideoExtern.getInstance().videoCoder != null)
            videoFinalize();
        VideoExtern.getInstance().videoCoder = new VideoCoder();
        return VideoExtern.getInstance().videoCoder.prepareEncoder(activity, width, height, fileName);
    }

    public static boolean isVideoReadyAppdend(){
        if (!isAvailableRecord()) {
            log("video recording isn't available");
            return false;
        }
        // A frame can be added only when a coder exists and it does not report itself locked.
        return VideoExtern.getInstance().videoCoder != null && !VideoExtern.getInstance().videoCoder.isLocked();
    }

    private static int index = 0;

    private static void saveToFile(byte [] data, String path) {
        // Each call writes a new file named path_N.txt, where N counts up from 0 for as long as
        // the process lives.
        File tostore = new File(path + "_" + index +".txt");
        index ++;
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(tostore);
            out.write(data);
        } catch (FileNotFoundException e) {
            System.out.println("File not found" + e);
        } catch (IOException e) {
            System.out.println("Exception while writing file " + e);
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                System.out.println("Error while closing stream: " + e);
            }
        }
    }

    public static boolean videoAppendFrame() {
        // The native fill happens before the availability check, and data must already be
        // allocated by videoStart.
        FVideoHelperGetData(data);

        if (!isAvailableRecord()) {
            log("video recording isn't available");
            return false;
        }
        return VideoExtern.getInstance().videoCoder != null && VideoExtern.getInstance().videoCoder.addFrame(data, dataFormat);
    }

    /**
     * Releases the coder but keeps the reference, so videoIsReady can still ask it for its state
     * afterwards.
     */
    public static void videoFinalize() {
        if (!isAvailableRecord()) {
            log("video recording isn't available");
            return;
        }
        if (VideoExtern.getInstance().videoCoder != null) {
            VideoExtern.getInstance().videoCoder.release();
        }
    }

    public static boolean videoIsReady() {
        if (!isAvailableRecord()) {
            log("video recording isn't available");
            return false;
        }
        return VideoExtern.getInstance().videoCoder != null && VideoExtern.getInstance().videoCoder.isVideoReady();
    }

    public static boolean videoReset() {
        if (!isAvailableRecord()) {
            log("video recording isn't available");
            return false;
        }
        if (VideoExtern.getInstance().videoCoder != null) {
            VideoExtern.getInstance().videoCoder.release();
        }
        // With the coder gone, the append, append-readiness and ready checks all return false
        // until the next videoStart.
        VideoExtern.getInstance().videoCoder = null;
        return true;
    }

    public static boolean shareVideo(Activity activity, String popupTitle, String description) {
        if (!isAvailableRecord()) {
            log("video recording isn't available");
            return false;
        }
        // Uses the path stored by the last videoStart; without that call fileName is null and new
        // File throws NullPointerException.
        File outputFile = new File(VideoExtern.getInstance().fileName);
        if (!outputFile.exists()) {
            log("output file isn't exists: " + outputFile.getPath());
            return false;
        }
        // The authority must match a FileProvider declared for this package, and getUriForFile
        // throws IllegalArgumentException for a file outside that provider's configured paths.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".videoshare", outputFile);
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("video/mp4");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        // Lets the app the user picks read the content URI without any storage permission of its
        // own.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (description != null && !description.isEmpty())
            shareIntent.putExtra(Intent.EXTRA_TEXT, description);
        // Both a null title and an empty one fall back to "Share with...".
        safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(activity, Intent.createChooser(shareIntent, popupTitle != null ? (!popupTitle.isEmpty() ? popupTitle : "Share with...") : "Share with..."));
        return true;
    }

    private static boolean logEnabled = true;

    public static void setLog(boolean value) {
        logEnabled = value;
    }

    protected static void log(String msg) {
        // Uses the fully qualified class name as the logcat tag.
        if (logEnabled)
            Log.d(VideoExtern.class.getName(), msg);
    }

    /**
     * Every guard above calls this method, and it returns true, so their unavailable branches are
     * not taken.
     */
    public static boolean isAvailableRecord() {
        return true;
    }

    // Logs the call before starting the activity; a null intent is skipped.
    public static void safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }
}
