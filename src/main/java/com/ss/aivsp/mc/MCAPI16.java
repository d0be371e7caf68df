/*
 * Uses the pre-21 codec list APIs. getColorFormats finds the first encoder for a MIME type and
 * reports its color formats. encodecFrames runs a short synchronous encode of raw frames into one
 * byte array. Each pass of its loop queues at most one frame, drains all ready output into to,
 * then sleeps 50 ms. The loop ends on end of stream, a fifth output buffer or a 5000 ms budget.
 * The codec is created, configured and started in that order, and the normal path then stops and
 * releases it.
 */
package com.ss.aivsp.mc;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import com.ss.aivsp.AVLogger;

import java.nio.ByteBuffer;

public class MCAPI16 {
    private static final String TAG = MCAPI16.class.getSimpleName();

    public static final int[] getColorFormats(String mime) {
        MediaCodecInfo ci = null;
        // Scanning stops at the first encoder whose types match, ignoring case. If that one then
        // fails isSupport, null is returned even when a later encoder would pass.
        int nbCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < nbCodecs; i++) {
            MediaCodecInfo mci = MediaCodecList.getCodecInfoAt(i);
            if (!mci.isEncoder()) {
                continue;
            }

            String[] types = mci.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                if (types[j].equalsIgnoreCase(mime)) {
                    ci = mci;
                    break;
                }
            }
            if (ci != null) break;
        }
        if (ci == null) {
            // no codec found.
            return null;
        }
        String codecName = ci.getName();
        if(!MCAPI.isSupport(codecName)) return null;

        MediaCodecInfo.CodecCapabilities capabilities = ci.getCapabilitiesForType(mime);
        // The capability array is copied element by element, and each format is logged in hex; for
        // example 21 logs "0x15".
        int colorCount = capabilities.colorFormats.length;
        int[] colorFormats = new int[colorCount];
        for(int i = 0; i < colorCount; i++) {
            colorFormats[i] = capabilities.colorFormats[i];
            AVLogger.k(TAG, String.format("0x%x", colorFormats[i]));
        }
        return colorFormats;
    }


    /**
     * 编码frames个数据
     * @param mime    编码媒体类型
     * @param colorFormat 编码媒体的颜色格式
     * @param from  编码数据
     * @param frames 编码帧个数
     * @param to 生成h.264帧数据
     * @return 返回生成h.264帧字节数
     */
    protected static final int encodecFrames(String mime, int colorFormat, byte[] from, int frames, int width, int height, byte[] to) {
        MediaCodec mediaCodec = null;
        int outOffset = 0;
        int frameIn = 0, frameOut = 0, index = 0, inputOffset = 0;
        // Timestamps are spaced frameTime = 1000000 / 10 = 100000 microseconds apart, so the third
        // frame (frameIn 2) gets 200000.
        int fps = 10;
        int frameTime = 1000000/ fps;
        // Each frame is width*height*3/2 bytes, which is 24576 for 128x128. from must hold frames
        // * frameSize bytes.
        int frameSize = width*height*3/2;
        // Time budget for the loop. Each idle pass subtracts 50, so the loop sleeps at most 100
        // times before giving up.
        int milliseconds = 5000;
        try {
            mediaCodec = MediaCodec.createEncoderByType(mime);
            MediaFormat mediaFormat = MediaFormat.createVideoFormat(mime, width, height);
            //录制视频的比特率
            int mBitRate = 100*2*1024;
            //录制视频的帧率
            int mFrameRate = 10;
            // Bit rate is 100*2*1024 = 204800 bits per second. The key frame interval of 1 is in
            // seconds.
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, mBitRate);
            mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, mFrameRate);
            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
            mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            // configure must come before start. The buffer arrays are fetched only after start.
            mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

            mediaCodec.start();
            ByteBuffer[] inputBuffers = mediaCodec.getInputBuffers();
            ByteBuffer[] outputBuffers = mediaCodec.getOutputBuffers();
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            boolean eos = false;
            while (true) {
                if(frames > 0) {
                    // A timeout of -1 blocks until an input buffer is free, so each pass queues
                    // exactly one frame while any remain.
                    index = mediaCodec.dequeueInputBuffer(-1);
                    if (index >= 0) {
                        //这里可以根据索引拿到那个内存可以用，然后用下标访问
                        ByteBuffer byteBuffer = inputBuffers[index];
                        byteBuffer.clear();
                        // Exactly frameSize bytes are copied from the running inputOffset. The
                        // last frame (frames == 1) is queued with the end-of-stream flag so that
                        // the encoder flushes.
                        byteBuffer.put(from, inputOffset, frameSize);
                        //将这个byteBuffer塞进队列里面，
                        mediaCodec.queueInputBuffer(index, 0, frameSize, frameTime * (frameIn), frames == 1 ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                        inputOffset += frameSize;
                        frames--;
                        frameIn++;
                    }
                }
                // Non-blocking drain; only try-again ends the inner loop, so the info codes reach
                // the switch.
                index = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
                while (index != MediaCodec.INFO_TRY_AGAIN_LATER) {
                    switch (index) {
                        case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                            break;
                        case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                            // After a buffers-changed notice the cached array is stale, so it is
                            // fetched again before later indices are used.
                            outputBuffers = mediaCodec.getOutputBuffers();
                            break;
                        default:
                            // size bytes are copied from bufferInfo.offset into to at outOffset,
                            // and the buffer goes back to the codec. outOffset is the running
                            // total that the method returns.
                            ByteBuffer obuffer = outputBuffers[index];
                            int len = bufferInfo.size;
                            obuffer.position(bufferInfo.offset);
                            obuffer.get(to, outOffset, len);
                            outOffset += len;
                            frameOut++;
                            mediaCodec.releaseOutputBuffer(index, false);
                            // An end-of-stream flag on output ends the outer loop once this drain
                            // finishes.
                            if((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                eos = true;
                            }
                            break;
                    }
                    index = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
                }
                // frameOut counts every output buffer whatever its flags, so five buffers end the
                // loop even before end of stream.
                if(eos || frameOut == 5 || milliseconds <= 0) {
                    break;
                }
                Thread.sleep(50);
                milliseconds -= 50;
            }

            // On the normal path the codec is released here and nulled, so the finally block skips
            // it.
            mediaCodec.stop();
            mediaCodec.release();
            mediaCodec = null;
        } catch (Exception e) {
            // Exceptions are printed and swallowed, and the method still returns the bytes
            // gathered so far.
            e.printStackTrace();
        } finally{
            try {
                if (mediaCodec != null) {
                    mediaCodec.stop();
                    mediaCodec.release();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return outOffset;

    }


}
