/*
 * Stand-in for the device's hardware H.264 encoder, which is a device and is not rebuilt. It
 * registers with Robolectric's codec list an encoder for video/avc under a given name with colour
 * formats I420 (COLOR_FormatYUV420Planar) and NV12 (COLOR_FormatYUV420SemiPlanar), and has
 * Robolectric's MediaCodec hand each input frame to it: it reads the frame as the configured colour
 * format makes a device read it and encodes it with libx264 (stubs/deviceencoder.c).
 */
package stubs;

import static android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
import static android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;

import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

public class DeviceEncoder implements ShadowMediaCodec.CodecConfig.Codec {
    private static final int BUFFER_SIZE = 1 << 16;

    static {
        System.loadLibrary("deviceencoder");
    }

    private int colorFormat;
    private int width;
    private int height;

    /** Registers the encoder under name; Robolectric forgets it after each test. */
    public static void install(String name) {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 128, 128);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName(name)
                .setIsEncoder(true)
                .setCapabilities(CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format)
                        .setIsEncoder(true)
                        .setColorFormats(new int[] {COLOR_FormatYUV420Planar, COLOR_FormatYUV420SemiPlanar})
                        .build())
                .build());
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(BUFFER_SIZE, BUFFER_SIZE, new DeviceEncoder()));
    }

    @Override
    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        colorFormat = format.getInteger(MediaFormat.KEY_COLOR_FORMAT);
        if (colorFormat != COLOR_FormatYUV420Planar && colorFormat != COLOR_FormatYUV420SemiPlanar) {
            throw new IllegalArgumentException("unsupported colour format " + colorFormat);
        }
        width = format.getInteger(MediaFormat.KEY_WIDTH);
        height = format.getInteger(MediaFormat.KEY_HEIGHT);
    }

    @Override
    public void process(ByteBuffer in, ByteBuffer out) {
        byte[] frame = new byte[in.remaining()];
        in.get(frame);
        byte[] packet = new byte[out.remaining()];
        out.put(packet, 0, encode(frame, colorFormat == COLOR_FormatYUV420SemiPlanar, width, height, packet));
    }

    private static native int encode(byte[] frame, boolean semiPlanar, int width, int height, byte[] packet);
}
