/*
 * Runs a thread that takes audio packets queued by another thread, encodes each one with an FFmpeg
 * encoder and sends the result over an AV server channel that it opens on the camera's IOTC
 * session. The caller must call start(), which sets the running flag, before run() reaches its
 * loop. Frames can be added with enqueueFrame() at any time, and stopThread() ends the loop. run()
 * first checks the session, then takes a free channel, sends command 848 and starts the server. It
 * then reports the outcome to both listener lists through retStartChannel and sets up the codec.
 * It drains the queue until stopped, then stops the encoder and server and closes the channel.
 */
package com.tutk.IOTC;

import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.ffmpeg.FFmpeg;
import com.tutk.utils.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AecAudioSendThread extends Thread {

    /**
     * Volatile because start() and stopThread() write it from the caller's thread while run()
     * reads it on every pass of its send loop.
     */
    private volatile boolean running = false;
    /**
     * Holds the AV server index returned by avServStart2. A value of -1 means no server is open,
     * so teardown skips avServStop.
     */
    private int avIndex = -1;
    /**
     * Holds the IOTC channel taken for this stream, or -1. stopThread() only sends its calls when
     * this is 0 or more.
     */
    private int chIndexForSendAudio = -1;

    /**
     * These defaults are replaced in run() from the channel's sample rate. audioSampleBits is the
     * helper's rate index, which sendFrame() shifts into the frame flags from bit 2 upward.
     */
    private int audioSampleRate = 8000;
    private int audioSampleBits = 3;

    private AVChannel avChannel = null;
    private Camera camera = null;

    /**
     * Replaced on each frame by the encoder's output. The allocation in run() only sizes it to the
     * helper's output buffer size.
     */
    private byte[] encodedAudio;

    /**
     * Synchronized because enqueueFrame() appends from a producer thread while run() removes from
     * index 0. Frames therefore go out in the order they were queued.
     */
    private List<MediaPacket> pendingFrames = Collections.synchronizedList(new ArrayList<MediaPacket>());
    private FFmpeg encoder;
    private final String debugTag = "IOTCamera_ThreadSendAudioForAEC";

    public AecAudioSendThread(AVChannel avChannel, Camera camera) {
        this.avChannel = avChannel;
        this.camera = camera;
        // Each thread owns its own encoder. run() stops it and sets it to null on exit.
        encoder = new FFmpeg();
    }

    /**
     * Appends without any size limit. Packets are only consumed while the run() loop is active.
     */
    public void enqueueFrame (MediaPacket packet)
    {
        pendingFrames.add(packet);
    }

    @Override
    public void run()
    {
        super.run();
        LogUtils.I(debugTag,"=== ThreadSendAudioForAEC start    mAVChannel:"+avChannel.getChannel());
        // With no session, IRegisterIOTCListener listeners receive the negative session id. Simple
        // listeners receive chIndexForSendAudio, which still holds its initial -1 at this point.
        if (camera.getSessionId() < 0)
        {
            for (int i = 0; i < camera.getIotcListeners().size(); i++)
            {
                IRegisterIOTCListener listener = camera.getIotcListeners().get(i);
                LogUtils.E(debugTag, "[retStartChannel]-1-mSID = " + camera.getSessionId());
                listener.retStartChannel(camera, avChannel.getChannel(), camera.getSessionId());
            }
            for (int i = 0; i < camera.getSimpleIotcListeners().size(); i++)
            {
                InterfaceCtrl.SimpleIRegisterIOTCListener listener = camera.getSimpleIotcListeners().get(i);
                LogUtils.E(debugTag, "[retStartChannel]-2-chIndexForSendAudio = " + chIndexForSendAudio);
                listener.retStartChannel(camera, avChannel.getChannel(), chIndexForSendAudio);
            }
            LogUtils.I(debugTag, "=== ThreadSendAudio exit because SID < 0 ===");
            return;
        }

        // A negative result means the session has no free channel, and that negative value is what
        // both listener lists receive.
        chIndexForSendAudio = IOTCAPIs.IOTC_Session_Get_Free_Channel(camera.getSessionId());
        if (chIndexForSendAudio < 0)
        {
            for (int i = 0; i < camera.getIotcListeners().size(); i++)
            {
                IRegisterIOTCListener listener = camera.getIotcListeners().get(i);
                LogUtils.E(debugTag, "[retStartChannel]-2-chIndexForSendAudio = " + chIndexForSendAudio);
                listener.retStartChannel(camera, avChannel.getChannel(), chIndexForSendAudio);
            }
            for (int i = 0; i < camera.getSimpleIotcListeners().size(); i++)
            {
                InterfaceCtrl.SimpleIRegisterIOTCListener listener = camera.getSimpleIotcListeners().get(i);
                LogUtils.E(debugTag, "[retStartChannel]-2-chIndexForSendAudio = " + chIndexForSendAudio);
                listener.retStartChannel(camera, avChannel.getChannel(), chIndexForSendAudio);
            }
            LogUtils.I(debugTag, "=== ThreadSendAudio exit becuase no more channel for connection ===");
            return;
        }

        if (null == avChannel)
        {
            LogUtils.I(debugTag, "=== ThreadSendAudio mAVChannel==null===");
            return;
        }

        // The rate in Hz feeds the codec setup, and the index feeds the frame flags, so both must
        // come from the same channel rate.
        audioSampleRate = camera.getIotcHelper().audioHelper.toSampleRate(avChannel.getSampleRate());
        audioSampleBits = camera.getIotcHelper().audioHelper.toSampleRateIndex(avChannel.getSampleRate());

        // Sends command 848 with the chosen channel index before the server is started.
        // stopThread() sends 849.
        camera.TK_sendIOCtrlToChannel(avChannel.getChannel(), 848, AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(chIndexForSendAudio) );


        LogUtils.I(debugTag, "start avServerStart(" + camera.getSessionId() + ", " + chIndexForSendAudio + ") mAudioSample_rate = " + audioSampleRate + " mAudioSample = " + audioSampleBits);
        String strUsr = new String();
        String strPwd = new String();
        // Starts the AV server with empty user and password strings on the channel just taken. The
        // result decides between the failure path and the codec setup.
        avIndex = AVAPIs.avServStart2(camera.getSessionId(), strUsr, strPwd, 10, 0, chIndexForSendAudio);

        // Listeners are told the channel index before avIndex is checked, so they hear of the
        // channel even when the server failed to start.
        for (int i = 0; i < camera.getIotcListeners().size(); i++)
        {
            IRegisterIOTCListener listener = camera.getIotcListeners().get(i);
            LogUtils.E(debugTag, "[retStartChannel]-2-chIndexForSendAudio = " + chIndexForSendAudio);
            listener.retStartChannel(camera, avChannel.getChannel(), chIndexForSendAudio);
        }
        for (int i = 0; i < camera.getSimpleIotcListeners().size(); i++)
        {
            InterfaceCtrl.SimpleIRegisterIOTCListener listener = camera.getSimpleIotcListeners().get(i);
            LogUtils.E(debugTag, "[retStartChannel]-2-chIndexForSendAudio = " + chIndexForSendAudio);
            listener.retStartChannel(camera, avChannel.getChannel(), chIndexForSendAudio);
        }
        // On failure the channel is closed and both indexes go back to -1. This way stopThread()
        // and the teardown have nothing left to release.
        if ( avIndex < 0 )
        {
            LogUtils.I(debugTag, "false avServerStart(" +camera.getSessionId()+", "+ chIndexForSendAudio +") : " + avIndex);
            if(chIndexForSendAudio >= 0)
                IOTCAPIs.IOTC_Session_Channel_OFF(camera.getSessionId(), chIndexForSendAudio);
            avIndex = -1;
            chIndexForSendAudio = -1;
            return;

        }else
        {
            LogUtils.I(debugTag, "true avServerStart(" + camera.getSessionId() + ", " + chIndexForSendAudio + ") : " + avIndex);
        }

        // Buffer sizes are set before initCodec, and getOutputBufferSize() later sizes
        // encodedAudio from them.
        camera.getIotcHelper().audioHelper.setBufferSizes(512, 512);

        LogUtils.E(debugTag, "ThreadSendAudioFor Codec = " + avChannel.mAudioSpeakCodec);
        // The 1 and 0 are the same format and channel values that AudioSendThread passes for its
        // default 16-bit mono capture.
        camera.getIotcHelper().audioHelper.initCodec(avChannel.mAudioSpeakCodec, audioSampleRate, 1, 0);
        boolean isEncInit = encoder.startEncodeAudio(avChannel.mAudioSpeakCodec, audioSampleRate, 1, 0);
        LogUtils.I(debugTag, "isEncInit = " + isEncInit + "Audio Codec = " + avChannel.mAudioSpeakCodec + ", Sample Rate = " + audioSampleRate);
        // When the encoder cannot start, both listener lists receive -99, the server is stopped
        // and the channel is closed before returning.
        if (!isEncInit)
        {
            for (int i = 0; i < camera.getIotcListeners().size(); i++)
            {
                IRegisterIOTCListener listener = camera.getIotcListeners().get(i);
                LogUtils.E(debugTag, "[retStartChannel]-4-99");
                listener.retStartChannel(camera, avChannel.getChannel(), -99);
            }
            for (int i = 0; i < camera.getSimpleIotcListeners().size(); i++)
            {
                InterfaceCtrl.SimpleIRegisterIOTCListener listener = camera.getSimpleIotcListeners().get(i);
                LogUtils.E(debugTag, "[retStartChannel]-4-99");
                listener.retStartChannel(camera, avChannel.getChannel(), -99);
            }
            LogUtils.E(debugTag, "Can not find this encode format ( " + avChannel.mAudioSpeakCodec + ")");
            AVAPIs.avServStop(avIndex);
            IOTCAPIs.IOTC_Session_Channel_OFF(camera.getSessionId(), chIndexForSendAudio);
            return;
        }

        // Alloc output size
        encodedAudio = new byte[camera.getIotcHelper().audioHelper.getOutputBufferSize()];

        // An empty queue just repeats the size check until running is cleared. A null entry is
        // skipped.
        while (running)
        {
            if ( pendingFrames.size() <= 0 )
            {
                continue;
            }

            MediaPacket frame = pendingFrames.remove(0);
            if ( null == frame )
            {
                continue;
            }

            encodeAndSend(frame.data, frame.length);
        }

        // Teardown runs only after the loop ends. It releases the encoder, then the server, then
        // the channel, each only if it was opened, and resets the indexes.
        encoder.stopEncodeAudio();
        encoder = null;

        if (avIndex >= 0)
        {
            AVAPIs.avServStop(avIndex);
        }

        if (chIndexForSendAudio >= 0)
        {
            IOTCAPIs.IOTC_Session_Channel_OFF(camera.getSessionId(), chIndexForSendAudio);
        }

        avIndex = -1;
        chIndexForSendAudio = -1;
        LogUtils.I(debugTag, "===ThreadSendAudio exit=== mAVChannel:"+avChannel.getChannel());
    }

    /**
     * running is set before the thread starts, so run() never sees it false before stopThread()
     * is called.
     */
    @Override
    public void start() {
        running = true;
        super.start();
    }

    /**
     * Calls avServExit and sends command 849 only when both the session and the channel are valid.
     * It then clears running so run() leaves its loop and releases the rest.
     */
    public void stopThread() {
        if (camera.getSessionId() >= 0 && chIndexForSendAudio >= 0) {
            AVAPIs.avServExit(camera.getSessionId(), chIndexForSendAudio);
            camera.TK_sendIOCtrlToChannel(avChannel.getChannel(), 849, AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(chIndexForSendAudio) );
        }
        running = false;
    }

    private void sendFrame(int audioCodec, byte[] pcm, int len)
    {
        // For example, with audioSampleBits 3 the flag is 2 | (3 << 2) = 14.
        int flag = 2 | (audioSampleBits << 2);
        // The timestamp is System.currentTimeMillis() cast to int, so it keeps only the low 32
        // bits.
        byte[] btFrameInfo = AVIOCTRLDEFs.SFrameInfo.parseContent((short)audioCodec, (byte)flag, (byte)0, (byte)0, (int)System.currentTimeMillis());

        AVAPIs.avSendAudioData(avIndex, pcm, len, btFrameInfo, 16);
    }

    /**
     * Ignores a null buffer. It encodes one buffer and sends only non-empty encoder output, tagged
     * with the channel's speak codec.
     */
    public void encodeAndSend (byte [] pcm, int len)
    {
        if ( null != pcm && null != camera )
        {
            encodedAudio = encoder.EncodeOneAudio(pcm, len);
            if (null != encodedAudio && encodedAudio.length > 0) {
                sendFrame(avChannel.mAudioSpeakCodec, encodedAudio, encodedAudio.length);
            }
        }
    }
}
