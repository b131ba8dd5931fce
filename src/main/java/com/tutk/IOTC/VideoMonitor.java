/*
 * Renders one camera channel into a TextureView, either by hardware-decoding queued compressed
 * frames or by drawing YUV420p buffers through FFmpeg. Attaching a camera registers an IOTC
 * listener and a snapshot callback. Once the camera is attached and the surface texture is
 * available, the view hands itself to the camera through setTextureView. Compressed frames for the
 * attached channel arrive in receiveFrameDataForMediaCodec. After a surface or decoder reset, the
 * first such frame picks a MIME type and starts a MediaCodecHolder and a MediaDecodeThread; every
 * frame is then appended to mFrmList, which pollFrame drains under the view's lock. stopDecode
 * tears this down so the next frame sets decoding up again, and snapshots copy the view's pixels
 * into a JPEG file.
 */
package com.tutk.IOTC;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.ffmpeg.FFmpeg;
import com.tutk.utils.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;

public class VideoMonitor extends TextureView {
    private final String logTag = "VideoMonitor";
    /**
     * startAVFilter stores a filter request in these three fields. It is applied to the FFmpeg
     * renderer on the next YUV frame once that renderer exists, and avFilterPending is cleared
     * when it is applied.
     */
    private String filterCmd;
    private boolean avFilterFlag;
    private boolean avFilterPending;
    /**
     * Created by the first TK_displayYUV420pData call and bound to the view's current
     * SurfaceTexture.
     */
    private FFmpeg ffmpeg;

    /**
     * -1 means no channel. receiveFrameDataForMediaCodec drops frames whose channel differs, so
     * resetting this to -1 on detach or surface destruction stops queuing.
     */
    private int avChannel = -1;
    private Camera camera;
    private int counter = 0;
    private Context context;
    private InterfaceCtrl.OnDecodeListener decodeListener;
    private MediaDecodeThread decodeThread;
    private InterfaceCtrl.OnDisplayYuvListener displayYuvListener;
    private Handler handler;

    private InterfaceCtrl.SimpleIRegisterIOTCListener iotcListener;

    /**
     * Set by the software-path callback receiveFrameData and cleared when hardware decoding
     * starts. saveSnapshot reads it to decide whether a known video size is required.
     */
    private boolean runSoftwareDecode;
    /**
     * Becomes true on the first software-path frame or through setStartDecode, and snapshots are
     * refused until then.
     */
    private boolean startDecode;

    private boolean surfaceDestroyed;
    private TextureView.SurfaceTextureListener surfaceListener;
    /**
     * When true, the next compressed frame on the channel picks a MIME type and starts hardware
     * decoding. Surface creation and stopDecode set it; setup for a supported codec clears it.
     */
    private boolean mediaDecodeInitPending;
    private MediaCodecHolder mediaDecoder;
    private ScaleGestureListener scaleGestureListener;

    private InterfaceCtrl.SimpleOnDecodeListener simpleOnDecodeListener;
    private InterfaceCtrl.SimpleMonitorListener simpleMonitorListener;
    private byte[] uPlane;
    /**
     * FIFO of received compressed frames. addFrame appends and pollFrame removes from the front,
     * and startMediaDecode and stopDecode clear it, all synchronized on this view.
     */
    public volatile LinkedList<AVFrame> mFrmList;

    /**
     * Defaults to true and is only stored here, read through getPTZ and written through setPTZ.
     */
    private boolean ptz = true;

    /**
     * Whichever runs second, this method or onSurfaceTextureAvailable, calls
     * camera.setTextureView, because both require viewAvailable and cameraAttached. The camera's
     * decode listeners replace the view's only when they are non-null, so listeners set earlier
     * stay if the camera has none.
     */
    public void TK_attachCamera(Camera camera, int avChannel) {
        this.avChannel = avChannel;
        this.camera = camera;
        this.camera.TK_registerIOTCListener(this.iotcListener);
        this.camera.registerHardSnapshot(this.hardSnapshotCallback, this.avChannel);
        if (this.camera.getSimpleDecodeListener() != null)
            this.simpleOnDecodeListener = this.camera.getSimpleDecodeListener();
        if (this.camera.getDecodeListener() != null)
            this.decodeListener = this.camera.getDecodeListener();
        this.cameraAttached = true;
        LogUtils.I(logTag, "2 - isViewAvailable = " + this.viewAvailable + ", isAttachCamera = " + this.cameraAttached + ", mCamera = " + this.camera);
        if ((this.viewAvailable) && (this.cameraAttached)) {
            this.camera.setTextureView(this, avChannel);
            LogUtils.I(logTag, "2 - 设置TextureView");
        }
        if (this.scaleGestureListener != null) {
            this.scaleGestureListener.attachCamera(this.camera, avChannel);
        }
    }

