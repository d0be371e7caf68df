/*
 * Checks the detection steps one by one against the encoder that DeviceEncoder registers: which
 * codec names MCAPI accepts, the colour-format list MCDetector reads, that MCAPI turns frames into
 * H.264, and which MCFrame layout testColorFormat finds for each encoder colour format, again with
 * SDK_INT forced to Jelly Bean MR2. Each test installs the encoder itself because Robolectric
 * forgets it after every test.
 */
package com.ss.aivsp.mc;

import static android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible;
import static android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
import static android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import stubs.DeviceEncoder;

@RunWith(RobolectricTestRunner.class)
public class MCDetectorTest {
    /**
     * An OMX name without the google prefix, which the isSupport cases below expect to be
     * accepted.
     */
    static final String HARDWARE_ENCODER = "OMX.vendor.video.encoder.avc";
    /**
     * Same order as DeviceEncoder registers them, so the array comparison holds element by
     * element.
     */
    private static final int[] ENCODER_FORMATS = {COLOR_FormatYUV420Planar, COLOR_FormatYUV420SemiPlanar};

    @Test
    public void onlyHardwareOmxCodecsAreSupported() {
        assertFalse(MCAPI.isSupport(null));
        assertTrue(MCAPI.isSupport(HARDWARE_ENCODER));
        assertFalse(MCAPI.isSupport("OMX.google.h264.encoder"));
        assertFalse(MCAPI.isSupport("c2.vendor.avc.encoder"));
    }

    @Test
    public void listsTheEncodersColorFormats() {
        DeviceEncoder.install(HARDWARE_ENCODER);
        assertArrayEquals(ENCODER_FORMATS, MCDetector.getVideoEncoderColorFormat(MCDetector.mVideoMime));
    }

    @Test
    public void aSoftwareEncoderHasNoColorFormats() {
        DeviceEncoder.install("OMX.google.h264.encoder");
        // A software encoder name yields null, not an empty array.
        assertNull(MCDetector.getVideoEncoderColorFormat(MCDetector.mVideoMime));
    }

    @Test
    public void encodesFramesInTheColorFormatsTheEncoderTakes() {
        DeviceEncoder.install(HARDWARE_ENCODER);
        // One 128x128 4:2:0 frame is 128*128*3/2 = 24576 bytes, so four frames take 98304; each
        // fillNV12 call returns the offset 24576 further on, and the loop stops after exactly
        // four.
        byte[] frames = new byte[128 * 128 * 3 / 2 * 4];
        for (int offset = 0; offset < frames.length; ) {
            offset = MCFrame.fillNV12(frames, offset);
        }
        byte[] h264 = new byte[frames.length];
        int size = MCAPI.encodecFrames(MCDetector.mVideoMime, COLOR_FormatYUV420SemiPlanar, frames, 4, 128, 128, h264);
        assertTrue(size > 0);
        // H.264 output should begin with the four-byte start code 0 0 0 1.
        assertArrayEquals(new byte[] {0, 0, 0, 1}, Arrays.copyOf(h264, 4));
        // COLOR_FormatYUV420Flexible is not one the encoder registers, and
        // DeviceEncoder.onConfigured throws for it, so encoding is expected to report 0 bytes.
        assertEquals(0, MCAPI.encodecFrames(MCDetector.mVideoMime, COLOR_FormatYUV420Flexible, frames, 4, 128, 128, h264));
    }

    @Test
    public void findsTheLayoutTheEncoderReads() {
        DeviceEncoder.install(HARDWARE_ENCODER);
        // COLOR_FormatYUV420Planar maps to layout 0 (I420) and COLOR_FormatYUV420SemiPlanar to
        // layout 3 (NV12), the MCFrame.ColorFormats ids; a format the encoder rejects gives -1.
        assertEquals(0, MCDetector.testColorFormat(COLOR_FormatYUV420Planar, MCDetector.mVideoMime));
        assertEquals(3, MCDetector.testColorFormat(COLOR_FormatYUV420SemiPlanar, MCDetector.mVideoMime));
        assertEquals(-1, MCDetector.testColorFormat(COLOR_FormatYUV420Flexible, MCDetector.mVideoMime));
    }

    @Test
    public void jellyBeanListsAndTestsThroughItsOwnApi() {
        DeviceEncoder.install(HARDWARE_ENCODER);
        int sdk = Build.VERSION.SDK_INT;
        // Forcing SDK_INT through reflection makes MCDetector take any path it keeps for API 18;
        // the finally puts the real level back so later tests do not see the forced value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.JELLY_BEAN_MR2);
        try {
            assertArrayEquals(ENCODER_FORMATS, MCDetector.getVideoEncoderColorFormat(MCDetector.mVideoMime));
            assertEquals(0, MCDetector.testColorFormat(COLOR_FormatYUV420Planar, MCDetector.mVideoMime));
            assertEquals(3, MCDetector.testColorFormat(COLOR_FormatYUV420SemiPlanar, MCDetector.mVideoMime));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
