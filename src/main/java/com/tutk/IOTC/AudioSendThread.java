/*
 * Records microphone audio, encodes it and sends it to the device. It works in one of two modes
 * taken from avChannel.getAvservchannel(). In mode 0 it takes a free IOTC channel and starts its
 * own AV server, either through the avServStartEx config with callback handlers or through
 * avServStart3/avServStart2. In the other mode it reuses the channel's existing AV index and sends
 * on that index directly. run() sets up the server and codec, then reads AudioRecord in a loop.
 * Each read is either passed raw to the audio listeners or given to processPcm(), which can feed
 * the echo canceller and then encodes and sends the buffer. The AudioRecord and echo canceller are
 * stored on Camera, created only when absent and released when the thread exits.
 */
package com.tutk.IOTC;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.text.TextUtils;
import android.util.Log;

import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.ffmpeg.FFmpeg;
import com.tutk.libSLC.AcousticEchoCanceler;
import com.tutk.utils.LogUtils;
import com.tutk.utils.SPUtil;

import java.util.ArrayList;

public class AudioSendThread extends Thread {

    private final String debugTag = "Debug_ThreadSendAudio"+"x";
    private final String tag = "ThreadSendAudio";

    /**
     * Volatile because stopThread() clears it from another thread while run() polls it in the
     * capture loop.
     */
    private volatile boolean running = true;
    /**
     * When true, the server starts with resend, either through resend = 1 in the avServStartEx
     * config or through avServStart3 with the camera's talk resend flags.
     */
    private boolean resendEnabled = false;
    private final int defaultSampleRate = 8000;

    private int avIndex = -1;
    /**
     * Holds the mode value read in run(). It is compared with 1 when choosing the channel, and
     * with 0 when deciding whether to start or stop a server, close the channel or send on
     * avIndex.
     */
    private int avServChannel;
    /**
     * Either the free channel taken in mode 0 or the channel's AV index in mode 1. A value of -1
     * means none.
     */
    private int chIndexForSendAudio = -1;
    private int audioSampleRate = 8000;
    private int audioSampleBits = 3;
    /**
     * The number of bytes read from the recorder on each pass. A value of 0 or less falls back to
     * the helper's input buffer size.
     */
    private int captureSize;

    private FFmpeg encoder;

    private AVChannel avChannel;
    private Camera camera = null;
    /**
     * Replaced on each call to processPcm() by the encoder's output.
     */
    private byte[] audioBuffer = null;
    short maxSampleValue = 127 << 8;
    short minSampleValue = -127 << 8;
    private ArrayList<?> pendingBuffers = new ArrayList<>();

    /**
     * The resend flag and buffer size are only stored here. The encoder is created now but only
     * started inside run().
     */
    public AudioSendThread(AVChannel avChannel, Camera camera, boolean resend, int bufferSize) {
        this.avChannel = avChannel;
        this.camera = camera;
        this.resendEnabled = resend;
        this.captureSize = bufferSize;
        encoder = new FFmpeg();
    }