    /**
     * Expects packed I420: a width*height Y plane followed by U and V planes of width*height/4
     * each, so a 640x480 frame needs 460800 bytes. The first call only creates the FFmpeg renderer
     * on the current SurfaceTexture and draws nothing. Later calls apply any pending filter, split
     * the planes and render.
     */
    public void TK_displayYUV420pData(byte[] data, int width, int height) {
        if ((data == null) || (width <= 0) || (height <= 0)) {
            return;
        }
        LogUtils.I(logTag, "---渲染YUV数据---");
        if (this.ffmpeg == null) {
            this.ffmpeg = new FFmpeg();
            this.ffmpeg.initDecodeVideo(0);
            this.ffmpeg.setSurface(new Surface(getSurfaceTexture()));
        } else {
            // Applying the filter here lets a filter requested before the renderer existed take
            // effect on the first rendered frame after that.
            if (this.avFilterPending) {
                this.avFilterPending = false;
                this.ffmpeg.startAVFilter(this.filterCmd, this.avFilterFlag);
            }
            if ((data != null) && (width > 0) && (height > 0)) {
                // Allocates new plane arrays on every frame, sized from this frame's dimensions.
                splitYuvPlanes(data, width, height);
                if (this.yPlane != null && this.uPlane != null && this.vPlane != null) {
                    if (this.ffmpeg != null) {
                        this.ffmpeg.renderFrame(this.yPlane, this.uPlane, this.vPlane, width, height, false);
                    }
                }
            }
        }
    }

    public void TK_setMonitorListener(InterfaceCtrl.SimpleMonitorListener simpleMonitorListener) {
        this.simpleMonitorListener = simpleMonitorListener;
    }

    protected boolean getPTZ() {
        return this.ptz;
    }

    protected InterfaceCtrl.SimpleMonitorListener getSimpleMonitorListener() {
        return this.simpleMonitorListener;
    }

    protected InterfaceCtrl.SimpleOnDecodeListener getSimpleOnDecodeListener() {
        return this.simpleOnDecodeListener;
    }

    public int getVideoHeight() {
        return this.videoHeight;
    }

    public int getVideoWidth() {
        return this.videoWidth;
    }

    protected int getmAVChannel() {
        return this.avChannel;
    }

    protected Camera getmCamera() {
        return this.camera;
    }

    protected InterfaceCtrl.OnDecodeListener getmDecodeListener() {
        return this.decodeListener;
    }

    protected LinkedList<AVFrame> getmFrmList() {
        return this.mFrmList;
    }

    protected String getmMimeType() {
        return this.mimeType;
    }

    public boolean isRunSoftwareDecode() {
        return this.runSoftwareDecode;
    }

    public boolean isStartDecode() {
        return this.startDecode;
    }

    public boolean isSurfaceDestroyed() {
        return this.surfaceDestroyed;
    }

    public void scaleReset() {
        if (this.scaleGestureListener != null)
            this.scaleGestureListener.reset();
    }

    public void setPTZ(boolean ptz) {
        this.ptz = ptz;
    }

    public void setStartDecode(boolean startDecode) {
        this.startDecode = startDecode;
    }

    protected void setSurfaceDestroyed(boolean surfaceDestroyed) {
        this.surfaceDestroyed = surfaceDestroyed;
    }

    /**
     * Requests a redraw after passing the new transform to the TextureView.
     */
    public void setTransform(Matrix matrix) {
        super.setTransform(matrix);
        invalidate();
    }

    protected void setVideoHeight(int videoHeight) {
        this.videoHeight = videoHeight;
    }

    protected void setVideoWidth(int videoWidth) {
        this.videoWidth = videoWidth;
    }

    protected void setmDecodeListener(InterfaceCtrl.OnDecodeListener decodeListener) {
        this.decodeListener = decodeListener;
    }

    /**
     * Only records the request. It takes effect on the next TK_displayYUV420pData call once the
     * FFmpeg renderer exists.
     */
    public void startAVFilter(String filterCmd, boolean avFilterFlag) {
        this.filterCmd = filterCmd;
        this.avFilterFlag = avFilterFlag;
        this.avFilterPending = true;
        LogUtils.I("tutk_ffmpeg", " TK_startAVFilter   VideoMonitor   startAVFilter   cmdFilter:" + this.filterCmd);
    }

    /**
     * Shares this view's lock with pollFrame, stopDecode and startMediaDecode, so an append does
     * not interleave with those methods' queue access.
     */
    protected synchronized void addFrame(AVFrame frame) {
        this.mFrmList.addLast(frame);
    }


