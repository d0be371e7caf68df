/*
 * Stand-in for the device's hardware H.264 encoder, native half (see DeviceEncoder.java): encodes
 * one frame, I420 or NV12, with libx264 through libavcodec, losslessly, into one Annex-B packet.
 */
#include <jni.h>
#include <libavcodec/avcodec.h>
#include <libavutil/imgutils.h>
#include <libavutil/opt.h>

JNIEXPORT jint JNICALL Java_stubs_DeviceEncoder_encode(JNIEnv *env, jclass cls, jbyteArray frameIn,
        jboolean semiPlanar, jint width, jint height, jbyteArray packetOut)
{
    const AVCodec *codec = avcodec_find_encoder_by_name("libx264");
    AVCodecContext *ctx = avcodec_alloc_context3(codec);
    AVFrame *frame = av_frame_alloc();
    AVPacket *pkt = av_packet_alloc();
    jbyte *in = (*env)->GetByteArrayElements(env, frameIn, NULL);
    jsize room = (*env)->GetArrayLength(env, packetOut);
    jint size = 0;
    av_log_set_level(AV_LOG_ERROR);
    ctx->width = frame->width = width;
    ctx->height = frame->height = height;
    ctx->pix_fmt = frame->format = semiPlanar ? AV_PIX_FMT_NV12 : AV_PIX_FMT_YUV420P;
    ctx->time_base = (AVRational) {1, 10};
    av_opt_set(ctx->priv_data, "preset", "ultrafast", 0);
    av_opt_set(ctx->priv_data, "tune", "zerolatency", 0);
    av_opt_set_int(ctx->priv_data, "qp", 0, 0);
    av_image_fill_arrays(frame->data, frame->linesize, (const uint8_t *) in, frame->format, width, height, 1);
    if (avcodec_open2(ctx, codec, NULL) == 0 && avcodec_send_frame(ctx, frame) == 0
            && avcodec_send_frame(ctx, NULL) == 0 && avcodec_receive_packet(ctx, pkt) == 0
            && pkt->size <= room) {
        (*env)->SetByteArrayRegion(env, packetOut, 0, pkt->size, (const jbyte *) pkt->data);
        size = pkt->size;
    }
    (*env)->ReleaseByteArrayElements(env, frameIn, in, JNI_ABORT);
    av_packet_free(&pkt);
    av_frame_free(&frame);
    avcodec_free_context(&ctx);
    return size;
}
