/*
 * Checks one encoder color format by a round trip. Four 128x128 test frames are built back to
 * back, encoded through MCAPI and decoded by the native _decodecVideoBuffer. The first source
 * frame is then compared against each decoded frame. The static block loads both native libraries
 * on first use of the class, before any native call.
 */
package com.ss.aivsp.mc;

import com.ss.aivsp.AVLogger;

public class MCDetector {
    private static final String TAG = MCDetector.class.getSimpleName();
    static {
        System.loadLibrary("aivsp");
        System.loadLibrary("mcservice");
    }

    public static final String mVideoMime = "video/avc"; // H.264 Advanced Video
    private byte[] mOrigBuffer ;
    private byte[] mOutBuffer ;
    private byte[] mH264Buffer ;

    public MCDetector() {
    }

    public static final int testColorFormat(int format, String mime) {
        // 128*128*3/2*4 = 98304 bytes, which is four frames of 24576. The same size serves the
        // source, encoded and decoded arrays.
        int bufferSize = 128*128*3/2*4;
        byte[] buffer  = new byte[bufferSize];
        byte[] toBuffer  = new byte[bufferSize];
        byte[] h264Buffer = new byte[bufferSize];
        int offset = 0;
        int result = -1;
        int outSize = 0;
        // Each fill call writes one frame at offset and returns the next offset, so the four
        // layouts follow each other in this order.
        offset = MCFrame.fillYUV420p(buffer, offset);
        offset = MCFrame.fillNV21(buffer, offset);
        offset = MCFrame.fillYV12(buffer, offset);
        offset = MCFrame.fillNV12(buffer, offset);
        outSize = MCAPI.encodecFrames(mime, format, buffer, 4, 128, 128, h264Buffer);
        // An encode that yields no bytes skips decoding and returns -1.
        if(outSize > 0) {
            outSize = MCDetector._decodecVideoBuffer(h264Buffer, outSize, toBuffer);
            // The comparison runs only if the decoder returns exactly four frames' worth of bytes;
            // otherwise the result stays -1.
            if(outSize == bufferSize){
                result = MCDetector.checkColorFormat(buffer, toBuffer);
            }
        }
        return result;
    }

    /**
     * Compares the first source frame byte by byte with each of the four decoded frames. It
     * returns the index of the first exact match, or -1; a match only in decoded frame 2 returns
     * 2. Several matches are logged, but the first still wins.
     */
    private static final int checkColorFormat(byte[] buffer, byte[] toBuffer){
        int index = 0;
        int hits = 0;
        int nPos = -1;
        int frameSize = 128*128*3/2;
        int offset = index;
        boolean find = true;
        for(int i = 0; i <  4; i++) {
            offset = i * frameSize;
            index = 0;
            find = true;
            for(int j = 0; j < frameSize; j++){
                if(buffer[index] != toBuffer[offset]){
                    find = false;
                    break;
                }
                offset++;
                index++;
            }
            if(find){
                hits++;
                if(nPos == -1){
                    nPos = i;
                }
            }
        }
        if(hits > 1) {
            AVLogger.e(TAG, "get to more same format");
        }
        return nPos;
    }

    /**
     * 本地解码视频数据
     */
    private static final native int _decodecVideoBuffer(byte[] from, int videoBufSize, byte[] videoRgbPixel);

    /**
     * 获取本机视频编码器支持的色彩格式
     */
    public static int[] getVideoEncoderColorFormat(String mime) {
        return MCAPI.getColorFormat(mime);
    }
}
