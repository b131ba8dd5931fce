/*
 * Decodes a camera's compressed video with a hardware MediaCodec and renders it onto this
 * SurfaceView, while touch gestures pan, pinch-zoom, click or fling it. A DecodeThread drains the
 * static VideoFrameQueue, feeds each frame to the codec, paces input against frame timestamps,
 * renders output straight to the surface and reports each frame's outcome to the decode listener.
 * receiveFrameDataForMediaCodec starts that thread once the surface is ready, choosing the codec
 * type from the frame's codec id. surfaceChanged records the surface and its base size;
 * surfaceDestroyed and resetCodec stop the thread. onTouch resizes or shifts the view through its
 * LinearLayout parameters, and onFling sends PTZ commands over the attached camera's channel.
 */
package com.tutk.IOTC;

import android.content.Context;
import android.graphics.PointF;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.LinearLayout;

import com.tutk.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

public class MediaCodecMonitor extends SurfaceView implements
        SurfaceHolder.Callback, IRegisterIOTCListener, IMonitor, GestureDetector.OnGestureListener, View.OnTouchListener,
        Zoom_Listener {
	/**
	 * Compared with inputStallCount, which holds milliseconds elapsed since the stall began rather
	 * than a number of attempts; static, so every instance shares it.
	 */
	private static int inputStallLimit  = 5000;  //default will wait 5 second
	/**
	 * Checked only while firstOutputSeen is false, so once any frame has been output an output
	 * stall no longer ends the decode loop.
	 */
	private static int outputStallLimit = 7000; //default will wait 7 second
	private static final String TAG = "MediaCodecMonitor";
	/**
	 * Static, so the surface from the latest surfaceChanged of any instance is the one each new
	 * DecodeThread gets.
	 */
	private static Surface surface;
	/**
	 * Set from the codec's output format by the decode thread; zero until the first output buffer
	 * or format change.
	 */
	int videoWidth, videoHeight;
	/**
	 * Touch modes: Fixed ignores moves, Free drags the enlarged view through its margins, Zoom
	 * rescales it from the two-finger spacing.
	 */
	private static final int Fixed = 0, Free = 1, Zoom = 2;
	/**
	 * Static, so the listener from the latest SetClickListener of any instance is the one notified
	 * when a pinch gesture ends.
	 */
	private static Zoom_Listener zoomListener = null;

	private Camera camera;
	/**
	 * Base, unzoomed size that every zoom step multiplies; surfaceChanged overwrites it only on
	 * the first change or after callSurfaceChange.
	 */
	private int surfaceWidth, surfaceHeight;
	private final String avcMime = "video/avc";
	private final String mpeg4Mime = "video/mp4v-es";
	private final String hevcMime = "video/hevc";
	private GestureDetector gestureDetector;
	private MonitorClickListener monitorClickListener;
	private boolean gestureListenerSet = false;
	private int touchMode = Fixed;
	/**
	 * -1 means detached; onFling and its delayed stop send commands only when this is
	 * non-negative.
	 */
	private int cameraChannel = -1;
	/**
	 * maxZoom caps zoomScale; pinchOriginDist is the finger spacing at the previous zoom step, not
	 * at the start of the pinch.
	 */
	private float maxZoom = 2.0f, pinchOriginDist = 0f;
	private PointF tempPoint = new PointF();
	private DecodeThread decodeThread = null;
	/**
	 * Shared by all instances; the decode thread takes frames from its head, while resetCodec and
	 * cleanFrameQueue empty it.
	 */
	public static AVFrameQueue VideoFrameQueue = new AVFrameQueue();
	/**
	 * Volatile because the decode thread increments it while getDecodedCount may read it from
	 * another thread.
	 */
	private volatile long decodedCount = 0;
	public static long mDecodeCount_temp = 0;

	private final ReentrantLock frameLock = new ReentrantLock();

	/**
	 * When set, run reads the whole stream into a buffer before decoding and each pass takes the
	 * stream input branch instead of the live one.
	 */
	private InputStream inputStream = null;
	private MediaCodecListener mediaCodecListener;
	private OnDecodeListener onDecodeListener;

	/**
	 * clickPending is set on a press and cleared once the finger moves more than 20 px, so a
	 * release fires OnClick only for a still tap.
	 */
	private boolean clickPending, reservedFlag;
	/**
	 * While true, the decode loop keeps currentFrame instead of taking a new one, so a frame the
	 * codec could not accept is retried on the next pass.
	 */
	private boolean inputBlocked;
	/**
	 * surfaceReady gates starting the thread; firstOutputSeen disables the output stall check;
	 * surfaceChangePending lets the next surfaceChanged replace the base size.
	 */
	private boolean surfaceReady, firstOutputSeen, surfaceChangePending;
	/**
	 * Kept within 1 to maxZoom; above 1 it enables dragging and makes onFling ignore swipes.
	 */
	private float zoomScale = 1;
	/**
	 * Only the zoom branch updates this, yet both zoom and drag read it for their 33 ms throttle.
	 */
	private long lastMoveTime;
	private int unusedCounter = 0;
	/**
	 * Drag offsets and click cancellation are both measured from downPoint, the press position,
	 * not from the previous move event.
	 */
	private PointF downPoint = new PointF(), lastPoint = new PointF();
	/**
	 * Picked from the codec id before a thread starts; resetCodec reuses the last choice.
	 */
	private String codecMime = avcMime;

	/**
	 * Start of the current one-second window; drawFPS counts frames rendered within it and keepFPS
	 * holds the total of the window before.
	 */
	private long lastFpsTime = 0;
	public static int drawFPS = 0;
	public static int keepFPS = 0;
	/**
	 * A field rather than a local so a blocked frame survives to the next loop pass.
	 */
	AVFrame currentFrame = null;

	/**
	 * Sets the shared queue's cap to 150 each time a monitor is built, and passes this view to the
	 * GestureDetector so its onFling receives gestures.
	 */
	public MediaCodecMonitor(Context context, AttributeSet attributeSet){
	    super(context, attributeSet);
        getHolder().addCallback(this);
        VideoFrameQueue.setMaxCount(150);
        gestureDetector = new GestureDetector(this);
        setOnTouchListener(this);
        setLongClickable(true);
    }

	@Override
	public void SetOnMonitorClickListener(
			MonitorClickListener monitorClickListener) {
		this.monitorClickListener = monitorClickListener;
	}

	/**
	 * A non-null detector replaces the internal one and makes onTouch return right after
	 * forwarding, turning off the built-in pinch and drag; null only clears the flag and keeps
	 * whichever detector was last set.
	 */
	@Override
	public void setOnGestureListener(GestureDetector gestureDetector) {
		if (gestureDetector != null) {
			this.gestureDetector = gestureDetector;
			this.gestureListenerSet = true;
		} else {
			this.gestureListenerSet = false;
		}
	}
	/**
	 * Runs the same touch handling as events delivered directly to this view.
	 */
	@Override
	public void HorizontalScrollTouch(View view, MotionEvent event) {
		onTouch(view, event);
	}

	@Override
	public void debugChannelInfo(Camera camera, int avChannel, int nChannelIndex) {

	}

	@Override
	public void debugSessionInfo(Camera camera, int sessionId) {

	}

	@Override
	public void debugIOCtrlData(Camera camera, int nChannelIndex, int avIOCtrlMsgType,
			int result, byte[] data) {

	}

	@Override
	public void retStartChannel(Camera camera, int channel, int result) {
	}

	@Override
	public void retStartListen(Camera camera, int avChannel, Boolean audioReceiving) {
	}

	@Override
	public void receiveFrameData(Camera camera, int avChannel, int bmpWidth,
			int bmpHeight, boolean isIFrame) {
	}

	@Override
	public void setMonitorBackgroundColor(int backgroundColor) {

	}

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate,
			int frameRate, int onlineNm, int totalFramCount, int lostFrameCount) {

	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {

	}

	/**
	 * Registers this view for the camera's callbacks and keeps the channel that PTZ commands use.
	 */
	@Override
	public void attachCamera(Camera camera, int avChannel) {
		this.camera = camera;
		this.camera.registerIOTCListener(this);
		cameraChannel = avChannel;
	}

	/**
	 * Resetting the channel to -1 stops fling commands; clearing onDecodeListener lets the next
	 * frame callback copy the camera's listener again.
	 */
	@Override
	public void deattachCamera() {
		cameraChannel = -1;
		if (camera != null) {
			camera.unregisterIOTCListener(this);
		}
		onDecodeListener = null;
	}

	@Override
	public void setMediaCodecListener(MediaCodecListener listener) {
		mediaCodecListener = listener;
	}

	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int Resultcode) {
	}

	@Override
	public void snapshot(String path) {

	}

	@Override
	public void enableDither(boolean value) {
	}

	@Override
	public void setMaxZoom(float value) {
		this.maxZoom = value;
	}

    public void SetClickListener(Zoom_Listener listener) {
		zoomListener = listener;
    }

    @Override
    public void OnClick_Zoom() {
    }

    /**
     * The detector sees every event first so onFling still works, then the built-in state machine
     * runs; it returns true so the view keeps getting the rest of the gesture.
     */
    @Override
	public boolean onTouch(View view, MotionEvent event) {

		// 將Event交由Gesture Detector做處理
		gestureDetector.onTouchEvent(event);

		// 如果有使用者自訂的OnGestureListener, 那麼一律交由OnGestureListener處理，不再處理自訂的觸控事件
		if (gestureListenerSet) {
			return true;
		}
		// 實作Pinch ZoonIn & ZoomOut
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                clickPending = true;
                this.downPoint.set(event.getX(), event.getY());

                // 只有當目前已放大時才允許拖移
                if (zoomScale > 1) {
                    touchMode = Free;
                }

                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                float dist = pointerSpacing(event);
                clickPending = true;
                // 只有在兩指距離超過某個範圍後，才算有效的縮放操作
                if (dist > 10f) {
                    touchMode = Zoom;
                    pinchOriginDist = dist;
                    LogUtils.I(TAG, "" + touchMode);
                    LogUtils.I(TAG, "Action_Pointer_Down -> origDist(" + pinchOriginDist + ")");
                }
                break;

            // Lifting one of two fingers still counts as a tap if nothing moved; the mode returns
            // to Fixed only at scale 1, so a zoomed view stays draggable.
            case MotionEvent.ACTION_POINTER_UP:
                if (clickPending) {
                    clickPending = false;
                    if (monitorClickListener != null) {
                        monitorClickListener.OnClick();
                    }
                }
                if (zoomScale == 1) {
                    touchMode = Fixed;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (clickPending) {
                    clickPending = false;
                    if (monitorClickListener != null) {
                        monitorClickListener.OnClick();
                    }
                }

                // A zoom step sets camera.mZoom; clearing it here fires OnClick_Zoom once per
                // pinch gesture.
                if (camera != null && camera.mZoom) {
                    if (zoomListener != null) {
                        zoomListener.OnClick_Zoom();
                    }
                    camera.mZoom = false;
                }
                break;

            case MotionEvent.ACTION_MOVE:

                PointF current = new PointF();
                current.set(event.getX(), event.getY());
                // Coordinates are truncated before subtracting; e.g. a press at (100,100) and a
                // move to (125,105) gives dx 25 > 20, cancelling the tap.
                int distMoveX = (int)current.x - (int)downPoint.x;
                int distMoveY = (int)current.y - (int)downPoint.y;
                if (Math.abs(distMoveX) > 20 || Math.abs(distMoveY) > 20) {
                    clickPending = false;
                }

                if (touchMode == Free) {
                    // 限制拖移更新間隔最短為33ms
                    if (System.currentTimeMillis() - lastMoveTime < 33) {
                        return true;
                    }

                    // Requires the parent to be a LinearLayout and the params to be
                    // LinearLayout.LayoutParams; any other layout makes these casts throw.
                    LinearLayout parentLayout = (LinearLayout)getParent();
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)getLayoutParams();

                    // 拖移圖像以更新位移

                    // 如果圖像大於父容器，可以做左右移動
                    if (getWidth() <= parentLayout.getWidth()) {
                        lp.leftMargin = 0;
                    } else {
                        // Example: parent 1000 wide, view 1500, left -50, right 1450; xDiff 80
                        // gives 30 > 0, so the margin grows by 50 and the left edges line up;
                        // xDiff -500 gives right 950 < 1000, so the margin changes by -450 to line
                        // up the right edges.
                        int xDiff = (int)(event.getX() - downPoint.x);

                        if (getLeft() + xDiff > 0) {
                            lp.leftMargin += Math.abs(getLeft());
                        } else if (getRight() + xDiff < parentLayout.getWidth()){
                            lp.leftMargin += parentLayout.getWidth() - getRight();
                        } else {
                            lp.leftMargin += xDiff;
                        }
                    }

                    if (getHeight() <= parentLayout.getHeight()) {
                        lp.topMargin = 0;
                    } else {
                        // Same clamping as horizontally: the view's top and bottom may not move
                        // past the parent's edges.
                        int yDiff = (int)(event.getY() - downPoint.y);
                        if (getTop() + yDiff > 0) {
                            lp.topMargin += Math.abs(getTop());
                        } else if (getBottom() + yDiff < parentLayout.getHeight()) {
                            lp.topMargin += parentLayout.getHeight() - getBottom();
                        } else {
                            lp.topMargin += yDiff;
                        }
                    }

                    setLayoutParams(lp);
                } else if (touchMode == Zoom) {
                    // 限制縮放更新間隔最短為33ms
                    if (System.currentTimeMillis() - lastMoveTime < 33) {
                        return true;
                    }

                    // One remaining pointer cannot give a spacing, and pointerSpacing reads
                    // pointer index 1.
                    if (event.getPointerCount() == 1) return true;

                    float newDist = pointerSpacing(event);
                    // Scale is applied step by step; e.g. spacing 200 to 220 gives 1.1, a
                    // zoomScale of 1.5 becomes 1.65, and 220 becomes the base for the next step.
                    float addscale = newDist / pinchOriginDist;
                    if (camera != null) {
                        camera.mZoom = true;
                    }
                    zoomScale *= addscale;
                    pinchOriginDist = newDist;
                    // At the cap it returns before resizing, so the layout keeps its previous size
                    // and neither lastMoveTime nor the listener is updated.
                    if (zoomScale > maxZoom) {
                        zoomScale = maxZoom;
                        return true;
                    } else if (zoomScale < 1) {
                        zoomScale = 1;
                    }
                    LinearLayout.LayoutParams linlp = (android.widget.LinearLayout.LayoutParams) this
                            .getLayoutParams();
                    // Size comes from the base surface size, e.g. 640x360 at 1.65 gives 1056x594;
                    // zeroing the margins drops any earlier drag offset.
                    linlp.width = (int) (surfaceWidth * zoomScale);
                    linlp.height = (int) (surfaceHeight * zoomScale);
                    linlp.setMargins(0, 0, 0, 0);

                    this.setLayoutParams(linlp);

                    LogUtils.I(TAG, "newDist(" + newDist + ") / origDist(" + pinchOriginDist + ") = zoom scale(" + zoomScale + ")");

                    lastMoveTime = System.currentTimeMillis();

                    if (mediaCodecListener != null) {
                        mediaCodecListener.zoomSurface(zoomScale);
                    }
                }
                break;
		}

		return true;
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int channel, int avIOCtrlMsgType,
			byte[] bytes) {

	}

	@Override
	public void receiveJsonIOCtrlData(Camera camera, int avChannel, String command,
			String[] jsonArry, int jsonLength, int success_falg) {

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// The surface is always refreshed, but the base size only on the first change or when
		// requested, so later size changes, such as the zoom resizing this view, leave it intact.
		surface = holder.getSurface();

		if (!surfaceReady || surfaceChangePending) {
			surfaceWidth = width;
			surfaceHeight = height;
			if (surfaceChangePending) {
                surfaceChangePending = false;
            }
		}

		surfaceReady = true;
	}

	@Override
	public void callSurfaceChange() {
        // Makes the next surfaceChanged replace the base size that zoom scales from.
        surfaceChangePending = true;
    }

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
        // Only asks the thread to stop without waiting; the thread stops and releases its codec
        // after its current pass, and surfaceReady false keeps new frames from starting another
        // one.
        if (decodeThread != null) {
            decodeThread.requestStop();
            decodeThread = null;
        }
        surfaceReady = false;
	}

	/**
	 * Owns one codec from creation to release; run ends early, before the loop, if the codec
	 * cannot be created or started.
	 */
	private class DecodeThread extends Thread {
		private Surface outputSurface;
		private  MediaCodec codec;
		/**
		 * Initial size given to the format only; the real output size is read back from the
		 * codec's output format.
		 */
		private int frameWidth = 3072, frameHeight = 1536;
		/**
		 * baseTimestamp and baseSystemTime map stream time onto wall-clock time for pacing; zero
		 * in either means not yet set.
		 */
		long baseTimestamp = 0, baseSystemTime = 0, sleepDelay = 0,  lastTimestamp = 0;
		long resetMark = 0;
		/**
		 * Both stall counts hold milliseconds since the stall began, measured from inputStallStart
		 * or outputStallStart.
		 */
		long inputStallCount = 0, lastInputStallTime = 0, inputStallStart = 0;
		long outputStallCount = 0, lastOutputStallTime = 0, outputStallStart = 0, lastReportTime = 0;
		boolean unusedFlag = false;

		public DecodeThread(Surface surface) {
			outputSurface = surface;
			running = true;
		}
		/**
		 * Volatile so requestStop, called from another thread, is seen by the loop.
		 */
		volatile boolean running;
		/**
		 * Set only when a listener exists, so with no listener monitorIsReady is tried again on
		 * later outputs.
		 */
		boolean monitorNotified = false;
		boolean awaitingKeyFrame = false;

		public void requestStop() {
			running = false;
		}

		@Override
		public void run() {
			// 從第一個I-Frame開始解碼
			awaitingKeyFrame = true;

			int outIdx = 0;

			ByteBuffer[] inputBuffers;

			ByteBuffer buf = null;
			if (inputStream != null) {
				try {
					// An IOException only logs and leaves buf null, which makes the stream branch
					// skip queueing.
					buf = readStreamToBuffer(inputStream);
				} catch (IOException e) {

					LogUtils.E(TAG, "IOException");
				}
			}
			LogUtils.I(TAG, "create Video Format");
			MediaFormat format = MediaFormat.createVideoFormat(codecMime, frameWidth, frameHeight);

			try{
			    LogUtils.I(TAG, "Try InitHardwareDecoder." + "(MediaCodec with codec ID " + codecMime + ".)");
                codec = MediaCodec.createDecoderByType(codecMime);
                LogUtils.I(TAG, "Try InitHardwareDecoder.(Done)");
            }catch (IOException e){
			    e.printStackTrace();
                LogUtils.I(TAG, "Thread:" + this.getName()+",'Try InitHardwareDecoder.' IOException:"+e);
			    if(mediaCodecListener!=null){
			        mediaCodecListener.Unavailable();
                }
			    return;
            }

            try{
                LogUtils.I(TAG, "Try configure and start decoder.");
                // Passing the surface makes decoded buffers render straight to it; on failure the
                // codec is released and Unavailable reported before any loop runs.
                codec.configure(format, outputSurface, null, 0);
                codec.start();
                LogUtils.I(TAG, "Try configure and start decoder.(Done)");
            }catch(Exception e) {
                e.printStackTrace();
                codec.release();
                LogUtils.I(TAG, "Thread:" + this.getName()+",'Try configure and start decoder.' Exception:"+e);
			    if(mediaCodecListener!=null){
			        mediaCodecListener.Unavailable();
                }
			    return;
            }

			if (codec != null){
			    // Indexed later by the index dequeueInputBuffer returns.
			    inputBuffers = codec.getInputBuffers();
            }else{
			    running = false;
			    if (mediaCodecListener!=null){
			        mediaCodecListener.Unavailable();
                }
			    inputBuffers = null;
            }

			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

			while (running) {
				// E.g. an input stall of 6000 ms exceeds 5000 and ends the loop; without a
				// mediaCodecListener this check never fires.
				if (((inputStallCount > inputStallLimit) || (outputStallCount > outputStallLimit && !firstOutputSeen)) && mediaCodecListener!=null) {
					LogUtils.E(TAG, "Can not use media codec!!");
					mediaCodecListener.Unavailable();
					inputStallCount = 0;
					outputStallCount = 0;
					running = false;
				}

                // A blocked frame is retried only while the queue holds at least one frame; an
                // empty queue sends the loop to the idle branch instead.
                if (VideoFrameQueue.getCount() > 0){
                    // 有資料才進行下一步動作
                    if(!inputBlocked) {
                    	currentFrame = VideoFrameQueue.removeHead();
                    }
                    if (currentFrame == null){
                        continue;
                    }
                    else if (awaitingKeyFrame && currentFrame != null){
                        // Frames before the first I-frame are reported as failed and dropped, and
                        // the loop continues without sleeping.
                        if (currentFrame.isIFrame()){
                            awaitingKeyFrame = false;
                        }
                        else{
                            if (onDecodeListener != null) {
                                onDecodeListener.onDecodeResult(camera, cameraChannel, (int) currentFrame.getFrmNo(), currentFrame.getTimeStamp(), false, true, currentFrame.isIFrame(), false);
                            }
                            continue;
                        }
                    }

                    //First , Input Buffer Fill Data
                    try {
                    	int inIdx;

                        if (inputStream == null && currentFrame != null) {
                            // VideoFrameQueue 有frame 才做動作
                        	inIdx = codec.dequeueInputBuffer(0);
                            if (inIdx >= 0) {
                            	inputBlocked = false;
                                inputStallCount = 0;
                                inputStallStart = 0;
                                ByteBuffer buffer = inputBuffers[inIdx];
                                buffer.clear();
                                buffer.put(currentFrame.frmData);
                                // 把資料拋到硬解
                                codec.queueInputBuffer(inIdx, 0, currentFrame.frmData.length, 0, 0);

                                if (currentFrame != null && baseTimestamp != 0 && baseSystemTime != 0) {
                                    long startTime = System.currentTimeMillis();
                                    // Example: base timestamp 10000 anchored at system time
                                    // 500000; a frame stamped 10400 arriving at 500300 gives 100
                                    // ms of sleep, while a late frame gives a negative delay and
                                    // no sleep.
                                    sleepDelay = baseSystemTime + (currentFrame.getTimeStamp() - baseTimestamp) - startTime;
                                    if (sleepDelay >= 0) {
                                    	
                                        if( (currentFrame.getTimeStamp() - lastTimestamp) > 1000){ // 超過1000 應該就是超過秒了，所以會直接睡到16
                                            baseTimestamp = currentFrame.getTimeStamp();
                                            baseSystemTime = startTime;
                                            LogUtils.I(TAG, "RESET base timestamp");
                                            if (sleepDelay > 1000){
                                                sleepDelay = 16; //如果超過一秒就直接給他睡16
                                            }
                                        }

                                        if (sleepDelay > 1000) {
                                            // 最多睡1秒
                                        	sleepDelay = 1000;
                                        }

                                        try {
                                            Thread.sleep(sleepDelay);
                                        } catch (Exception ex) {}
                                    }

                                    lastTimestamp = currentFrame.getTimeStamp();

                                }

                                if (baseTimestamp == 0 || baseSystemTime == 0) {
                                    // 一開始的兩個時間點一定相同
                                	baseTimestamp = lastTimestamp = currentFrame.getTimeStamp();
                                    baseSystemTime = System.currentTimeMillis();
                                }

                            } else {
                                LogUtils.I(TAG, "input buffer not available " + inputStallCount); 
                                // 輸入緩衝區不可用，下次重送同一個frame
                                inputBlocked = true;
                                lastInputStallTime = System.currentTimeMillis();
                                // With inputStallStart at 0 the first stall yields a huge value
                                // above 10000, which resets the count and anchors the start at
                                // now; later stalls then measure milliseconds from it.
                                inputStallCount = lastInputStallTime - inputStallStart;
                                if (inputStallCount > 10000) {
                                    inputStallCount = 0;
                                    inputStallStart = lastInputStallTime;
                                }

                                if (onDecodeListener != null) {
                                    onDecodeListener.onDecodeResult(camera, cameraChannel, (int) currentFrame.getFrmNo(), currentFrame.getTimeStamp(), false, false, currentFrame.isIFrame(), false);
                                }
                            }

                        } else {
                            if (inputStream != null) {
                                inIdx = codec.dequeueInputBuffer(0);
                                // Queues currentFrame's data, not buf; buf only has to be non-null
                                // for the frame to be queued.
                                if (inIdx >= 0 && (buf != null) && VideoFrameQueue.getCount() > 0) {
                                    ByteBuffer buffer = inputBuffers[inIdx];
                                    buffer.clear();
                                    buffer.put(currentFrame.frmData);
                                    codec.queueInputBuffer(inIdx, 0, currentFrame.frmData.length, 0, 0);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // Any input exception is handled like a missing input buffer, so the same
                        // frame is retried.
                        LogUtils.I(TAG, "dequeueInputBuffer err"); 
                        // 輸入失敗，下次重送同一個frame
                        inputBlocked = true;
                        lastInputStallTime = System.currentTimeMillis();
                        inputStallCount = lastInputStallTime - inputStallStart;
                        if (inputStallCount > 10000) {
                            inputStallCount = 0;
                            inputStallStart = lastInputStallTime;
                        }

                        if (onDecodeListener != null) {
                            onDecodeListener.onDecodeResult(camera, cameraChannel, (int) currentFrame.getFrmNo(), currentFrame.getTimeStamp(), false, false, currentFrame.isIFrame(), false);
                        }
                    }

                    //Second, Get  Output Buffer 
                    try {
						// Non-blocking first try, then up to 5 retries 50 ms apart, so a slow
						// decoder can hold this pass for about 250 ms.
						outIdx = codec.dequeueOutputBuffer(info, 0);

						if (outIdx == MediaCodec.INFO_TRY_AGAIN_LATER) {
							// 最多再嘗試5次
							for (int i = 0; i < 5; i++) {
								outIdx = codec.dequeueOutputBuffer(info, 0);
								LogUtils.I(TAG, "dequeueOutputBuffer: outputBufferIndex " + outIdx); 
								if (outIdx >= 0) {
									break;
								} else {
									Thread.sleep(50);
								}
							}
                        }
                        if (onDecodeListener != null) {
                            // The success flag only tells whether an output buffer was obtained on
                            // this pass; the codec can hold several frames, so it need not be this
                            // frame's output.
                            onDecodeListener.onDecodeResult(camera, cameraChannel, (int) currentFrame.getFrmNo(), currentFrame.getTimeStamp(), (outIdx >= 0), false, currentFrame.isIFrame(), false);
                        }
                        if (outIdx >= 0) {
                            MediaFormat outFormat = codec.getOutputFormat();
                            videoWidth = outFormat.getInteger("width");
                            videoHeight = outFormat.getInteger("height");

                            if (!monitorNotified) {
                            	if (mediaCodecListener != null) {
                                    mediaCodecListener.monitorIsReady();
                                    monitorNotified = true;
                                }
                            }

                            outputStallCount = 0; // reset count/timers
                            firstOutputSeen = true;
                            //for adjust fps
                            if (System.currentTimeMillis() - lastFpsTime >= 1000) {
                                lastFpsTime = System.currentTimeMillis();
                                keepFPS = drawFPS;
                                drawFPS = 0;
                            }

                            if (camera.getIsFirstFrame()) {
							    LogUtils.I("TestTool", "Try releaseOutputBuffer.");
						    }
						
						    // true renders the buffer to the configured surface and returns it to
						    // the codec.
						    codec.releaseOutputBuffer(outIdx, true);
						
						    if (camera.getIsFirstFrame()) {
							LogUtils.I(TAG, "Try releaseOutputBuffer.(Done)"
									+ "\nDecode first frame(hardware):"
									+ ((float) (System.currentTimeMillis() - camera.getIpCamStartTime()) / 1000)
									+ " s.");
							camera.setIsFirstFrame(false);
                            }
    
                            drawFPS++;
                            decodedCount++;
                            mDecodeCount_temp = decodedCount;
                            if (camera != null) {
                                camera.increaseDispFrmPreSec(false);
                            }

                            // 每60秒呼叫一次
                            long now = System.currentTimeMillis();
                            if ((now - lastReportTime) > 60L * 1000L) {
                                if (camera != null) {
                                    camera.increaseDispFrmPreSec(true);
                                    camera.increaseRecvFrmPreSec(true);
                                }
                                lastReportTime = now;
                            }
                        } else if (outIdx == MediaCodec.INFO_TRY_AGAIN_LATER) {
                            LogUtils.I(TAG, "no output from decoder available " + outputStallCount);
                            lastOutputStallTime = System.currentTimeMillis();
                            // Measured from outputStallStart, which nothing here resets to 0; a
                            // success only zeroes the count.
                            outputStallCount = lastOutputStallTime - outputStallStart;
                            if (outputStallCount > 10000) {
                                outputStallCount = 0;
                                outputStallStart = lastOutputStallTime;
                            }
                        } else if (outIdx == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                            LogUtils.I(TAG, "decoder output buffers changed");
                        } else if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            // Only the reported dimensions change; rendering continues to the same
                            // surface.
                            MediaFormat outFormat = codec.getOutputFormat();
                            videoWidth = outFormat.getInteger("width");
                            videoHeight = outFormat.getInteger("height");
                            LogUtils.I(TAG, "decoder output format changed: w:" + videoWidth + ",h:" + videoHeight + "  =>" + outFormat);
                        } else if (outIdx < 0) {
                            LogUtils.E(TAG, "unexpected result from decoder.dequeueOutputBuffer: " + outIdx);
                        }
                    }
                    catch (IllegalStateException e){
                        // Output failures are reported as a failed decode of the current frame and
                        // the loop goes on.
                        if (onDecodeListener != null) {
                            onDecodeListener.onDecodeResult(camera, cameraChannel, (int) currentFrame.getFrmNo(), currentFrame.getTimeStamp(), false, false, currentFrame.isIFrame(), false);
                        }
                    }
                    catch (Exception e){
                        if (onDecodeListener != null) {
                            onDecodeListener.onDecodeResult(camera, cameraChannel, (int) currentFrame.getFrmNo(), currentFrame.getTimeStamp(), false, false, currentFrame.isIFrame(), false);
                        }
                    }
                } else {
                	// 沒有資料，休眠4ms
					try {
						Thread.sleep(4);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
                	
					// 開始時間復歸
                    baseSystemTime = baseTimestamp = resetMark = 0;
                }
			}

		    // Stop and release run even after a failure.
		    try{
                // Reached after requestStop or a stall report ends the loop; a failure here is
                // only logged.
                codec.stop();
                codec.release();
                codec = null;
            }catch (Exception ex){
                LogUtils.E(TAG,"decoder stop/release ERROR!");  
                ex.printStackTrace();
            }

			LogUtils.I(TAG, "===ThreadRender exit===");
		}
	}

	/**
	 * Reads until end of stream in 128 KB chunks into a direct buffer of exactly the total size;
	 * an empty stream gives a zero-capacity buffer, and since it is not flipped its position is
	 * left at its limit.
	 */
	static ByteBuffer readStreamToBuffer(InputStream stream) throws IOException {
		byte[] tmpBuffer = new byte[128 * 1024];
		ByteArrayOutputStream out = new ByteArrayOutputStream(128 * 1024);
		int count = 0;
		while ((count = stream.read(tmpBuffer)) != -1) {
			out.write(tmpBuffer, 0, count);
		}

		byte[] buf = out.toByteArray();

		ByteBuffer buffer = ByteBuffer.allocateDirect(buf.length);
		buffer.put(buf);

		return buffer;
	}

	/**
	 * Euclidean distance between pointers 0 and 1, e.g. (0,0) and (30,40) give 50; needs at least
	 * two pointers.
	 */
	private float pointerSpacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float)Math.sqrt(x * x + y * y);
	}
	@Override
	public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] frameData, int frameSize, int frameNo, byte[] frameInfo, boolean isIFrame, int codecId){
		// Id 79 reports Unavailable and returns; other ids start a thread only when none is
		// running and the surface is ready, with 76 giving MPEG-4, 80 HEVC and any other AVC.
		if(codecId == 79) {
			if (mediaCodecListener != null) {
				mediaCodecListener.Unavailable();
			}
			return;
		}

		if (decodeThread == null && surfaceReady) {
            switch (codecId) {
                case 76: {
                    codecMime = mpeg4Mime;
                    break;
                }
                case 80: {
                    codecMime = hevcMime;
                    break;
                }
                default: {
                    codecMime = avcMime;
                    break;
                }
            }
            decodeThread = new DecodeThread(surface);
            decodeThread.start();
        }
		
		// Copies the camera's decode listener only when none is set, so after deattachCamera
		// clears it the next frame picks it up again.
		synchronized (this){
			if (this.camera != null) {
                OnDecodeListener backup = this.camera.getDecodeListener();
                if (backup != null && onDecodeListener == null) {
                    onDecodeListener = backup;
                }
            }
		}
	}

	@Override
	public void resetCodec() {
		// This blocks until the old decode thread, if there is one, has exited.
		if (decodeThread != null) {
			decodeThread.requestStop();
			try {
				decodeThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// Emptying the queue makes the new thread start on fresh frames and wait for a key frame;
		// it starts even if the surface is not ready, using the static surface.
		VideoFrameQueue.removeAll();
		decodeThread = new DecodeThread(surface);
		decodeThread.start();
	}
	@Override
	public void cleanFrameQueue(){
        VideoFrameQueue.removeAll();
    }
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	/**
	 * Swipes are ignored while zoomed or pinching so they don't clash with dragging and zooming.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (zoomScale > 1 || touchMode == Zoom){
            return false;
    }
        LogUtils.I(TAG,"velocityX: "+Math.abs(velocityX) +", velocityY: "+Math.abs(velocityY));
		// Horizontal swipes are tested first, so a diagonal swipe of over 100 px both ways counts
		// as horizontal; e.g. x going from 400 to 250 gives 150 and sends the first command.
		if ( (e1.getX() - e2.getX()) > 100 && Math.abs(velocityX) > 0) {
			if (camera != null && cameraChannel >= 0) {
				camera.sendIOCtrl(cameraChannel, 4097, AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 6, (byte) 8, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
			}

		} else if ((e2.getX() - e1.getX()) > 100 && Math.abs(velocityX) > 0) {
			if (camera != null && cameraChannel >= 0) {
				camera.sendIOCtrl(cameraChannel, 4097, AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 3, (byte) 8, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
			}
		} else if ((e1.getY() - e2.getY()) > 100 && Math.abs(velocityY) > 0) {
			if (camera != null && cameraChannel >= 0) {
				camera.sendIOCtrl(cameraChannel, 4097, AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 2, (byte) 8, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
			}
		} else if ((e2.getY() - e1.getY()) > 100 && Math.abs(velocityY) > 0) {
			if (camera != null && cameraChannel >= 0) {
				camera.sendIOCtrl(cameraChannel, 4097, AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 1, (byte) 8, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
			}
		}
        // 1.5秒後停止PTZ
        new Handler().postDelayed(new Runnable(){
            @Override
            public void run() {
                if (camera != null && cameraChannel >= 0) {
                    camera.sendIOCtrl(cameraChannel, 4097, AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 0, (byte) 8, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                }
            }
        }, 1500);
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * Also refreshes the static mirror so other code reading mDecodeCount_temp sees the latest
	 * total.
	 */
	public long getDecodedCount() {
		mDecodeCount_temp = decodedCount;
		return decodedCount;
	}


	public int getVideoWidth(){
		return videoWidth;
	}
	
	public int getVideoHeight(){
		return videoHeight;
	}

    /**
     * run reads this when the thread starts to load the stream, and on every pass to choose the
     * input branch.
     */
    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }
}