    /**
     * Captures the current view content scaled to the requested size and writes it as JPEG, always
     * adding it to the media store. Decoding must have started. The hardware path also needs a
     * known video size. If maxSize is 0 or less, Camera.DEFAULT_BITMAP_PIXELS is used as the size
     * limit.
     */
    protected boolean saveSnapshot(String path, long maxSize, int width, int height) {
        long startTime = System.currentTimeMillis();
        Bitmap viewBitmap;
        int bitmapWidth;
        int bitmapHeight;
        // Both branches capture the view into a fresh width x height ARGB_8888 bitmap. The
        // hardware branch also needs a positive video size from setVideoWidth and setVideoHeight.
        if (this.isRunSoftwareDecode()) {
            if ((width <= 0) || (height <= 0) || !startDecode) {
                LogUtils.E(this.logTag, "saveImage error resolutionWidth or resolutionHeight <= 0, isStartDecode = " + startDecode);
                return false;
            }
            viewBitmap = getBitmap(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
            bitmapWidth = viewBitmap.getWidth();
            bitmapHeight = viewBitmap.getHeight();
        } else {
            if ((getVideoWidth() <= 0) || (getVideoHeight() <= 0) || (width <= 0) || (height <= 0) || !startDecode) {
                LogUtils.E(this.logTag, "saveImage error resolutionWidth or resolutionHeight <= 0, run hard decode, isStartDecode = " + startDecode);
                return false;
            }
            viewBitmap = getBitmap(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
            bitmapWidth = viewBitmap.getWidth();
            bitmapHeight = viewBitmap.getHeight();
        }

        if ((bitmapWidth <= 0) || (bitmapHeight <= 0)) {
            LogUtils.E("VideoMonitor", "saveImage error width or height <= 0");
            return false;
        }
        Matrix matrix = new Matrix();
        // The factors map the captured bitmap onto width x height. For example, a 1280-pixel-wide
        // capture with 640 requested gives an x factor of 0.5.
        matrix.postScale((float) width / bitmapWidth, (float) height / bitmapHeight);
        Bitmap scaledBitmap = Bitmap.createBitmap(viewBitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, true);
        File file = new File(path);
        if (file.exists())
            file.delete();
        try {
            FileOutputStream out = new FileOutputStream(file);
            long sizeLimit;
            float quality;
            if (maxSize <= 0L)
                sizeLimit = Camera.DEFAULT_BITMAP_PIXELS;
            else
                sizeLimit = maxSize;
            quality = 100.0F;
            // 逐步降低JPEG质量，直到预估大小不超过上限
            while ((scaledBitmap.getByteCount() * (quality / 100.0F) > sizeLimit) && (quality != 10.0F)) {
                // Example: 640x360 ARGB_8888 is 921600 bytes. With a 200000 limit, quality 25
                // estimates 230400, which is still over, so the loop stops at 20 (184320). Quality
                // never drops below 10, even when the estimate stays over the limit.
                quality -= 5.0F;
            }
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, (int) quality, out);
            out.flush();
            out.close();
            LogUtils.I("VideoMonitor", "saveImage: path = " + path + " spent = " + (System.currentTimeMillis() - startTime) + " quality = " + quality);
            // Unlike the five-argument overload, this one always registers the file with the media
            // store.
            addToMediaStore(path);
            return true;
        } catch (IOException e) {
            LogUtils.E("VideoMonitor", e.toString());
            return false;
        } finally {
            if ((scaledBitmap != null) && (!scaledBitmap.isRecycled()))
                scaledBitmap.recycle();
            if (!viewBitmap.isRecycled())
                viewBitmap.recycle();
        }
    }

    /**
     * 方法说明 :  截图
     * path    : 截图文件路径
     * maxSize : 最大截图文件大小字节
     * width : 截图宽度
     * height : 截图高度
     * addMediaStore  : true  ， 添加到系统媒体库。{@link MediaStore}
     */
    protected boolean saveSnapshot(String path, long maxSize, int width, int height, boolean addMediaStore) {
        long startTime = System.currentTimeMillis();
        Bitmap viewBitmap;
        int bitmapWidth;
        int bitmapHeight;
        if (this.isRunSoftwareDecode()) {
            if ((width <= 0) || (height <= 0) || !startDecode) {
                LogUtils.E(this.logTag, "saveImage error resolutionWidth or resolutionHeight <= 0, isStartDecode = " + startDecode);
                return false;
            }
            // RGB_565 uses 2 bytes per pixel, half of ARGB_8888, so the same limit allows higher
            // quality. For 640x360 the byte count is 460800, and a 200000 limit stops at quality
            // 40 (184320).
            viewBitmap = getBitmap(Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565));
            bitmapWidth = viewBitmap.getWidth();
            bitmapHeight = viewBitmap.getHeight();
        } else {
            if ((getVideoWidth() <= 0) || (getVideoHeight() <= 0) || (width <= 0) || (height <= 0) || !startDecode) {
                LogUtils.E(this.logTag, "saveImage error resolutionWidth or resolutionHeight <= 0, run hard decode, isStartDecode = " + startDecode);
                return false;
            }
            viewBitmap = getBitmap(Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565));
            bitmapWidth = viewBitmap.getWidth();
            bitmapHeight = viewBitmap.getHeight();
        }

