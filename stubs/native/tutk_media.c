/*
 * Stand-in for the maker's native media library "tutk_media": the natives of
 * com.tutk.ffmpeg.FFmpeg and com.tutk.utils.PermissionCheck. Video and audio coding is handed on
 * to libavcodec (with libswscale for pixel formats and libavfilter for filter commands), by the
 * SDK's codec ids. There is no display here: drawing into a Surface is left out.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#include <libavcodec/avcodec.h>
#include <libavfilter/avfilter.h>
#include <libavfilter/buffersink.h>
#include <libavfilter/buffersrc.h>
#include <libavutil/imgutils.h>
#include <libavutil/opt.h>
#include <libswscale/swscale.h>

/* ---- the SDK's codec ids ---- */

static enum AVCodecID video_codec(int id) {
    switch (id) {
    case 76: return AV_CODEC_ID_MPEG4;
    case 78: return AV_CODEC_ID_H264;
    case 79: return AV_CODEC_ID_MJPEG;
    case 80: return AV_CODEC_ID_HEVC;
    default: return AV_CODEC_ID_NONE;
    }
}

static enum AVCodecID audio_codec(int id) {
    switch (id) {
    case 136: return AV_CODEC_ID_AAC;
    case 137: return AV_CODEC_ID_PCM_MULAW;
    case 138: return AV_CODEC_ID_PCM_ALAW;
    case 139: return AV_CODEC_ID_ADPCM_IMA_SSI;
    case 140: return AV_CODEC_ID_PCM_S16LE;
    case 141: return AV_CODEC_ID_SPEEX;
    default: return AV_CODEC_ID_NONE;
    }
}

static jbyteArray to_java(JNIEnv *env, const uint8_t *data, int size) {
    jbyteArray out = (*env)->NewByteArray(env, size);
    if (out != NULL && size > 0) (*env)->SetByteArrayRegion(env, out, 0, size, (const jbyte *) data);
    return out;
}

/* ---- video ---- */

typedef struct {
    AVCodecContext *ctx;
    AVFrame *frame;
    AVFrame *filtered;
    AVFrame *last;
    AVPacket *pkt;
    int mode;
    char *filter;
    int filter_changed;
    AVFilterGraph *graph;
    AVFilterContext *src;
    AVFilterContext *sink;
    jobject surface;
} Video;

static void drop_graph(Video *v) {
    avfilter_graph_free(&v->graph);
    v->src = v->sink = NULL;
}

/* Builds "buffer -> filter -> buffersink" for the frame's format. */
static int build_graph(Video *v, const AVFrame *f) {
    char args[256];
    AVFilterInOut *in = avfilter_inout_alloc(), *out = avfilter_inout_alloc();
    int ret = -1;
    drop_graph(v);
    v->graph = avfilter_graph_alloc();
    snprintf(args, sizeof(args), "video_size=%dx%d:pix_fmt=%d:time_base=1/1000:pixel_aspect=1/1",
             f->width, f->height, f->format);
    if (v->graph && in && out
        && avfilter_graph_create_filter(&v->src, avfilter_get_by_name("buffer"), "in", args, NULL, v->graph) >= 0
        && avfilter_graph_create_filter(&v->sink, avfilter_get_by_name("buffersink"), "out", NULL, NULL, v->graph) >= 0) {
        out->name = av_strdup("in");
        out->filter_ctx = v->src;
        in->name = av_strdup("out");
        in->filter_ctx = v->sink;
        if (avfilter_graph_parse_ptr(v->graph, v->filter, &in, &out, NULL) >= 0
            && avfilter_graph_config(v->graph, NULL) >= 0) ret = 0;
    }
    avfilter_inout_free(&in);
    avfilter_inout_free(&out);
    if (ret < 0) drop_graph(v);
    return ret;
}

