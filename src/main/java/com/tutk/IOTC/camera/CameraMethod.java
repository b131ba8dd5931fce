/*
 * Declares, without any implementation, the camera operations a concrete camera class must supply.
 * These cover session and channel connection, video display, audio to and from the device with
 * echo cancellation, recording and snapshots, RDT transfer, IOCtrl and JSON command sending, and
 * registration of the callback types nested in InterfaceCtrl. The class holds no state and has no
 * method bodies. Call order, threading and the meaning of every boolean or int result are
 * therefore fixed by the subclass.
 */
package com.tutk.IOTC.camera;

import android.content.Context;

abstract public class CameraMethod {

    abstract public boolean TK_isChannelConnected(int avChannel);

    abstract public boolean TK_isSessionConnected();

    abstract public void TK_setAudioPalyTheWay(Context mContext, int mode);


    /**
     * The RDT group has no return values, so any outcome must come back through the
     * IRegisterRDTListener callbacks registered further down, whose names match init, create,
     * create-exit and destroy.
     */
    abstract  public void TK_initRDT();

    abstract public void TK_readRDT(String fileName);

    abstract public void TK_writeRDT(byte[] data);

    abstract public void TK_stopRecvFrame(int avChannel);

    abstract public void TK_createRDT(int avChannel);

    abstract public void TK_createExitRDT();

    abstract public void TK_destroyRDT();

    abstract public void TK_exitRDT();

    abstract public void TK_connectRDT(int avChannel);

    abstract public void TK_startRecvFrame(int avChannel ,boolean isEncyptedOfVideo);

    abstract public void TK_setOutputFrameData(int avChannel,boolean yes);

    abstract public void TK_setOutputAudioData(int avChannel,boolean yes);

    abstract public void TK_startSoundToDevice(int avChannel, boolean isPCMFormat);

    /**
     * Same as the two-argument overload plus an explicit codecID; the shorter form leaves the
     * codec choice to the subclass.
     */
    abstract public void TK_startSoundToDevice(int avChannel, boolean isPCMFormat , int codecID);

    abstract public void TK_stopSoundToDevice(int avChannel);

    abstract public void TK_startSoundToPhone(int avChannel, boolean isAmplification);

    abstract public void TK_stopSoundToPhone(int avChannel);

    abstract public void TK_stopShow(int avChannel);

    abstract public void TK_stopShow();

    abstract public void TK_start(int avChannel);

    abstract public void TK_stop(int avChannel);

    abstract public void TK_startAVFilter(int avChannel, String encryptionKey, boolean isKYVideo);

    abstract public void TK_setSnapshot(int avChannel, String path);

    abstract public void TK_playAECAudio(byte[] pcm, int size, int audioChannelCount, boolean audioPlay);

    abstract public void TK_setAudioSpeakFormats(int bitsPerSample, int audioSamplingRate, int audioChannelCount, int audioDatabits, int audioEncodingFormat);

    abstract public void TK_startAcousticEchoCanceler();

    abstract public void TK_stopAcousticEchoCanceler();

    abstract public void TK_setAcousticEchoCancelerDelaySize(int delaySize, int alsaRecoderPeriod);

    abstract public void TK_sendAecAudio(int avChannel, byte[] pcm, int bytesRead, boolean isPlay);

    abstract public void TK_setAudioInputCodecId(int audioInputCodecId, int audioSamplingRate);

    abstract public void TK_startSendAudioChannel(int avChannel);

    abstract public void TK_stopSendAudioChannel(int avChannel);

    abstract public void TK_disconnect();

	abstract public void TK_setDtls(String authKey ,int type);

    /**
     * The four-argument overload below adds an authKey; TK_setDtls also takes an authKey, together
     * with an int type.
     */
    abstract public void TK_connect(String uid,String username,String passwd);

    abstract public void TK_connect(String uid,String username,String passwd,String authKey);

    /**
     * Overload of TK_start(int) with an extra timeout; its unit is not fixed here.
     */
    abstract public void TK_start(int avChannel , int timeout);

    abstract public void TK_downloadData(String filePath ,int channel);

    abstract public String TK_changeAuthkey(int s32Sid) ;

    abstract public void TK_startShowWithYUV(int avChannel , boolean enableScale,boolean convertYUV,boolean isKyVideo);

    abstract public void TK_startShowWithRGB(int avChannel , boolean enableScale,boolean convertYUV,boolean isKyVideo);

    abstract public boolean TK_setSnapshotByCurrentBitmap(int avChannel, String path , long ts);

