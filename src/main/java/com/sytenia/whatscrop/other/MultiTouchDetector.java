/*
 * Follows two pointers of a multi-touch gesture and reports their focus point, span, scale factor,
 * pointer-to-pointer vector and pressure to a GestureListener. onTouchEvent is the single entry
 * point. ACTION_DOWN resets state and records the first finger as primary. The next POINTER_DOWN
 * picks a secondary finger, fills in measurements through updateCurrent and calls onStart; MOVE
 * events then call onTransform. previousEvent and currentEvent are copies made with
 * MotionEvent.obtain, and they are recycled when replaced or reset. When a tracked finger lifts
 * and a third finger is still down, that finger takes its place and the gesture ends and restarts;
 * with only two fingers down, the gesture ends. Span and scale factor are computed lazily by their
 * getters and cached until the next updateCurrent.
 */
package com.sytenia.whatscrop.other;

import android.view.MotionEvent;
import android.view.View;

public class MultiTouchDetector {
    /**
     * Vector from the primary to the secondary pointer in the current event; getDeltaVector
     * returns this same instance, which each update overwrites.
     */
    private PointVector deltaVector = new PointVector();
    private final GestureListener listener;

    private boolean inProgress;
    private int primaryPointerId;
    private int secondaryPointerId;

    /**
     * Set on ACTION_DOWN and when a lifted primary is replaced; it decides which old pointer stays
     * primary when a new finger lands mid-gesture.
     */
    private boolean primaryChanged;
    private MotionEvent previousEvent;
    private MotionEvent currentEvent;

    /**
     * Once set, every event is ignored until the next ACTION_DOWN clears it through reset.
     */
    private boolean invalid;

    private float focusX;
    private float focusY;
    private float deltaPrevX;
    private float deltaPrevY;
    private float deltaCurX;
    private float deltaCurY;
    private float currentSpan;
    private float previousSpan;
    /**
     * A value of -1 means the lazy getters have not computed the value for this event yet.
     */
    private float scaleFactor;

    private float currentPressure;
    private float previousPressure;

    public MultiTouchDetector(GestureListener listener) {
        this.listener = listener;
    }

    // Returns the first pointer index that is neither excludedIndex nor the index of pointerIdA.
    private int findThirdPointerIndex(MotionEvent ev, int pointerIdA, int excludedIndex) {
        final int pointerCount = ev.getPointerCount();

        final int aIndex = ev.findPointerIndex(pointerIdA);

        for (int i = 0; i < pointerCount; i++) {
            if (i == excludedIndex || i == aIndex) {
                continue;
            }
            // Example: with pointers at indices 0, 1 and 2, pointerIdA at index 0 and
            // excludedIndex 1, this returns 2. It returns -1 when no index qualifies.
            return i;
        }
        return -1;
    }

    private void updateCurrent(View v, MotionEvent curr) {
        if (currentEvent != null) {
            // obtain returns a copy that must be recycled, so the older copy is released before
            // being replaced.
            currentEvent.recycle();
        }
        currentEvent = MotionEvent.obtain(curr);

        // Clears the cached values so the getters recompute them from the new pair.
        currentSpan = -1;
        previousSpan = -1;
        scaleFactor = -1;
        deltaVector.set(0, 0);

        final MotionEvent prev = previousEvent;

        // previousEvent is set by every caller before this runs.
        final int prevPriIndex = prev.findPointerIndex(primaryPointerId);

        final int prevSecIndex = prev.findPointerIndex(secondaryPointerId);
        final int currPriIndex = curr.findPointerIndex(primaryPointerId);
        final int currSecIndex = curr.findPointerIndex(secondaryPointerId);

        // If either tracked pointer is absent from either event, the detector goes invalid and
        // onEnd fires only if a gesture was running.
        if (prevPriIndex < 0 || prevSecIndex < 0 || currPriIndex < 0 || currSecIndex < 0) {
            invalid = true;
            if (inProgress) {
                listener.onEnd(v, this);
            }
            return;
        }

        final float px0 = prev.getX(prevPriIndex);
        final float py0 = prev.getY(prevPriIndex);
        final float px1 = prev.getX(prevSecIndex);
        final float py1 = prev.getY(prevSecIndex);
        final float cx0 = curr.getX(currPriIndex);
        final float cy0 = curr.getY(currPriIndex);

        float dx = curr.getX(currSecIndex) - cx0;
        float dy = curr.getY(currSecIndex) - cy0;

        deltaVector.set(dx, dy);

        deltaPrevX = px1 - px0;
        deltaPrevY = py1 - py0;
        deltaCurX = dx;
        deltaCurY = dy;

        // Focus is the midpoint of the two current pointers: primary at (100,100) and secondary at
        // (300,200) give dx 200, dy 100 and a focus of (200,150).
        focusX = cx0 + dx * 0.5f;
        focusY = cy0 + dy * 0.5f;

        // These pressure sums feed the ratio check on ACTION_MOVE.
        currentPressure = curr.getPressure(currPriIndex) + curr.getPressure(currSecIndex);
        previousPressure = prev.getPressure(prevPriIndex) + prev.getPressure(prevSecIndex);
    }