/* The picture to show: the decoded frame, through the filter when one is set. */
static AVFrame *apply_filter(Video *v) {
    if (v->filter == NULL) return v->frame;
    if (v->filter_changed || v->graph == NULL) {
        v->filter_changed = 0;
        if (build_graph(v, v->frame) < 0) return v->frame;
    }
    av_frame_unref(v->filtered);
    if (av_buffersrc_add_frame_flags(v->src, v->frame, AV_BUFFERSRC_FLAG_KEEP_REF) < 0
        || av_buffersink_get_frame(v->sink, v->filtered) < 0) return v->frame;
    return v->filtered;
}

static jbyteArray convert(JNIEnv *env, const AVFrame *f, enum AVPixelFormat format) {
    int size = av_image_get_buffer_size(format, f->width, f->height, 1);
    uint8_t *buf = av_malloc(size);
    uint8_t *dst[4];
    int lines[4];
    jbyteArray out = NULL;
    struct SwsContext *sws = sws_getContext(f->width, f->height, f->format, f->width, f->height, format,
                                            SWS_BILINEAR, NULL, NULL, NULL);
    if (buf && sws) {
        av_image_fill_arrays(dst, lines, buf, format, f->width, f->height, 1);
        sws_scale(sws, (const uint8_t *const *) f->data, f->linesize, 0, f->height, dst, lines);
        out = to_java(env, buf, size);
    }
    sws_freeContext(sws);
    av_free(buf);
    return out;
}

JNIEXPORT jlong JNICALL Java_com_tutk_ffmpeg_FFmpeg_nativeStartDecodeVideo(JNIEnv *env, jobject self, jint codec, jint format) {
    const AVCodec *decoder = avcodec_find_decoder(video_codec(codec));
    Video *v;
    if (decoder == NULL) return -1;
    v = calloc(1, sizeof(Video));
    v->ctx = avcodec_alloc_context3(decoder);
    v->ctx->flags |= AV_CODEC_FLAG_LOW_DELAY;
    v->ctx->thread_count = 1;
    v->frame = av_frame_alloc();
    v->filtered = av_frame_alloc();
    v->pkt = av_packet_alloc();
    if (avcodec_open2(v->ctx, decoder, NULL) < 0) {
        avcodec_free_context(&v->ctx);
        av_frame_free(&v->frame);
        av_frame_free(&v->filtered);
        av_packet_free(&v->pkt);
        free(v);
        return -1;
    }
    return (jlong) (intptr_t) v;
}

JNIEXPORT jlong JNICALL Java_com_tutk_ffmpeg_FFmpeg_nativeInitDecodeVideo(JNIEnv *env, jobject self, jint codec) {
    return (jlong) (intptr_t) calloc(1, sizeof(Video));
}

static Video *video(jlong handle) {
    return handle == 0 || handle == -1 ? NULL : (Video *) (intptr_t) handle;
}

JNIEXPORT jbyteArray JNICALL Java_com_tutk_ffmpeg_FFmpeg_nativeDecodeOneVideo(JNIEnv *env, jobject self, jlong handle,
                                                                            jbyteArray data, jint size, jintArray result) {
    Video *v = video(handle);
    jint dims[2] = {0, 0};
    jbyteArray out = NULL;
    if (v != NULL && v->ctx != NULL && size > 0 && av_new_packet(v->pkt, size) == 0) {
        (*env)->GetByteArrayRegion(env, data, 0, size, (jbyte *) v->pkt->data);
        if (avcodec_send_packet(v->ctx, v->pkt) == 0 && avcodec_receive_frame(v->ctx, v->frame) == 0) {
            v->last = apply_filter(v);
            dims[0] = v->last->width;
            dims[1] = v->last->height;
            if (v->mode == 3) out = convert(env, v->last, AV_PIX_FMT_RGB565LE);
            else if (v->mode != 2) out = convert(env, v->last, AV_PIX_FMT_YUV420P);
        }
        av_packet_unref(v->pkt);
    }
    (*env)->SetIntArrayRegion(env, result, 0, 2, dims);
    return out;
}

JNIEXPORT void JNICALL Java_com_tutk_ffmpeg_FFmpeg_nativeOpenDecodeCallback(JNIEnv *env, jobject self, jlong handle, jint mode) {
    Video *v = video(handle);
    if (v != NULL) v->mode = mode;
}

