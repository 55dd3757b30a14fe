package unnamed;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Recognises a single tap on an image view and reports it to an OnImageTapListener. The tap is
 * reported only once it is sure not to be the start of a double tap; drags and pinches are not
 * taps.
 */
public class ImageTapDetector extends GestureDetector.SimpleOnGestureListener {

    /**
     * Receives the single taps on the image.
     */
    public interface OnImageTapListener {
        void onTap();
    }

    private final OnImageTapListener listener;
    private final GestureDetector gestureDetector;

    public ImageTapDetector(View view, OnImageTapListener listener) {
        this.listener = listener;
        this.gestureDetector = new GestureDetector(view.getContext(), this);
    }

    /**
     * Feeds a touch event of the view; returns true when it completed a tap.
     */
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Claiming the down event is what lets the detector see the rest of the gesture.
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (listener != null) {
            listener.onTap();
        }
        return true;
    }
}
