/*
 * Tracks two pointer ids through a touch stream. ACTION_DOWN sets the first; the next pointer down
 * sets the second and records the starting line angle. Each move recomputes the turn and calls the
 * listener, and lifting either finger ends the pair. Callers pass every MotionEvent to
 * onTouchEvent and read getAngle inside onRotate.
 */
package com.fennolor.art.studio.widget;

import android.view.MotionEvent;

/**
 * Follows the line between the first two fingers and reports how far it has turned.
 */
public class RotationGestureHelper {

    public interface RotationListener {
        void onRotate(RotationGestureHelper helper);
    }

    private final RotationListener listener;
    /**
     * -1 means no finger is tracked. Ids are kept rather than indexes, because indexes shift as
     * fingers lift.
     */
    private int firstId = -1;
    private int secondId = -1;
    /**
     * The atan2 angle in degrees, from -180 to 180, at the moment the second finger went down.
     */
    private float startAngle;
    private float angle;

    public RotationGestureHelper(RotationListener listener) {
        this.listener = listener;
    }

    /**
     * Degrees the two fingers have turned since the second one went down, counter-clockwise on
     * screen positive.
     */
    public float getAngle() {
        return angle;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                firstId = event.getPointerId(0);
                secondId = -1;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A third finger is ignored while two are tracked.
                if (secondId == -1 && firstId != -1) {
                    secondId = event.getPointerId(event.getActionIndex());
                    startAngle = lineAngle(event);
                    angle = 0.0f;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (firstId != -1 && secondId != -1) {
                    // Start minus current: screen y grows downward, so a counter-clockwise turn
                    // lowers the atan2 angle and gives a positive value.
                    float turned = startAngle - lineAngle(event);
                    // Kept within -180..180 so crossing the negative x axis does not jump by 360.
                    angle = ((turned % 360.0f) + 540.0f) % 360.0f - 180.0f;
                    listener.onRotate(this);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                int id = event.getPointerId(event.getActionIndex());
                // Lifting a third, untracked finger changes nothing.
                if (id == firstId || id == secondId) {
                    // The finger left down stays first, so a new second finger starts a new turn.
                    firstId = id == firstId ? secondId : firstId;
                    secondId = -1;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The last finger up, or a cancel, clears both ids, so moves report nothing until
                // a new pair forms.
                firstId = -1;
                secondId = -1;
                break;
        }
        // Every event is reported as consumed, whatever its action.
        return true;
    }

    private float lineAngle(MotionEvent event) {
        int first = event.findPointerIndex(firstId);
        int second = event.findPointerIndex(secondId);
        // Angle of the line from the first finger to the second, as atan2(dy, dx) in degrees from
        // -180 to 180.
        return (float) Math.toDegrees(Math.atan2(event.getY(second) - event.getY(first), event.getX(second) - event.getX(first)));
    }
}
