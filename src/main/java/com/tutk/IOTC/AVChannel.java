/*
 * Holds the state of one audio/video channel as a shared record that other classes read and write,
 * mostly through public fields. It keeps the channel number, the AV index and service channel
 * assigned once a session opens, stream statistics and codecs, four queues for control commands
 * and frames, and references to the worker threads serving the channel. The index, service
 * channel, sample rate and service type are read and written through synchronized accessors.
 * Setting the service type also picks the speak codec. setTextureView marks the channel as changed
 * so a renderer can notice a new surface.
 */
package com.tutk.IOTC;

import android.graphics.Bitmap;
import android.view.TextureView;

import com.tutk.utils.LogUtils;

public class AVChannel
{
    private final String logTag = "AVChannel";
    private volatile int channel = -1;
    /**
     * Stays -1 until setAVIndex stores the index of an opened session.
     */
    private volatile int avIndex = -1;
    public  volatile int mAvservchannel = 0;
    /**
     * Stays -1 until setServiceType is called.
     */
    private long serviceType = -1l;
    private int sampleRate = 0;

    public int VideoFPS = 0;
    public int VideoBPS = 0;
    public int VideoAllFPS = 0;
    public int mVideoWith = 0;
    public int mVideoHeight = 0;
    public int AudioBPS = 0;
    public int mVideoCodec = 0;
    public int  mAudioListenerCodec = 0;
    public int mAudioSpeakCodec = 0;

    public int  flowInfoInterval = 0;
    public int  videoFrmCount = 0;
    public long startRecvVideoTime = 0;
    public boolean isCustomFormat = false;

    public int  channelConfig = 0;
    public int  audioFormat = 0;
    public boolean recvAudio = true;
    public boolean sendAudio = true;


    public IOCtrlQueue IOCtrlQueue;
    public JsonIOCtrlQueue jsonIOCtrlQueue;
    public AudioFrameQueue VideoFrameQueue;
    public AudioFrameQueue AudioFrameQueue;


    public AVChannel(int channel)
    {
        super();
        this.channel = channel;
        this.serviceType = -1l;
        this.flowInfoInterval = 0;
        this.AudioBPS = 0;
        this.VideoBPS = 0;
        this.VideoFPS = 0;
        IOCtrlQueue = new IOCtrlQueue();
        jsonIOCtrlQueue = new JsonIOCtrlQueue();
        VideoFrameQueue = new AudioFrameQueue();
        AudioFrameQueue = new AudioFrameQueue();
        // Field initializers, including mLocalRecording = null further down, run before this body,
        // so the recorder created here is the one that stays.
        mLocalRecording = new LocalRecording();
    }

    public void registerHardSnapshot(IHardSnapshot l) {
        mIHardSnapshot = l;
    }

    public void unregisterHardSnapshot() {
        mIHardSnapshot = null;
    }

    public IHardSnapshot mIHardSnapshot;
    public String snapPath;
    public boolean isSnapshot;
    public Bitmap bitmapDVR;


    private boolean hwDecode = false;
    private boolean listening = false;
    private boolean outputFrameData = false;
    private boolean outputAudioData = false;
    /**
     * Set true by setTextureView and cleared only through setmIsChanged, so a reader can detect a
     * surface swap and then acknowledge it.
     */
    private boolean changed = false;
    private TextureView textureView = null;

    protected void setOutputAudioData(boolean b)
    {
        this.outputAudioData = b;
    }
    protected void setOutputFrameData(boolean b)
    {
        this.outputFrameData = b;
    }

    public synchronized int getAVIndex()
    {
        return avIndex;
    }
    public synchronized int getAvservchannel() {
        return mAvservchannel;
    }
    public int getChannel()
    {
        return channel;
    }
    public IOCtrlQueue getIOCtrlQueue()
    {
        return IOCtrlQueue;
    }

    public JsonIOCtrlQueue getJsonIOCtrlQueue()
    {
        return jsonIOCtrlQueue;
    }
    public synchronized int getSampleRate()
    {
        return sampleRate;
    }
    public synchronized long getServiceType()
    {
        return this.serviceType;
    }
    public boolean isHwDecode() {
        return hwDecode;
    }
    public boolean isListening() {
        return listening;
    }
    public boolean isOutputAudioData()
    {
        return outputAudioData;
    }
    public boolean isOutputFrameData()
    {
        return outputFrameData;
    }
    public boolean ismIsChanged() {
        return changed;
    }
    public synchronized void setAVIndex(int avIndex)
    {
        this.avIndex = avIndex;
    }
    public synchronized void setAvservchannel(int avservchannel) {
        this.mAvservchannel = avservchannel;
    }
    public void setHwDecode(boolean hwDecode) {
        this.hwDecode = hwDecode;
    }
    public void setListening(boolean listening) {
        this.listening = listening;
    }
    public synchronized void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }
    public synchronized void setServiceType(long serviceType)
    {
        // Example: 0x1003 has bit 0x1000 set, so the speak codec becomes 139; 0x0003 lacks it and
        // gives 141.
        this.serviceType = serviceType;
        // the speak codec depends on service type bit 0x1000
        this.mAudioSpeakCodec = ((serviceType & 0x1000L) == 0L) ?
                141 : 139;
    }
    public void setTextureView(TextureView textureView)
    {
        this.textureView = textureView;
        this.changed = true;
        LogUtils.I("VideoMonitor","setTextureView  .mIsChanged:"+this.changed);
    }
    public void setmIsChanged(boolean isChanged) {
        this.changed = isChanged;
    }
    /**
     * Unlike setTextureView, this swaps the surface without raising the changed flag.
     */
    public void setmTextureView(TextureView textureView) {
        this.textureView = textureView;
    }
    public TextureView getmTextureView() {
        return textureView;
    }

    public LocalRecording mLocalRecording = null;

    /**
     * Each worker-thread reference stays null until another class starts that thread and stores it
     * here.
     */
    public AudioRecvThread threadOnlyRecvAudioData = null;
    public VideoOnlyRecvThread threadOnlyRecvVideoFrame = null;

    public StartDevThread threadStartDev = null;
    public IOCtrlRecvThread threadRecvIOCtrl = null;
    public SendIOCtrlThread threadSendIOCtrl = null;

    public AudioRecvThread2 threadRecvAudio = null;
    public ThreadDecodeAudio threadDecodeAudio = null;
    public AudioPlayThread mThreadPlayAudio = null;

    public VideoReceiveThread threadRecvVideo = null;
    public SoftwareVideoDecoder threadDecVideo = null;
    public VideoRecvThread threadMediaCodecRecvVideo = null;

    public AudioSendThread mThreadSendAudio = null;
    public AecAudioSendThread mThreadSendAudioForAEC = null;

    public JsonIOCtrlSendThread threadSendJsonIOCtrl = null;
}
