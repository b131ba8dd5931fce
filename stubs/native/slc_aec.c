/*
 * Stand-in for the maker's native echo canceller (libSLC) behind com.tutk.libSLC.AcousticEchoCanceler.
 * It hands the work on to Debian's libspeexdsp echo canceller. The far end's PCM, as it is played
 * (Capture), waits in a queue; the microphone's PCM (Play) is cut into the canceller's frames, each
 * cancelled against as many queued far-end samples (silence when none wait), and written back in
 * place. 8-bit PCM is unsigned and is widened to 16 bits for the canceller.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <speex/speex_echo.h>

typedef struct {
    SpeexEchoState *echo;
    int frame, bits, max_far;
    spx_int16_t *far, *near, *out;
    int far_count, near_count, out_count;
} Aec;

static int to_samples(Aec *a, const jbyte *pcm, int bytes, spx_int16_t *dst) {
    int n = a->bits == 8 ? bytes : bytes / 2;
    for (int i = 0; i < n; i++) {
        dst[i] = a->bits == 8 ? (spx_int16_t) (((uint8_t) pcm[i] - 128) << 8)
                              : (spx_int16_t) ((uint8_t) pcm[2 * i] | (pcm[2 * i + 1] << 8));
    }
    return n;
}

JNIEXPORT jlong JNICALL Java_com_tutk_libSLC_AcousticEchoCanceler_nativeOpen(JNIEnv *env, jclass cls, jint rate,
                                                                               jint bits, jint delay) {
    Aec *a = calloc(1, sizeof(Aec));
    a->frame = rate / 50;
    a->bits = bits;
    a->max_far = rate;
    /* The echo tail: an eighth of a second of room echo, after the delay that the playback and
       recording buffers add. */
    a->echo = speex_echo_state_init(a->frame, rate / 8 + delay);
    speex_echo_ctl(a->echo, SPEEX_ECHO_SET_SAMPLING_RATE, &rate);
    a->far = malloc(sizeof(spx_int16_t) * a->max_far);
    a->near = malloc(sizeof(spx_int16_t) * a->frame);
    return (jlong) (intptr_t) a;
}

JNIEXPORT jint JNICALL Java_com_tutk_libSLC_AcousticEchoCanceler_nativeCapture(JNIEnv *env, jclass cls, jlong handle,
                                                                                jbyteArray pcm, jint length) {
    Aec *a = (Aec *) (intptr_t) handle;
    int width = a->bits == 8 ? 1 : 2, n = length / width;
    /* Past a second of waiting far-end PCM the oldest goes. */
    int skip = n > a->max_far ? n - a->max_far : 0, drop = a->far_count + n - skip - a->max_far;
    if (drop > 0) {
        a->far_count -= drop;
        memmove(a->far, a->far + drop, sizeof(spx_int16_t) * a->far_count);
    }
    jbyte *in = (*env)->GetByteArrayElements(env, pcm, NULL);
    a->far_count += to_samples(a, in + skip * width, (n - skip) * width, a->far + a->far_count);
    (*env)->ReleaseByteArrayElements(env, pcm, in, JNI_ABORT);
    return length;
}

JNIEXPORT jint JNICALL Java_com_tutk_libSLC_AcousticEchoCanceler_nativePlay(JNIEnv *env, jclass cls, jlong handle,
                                                                             jbyteArray pcm, jint length) {
    Aec *a = (Aec *) (intptr_t) handle;
    jbyte *io = (*env)->GetByteArrayElements(env, pcm, NULL);
    int n = a->bits == 8 ? length : length / 2;
    spx_int16_t *samples = malloc(sizeof(spx_int16_t) * (n + 1));
    to_samples(a, io, length, samples);
    a->out = realloc(a->out, sizeof(spx_int16_t) * (a->out_count + n + a->frame));
    for (int i = 0; i < n; i++) {
        a->near[a->near_count++] = samples[i];
        if (a->near_count < a->frame) continue;
        spx_int16_t far[a->frame];
        int take = a->far_count < a->frame ? a->far_count : a->frame;
        memcpy(far, a->far, sizeof(spx_int16_t) * take);
        memset(far + take, 0, sizeof(spx_int16_t) * (a->frame - take));
        memmove(a->far, a->far + take, sizeof(spx_int16_t) * (a->far_count - take));
        a->far_count -= take;
        speex_echo_cancellation(a->echo, a->near, far, a->out + a->out_count);
        a->out_count += a->frame;
        a->near_count = 0;
    }
    /* Chunks that are not whole frames come back later by what is still short, led by silence. */
    if (a->out_count < n) {
        memmove(a->out + n - a->out_count, a->out, sizeof(spx_int16_t) * a->out_count);
        memset(a->out, 0, sizeof(spx_int16_t) * (n - a->out_count));
        a->out_count = n;
    }
    for (int i = 0; i < n; i++) {
        if (a->bits == 8) {
            io[i] = (jbyte) ((a->out[i] >> 8) + 128);
        } else {
            io[2 * i] = (jbyte) (a->out[i] & 0xFF);
            io[2 * i + 1] = (jbyte) (a->out[i] >> 8);
        }
    }
    a->out_count -= n;
    memmove(a->out, a->out + n, sizeof(spx_int16_t) * a->out_count);
    (*env)->ReleaseByteArrayElements(env, pcm, io, 0);
    free(samples);
    return length;
}

JNIEXPORT void JNICALL Java_com_tutk_libSLC_AcousticEchoCanceler_nativeClose(JNIEnv *env, jclass cls, jlong handle) {
    Aec *a = (Aec *) (intptr_t) handle;
    speex_echo_state_destroy(a->echo);
    free(a->far);
    free(a->near);
    free(a->out);
    free(a);
}
