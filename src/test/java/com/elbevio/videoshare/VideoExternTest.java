/*
 * Records two frames through VideoExtern's static calls into a file in the app's files folder,
 * checks the bytes that end up on disk and then shares the clip. videoStart, videoAppendFrame,
 * videoFinalize and videoIsReady have to be called in that order before shareVideo. The share
 * check reads the intent the activity started.
 */
package com.elbevio.videoshare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.unity3d.player.HappyColorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import start.Start;

/** VideoExtern as the game records its frames into a clip in the files folder and shares it. */
@RunWith(RobolectricTestRunner.class)
public class VideoExternTest {
    @Test
    public void recordsTheFramesAsNv12AndSharesTheClipThroughTheFileProvider() throws Exception {
        Start.avcEncoder();
        Activity activity = Robolectric.buildActivity(HappyColorActivity.class).setup().get();
        File clip = new File(activity.getFilesDir(), "clip.mp4");
        assertTrue(VideoExtern.videoStart(activity, clip.getPath(), 4, 2, VideoCoder.COLOR_FORMAT_RGBA));
        assertTrue(VideoExtern.videoAppendFrame());
        assertTrue(VideoExtern.videoAppendFrame());
        VideoExtern.videoFinalize();
        assertTrue(VideoExtern.videoIsReady());
        // Two blank 4x2 frames: eight Y bytes of black, then interleaved U/V of two 2x2 blocks.
        byte[] frame = {16, 16, 16, 16, 16, 16, 16, 16, -128, -128, -128, -128};
        // Each 4x2 NV12 frame takes 12 bytes, 8 for luma and 4 for the interleaved chroma, so two
        // frames make 24, and the file must hold exactly these bytes back to back.
        byte[] frames = new byte[24];
        System.arraycopy(frame, 0, frames, 0, 12);
        System.arraycopy(frame, 0, frames, 12, 12);
        assertArrayEquals(frames, Files.readAllBytes(clip.toPath()));

        assertTrue(VideoExtern.shareVideo(activity, "Share", "My clip"));
        // The started intent carries the actual share intent under EXTRA_INTENT, the way a chooser
        // does, so the test unwraps it before checking type, text and stream.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/mp4", share.getType());
        assertEquals("My clip", share.getStringExtra(Intent.EXTRA_TEXT));
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The content URI authority is the package name plus ".videoshare", and the "files" path
        // maps to getFilesDir().
        assertEquals("content://" + activity.getPackageName() + ".videoshare/files/clip.mp4", uri.toString());
    }
}