JNIEXPORT jbyteArray JNICALL Java_com_tutk_ffmpeg_FFmpeg_nativeRenderFrame(JNIEnv *env, jobject self, jlong handle, jbyteArray y,
                                                                         jbyteArray u, jbyteArray vp, jint width, jint height,
                                                                         jboolean withYUV) {
    Video *v = video(handle);
    if (v == NULL || !withYUV || v->last == NULL || v->mode != 2) return NULL;
    return convert(env, v->last, AV_PIX_FMT_RGB565LE);
}

JNIEXPORT void JNICALL Java_com_tutk_ffmpeg_FFmpeg_nativeSetSurface(JNIEnv *env, jobject self, jlong handle, jobject surface) {
    Video *v = video(handle);
    if (v == NULL) return;
    if (v->surface != NULL) (*env)->DeleteGlobalRef(env, v->surface);
    v->surface = surface == NULL ? NULL : (*env)->NewGlobalRef(env, surface);
}

JNIEXPORT void JNICALL Java_com_tutk_ffmpeg_FFmpeg_nativeStartAVFilter(JNIEnv *env, jobject self, jboolean destroy, jstring command,
                                                                     jlong handle) {
    Video *v = video(handle);
    const char *text;
    if (v == NULL) return;
    av_freep(&v->filter);
    drop_graph(v);
    if (command == NULL) return;
    text = (*env)->GetStringUTFChars(env, command, NULL);
    if (text[0] != '\0') {
        v->filter = av_strdup(text);
        v->filter_changed = 1;
    }
    (*env)->ReleaseStringUTFChars(env, command, text);
}

JNIEXPORT void JNICALL Java_com_tutk_ffmpeg_FFmpeg_nativeStopDecodeVideo(JNIEnv *env, jobject self, jlong handle) {
    Video *v = video(handle);
    if (v == NULL) return;
    if (v->surface != NULL) (*env)->DeleteGlobalRef(env, v->surface);
    drop_graph(v);
    av_freep(&v->filter);
    avcodec_free_context(&v->ctx);
    av_frame_free(&v->frame);
    av_frame_free(&v->filtered);
    av_packet_free(&v->pkt);
    free(v);
}

/* ---- audio ---- */

typedef struct {
    AVCodecContext *ctx;
    AVFrame *frame;
    AVPacket *pkt;
    int bits;
    uint8_t *fifo;
    int fifo_bytes;
} Audio;

static Audio *audio(jlong handle) {
    return handle == 0 || handle == -1 ? NULL : (Audio *) (intptr_t) handle;
}

static void free_audio(Audio *a) {
    avcodec_free_context(&a->ctx);
    av_frame_free(&a->frame);
    av_packet_free(&a->pkt);
    free(a->fifo);
    free(a);
}

/* codec, sample rate, bits (0: 8, 1: 16) and channels (0: mono, 1: stereo), as the SDK passes them. */
static jlong open_audio(int id, int rate, int bits, int stereo, int encode) {
    enum AVCodecID codec_id = audio_codec(id);
    const AVCodec *codec = codec_id == AV_CODEC_ID_NONE ? NULL
            : encode ? (codec_id == AV_CODEC_ID_SPEEX ? avcodec_find_encoder_by_name("libspeex") : avcodec_find_encoder(codec_id))
            : avcodec_find_decoder(codec_id);
    AVDictionary *options = NULL;
    Audio *a;
    if (codec == NULL) return -1;
    a = calloc(1, sizeof(Audio));
    a->ctx = avcodec_alloc_context3(codec);
    a->frame = av_frame_alloc();
    a->pkt = av_packet_alloc();
    a->bits = bits;
    a->ctx->sample_rate = rate > 0 ? rate : 8000;
    av_channel_layout_default(&a->ctx->ch_layout, stereo ? 2 : 1);
    if (encode) {
        a->ctx->sample_fmt = codec->sample_fmts ? codec->sample_fmts[0] : AV_SAMPLE_FMT_S16;
        a->ctx->bit_rate = codec_id == AV_CODEC_ID_AAC ? 64000 : 0;
        if (codec_id == AV_CODEC_ID_ADPCM_IMA_SSI) av_dict_set(&options, "block_size", "256", 0);
    }
    if (avcodec_open2(a->ctx, codec, &options) < 0) {
        av_dict_free(&options);
        free_audio(a);
        return -1;
    }
    av_dict_free(&options);
    return (jlong) (intptr_t) a;
}