    /**
     * Overload of the snapshot call above that adds a boolean flag; both report success as a
     * boolean.
     */
    abstract public boolean TK_setSnapshotByCurrentBitmap(int avChannel, String path ,long tag ,boolean yes);

    abstract public void TK_startShow(int avChannel , boolean enableScale,boolean convertYUV,boolean isKyVideo);

    /**
     * The first parameter is a String despite its name, and both recording starters take a frame
     * rate and the current timestamp.
     */
    abstract public boolean TK_startRecordingWithoutAudio(String mContext, boolean bRecording, int frameRate, long nowTimestamp);

    abstract public boolean TK_startRecordingForChannel(String mContext, boolean bRecording, int frameRate, long nowTimestamp);

    abstract public boolean TK_stopRecording(int channel);

    abstract public void TK_startRecvAudio(int avChannel);

    abstract public void TK_stopRecvAudio(int avChannel);

    abstract public int TK_getAudioInputCodecId(int avChannel);

    abstract public int TK_getAudioOutputCodecId(int avChannel);

    abstract public int TK_getVideoCodecId(int avChannel);


    abstract public int TK_getAVChannelCount();

    /**
     * jsonStr is an array, and length is passed separately to say how many entries to use.
     */
    abstract public void TK_sendJsonIOCtrlToChannel(int channel, String type, String jsonStr[], int length);

    abstract public void TK_sendIOCtrlToChannel(int channel, int type, byte[] data);

    abstract public long TK_getServiceTypeOfChannel(int avChannel);

    /**
     * Takes the SimpleOnAudioListener adapter class rather than the OnAudioListener interface, so
     * a caller must pass that class or a subclass. Unregistering takes no argument.
     */
    abstract public void TK_registerAudioListener(InterfaceCtrl.SimpleOnAudioListener listener);

    public abstract void TK_unregisterAudioListener();

    abstract public int TK_getFreeChannelCommand();



    /**
     * The YUV, RGB and display-YUV registrations take the interfaces directly, because
     * InterfaceCtrl has no adapter class for them.
     */
    abstract public boolean TK_registerYuvListener(InterfaceCtrl.OnDecoderYuvListener listener);

    abstract public boolean TK_unRegisterYuvListener(InterfaceCtrl.OnDecoderYuvListener listener);

    abstract public boolean TK_registerRgbListener(InterfaceCtrl.OnDecoderRgbListener listener);

    abstract public boolean TK_unRegisterRgbListener(InterfaceCtrl.OnDecoderRgbListener listener);

    abstract public boolean TK_registerDisplayYuvListener(InterfaceCtrl.OnDisplayYuvListener listener);

    abstract public boolean TK_unRegisterDisplayYuvListener(InterfaceCtrl.OnDisplayYuvListener listener);

    /**
     * This setter and the decode-listener setter return nothing, unlike the register methods,
     * which report a boolean.
     */
    abstract public void TK_setCameraListener(InterfaceCtrl.SimpleCameraListener listener);

    abstract public void TK_setOnDecodeListener(InterfaceCtrl.SimpleOnDecodeListener onDecodeListener);

    /**
     * Each register and unregister pair from here on takes the Simple adapter class from
     * InterfaceCtrl, so a listener must extend that adapter.
     */
    abstract public boolean TK_registerVideoDataListeners(InterfaceCtrl.SimpleIRegisterVideoDataListener listener);

    abstract public boolean TK_unregisterVideoDataListeners(InterfaceCtrl.SimpleIRegisterVideoDataListener simpleIRegisterVideoDataListener);

    abstract public boolean TK_registerKYSDKListeners(InterfaceCtrl.SimpleKYSDKListener listener);

    abstract public boolean TK_unregisterKYSDKListeners(InterfaceCtrl.SimpleKYSDKListener listener);

    abstract public boolean TK_registerIOTCListener(InterfaceCtrl.SimpleIRegisterIOTCListener listener);

    abstract public boolean TK_unregisterIOTCListener(InterfaceCtrl.SimpleIRegisterIOTCListener listener);

    abstract public boolean TK_registerRDTListener(InterfaceCtrl.SimpleIRegisterRDTListener listener);

    abstract public boolean TK_unRegisterRDTListener(InterfaceCtrl.SimpleIRegisterRDTListener listener);

    /**
     * Frame-info registration returns nothing, and its unregister takes no listener to identify
     * which one to remove.
     */
    abstract public void TK_registerFrameInfoListener(InterfaceCtrl.SimpleIRegisterFrameInfoListener frameInfoListener);

    abstract public void TK_unRegisterFrameInfoListener();
}
