/*
 * Renders one camera channel's compressed video through a MediaCodec decoder onto this
 * TextureView's surface, and turns touches into pan, pinch-zoom, tap and camera PTZ commands.
 * Frames arrive through receiveFrameDataForMediaCodec and are queued. A DecodeThread feeds them to
 * the decoder and releases rendered output to the Surface created when the texture became
 * available. The surfaceReady flag drives the codec lifecycle: the first accepted frame after it
 * is set calls init(), and unInit() tears down the thread and codec and sets it again so a later
 * frame reinitializes. Zoom and pan share one Matrix that every gesture handler edits and pushes
 * through setTransform, and snapshots copy the current texture at the decoded video size into a
 * JPEG.
 */
package com.tutk.IOTC;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.tutk.utils.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The hosting Context must be an Activity, because the constructor and the size-change callback
 * cast it to read the display rotation. attachCamera must run before frames are accepted, since
 * each frame is matched against the attached channel.
 */
public class NewMediaCodecMonitor extends TextureView implements IRegisterIOTCListener,
        IMonitor,
        GestureDetector.OnGestureListener, View.OnTouchListener, IHardSnapshot {
    /**
     * Byte budget used by saveSnapshot when the caller passes zero or a negative limit; the JPEG
     * quality is lowered until the bitmap's byte count, scaled by quality, fits under it.
     */
    public static final long DEFAULT_BITMAP_PIXELS = 1200000L;

    private static final String TAG = NewMediaCodecMonitor.class.getSimpleName();

    private MediaCodec mediaCodec;
    private Surface surface;
    /**
     * True when the next accepted frame should create the decoder; set when the surface becomes
     * available and by unInit, and cleared just before init().
     */
    private boolean surfaceReady;
    private int surfaceWidth;
    private int surfaceHeight;
    /**
     * Set when the texture is destroyed and cleared when a new one is available; init() returns
     * early while it is set, so no codec is configured against the released Surface.
     */
    private boolean surfaceDestroyed;
    private DecodeThread decodeThread;

    /**
     * Size hint passed to MediaFormat when the decoder is configured; the real picture size is
     * read later from the output format.
     */
    private final int maxWidth = 1080;
    private final int maxHeight = 720;
    private final int frameRate = 30;

    private final String avcMime = "video/avc";
    private final String mpeg4Mime = "video/mp4v-es";
    private final String hevcMime = "video/hevc";
    /**
     * Chosen per stream from the codec id of the frame that triggers init(); also used to look up
     * the decoder and its maximum size.
     */
    private String mimeType = avcMime;

    private Camera camera;
    private int channel;
    /**
     * Decoded picture size, written by the decode thread on an output format change and read by
     * saveSnapshot; both stay 0 until then, and snapshots fail while they are 0.
     */
    private int videoWidth;
    private int videoHeight;

    /**
     * Hand-off between the camera callback, which adds frames, and DecodeThread, which polls them;
     * unInit and cleanFrameQueue drop every frame still waiting.
     */
    private final ConcurrentLinkedQueue<AVFrame> frameQueue = new ConcurrentLinkedQueue<AVFrame>();

    private MediaCodecListener mediaCodecListener = null;

    private MonitorClickListener clickListener = null;

    private OnDecodeListener decodeListener = null;
    /**
     * When false, onTouch still feeds the gesture detectors but skips panning and tap detection
     * and returns false.
     */
    private boolean ptzEnabled = true;
    private AVChannel avChannel = null;
    private boolean initialized = false;

    private final int cmdStop = 0;
    private final int cmdDown = 1;
    private final int cmdUp = 2;
    private final int ptzSpeed = 8;
    /**
     * Delay in milliseconds before the stop command follows a fling's movement command.
     */
    private final int stopDelayMs = 1500;
    /**
     * Minimum travel in pixels between a fling's first and last points for a PTZ command to be
     * sent.
     */
    private final int swipeThreshold = 100;
    private final int cmdIdle = 0;
    private double zoomLevel = 1.0;
    private boolean clickPending = false;
    private int errorCount = 0;

    private enum TouchMode {
        PTZ, MOVE, SCALE
    }

    private boolean gestureEnabled = true;
    private PointF touchDownPoint = new PointF();
    private TouchMode touchMode = TouchMode.PTZ;
    /**
     * Zoom limits enforced by the scale listener; 1.0 is the unzoomed view.
     */
    private final float maxScale = 4.0f;
    private final float minScale = 1.0f;
    /**
     * Single transform shared by zoom, pan and centering; getScale reads its x scale and
     * getMatrixRectF maps the view bounds through it.
     */
    private final Matrix transformMatrix = new Matrix();
    private final float[] matrixValues = new float[9];
    /**
     * Centroid of the pointers at the previous touch event, used as the origin of each pan step.
     */
    private float lastCenterX;
    private float lastCenterY;
    private int lastPointerCount;
    /**
     * Per-axis switches for clampTranslation; ACTION_MOVE turns one off when the transformed
     * content on that axis is narrower than the view.
     */
    private boolean verticalClamp = true;
    private boolean horizontalClamp = true;
    /**
     * Set while a pinch is in progress; cleared on ACTION_DOWN or by the first fling that follows
     * a pinch ending back at scale 1.
     */
    private boolean scaling = false;
    private WeakReference<Context> activityRef;
    private int displayRotation;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;

    private SurfaceTextureListener surfaceListener = new SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            LogUtils.I(TAG, "surfaceCreated");
            // Wraps the texture in the Surface the decoder renders into; init() configures the
            // codec with this field, so it must not run before this callback.
            surface = new Surface(getSurfaceTexture());
            surfaceReady = true;
            surfaceDestroyed = false;
            surfaceWidth = width;
            surfaceHeight = height;
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            // Requires an Activity context. The stored size and rotation are refreshed unless
            // touchMode is SCALE and the rotation is unchanged.
            int rotation = ((Activity) activityRef.get()).getWindowManager().getDefaultDisplay().getRotation();
            if (touchMode != TouchMode.SCALE || displayRotation != rotation) {
                displayRotation = rotation;
                surfaceWidth = width;
                surfaceHeight = height;
            }
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            LogUtils.I(TAG, "surfaceDestroyed");
            // Stops the decode thread and releases the codec before the Surface below is released.
            unInit();
            // unInit() sets surfaceReady to true, so this flag is what stops the next frame from
            // calling init(). The Surface is released here; returning true lets the view release
            // the SurfaceTexture.
            surfaceDestroyed = true;
            surface.release();
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

        }
    };

    /**
     * Frame counting in two-second windows: frameCount grows with each received frame and
     * lastFrameCount keeps the total of the last completed window.
     */
    private long lastFpsTime = 0L;
    private int frameCount = 0;
    private int lastFrameCount = 0;
    private final int fpsWindowMs = 2000;

    public NewMediaCodecMonitor(Context context, AttributeSet attrs) {
        super(context, attrs);
        activityRef = new WeakReference<>(context);
        // Casts the context to Activity to read the current display rotation, so this view can
        // only be created with an Activity context.
        displayRotation = ((Activity) activityRef.get()).getWindowManager().getDefaultDisplay().getRotation();
        setSurfaceTextureListener(surfaceListener);
        gestureDetector = new GestureDetector(context, this);
        scaleDetector = new ScaleGestureDetector(context, scaleListener);

        // Every touch goes through onTouch, which forwards it to both detectors before its own pan
        // and tap handling.
        setOnTouchListener(this);
    }

    /**
     * Applies each pinch step around the focus point, bounded to minScale..maxScale. At scale 3.5
     * a factor of 1.3 would give 4.55, so it is cut to 4.0/3.5 ≈ 1.143 and lands exactly on 4.0.
     * Steps that push further past a limit already reached are ignored, and centerImage then
     * closes edge gaps or centers content smaller than the view.
     */
    ScaleGestureDetector.SimpleOnScaleGestureListener scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override
        public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
            scaling = true;
            float currentScale = getScale();
            float scaleFactor = scaleGestureDetector.getScaleFactor();
            if (currentScale < maxScale && scaleFactor > 1f || currentScale > minScale && scaleFactor < 1f) {
                if (scaleFactor * currentScale < minScale) {
                    scaleFactor = minScale / currentScale;
                }
                if (scaleFactor * currentScale > maxScale) {
                    scaleFactor = maxScale / currentScale;
                }
                transformMatrix.postScale(scaleFactor, scaleFactor, scaleGestureDetector.getFocusX(), scaleGestureDetector.getFocusY());
                centerImage();
                setTransform(transformMatrix);
            }
            return true;
        }
    };

    @Override
    public void setOnGestureListener(GestureDetector detector) {
        if (detector != null) {
            gestureDetector = detector;
            gestureEnabled = true;
        } else {
            gestureEnabled = false;
        }
    }

    @Override
    public void setMonitorBackgroundColor(int color) {
    }

    @Override
    public void setMaxZoom(float maxZoom) {
    }

    @Override
    public void attachCamera(Camera camera, final int channel) {
        this.camera = camera;
        camera.registerIOTCListener(this);
        this.camera.registerHardSnapshot(this, channel);
        this.channel = channel;
    }

    @Override
    public void deattachCamera() {
        if (this.camera != null) {
            this.camera.unregisterIOTCListener(this);
            this.camera.unregisterHardSnapshot(channel);
        }
        unInit();
    }

    @Override
    public void cleanFrameQueue() {
        frameQueue.clear();
    }

    @Override
    public void enableDither(boolean enabled) {

    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // While zoomed, drags pan the image instead of moving the camera.
        if (getScale() != 1) {
            LogUtils.I(TAG, "[onFling]-return 1");
            return false;
        }
        // A pinch that ended back at scale 1 is not treated as a swipe; the flag is cleared so the
        // next fling counts.
        if (scaling && getScale() == 1) {
            scaling = false;
            LogUtils.I(TAG, "[onFling]-return 2");
            return false;
        }

        LogUtils.I(TAG, "velocityX: " + Math.abs(velocityX) + ", velocityY: " + Math.abs(velocityY));
        if (((e1.getX() - e2.getX()) > swipeThreshold) && (Math.abs(velocityX) > 0)) {
            if (null != camera && this.channel >= 0) {
                camera.sendIOCtrl(this.channel,
                        4097,
                        AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 6, (byte) ptzSpeed, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
            }
        } else if (((e2.getX() - e1.getX()) > swipeThreshold) && (Math.abs(velocityX) > 0)) {
            if (null != camera && this.channel >= 0) {
                camera.sendIOCtrl(this.channel,
                        4097,
                        AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 3, (byte) ptzSpeed, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
            }
        } else if (((e1.getY() - e2.getY()) > swipeThreshold) && (Math.abs(velocityY) > 0)) {
            if (null != camera && this.channel >= 0) {
                camera.sendIOCtrl(this.channel,
                        4097,
                        AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 2, (byte) ptzSpeed, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
            }
        } else if (((e2.getY() - e1.getY()) > swipeThreshold) && (Math.abs(velocityY) > 0)) {
            if (null != camera && this.channel >= 0) {
                camera.sendIOCtrl(this.channel,
                        4097,
                        AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 1, (byte) ptzSpeed, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
            }
        }

        // The stop is scheduled on every fling that gets this far, even when no direction matched;
        // the Handler binds to the calling thread's looper.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //send ptz stop command after n milliseconds
                if (null != camera && channel >= 0) {
                    camera.sendIOCtrl(channel,
                            4097,
                            AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) cmdStop, (byte) ptzSpeed, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                }
            }
        }, stopDelayMs);
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent downEvent, MotionEvent currentEvent, float distanceX, float distanceY) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }


    @Override
    public void receiveChannelInfo(Camera camera, int channel, int infotype) {

    }


    @Override
    public void receiveFrameData(Camera camera, int avChannel, int bmpWidth, int bmpHeight, boolean isIFrame) {

    }

    @Override
    public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] frameData, int frameSize, int frameNo, byte[] frameInfo, boolean isIFrame, int codecId) {
        // Only frames for the attached channel are taken. The first such frame after the surface
        // is ready picks the mime type from codecId (0x4c gives MPEG-4, 0x50 gives HEVC, any other
        // value gives AVC) and starts decoding.
        synchronized (this) {
            if (this.channel != avChannel) {
                return;
            }
            if (surfaceReady) {
                switch (codecId) {
                    case 0x4c:
                        mimeType = mpeg4Mime;
                        break;
                    case 0x50:
                        mimeType = hevcMime;
                        break;
                    default:
                        mimeType = avcMime;
                }

                // Cleared before init() so later frames do not create another decoder; unInit sets
                // it back.
                surfaceReady = false;
                init();
            }

            synchronized (this) {
                if (null != this.camera) {
                    // The camera's decode listener is cached once and kept, even if the camera
                    // later returns a different one.
                    OnDecodeListener listener = this.camera.getDecodeListener();
                    if (null != listener && null == this.decodeListener) {
                        this.decodeListener = listener;
                    }
                }
            }

            // When more than 2000 ms have passed, the count so far moves to lastFrameCount and
            // counting restarts. If 45 frames were counted and a frame arrives 2.1 s into the
            // window, lastFrameCount becomes 45 and frameCount restarts at 1 for this frame.
            if ((System.currentTimeMillis() - this.lastFpsTime) > fpsWindowMs) {
                this.lastFrameCount = this.frameCount;
                this.frameCount = 0;
                this.lastFpsTime = System.currentTimeMillis();
            }
            this.frameCount++;

            AVFrame frame = new AVFrame(frameNo, (byte) 0, frameInfo, frameData, frameSize);
            frame.receiveTime = System.currentTimeMillis();
            // The queue is filled under this monitor, while the decode thread removes entries
            // without taking it; the queue itself is thread-safe.
            frameQueue.add(frame);
        }
    }

    @Override
    public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int totalFramCount, int lostFrameCount) {
    }

    @Override
    public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {

    }

    @Override
    public void receiveJsonIOCtrlData(Camera camera, int avChannel, String command, String[] jsonArry, int jsonLength, int success_falg) {

    }

    @Override
    public void receiveSessionInfo(Camera camera, int resultCode) {

    }

    @Override
    public void debugChannelInfo(Camera camera, int avChannel, int nChannelIndex) {

    }

    @Override
    public void debugIOCtrlData(Camera camera, int nChannelIndex, int avIOCtrlMsgType, int result, byte[] data) {

    }

    @Override
    public void debugSessionInfo(Camera camera, int sessionId) {

    }

    @Override
    public void retStartChannel(Camera camera, int channel, int result) {

    }

    @Override
    public void retStartListen(Camera camera, int avChannel, Boolean audioReceiving) {

    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (gestureEnabled) {
            gestureDetector.onTouchEvent(motionEvent);
            scaleDetector.onTouchEvent(motionEvent);
        }
        if (!ptzEnabled) {
            return false;
        }

        int pointerCount = motionEvent.getPointerCount();
        float sumX = 0f;
        float sumY = 0f;
        for (int i = 0; i < pointerCount; i++) {
            sumX += motionEvent.getX(i);
            sumY += motionEvent.getY(i);
        }
        sumX /= (float) pointerCount;
        sumY /= (float) pointerCount;
        if (pointerCount != lastPointerCount) {
            lastCenterX = sumX;
            lastCenterY = sumY;
        }
        lastPointerCount = pointerCount;

        RectF rectF = getMatrixRectF();
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                //MOVE
                scaling = false;
                clickPending = true;
                // When the zoomed content overflows the view, the parent is asked not to
                // intercept, so it cannot take over the drag.
                if (rectF.width() > getWidth() || rectF.height() > getHeight()) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                touchDownPoint.set(motionEvent.getX(), motionEvent.getY());
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                //SCALE
                break;
            case MotionEvent.ACTION_MOVE:
                if (rectF.width() > getWidth() || rectF.height() > getHeight()) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // On an axis where the content is narrower than the view, movement is dropped and
                // clampTranslation leaves that axis alone.
                float dx = sumX - lastCenterX;
                float dy = sumY - lastCenterY;
                verticalClamp = true;
                horizontalClamp = true;
                if (rectF.width() < getWidth()) {
                    horizontalClamp = false;
                    dx = 0f;
                }
                if (rectF.height() < getHeight()) {
                    verticalClamp = false;
                    dy = 0f;
                }
                // Finger travel is multiplied by the scale limited to 0.5..2, so at scale 3 a 10
                // px move shifts the image 20 px; clampTranslation then pulls back any exposed
                // edge.
                float scale = getScale();
                if (scale > 2.0f) {
                    scale = 2.0f;
                }
                if (scale < 0.5f) {
                    scale = 0.5f;
                }
                transformMatrix.postTranslate(dx * scale, dy * scale);
                clampTranslation();
                setTransform(transformMatrix);
                lastCenterX = sumX;
                lastCenterY = sumY;

                // Touch move + release
                PointF pointF = new PointF();
                pointF.set(motionEvent.getX(), motionEvent.getY());
                // A move of more than 20 px on either axis from the down point cancels the pending
                // tap.
                int deltaX = (int) pointF.x - (int) touchDownPoint.x;
                int deltaY = (int) pointF.y - (int) touchDownPoint.y;
                if (Math.abs(deltaX) > 20 || Math.abs(deltaY) > 20) {
                    clickPending = false;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                //MOVE
                lastPointerCount = 0;
                // fall through
            case MotionEvent.ACTION_POINTER_UP:
                // A tap is reported only if no move beyond 20 px happened since ACTION_DOWN; the
                // flag is cleared here, so one press gives at most one OnClick.
                if (clickPending) {
                    clickPending = false;
                    if (clickListener != null) {
                        clickListener.OnClick();
                    }
                }
                break;
        }
        return true;
    }

    public void setPTZ(boolean isPTZ) {
        ptzEnabled = isPTZ;
    }

    @Override
    public void HorizontalScrollTouch(View v, MotionEvent event) {
        onTouch(v, event);
    }

    @Override
    public void SetOnMonitorClickListener(MonitorClickListener listener) {
        clickListener = listener;
    }

    @Override
    public void setMediaCodecListener(MediaCodecListener listener) {
        mediaCodecListener = listener;
    }

    @Override
    public void resetCodec() {

    }

    @Override
    public void snapshot(String filePath) {

    }

    @Override
    public void callSurfaceChange() {

    }

    @Override
    public boolean hardSnapshot(String path, long bitmapPixels, int scale, int devid, boolean isEvents) {
        return saveSnapshot(path, bitmapPixels, scale, devid);
    }

    @Override
    public boolean hardSnapshot(String path, long bitmapPixels, int scale, int devid) {
        return saveSnapshot(path, bitmapPixels, scale, devid);
    }

    /**
     * Needs the Surface from onSurfaceTextureAvailable. It creates and starts the decoder for
     * mimeType and only then starts DecodeThread, which uses mediaCodec from its first pass.
     */
    public synchronized void init() {
        if (surfaceDestroyed) {
            return;
        }
        LogUtils.I(TAG, "init");
        try {
            // Uses the first decoder listed for the mime type, or the platform default if none is
            // found. If creation throws IOException, no codec is configured or started.
            MediaCodecInfo mci = findDecoder(mimeType);
            if (mci != null) {
                mediaCodec = MediaCodec.createByCodecName(mci.getName());
            } else {
                mediaCodec = MediaCodec.createDecoderByType(mimeType);
            }
        } catch (IOException e) {
            e.printStackTrace();
            LogUtils.E(TAG, "Init Exception " + e.getMessage());
            return;
        }
        // The 1080x720 size is only a configuration hint; real dimensions come from
        // INFO_OUTPUT_FORMAT_CHANGED in the decode thread.
        MediaFormat mf = MediaFormat.createVideoFormat(mimeType, maxWidth, maxHeight);
        mf.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        mediaCodec.configure(mf, surface, null, 0);
        mediaCodec.start();

        decodeThread = new DecodeThread();
        decodeThread.start();
    }

    /**
     * Asks the decode thread to stop and waits at most 500 ms for it before stopping and releasing
     * the codec; an IllegalStateException from stop or release is printed and teardown continues.
     */
    public synchronized void unInit() {
        if (decodeThread != null) {
            decodeThread.requestStop();
            try {
                decodeThread.join(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            decodeThread = null;
        }
        try {
            if (mediaCodec != null) {
                mediaCodec.stop();
                mediaCodec.release();
                mediaCodec = null;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        // Re-arms initialization for the next accepted frame; with channel set to -1 below, that
        // happens only after attachCamera sets a channel again.
        surfaceReady = true;
        frameQueue.clear();
        channel = -1;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    /**
     * Reads the x scale of the shared matrix; every zoom step scales both axes by the same factor,
     * so this value stands for both.
     */
    public final float getScale() {
        transformMatrix.getValues(matrixValues);
        return matrixValues[Matrix.MSCALE_X];
    }

    /**
     * Bounds of the view after the current transform, used to tell whether the content overflows
     * or leaves gaps.
     */
    private RectF getMatrixRectF() {
        RectF rectF = new RectF();
        rectF.set(0, 0, getWidth(), getHeight());
        transformMatrix.mapRect(rectF);
        return rectF;
    }

    /**
     * Shifts the content so no gap shows at an edge on axes whose clamp flag is set. When both
     * opposite edges show a gap, the bottom or right correction wins because it is assigned last.
     */
    private void clampTranslation() {
        float dx = 0.0f, dy = 0.0f;
        RectF rectF = getMatrixRectF();
        float viewWidth = (float) getWidth();
        float viewHeight = (float) getHeight();

        if (rectF.top > 0 && verticalClamp) {
            dy = -rectF.top;
        }
        if (rectF.bottom < viewHeight && verticalClamp) {
            dy = viewHeight - rectF.bottom;
        }
        if (rectF.left > 0 && horizontalClamp) {
            dx = -rectF.left;
        }
        if (rectF.right < viewWidth && horizontalClamp) {
            dx = viewWidth - rectF.right;
        }
        transformMatrix.postTranslate(dx, dy);
    }

    @Override
    public void setTransform(Matrix transform) {
        super.setTransform(transform);
        try {
            Method method = TextureView.class.getDeclaredMethod("applyTransformMatrix", new Class[0]);
            method.setAccessible(true);
            method.invoke(this, new Object[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs after each pinch step. Where the content covers an axis, gaps at the edges are closed;
     * where it is smaller, it is centered. With a 1000 px view and content from 100 to 700, dx =
     * 500 - 700 + 300 = 100, which moves it to 200..800.
     */
    private void centerImage() {
        float dx = 0, dy = 0;
        RectF rectF = getMatrixRectF();
        int width = getWidth();
        int height = getHeight();

        if (rectF.width() >= width) {
            if (rectF.left > 0) {
                dx = -rectF.left;
            }
            if (rectF.right < width) {
                dx = width - rectF.right;
            }
        }
        if (rectF.height() >= height) {
            if (rectF.top > 0) {
                dy = -rectF.top;
            }
            if (rectF.bottom < height) {
                dy = height - rectF.bottom;
            }
        }
        if (rectF.width() < width) {
            dx = (width * 0.5f) - rectF.right + 0.5f * rectF.width();
        }
        if (rectF.height() < height) {
            dy = (height * 0.5f) - rectF.bottom + 0.5f * rectF.height();
        }
        transformMatrix.postTranslate(dx, dy);
    }

    /**
     * Copies the decoder's current output width and height into the AVChannel whose channel
     * matches, and keeps that channel in avChannel; with no match, avChannel is left unchanged.
     * The decode thread calls it at start, and again after a rendered frame while the stored width
     * is still 0.
     */
    public void initChannel() {
        for (AVChannel c : camera.getmAVChannels()) {
            if (c.getChannel() == channel) {
                avChannel = c;
                MediaFormat outputFormat = mediaCodec.getOutputFormat();
                c.mVideoWith = outputFormat.getInteger("width");
                c.mVideoHeight = outputFormat.getInteger("height");
                LogUtils.I(TAG, "MediaDecodeThread 1  mVideoWith = " + c.mVideoWith
                        + "   mVideoHeight:" + c.mVideoHeight + "   getChannel：" + c.getChannel());
                break;
            }
        }
    }

    /**
     * Returns the first decoder, in MediaCodecList order, that lists the mime type ignoring case,
     * or null when none does; init then falls back to createDecoderByType.
     */
    static MediaCodecInfo findDecoder(String mimeType) {
        MediaCodecInfo mediaCodecInfo = null;

        int mediaCodecInfosCount = MediaCodecList.getCodecCount();
        for (int i = 0; i < mediaCodecInfosCount; i++) {
            MediaCodecInfo mci = MediaCodecList.getCodecInfoAt(i);
            if (mci.isEncoder()) {
                continue;
            } else {
                String[] types = mci.getSupportedTypes();
                for (int j = 0; j < types.length; j++) {
                    if (types[j].equalsIgnoreCase(mimeType)) {
                        mediaCodecInfo = mci;
                        break;
                    }
                }
            }
            if (mediaCodecInfo != null)
                break;
        }
        if (mediaCodecInfo == null) {
            LogUtils.E(TAG, "解码器返回null");
        } else {
            LogUtils.I(TAG, "解码器名称：" + mediaCodecInfo.getName());

        }
        return mediaCodecInfo;
    }

    /**
     * Copies the texture's current content into an RGB_565 bitmap at the decoded video size and
     * writes it as JPEG, replacing any existing file. Both bitmaps are recycled in finally whether
     * or not writing succeeds.
     */
    private boolean saveSnapshot(String path, long bitmapPixels, int scale, int devid) {
        long startTime = System.currentTimeMillis();
        if (getVideoWidth() > 0 && getVideoHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(getVideoWidth(), getVideoHeight(), Bitmap.Config.RGB_565);
            bitmap = getBitmap(bitmap);

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // getBitmap(Bitmap) draws into the bitmap it is given, which already has the video
            // size, so both factors come out as 1.
            float scaleWidth = (float) getVideoWidth() / (float) width;
            float scaleHeight = (float) getVideoHeight() / (float) height;

            // CREATE A MATRIX FOR THE MANIPULATION
            Matrix matrix = new Matrix();
            // RESIZE THE BIT MAP
            matrix.postScale(scaleWidth, scaleHeight);

            Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);

            File f = new File(path);
            if (f.exists()) {
                f.delete();
            }

            try (FileOutputStream fout = new FileOutputStream(f)) {
                // Quality drops by 5 from 100 until the byte count times quality/100 fits the
                // budget, stopping at 10. A 1920x1080 RGB_565 bitmap holds 4,147,200 bytes;
                // against the default 1,200,000, quality 30 gives 1,244,160, which is too big, and
                // 25 gives 1,036,800, so the image is saved at quality 25.
                bitmapPixels = bitmapPixels <= 0 ? DEFAULT_BITMAP_PIXELS : bitmapPixels;
                float quality = 100f;
                while (resizedBitmap.getByteCount() * (quality / 100) > bitmapPixels) {
                    quality = (quality == 10f) ? quality : quality - 5f;
                    if (quality == 10f) {
                        break;
                    }
                }
                resizedBitmap.compress(Bitmap.CompressFormat.JPEG, (int) quality, fout);
                fout.flush();

                LogUtils.I(TAG, "saveImage: path = " + path
                        + " spent = " + (System.currentTimeMillis() - startTime)
                        + " quality = " + quality);
                return true;
            } catch (IOException e) {
                LogUtils.E(TAG, e.toString());
            } finally {
                if (null != resizedBitmap && !resizedBitmap.isRecycled()) {
                    resizedBitmap.recycle();
                }
                if (null != bitmap && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }

            return false;
        } else {
            LogUtils.E(TAG, "[saveImage]-视频宽高不正确，截图失败");
            return false;
        }
    }

    /**
     * Runs until requestStop clears running or it gives up after repeated failures. Each pass
     * takes one queued frame, feeds it to the decoder and tries once to take an output buffer,
     * using the enclosing view's codec, queue and listeners.
     */
    private class DecodeThread extends Thread {
        private volatile boolean running = true;
        /**
         * Wait of 100 ms for a free input buffer.
         */
        private static final long DEQUEUE_TIMEOUT_US = 100000;

        public void requestStop() {
            running = false;
        }

        @Override
        public synchronized void run() {
            LogUtils.I(TAG, "===start DecodeThread===");

            // False until the first I-frame is polled; earlier frames are discarded, and every
            // frame after it is fed.
            boolean isFirstFrame = false;
            // noInputCount counts consecutive frames with no input buffer and is reset when a
            // frame is queued; notifyErrorCount counts INFO_TRY_AGAIN_LATER results since the last
            // rendered frame.
            int noInputCount = 0;
            int notifyErrorCount = 0;

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            long startMs = System.currentTimeMillis();
            initChannel();

            int outputIndex;
            int inputIndex;
            while (running) {
                // Gives up after 3 consecutive input failures or 15 empty output polls; unInit
                // then releases the codec and resets state while this loop exits.
                if (noInputCount == 3 || notifyErrorCount == 15) {
                    //这里要开一个新的线程来调用unInit()，否则会造成死锁！
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            unInit();
                        }
                    };
                    thread.start();
                    break;
                }

                if (!frameQueue.isEmpty()) {
                    AVFrame avFrame = frameQueue.poll();
                    if (null != avFrame) {
                        if (avFrame.isIFrame() || isFirstFrame) {
                            isFirstFrame = true;
                            long time2 = System.currentTimeMillis();
                            try {
                                // Waits up to 100 ms; an IllegalStateException is treated like no
                                // buffer and takes the failure path below.
                                inputIndex = mediaCodec.dequeueInputBuffer(DEQUEUE_TIMEOUT_US);
                            } catch (IllegalStateException ex) {
                                ex.printStackTrace();
                                LogUtils.E(TAG, "IllegalStateException dequeueInputBuffer " + ex.getMessage());
                                inputIndex = -1;
                            }

                            ByteBuffer inputBuffer = null;
                            if (inputIndex >= 0) {
                                // Before Lollipop, input buffers come from the array and must be
                                // cleared by hand.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                    inputBuffer = mediaCodec.getInputBuffers()[inputIndex];
                                    inputBuffer.clear();
                                } else {
                                    inputBuffer = mediaCodec.getInputBuffer(inputIndex);
                                }
                                if (inputBuffer != null) {
                                    inputBuffer.put(avFrame.frmData, 0, avFrame.frmData.length);
                                    try {
                                        // Every frame is queued with presentation time 0 and no
                                        // flags.
                                        mediaCodec.queueInputBuffer(inputIndex, 0, avFrame.frmData.length, /*pts*/0, 0);
                                        noInputCount = 0;
                                    } catch (IllegalStateException ex) {
                                        ex.printStackTrace();
                                        LogUtils.E(TAG, "IllegalStateException queueInputBuffer error ->" + ex.toString());
                                    }
                                    // A short pause gives the decoder time before the non-blocking
                                    // output poll; it is skipped when more than 20 frames are
                                    // waiting, so the backlog drains faster.
                                    SystemClock.sleep((frameQueue.size() > 20) ? 0 : 10);
                                    try {
                                        // Polls once with no wait, so at most one output buffer is
                                        // released per input frame.
                                        outputIndex = mediaCodec.dequeueOutputBuffer(info, 0);
                                    } catch (IllegalStateException ex) {
                                        ex.printStackTrace();
                                        LogUtils.E(TAG, "IllegalStateException dequeueOutputBuffer " + ex.getMessage());
                                        if (mediaCodecListener != null) {
                                            mediaCodecListener.Unavailable();
                                        }
                                        outputIndex = -1;
                                    }
                                    // Reports each fed frame; the fifth argument tells whether an
                                    // output buffer was obtained on this pass.
                                    if (null != decodeListener) {
                                        decodeListener.onDecodeResult(camera, channel, (int) avFrame.getFrmNo(),
                                                avFrame.getTimeStamp(), outputIndex >= 0, false, avFrame.isIFrame(), false);
                                    }
                                    if (outputIndex >= 0) {
                                        if (mediaCodecListener != null) {
                                            mediaCodecListener.monitorIsReady();
                                        }
                                        // Simple frame pacing to keep playback smooth.
                                        while (info.presentationTimeUs / 1000 > System.currentTimeMillis() - startMs) {
                                            try {
                                                Thread.sleep(100);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        // Empty buffers are released without rendering; non-empty
                                        // ones are drawn to the Surface.
                                        boolean doRender = info.size != 0;
                                        mediaCodec.releaseOutputBuffer(outputIndex, doRender);
                                        // Retries the size copy when the first initChannel found
                                        // the channel but read a width of 0.
                                        if (avChannel != null && 0 == avChannel.mVideoWith) {
                                            initChannel();
                                        }
                                        System.gc();
                                        // A rendered frame resets the empty-poll counter.
                                        notifyErrorCount = 0;
                                    } else {
                                        switch (outputIndex) {
                                            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED: {
                                                MediaFormat format = mediaCodec.getOutputFormat();
                                                // When the crop rectangle is present it overrides
                                                // these values, and its bounds are inclusive: crop
                                                // left 0 and right 1919 give 1920.
                                                videoWidth = format.getInteger(MediaFormat.KEY_WIDTH);
                                                videoHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
                                                // Prefer the crop rectangle when the decoder reports one
                                                if (format.containsKey(MediaFormat.KEY_CROP_LEFT) && format.containsKey(MediaFormat.KEY_CROP_RIGHT)) {
                                                    videoWidth = format.getInteger(MediaFormat.KEY_CROP_RIGHT)
                                                            + 1 - format.getInteger(MediaFormat.KEY_CROP_LEFT);
                                                }
                                                if (format.containsKey(MediaFormat.KEY_CROP_TOP) && format.containsKey(MediaFormat.KEY_CROP_BOTTOM)) {
                                                    videoHeight = format.getInteger(MediaFormat.KEY_CROP_BOTTOM)
                                                            + 1 - format.getInteger(MediaFormat.KEY_CROP_TOP);
                                                }
                                                // The maximum size is split at the x, so 1920x1080
                                                // gives 1920 and 1080; a decoded size larger on
                                                // either axis is reported through Unavailable while
                                                // decoding continues.
                                                String maxsize = CodecSpecs.getMaxSize(mimeType);
                                                if (maxsize != null) {
                                                    String widthStr = maxsize.substring(0, maxsize.indexOf("x"));
                                                    String heightStr = maxsize.substring(maxsize.indexOf("x")
                                                            + 1, maxsize.length());
                                                    LogUtils.I(TAG, " current " + videoWidth + "x" + videoHeight + " mMimeType " + mimeType);
                                                    LogUtils.I(TAG, " Max " + widthStr + "x" + heightStr + " mMimeType " + mimeType);
                                                    if ((Integer.parseInt(widthStr) < videoWidth) || (Integer.parseInt(heightStr) < videoHeight)) {
                                                        if (mediaCodecListener != null) {
                                                            mediaCodecListener.Unavailable();
                                                        }
                                                    }
                                                }
                                            }
                                            break;
                                            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                                                break;
                                            // Each empty poll counts toward the 15 that end the
                                            // thread.
                                            case MediaCodec.INFO_TRY_AGAIN_LATER:
                                                LogUtils.I(TAG, "===start INFO_TRY_AGAIN_LATER=== ");
                                                notifyErrorCount++;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                            } else {
                                // Failure path when no input buffer was obtained: the frame is
                                // dropped and reported with the sixth argument set to true.
                                SystemClock.sleep(50);
                                if (null != decodeListener) {
                                    decodeListener.onDecodeResult(camera, channel, (int) avFrame.getFrmNo(),
                                            avFrame.getTimeStamp(), false, true, avFrame.isIFrame(), false);
                                }
                                LogUtils.E(TAG, "IllegalStateException dequeueInputBuffer error ->" + String.valueOf(decodeListener));
                                noInputCount++;
                            }
                        }
                    }
                } else {
                    // Idle wait when no frames are queued.
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            LogUtils.I(TAG, "===stop DecodeThread===");
        }
    }

}
