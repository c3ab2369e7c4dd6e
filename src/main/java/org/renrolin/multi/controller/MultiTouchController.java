/*
 * Turns Android MotionEvents into drag, pinch-scale, per-axis stretch and rotation updates for one
 * target chosen by the listener. onTouchEvent unpacks each batch of samples, historical first and
 * then current, into static arrays shared by every instance. dispatchTouch then swaps the current
 * and previous TouchInput, refills one of them, and runs a three-state machine (0 idle, 1 one
 * finger, 2 two fingers). On each state change or jump, onTransformBegin records the target's
 * Transform relative to the fingers' midpoint, radius, spans and angle, and onTransformUpdate
 * later reapplies those ratios so the target follows the fingers. Multi-pointer accessors are
 * found by reflection, so the class still loads where they are absent.
 */
package org.renrolin.multi.controller;

import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;

import java.lang.reflect.Method;

public class MultiTouchController<T> {
    /**
     * True only when all eight MotionEvent methods were found; when false, only the first pointer
     * is read.
     */
    public static final boolean MULTITOUCH_SUPPORTED;
    private static Method getPointerCountMethod;
    private static Method getXMethod;
    private static Method getYMethod;
    private static Method getPressureMethod;
    private static Method getHistoricalXMethod;
    private static Method getHistoricalYMethod;
    private static Method getHistoricalPressureMethod;
    private static Method getPointerIdMethod;
    private static int ACTION_POINTER_INDEX_SHIFT;
    private static int ACTION_POINTER_UP;
    /**
     * Scratch buffers shared by every instance and refilled for each sample; at most 20 pointers
     * are read.
     */
    private static final float[] xs;
    private static final float[] ys;
    private static final float[] pressures;
    private static final int[] pointerIds;
    private final TouchListener<T> listener;
    private final Transform transform = new Transform();
    private T touchTarget = null;
    /**
     * 0 means no target, 1 means one pointer is moving the target, and 2 means two pointers are
     * driving it.
     */
    private int state = 0;
    private long lastEventTime;
    private float startAngle;
    private float currentX;
    private float currentY;
    /**
     * minRadius, minDeltaX and minDeltaY are the finger measures captured in captureCurrent,
     * floored at 21.3 and 30 so that dividing by them never blows up.
     */
    private float minRadius;
    private float minDeltaX;
    private float minDeltaY;
    /**
     * The finger midpoint's offset from the pivot, in unscaled target units, fixed at transform
     * begin.
     */
    private float offsetX;
    private float offsetY;
    /**
     * scaleRatio and the span ratios give target scale per unit of finger radius or span, fixed at
     * transform begin.
     */
    private float scaleRatio;
    private float spanRatioX;
    private float spanRatioY;
    /**
     * Until this time, moves re-anchor instead of moving the target; it is set 20 ms after each
     * change of pointer count or after a jump.
     */
    private long holdDeadline;
    private TouchInput currentTouch = new TouchInput();
    private TouchInput previousTouch = new TouchInput();
    /**
     * The target angle minus the finger angle at transform begin, so rotation is relative to where
     * the fingers started.
     */
    private float angleDelta;
    /**
     * When false, a single-pointer event is refused while idle, which lets the event pass to other
     * handlers.
     */
    private boolean alwaysHandle;

    /**
     * onTouchDown returns the target under the touch, or null to ignore it. onTouchUp receives the
     * target when tracking starts and null when it ends. onTransformStart is expected to fill the
     * Transform through setTransform, and onTransform receives each update.
     */
    public interface TouchListener<T> {
        T onTouchDown(TouchInput touchInput);

        void onTouchUp(T t, TouchInput touchInput);

        void onTransformStart(T t, Transform transform);

        boolean onTransform(T t, Transform transform, TouchInput touchInput);
    }

