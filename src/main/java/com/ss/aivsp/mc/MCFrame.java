package com.ss.aivsp.mc;

import android.media.MediaCodecInfo;

import java.util.Arrays;

/**
 * Test frames for MCDetector: one 128x128 picture of a flat colour whose U and V differ, written in
 * each YUV 4:2:0 layout, so that a frame read in another layout is another picture.
 */
public class MCFrame {
    private static final int WIDTH = 128;
    private static final int HEIGHT = 128;
    private static final byte Y = 81;
    private static final byte U = 90;
    /**
     * 240 does not fit in a signed byte, so the cast stores -16. Any compare against read-back
     * bytes must use the same cast.
     */
    private static final byte V = (byte) 240;

    /** The encoder colour formats the app prefers; VCFTest keeps the last one the encoder has. */
    public static final int[] OSColorFormats = {
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
    };

    /** The layout id of each filled frame, in fill order: I420, NV21, YV12, NV12. */
    public static final int[] ColorFormats = {0, 1, 2, 3};

    /** I420: Y, then the U plane, then the V plane. */
    public static int fillYUV420p(byte[] buffer, int offset) {
        return fill(buffer, offset, U, V, false);
    }

    /** NV21: Y, then V and U interleaved. */
    public static int fillNV21(byte[] buffer, int offset) {
        return fill(buffer, offset, V, U, true);
    }

    /** YV12: Y, then the V plane, then the U plane. */
    public static int fillYV12(byte[] buffer, int offset) {
        return fill(buffer, offset, V, U, false);
    }

    /** NV12: Y, then U and V interleaved. */
    public static int fillNV12(byte[] buffer, int offset) {
        return fill(buffer, offset, U, V, true);
    }

    /**
     * Writes the Y plane, then the chroma: first and second either as two planes or interleaved.
     * Returns the offset after the frame.
     */
    private static int fill(byte[] buffer, int offset, byte first, byte second, boolean interleaved) {
        int ySize = WIDTH * HEIGHT;
        // 4:2:0 keeps one U and one V sample per 2x2 block. At 128x128 that is 16384 Y bytes and
        // 4096 bytes per chroma plane, so 24576 bytes a frame.
        int planeSize = ySize / 4;
        // The buffer needs 24576 bytes from offset on. Arrays.fill and the loop below throw
        // ArrayIndexOutOfBoundsException past the end.
        Arrays.fill(buffer, offset, offset + ySize, Y);
        offset += ySize;
        for (int i = 0; i < 2 * planeSize; i++) {
            // Interleaved puts first at even positions. Planar gives first the first planeSize
            // bytes and second the rest.
            boolean isFirst = interleaved ? i % 2 == 0 : i < planeSize;
            buffer[offset + i] = isFirst ? first : second;
        }
        return offset + 2 * planeSize;
    }
}
