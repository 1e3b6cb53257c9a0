/*
 * Encodes a sequence of raw RGB or RGBA frames into H.264 video and writes it to an MP4 file
 * through Android's MediaCodec and MediaMuxer. prepareEncoder must run first: it records the frame
 * size, picks an encoder and color format, configures and starts the codec, and opens the muxer at
 * the given path. Each addFrame call converts one frame to NV12 in a reusable buffer, queues it
 * with a timestamp derived from the frame counter, then drains encoder output into the muxer
 * through writeData. release sends end of stream, drains the remaining output, frees codec and
 * muxer, and marks the video ready.
 */
package com.elbevio.videoshare;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;

import java.nio.Buffer;
import java.nio.ByteBuffer;

@SuppressLint("NewApi")
public class VideoCoder {

    public static final int COLOR_FORMAT_RGBA = 1;

    public static final int COLOR_FORMAT_RGB = 0;

    private static final String TAG = VideoCoder.class.getName();

    private static final String MIME_TYPE = "video/avc";
    /**
     * These are static and mutable, so every instance shares them; prepareEncoder overwrites
     * BITRATE from the frame size.
     */
    public static int FRAME_RATE = 30;
    public static int IFRAME_INTERVAL = 1;
    public static int BITRATE = 1000000;
    public static int NUM_FRAMES = 30;

    private MediaCodec mediaCodec;
    private MediaMuxer muxer;
    private ByteBuffer[] inputBuffers = null;
    private BufferInfo bufferInfo;
    private int videoTrackIndex;
    /**
     * Timeout for the dequeue calls in microseconds, so 100000 waits up to a tenth of a second.
     */
    private long TIMEOUT_USEC = 100000;
    /**
     * Counts frames from 1; it feeds computePresentationTime and advances only after a frame was
     * queued and drained without an exception.
     */
    private int frame = 1;
    /**
     * Raised while prepareEncoder or addFrame is working, and read by callers through isLocked.
     */
    private boolean locked;
    private int width, height;
    private byte[] yuvFrameData;
    /**
     * Set only at the end of release.
     */
    private boolean videoReady;

    private static long computePresentationTime(int frameIndex) {
        // Returns microseconds, with the long literal making the multiplication 64-bit before
        // dividing. At 30 fps frame 1 gives 132 + 1000000 / 30 = 132 + 33333 = 33465.
        return 132 + frameIndex * 1000000L / FRAME_RATE;
    }