    static {
        boolean supported = true;
        // Defaults used when the platform constants cannot be read by reflection.
        ACTION_POINTER_UP = 6;
        ACTION_POINTER_INDEX_SHIFT = 8;
        try {
            getPointerCountMethod = MotionEvent.class.getMethod("getPointerCount", new Class[0]);
            getPointerIdMethod = MotionEvent.class.getMethod("getPointerId", new Class[]{Integer.TYPE});
            getPressureMethod = MotionEvent.class.getMethod("getPressure", new Class[]{Integer.TYPE});
            getHistoricalXMethod = MotionEvent.class.getMethod("getHistoricalX", new Class[]{Integer.TYPE, Integer.TYPE});
            getHistoricalYMethod = MotionEvent.class.getMethod("getHistoricalY", new Class[]{Integer.TYPE, Integer.TYPE});
            getHistoricalPressureMethod = MotionEvent.class.getMethod("getHistoricalPressure", new Class[]{Integer.TYPE, Integer.TYPE});
            getXMethod = MotionEvent.class.getMethod("getX", new Class[]{Integer.TYPE});
            getYMethod = MotionEvent.class.getMethod("getY", new Class[]{Integer.TYPE});
        } catch (Exception e) {
            Log.e("MultiTouchController", "static initializer failed", e);
            supported = false;
        }
        MULTITOUCH_SUPPORTED = supported;
        if (MULTITOUCH_SUPPORTED) {
            try {
                // On success, the real constants replace the defaults; on failure, the defaults
                // stay.
                ACTION_POINTER_UP = MotionEvent.class.getField("ACTION_POINTER_UP").getInt(null);
                ACTION_POINTER_INDEX_SHIFT = MotionEvent.class.getField("ACTION_POINTER_INDEX_SHIFT").getInt(null);
            } catch (Exception e2) {
            }
        }
        xs = new float[20];
        ys = new float[20];
        pressures = new float[20];
        pointerIds = new int[20];
    }

    public MultiTouchController(TouchListener<T> listener, boolean alwaysHandle) {
        this.alwaysHandle = alwaysHandle;
        this.listener = listener;
    }

    /**
     * Captures the current midpoint and, only for enabled gestures, the radius, spans and angle;
     * disabled gestures fall back to the floors or to angle 0. Example: with scale enabled and a
     * radius of 10, minRadius is 21.3.
     */
    private void captureCurrent() {
        this.currentX = this.currentTouch.getX();
        this.currentY = this.currentTouch.getY();
        this.minRadius = Math.max(21.3f, this.transform.scaleEnabled ? this.currentTouch.getRadius() : 0.0f);
        this.minDeltaX = Math.max(30.0f, this.transform.anisotropicEnabled ? this.currentTouch.getSpanX() : 0.0f);
        this.minDeltaY = Math.max(30.0f, this.transform.anisotropicEnabled ? this.currentTouch.getSpanY() : 0.0f);
        this.startAngle = this.transform.rotationEnabled ? this.currentTouch.getAngle() : 0.0f;
    }

    /**
     * Anchors the gesture by storing ratios that reproduce the listener's current Transform at the
     * current finger geometry. Example: scale 2 at radius 100 gives scaleRatio 0.02, so spreading
     * to radius 150 later yields scale 3. With currentX 300 and pivotX 200, offsetX is (300 − 200)
     * / 2 = 50.
     */
    private void onTransformBegin() {
        if (this.touchTarget != null) {
            this.listener.onTransformStart(this.touchTarget, this.transform);
            float f = 1.0f;
            if (this.transform.scaleEnabled) {
                // A fresh Transform holds scale 0, so 1 is used to avoid dividing by zero.
                f = this.transform.scale != 0.0f ? this.transform.scale : 1.0f;
            }
            float current = 1.0f / f;
            captureCurrent();
            this.offsetX = (this.currentX - this.transform.pivotX) * current;
            this.offsetY = current * (this.currentY - this.transform.pivotY);
            this.scaleRatio = this.transform.scale / this.minRadius;
            this.spanRatioX = this.transform.spanRatioX / this.minDeltaX;
            this.spanRatioY = this.transform.spanRatioY / this.minDeltaY;
            this.angleDelta = this.transform.angle - this.startAngle;
        }
    }

    /**
     * The new pivot is the finger midpoint minus the offset scaled by the Transform's scale from
     * before this update. Example: offsetX 50, scale 3 and currentX 320 give pivotX 320 − 150 =
     * 170.
     */
    private void onTransformUpdate() {
        float scale = 1.0f;
        if (this.touchTarget != null) {
            if (this.transform.scaleEnabled && this.transform.scale != 0.0f) {
                scale = this.transform.scale;
            }
            captureCurrent();
            this.transform.setValues(this.currentX - (this.offsetX * scale), this.currentY - (scale * this.offsetY), this.scaleRatio * this.minRadius, this.spanRatioX * this.minDeltaX, this.spanRatioY * this.minDeltaY, this.startAngle + this.angleDelta);
            this.listener.onTransform(this.touchTarget, this.transform, this.currentTouch);
        }
    }

