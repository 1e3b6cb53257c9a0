package com.elbevio.videoshare;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Whether the app may write the video file: WRITE_EXTERNAL_STORAGE before Android 10, whose scoped
 * storage needs no permission for it.
 */
public class VideoUtils {
    public static boolean isPermitted(Activity activity) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
}