/* One sample of the frame as a 16-bit value. */
static int sample16(const AVFrame *f, int channel, int index, int channels) {
    int planar = av_sample_fmt_is_planar(f->format);
    const uint8_t *base = planar ? f->extended_data[channel] : f->extended_data[0];
    int at = planar ? index : index * channels + channel;
    float s;
    switch (av_get_packed_sample_fmt(f->format)) {
    case AV_SAMPLE_FMT_U8: return (base[at] - 128) << 8;
    case AV_SAMPLE_FMT_S16: return ((const int16_t *) base)[at];
    case AV_SAMPLE_FMT_S32: return ((const int32_t *) base)[at] >> 16;
    case AV_SAMPLE_FMT_FLT: s = ((const float *) base)[at]; break;
    case AV_SAMPLE_FMT_DBL: s = (float) ((const double *) base)[at]; break;
    default: return 0;
    }
    s *= 32767.0f;
    return s > 32767 ? 32767 : (s < -32768 ? -32768 : (int) s);
}

JNIEXPORT jlong JNICALL Java_com_tutk_ffmpeg_FFmpeg_nativeStartDecodeAudio(JNIEnv *env, jobject self, jint codec, jint rate,
                                                                         jint bits, jint stereo) {
    return open_audio(codec, rate, bits, stereo, 0);
}

/* Decodes one frame to interleaved PCM, 16-bit unless the stream was opened as 8-bit. */
JNIEXPORT jbyteArray JNICALL Java_com_tutk_ffmpeg_FFmpeg_nativeDecodeOneAudio(JNIEnv *env, jobject self, jlong handle,
                                                                            jbyteArray data, jint size) {
    Audio *a = audio(handle);
    uint8_t *pcm = NULL;
    int bytes = 0;
    jbyteArray out = NULL;
    if (a == NULL || size <= 0 || av_new_packet(a->pkt, size) != 0) return NULL;
    (*env)->GetByteArrayRegion(env, data, 0, size, (jbyte *) a->pkt->data);
    if (avcodec_send_packet(a->ctx, a->pkt) == 0) {
        while (avcodec_receive_frame(a->ctx, a->frame) == 0) {
            int channels = a->frame->ch_layout.nb_channels;
            int width = a->bits == 0 ? 1 : 2;
            int count = a->frame->nb_samples * channels;
            pcm = realloc(pcm, bytes + count * width);
            for (int i = 0; i < a->frame->nb_samples; i++) {
                for (int c = 0; c < channels; c++) {
                    int v = sample16(a->frame, c, i, channels);
                    if (width == 1) {
                        pcm[bytes++] = (uint8_t) ((v >> 8) + 128);
                    } else {
                        pcm[bytes++] = (uint8_t) (v & 0xFF);
                        pcm[bytes++] = (uint8_t) ((v >> 8) & 0xFF);
                    }
                }
            }
        }
    }
    av_packet_unref(a->pkt);
    if (pcm != NULL) out = to_java(env, pcm, bytes);
    free(pcm);
    return out;
}

JNIEXPORT void JNICALL Java_com_tutk_ffmpeg_FFmpeg_nativeStopDecodeAudio(JNIEnv *env, jobject self, jlong handle) {
    Audio *a = audio(handle);
    if (a != NULL) free_audio(a);
}

JNIEXPORT jlong JNICALL Java_com_tutk_ffmpeg_FFmpeg_nativeStartEncodeAudio(JNIEnv *env, jobject self, jint codec, jint rate,
                                                                         jint bits, jint stereo) {
    return open_audio(codec, rate, bits, stereo, 1);
}

