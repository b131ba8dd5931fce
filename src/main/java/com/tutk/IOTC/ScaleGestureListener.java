/*
 * Feeds each touch event to a scale detector and a gesture detector, and itself tracks the average
 * pointer position for panning. All zoom and pan work edits one Matrix, which is clamped and then
 * pushed to the monitor with setTransform. Flings turn the camera only while the view is not
 * zoomed, PTZ is on and attachCamera has set a camera. A Runnable posted on the main looper sends
 * the later stop.
 */
package com.tutk.IOTC;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Touch handling of a VideoMonitor: pinch zoom (1 to 4 times), panning while zoomed, a tap as a
 * click, and at normal size a fling that turns the camera (PTZ command 4097, stopped 1500 ms
 * later).
 */
public class ScaleGestureListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {
    private static final float MIN_SCALE = 1.0f;
    private static final float MAX_SCALE = 4.0f;
    private static final int SWIPE_THRESHOLD = 100;
    private static final int PTZ_SPEED = 8;
    private static final long PTZ_STOP_DELAY_MS = 1500;

    private final VideoMonitor monitor;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private final Matrix matrix = new Matrix();
    private final float[] values = new float[9];
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Camera camera;
    private int channel = -1;
    private float lastX;
    private float lastY;
    private int lastPointerCount;

    public ScaleGestureListener(Context context, VideoMonitor monitor) {
        this.monitor = monitor;
        this.gestureDetector = new GestureDetector(context, this);
        this.scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = getScale();
                // The factor is clamped so that the resulting scale stays within 1 to 4: at scale
                // 3, a pinch factor of 2 is cut to 4/3.
                float factor = Math.max(MIN_SCALE / scale, Math.min(MAX_SCALE / scale, detector.getScaleFactor()));
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                clamp();
                apply();
                if (ScaleGestureListener.this.monitor.getSimpleMonitorListener() != null) {
                    ScaleGestureListener.this.monitor.getSimpleMonitorListener().returnScaleLevel(getScale());
                }
                return true;
            }
        });
    }

    public void attachCamera(Camera camera, int channel) {
        this.camera = camera;
        this.channel = channel;
    }

    public void reset() {
        matrix.reset();
        apply();
    }

    public float getScale() {
        matrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Both detectors see each event first; onTouch always returns true so the view keeps
        // receiving the rest of the gesture.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        float x = 0;
        float y = 0;
        int count = event.getPointerCount();
        // The focus is the mean of all pointer positions, so a two-finger drag pans by the
        // movement of their midpoint.
        for (int i = 0; i < count; i++) {
            x += event.getX(i) / count;
            y += event.getY(i) / count;
        }
        // When the pointer count changes, or a gesture starts, the reference point is reset, so
        // the jump in the average when a finger lands or lifts is not taken as a pan.
        if (count != lastPointerCount || event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastX = x;
            lastY = y;
        }
        // After ACTION_UP the stored count is 0, so the next gesture's first event always resets
        // the reference point.
        lastPointerCount = event.getActionMasked() == MotionEvent.ACTION_UP ? 0 : count;
        // Panning happens only while zoomed; at scale 1 the picture already fills the view.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && getScale() > MIN_SCALE) {
            matrix.postTranslate(x - lastX, y - lastY);
            clamp();
            apply();
        }
        lastX = x;
        lastY = y;
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (monitor.getSimpleMonitorListener() != null) {
            monitor.getSimpleMonitorListener().OnClick();
        }
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (e1 == null || camera == null || channel < 0 || !monitor.getPTZ() || getScale() > MIN_SCALE) {
            return false;
        }
        int control;
        // Horizontal movement is tested first, so a diagonal swipe longer than 100 px both ways
        // counts as horizontal: left gives control 6, right 3, up 2, down 1.
        if (e1.getX() - e2.getX() > SWIPE_THRESHOLD) {
            control = 6;
        } else if (e2.getX() - e1.getX() > SWIPE_THRESHOLD) {
            control = 3;
        } else if (e1.getY() - e2.getY() > SWIPE_THRESHOLD) {
            control = 2;
        } else if (e2.getY() - e1.getY() > SWIPE_THRESHOLD) {
            control = 1;
        } else {
            return false;
        }
        // The camera and channel are captured in finals, so the delayed stop reaches the same
        // target even if attachCamera runs again within 1500 ms.
        final Camera target = camera;
        final int targetChannel = channel;
        target.sendIOCtrl(targetChannel, 4097, AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) control, (byte) PTZ_SPEED, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Control 0 at the same speed is sent as the stop.
                target.sendIOCtrl(targetChannel, 4097, AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 0, (byte) PTZ_SPEED, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
            }
        }, PTZ_STOP_DELAY_MS);
        return true;
    }

    /** Keeps the zoomed picture covering the view. */
    private void clamp() {
        // Maps the view's rectangle through the matrix and shifts any edge that has moved inward
        // back to the view edge: at scale 2 in a 100-wide view, a mapped rectangle from 10 to 210
        // moves by -10.
        RectF rect = new RectF(0, 0, monitor.getWidth(), monitor.getHeight());
        matrix.mapRect(rect);
        float dx = rect.left > 0 ? -rect.left : (rect.right < monitor.getWidth() ? monitor.getWidth() - rect.right : 0);
        float dy = rect.top > 0 ? -rect.top : (rect.bottom < monitor.getHeight() ? monitor.getHeight() - rect.bottom : 0);
        matrix.postTranslate(dx, dy);
    }

    private void apply() {
        monitor.setTransform(matrix);
    }
}
