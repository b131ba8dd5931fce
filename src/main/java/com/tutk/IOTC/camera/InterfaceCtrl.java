/*
 * Groups the callback and view-control interfaces that camera code uses to report events, each as
 * a nested type of one holder class. More than half of the listener interfaces come with a public
 * static Simple adapter whose methods all have empty bodies. A caller can subclass an adapter and
 * override only the callbacks it needs, and any method left alone silently drops its event.
 * Several CameraMethod registration methods accept these adapter classes, not the interfaces.
 * Seven interfaces, among them IMonitor and the YUV and RGB output listeners, have no adapter.
 */
package com.tutk.IOTC.camera;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;

import com.tutk.IOTC.Camera;
import com.tutk.rdt.FaceInfo;

import java.util.List;

/**
 * Has no fields or methods of its own; it only encloses the nested types.
 */
public class InterfaceCtrl {

    /**
     * Contract for a view that shows one camera channel: attachCamera binds a Camera and a channel
     * index, deattachCamera releases it, and the rest adjust appearance, zoom, touch and codec
     * handling.
     */
    public interface IMonitor {
        /**
         * Interface fields are implicitly public static final. The software value is ten times the
         * hardware one, and nothing in this class reads either.
         */
        public final static int HARDWARE_DECODE_ALLOW_DELAYTIME = 150;
        public final static int SOFTWARE_DECODE_ALLOW_DELAYTIME = 1500;

        public void setMonitorBackgroundColor(int argb);

        /**
         * Takes com.tutk.IOTC.MonitorClickListener, a different type from the MonitorClickListener
         * nested in this class, so the nested one cannot be passed here.
         */
        public void SetOnMonitorClickListener(com.tutk.IOTC.MonitorClickListener listener);

        public void attachCamera(Camera camera, int avChannel);

        public void deattachCamera();

        public void snapshot(String filepath);

        public void cleanFrameQueue();

        /**
         * 开启抖动 降低色彩失真
         *
         * @param enableDither
         */
        public void enableDither(boolean enableDither);

        public void callSurfaceChange();

        public void setMaxZoom(float mMaxZoom);

        public void HorizontalScrollTouch(View v, MotionEvent event);

        public void setOnGestureListener(GestureDetector gestureListener);

        public void resetCodec();

        /**
         * Likewise names com.tutk.IOTC.MediaCodecListener, not the nested MediaCodecListener
         * declared just below.
         */
        public void setMediaCodecListener(com.tutk.IOTC.MediaCodecListener mediaCodecListener);
    }

    public interface MediaCodecListener {
        public void monitorIsReady();

        public void Unavailable();

        public void zoomSurface(float scaleFactor);
    }

    public interface MonitorClickListener {
        public void OnClick();
    }
    
    public interface IRegisterFrameInfoListener {

        public abstract void frameDataInfo(int avChannel, byte[] data);

    }

    /**
     * The parameter is named avChannelIndex here but receives the same int the interface calls
     * avChannel; only order and types must match.
     */
    public static  class SimpleIRegisterFrameInfoListener implements IRegisterFrameInfoListener {
        @Override
        public void frameDataInfo(int avChannelIndex, byte[] data) {

        }
    }

    /**
     * Mixes per-channel responses, which receive the Camera and channel, with download callbacks
     * that carry only their result: a FaceInfo list, a progress int, or nothing on error.
     */
    public interface IRegisterRDTListener {
        public abstract void onInitRDTResp(Camera camera, int avChannel);

        public abstract void onCreateRDTResp(Camera camera, int avChannel);

        public abstract void onUploadResp(Camera camera, int avChannel);

        public abstract void onCreateExitRDTResp(Camera camera, int avChannel);

        public abstract void onDestroyRDTResp(Camera camera, int avChannel);

        public abstract void onConnectIOTCError(Camera camera, int avChannel);

        public abstract void onDownloadSuccess(List<FaceInfo> list);

        public abstract void onDownloadProgress(int progress);

        public abstract void onDownloadError();
    }

    /**
     * All nine methods are empty, so an unoverridden RDT response or download event is ignored.
     */
    public static class SimpleIRegisterRDTListener implements  IRegisterRDTListener {
        @Override
        public void onInitRDTResp(Camera camera, int avChannel) {

        }

        @Override
        public void onCreateRDTResp(Camera camera, int avChannel) {

        }

        @Override
        public void onUploadResp(Camera camera, int avChannel) {

        }

        @Override
        public void onCreateExitRDTResp(Camera camera, int avChannel) {

        }

        @Override
        public void onDestroyRDTResp(Camera camera, int avChannel) {

        }

        @Override
        public void onConnectIOTCError(Camera camera, int avChannel) {

        }