    // Converts RGB/RGBA bytes to NV12 (Y plane followed by interleaved U/V at half resolution)
    private void encodeYUV420SP(byte[] yuv420sp, byte[] argb, int width, int height, int type) {
        // Fixed-point coefficients are scaled by 256; adding 128 before the shift rounds, then the
        // offsets put Y from 16 and center U and V on 128. White (255,255,255) gives Y =
        // ((220*255+128)>>8)+16 = 219+16 = 235 and U = V = 128.
        int R, G, B, Y, U, V;
        int yIndex = 0;
        // The chroma bytes start right after the full Y plane. For a 4x2 frame Y fills bytes 0 to
        // 7 and two U/V pairs fill 8 to 11, 12 bytes in all, matching width*height*3/2.
        int uvIndex = width * height;

        int index = 0;
        // Step is bytes per input pixel; rows are read as tightly packed, with no padding between
        // them.
        int step = 3;
        if (type == COLOR_FORMAT_RGBA) {
            step = 4;
        }
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                R = 0xFF & argb[index + 0];
                G = 0xFF & argb[index + 1];
                B = 0xFF & argb[index + 2];
                if (type == COLOR_FORMAT_RGBA) {
                    byte A = argb[index + 3];
                }
                Y = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
                U = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
                V = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;

                // Values are clamped to 0..255 before narrowing to a byte.
                yuv420sp[yIndex++] = (byte) ((Y < 0) ? 0 : ((Y > 255) ? 255 : Y));
                // Chroma is taken from the top-left pixel of each 2x2 block rather than averaged,
                // written U then V.
                if (j % 2 == 0 && i % 2 == 0) {
                    yuv420sp[uvIndex++] = (byte) ((U < 0) ? 0 : ((U > 255) ? 255 : U));
                    yuv420sp[uvIndex++] = (byte) ((V < 0) ? 0 : ((V > 255) ? 255 : V));
                }
                index = index + step;
            }
        }
    }

    private byte[] getDataFromRGBA(int width, int height, byte[] yourBitmapBytes, int type) {
        // The buffer is allocated here only if release has cleared it; otherwise the one sized by
        // prepareEncoder is reused, and each call overwrites the array returned by the previous
        // call.
        if (yuvFrameData == null) {
            yuvFrameData = new byte[width * height * 3 / 2];
        }
        encodeYUV420SP(yuvFrameData, yourBitmapBytes, width, height, type);
        return yuvFrameData;
    }

    /**
     * Returns the format itself for the one accepted layout and -1 for anything else.
     */
    private static int isRecognizedFormat(int colorFormat) {
        switch (colorFormat) {
            // the only format this encoder knows how to handle
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar: // NV12
                return colorFormat;
            default:
                return -1;
        }
    }


    /**
     * Scans the platform codec list in order and returns the first encoder that lists the MIME
     * type, compared case-insensitively, or null if none does.
     */
    private static MediaCodecInfo selectCodec(String mimeType) {
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (codecInfo.isEncoder()) {
                String[] types = codecInfo.getSupportedTypes();
                for (int j = 0; j < types.length; j++) {
                    if (types[j].equalsIgnoreCase(mimeType)) {
                        return codecInfo;
                    }
                }
            }
        }
        return null;
    }


    /**
     * Walks the encoder's advertised color formats in order and returns the first one
     * isRecognizedFormat accepts; with no match it logs and returns 0.
     */
    private static int selectColorFormat(MediaCodecInfo codecInfo, String mimeType) {
        MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mimeType);
        for (int i = 0; i < capabilities.colorFormats.length; i++) {
            int colorFormat = capabilities.colorFormats[i];
            int recognizedFormat = isRecognizedFormat(colorFormat);
            if (recognizedFormat > 0) {
                return recognizedFormat;
            }
        }
        VideoExtern.log("couldn't find a good color format for " + codecInfo.getName() + " / "
                + mimeType);
        return 0;
    }

    /**
     * Handles one dequeue result per call. An output format change registers the track, starts the
     * muxer and recurses to fetch the next buffer, with count capping the recursion depth.
     */
    private void writeData(int count) {
        if (count > 10) {
            return;
        }

        int encoderStatus = mediaCodec.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
        if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
            VideoExtern.log(("no output from encoder available" + ": frame = " + frame));
        } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            VideoExtern.log(("not expected for an encoder" + ": frame = " + frame));
            MediaFormat outputMediaFormat = mediaCodec.getOutputFormat();
            // The track comes from the codec's actual output format; the muxer must get its track
            // and be started before any writeSampleData call.
            videoTrackIndex = muxer.addTrack(outputMediaFormat);
            muxer.start();
            writeData(count + 1);
        } else if (encoderStatus < 0) {
            VideoExtern.log(("unexpected result from encoder.dequeueOutputBuffer: " + encoderStatus));
        } else if (bufferInfo.size != 0) {
            ByteBuffer encodedData;
            // API 21 and later return the buffer by index; older versions index into the output
            // buffer array.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                encodedData = mediaCodec.getOutputBuffer(encoderStatus);
            } else {
                encodedData = mediaCodec.getOutputBuffers()[encoderStatus];
            }

            if (encodedData == null) {
                VideoExtern.log("encoderOutputBuffer " + encoderStatus + " was null");
            } else {
                ((Buffer) encodedData).position(this.bufferInfo.offset);
                ((Buffer) encodedData).limit(this.bufferInfo.offset + this.bufferInfo.size);
                // The position and limit just set restrict the write to the valid bytes that
                // bufferInfo describes; releasing with false returns the buffer to the codec
                // without rendering it.
                this.muxer.writeSampleData(this.videoTrackIndex, encodedData, this.bufferInfo);
                this.mediaCodec.releaseOutputBuffer(encoderStatus, false);
            }
        }
    }

    /**
     * Returns false when no muxer was prepared or when queuing or draining throws. If no input
     * buffer frees up within the timeout, nothing is queued yet the call still returns true and
     * advances frame.
     */
    protected boolean addFrame(byte[] bytes, int type) {
        if (muxer == null) {
            return false;
        }
        locked = true;
        byte[] data = getDataFromRGBA(width, height, bytes, type);
        try {
            int inputBufferIndex = mediaCodec.dequeueInputBuffer(TIMEOUT_USEC);
            if (inputBufferIndex >= 0) {
                ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                ((Buffer) inputBuffer).clear();
                // The NV12 frame must fit in the input buffer's capacity for put to succeed.
                inputBuffer.put(data);
                mediaCodec.queueInputBuffer(inputBufferIndex, 0, data.length, computePresentationTime(frame),
                        0);
            }
        } catch (Exception t) {
            String msg = t.getMessage();
            if (msg != null) {
                VideoExtern.log(msg);
            } else {
                VideoExtern.log("some low level error during adding frame");
            }
            locked = false;
            return false;
        }

        try {
            // Draining after each queued frame hands finished output to the muxer as encoding
            // proceeds.
            writeData(0);
        } catch (Exception t) {
            locked = false;
            return false;
        }

        frame++;
        locked = false;
        return true;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isVideoReady() {
        return videoReady;
    }

    @SuppressLint("NewApi")
    protected boolean prepareEncoder(Activity activity, int videoWidth, int videoHeight, String filePath) {
        width = videoWidth;
        height = videoHeight;

        // Sized for NV12: a 640x480 frame takes 307200 Y bytes plus 153600 chroma bytes, 460800 in
        // all.
        yuvFrameData = new byte[width * height * 3 / 2];

        locked = true;
        try {
            String format = "video/avc";
            MediaCodecInfo codecInfo = selectCodec(format);
            if (codecInfo == null) {
                VideoExtern.log("Unable to find an appropriate codec for " + format);
                return false;
            }
            VideoExtern.log("found codec: " + codecInfo.getName());
            int colorFormat = selectColorFormat(codecInfo, format);
            VideoExtern.log("found colorFormat: " + colorFormat);
            // Scales with frame size and rate: 640x480 at 30 fps gives 640*4*8*480*30/100 =
            // 2949120 bits per second.
            BITRATE = width * 4 * 8 * height * FRAME_RATE / 100;
            MediaFormat outputVideoFormat = MediaFormat.createVideoFormat(format, width, height);
            outputVideoFormat.setInteger(MediaFormat.KEY_BIT_RATE, BITRATE);
            outputVideoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
            outputVideoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
            outputVideoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
            VideoExtern.log("format: " + outputVideoFormat);

            String encoders = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                MediaCodecList encodersList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
                // The frame rate is blanked only for the encoder lookup and set again right after,
                // so configure still receives it.
                outputVideoFormat.setString(MediaFormat.KEY_FRAME_RATE, null);
                encoders = encodersList.findEncoderForFormat(outputVideoFormat);
            }
            outputVideoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
            // Falls back to selectCodec's choice when the lookup found nothing or the platform is
            // older than API 21.
            if (encoders == null) {
                mediaCodec = MediaCodec.createByCodecName(codecInfo.getName());
            } else {
                mediaCodec = MediaCodec.createByCodecName(encoders);
            }
            // Configured as an encoder with no output surface and no crypto; input buffers can be
            // fetched only after start.
            mediaCodec.configure(outputVideoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mediaCodec.start();
            inputBuffers = mediaCodec.getInputBuffers();
            bufferInfo = new BufferInfo();
            try {
                muxer = new MediaMuxer(filePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                // locked is cleared only when codec and muxer are both set up.
                locked = false;
            } catch (Exception t) {
                VideoExtern.log(t.getMessage());
                return false;
            }
        } catch (Exception t) {
            String msg = t.getMessage();
            if (msg != null) {
                VideoExtern.log(msg);
            } else {
                VideoExtern.log("some low level error during initialization");
            }
            return false;
        }
        // Resetting the counter restarts timestamps for this file.
        frame = 1;
        return true;
    }

    protected void release() {
        if (mediaCodec != null && muxer != null) {
            try {
                // An empty input buffer flagged end of stream tells the encoder to flush
                // everything it still holds.
                int eosIndex = mediaCodec.dequeueInputBuffer(TIMEOUT_USEC);
                if (eosIndex >= 0) {
                    mediaCodec.queueInputBuffer(eosIndex, 0, 0, computePresentationTime(frame),
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    do {
                        // Flags and size are reset before each drain, so the loop stops when a
                        // call produced no buffer and size stays -1, or once the end-of-stream
                        // flag comes back.
                        bufferInfo.flags = 0;
                        bufferInfo.size = -1;
                        writeData(0);
                    } while (bufferInfo.size >= 0
                            && (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0);
                }
            } catch (Exception t) {
                VideoExtern.log("RELEASE CODEC error: " + t.getMessage());
            }
        }
        if (mediaCodec != null) {
            try {
                // The codec is stopped and freed before the muxer, and the field is nulled only
                // when both succeed.
                mediaCodec.stop();
                mediaCodec.release();
                mediaCodec = null;
                VideoExtern.log("RELEASE CODEC");
            } catch (Exception t) {
                VideoExtern.log("RELEASE CODEC error: " + t.getMessage());
            }
        }
        if (muxer != null) {
            try {
                muxer.stop();
            } catch (Exception t) {
                VideoExtern.log("RELEASE MUXER error: " + t.getMessage());
            } finally {
                // Runs in finally so the muxer is released even when stop throws.
                muxer.release();
                VideoExtern.log("RELEASE MUXER");
            }
        }
        if (inputBuffers != null) {
            // Each input buffer is cleared and its slot dropped so the codec's buffers are no
            // longer referenced.
            for (int i = 0; i < inputBuffers.length; i++) {
                ((Buffer) inputBuffers[i]).clear();
                inputBuffers[i] = null;
            }
            inputBuffers = null;
        }
        yuvFrameData = null;
        // Set whether or not the steps above succeeded.
        videoReady = true;
    }

}
