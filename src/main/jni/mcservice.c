/*
 * libmcservice: decodes the H.264 stream that MCDetector's test frames were encoded to.
 */
#include <jni.h>
#include <string.h>
#include <libavcodec/avcodec.h>

/* Appends the frame's Y, U and V planes without line padding, never past len. */
static void put_frame(const AVFrame *frame, jbyte *out, jsize len, jsize *pos)
{
    for (int p = 0; p < 3; p++) {
        int width = p ? (frame->width + 1) / 2 : frame->width;
        int height = p ? (frame->height + 1) / 2 : frame->height;
        for (int y = 0; y < height && *pos + width <= len; y++, *pos += width)
            memcpy(out + *pos, frame->data[p] + y * frame->linesize[p], width);
    }
}

/* Sends one packet (NULL flushes) and appends every frame that comes out. */
static void decode(AVCodecContext *ctx, AVPacket *pkt, AVFrame *frame, jbyte *out, jsize len, jsize *pos)
{
    if (avcodec_send_packet(ctx, pkt) < 0)
        return;
    while (avcodec_receive_frame(ctx, frame) == 0)
        put_frame(frame, out, len, pos);
}

JNIEXPORT jint JNICALL Java_com_ss_aivsp_mc_MCDetector__1decodecVideoBuffer(JNIEnv *env, jclass cls,
        jbyteArray from, jint videoBufSize, jbyteArray videoRgbPixel)
{
    const AVCodec *codec = avcodec_find_decoder(AV_CODEC_ID_H264);
    AVCodecParserContext *parser = av_parser_init(AV_CODEC_ID_H264);
    AVCodecContext *ctx = avcodec_alloc_context3(codec);
    AVPacket *pkt = av_packet_alloc();
    AVFrame *frame = av_frame_alloc();
    jsize len = (*env)->GetArrayLength(env, videoRgbPixel), pos = 0;
    jbyte *in = (*env)->GetByteArrayElements(env, from, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, videoRgbPixel, NULL);
    if (avcodec_open2(ctx, codec, NULL) == 0) {
        const uint8_t *data = (const uint8_t *) in;
        int left = videoBufSize, flushing;
        /* Once the input is used up, parsing nothing flushes the parser's last packets. */
        do {
            flushing = left == 0;
            int used = av_parser_parse2(parser, ctx, &pkt->data, &pkt->size, data, left,
                    AV_NOPTS_VALUE, AV_NOPTS_VALUE, 0);
            data += used;
            left -= used;
            if (pkt->size)
                decode(ctx, pkt, frame, out, len, &pos);
        } while (!flushing || pkt->size);
        decode(ctx, NULL, frame, out, len, &pos);
    }
    (*env)->ReleaseByteArrayElements(env, from, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, videoRgbPixel, out, 0);
    av_frame_free(&frame);
    av_packet_free(&pkt);
    avcodec_free_context(&ctx);
    av_parser_close(parser);
    return pos;
}