/* The 7-byte ADTS header of one AAC-LC frame. */
static void adts_header(uint8_t *h, const AVCodecContext *ctx, int payload) {
    static const int rates[] = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
    int index = 4, length = payload + 7, channels = ctx->ch_layout.nb_channels;
    for (int i = 0; i < 13; i++) if (rates[i] == ctx->sample_rate) index = i;
    h[0] = 0xFF;
    h[1] = 0xF1;
    h[2] = (uint8_t) ((1 << 6) | (index << 2) | (channels >> 2));
    h[3] = (uint8_t) (((channels & 3) << 6) | (length >> 11));
    h[4] = (uint8_t) ((length >> 3) & 0xFF);
    h[5] = (uint8_t) (((length & 7) << 5) | 0x1F);
    h[6] = 0xFC;
}

/*
 * Takes interleaved PCM and gives one encoded frame once a whole frame of samples has come in;
 * the rest waits for the next call.
 */
JNIEXPORT jbyteArray JNICALL Java_com_tutk_ffmpeg_FFmpeg_nativeEncodeOneAudio(JNIEnv *env, jobject self, jlong handle,
                                                                            jbyteArray data, jint length) {
    Audio *a = audio(handle);
    int channels, width, frame_samples, need, adts;
    jbyteArray out = NULL;
    if (a == NULL || length <= 0) return NULL;
    channels = a->ctx->ch_layout.nb_channels;
    width = a->bits == 0 ? 1 : 2;
    a->fifo = realloc(a->fifo, a->fifo_bytes + length);
    (*env)->GetByteArrayRegion(env, data, 0, length, (jbyte *) a->fifo + a->fifo_bytes);
    a->fifo_bytes += length;
    frame_samples = a->ctx->frame_size > 0 ? a->ctx->frame_size : a->fifo_bytes / (width * channels);
    need = frame_samples * width * channels;
    if (frame_samples == 0 || a->fifo_bytes < need) return NULL;

    av_frame_unref(a->frame);
    a->frame->nb_samples = frame_samples;
    a->frame->format = a->ctx->sample_fmt;
    av_channel_layout_copy(&a->frame->ch_layout, &a->ctx->ch_layout);
    if (av_frame_get_buffer(a->frame, 0) < 0) return NULL;
    for (int i = 0; i < frame_samples; i++) {
        for (int c = 0; c < channels; c++) {
            const uint8_t *p = a->fifo + (i * channels + c) * width;
            float s = width == 1 ? (p[0] - 128) / 128.0f : (int16_t) (p[0] | (p[1] << 8)) / 32768.0f;
            int planar = av_sample_fmt_is_planar(a->frame->format);
            uint8_t *base = planar ? a->frame->extended_data[c] : a->frame->extended_data[0];
            int at = planar ? i : i * channels + c;
            if (av_get_packed_sample_fmt(a->frame->format) == AV_SAMPLE_FMT_FLT) ((float *) base)[at] = s;
            else ((int16_t *) base)[at] = (int16_t) (s * 32767.0f);
        }
    }
    memmove(a->fifo, a->fifo + need, a->fifo_bytes - need);
    a->fifo_bytes -= need;

    adts = a->ctx->codec_id == AV_CODEC_ID_AAC ? 7 : 0;
    if (avcodec_send_frame(a->ctx, a->frame) == 0 && avcodec_receive_packet(a->ctx, a->pkt) == 0) {
        uint8_t *buf = malloc(a->pkt->size + adts);
        if (adts) adts_header(buf, a->ctx, a->pkt->size);
        memcpy(buf + adts, a->pkt->data, a->pkt->size);
        out = to_java(env, buf, a->pkt->size + adts);
        free(buf);
        av_packet_unref(a->pkt);
    }
    return out;
}

JNIEXPORT void JNICALL Java_com_tutk_ffmpeg_FFmpeg_nativeStopEncodeAudio(JNIEnv *env, jobject self, jlong handle) {
    Audio *a = audio(handle);
    if (a != NULL) free_audio(a);
}

/* ---- the SDK's guard against unauthorised use: no package is permitted here ---- */

JNIEXPORT jint JNICALL Java_com_tutk_utils_PermissionCheck_checkPackageName(JNIEnv *env, jclass cls, jstring real,
                                                                         jstring permitted) {
    return -1;
}