        @Override
        public void onDownloadSuccess(List<FaceInfo> list) {

        }

        @Override
        public void onDownloadProgress(int progress) {

        }

        @Override
        public void onDownloadError() {

        }
    }

    /**
     * onRecvVideoFrame gets one buffer with a frame number, rate and I-frame flag.
     * onReceiveVideoData instead gets a video buffer, a separate info buffer, a timestamp and an
     * encryption flag.
     */
    public interface IRegisterVideoDataListener {
        public abstract void onRecvVideoFrame(Camera camera, int avChannel, int curFrameRate,
                                              long frmNo, boolean bIFrame, byte[] data);
        
        public abstract void onRecvAudioData(Camera camera,
                                             int avChannel, int nFrameLen, long pts, byte[] pcmdata);

        public abstract void onReceiveVideoData(Camera camera,
                                                int avChannel, byte[] videoBuffer, byte[] infoBuffer, long ts,boolean isEncryptedByKy);
    }

    public static class SimpleIRegisterVideoDataListener implements  IRegisterVideoDataListener {
        @Override
        public void onRecvVideoFrame(Camera camera, int avChannel, int curFrameRate, long frmNo, boolean bIFrame, byte[] data) {

        }

        @Override
        public void onRecvAudioData(Camera camera, int avChannel, int nFrameLen, long pts, byte[] pcmdata) {

        }

        @Override
        public void onReceiveVideoData(Camera camera, int avChannel, byte[] videoBuffer, byte[] infoBuffer, long ts, boolean isEncryptedByKy) {

        }
    }

    public interface IRegisterIOTCListener {
        public abstract void receiveChannelInfo(Camera camera, int avChannel, int resultCode);

        public abstract void receiveSessionInfo(Camera camera, int resultCode);

        public abstract void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data);

        /**
         * jsonArry is paired with jsonLength, which gives how many entries to read; success_falg
         * is an int, not a boolean.
         */
        public abstract void receiveJsonIOCtrlData(Camera camera, int avChannel, String command, String jsonArry[], int jsonLength, int success_falg);