    /**
     * Advances the state machine by one sample, using currentTouch and, in state 2, previousTouch.
     */
    private void processState() {
        switch (this.state) {
            case 0:
                if (this.currentTouch.isActive()) {
                    // The listener picks the target, and onTouchUp is also told about it before
                    // the gesture is anchored.
                    this.touchTarget = this.listener.onTouchDown(this.currentTouch);
                    if (this.touchTarget != null) {
                        this.state = 1;
                        this.listener.onTouchUp(this.touchTarget, this.currentTouch);
                        onTransformBegin();
                        this.lastEventTime = this.currentTouch.getEventTime();
                        // The deadline equals the event time, so a first touch has no hold window.
                        this.holdDeadline = this.lastEventTime;
                        return;
                    }
                    return;
                }
                return;
            case 1:
                // An inactive sample, such as an up or cancel, drops to idle and reports a null
                // target.
                if (!this.currentTouch.isActive()) {
                    this.state = 0;
                    this.listener.onTouchUp(this.touchTarget = null, this.currentTouch);
                } else if (this.currentTouch.isMultiTouch()) {
                    // A second finger switches to two-finger mode, re-anchors, and holds for 20 ms
                    // while positions settle.
                    this.state = 2;
                    onTransformBegin();
                    this.lastEventTime = this.currentTouch.getEventTime();
                    this.holdDeadline = this.lastEventTime + 20;
                } else if (this.currentTouch.getEventTime() < this.holdDeadline) {
                    onTransformBegin();
                } else {
                    onTransformUpdate();
                }
                break;
            case 2:
                if (this.currentTouch.isMultiTouch() && this.currentTouch.isActive()) {
                    // A midpoint move over 30, or a half-span change over 40, since the previous
                    // sample counts as a jump and re-anchors instead of moving. Example: spanX
                    // going from 100 to 190 gives 45, which is more than 40.
                    if (Math.abs(this.currentTouch.getX() - this.previousTouch.getX()) > 30.0f || Math.abs(this.currentTouch.getY() - this.previousTouch.getY()) > 30.0f || Math.abs(this.currentTouch.getSpanX() - this.previousTouch.getSpanX()) * 0.5f > 40.0f || Math.abs(this.currentTouch.getSpanY() - this.previousTouch.getSpanY()) * 0.5f > 40.0f) {
                        onTransformBegin();
                        this.lastEventTime = this.currentTouch.getEventTime();
                        this.holdDeadline = this.lastEventTime + 20;
                    } else if (this.currentTouch.eventTime < this.holdDeadline) {
                        onTransformBegin();
                    } else {
                        onTransformUpdate();
                    }
                } else if (!this.currentTouch.isActive()) {
                    this.state = 0;
                    this.listener.onTouchUp(this.touchTarget = null, this.currentTouch);
                } else {
                    // Still active with one pointer left: re-anchor as a one-finger drag.
                    this.state = 1;
                    onTransformBegin();
                    this.lastEventTime = this.currentTouch.getEventTime();
                    this.holdDeadline = this.lastEventTime + 20;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Swapping the two TouchInput objects keeps the previous sample for the jump test without
     * allocating a new one.
     */
    private void dispatchTouch(int pointerCount, float[] xArray, float[] yArray, float[] pressures, int[] pointerIds, int action, boolean active, long eventTime) {
        TouchInput tmp = this.previousTouch;
        this.previousTouch = this.currentTouch;
        this.currentTouch = tmp;
        this.currentTouch.update(pointerCount, xArray, yArray, pressures, pointerIds, action, active, eventTime);
        processState();
    }

    public boolean isMultiTouching() {
        return this.state == 2;
    }

    /**
     * Returns false when the event is not taken or reading it fails, and true otherwise. Each
     * historical sample is dispatched as action 2 (a move) and active, and then the current sample
     * is dispatched with its own action.
     */
    public boolean onTouchEvent(MotionEvent event) {
        try {
            boolean continueEvents;
            int pointerCount = 1;
            if (MULTITOUCH_SUPPORTED) {
                // Above API level 5, getPointerCount is called directly; otherwise it is called
                // through reflection.
                if (Build.VERSION.SDK_INT > 5) {
                    pointerCount = event.getPointerCount();
                } else {
                    pointerCount = ((Integer) getPointerCountMethod.invoke(event, new Object[0])).intValue();
                }
            }
            if (this.state == 0 && !this.alwaysHandle && pointerCount == 1) {
                return false;
            }
            int action = event.getAction();
            // The history size is divided by the pointer count to get samples per pointer.
            int historySize = event.getHistorySize() / pointerCount;
            for (int h = 0; h <= historySize; h++) {
                boolean isHistory = h < historySize;
                if (!MULTITOUCH_SUPPORTED || pointerCount == 1) {
                    xs[0] = isHistory ? event.getHistoricalX(h) : event.getX();
                    ys[0] = isHistory ? event.getHistoricalY(h) : event.getY();
                    pressures[0] = isHistory ? event.getHistoricalPressure(h) : event.getPressure();
                } else {
                    int pc = Math.min(pointerCount, 20);
                    for (int p = 0; p < pc; p++) {
                        pointerIds[p] = ((Integer) getPointerIdMethod.invoke(event, new Object[]{Integer.valueOf(p)})).intValue();
                        xs[p] = ((Float) (isHistory ? getHistoricalXMethod.invoke(event, new Object[]{Integer.valueOf(p), Integer.valueOf(h)}) : getXMethod.invoke(event, new Object[]{Integer.valueOf(p)}))).floatValue();
                        ys[p] = ((Float) (isHistory ? getHistoricalYMethod.invoke(event, new Object[]{Integer.valueOf(p), Integer.valueOf(h)}) : getYMethod.invoke(event, new Object[]{Integer.valueOf(p)}))).floatValue();
                        pressures[p] = ((Float) (isHistory ? getHistoricalPressureMethod.invoke(event, new Object[]{Integer.valueOf(p), Integer.valueOf(h)}) : getPressureMethod.invoke(event, new Object[]{Integer.valueOf(p)}))).floatValue();
                    }
                }
                if (isHistory) {
                    continueEvents = true;
                } else if (action == 1 || (((1 << ACTION_POINTER_INDEX_SHIFT) - 1) & action) == ACTION_POINTER_UP || action == 3) {
                    continueEvents = false;
                } else {
                    continueEvents = true;
                }
                dispatchTouch(pointerCount, xs, ys, pressures, pointerIds, isHistory ? 2 : action, continueEvents, isHistory ? event.getHistoricalEventTime(h) : event.getEventTime());
            }
            return true;
        } catch (Exception e2) {
            Log.e("MultiTouchController", "onTouchEvent() failed", e2);
            return false;
        }
    }

    /**
     * The target's placement: pivot, uniform scale, per-axis span ratios and angle, plus flags
     * saying which gestures change it. Zero scale or span values are stored as 1.
     */
    public static class Transform {
        private float angle;
        private float pivotX;
        private float pivotY;
        private float spanRatioX;
        private float spanRatioY;
        private boolean scaleEnabled;
        private boolean anisotropicEnabled;
        private boolean rotationEnabled;
        private float scale;

        /**
         * Used during updates; it leaves the enable flags as setTransform last set them.
         */
        protected void setValues(float pivotX, float pivotY, float scale, float spanRatioX, float spanRatioY, float angle) {
            this.pivotX = pivotX;
            this.pivotY = pivotY;
            this.scale = scale == 0.0f ? 1.0f : scale;
            this.spanRatioX = spanRatioX == 0.0f ? 1.0f : spanRatioX;
            this.spanRatioY = spanRatioY != 0.0f ? spanRatioY : 1.0f;
            this.angle = angle;
        }

        public void setTransform(float pivotX, float pivotY, boolean scaleEnabled, float scale, boolean anisotropicEnabled, float spanRatioX, float spanRatioY, boolean rotationEnabled, float angle) {
            this.pivotX = pivotX;
            this.pivotY = pivotY;
            this.scaleEnabled = scaleEnabled;
            this.scale = scale == 0.0f ? 1.0f : scale;
            this.anisotropicEnabled = anisotropicEnabled;
            this.spanRatioX = spanRatioX == 0.0f ? 1.0f : spanRatioX;
            this.spanRatioY = spanRatioY != 0.0f ? spanRatioY : 1.0f;
            this.rotationEnabled = rotationEnabled;
            this.angle = angle;
        }

        /**
         * Returns 1 when scaling is disabled, whatever value is stored.
         */
        public float getScale() {
            return !this.scaleEnabled ? 1.0f : this.scale;
        }
    }

    /**
     * One touch sample holding copied pointer arrays, with the midpoint and spans derived from the
     * first two pointers. Radius, squared span and angle are computed lazily and cached until the
     * next update.
     */
    public static class TouchInput {
        private int action;
        private float x;
        private float y;
        private float pressure;
        private float spanX;
        private float spanY;
        private float radius;
        private float spanSquared;
        private float angle;
        private boolean active;
        private boolean multiTouch;
        private boolean spanSquaredValid;
        private boolean radiusValid;
        private boolean angleValid;
        private long eventTime;
        private int pointerCount;
        private float[] xs = new float[20];
        private float[] ys = new float[20];
        private float[] pressures = new float[20];
        private int[] pointerIds = new int[20];

        /**
         * With two or more pointers, only the first two shape the sample. Example: xs 100 and 300
         * give x = 200 and spanX = 200.
         */
        private void update(int pointerCount, float[] xArray, float[] yArray, float[] pressureArray, int[] idArray, int action, boolean active, long eventTime) {
            this.eventTime = eventTime;
            this.action = action;
            this.pointerCount = pointerCount;
            for (int i = 0; i < pointerCount; i++) {
                this.xs[i] = xArray[i];
                this.ys[i] = yArray[i];
                this.pressures[i] = pressureArray[i];
                this.pointerIds[i] = idArray[i];
            }
            this.active = active;
            this.multiTouch = pointerCount >= 2;
            if (this.multiTouch) {
                this.x = (xArray[0] + xArray[1]) * 0.5f;
                this.y = (yArray[0] + yArray[1]) * 0.5f;
                this.pressure = (pressureArray[0] + pressureArray[1]) * 0.5f;
                this.spanX = Math.abs(xArray[1] - xArray[0]);
                this.spanY = Math.abs(yArray[1] - yArray[0]);
            } else {
                this.x = xArray[0];
                this.y = yArray[0];
                this.pressure = pressureArray[0];
                this.spanY = 0.0f;
                this.spanX = 0.0f;
            }
            // Clears the lazy caches so they are recomputed for the new pointers.
            this.angleValid = false;
            this.radiusValid = false;
            this.spanSquaredValid = false;
        }

        // Integer square root, computed one bit at a time.
        private int intSqrt(int value) {
            // Each result bit from 2^15 downward is kept when value still covers (2·root +
            // bit)·bit, the growth of root squared. Example: 100 yields 10.
            int bit = 32768;
            int shift = 15;
            int root = 0;
            while (true) {
                int nextShift = shift - 1;
                int trial = ((root << 1) + bit) << shift;
                if (value >= trial) {
                    root += bit;
                    value -= trial;
                }
                bit >>= 1;
                if (bit <= 0) {
                    return root;
                }
                shift = nextShift;
            }
        }

        public boolean isMultiTouch() {
            return this.multiTouch;
        }

        public float getSpanX() {
            return this.multiTouch ? this.spanX : 0.0f;
        }

        public float getSpanY() {
            return this.multiTouch ? this.spanY : 0.0f;
        }

        /**
         * Zero for single-touch samples; cached until the next update.
         */
        public float getSpanSquared() {
            if (!this.spanSquaredValid) {
                this.spanSquared = this.multiTouch ? this.spanX * this.spanX + this.spanY * this.spanY : 0.0f;
                this.spanSquaredValid = true;
            }
            return this.spanSquared;
        }

        public float getRadius() {
            if (!this.radiusValid) {
                if (!this.multiTouch) {
                    this.radius = 0.0f;
                } else {
                    // Scaling by 256 before the integer root and dividing by 16 after keeps four
                    // fractional bits. Example: spans 30 and 40 give 2500, 640000, a root of 800,
                    // and a radius of 50.
                    float spanSq = getSpanSquared();
                    // Fixed-point square root of the squared span, at least as large as either span.
                    this.radius = spanSq != 0.0f ? intSqrt((int) (256.0f * spanSq)) / 16.0f : 0.0f;
                    if (this.radius < this.spanX) {
                        this.radius = this.spanX;
                    }
                    if (this.radius < this.spanY) {
                        this.radius = this.spanY;
                    }
                }
                this.radiusValid = true;
            }
            return this.radius;
        }

        /**
         * Radians of the vector from the first pointer to the second, in the range −π to π.
         * Example: (0,0) to (0,10) gives π/2.
         */
        public float getAngle() {
            if (!this.angleValid) {
                if (!this.multiTouch) {
                    this.angle = 0.0f;
                } else {
                    this.angle = (float) Math.atan2(this.ys[1] - this.ys[0], this.xs[1] - this.xs[0]);
                }
                this.angleValid = true;
            }
            return this.angle;
        }

        public boolean isActive() {
            return this.active;
        }

        public long getEventTime() {
            return this.eventTime;
        }

        public float getX() {
            return this.x;
        }

        public float getY() {
            return this.y;
        }
    }
}