    private void reset() {
        if (previousEvent != null) {
            previousEvent.recycle();
            previousEvent = null;
        }
        if (currentEvent != null) {
            currentEvent.recycle();
            currentEvent = null;
        }
        inProgress = false;
        // -1 marks that no pointer is assigned; primaryChanged is left as it was.
        primaryPointerId = -1;
        secondaryPointerId = -1;
        invalid = false;
    }

    public float getCurrentSpan() {
        if (currentSpan == -1) {
            final float cX = deltaCurX;
            final float cY = deltaCurY;
            // Example: a delta of (200,100) gives a span of sqrt(50000), about 223.6.
            currentSpan = (float) Math.sqrt(cX * cX + cY * cY);
        }
        return currentSpan;
    }

    public boolean onTouchEvent(View v, MotionEvent curr) {
        final int action = curr.getActionMasked();

        if (action == MotionEvent.ACTION_DOWN) {
            reset(); // Start fresh
        }

        if (invalid) {
            return false;
        }

        if (inProgress) {
            switch (action) {
                case MotionEvent.ACTION_UP:
                    reset();
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // Only notifies the listener; state stays until the next ACTION_DOWN resets
                    // it.
                    listener.onEnd(v, this);
                    break;
                case MotionEvent.ACTION_POINTER_DOWN: {
                    listener.onEnd(v, this);
                    int newPriIndex;
                    final int oldSecondary = secondaryPointerId;
                    final int oldPrimary = primaryPointerId;
                    reset();
                    previousEvent = MotionEvent.obtain(curr);
                    // After a plain two-finger start (primaryChanged false) the old secondary
                    // becomes primary; after a lifted primary was replaced, the old primary is
                    // kept.
                    primaryPointerId = primaryChanged ? oldPrimary : oldSecondary;
                    final int actionIndex = curr.getActionIndex();

                    secondaryPointerId = curr.getPointerId(actionIndex);
                    primaryChanged = false;

                    newPriIndex = curr.findPointerIndex(primaryPointerId);

                    // Falls back to any other pointer when the chosen primary is gone or is the
                    // finger that just landed.
                    if (newPriIndex < 0 || primaryPointerId == secondaryPointerId) {
                        newPriIndex = findThirdPointerIndex(curr, secondaryPointerId, -1);
                        primaryPointerId = curr.getPointerId(newPriIndex);
                    }

                    updateCurrent(v, curr);
                    inProgress = listener.onStart(v, this);
                }
                break;
                case MotionEvent.ACTION_POINTER_UP: {
                    final int pointerCount = curr.getPointerCount();
                    final int actionIndex = curr.getActionIndex();
                    final int actionId = curr.getPointerId(actionIndex);

                    // With only two pointers down, lifting one ends the gesture. With more, a lifted
                    // tracked pointer is replaced by one still down and the gesture goes on.
                    boolean gestureEnded = (pointerCount <= 2);
                    if (pointerCount > 2) {
                        if (actionId == primaryPointerId) {
                            // Searches for a pointer that is neither the lifting one nor the
                            // secondary.
                            final int newIndex = findThirdPointerIndex(curr, secondaryPointerId, actionIndex);
                            if (newIndex >= 0) {
                                listener.onEnd(v, this);
                                primaryPointerId = curr.getPointerId(newIndex);
                                primaryChanged = true;
                            }
                            previousEvent.recycle();
                            previousEvent = MotionEvent.obtain(curr);
                            updateCurrent(v, curr);
                            // The gesture ends only when no replacement finger was found.
                            gestureEnded = newIndex < 0;
                        } else {
                            if (actionId == secondaryPointerId) {
                                final int newIndex = findThirdPointerIndex(curr, primaryPointerId, actionIndex);
                                if (newIndex >= 0) {
                                    listener.onEnd(v, this);
                                    secondaryPointerId = curr.getPointerId(newIndex);
                                    primaryChanged = false;
                                }
                                gestureEnded = newIndex < 0;
                            }
                            previousEvent.recycle();
                            previousEvent = MotionEvent.obtain(curr);
                            updateCurrent(v, curr);
                        }
                        previousEvent.recycle();
                        previousEvent = MotionEvent.obtain(curr);
                        updateCurrent(v, curr);
                        // previous and current are the same event here, so onStart takes its
                        // starting focus and vector from the pointers still in this event.
                        inProgress = listener.onStart(v, this);
                        previousEvent.recycle();
                        previousEvent = MotionEvent.obtain(curr);
                        updateCurrent(v, curr);
                    }

                    if (gestureEnded) {
                        updateCurrent(v, curr);
                        // The pointer that is not lifting stays down; after reset it becomes
                        // primary so a later POINTER_DOWN pairs with it, and the focus is moved
                        // onto it.
                        final int skippedPointerId = (actionId == primaryPointerId) ?
                                secondaryPointerId : primaryPointerId;
                        final int index = curr.findPointerIndex(skippedPointerId);
                        focusX = curr.getX(index);
                        focusY = curr.getY(index);

                        listener.onEnd(v, this);
                        reset();
                        primaryPointerId = skippedPointerId;
                    }
                }
                break;
                case MotionEvent.ACTION_MOVE:
                    updateCurrent(v, curr);
                    // Skip updates where the touch pressure drops sharply.
                    if ((currentPressure / previousPressure) > 0.67f) {
                        // A true result rebases the previous event on this one; on false, later
                        // moves are still measured against the older event.
                        if (listener.onTransform(v, this)) {
                            previousEvent.recycle();
                            previousEvent = MotionEvent.obtain(curr);
                        }
                    }
                    break;
            }
        } else {
            switch (action) {
                case MotionEvent.ACTION_POINTER_DOWN: {
                    // previousEvent is null after a reset, so there may be nothing to recycle.
                    if (previousEvent != null) {
                        previousEvent.recycle();
                    }
                    previousEvent = MotionEvent.obtain(curr);
                    final int index1 = curr.getActionIndex();
                    final int existingIndex = curr.findPointerIndex(primaryPointerId);
                    secondaryPointerId = curr.getPointerId(index1);
                    // The primary is missing or is the finger that just landed, so another pointer
                    // is taken as primary.
                    if (existingIndex < 0 || existingIndex == index1) {
                        final int newIndex = findThirdPointerIndex(curr, secondaryPointerId, -1);
                        primaryPointerId = curr.getPointerId(newIndex);
                    }

                    primaryChanged = false;
                    updateCurrent(v, curr);
                    inProgress = listener.onStart(v, this);
                }
                break;
                case MotionEvent.ACTION_DOWN: {
                    // The first finger down becomes primary.
                    primaryPointerId = curr.getPointerId(0);
                    primaryChanged = true;
                }
                break;
                case MotionEvent.ACTION_UP:
                    reset();
                    break;
            }
        }
        return true;
    }