    @Override
    public void run() {
        LogUtils.I(tag,"=====ThreadSendAudio start ===");
        // A null camera or channel ends the thread before any listener is told anything.
        if (null == camera) {
            LogUtils.E(tag, "===ThreadSendAudio mCamera==null exit===");
            return;
        }

        if (null == avChannel) {
            LogUtils.E(tag, "=== ThreadSendAudio mAVChannel==null===");
            return;
        }

        // With no session, both listener lists receive the negative session id.
        if (camera.getSessionId() < 0) {
            for (int i = 0; i < camera.getIotcListeners().size(); i++) {
                camera.getIotcListeners().get(i).retStartChannel(camera, avChannel.getChannel(), camera.getSessionId());
            }
            for (int i = 0; i < camera.getSimpleIotcListeners().size(); i++) {
                camera.getSimpleIotcListeners().get(i).retStartChannel(camera, avChannel.getChannel(), camera.getSessionId());
            }
            LogUtils.I(tag, "=== ThreadSendAudio exit because SID < 0 ===" + camera.getSessionId());
            return;
        }

        avServChannel = avChannel.getAvservchannel();
        audioSampleRate = camera.getIotcHelper().audioHelper.toSampleRate(avChannel.getSampleRate());
        audioSampleBits = camera.getIotcHelper().audioHelper.toSampleRateIndex(avChannel.getSampleRate());

        LogUtils.E(tag, "avservchannel = " + avServChannel);
        // Mode 1 borrows the channel's AV index, so no new channel is taken, and teardown leaves
        // it open because the close calls require mode 0.
        if (1 == avServChannel) {
            chIndexForSendAudio = avChannel.getAVIndex();
            LogUtils.I(tag, "SID = " + camera.getSessionId() + ", 1 chIndexForSendAudio = " + chIndexForSendAudio);
        } else {
            chIndexForSendAudio = IOTCAPIs.IOTC_Session_Get_Free_Channel(camera.getSessionId());
            LogUtils.I(tag, "SID = " + camera.getSessionId() + ", 2 chIndexForSendAudio = " + chIndexForSendAudio);
        }

        // A negative index, whether the borrowed one or one returned by the free-channel call, is
        // passed to both listener lists before returning.
        if (chIndexForSendAudio < 0) {
            for (int i = 0; i < camera.getIotcListeners().size(); i++) {
                camera.getIotcListeners().get(i).retStartChannel(camera, avChannel.getChannel(), chIndexForSendAudio);
            }
            for (int i = 0; i < camera.getSimpleIotcListeners().size(); i++) {
                camera.getSimpleIotcListeners().get(i).retStartChannel(camera, avChannel.getChannel(), chIndexForSendAudio);
            }
            LogUtils.E(tag, "=== ThreadSendAudio exit becuase no more channel for connection ===");
            return;
        }

        // Sends command 848 carrying the channel index the device should use for this audio
        // stream. stopThread() sends 849 with the same index.
        camera.TK_sendIOCtrlToChannel(avChannel.getChannel(), 848, AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(chIndexForSendAudio));

        LogUtils.I(tag, "start avServerStart(" + camera.getSessionId() + ", " + chIndexForSendAudio + ") mAudioSample_rate = " + audioSampleRate + " mAudioSample = " + audioSampleBits);

        // Only mode 0 starts a server of its own. In any other mode, listeners just receive 1.
        if (avServChannel == 0) {
            String strUsr = new String();
            String strPwd = new String();
            // The security mode comes from SPUtil, keyed by SP_SECURITY_MODE plus the device UID
            // and channel number, and defaults to 2 when nothing is stored. The handler objects
            // below answer the SDK's callbacks during the server start.
            if (Camera.isAVAPI3) {
                St_AVServStartInConfig avServStartInConfig = new St_AVServStartInConfig();
                St_AVServStartOutConfig avServStartOutConfig = new St_AVServStartOutConfig();
                avServStartInConfig.iotc_session_id = camera.getSessionId();
                avServStartInConfig.iotc_channel_id = chIndexForSendAudio;
                avServStartInConfig.timeout_sec = 30;
                avServStartInConfig.server_type = 0;
                if(resendEnabled){
                    avServStartInConfig.resend = 1;
                }else{
                    avServStartInConfig.resend = 0;
                }
                avServStartInConfig.security_mode = (Integer) SPUtil.get(Camera.SP_SECURITY_MODE + camera.getDevUID() + avChannel.getChannel(), 2);
                avServStartInConfig.password_auth = new PasswordAuthHandler();
                avServStartInConfig.token_auth = new TokenAuthHandler();
                avServStartInConfig.token_request = new TokenRequestHandler();
                avServStartInConfig.token_delete = new TokenDeleteHandler();
                avServStartInConfig.identity_array_request = new IdentityArrayRequestHandler();
                avServStartInConfig.ability_request = new AbilityRequestHandler();
                avServStartInConfig.change_password_request = new ChangePasswordHandler();
                avServStartInConfig.json_request = new JsonRequestHandler();
                avIndex = AVAPIs.avServStartEx(avServStartInConfig, avServStartOutConfig);
                int nSecurityMode = avServStartInConfig.security_mode;
                LogUtils.I(tag, "start avServerStart--securtyMode:" + nSecurityMode);
            } else {
                // Without AVAPI3, resend picks avServStart3 with the camera's talk resend flags.
                // Otherwise avServStart2 is used with the same empty credentials, 10 and 0.
                if(resendEnabled){
                    avIndex = AVAPIs.avServStart3(camera.getSessionId(), strUsr, strPwd, 10, 0, chIndexForSendAudio, camera.getTalkResendFlags());
                }else{
                    avIndex = AVAPIs.avServStart2(camera.getSessionId(), strUsr, strPwd, 10, 0, chIndexForSendAudio);
                }
            }
            LogUtils.I(debugTag, "[AVAPIs.avServStart]-chIndexForSendAudio = " + chIndexForSendAudio + ", avIndexForSendAudio = " + avIndex + " ,  mAudioSpeakCodec:" + avChannel.mAudioSpeakCodec);

            // Listeners get avIndex whether or not it is valid, and the check follows.
            for (int i = 0; i < camera.getIotcListeners().size(); i++) {
                camera.getIotcListeners().get(i).retStartChannel(camera, avChannel.getChannel(), avIndex);
            }
            for (int i = 0; i < camera.getSimpleIotcListeners().size(); i++) {
                camera.getSimpleIotcListeners().get(i).retStartChannel(camera, avChannel.getChannel(), avIndex);
            }
            // On failure the mode 0 channel is closed and both indexes go back to -1, so
            // stopThread() skips its calls.
            if (avIndex < 0) {
                if (chIndexForSendAudio >= 0) {
                    if (avServChannel == 0)
                        IOTCAPIs.IOTC_Session_Channel_OFF(camera.getSessionId(), chIndexForSendAudio);
                }
                avIndex = -1;
                chIndexForSendAudio = -1;
                return;

            }
        } else {
            for (int i = 0; i < camera.getIotcListeners().size(); i++) {
                camera.getIotcListeners().get(i).retStartChannel(camera, avChannel.getChannel(), 1);
            }
            for (int i = 0; i < camera.getSimpleIotcListeners().size(); i++) {
                camera.getSimpleIotcListeners().get(i).retStartChannel(camera, avChannel.getChannel(), 1);
            }
        }

        // Buffer sizes are set before initCodec, and the helper's input and output sizes used
        // below come from them.
        camera.getIotcHelper().audioHelper.setBufferSizes(512, 512);
        boolean isEncInit = false;
        Log.i(tag, "======= isCustomFormat = " + avChannel.isCustomFormat);
        // A custom format passes the channel's own audioFormat and channelConfig to both the
        // helper and the encoder. Otherwise 1 and 0 are used, which match the 16-bit mono recorder
        // built below.
        if (avChannel.isCustomFormat) {
            camera.getIotcHelper().audioHelper.initCodec(avChannel.mAudioSpeakCodec, audioSampleRate, avChannel.audioFormat, avChannel.channelConfig);
            isEncInit = encoder.startEncodeAudio(avChannel.mAudioSpeakCodec, audioSampleRate, avChannel.audioFormat, avChannel.channelConfig);
        } else {
            camera.getIotcHelper().audioHelper.initCodec(avChannel.mAudioSpeakCodec, audioSampleRate, 1, 0);
            isEncInit = encoder.startEncodeAudio(avChannel.mAudioSpeakCodec, audioSampleRate, 1, 0);
        }
        LogUtils.I(tag, "isEncInit = " + isEncInit + "Audio Codec = " + avChannel.mAudioSpeakCodec + ", Sample Rate = " + audioSampleRate);
        // Both listener lists receive -99 when the encoder cannot start for this codec.
        if (!isEncInit) {
            for (int i = 0; i < camera.getIotcListeners().size(); i++) {
                camera.getIotcListeners().get(i).retStartChannel(camera, avChannel.getChannel(), -99);
            }
            for (int i = 0; i < camera.getSimpleIotcListeners().size(); i++) {
                camera.getSimpleIotcListeners().get(i).retStartChannel(camera, avChannel.getChannel(), -99);
            }
            LogUtils.E(tag, "Can not find this encode format ( " + avChannel.mAudioSpeakCodec + "), -99");
            // The device is told to stop, and what mode 0 opened is closed again.
            stopThread();
            if (avIndex >= 0) {
                AVAPIs.avServStop(avIndex);
            }
            if (avServChannel == 0) {
                IOTCAPIs.IOTC_Session_Channel_OFF(camera.getSessionId(), chIndexForSendAudio);
            }
            avIndex = -1;
            chIndexForSendAudio = -1;
            return;
        }

        // A recorder already held by the camera is reused. In custom format, channelConfig 0 maps
        // to mono and anything else to stereo, and audioFormat 1 maps to 16-bit and anything else
        // to 8-bit. The buffer size is the platform minimum for that combination.
        if (camera.getAudioRecord() == null) {
            if (avChannel.isCustomFormat) {
                camera.setAudioRecord(new AudioRecord(MediaRecorder.AudioSource.MIC,
                        audioSampleRate, (avChannel.channelConfig == 0 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO),
                        (avChannel.audioFormat == 1 ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT),
                        AudioRecord.getMinBufferSize(audioSampleRate, (avChannel.channelConfig == 0 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO),
                                (avChannel.audioFormat == 1 ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT))));
            } else {
                camera.setAudioRecord(new AudioRecord(MediaRecorder.AudioSource.MIC, audioSampleRate, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, AudioRecord.getMinBufferSize(audioSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)));
            }
            // A failure to start recording is only printed, and the loop then gets no positive
            // reads.
            try {
                camera.getAudioRecord().startRecording();//开始录音
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Get a buffer size
        int inBuffer = captureSize > 0 ? captureSize : camera.getIotcHelper().audioHelper.getInputBufferSize();
        byte[] pcm = new byte[inBuffer];

        LogUtils.I(tag, "captureSize = " + captureSize + ", inBuffer = " + inBuffer);
        // Alloc output size
        audioBuffer = new byte[camera.getIotcHelper().audioHelper.getOutputBufferSize()];
        while (running) {
            if ( isEncInit ) {
                int readSize = -1;

                if (camera.getAudioRecord() != null)
                    readSize = camera.getAudioRecord().read(pcm, 0, inBuffer);

                // read() returns the byte count or a negative error code. Zero or negative results
                // skip the pass.
                if (readSize <= 0)
                    continue;

                // When sendAudio is set and either audio listener exists, the raw PCM goes to the
                // listeners and this thread neither encodes nor sends it.
                if (avChannel.sendAudio && (null != camera.getAudioListener() || null != camera.getSimpleAudioListener())) {
                    if (null != camera.getAudioListener()) {
                        camera.getAudioListener().didSendAudioOutput(pcm, readSize, avChannel.mAudioSpeakCodec, avChannel.getChannel());
                    }
                    if (null != camera.getSimpleAudioListener()) {
                        camera.getSimpleAudioListener().didSendAudioOutput(pcm, readSize, avChannel.mAudioSpeakCodec, avChannel.getChannel());
                    }
                    continue;
                }
                // Passes false so the echo canceller can be fed from live microphone data.
                processPcm(pcm, readSize, false);
            }
        }

        // Teardown releases the encoder, then the camera's recorder and echo canceller, then the
        // server, and closes the channel only in mode 0.
        encoder.stopEncodeAudio();
        encoder = null;

        // Stop and release are tried separately so a failed stop still lets release run, and the
        // camera's recorder is cleared either way.
        if (camera.getAudioRecord() != null) {
            try {
                camera.getAudioRecord().stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                camera.getAudioRecord().release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            camera.setAudioRecord(null);
        }

        if ( null != camera.getEchoCanceler() ) {
            camera.getEchoCanceler().close();
            camera.setEchoCanceler(null);
        }
        if (avIndex >= 0) {
            AVAPIs.avServStop(avIndex);
        }

        if (chIndexForSendAudio >= 0) {
            if (avServChannel == 0) {
                IOTCAPIs.IOTC_Session_Channel_OFF(camera.getSessionId(), chIndexForSendAudio);
            }
        }

        avIndex = -1;
        chIndexForSendAudio = -1;
        LogUtils.I(tag, "===ThreadSendAudio exit===");
    }

    /**
     * Clears running first so the capture loop ends. Command 849 is sent only with a valid session
     * and channel, and avServExit is called only in mode 0, where this thread owns the server.
     */
    public void stopThread()
    {
        running = false;
        if (camera.getSessionId() >= 0 && chIndexForSendAudio >= 0) {
            camera.TK_sendIOCtrlToChannel(avChannel.getChannel(), 849, AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(chIndexForSendAudio));
            if (avServChannel == 0) {
                AVAPIs.avServExit(camera.getSessionId(), chIndexForSendAudio);
            }
        }
    }

    private void sendFrame(int audioCodec, byte[] pcm, int len) {
        int flag = 0;
        // With a custom format, audioFormat 1, audioSampleBits 3 and channelConfig 0 give (1 << 1)
        // | (3 << 2) | 0 = 14, which is the same as the default 2 | (3 << 2).
        if (avChannel.isCustomFormat)
            flag = (avChannel.audioFormat << 1) | (audioSampleBits << 2) | avChannel.channelConfig;
        else
            flag = 2 | (audioSampleBits << 2);

        byte[] btFrameInfo = AVIOCTRLDEFs.SFrameInfo.parseContent((short)audioCodec, (byte)flag, (byte)0, (byte)0, (int)System.currentTimeMillis());
        int ret;
        // Mode 0 sends through its own server index. The other mode sends on chIndexForSendAudio,
        // which there holds the channel's AV index.
        if (avServChannel == 0) {
            ret = AVAPIs.avSendAudioData(avIndex, pcm, len, btFrameInfo, 16);
        } else {
            ret = AVAPIs.avSendAudioData(chIndexForSendAudio, pcm, len, btFrameInfo, 16);
        }
        // When the send returns -20006, the send buffer for the same index is reset with arguments
        // 1 and 30, and the result is only logged.
        if (ret == -20006) {
            int resetResult;
            if (avServChannel == 0) {
                resetResult = AVAPIs.avServResetBuffer(avIndex, 1, 30);
            } else {
                resetResult = AVAPIs.avServResetBuffer(chIndexForSendAudio, 1, 30);
            }
            LogUtils.E(tag, "avServResetBuffer resetResult = " + resetResult);
        }
    }

    /**
     * The echo canceller is fed only when it is enabled on the camera, a decoder config exists and
     * bIsEchoCanceller is false. It is created on first use with the recorder's sample rate and a
     * bit depth of 8 or 16, so the camera must hold an AudioRecord at that moment.
     */
    public void processPcm(byte [] pcm, int len, boolean bIsEchoCanceller)
    {
        if (camera.isEchoCancelerEnabled() && camera.getDecoderConfig() != null && !bIsEchoCanceller) {
            if (camera.getEchoCanceler() == null) {
                camera.setEchoCanceler(new AcousticEchoCanceler());
                camera.getEchoCanceler().Open(camera.getAudioRecord().getSampleRate(), camera.getAudioRecord().getAudioFormat() == AudioFormat.ENCODING_PCM_8BIT ? 8 : 16);
            }
            camera.getEchoCanceler().Play(pcm, len);
        }

        if ( null == pcm ) {
            return;
        }

        // Encodes one buffer and sends only non-empty output, tagged with the channel's speak
        // codec.
        audioBuffer = encoder.EncodeOneAudio(pcm, len);
        if (null != audioBuffer && audioBuffer.length > 0) {
            sendFrame(avChannel.mAudioSpeakCodec, audioBuffer, audioBuffer.length);
        }
    }

    /**
     * In avServStartEx, fills password[0] with the camera password when the account is non-empty
     * and the array is non-null. Otherwise it writes an empty string, and it returns 0 in both
     * cases.
     */
    private class PasswordAuthHandler implements AVAPIs.avPasswordAuthFn {

        @Override
        public int password_auth(String account,  String[] password) {
            LogUtils.I(tag, "avPasswordAuthFn_implement     account:"+account);
            if (!TextUtils.isEmpty(account) && password != null) {
                password[0] = camera.getPassword();// 返回SDK需要的Password
            } else {
                password[0] = "";
            }
            return 0;
        }
    }

    /**
     * Writes the camera password into password[0] for any token and returns 0.
     */
    private class TokenAuthHandler implements AVAPIs.avTokenAuthFn {

        @Override
        public int token_auth(String token, String[] password) {
            password[0] = camera.getPassword();
            return 0;
        }
    }

    /**
     * Returns 1 without filling the token array.
     */
    private class TokenRequestHandler implements AVAPIs.avTokenRequestFn {

        @Override
        public int token_request(int avIndex, String producer,  String userdefined,  String[] token) {
            return 1;
        }
    }

    /**
     * Returns 1 and keeps no token state.
     */
    private class TokenDeleteHandler implements AVAPIs.avTokenDeleteFn {

        @Override
        public int token_delete(int avIndex, String token){
            return 1;
        }
    }

    /**
     * Leaves the identity list and count unchanged.
     */
    private class IdentityArrayRequestHandler implements AVAPIs.avIdentityArrayRequestFn {

        @Override
        public void identity_array_request(int avIndex, ArrayList<St_AvIdentity> identitys, int[] count) {

        }
    }

    /**
     * Leaves the ability array unchanged.
     */
    private class AbilityRequestHandler implements AVAPIs.avAbilityRequestFn {

        @Override
        public void ability_request(int avIndex, String[] ability) {

        }
    }

    /**
     * Logs the account and returns 1 without storing the new password.
     */
    private class ChangePasswordHandler implements AVAPIs.avChangePasswordRequestFn {

        @Override
        public int change_password_request(int avIndex, String account, String old_password, String new_password, String new_iotc_authkey) {
            LogUtils.I(tag, " account = " + account);
            return 1;
        }
    }

    /**
     * Returns 0 and leaves the response array unchanged.
     */
    private class JsonRequestHandler implements AVAPIs.avJsonCtrlRequestFn{
        @Override
        public int json_request(int avIndex, String account, String password, String[] response_json_string) {
            return 0;
        }
    }
}
