package com.telmeLix.helpers;

import android.view.MotionEvent;

/**
 * Turns the touch events of a view into drag, pinch and twist steps for one object of a
 * MultiTouchObjectCanvas. A gesture starts at ACTION_DOWN on the object under the finger and ends
 * when the last finger is lifted or the gesture is cancelled.
 * <p>
 * Every step is computed from an anchor: the object's pose as read through getPositionAndScale and
 * the finger positions at the moment the anchor was taken. The anchor is taken at the touch down and
 * taken again whenever a finger goes down or up, so changing from one to two fingers or back never
 * makes the object jump. A step the canvas rejects leaves the anchor alone, so the object waits
 * where it was and follows again once the fingers reach an accepted pose.
 */
public class MultiTouchController<T> {

    /**
     * Finger spans shorter than this many pixels count as this long, so a pinch that starts with
     * the fingers almost together, or lined up on one axis, does not blow the scale up. Example: two
     * fingers 10 px apart moving to 60 px apart scale by 60 / 30 = 2, not 6.
     */
    private static final float MIN_SPAN = 30;

    private MultiTouchObjectCanvas<T> objectCanvas;
    /**
     * Non-null only during a gesture that began on an object. Only then do the pointer and move
     * events act.
     */
    private T selectedObject = null;

    // working storage handed to the canvas: the current touch point, the pose read at the anchor
    // and the pose proposed for the current step
    private PointInfo currPoint = new PointInfo();
    private PositionAndScale startPosAndScale = new PositionAndScale();
    private PositionAndScale newPosAndScale = new PositionAndScale();

    // Pointer ids of the anchored fingers; anchorId2 is -1 while only one finger is tracked.
    private int anchorId1 = -1, anchorId2 = -1;
    // Anchor midpoint (the finger itself for one finger) and the vector from the first to the
    // second finger.
    private float anchorX, anchorY, anchorDx, anchorDy;

    public MultiTouchController(MultiTouchObjectCanvas<T> objectCanvas) {
        this.objectCanvas = objectCanvas;
    }

