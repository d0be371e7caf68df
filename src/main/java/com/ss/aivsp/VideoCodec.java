package com.ss.aivsp;

/**
 * The encoder settings chosen for hardware encoding: the YUV layout id (one of MCFrame.ColorFormats)
 * and the encoder colour format. Both are -1 until set.
 */
public class VideoCodec {
    /**
     * -1 means no choice yet. After a restart, isNeedTest reads the stored pair back into these
     * fields, as MCServiceTest checks.
     */
    private static int mFormat = -1;

    private static int mColorFormat = -1;

    public static int getFormat() {
        return mFormat;
    }

    public static void setFormat(int format) {
        mFormat = format;
    }

    public static int getColorFormat() {
        return mColorFormat;
    }

    public static void setColorFormat(int colorFormat) {
        mColorFormat = colorFormat;
    }
}