        if ((bitmapWidth <= 0) || (bitmapHeight <= 0)) {
            LogUtils.E("VideoMonitor", "saveImage error width or height <= 0");
            return false;
        }
        Matrix matrix = new Matrix();
        matrix.postScale((float) width / bitmapWidth, (float) height / bitmapHeight);
        Bitmap scaledBitmap = Bitmap.createBitmap(viewBitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, true);
        File file = new File(path);
        if (file.exists())
            file.delete();
        try {
            FileOutputStream out = new FileOutputStream(file);
            long sizeLimit;
            float quality;
            if (maxSize <= 0L)
                sizeLimit = Camera.DEFAULT_BITMAP_PIXELS;
            else
                sizeLimit = maxSize;
            quality = 100.0F;
            // 逐步降低JPEG质量，直到预估大小不超过上限
            while ((scaledBitmap.getByteCount() * (quality / 100.0F) > sizeLimit) && (quality != 10.0F)) {
                quality -= 5.0F;
            }
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, (int) quality, out);
            out.flush();
            out.close();
            LogUtils.I("VideoMonitor", "saveImage: path = " + path + " spent = " + (System.currentTimeMillis() - startTime) + " quality = " + quality);
            // The caller can skip media-store registration here, which the four-argument overload
            // cannot.
            if (addMediaStore) {
                addToMediaStore(path);
            }
            return true;
        } catch (IOException e) {
            LogUtils.E("VideoMonitor", e.toString());
            return false;
        } finally {
            if ((scaledBitmap != null) && (!scaledBitmap.isRecycled()))
                scaledBitmap.recycle();
            if (!viewBitmap.isRecycled())
                viewBitmap.recycle();
        }
    }


    /**
     * 方法说明 :  将照片文件添加到系统的照片媒体库。
     * filePath : 照片文件路径
     */
    private void addToMediaStore(String filePath) {
        // Without a context there is no ContentResolver, so the file stays on disk but is not
        // registered. initView sets the context in every constructor.
        if (context == null) {
            return;
        }

        ContentValues values = new ContentValues();
        // The entry points at the file saveSnapshot has just written, through the DATA column.
        values.put(MediaStore.Images.Media.DATA, filePath);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

        // Android 10及以上版本设置相对路径
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM);
        }

        context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Returns null on an empty queue instead of throwing, so a consumer can poll repeatedly.
     */
    protected synchronized AVFrame pollFrame() {
        if (this.mFrmList.size() == 0)
            return null;
        return this.mFrmList.removeFirst();
    }

    /**
     * Waits at most 500 ms for the decode thread, then drops the reference whether or not it has
     * ended. Releasing mediaDecoder and setting mediaDecodeInitPending makes the next compressed
     * frame configure and start decoding again. Clearing the queue discards frames meant for the
     * old decoder, and resetting monitorReady lets the software path report readiness again.
     */
    protected synchronized void stopDecode() {
        if (this.decodeThread != null) {
            this.decodeThread.stopDecoding();
            try {
                this.decodeThread.join(500L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            this.decodeThread = null;
        }
        this.monitorReady = false;
        this.mediaDecoder.release();
        this.mediaDecodeInitPending = true;
        this.mFrmList.clear();
    }

    /**
     * Stops the stream, tears down decoding and schedules a restart one second later. The delayed
     * task hands the view back to the camera only if it is still available and attached, but calls
     * startShowAsync either way.
     */
    protected void restartStream() {
        if ((this.camera == null) && (this.avChannel == -1))
            return;
        this.camera.stopShowAsync(this.avChannel, false);
        stopDecode();
        this.monitorReady = false;
        // The handler was created in the constructor, so the task runs on the thread that built
        // the view.
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if ((viewAvailable) && (cameraAttached)) {
                    camera.setTextureView(VideoMonitor.this, avChannel);
                }
                camera.startShowAsync(avChannel, false, false, true, false);
            }
        }, 1000L);
    }

    /**
     * Runs last in each constructor, after surfaceListener is built, so the listener registered
     * here is non-null. It also replaces the null mediaDecoder and scaleGestureListener set
     * earlier in the constructor.
     */
    private void initView(Context context) {
        this.context = context;
        this.scaleGestureListener = new ScaleGestureListener(context, this);
        setOnTouchListener(this.scaleGestureListener);
        setSurfaceTextureListener(this.surfaceListener);
        this.mediaDecoder = new MediaCodecHolder();
    }

    private byte[] yPlane;
    private byte[] vPlane;
    private InterfaceCtrl.OnDecoderYuvListener onDecoderYuvListener;

    /**
     * Integer division drops remainders: 641x480 gives ySize 307680 and uvSize 76920. data must
     * hold at least ySize + 2*uvSize bytes, or System.arraycopy throws IndexOutOfBoundsException.
     */
    private void splitYuvPlanes(byte[] data, int width, int height) {
        int ySize = width * height;
        int uvSize = ySize / 4;
        yPlane = new byte[ySize];
        uPlane = new byte[uvSize];
        vPlane = new byte[uvSize];

        System.arraycopy(data, 0, yPlane, 0, ySize);
        System.arraycopy(data, ySize, uPlane, 0, uvSize);
        System.arraycopy(data, ySize + uvSize, vPlane, 0, uvSize);
    }

    /**
     * Both constructors set the same state and build the same listeners; only the super call
     * differs.
     */
    public VideoMonitor(Context context) {
        super(context);
        this.decodeThread = null;
        this.handler = new Handler();
        this.mediaDecodeInitPending = false;
        this.startDecode = false;
        this.surfaceDestroyed = false;
        this.runSoftwareDecode = false;
        this.displayYuvListener = null;
        this.simpleOnDecodeListener = null;
        this.simpleMonitorListener = null;
        this.ffmpeg = null;
        this.avFilterFlag = false;
        this.avFilterPending = false;
        this.mFrmList = new LinkedList<>();
        this.mimeAvc = "video/avc";
        this.mimeMpeg4 = "video/mp4v-es";
        this.mimeHevc = "video/hevc";
        this.mimeMjpeg = "video/mjpeg";
        this.mimeVp8 = "video/x-vnd.on2.vp8";
        this.mimeVp9 = "video/x-vnd.on2.vp9";
        this.mimeType = "video/avc";
        // Stays null only until initView assigns a new MediaCodecHolder at the end of the
        // constructor.
        this.mediaDecoder = null;
        this.decodeListener = null;
        this.scaleGestureListener = null;
        this.videoWidth = 0;
        this.videoHeight = 0;
        this.surfaceListener = new TextureView.SurfaceTextureListener() {
            // Each new texture gets a new Surface for the decoder and sets mediaDecodeInitPending,
            // so the next frame configures decoding on this Surface.
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                LogUtils.I(VideoMonitor.this.logTag, "surfaceCreated  isAttachCamera:" + VideoMonitor.this.cameraAttached + "  isViewAvailable:" + VideoMonitor.this.viewAvailable + "  mAVChannel:" + VideoMonitor.this.avChannel);
                VideoMonitor.this.viewAvailable = true;
                VideoMonitor.this.surface = new Surface(VideoMonitor.this.getSurfaceTexture());
                VideoMonitor.this.mediaDecodeInitPending = true;
                VideoMonitor.this.surfaceDestroyed = false;
                LogUtils.I(VideoMonitor.this.logTag, "1 - isViewAvailable = " + VideoMonitor.this.viewAvailable + ", isAttachCamera = " + VideoMonitor.this.cameraAttached + ", mCamera = " + VideoMonitor.this.camera);
                if ((VideoMonitor.this.viewAvailable) && (VideoMonitor.this.cameraAttached) && (VideoMonitor.this.camera != null)) {
                    VideoMonitor.this.camera.setTextureView(VideoMonitor.this, VideoMonitor.this.avChannel);
                    LogUtils.I(VideoMonitor.this.logTag, "1 - 设置TextureView");
                }

            }

            // The decoder's Surface is released here, and returning true lets the view release the
            // SurfaceTexture. Resetting avChannel drops any frames that arrive afterwards.
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                LogUtils.I(VideoMonitor.this.logTag, "surfaceDestroyed  mAVChannel:" + VideoMonitor.this.avChannel);
                VideoMonitor.this.stopDecode();
                VideoMonitor.this.surface.release();
                VideoMonitor.this.surfaceDestroyed = true;
                VideoMonitor.this.avChannel = -1;
                return true;
            }

            // A size change triggers nothing here; decoding keeps the same Surface.
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

            }

            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
            }
        };
        this.cameraAttached = false;
        this.viewAvailable = false;
        this.onDecoderYuvListener = null;
        // TK_attachCamera registers this callback for the channel, which lets the camera request
        // snapshots through either saveSnapshot overload.
        this.hardSnapshotCallback = new IHardSnapshot() {
            public boolean hardSnapshot(String path, long maxSize, int width, int height) {
                return VideoMonitor.this.saveSnapshot(path, maxSize, width, height);
            }

            public boolean hardSnapshot(String path, long maxSize, int width, int height, boolean addMediaStore) {
                return VideoMonitor.this.saveSnapshot(path, maxSize, width, height, addMediaStore);
            }
        };
        // frameCountWindow counts frames in the current window of fpsWindowMs (2000 ms), and
        // lastFrameCount keeps the count from the last completed window.
        this.frameCountWindow = 0;
        this.lastFrameCount = 0;
        this.fpsWindowMs = 2000;
        this.monitorReady = false;
        this.iotcListener = new InterfaceCtrl.SimpleIRegisterIOTCListener() {
            // Software-path callback that checks no channel. It marks software decoding as running
            // and started, and calls monitorIsReady once until stopDecode or restartStream resets
            // monitorReady.
            public void receiveFrameData(Camera camera, int channel, int bmpWidth, int bmpHeight, boolean isIFrame) {
                if (!VideoMonitor.this.runSoftwareDecode)
                    VideoMonitor.this.runSoftwareDecode = true;
                if (!VideoMonitor.this.startDecode)
                    VideoMonitor.this.startDecode = true;
                if (!VideoMonitor.this.monitorReady) {
                    VideoMonitor.this.monitorReady = true;
                    if (VideoMonitor.this.getSimpleMonitorListener() != null)
                        VideoMonitor.this.getSimpleMonitorListener().monitorIsReady(VideoMonitor.this.getmAVChannel(), true);
                }
            }

            public void receiveFrameDataForMediaCodec(Camera camera, int channel, byte[] frameData, int frameSize, int frameNo, byte[] frameInfo, boolean isIFrame, int codecId) {
                // Frames for another channel are dropped before queuing. So is every frame after
                // detach or surface destruction, since both set avChannel to -1.
                if (VideoMonitor.this.avChannel != channel) {
                    LogUtils.E("VideoMonitor", "[receiveFrameDataForMediaCodec]-mAvChannel != avChannel UID: " + camera.getDevUID() + ", this.mAvChannel: " + VideoMonitor.this.avChannel + ", avChannel:" + channel);
                    return;
                }
                if (VideoMonitor.this.mediaDecodeInitPending) {
                    // 根据编码类型选择硬解格式，部分编码类型需要重启视频流
                    switch (codecId) {
                        // Codec ids 76, 79, 81 and 82 restart the stream and drop this frame.
                        // stopDecode inside restartStream leaves mediaDecodeInitPending true, so
                        // the next frame runs this choice again. Only 80 selects HEVC, and any
                        // other id falls back to AVC.
                        case 76:
                            restartStream();
                            return;
                        case 79:
                            restartStream();
                            return;
                        case 80:
                            VideoMonitor.this.mimeType = "video/hevc";
                            break;
                        case 81:
                            restartStream();
                            return;
                        case 82:
                            restartStream();
                            return;
                        default:
                            VideoMonitor.this.mimeType = "video/avc";

                    }
                    // Cleared only after a supported codec is chosen, so later frames skip this
                    // setup.
                    VideoMonitor.this.mediaDecodeInitPending = false;
                    VideoMonitor.this.runSoftwareDecode = false;
                    // startMediaDecode clears the queue, and this frame is queued afterwards, so
                    // it becomes the first entry in the fresh queue.
                    VideoMonitor.this.startMediaDecode();
                }
                // lastFpsTime starts at 0, so the first frame closes an empty window. After that,
                // lastFrameCount holds the count from each window longer than 2000 ms, about 60 at
                // 30 fps.
                if (System.currentTimeMillis() - lastFpsTime > fpsWindowMs) {
                    lastFrameCount = frameCountWindow;
                    frameCountWindow = 0;
                    lastFpsTime = System.currentTimeMillis();
                }

                frameCountWindow++;
                AVFrame frame = new AVFrame(frameNo, (byte) 0, frameInfo, frameData, frameSize);
                frame.receiveTime = System.currentTimeMillis();
                VideoMonitor.this.addFrame(frame);
            }
        };
        initView(context);
    }

    /**
     * Used when the view is inflated from XML with attributes; its setup matches the
     * single-argument constructor.
     */
    public VideoMonitor(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.decodeThread = null;
        this.handler = new Handler();
        this.mediaDecodeInitPending = false;
        this.startDecode = false;
        this.surfaceDestroyed = false;
        this.runSoftwareDecode = false;
        this.displayYuvListener = null;
        this.simpleOnDecodeListener = null;
        this.simpleMonitorListener = null;
        this.ffmpeg = null;
        this.avFilterFlag = false;
        this.avFilterPending = false;
        this.mFrmList = new LinkedList<>();
        this.mimeAvc = "video/avc";
        this.mimeMpeg4 = "video/mp4v-es";
        this.mimeHevc = "video/hevc";
        this.mimeMjpeg = "video/mjpeg";
        this.mimeVp8 = "video/x-vnd.on2.vp8";
        this.mimeVp9 = "video/x-vnd.on2.vp9";
        this.mimeType = "video/avc";
        this.mediaDecoder = null;
        this.decodeListener = null;
        this.scaleGestureListener = null;
        this.videoWidth = 0;
        this.videoHeight = 0;
        this.surfaceListener = new TextureView.SurfaceTextureListener() {
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                LogUtils.I(VideoMonitor.this.logTag, "surfaceCreated  isAttachCamera:" + VideoMonitor.this.cameraAttached + "  isViewAvailable:" + VideoMonitor.this.viewAvailable + "  mAVChannel:" + VideoMonitor.this.avChannel);
                VideoMonitor.this.viewAvailable = true;
                VideoMonitor.this.surface = new Surface(VideoMonitor.this.getSurfaceTexture());
                VideoMonitor.this.mediaDecodeInitPending = true;
                VideoMonitor.this.surfaceDestroyed = false;
                LogUtils.I(VideoMonitor.this.logTag, "1 - isViewAvailable = " + VideoMonitor.this.viewAvailable + ", isAttachCamera = " + VideoMonitor.this.cameraAttached + ", mCamera = " + VideoMonitor.this.camera);
                if ((VideoMonitor.this.viewAvailable) && (VideoMonitor.this.cameraAttached) && (VideoMonitor.this.camera != null)) {
                    VideoMonitor.this.camera.setTextureView(VideoMonitor.this, VideoMonitor.this.avChannel);
                    LogUtils.I(VideoMonitor.this.logTag, "1 - 设置TextureView");
                }

            }

            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                LogUtils.I(VideoMonitor.this.logTag, "surfaceDestroyed  mAVChannel:" + VideoMonitor.this.avChannel);
                VideoMonitor.this.stopDecode();
                VideoMonitor.this.surface.release();
                VideoMonitor.this.surfaceDestroyed = true;
                VideoMonitor.this.avChannel = -1;
                return true;
            }

            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

            }

            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
            }
        };
        this.cameraAttached = false;
        this.viewAvailable = false;
        this.onDecoderYuvListener = null;
        this.hardSnapshotCallback = new IHardSnapshot() {
            public boolean hardSnapshot(String path, long maxSize, int width, int height) {
                return VideoMonitor.this.saveSnapshot(path, maxSize, width, height);
            }

            public boolean hardSnapshot(String path, long maxSize, int width, int height, boolean addMediaStore) {
                return VideoMonitor.this.saveSnapshot(path, maxSize, width, height, addMediaStore);
            }
        };

        this.frameCountWindow = 0;
        this.lastFrameCount = 0;
        this.fpsWindowMs = 2000;
        this.monitorReady = false;
        this.iotcListener = new InterfaceCtrl.SimpleIRegisterIOTCListener() {
            public void receiveFrameData(Camera camera, int channel, int bmpWidth, int bmpHeight, boolean isIFrame) {
                if (!VideoMonitor.this.runSoftwareDecode)
                    VideoMonitor.this.runSoftwareDecode = true;
                if (!VideoMonitor.this.startDecode)
                    VideoMonitor.this.startDecode = true;
                if (!VideoMonitor.this.monitorReady) {
                    VideoMonitor.this.monitorReady = true;
                    if (VideoMonitor.this.getSimpleMonitorListener() != null)
                        VideoMonitor.this.getSimpleMonitorListener().monitorIsReady(VideoMonitor.this.getmAVChannel(), true);
                }
            }

            public void receiveFrameDataForMediaCodec(Camera camera, int channel, byte[] frameData, int frameSize, int frameNo, byte[] frameInfo, boolean isIFrame, int codecId) {
                if (avChannel != channel) {
                    LogUtils.E("VideoMonitor", "[receiveFrameDataForMediaCodec]-mAvChannel != avChannel UID: " + camera.getDevUID() + ", this.mAvChannel: " + avChannel + ", avChannel:" + channel);
                    return;
                }
                if (mediaDecodeInitPending) {
                    // 根据编码类型选择硬解格式，部分编码类型需要重启视频流
                    switch (codecId) {
                        // Makes the same codec choice as the other constructor, but reads the MIME
                        // constant fields instead of literals with the same values.
                        case 76:
                            restartStream();
                            return;
                        case 79:
                            restartStream();
                            return;
                        case 80:
                            mimeType = mimeHevc;
                            break;
                        case 81:
                            restartStream();
                            return;
                        case 82:
                            restartStream();
                            return;
                        default:
                            mimeType = mimeAvc;
                    }
                    mediaDecodeInitPending = false;
                    runSoftwareDecode = false;
                    startMediaDecode();
                }
                if (System.currentTimeMillis() - lastFpsTime > fpsWindowMs) {
                    lastFrameCount = frameCountWindow;
                    frameCountWindow = 0;
                    lastFpsTime = System.currentTimeMillis();
                }

                frameCountWindow++;
                AVFrame frame = new AVFrame(frameNo, (byte) 0, frameInfo, frameData, frameSize);
                frame.receiveTime = System.currentTimeMillis();
                addFrame(frame);
            }
        };
        initView(context);
    }


    /**
     * Returns before configuring anything while the surface is destroyed; the caller has already
     * cleared mediaDecodeInitPending by then.
     */
    private synchronized void startMediaDecode() {
        if (isSurfaceDestroyed())
            return;
        LogUtils.I("VideoMonitor", "[mediaDecodeInit]");
        InterfaceCtrl.OnDecoderRgbListener rgbListener = null;
        InterfaceCtrl.OnDecoderYuvListener yuvListener = null;
        if (camera != null) {
            // Each loop keeps only the last listener in the camera's list. Only whether such a
            // listener exists affects the configuration below.
            for (int i = 0; i < camera.getYuvListeners().size(); i++) {
                yuvListener = camera.getYuvListeners().get(i);
                LogUtils.I("VideoMonitor", "---硬解 onDecoderYuvListener---" + yuvListener);
            }
        }
        if (camera  != null) {
            for (int j = 0; j < camera.getRgbListeners().size(); j++) {
                rgbListener = camera.getRgbListeners().get(j);
                LogUtils.I("VideoMonitor", "---硬解 onDecoderRgbListener---" + rgbListener);
            }
        }
        // An RGB listener takes precedence over a YUV one. The third argument is true only for YUV
        // alone, the fourth only when an RGB listener exists, and both are false when there is
        // neither.
        if (rgbListener != null) {
            this.mediaDecoder.configure(this.mimeType, this.surface, false, true, this);
        } else if (yuvListener != null) {
            this.mediaDecoder.configure(this.mimeType, this.surface, true, false, this);
        } else {
            this.mediaDecoder.configure(this.mimeType, this.surface, false, false, this);
        }


        // Discards any frames queued before this decoder existed.
        if (this.mFrmList != null)
            this.mFrmList.clear();

        this.decodeThread = new MediaDecodeThread(this, this.mediaDecoder);
        this.decodeThread.start();

        runSoftwareDecode = false;
    }


    private boolean cameraAttached;
    /**
     * Both stay 0 until set through setVideoWidth and setVideoHeight, and the hardware snapshot
     * path requires both to be positive.
     */
    private int videoWidth;
    private int videoHeight;
    private boolean viewAvailable;
    private IHardSnapshot hardSnapshotCallback;
    private long lastFpsTime;
    private int frameCountWindow;
    private int lastFrameCount;
    private final int fpsWindowMs;
    private boolean monitorReady;
    /**
     * Created for each SurfaceTexture in onSurfaceTextureAvailable, released on destruction, and
     * passed to mediaDecoder.configure.
     */
    private Surface surface;

    private final String mimeAvc;
    private final String mimeMpeg4;
    private final String mimeHevc;
    private final String mimeMjpeg;
    private final String mimeVp8;
    private final String mimeVp9;
    private String mimeType;

    /**
     * Attach variant for YUV consumers. It requires at least one YUV listener on the camera and
     * otherwise returns without changing anything. Unlike TK_attachCamera, it registers no
     * snapshot callback, leaves cameraAttached unchanged and calls setTextureView directly.
     */
    public void TK_attachCameraWithYUV(Camera camera, int avChannel) {
        if (camera != null) {
            for (int i = 0; i < camera.getYuvListeners().size(); i++) {
                this.onDecoderYuvListener = camera.getYuvListeners().get(i);
                LogUtils.I("VideoMonitor", "---[TK_attachCameraWithYUV]-onDecoderYuvListener---" + this.onDecoderYuvListener);
            }
            if (this.onDecoderYuvListener != null) {
                // A decode thread already running is stopped first, so the next frame starts the
                // only one.
                stopDecode();
                this.avChannel = avChannel;
                this.camera = camera;
                this.camera.TK_registerIOTCListener(this.iotcListener);
                camera.setTextureView(this, avChannel);
                LogUtils.I("VideoMonitor", "3 - 设置TextureView");
            } else {
                LogUtils.E("VideoMonitor", "3 - 设置TextureView失败, onDecoderYuvListener null");
                return;
            }
        } else {
            LogUtils.E("VideoMonitor", "3 - 设置TextureView失败, camera null");
        }
    }

    /**
     * Clears avChannel before unregistering, so frames arriving meanwhile are dropped, and keeps
     * the old channel locally for unregisterHardSnapshot. The camera field itself stays set.
     */
    public void TK_deattachCamera() {
        int channel = this.avChannel;
        this.avChannel = -1;
        if (this.camera != null) {
            this.camera.TK_unregisterIOTCListener(this.iotcListener);
            this.camera.unregisterHardSnapshot(channel);
            this.simpleOnDecodeListener = null;
            this.decodeListener = null;
        }
        // Runs even when no camera is attached, stopping any decode thread, releasing the decoder
        // and clearing the queue.
        stopDecode();
    }
}
