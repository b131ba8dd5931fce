package com.tutk.IOTC;

/**
 * Audio parameters of the SDK: its audio codec ids, the device's sample-rate codes, and the
 * buffer sizes of the talk encoder (audioHelper) and the listening decoder (audioCodec).
 */
public class IotcHelper {

    /** The SDK's audio codec ids. */
    public enum AudioCodec {
        AUDIO_CODEC_AAC_ADTS(136, 1024),
        AUDIO_CODEC_G711U(137, 160),
        AUDIO_CODEC_G711A(138, 160),
        AUDIO_CODEC_ADPCM(139, 512),
        AUDIO_CODEC_PCM(140, 160),
        AUDIO_CODEC_SPEEX(141, 0);

        private final int code;
        /** 0: 20 ms at the stream's rate. */
        private final int samplesPerFrame;

        AudioCodec(int code, int samplesPerFrame) {
            this.code = code;
            this.samplesPerFrame = samplesPerFrame;
        }

        public int getCode() {
            return code;
        }

        public static AudioCodec of(int code) {
            for (AudioCodec codec : values()) {
                if (codec.code == code) {
                    return codec;
                }
            }
            return null;
        }
    }

    /** Sample rates by the index audio frame flags carry (bits 2 and up). */
    private static final int[] SAMPLE_RATES = {44100, 48000, 32000, 8000, 16000, 22050, 24000, 11025, 12000};
    /**
     * Index 3 is 8000 Hz, the rate used for unknown or out-of-range indices.
     */
    private static final int DEFAULT_RATE_INDEX = 3;

    static int sampleRateOfIndex(int index) {
        return index >= 0 && index < SAMPLE_RATES.length ? SAMPLE_RATES[index] : SAMPLE_RATES[DEFAULT_RATE_INDEX];
    }

    public final AudioHelper audioHelper = new AudioHelper();
    public final AudioHelper audioCodec = new AudioHelper();

    /**
     * The PCM chunk one codec frame takes (input) and the most one frame gives out (output).
     */
    public static class AudioHelper {
        private int inputBufferSize = 640;
        private int outputBufferSize = 640;

        /**
         * The rate in Hz of a device sample-rate code. A code is an index of the rate table, a
         * rate in Hz as given by TK_setAudioSpeakFormats, or 0 for unknown (8000 Hz).
         */
        public int toSampleRate(int code) {
            // Codes 1 to 9 are indices, and 9 is past the table, so it gives 8000 Hz. Larger codes
            // pass through as Hz. For example, code 4 gives 16000 and code 16000 gives 16000.
            return code > SAMPLE_RATES.length ? code : sampleRateOfIndex(code == 0 ? DEFAULT_RATE_INDEX : code);
        }

        /** The index of the code's rate, as audio frame flags carry it. */
        public int toSampleRateIndex(int code) {
            int rate = toSampleRate(code);
            for (int i = 0; i < SAMPLE_RATES.length; i++) {
                if (SAMPLE_RATES[i] == rate) {
                    return i;
                }
            }
            // A rate in Hz that the table lacks maps to index 3, that is 8000 Hz.
            return DEFAULT_RATE_INDEX;
        }

        public void setBufferSizes(int inputBufferSize, int outputBufferSize) {
            this.inputBufferSize = inputBufferSize;
            this.outputBufferSize = outputBufferSize;
        }

        /**
         * Sizes the buffers for one frame of the codec: dataBits 1 means 16-bit, channelMode 1
         * stereo.
         */
        public void initCodec(int codecId, int sampleRate, int dataBits, int channelMode) {
            AudioCodec codec = AudioCodec.of(codecId);
            if (codec == null) {
                return;
            }
            // For example, SPEEX at 16000 Hz gives 320 samples, which is 640 bytes at 16-bit mono;
            // G711U at 16-bit mono gives 320 bytes.
            int samples = codec.samplesPerFrame > 0 ? codec.samplesPerFrame : sampleRate / 50;
            int frameBytes = samples * (dataBits == 1 ? 2 : 1) * (channelMode == 1 ? 2 : 1);
            inputBufferSize = frameBytes;
            // The output size only grows, so switching to a codec with smaller frames keeps the
            // larger buffer.
            outputBufferSize = Math.max(outputBufferSize, frameBytes);
        }

        public void init(int codecId, int sampleRate, int dataBits, int channelMode) {
            initCodec(codecId, sampleRate, dataBits, channelMode);
        }

        public int getInputBufferSize() {
            return inputBufferSize;
        }

        public int getOutputBufferSize() {
            return outputBufferSize;
        }
    }
}