    /**
     * Always returns true, so the view keeps getting the rest of the gesture even when the touch
     * down hit nothing (WorkAreaView returns this value while drawing strokes too).
     */
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The anchor ids are cleared before the hit test, so a gesture that misses keeps
                // none from an earlier one.
                anchorId1 = anchorId2 = -1;
                currPoint.set(event.getX(0), event.getY(0));
                selectedObject = objectCanvas.getDraggableObjectAtPoint(currPoint);
                if (selectedObject != null) {
                    // The selection is handled before anchor reads the start pose, so the pose
                    // includes anything the canvas changes on selection.
                    objectCanvas.selectObject(selectedObject, currPoint);
                    anchor(event, -1);
                } else
                    objectCanvas.nothingSelected();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Selection happens only at ACTION_DOWN, so a second finger cannot pick up an
                // object the first one missed.
                if (selectedObject != null)
                    anchor(event, -1);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The lifted finger is still in this event, so it is left out of the new anchor.
                if (selectedObject != null)
                    anchor(event, event.getActionIndex());
                break;
            case MotionEvent.ACTION_MOVE:
                if (selectedObject != null)
                    move(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Ends the gesture. Moves that come before the next ACTION_DOWN are ignored.
                selectedObject = null;
                anchorId1 = anchorId2 = -1;
                break;
        }
        return true;
    }

    /**
     * Takes the anchor from the first two fingers of the event, leaving out the pointer at
     * skipIndex (-1 keeps all), and reads the object's current pose as the start pose.
     */
    private void anchor(MotionEvent event, int skipIndex) {
        int i1 = -1, i2 = -1;
        // Only the first two pointers in index order count; a third finger is ignored.
        for (int i = 0; i < event.getPointerCount() && i2 < 0; i++) {
            if (i == skipIndex)
                continue;
            if (i1 < 0)
                i1 = i;
            else
                i2 = i;
        }
        // Reached when the only pointer is the one skipped. The next move then finds no pointer
        // for id -1 and anchors again.
        if (i1 < 0) {
            anchorId1 = anchorId2 = -1;
            return;
        }

        // Ids are kept rather than indexes, because indexes shift as fingers are lifted.
        anchorId1 = event.getPointerId(i1);
        anchorId2 = i2 >= 0 ? event.getPointerId(i2) : -1;
        if (i2 >= 0) {
            anchorX = (event.getX(i1) + event.getX(i2)) / 2;
            anchorY = (event.getY(i1) + event.getY(i2)) / 2;
            anchorDx = event.getX(i2) - event.getX(i1);
            anchorDy = event.getY(i2) - event.getY(i1);
        } else {
            anchorX = event.getX(i1);
            anchorY = event.getY(i1);
            anchorDx = anchorDy = 0;
        }
        currPoint.set(anchorX, anchorY);
        // Read last, so the start pose and its flags match the anchor just taken.
        objectCanvas.getPositionAndScale(selectedObject, startPosAndScale);
    }

    /**
     * One finger moves the object by the finger's travel since the anchor. Two fingers also scale
     * it by the ratio of their distances and turn it by the change of their angle, both around
     * their midpoint, for whichever of scale, x/y scale and angle the canvas allowed.
     */
    private void move(MotionEvent event) {
        // Indexes are looked up again from the ids on every move.
        int i1 = event.findPointerIndex(anchorId1);
        int i2 = anchorId2 >= 0 ? event.findPointerIndex(anchorId2) : -1;
        if (i1 < 0 || (anchorId2 >= 0 && i2 < 0)) {
            // The anchored fingers are no longer both in the event; start over from here.
            anchor(event, -1);
            // No step is taken for this event, so the object stays put while the anchor is taken
            // again.
            return;
        }

        PositionAndScale start = startPosAndScale;
        float xOff, yOff;
        float scale = 1, scaleX = 1, scaleY = 1, angle = 0;
        if (i2 < 0) {
            currPoint.set(event.getX(i1), event.getY(i1));
            // One finger changes only the offset; scale and angle stay as they were at the anchor.
            xOff = start.xOff + currPoint.x - anchorX;
            yOff = start.yOff + currPoint.y - anchorY;
        } else {
            currPoint.set((event.getX(i1) + event.getX(i2)) / 2, (event.getY(i1) + event.getY(i2)) / 2);
            float dx = event.getX(i2) - event.getX(i1);
            float dy = event.getY(i2) - event.getY(i1);

            // For example, fingers 100 px apart at the anchor and 150 px now give a scale of 1.5.
            if (start.updateScale)
                scale = span((float) Math.hypot(dx, dy)) / span((float) Math.hypot(anchorDx, anchorDy));
            if (start.updateScaleXY) {
                // In a purely horizontal pinch both dy values stay under MIN_SPAN, so scaleY is 30
                // / 30 = 1.
                scaleX = span(Math.abs(dx)) / span(Math.abs(anchorDx));
                scaleY = span(Math.abs(dy)) / span(Math.abs(anchorDy));
            }
            if (start.updateAngle) {
                // Radians, positive clockwise on screen like Canvas.rotate, kept within -PI..PI.
                angle = (float) (Math.atan2(dy, dx) - Math.atan2(anchorDy, anchorDx));
                // For example, turning from 170° to -170° gives -340° raw, which wraps to +20°.
                if (angle > Math.PI)
                    angle -= 2 * Math.PI;
                else if (angle < -Math.PI)
                    angle += 2 * Math.PI;
            }

            // The object's centre keeps its place relative to the fingers: its offset from the
            // anchor midpoint is scaled and turned, then put back at the current midpoint.
            float ox = (start.xOff - anchorX) * scale * scaleX;
            float oy = (start.yOff - anchorY) * scale * scaleY;
            float cos = (float) Math.cos(angle), sin = (float) Math.sin(angle);
            // This is the standard 2D rotation. For example, with scale 2 and no turn, a centre 10
            // px right of the midpoint ends up 20 px right of the new midpoint.
            xOff = currPoint.x + ox * cos - oy * sin;
            yOff = currPoint.y + ox * sin + oy * cos;
        }

        // Every step multiplies the start pose, not the previous step, so rounding errors do not
        // build up. The flags are handed back exactly as the canvas reported them.
        newPosAndScale.set(xOff, yOff,
                start.updateScale, start.scale * scale,
                start.updateScaleXY, start.scaleX * scaleX, start.scaleY * scaleY,
                start.updateAngle, start.angle + angle);
        // A false answer rejects the step: the canvas keeps the object where it was and the anchor
        // is not touched.
        objectCanvas.setPositionAndScale(selectedObject, newPosAndScale, currPoint);
    }

    private static float span(float length) {
        // Clamps any length below MIN_SPAN up to MIN_SPAN.
        return length < MIN_SPAN ? MIN_SPAN : length;
    }

    /**
     * The current touch point in view coordinates: the finger at a touch down or while one finger
     * drags, the midpoint of the two fingers during a pinch.
     */
    public static class PointInfo {
        private float x, y;

        public PointInfo() {
        }

        public void set(PointInfo other) {
            this.x = other.x;
            this.y = other.y;
        }

        /**
         * Private, so only the controller moves the touch point. Others can only copy it.
         */
        private void set(float x, float y) {
            this.x = x;
            this.y = y;
        }

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }
    }

    /**
     * An object's pose: the centre (xOff, yOff) in view coordinates, a uniform scale and separate
     * x/y scales as factors of the object's own size, and the angle in radians. The flags say which
     * of scale, x/y scale and angle a gesture may change; the canvas sets them when it reports the
     * pose and the controller passes them back unchanged.
     */
    public static class PositionAndScale {
        /**
         * Scale 1 and angle 0 make an untouched pose the identity.
         */
        private float xOff, yOff, scale = 1, scaleX = 1, scaleY = 1, angle;
        private boolean updateScale, updateScaleXY, updateAngle;

        public void set(float xOff, float yOff, boolean updateScale, float scale,
                        boolean updateScaleXY, float scaleX, float scaleY,
                        boolean updateAngle, float angle) {
            this.xOff = xOff;
            this.yOff = yOff;
            this.updateScale = updateScale;
            this.scale = scale;
            this.updateScaleXY = updateScaleXY;
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            this.updateAngle = updateAngle;
            this.angle = angle;
        }

        public float getXOff() {
            return xOff;
        }

        public float getYOff() {
            return yOff;
        }

        public float getScale() {
            return scale;
        }

        public float getScaleX() {
            return scaleX;
        }

        public float getScaleY() {
            return scaleY;
        }

        public float getAngle() {
            return angle;
        }
    }

    /**
     * The object side of a gesture. The controller calls getPositionAndScale at every anchor and
     * setPositionAndScale at every move.
     */
    public interface MultiTouchObjectCanvas<T> {

        /**
         * Returns the object under the touch point, or null when the touch down hit nothing.
         */
        T getDraggableObjectAtPoint(PointInfo touchPoint);

        /**
         * Writes the object's current pose, and which parts a gesture may change, into
         * objPosAndScaleOut.
         */
        void getPositionAndScale(T obj, PositionAndScale objPosAndScaleOut);

        /**
         * Applies one gesture step; returning false rejects the step.
         */
        boolean setPositionAndScale(T obj, PositionAndScale newObjPosAndScale, PointInfo touchPoint);

        /**
         * Called at the touch down with the object that was hit.
         */
        void selectObject(T obj, PointInfo touchPoint);

        /**
         * Called at a touch down that hit no object.
         */
        void nothingSelected();
    }
}
