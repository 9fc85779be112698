/*
 * Touch listener that drags, scales and, if enabled, rotates the view it is attached to. Each
 * event goes first to the optional touchListener and then to a MultiTouchDetector. That detector's
 * TransformGestureListener turns two-finger changes into TransformParams, which applyTransform
 * applies. Single-finger drags are handled in onTouch itself and translate the view only while no
 * two-finger gesture is in progress. Deltas are passed through the view's matrix because touch
 * coordinates arrive in the view's own transformed space. lastScale is static and shared by all
 * instances, and holds the last clamped scale.
 */
package com.sytenia.whatscrop.other;

import android.view.MotionEvent;
import android.view.View;

public class TransformTouchListener implements View.OnTouchListener {
    /**
     * Static, so every instance writes the same value, which is the most recent clamped scale.
     */
    public static float lastScale;
    public boolean rotateEnabled = false;
    public boolean translateEnabled = true;
    public boolean scaleEnabled = true;
    /**
     * Passed to applyTransform as the clamp bounds for the view's total scale.
     */
    public float minScaleFactor = 0.5f;
    public float maxScaleFactor = 2f;
    private float lastX;
    private float lastY;
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;
    private MultiTouchDetector gestureDetector = new MultiTouchDetector(new TransformGestureListener());
    /**
     * Receives every event first; its return value is not used.
     */
    View.OnTouchListener touchListener = null;

    private static float normalizeAngle(float angle) {
        // A single wrap, so inputs between -540 and 540 land in [-180, 180]: for example, 190
        // becomes -170.
        if (angle > 180.0f) {
            angle -= 360.0f;
        } else if (angle < -180.0f) {
            angle += 360.0f;
        }
        return angle;
    }

    private static void translateView(View view, float deltaX, float deltaY) {
        float[] deltas = new float[]{deltaX, deltaY};
        // mapVectors applies the matrix's scale and rotation but not its translation, turning a
        // local delta into a parent-space offset.
        view.getMatrix().mapVectors(deltas);
        view.setTranslationX(view.getTranslationX() + deltas[0]);
        view.setTranslationY(view.getTranslationY() + deltas[1]);
    }

    public static void applyTransform(View view, TransformParams params) {
        setPivotKeepPosition(view, params.pivotX, params.pivotY);
        translateView(view, params.translateX, params.translateY);
        lastScale = view.getScaleX() * params.scale;
        // Example: a current scale of 1.8 times a factor of 1.5 gives 2.7, which is clamped to the
        // default max of 2.
        lastScale = Math.max(params.minScale, Math.min(params.maxScale, lastScale));
        view.setScaleX(lastScale);
        view.setScaleY(lastScale);
        view.setRotation(normalizeAngle(view.getRotation() + params.rotation));
    }

    // Moves the pivot and compensates the translation so the view does not jump on screen.
    private static void setPivotKeepPosition(View view, float pivotX, float pivotY) {
        if (view.getPivotX() != pivotX || view.getPivotY() != pivotY) {
            float[] position = {0.0f, 0.0f};
            // Records where the local origin sits on screen before the pivot moves, then compares
            // it with the position afterwards.
            view.getMatrix().mapPoints(position);
            view.setPivotX(pivotX);
            view.setPivotY(pivotY);
            float[] newPosition = {0.0f, 0.0f};
            view.getMatrix().mapPoints(newPosition);

            float positionChangeX = newPosition[0] - position[0];
            float positionChangeY = newPosition[1] - position[1];
            view.setTranslationX(view.getTranslationX() - positionChangeX);
            view.setTranslationY(view.getTranslationY() - positionChangeY);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (touchListener != null) {
            touchListener.onTouch(view, motionEvent);
        }
        // The detector sees every event, even when translation is disabled.
        gestureDetector.onTouchEvent(view, motionEvent);

        if (!translateEnabled) {
            // With translation off, single-finger drags are skipped, but two-finger scale and
            // rotation still apply.
            return true;
        }

        int action = motionEvent.getAction();
        int actionCode = action & MotionEvent.ACTION_MASK;

        if (actionCode == MotionEvent.ACTION_DOWN) {
            lastX = motionEvent.getX();
            lastY = motionEvent.getY();
            activePointerId = motionEvent.getPointerId(0);

        } else if (actionCode == MotionEvent.ACTION_MOVE) {
            int pointerIndex = motionEvent.findPointerIndex(activePointerId);
            if (pointerIndex != -1) {
                float x = motionEvent.getX(pointerIndex);
                float y = motionEvent.getY(pointerIndex);
                if (!gestureDetector.isInProgress()) {
                    // lastX is not updated on moves because the view follows the finger, so the
                    // finger's local position stays near lastX.
                    float deltaX = x - lastX;
                    float deltaY = y - lastY;
                    translateView(view, deltaX, deltaY);
                }
            }
        } else if (actionCode == MotionEvent.ACTION_CANCEL) {


        } else if (actionCode == MotionEvent.ACTION_UP) {
            activePointerId = MotionEvent.INVALID_POINTER_ID;
        } else if (actionCode == MotionEvent.ACTION_POINTER_UP) {
            // Index of the pointer that is lifting.
            int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
            int pointerId = motionEvent.getPointerId(pointerIndex);
            if (pointerId == activePointerId) {
                int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                // The finger still down takes over the drag.
                lastX = motionEvent.getX(newPointerIndex);
                lastY = motionEvent.getY(newPointerIndex);
                activePointerId = motionEvent.getPointerId(newPointerIndex);
            }
        }

        return true;
    }

    public static class TransformParams {

        public float translateX;
        public float translateY;
        public float scale;
        public float rotation;
        public float pivotX;
        public float pivotY;
        public float minScale;
        public float maxScale;

    }

    private class TransformGestureListener extends MultiTouchDetector.SimpleGestureListener {
        /**
         * Pointer-pair vector copied at gesture start; angleBetween normalizes both vectors in
         * place, including the detector's delta vector.
         */
        private PointVector startVector = new PointVector();
        private float focusX;
        private float focusY;

        @Override
        public boolean onTransform(View view, MultiTouchDetector detector) {

            TransformParams params = new TransformParams();
            params.scale = scaleEnabled ? detector.getScaleFactor() : 1.0f;
            params.rotation = rotateEnabled ? PointVector.angleBetween(startVector, detector.getDeltaVector()) : 0;
            // Focus movement since the gesture started, in the view's local coordinates.
            params.translateX = translateEnabled ? detector.getFocusX() - focusX : 0;
            params.translateY = translateEnabled ? detector.getFocusY() - focusY : 0;
            params.pivotX = focusX;
            params.pivotY = focusY;

            params.minScale = minScaleFactor;
            params.maxScale = maxScaleFactor;

            applyTransform(view, params);

            // Returning false keeps the detector's baseline at the gesture start, so scale and
            // focus are measured from there.
            return false;
        }

        @Override
        public boolean onStart(View view, MultiTouchDetector detector) {
            focusX = detector.getFocusX();
            focusY = detector.getFocusY();
            startVector.set(detector.getDeltaVector());
            // Returning true marks the gesture in progress, which stops onTouch from applying
            // single-finger drags.
            return true;
        }
    }
}