    public PointVector getDeltaVector() {
        return deltaVector;
    }

    public float getFocusX() {
        return focusX;
    }

    public float getFocusY() {
        return focusY;
    }

    public float getPreviousSpan() {
        if (previousSpan == -1) {
            final float prevX = deltaPrevX;
            final float prevY = deltaPrevY;
            previousSpan = (float) Math.sqrt(prevX * prevX + prevY * prevY);
        }
        return previousSpan;
    }

    public float getScaleFactor() {
        if (scaleFactor == -1) {
            // Example: a previous span of 200 and a current span of 300 give 1.5; a previous span
            // of zero makes the float division give Infinity or NaN.
            scaleFactor = getCurrentSpan() / getPreviousSpan();
        }
        return scaleFactor;
    }

    public boolean isInProgress() {
        return inProgress;
    }

    public interface GestureListener {

        /**
         * Returning true makes the current event the new baseline for the next measurements.
         */
        boolean onTransform(View v, MultiTouchDetector mtd);

        /**
         * The return value becomes isInProgress.
         */
        boolean onStart(View v, MultiTouchDetector mtd);

        void onEnd(View v, MultiTouchDetector mtd);
    }

    /**
     * Supplies an empty onEnd, so subclasses implement only onStart and onTransform.
     */
    public static abstract class SimpleGestureListener implements GestureListener {

        @Override
        public void onEnd(View v, MultiTouchDetector mtd) {
            // Do nothing, overridden implementation may be used
        }
    }
}