        public abstract void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int totalFramCount, int lostFrameCount);

        public abstract void receiveFrameData(Camera camera, int avChannel, int bmpWidth, int bmpHeight, boolean isIFrame);

        public abstract void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] frameData, int frameSize, int frameNo, byte[] frameInfo, boolean isIFrame, int codecId);

        public abstract void debugSessionInfo(Camera camera, int sessionId);

        public abstract void debugChannelInfo(Camera camera, int avChannel, int nChannelIndex);

        public abstract void debugIOCtrlData(Camera camera, int nChannelIndex, int avIOCtrlMsgType, int result, byte[] data);

        public abstract void retStartChannel(Camera camera, int channel, int result);

        /**
         * audioReceiving is a boxed Boolean and may be null, so an implementation that unboxes it
         * should test for null first.
         */
        public abstract void retStartListen(Camera camera, int avChannel, Boolean audioReceiving);

    }

    /**
     * Every one of the twelve callbacks is empty, so an implementer overrides only the events it
     * handles.
     */
    public static class SimpleIRegisterIOTCListener implements  IRegisterIOTCListener {
        @Override
        public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {

        }

        @Override
        public void receiveSessionInfo(Camera camera, int resultCode) {

        }

        @Override
        public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {

        }

        @Override
        public void receiveJsonIOCtrlData(Camera camera, int avChannel, String command, String[] jsonArry, int jsonLength, int success_falg) {

        }

        @Override
        public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int totalFramCount, int lostFrameCount) {

        }

        @Override
        public void receiveFrameData(Camera camera, int avChannel, int bmpWidth, int bmpHeight, boolean isIFrame) {

        }

        @Override
        public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] frameData, int frameSize, int frameNo, byte[] frameInfo, boolean isIFrame, int codecId) {

        }

        @Override
        public void debugSessionInfo(Camera camera, int sessionId) {

        }

        @Override
        public void debugChannelInfo(Camera camera, int avChannel, int nChannelIndex) {

        }

        @Override
        public void debugIOCtrlData(Camera camera, int nChannelIndex, int avIOCtrlMsgType, int result, byte[] data) {

        }

        @Override
        public void retStartChannel(Camera camera, int channel, int result) {

        }

        @Override
        public void retStartListen(Camera camera, int avChannel, Boolean audioReceiving) {

        }

    }




    public interface CameraListener {
        public void OnSnapshotComplete();
    }

    /**
     * No-op adapter for the single snapshot callback.
     */
    public static class SimpleCameraListener implements CameraListener{

        @Override
        public void OnSnapshotComplete() {

        }
    }

    /**
     * Has one method and no adapter, so implementers write it in full.
     */
    public interface OnPlaySuccessListener {
        public void onSuccess(int avChannel);
    }

    /**
     * monitorIsReady is marked abstract and the other two are not, but in an interface all three
     * are abstract alike.
     */
    public interface MonitorListener {
        public abstract void monitorIsReady(int avChannel, boolean bDefault);

        public void returnScaleLevel(float scaleLevel);

        public void OnClick();
    }

    public static class SimpleMonitorListener implements MonitorListener{

        @Override
        public void monitorIsReady(int avChannel, boolean bDefault) {

        }

        @Override
        public void returnScaleLevel(float scaleLevel) {

        }

        @Override
        public void OnClick() {

        }
    }

    /**
     * Reports one decode attempt per call, with flags for success, I-frame and the two video kinds
     * beside the timestamp.
     */
    public interface OnDecodeListener {
        void onDecodeResult(Camera camera, int avChannelIndex, int width, long timestamp, boolean isDecodeSuccess, boolean isIFrame,
                            boolean isKYVideo, boolean isNewVideo);
    }

    public static class SimpleOnDecodeListener implements OnDecodeListener {

        @Override
        public void onDecodeResult(Camera camera, int avChannelIndex, int width, long timestamp, boolean isDecodeSuccess, boolean isIFrame, boolean isKYVideo, boolean isNewVideo) {

        }
    }

    /**
     * Declared static, which a nested interface is in any case. With no adapter, every implementer
     * must supply this method.
     */
    public static interface OnDecoderYuvListener {
        void outputDecodeVideoYUVData(Camera camera, byte[] data, int width, int height, long timestamp, int frameNo);
    }

    /**
     * Same shape as the YUV listener plus an isIFrame flag.
     */
    public static interface OnDecoderRgbListener {
        void outputDecodeVideoRGBData(Camera camera, byte[] data, int width, int height, long timestamp, int frameNo,boolean isIFrame);

    }

    /**
     * Declared before OnAudioListener, which is legal for nested types. Its fourth parameter is
     * named size where the interface says AudioPlayType.
     */
    public static class SimpleOnAudioListener implements  OnAudioListener{
        @Override
        public void didRecvAudioOutput(byte[] data, int sampleRate, int audioDataBitsEncode) {

        }

        @Override
        public void didSendAudioOutput(byte[] data, int sampleRate, int audioDataBitsEncode, int size) {

        }
    }

    public interface OnAudioListener {

        public void didRecvAudioOutput(byte[] data, int sampleRate, int audioDataBitsEncode);

        public void didSendAudioOutput(byte[] data, int sampleRate, int audioDataBitsEncode,
                                       int AudioPlayType);

    }

    /**
     * Receives a TextureView for setup rather than frame data.
     */
    public interface OnDisplayYuvListener {
        public void displayYUV420pDataInit(TextureView textureView);
    }

    /**
     * TK_DecodeVideoFramInfo passes separate totals and lengths for I, P and B frames, with
     * isNewVideo as an int, while TK_UpdateDecodedSuccess reports the new-video case as a boolean.
     */
    public interface KYSDKListener {
        public void TK_ReceiveFrameData(Camera camera, int avChannel, byte[] videoBuffer, byte[] reserved2);

        public void TK_DecodeVideoFramInfo(String carryData, int frameRate, int iFrameTotal, int pFrameTotal, int bFrameTotal,
                                           int iFrameLength, int pFrameLength, int bFrameLength, int rotateVideo, int decodeWay , int isNewVideo , boolean saveMp4);

        public void TK_UpdateDecodedSuccess(Camera camera, int avChannel, boolean iFrame, boolean decodeNewVideo , boolean privaryModify);

        public void TK_ReceiveAudioData(Camera camera, int avChannel, byte[] pcm, byte[] info);
    }

    /**
     * Empty bodies, so a subclass may override any subset of the four callbacks.
     */
    public static class SimpleKYSDKListener implements KYSDKListener {
        @Override
        public void TK_ReceiveFrameData(Camera camera, int avChannel, byte[] videoBuffer, byte[] reserved2) {

        }

        @Override
        public void TK_DecodeVideoFramInfo(String carryData, int frameRate, int iFrameTotal, int pFrameTotal, int bFrameTotal, int iFrameLength, int pFrameLength, int bFrameLength, int rotateVideo, int decodeWay, int isNewVideo, boolean saveMp4) {

        }

        @Override
        public void TK_UpdateDecodedSuccess(Camera camera, int avChannel, boolean iFrame, boolean decodeNewVideo, boolean privaryModify) {

        }

        @Override
        public void TK_ReceiveAudioData(Camera camera, int avChannel, byte[] pcm, byte[] info) {

        }
    }
}
