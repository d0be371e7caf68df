/*
 * Sends codec queries and test encodes to a helper chosen by platform level. Level 21 and up goes
 * to MCAPI21, and 16 through 20 goes to MCAPI16. Below 16 the calls return null or 0. Both helpers
 * filter encoder names through isSupport.
 */
package com.ss.aivsp.mc;

import android.os.Build;

public class MCAPI {
    /**
     * 获取系统编解码器支持的色彩格式
     */
    public static final int[] getColorFormat(String mime) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return MCAPI21.getColorFormats(mime);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return MCAPI16.getColorFormats(mime);
        }
        // Below level 16 no codec list is queried, so callers must handle a null array.
        return null;
    }



    /**
     * 编码frames个数据，返回生成的字节数
     */
    public static final int encodecFrames(String mime, int colorFormat, byte[] from, int frames, int width, int height, byte[] to) {

        // The result is the number of bytes written into to; below level 16 it is 0 and to is left
        // untouched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return MCAPI21.encodecFrames(mime, colorFormat, from, frames, width, height, to);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return MCAPI16.encodecFrames(mime, colorFormat, from, frames, width, height, to);
        }
        return 0;
    }

    /**
     * 是否支持编解码器（排除非OMX及OMX.google.软件编码器）
     */
    public static final boolean isSupport(String codecName) {
        if (codecName == null) return false;
        // Only names with the "OMX." prefix pass, and those under "OMX.google." are rejected; for
        // example "OMX.google.x" gives false, "OMX.x" gives true and "c2.x" gives false.
        if (codecName.startsWith("OMX.")) {
            if (codecName.startsWith("OMX.google.")) {
                return false;
            }
            return true;
        }
        return false;
    }

}
